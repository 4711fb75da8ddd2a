/*
 * Runs liveness detection and reports the outcome. The constructor validates the credentials and
 * request, and invokeLivenessAsyncTask stores the context and starts an async task that calls back
 * into this object. Each success method converts the task's string results into a
 * LivenessCompareInfo for the engine callback and then tells the hosting activity. That activity
 * may be any of four screen types, so every UI call picks its cast by instanceof and does nothing
 * for any other context type. Every notify method wraps its work in a try that only logs, so a
 * parse or UI failure is not reported to the caller.
 */
package com.belleria.faceu.sdk.common.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.LivenessAsyncTask;
import com.belleria.faceu.sdk.common.api.LivenessCallback;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationFaceLivenessActivity;
import com.belleria.faceu.sdk.common.ui.ZQCardInfoActivity;
import com.belleria.faceu.sdk.common.ui.ZQFaceLivenessActivity;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;

import java.io.ByteArrayOutputStream;

public class LivenessService implements LivenessCallback {
	private String TAG = LivenessService.class.getSimpleName();
	String appKey;
	String secretKey;
	String token;
	int runEnv;
	/**
	 * Receives every result before the activity does; the constructor guarantees it is non-null.
	 */
	ZQEngineCallback zqEngineCallback;
	protected Context mContext;


	LivenessRequest livenessRequest;

	public LivenessService(ZQEngineCallback zqEngineCallback, int runEnv, String appKey, String secretKey, String token, String orderId, LivenessRequest livenessRequest) throws Exception {
		// Same checks as the ID-card service plus a non-empty orderId, which is only checked and
		// never stored. runEnv must be 1 to 4, and at least one of secretKey and token must be
		// non-empty.
		if (zqEngineCallback == null || runEnv < 1 || runEnv > 4 || appKey == null || appKey.isEmpty() || (TextUtils.isEmpty(secretKey) && TextUtils.isEmpty(token)) || orderId == null || orderId.isEmpty() || livenessRequest == null) {
			throw new Exception("参数错误");
		} else {
			this.appKey = appKey;
			this.secretKey = secretKey;
			this.zqEngineCallback = zqEngineCallback;
			this.runEnv = runEnv;
			this.token = token;
			this.livenessRequest = livenessRequest;
		}
	}

	/**
	 * Description: [初始化异步任务]
	 */
	public void invokeLivenessAsyncTask(Context context) {
		// Must be set before execute, since the notify methods read mContext to choose the
		// activity and to show toasts.
		mContext = context;
		LivenessAsyncTask assessTask = new LivenessAsyncTask(context, runEnv, appKey, secretKey, token, livenessRequest, this);
		assessTask.execute();
	}

