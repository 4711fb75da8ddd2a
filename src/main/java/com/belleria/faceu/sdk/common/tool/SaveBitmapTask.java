/*
 * AsyncTask that writes one Bitmap as a PNG to the given file path on a background thread. It
 * returns true only when compression succeeds, and false for a null bitmap or an I/O error.
 */
package com.belleria.faceu.sdk.common.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.belleria.faceu.sdk.common.ZQLog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 调试用：在后台把图片存成 PNG 文件（path 为完整文件路径）。
 */
public class SaveBitmapTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SaveBitmapTask";

    private final Bitmap mBitmap;
    private final String mPath;

    public SaveBitmapTask(Context context, Bitmap bitmap, String path) {
        mBitmap = bitmap;
        mPath = path;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (mBitmap == null) {
            return false;
        }
        // try-with-resources closes the stream even if compress fails. A missing parent directory
        // makes the FileOutputStream constructor throw, and that lands in the catch.
        try (FileOutputStream out = new FileOutputStream(mPath)) {
            return mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            ZQLog.e(TAG, e.getMessage(), e);
            return false;
        }
    }
}
