/*
 * Runs a liveness check and routes its outcome to the app's engine callback and to the hosting
 * activity. The constructor validates the settings, and invokeLivenessAsyncTask stores the context
 * and starts an async task that reports back through notifyLivenessFail or one of three
 * notifyLivenessSuccess overloads. Success builds a LivenessCompareInfo with the parsed score
 * (plus similarity and ID/name status where given), a recompressed face image and the action
 * images, sends it to the engine callback, then calls the activity's afterLivenessService(true,
 * ""). Failure either calls the activity's notifyUserTimeout for an expired order, or sends a
 * generic recognize error and then calls afterLivenessService(false, code). The callbacks rely on
 * mContext, so invokeLivenessAsyncTask must run first.
 */
package com.belleria.faceu.sdk.common.internation.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.internation.InternationErrorCode;
import com.belleria.faceu.sdk.common.internation.ZQInternationEngineCallback;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationCardInfoActivity;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationFaceLivenessActivity;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationOCRActivity;

import java.io.ByteArrayOutputStream;

/**
 * Liveness service
 */
public class InternationLivenessService implements InternationLivenessCallback {
    private String TAG = InternationLivenessService.class.getSimpleName();
    ZQInternationEngineCallback zqEngineCallback;
    protected Context mContext;
    int runEnv;
    String appKey;
    String token;
    String secretKey;
    LivenessRequest livenessRequest;

    public InternationLivenessService(ZQInternationEngineCallback zqEngineCallback,
                           int runtimeMode, String appKey, String secretKey, String token, String commands, LivenessRequest livenessRequest) throws Exception {
        // runtimeMode must be 1 to 4 inclusive, appKey must be non-empty, and at least one of
        // secretKey or token must be non-empty. commands is only checked here and is not kept.
        if (zqEngineCallback == null ||
                runtimeMode < 1 || runtimeMode > 4 ||
                appKey == null || appKey.isEmpty() ||
                (TextUtils.isEmpty(secretKey) && TextUtils.isEmpty(token))
                ||
                commands == null || commands.isEmpty() ||
                null == livenessRequest
        ) {
            throw new Exception("参数错误");
        }

        this.appKey = appKey;
        this.secretKey = secretKey;
        this.zqEngineCallback = zqEngineCallback;
        this.runEnv = runtimeMode;
        this.token = token;
        this.livenessRequest = livenessRequest;
    }

    /**
     * The context is stored before the task starts, because every callback below picks the
     * activity to notify by testing this context's type.
     */
    public void invokeLivenessAsyncTask(Context context) {
        this.mContext = context;
        new InternationLivenessAsyncTask(context, this.runEnv, appKey, secretKey, token, livenessRequest, this).execute();
    }

