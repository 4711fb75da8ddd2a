/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.belleria.faceu.sdk.common.exception;

/**
 * 相机无法打开（无设备或连接失败）。
 */
public class CameraUnavailableException extends Exception {

    public CameraUnavailableException(String message) {
        super(message);
    }
}
