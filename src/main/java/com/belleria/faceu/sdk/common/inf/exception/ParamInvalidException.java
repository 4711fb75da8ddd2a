/*
 * Checked exception with a message and no other state.
 */
package com.belleria.faceu.sdk.common.inf.exception;

public class ParamInvalidException extends Exception {

    public ParamInvalidException(String message) {
        super(message);
    }
}
