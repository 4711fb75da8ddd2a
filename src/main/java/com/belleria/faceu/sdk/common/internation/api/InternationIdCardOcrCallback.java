/*
 * Receives one order's ID-card OCR outcome: parsed card info on success, or the server's error
 * code and message.
 */
package com.belleria.faceu.sdk.common.internation.api;

import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardInfo;

public interface InternationIdCardOcrCallback {
    public void notifyRecognizeFrontSuccess(String orderId, InternationIDCardInfo idCardInfo);

    public void notifyRecognizeFrontFail(String orderId, String error_code, String message);
}
