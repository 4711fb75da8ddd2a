/*
 * Runs one ID-card OCR call and forwards its outcome to the SDK caller and to the OCR activity.
 * The constructor checks the configuration, and invokeIDCardOcrAsyncTask starts an
 * InternationIDCardOcrAsyncTask with this object as its callback. On success, JPEG-recompressed
 * copies of the request's images are attached to the card info, and the engine callback and then
 * the activity are notified. On failure, the error is recorded and the activity is told.
 */
package com.belleria.faceu.sdk.common.internation.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.internation.InternationErrorCode;
import com.belleria.faceu.sdk.common.internation.ZQInternationEngineCallback;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationOCRActivity;
import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardInfo;

import java.io.ByteArrayOutputStream;

public class InternationIDCardService implements InternationIdCardOcrCallback {
    private static String TAG = "InternationIDCardService";

    /**
     * The callback passed to this instance's constructor.
     */
    ZQInternationEngineCallback zqEngineCallback;

    Context mContext;
    int runEnv;
    String appKey;
    String secretKey;
    String token;

    IdCardOcrRequest idCardOcrRequest;
    /**
     * Static, so all instances share it; it holds the most recent failure as "code:message" and
     * stays null until a failure is reported.
     */
    private static String lastErrorMessage;

    public InternationIDCardService(ZQInternationEngineCallback zqEngineCallback, int runEnv, String appKey, String secretKey, String token, IdCardOcrRequest idCardOcrRequest) throws Exception {
        // Rejects a runEnv outside 1 to 4, an empty app key, a null request, or having neither a
        // secret key nor a token; for example, runEnv 0 throws before any field is set.
        if (runEnv < 1 || runEnv > 4 || appKey == null || appKey.isEmpty() || (TextUtils.isEmpty(secretKey) && TextUtils.isEmpty(token)) || idCardOcrRequest == null) {
            throw new Exception("参数错误");
        }

        this.zqEngineCallback = zqEngineCallback;
        this.runEnv = runEnv;
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.token = token;
        this.idCardOcrRequest = idCardOcrRequest;
    }

    /**
     * context must be a ZQInternationOCRActivity, because both callbacks cast mContext to it. A failed
     * cast is only logged.
     */
    public void invokeIDCardOcrAsyncTask(Context context) {
        mContext = context;
        // Passing this as the callback routes the task's reply to the two notify methods below.
        InternationIDCardOcrAsyncTask idCardOcrAsyncTask = new InternationIDCardOcrAsyncTask(mContext, runEnv, appKey, secretKey, token, idCardOcrRequest, this);
        idCardOcrAsyncTask.execute();
    }

    @Override
    public void notifyRecognizeFrontSuccess(String orderId, InternationIDCardInfo idCardInfo) {
        try {
            // The front image is always attached; the face image is attached only when the request
            // has one.
            idCardInfo.setCardImage(compressBitmap(idCardOcrRequest.getFrontImage()));
            if (idCardOcrRequest.getFaceImage() != null) {
                idCardInfo.setFaceImage(compressBitmap(idCardOcrRequest.getFaceImage()));
            }
            //通知调用方扫描成功结果
            zqEngineCallback.notifyIDCardResult(InternationErrorCode.SUCCESS.getCode(), InternationErrorCode.SUCCESS.getErrorDesp(), InternationErrorCode.SUCCESS.getErrorDetail(), orderId, idCardInfo);

            ((ZQInternationOCRActivity) mContext).afterIdCardServiceFront(idCardInfo, true, "", "");
        } catch (Exception e) {
            // Any exception, including a failed cast of mContext, is only logged, and the calls
            // after the failing one are skipped.
            ZQLog.w(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void notifyRecognizeFrontFail(String orderId, String error_code, String message) {
        InternationIDCardInfo idCardInfo = new InternationIDCardInfo();
        try {
            // Set before dispatch, so getLastErrorMessage reflects this failure even if the
            // activity call throws; code "42" with message "bad" gives "42:bad".
            lastErrorMessage = String.format("%s:%s", error_code, message);
            // An expired order id goes to the activity's timeout handling, and every other code
            // goes to afterIdCardServiceFront with an empty card info. A null error_code throws
            // here and is only logged.
            if (error_code.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
                //通知调用方发生错误
                ((ZQInternationOCRActivity) mContext).notifyUserTimeout(true, true, false, error_code);
            } else {
                ((ZQInternationOCRActivity) mContext).afterIdCardServiceFront(idCardInfo, false, error_code, message);
            }
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
        }
    }

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }

    private Bitmap compressBitmap(Bitmap bitmap) {
        // 压缩到60%
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 60 and decodes it back, so the result has the same size but
        // carries the JPEG loss; the input bitmap itself is left as it was.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bao);
        byte[] bb = bao.toByteArray();
        return BitmapFactory.decodeByteArray(bb, 0, bb.length);
    }
}
