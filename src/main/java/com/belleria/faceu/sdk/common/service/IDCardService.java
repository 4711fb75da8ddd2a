/*
 * Runs ID-card OCR for a screen. The constructor checks and keeps the credentials and request, and
 * invokeIDCardOcrAsyncTask stores the context and starts an async task with this object as its
 * callback. The task then calls one of the front or back notify methods. Success methods attach
 * JPEG-recompressed copies of the request's images, report to the engine callback and then tell
 * the OCR activity. Failure methods record a shared last error and then either signal a timeout or
 * report the failure to the activity. mContext must be set before any notify method runs, because
 * each of them casts it to ZQOcrActivity.
 */
package com.belleria.faceu.sdk.common.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.IDCardOcrAsyncTask;
import com.belleria.faceu.sdk.common.api.IdCardOcrCallback;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;

import java.io.ByteArrayOutputStream;

public class IDCardService implements IdCardOcrCallback {
	private static String TAG = IDCardService.class.getSimpleName();

	/**
	 * Each instance reports to the callback it was created with.
	 */
	ZQEngineCallback zqEngineCallback;
	int runEnv;
	String appKey;
	String secretKey;
	String token;
	Context mContext;
	/**
	 * Static, so it holds the latest failure from any instance, formatted as code:message; for
	 * example, code "E1" with message "bad image" gives "E1:bad image". Success paths never clear
	 * it.
	 */
	private static String lastErrorMessage;

	
	IdCardOcrRequest idCardOcrRequest;

	/**
	 * Throws a plain Exception for a null callback or request, a runEnv outside 1 to 4, or a null
	 * or empty appKey. It also throws when secretKey and token are both empty, but one of them is
	 * enough, so secretKey "" with token "t" passes. No field is assigned when the check fails.
	 */
	public IDCardService(ZQEngineCallback zqEngineCallback, int runEnv, String appKey, String secretKey, String token, IdCardOcrRequest idCardOcrRequest) throws Exception {
		if (zqEngineCallback == null || runEnv < 1 || runEnv > 4 || appKey == null || appKey.isEmpty() || (TextUtils.isEmpty(secretKey) && TextUtils.isEmpty(token)) || idCardOcrRequest == null) {
			throw new Exception("参数错误");
		} else {
			this.zqEngineCallback = zqEngineCallback;
			this.runEnv = runEnv;
			this.appKey = appKey;
			this.secretKey = secretKey;
			this.token = token;
			this.idCardOcrRequest = idCardOcrRequest;
		}
	}

	/**
	 * Description: [初始化异步任务]
	 */
	public void invokeIDCardOcrAsyncTask(Context context) {
		// Kept for the notify methods, which cast it to ZQOcrActivity; a context of another type
		// makes that cast throw, and the surrounding catch only logs it.
		mContext = context;
		IDCardOcrAsyncTask assessTask = new IDCardOcrAsyncTask(context, runEnv, appKey, secretKey, token, idCardOcrRequest, this);
		assessTask.execute();
	}

