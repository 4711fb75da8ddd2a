/*
 * Receives ID-card results for one order id: each side, front and back, has a detect step and a
 * recognize step, each with a success and a fail method. Only recognize successes carry card data;
 * failures give string error codes and messages.
 */
package com.belleria.faceu.sdk.common.api;

import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;

/**
 * 身份证检测/识别结果回调，按订单号。
 */
public interface IdCardOcrCallback {

    void notifyDetectFrontSuccess(String orderId);

    void notifyDetectFrontFail(String orderId, String errorCode, String errorMessage);

    void notifyRecognizeFrontSuccess(String orderId, IDCardFrontInfo idCardFrontInfo);

    void notifyRecognizeFrontFail(String orderId, String errorCode, String errorMessage);

    void notifyDetectBackSuccess(String orderId);

    void notifyDetectBackFail(String orderId, String errorCode, String errorMessage);

    void notifyRecognizeBackSuccess(String orderId, IDCardBackInfo idCardBackInfo);

    void notifyRecognizeBackFail(String orderId, String errorCode, String errorMessage);
}
