/*
 * The single fail method and six success overloads differ only in which result strings they carry:
 * score alone, or with similarity, feature, match status, or the verify status, reason, reason
 * code and real-auth similarity fields. Scores and similarities arrive as strings; only
 * matchStatus is an int.
 */
package com.belleria.faceu.sdk.common.api;

/**
 * 活体检测结果回调，按订单号。成功的各个重载对应请求里带的命令（比对、特征、实名）。
 */
public interface LivenessCallback {

    void notifyLivenessFail(String orderId, String errorCode, String errorMessage);

    void notifyLivenessSuccess(String orderId, String livenessScore);

    void notifyLivenessSuccess(String orderId, String livenessScore, String liveImageFeature, int matchStatus);

    void notifyLivenessSuccess(String orderId, String livenessScore, String similarity);

    void notifyLivenessSuccess(String orderId, String livenessScore, String similarity, String liveImageFeature);

    void notifyLivenessSuccess(String orderId, String livenessScore, String verifyStatus, String reason, String reasonCode, String realAuthSimilarity, String liveImageFeature);

    void notifyLivenessSuccess(String orderId, String livenessScore, String similarity, String verifyStatus, String reason, String reasonCode, String realAuthSimilarity, String liveImageFeature);
}
