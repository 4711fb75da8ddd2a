/*
 * Crops a region of an NV21 camera frame, scores its sharpness from luma gradients and, if the
 * score is high enough, converts it to an ARGB Bitmap. The ZQBitmap passed in is the output
 * holder.
 */
package com.belleria.faceu.sdk.common;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ImageUtil {

    /**
     * 从NV21帧裁剪rect(先限制在帧内)为可修改的Bitmap，并计算清晰度：
     * score = 裁剪区内 |dx|+|dy| 亮度梯度 >= 4 的像素的平均梯度(纯色为0，清晰边缘可达上百)。
     * score < minScore 或区域为空时返回false且不生成图片。
     */
    public static boolean byte2BitmapByCheck(ZQBitmap out, byte[] nv21, int width, int height, Rect rect, float minScore, Bitmap.Config config) {
        // Works on a copy, so the caller's Rect keeps its original bounds; intersect clips the
        // copy to the frame and fails when there is no overlap.
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, width, height)) {
            return false;
        }
        int w = r.width(), h = r.height(), n = 0;
        long sum = 0;
        int[] pixels = new int[w * h];
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int i = y * width + x, l = nv21[i] & 0xff;
                // Only pixels with a right and a lower neighbour inside the crop add to the score,
                // so the crop's last row and column add colour only.
                if (x + 1 < r.right && y + 1 < r.bottom) {
                    int g = Math.abs(l - (nv21[i + 1] & 0xff)) + Math.abs(l - (nv21[i + width] & 0xff));
                    if (g >= 4) {
                        sum += g;
                        n++;
                    }
                }
                // The chroma plane starts after width*height luma bytes and holds one V,U pair per
                // 2x2 block; for width 640, height 480 and pixel (5,3): 307200 + 1*640 + 4 =
                // 307844, V there and U at the next byte.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                // YUV-to-RGB per channel, each clamped to 0..255 before shifting into opaque ARGB.
                pixels[(y - r.top) * w + x - r.left] = 0xff000000 | clamp(l + 1.402f * v) << 16
                        | clamp(l - 0.344f * u - 0.714f * v) << 8 | clamp(l + 1.772f * u);
            }
        }
        // A crop with no gradient of 4 or more scores 0, which passes only when minScore is 0 or
        // less.
        out.score = n == 0 ? 0 : (float) sum / n;
        if (out.score < minScore) {
            return false;
        }
        out.bitmap = Bitmap.createBitmap(w, h, config);
        out.bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    private static int clamp(float c) {
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }
}
