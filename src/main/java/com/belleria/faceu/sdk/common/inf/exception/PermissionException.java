/*
 * Checked exception holding just the message given to it.
 */
package com.belleria.faceu.sdk.common.inf.exception;

public class PermissionException extends Exception {

    public PermissionException(String message) {
        super(message);
    }
}
