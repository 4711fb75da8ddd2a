package com.belleria.faceu.sdk.common.internation;

import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardInfo;

/**
 * Results of each SDK step go to the host app. Every callback carries zqOrderId. notifyEngineError
 * reports failures that happen outside a specific step.
 */
public abstract interface ZQInternationEngineCallback {

	/**
	 * 活体检测结果回调
	 * 
	 * @param errorCode        错误码
	 * @param resultMessage    0表示成功或其他信息
	 * @param detailMessage    详细信息
	 * @param zqOrderId        业务唯一标识
	 * @param LivenessCompareInfo
	 */
	void notifyLivenessCompareResult(int errorCode,      String resultMessage, String detailMessage, String zqOrderId, LivenessCompareInfo LivenessCompareInfo);


	/**
	 * 识别身份证结果回调
	 *
	 * @param errorCode        错误码
	 * @param resultMessage    0表示成功或其他信息
	 * @param detailMessage    详细信息
	 * @param zqOrderId        业务唯一标识
	 * @param internationIDCardInfo
	 */
	void notifyIDCardResult(int errorCode,       String resultMessage,  String detailMessage,   String zqOrderId,     InternationIDCardInfo internationIDCardInfo);




	/**
	 * 编辑身份证回调
	 *
	 * @param errorCode
	 * @param resultMessage
	 * @param detailMessage
	 * @param zqOrderId
	 * @param name
	 * @param credentialsNo
	 */
	void notifyIDCardModifyResult(int errorCode, String resultMessage, String detailMessage, String zqOrderId, String name, String credentialsNo);
	/**
	 * SDK错误信息回调
	 * @param errorcode 返回错误码
	 * @param msg 返回错误说明
	 * @param zqOrderId 请求订单号
	 */
	void notifyEngineError(int errorcode, String msg,String zqOrderId);
}
