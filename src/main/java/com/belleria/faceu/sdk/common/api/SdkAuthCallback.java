/*
 * Success carries only the order id later calls use; failure gives a string error code and
 * message, not an int.
 */
package com.belleria.faceu.sdk.common.api;

/**
 * SDK 鉴权结果回调：成功给出订单号，失败给出错误码和说明。
 */
public interface SdkAuthCallback {

    void notifyAuthSuccess(String orderId);

    void notifyAuthFail(String errorCode, String errorMessage);
}
