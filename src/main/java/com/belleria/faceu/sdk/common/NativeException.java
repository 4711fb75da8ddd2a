/*
 * A checked exception that carries only a message and no cause.
 */
package com.belleria.faceu.sdk.common;

/**
 * 算法引擎(native)调用失败
 */
public class NativeException extends Exception {
    public NativeException(String message) {
        super(message);
    }
}