	@Override
	public void notifyLivenessFail(String orderId, String errorCode, String errorMessage) {
		try {
			// This is a separate if, not part of the chain below, so a network error shows the
			// toast and then still goes through the general failure report.
			if(errorCode.equals(ApiErrorCode.NET_ERROR.getCode())){
				Toast.makeText(mContext,"网络异常，请确认您的网络",Toast.LENGTH_SHORT).show();
			}
			// An expired order goes only to the activity's timeout handler, with all three flags
			// false; the engine callback is not told in this case.
			if(errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())){
				if (mContext instanceof ZQFaceLivenessActivity) {
					((ZQFaceLivenessActivity) mContext).notifyUserTimeout(false,false,false,errorCode);
				}else if (mContext instanceof ZQOcrActivity) {
					((ZQOcrActivity) mContext).notifyUserTimeout(false,false,false,errorCode);
				}else if (mContext instanceof ZQCardInfoActivity) {
					((ZQCardInfoActivity) mContext).notifyUserTimeout(false,false,false,errorCode);
				}else if (mContext instanceof ZQInternationFaceLivenessActivity) {
					((ZQInternationFaceLivenessActivity) mContext).notifyUserTimeout(false, false, false, errorCode);
				}
			}else {
				// The failure report carries an empty info object and uses the server message as
				// the error detail; String.format with %s turns a null message into the text
				// "null".
				LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
				zqEngineCallback.notifyLivenessCompareResult(ErrorCode.LIVENESS_DETECT_RECOGNIZE_ERROR.getCode(),
						ErrorCode.LIVENESS_DETECT_RECOGNIZE_ERROR.getErrorDesp(),
						String.format("%s", errorMessage),
						orderId,
						livenessCompareInfo);
				// If mContext matches none of the four activity types, no screen is updated,
				// although the engine callback has already been told.
				if (mContext instanceof ZQFaceLivenessActivity) {
					((ZQFaceLivenessActivity) mContext).afterLivenessService(false, errorCode);
				}else if (mContext instanceof ZQOcrActivity) {
					((ZQOcrActivity) mContext).afterLivenessService(false, errorCode);
				}else if (mContext instanceof ZQCardInfoActivity) {
					((ZQCardInfoActivity) mContext).afterLivenessService(false, errorCode);
				}else if (mContext instanceof ZQInternationFaceLivenessActivity) {
					((ZQInternationFaceLivenessActivity) mContext).afterLivenessService(false, errorCode);
				}
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void notifyLivenessSuccess(String orderId, String livenessScore) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			// Float.valueOf accepts strings such as "0.93" or "1e-2"; a null or non-numeric score
			// throws before anything is reported, and the catch only logs it.
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			// The liveness image is recompressed to JPEG quality 60, while the action images are
			// passed on exactly as the request returns them.
			Bitmap bitmap = livenessRequest.getLivenessImage();
			Bitmap faceImage = compressBitmap(bitmap);
			livenessCompareInfo.setFaceImage(faceImage);
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());

			// The engine is told first, so an exception from its callback skips the activity
			// update.
			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId,
					livenessCompareInfo);
			// Reports success with an empty error code; every success overload ends with this same
			// four-way dispatch.
			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQOcrActivity) {
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQCardInfoActivity) {
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQInternationFaceLivenessActivity) {
				((ZQInternationFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}
	@Override
	public void notifyLivenessSuccess(String orderId, String livenessScore,String liveImageFeature,int matchStatus) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			// This variant also carries the live image feature string, which is stored without
			// parsing.
			livenessCompareInfo.setLiveImageFeature(liveImageFeature);
			Bitmap bitmap = livenessRequest.getLivenessImage();
			Bitmap faceImage = compressBitmap(bitmap);
			livenessCompareInfo.setFaceImage(faceImage);
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());

			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId,
					livenessCompareInfo);
			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQOcrActivity) {
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQCardInfoActivity) {
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQInternationFaceLivenessActivity) {
				((ZQInternationFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}
	@Override
	public void notifyLivenessSuccess(String orderId, String livenessScore, String similarity) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			// Similarity is parsed the same way as the score, so either field being non-numeric
			// stops the whole report.
			livenessCompareInfo.setSimilarity(Float.valueOf(similarity));
			Bitmap bitmap = livenessRequest.getLivenessImage();
			Bitmap faceImage = compressBitmap(bitmap);
			livenessCompareInfo.setFaceImage(faceImage);
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());

			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId,
					livenessCompareInfo);
			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQOcrActivity) {
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQCardInfoActivity) {
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQInternationFaceLivenessActivity) {
				((ZQInternationFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}
	@Override
	public void notifyLivenessSuccess(String orderId, String livenessScore, String similarity,String liveImageFeature) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			livenessCompareInfo.setSimilarity(Float.valueOf(similarity));
			// Combines the similarity and feature variants; everything else matches the other
			// success overloads.
			livenessCompareInfo.setLiveImageFeature(liveImageFeature);
			Bitmap bitmap = livenessRequest.getLivenessImage();
			Bitmap faceImage = compressBitmap(bitmap);
			livenessCompareInfo.setFaceImage(faceImage);
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());

			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId,
					livenessCompareInfo);
			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQOcrActivity) {
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQCardInfoActivity) {
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQInternationFaceLivenessActivity) {
				((ZQInternationFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Real-auth variant without similarity: besides the score, it carries a verify status, a
	 * reason, a reason code and a real-auth similarity.
	 */
	@Override
	public void notifyLivenessSuccess(String orderId, String livenessScore, String verifyStatus, String reason, String reasonCode, String realAuthSimilarity,String liveImageFeature) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			// verifyStatus goes through Integer.valueOf, as reasonCode does, so a value like "1.0"
			// or a blank string throws NumberFormatException and nothing is reported, even though
			// the score has already parsed.
			livenessCompareInfo.setVerifyStatus(Integer.valueOf(verifyStatus));
			livenessCompareInfo.setReason(reason);
			livenessCompareInfo.setLiveImageFeature(liveImageFeature);
			livenessCompareInfo.setReasonCode(Integer.valueOf(reasonCode));
			// realAuthSimilarity is parsed as a float, so "87.5" becomes 87.5f; reason is stored
			// as given.
			livenessCompareInfo.setRealAuthSimilarity(Float.valueOf(realAuthSimilarity));
			Bitmap bitmap = livenessRequest.getLivenessImage();
			Bitmap faceImage = compressBitmap(bitmap);
			livenessCompareInfo.setFaceImage(faceImage);
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());

			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId,
					livenessCompareInfo);
			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQOcrActivity) {
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQCardInfoActivity) {
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQInternationFaceLivenessActivity) {
				((ZQInternationFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void notifyLivenessSuccess(String orderId, String livenessScore, String similarity, String verifyStatus, String reason, String reasonCode, String realAuthSimilarity,String liveImageFeature) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			// The fullest variant: it parses similarity and every real-auth field in this order,
			// and the first value that fails to parse stops the report.
			livenessCompareInfo.setSimilarity(Float.valueOf(similarity));
			livenessCompareInfo.setVerifyStatus(Integer.valueOf(verifyStatus));
			livenessCompareInfo.setReason(reason);
			livenessCompareInfo.setLiveImageFeature(liveImageFeature);
			livenessCompareInfo.setReasonCode(Integer.valueOf(reasonCode));
			livenessCompareInfo.setRealAuthSimilarity(Float.valueOf(realAuthSimilarity));
			Bitmap bitmap = livenessRequest.getLivenessImage();
			Bitmap faceImage = compressBitmap(bitmap);
			livenessCompareInfo.setFaceImage(faceImage);
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());

			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					orderId,
					livenessCompareInfo);
			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQOcrActivity) {
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQCardInfoActivity) {
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}else if (mContext instanceof ZQInternationFaceLivenessActivity) {
				((ZQInternationFaceLivenessActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception e) {
			ZQLog.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Same quality-60 JPEG round trip as the ID-card service: it returns a new Bitmap with lost
	 * detail and no transparency. A null input throws NullPointerException, which the calling
	 * notify method catches and logs.
	 */
	private Bitmap compressBitmap(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
		byte[] bs = bos.toByteArray();
		return BitmapFactory.decodeByteArray(bs, 0, bs.length);
	}
}
