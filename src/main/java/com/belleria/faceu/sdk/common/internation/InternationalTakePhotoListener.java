/*
 * Callback that receives the taken photo's bytes, its camera and the detected face bitmap.
 */
package com.belleria.faceu.sdk.common.internation;

import android.graphics.Bitmap;
import android.hardware.Camera;

public abstract interface InternationalTakePhotoListener {
    public abstract void onTakePhoto(byte[] data, Camera camera, Bitmap faceBitmap);
}
