/*
 * Reports whether the device has at least one camera, turning any runtime failure from the camera
 * service into a checked CameraUnavailableException that keeps only the original message.
 */
package com.belleria.faceu.sdk.common.tool;

import android.hardware.Camera;

import com.belleria.faceu.sdk.common.exception.CameraUnavailableException;

/**
 * 设备相关检查。
 */
public class Util {

    /**
     * 设备有无摄像头；相机服务出错时抛出 CameraUnavailableException。
     */
    public static boolean hardwareSupported() throws CameraUnavailableException {
        try {
            return Camera.getNumberOfCameras() > 0;
        } catch (RuntimeException e) {
            throw new CameraUnavailableException(e.getMessage());
        }
    }
}
