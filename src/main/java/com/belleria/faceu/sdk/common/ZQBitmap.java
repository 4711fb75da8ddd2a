/*
 * Output holder for ImageUtil.byte2BitmapByCheck: score is set once the crop overlaps the frame,
 * bitmap only when the score passes.
 */
package com.belleria.faceu.sdk.common;

import android.graphics.Bitmap;

/**
 * 裁剪出的图片及其清晰度
 */
public class ZQBitmap {
    public Bitmap bitmap;
    public float score;
}
