/*
 * Replaces Robolectric's camera shadow so a picture is the last fed preview frame.
 * invokePreviewCallback remembers each frame before the normal delivery, and takePicture runs the
 * shadow's shutter and raw handling without a JPEG callback. It then delivers that frame's luma as
 * a JPEG at the preview size.
 */
package com.belleria.faceu.sdk;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device stand-in's camera (registered in robolectric.properties): takePicture delivers the last preview frame
 * the test fed (invokePreviewCallback) as the JPEG, where ShadowCamera hands an empty one.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    @RealObject
    private Camera mCamera;
    /**
     * Holds only the most recent frame fed, and stays null until a test feeds one.
     */
    private byte[] mFrame;

    @Override
    public void invokePreviewCallback(byte[] data) {
        mFrame = data;
        super.invokePreviewCallback(data);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The JPEG callback is withheld from the shadow so it is called exactly once, below, with
        // the encoded frame.
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            Camera.Size size = getParameters().getPreviewSize();
            // The preview size is used so the NV21 luma plane is read with the dimensions the
            // frame was made for. Without any frame, an empty array is delivered.
            jpeg.onPictureTaken(mFrame == null ? new byte[0] : TestSupport.jpeg(mFrame, size.width, size.height), mCamera);
        }
    }
}