	@Override
	public void notifyDetectFrontSuccess(String orderId) {
		// The detect path gets no recognized fields, so the result carries only the recompressed
		// card and face images from the request.
		IDCardFrontInfo idCardFrontInfo = new IDCardFrontInfo();
		// These image steps run outside the try, so a null image makes compressBitmap throw
		// straight back to the caller instead of being logged.
		Bitmap frontBitmap = idCardOcrRequest.getFrontImage();
		frontBitmap = compressBitmap(frontBitmap);
		idCardFrontInfo.setCardImage(frontBitmap);
		Bitmap faceImage = idCardOcrRequest.getFaceImage();
		faceImage = compressBitmap(faceImage);
		idCardFrontInfo.setFaceImage(faceImage);
		try {
			// The engine callback is told before the activity, so if it throws, the activity is
			// not updated.
			zqEngineCallback.notifyIDCardFrontResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId, idCardFrontInfo);
			((ZQOcrActivity) mContext).afterIdCardServiceFront(idCardFrontInfo, true, "", "");
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void notifyDetectFrontFail(String orderId, String errorCode, String errorMessage) {
		IDCardFrontInfo idCardFrontInfo = new IDCardFrontInfo();
		try {
			lastErrorMessage = String.format("%s:%s", errorCode, errorMessage);
			// An expired order is routed to the timeout handler instead of the failure path. Here
			// the first two flags are true, while the back-side failure methods pass false for the
			// second. A null errorCode throws inside the try and is only logged.
			if(errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())){
				((ZQOcrActivity) mContext).notifyUserTimeout(true, true, false, errorCode);
			}else{
				((ZQOcrActivity) mContext).afterIdCardServiceFront(idCardFrontInfo, false, errorCode, errorMessage);
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void notifyRecognizeFrontSuccess(String orderId, IDCardFrontInfo idCardFrontInfo) {
		try {
			// Unlike the detect path, this keeps the server-filled info and only replaces its
			// images; the image work is inside the try here, so its failures are logged.
			Bitmap frontBitmap = idCardOcrRequest.getFrontImage();
			frontBitmap = compressBitmap(frontBitmap);
			idCardFrontInfo.setCardImage(frontBitmap);
			Bitmap faceImage = idCardOcrRequest.getFaceImage();
			faceImage = compressBitmap(faceImage);
			idCardFrontInfo.setFaceImage(faceImage);
			zqEngineCallback.notifyIDCardFrontResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId, idCardFrontInfo);
			((ZQOcrActivity) mContext).afterIdCardServiceFront(idCardFrontInfo, true, "", "");
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void notifyRecognizeFrontFail(String orderId, String errorCode, String errorMessage) {
		IDCardFrontInfo idCardFrontInfo = new IDCardFrontInfo();
		try {
			lastErrorMessage = String.format("%s:%s", errorCode, errorMessage);
			// Same routing as notifyDetectFrontFail: a timeout for an expired order, otherwise an
			// empty info with the failure code and message.
			if(errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())){
				((ZQOcrActivity) mContext).notifyUserTimeout(true, true, false, errorCode);
			}else {
				((ZQOcrActivity) mContext).afterIdCardServiceFront(idCardFrontInfo, false, errorCode, errorMessage);
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void notifyDetectBackSuccess(String orderId) {
		IDCardBackInfo idCardBackInfo = new IDCardBackInfo();
		Bitmap backBitmap = idCardOcrRequest.getBackImage();
		backBitmap = compressBitmap(backBitmap);
		idCardBackInfo.setCardImage(backBitmap);
		try {
			zqEngineCallback.notifyIDCardBackResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId, idCardBackInfo);
			((ZQOcrActivity) mContext).afterIdCardServiceBack(idCardBackInfo, true, "", "");
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void notifyDetectBackFail(String orderId, String errorCode, String errorMessage) {
		IDCardBackInfo idCardBackInfo = new IDCardBackInfo();
		try {
			lastErrorMessage = String.format("%s:%s", errorCode, errorMessage);
			if(errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())){
				((ZQOcrActivity) mContext).notifyUserTimeout(true, false, false, errorCode);
			}else {
				((ZQOcrActivity) mContext).afterIdCardServiceBack(idCardBackInfo, false, errorCode, errorMessage);
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void notifyRecognizeBackSuccess(String orderId, IDCardBackInfo idCardBackInfo) {
		// The back image is recompressed outside the try, so an exception there reaches the caller
		// without being logged.
		Bitmap backBitmap = idCardOcrRequest.getBackImage();
		backBitmap = compressBitmap(backBitmap);
		idCardBackInfo.setCardImage(backBitmap);
		try {
			zqEngineCallback.notifyIDCardBackResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId, idCardBackInfo);
			((ZQOcrActivity) mContext).afterIdCardServiceBack(idCardBackInfo, true, "", "");
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void notifyRecognizeBackFail(String orderId, String errorCode, String errorMessage) {
		IDCardBackInfo idCardBackInfo = new IDCardBackInfo();
		try {
			lastErrorMessage = String.format("%s:%s", errorCode, errorMessage);
			if(errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())){
				((ZQOcrActivity) mContext).notifyUserTimeout(true, false, false, errorCode);
			}else {
				((ZQOcrActivity) mContext).afterIdCardServiceBack(idCardBackInfo, false, errorCode, errorMessage);
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}
	/**
	 * Returns the last failure recorded by any instance, or null if none has been recorded since
	 * the class was loaded.
	 */
	public static String getLastErrorMessage() {
		return lastErrorMessage;
	}

	/**
	 * Returns a new Bitmap decoded from a quality-60 JPEG encoding of the input, so detail is lost
	 * and transparency is dropped. The input bitmap itself is not changed, and a null input throws
	 * NullPointerException.
	 */
	private Bitmap compressBitmap(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
		byte[] bs = bos.toByteArray();
		return BitmapFactory.decodeByteArray(bs, 0, bs.length);
	}
}
