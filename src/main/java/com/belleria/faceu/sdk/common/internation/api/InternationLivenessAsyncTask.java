/*
 * Uploads a liveness capture, optionally with a reference face image, and turns the server's JSON
 * reply into InternationLivenessCallback calls. getUrl picks the environment endpoint with the app
 * key filled in. getParam builds a signed multipart body whose image parts depend on whether
 * LivenessRequest.faceImage is set. processResultObject then reports a liveness score, plus a
 * similarity when a face image was sent, or the server's error. Signing uses the secret key when
 * one is given; otherwise it uses the token, which is then also sent as a part.
 */
package com.belleria.faceu.sdk.common.internation.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.HmacSHA1Signer;
import com.belleria.faceu.sdk.common.api.LivenessRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InternationLivenessAsyncTask extends InternationApiServiceAsyncTask {

    /**
     * The %s takes the app key in getUrl; app key "k1" gives
     * /sdk/faceid/3.0/k1/sdk_overseas_liveness.
     */
    private static final String LIVENESS_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_overseas_liveness";

    public static final String PRE_LIVENESS_URL = "https://api-test.service.example" + LIVENESS_URL_CONTEXT;

    public static final String TEST_LIVENESS_URL = "http://172.26.12.113:8095" + LIVENESS_URL_CONTEXT;

    public static final String DEVELOP_LIVENESS_URL = "http://172.26.12.130:8095" + LIVENESS_URL_CONTEXT;

    public static final String PRO_LIVENESS_URL = "https://api.service.example" + LIVENESS_URL_CONTEXT;

    /**
     * Its faceImage decides both which images getParam uploads and which success overload
     * processResultObject calls, so the two stay in step.
     */
    LivenessRequest mLivenessRequest = null;

    /**
     * When null, processResultObject returns right after logging.
     */
    InternationLivenessCallback mCallback = null;

    public InternationLivenessAsyncTask(Context context, int apiEvn, String appKey, String securtKey, String token,
                             LivenessRequest request, InternationLivenessCallback callback) {
        mContext = context;
        mApiEnv = apiEvn;
        mAppKey = appKey;
        mSecretKey = securtKey;
        mToken = token;
        mLivenessRequest = request;
        // toString is called on the request, so it must not be null.
        ZQLog.d(InternationLivenessAsyncTask.class.getSimpleName(), mLivenessRequest.toString());
        mCallback = callback;
    }

    @Override
    String getUrl() {
        // Any mApiEnv other than test, pre or develop gets the production URL.
        String url = PRO_LIVENESS_URL;
        if (mApiEnv == API_ENV_TEST) {
            url = TEST_LIVENESS_URL;
        } else if (mApiEnv == API_ENV_PRE) {
            url = PRE_LIVENESS_URL;
        } else if (mApiEnv == API_ENV_DEVELOP) {
            url = DEVELOP_LIVENESS_URL;
        }
        return String.format(url, mAppKey);
    }

    @Override
    Part[] getParam() {
        try {
            if (mLivenessRequest != null) {

                // Only these fields, plus the token in token mode, are signed; none of the image
                // parts are.
                JSONObject postData = new JSONObject();
                postData.put("signature_nonce", getSignatureNonce());
                postData.put("order_id", mLivenessRequest.orderId);
                postData.put("command", mLivenessRequest.commands);
                postData.put("is_last_step", mLivenessRequest.isLastStep ? "1" : "0");

                // Without a secret key the token is signed, sent later as its own part, and used
                // as the HMAC key.
                if (TextUtils.isEmpty(mSecretKey)) {
                    postData.put("token", mToken);
                }

                Part[] parts = null;

                // With a face image, three files are sent: the liveness image twice, as image and
                // as live_image, and faceImage as face_image.
                if (mLivenessRequest.faceImage != null) {
                    // Signing is identical in both branches; only the parts differ.
                    String signatureStr = HmacSHA1Signer.composeStringToSign(postData, "POST");
                    String signature = HmacSHA1Signer.signString(signatureStr, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);

                    // Token mode adds a utf-8 token part to the same layout.
                    if (TextUtils.isEmpty(mSecretKey)) {
                        parts = new Part[]{
                                new StringPart("order_id", mLivenessRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", postData.getString("signature_nonce")),
                                new StringPart("command", mLivenessRequest.commands),
                                new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                                new StringPart("token", mToken, "utf-8"),
                                new FilePart("image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mLivenessRequest.livenessImage))),
                                new FilePart("live_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mLivenessRequest.livenessImage))),
                                new FilePart("face_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mLivenessRequest.faceImage))),
                        };
                    } else {
                        parts = new Part[]{
                                new StringPart("order_id", mLivenessRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", postData.getString("signature_nonce")),
                                new StringPart("command", mLivenessRequest.commands),
                                new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                                new FilePart("image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mLivenessRequest.livenessImage))),
                                new FilePart("live_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mLivenessRequest.livenessImage))),
                                new FilePart("face_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mLivenessRequest.faceImage))),
                        };
                    }
                } else {
                    // Without a face image, only live_image is uploaded.
                    String signatureStr = HmacSHA1Signer.composeStringToSign(postData, "POST");
                    String signature = HmacSHA1Signer.signString(signatureStr, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);
                    if (TextUtils.isEmpty(mSecretKey)) {
                        parts = new Part[]{
                                new StringPart("order_id", mLivenessRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", postData.getString("signature_nonce")),
                                new StringPart("command", mLivenessRequest.commands),
                                new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                                new StringPart("token", mToken, "utf-8"),
                                new FilePart("live_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mLivenessRequest.livenessImage)))
                        };
                    } else {
                        // Same as above, minus the token part.
                        parts = new Part[]{
                                new StringPart("order_id", mLivenessRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", postData.getString("signature_nonce")),
                                new StringPart("command", mLivenessRequest.commands),
                                new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                                new FilePart("live_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mLivenessRequest.livenessImage)))
                        };
                    }
                }


                return parts;
            }
        } catch (JSONException
                | UnsupportedEncodingException e) {
            ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
        }
        // Returned for a null request, or when building the JSON or signing throws; the exception
        // is only logged.
        return null;
    }

    @Override
    void processResultObject(JSONObject resultObj) {

        //{"data":{"liveness_score":"0.8242"},"message":"\u8fd4\u56de\u6210\u529f","success":true,"error_code":"0"}
        //{"data":null,"message":"order_id\u4e0d\u5408\u6cd5","success":false,"error_code":"100003"}

        ZQLog.e(InternationLivenessAsyncTask.class.getSimpleName(), resultObj.toString());

        // Returning here means the catch below can use both fields without a null check.
        if (mLivenessRequest == null || mCallback == null) {
            return;
        }

        try {
            // A missing key throws JSONException, which is logged and reported as a failure with
            // UNKNOWN_ERROR, for example a success response without liveness_score.
            if (resultObj.getBoolean("success")) {
                // Mirrors getParam: without a face image only liveness_score is read, and with
                // one, similarity is read too; a missing similarity ends in the catch just like a
                // missing score.
                if (mLivenessRequest.faceImage == null) {
                    mCallback.notifyLivenessSuccess(mLivenessRequest.orderId, resultObj.getJSONObject("data").getString("liveness_score"));
                } else {
                    mCallback.notifyLivenessSuccess(mLivenessRequest.orderId, resultObj.getJSONObject("data").getString("liveness_score"), resultObj.getJSONObject("data").getString("similarity"));
                }
            } else {
                // The server's code and message are passed on as strings, with the order id taken
                // from the request.
                mCallback.notifyLivenessFail(mLivenessRequest.orderId, resultObj.getString("error_code"), resultObj.getString("message"));
            }
        } catch (JSONException e) {
            ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
            mCallback.notifyLivenessFail(mLivenessRequest.orderId, ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
        }

    }
}
