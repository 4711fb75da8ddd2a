/*
 * The integrating app implements this interface to receive results. Each step (card front, card
 * back, user edits, liveness with compare) has its own method carrying a result code, message,
 * detail, the order id and that step's data object, plus one method for errors outside any step.
 */
package com.belleria.faceu.sdk.common.inf;

import com.belleria.faceu.sdk.common.model.NewIDCardInFo;

/**
 * 各步骤的结果回调给接入方，每个结果都带业务唯一标识 zqOrderId。notifyEngineError 报告不属于某一步的错误。
 */
public interface ZQEngineCallback {

    /**
     * SDK错误信息回调
     * @param errorCode 错误码
     * @param errorMessage 错误说明
     * @param errorDetail 详细信息
     */
    void notifyEngineError(int errorCode, String errorMessage, String errorDetail);

    void notifyIDCardFrontResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId, IDCardFrontInfo idCardFrontInfo);

    void notifyIDCardBackResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId, IDCardBackInfo idCardBackInfo);

    /**
     * Fields of newIDCardInFo that the user left unchanged arrive as empty strings.
     */
    void notifyIDCardModifyResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId, NewIDCardInFo newIDCardInFo);

    void notifyLivenessCompareResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId, LivenessCompareInfo livenessCompareInfo);
}