    @Override
    public void notifyLivenessFail(String orderId, String errorCode, String errorMsg) {
        try {
            // There is no return after the toast, so a network error still falls through to the
            // failure report in the else branch below.
            if (errorCode.equals(ApiErrorCode.NET_ERROR.getCode())) {
                Toast.makeText(this.mContext, "网络异常，请确认您的网络", Toast.LENGTH_SHORT).show();
            }

            // In this branch only the activity is told, through notifyUserTimeout; the engine
            // callback gets no result.
            if (errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
                if (this.mContext instanceof ZQInternationFaceLivenessActivity) {
                    ((ZQInternationFaceLivenessActivity) this.mContext).notifyUserTimeout(false, false, false, errorCode);
                } else if (mContext instanceof ZQInternationOCRActivity) {
                    ((ZQInternationOCRActivity) mContext).notifyUserTimeout(false, false, false, errorCode);
                } else if (mContext instanceof ZQInternationCardInfoActivity) {
                    ((ZQInternationCardInfoActivity) mContext).notifyUserTimeout(false, false, false, errorCode);
                }
            } else {
                // The result object stays empty on failure; the String.format call turns a null
                // errorMsg into the text "null" instead of passing null on.
                LivenessCompareInfo livenessResultInfo = new LivenessCompareInfo();
                //发送活体检测结果回调给应用客户端
                zqEngineCallback.notifyLivenessCompareResult(
                        InternationErrorCode.LIVENESS_DETECT_RECOGNIZE_ERROR.getCode(),
                        InternationErrorCode.LIVENESS_DETECT_RECOGNIZE_ERROR.getErrorDesp(),
                        String.format("%s", errorMsg),
                        orderId,
                        livenessResultInfo
                );

                // The engine callback got the generic recognize-error code, but the activity
                // receives the raw API errorCode. A context of none of the three activity types
                // gets no notice.
                if (mContext instanceof ZQInternationOCRActivity) {
                    ((ZQInternationOCRActivity) mContext).afterLivenessService(false, errorCode);
                } else if (mContext instanceof ZQInternationCardInfoActivity) {
                    ((ZQInternationCardInfoActivity) mContext).afterLivenessService(false, errorCode);
                } else if (mContext instanceof ZQInternationFaceLivenessActivity) {
                    ((ZQInternationFaceLivenessActivity) mContext).afterLivenessService(false, errorCode);
                }
            }
        } catch (Exception e) {
            // Any exception here is only logged; for example, a null errorCode throws at the first
            // equals and nothing is reported.
            ZQLog.w(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void notifyLivenessSuccess(String orderId, String livenessScore) {
        try {
            LivenessCompareInfo livenessResultInfo = new LivenessCompareInfo();
            // A null or non-numeric score throws here. The catch below reports it as a failure.
            livenessResultInfo.setLivenessScore(Float.valueOf(livenessScore));
            // A null liveness image makes compressBitmap throw, which the catch turns into an
            // UNKNOWN_ERROR failure.
            livenessResultInfo.setFaceImage(compressBitmap(livenessRequest.getLivenessImage()));//压缩照片
            livenessResultInfo.setActionImages(livenessRequest.getActionImage());
            //发送活体检测结果回调给应用客户端
            zqEngineCallback.notifyLivenessCompareResult(
                    InternationErrorCode.SUCCESS.getCode(),
                    InternationErrorCode.SUCCESS.getErrorDesp(),
                    InternationErrorCode.SUCCESS.getErrorDetail(),
                    orderId,
                    livenessResultInfo);

            // The activity is told only after the engine callback returns. If either call throws,
            // the catch reports a failure.
            if (this.mContext instanceof ZQInternationFaceLivenessActivity) {
                ((ZQInternationFaceLivenessActivity) this.mContext).afterLivenessService(true, "");
            } else if (this.mContext instanceof ZQInternationOCRActivity) {
                ((ZQInternationOCRActivity) this.mContext).afterLivenessService(true, "");
            } else if (this.mContext instanceof ZQInternationCardInfoActivity) {
                ((ZQInternationCardInfoActivity) this.mContext).afterLivenessService(true, "");
            }
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            // A throw after the engine callback has already had the success result makes it
            // receive a second, failure result.
            notifyLivenessFail(orderId, ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
        }
    }

    @Override
    public void notifyLivenessSuccess(String orderId, String livenessScore, String similarity) {
        try {
            LivenessCompareInfo livenessResultInfo = new LivenessCompareInfo();
            // Both strings must parse as floats; for example "0.93" becomes 0.93f, while "" throws
            // and ends in the failure path.
            livenessResultInfo.setLivenessScore(Float.valueOf(livenessScore));
            livenessResultInfo.setSimilarity(Float.valueOf(similarity));
            livenessResultInfo.setFaceImage(compressBitmap(livenessRequest.getLivenessImage()));//压缩照片
            livenessResultInfo.setActionImages(livenessRequest.getActionImage());
            //发送活体检测结果回调给应用客户端
            zqEngineCallback.notifyLivenessCompareResult(
                    InternationErrorCode.SUCCESS.getCode(),
                    InternationErrorCode.SUCCESS.getErrorDesp(),
                    InternationErrorCode.SUCCESS.getErrorDetail(),
                    orderId,
                    livenessResultInfo);

            if (this.mContext instanceof ZQInternationFaceLivenessActivity) {
                ((ZQInternationFaceLivenessActivity) this.mContext).afterLivenessService(true, "");
            } else if (this.mContext instanceof ZQInternationOCRActivity) {
                ((ZQInternationOCRActivity) this.mContext).afterLivenessService(true, "");
            } else if (this.mContext instanceof ZQInternationCardInfoActivity) {
                ((ZQInternationCardInfoActivity) this.mContext).afterLivenessService(true, "");
            }
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            notifyLivenessFail(orderId, ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
        }
    }

    /**
     * A parse failure or null image is reported as a failure, as in the other overloads.
     */
    @Override
    public void notifyLivenessSuccess(String orderId, String livenessScore, String similarity,
                                      boolean idStatus, boolean nameStatus) {
        // Unlike the other overloads, the try covers only parsing and image compression.
        // Exceptions from setActionImages, the engine callback or the activity calls reach the
        // caller instead of becoming a failure report.
        LivenessCompareInfo livenessResultInfo = new LivenessCompareInfo();
        try {
            livenessResultInfo.setLivenessScore(Float.valueOf(livenessScore));
            livenessResultInfo.setSimilarity(Float.valueOf(similarity));
            livenessResultInfo.setIdStatus(idStatus);
            livenessResultInfo.setNameStatus(nameStatus);
            livenessResultInfo.setFaceImage(compressBitmap(livenessRequest.getLivenessImage()));//压缩照片
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            notifyLivenessFail(orderId, ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
            return;
        }
        // Runs only when parsing and compression succeeded, because the catch returns early.
        livenessResultInfo.setActionImages(livenessRequest.getActionImage());
        //发送活体检测结果回调给应用客户端
        zqEngineCallback.notifyLivenessCompareResult(
                InternationErrorCode.SUCCESS.getCode(),
                InternationErrorCode.SUCCESS.getErrorDesp(),
                InternationErrorCode.SUCCESS.getErrorDetail(),
                orderId,
                livenessResultInfo);

        if (this.mContext instanceof ZQInternationFaceLivenessActivity) {
            ((ZQInternationFaceLivenessActivity) this.mContext).afterLivenessService(true, "");
        } else if (this.mContext instanceof ZQInternationOCRActivity) {
            ((ZQInternationOCRActivity) this.mContext).afterLivenessService(true, "");
        } else if (this.mContext instanceof ZQInternationCardInfoActivity) {
            ((ZQInternationCardInfoActivity) this.mContext).afterLivenessService(true, "");
        }
    }

    /**
     * 压缩bitmap
     */
    private Bitmap compressBitmap(Bitmap src) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG round trip keeps the width and height but lowers quality to 60 and drops any
        // alpha channel. decodeByteArray returns null if the bytes cannot be decoded.
        src.compress(Bitmap.CompressFormat.JPEG, 60, baos);//压缩照片质量60
        byte[] bytes = baos.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
