/*
 * Turns a Bitmap into one line of text: it compresses the image as JPEG into memory, then
 * Base64-encodes the bytes without line breaks.
 */
package com.belleria.faceu.sdk.common.tool;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具。
 */
public class BitmapUtil {

    /**
     * JPEG（质量 100）的 Base64 文本，不换行；bitmap 为 null 时返回 null。
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
