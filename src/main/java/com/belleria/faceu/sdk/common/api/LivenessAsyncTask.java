/*
 * Sends one liveness check to the face service as a signed multipart POST and reports the outcome
 * through LivenessCallback. The constructor stores the environment, credentials and
 * LivenessRequest in fields inherited from ApiServiceAsyncTask. getUrl then picks the endpoint,
 * getParam builds the form parts, and processResultObject turns the JSON reply into a callback.
 * The signing key is the secret key when one is set; otherwise it is the token, which is then also
 * signed and posted. A request with a face image adds a comparison image and its type, and the
 * success callback then carries a similarity score.
 */
package com.belleria.faceu.sdk.common.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LivenessAsyncTask extends ApiServiceAsyncTask {
    /**
     * 活体接口路径
     */
    private static final String LIVENESS_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_liveness";

    /**
     * 正式环境接口地址
     */
    public static final String PRO_LIVENESS_URL = "https://face.service.example" + LIVENESS_URL_CONTEXT;

    /**
     * 测试环境接口地址
     */
    public static final String TEST_LIVENESS_URL = "http://172.26.12.113:8095" + LIVENESS_URL_CONTEXT;

    /**
     * 预联调环境接口地址
     */
    public static final String PRE_LIVENESS_URL = "https://facetest.service.example" + LIVENESS_URL_CONTEXT;

    /**
     * 开发提供的测试url
     */
    public static final String DEVELOP_LIVENESS_URL = "http://172.26.12.130:8095" + LIVENESS_URL_CONTEXT;

    /**
     * 活体请求参数
     */
    LivenessRequest mLivenessRequest;

    /**
     * 活体回调接口
     */
    LivenessCallback mCallback;


    /**
     * Nothing is validated here, but livenessRequest must be non-null because its toString is
     * logged at once. A null callback is accepted and only means that no result is ever reported.
     */
    public LivenessAsyncTask(Context context,int apiEnv, String appKey,String secretKey,String token,
                              LivenessRequest livenessRequest, LivenessCallback callback) {
        mContext =context;
        mApiEnv = apiEnv;
        mAppKey = appKey;
        mSecretKey=secretKey;
        mToken =token;
        mLivenessRequest = livenessRequest;
        ZQLog.d("LivenessAsyncTask",mLivenessRequest.toString());
        mCallback = callback;
    }

    /**
     * 获取服务器请求地址
     */
    @Override
    String getUrl() {
        // Any apiEnv other than the test, pre-integration and development constants falls back to
        // production. Example: app key "k1" in production yields the production host followed by
        // /sdk/faceid/3.0/k1/sdk_liveness.
        String uri = PRO_LIVENESS_URL;
        if (mApiEnv == API_ENV_TEST) {
            uri = TEST_LIVENESS_URL;
        } else if (mApiEnv == API_ENV_PRE) {
            uri = PRE_LIVENESS_URL;
        } else if (mApiEnv == API_ENV_DEVELOP) {
            uri = DEVELOP_LIVENESS_URL;
        }
        return  String.format(uri,mAppKey);
    }

    /**
     * 活体post请求参数
     */
    @Override
    Part[] getParam() {
        try {
            if (mLivenessRequest != null) {
                //拼装json字符串

                JSONObject jsonObject = new JSONObject();
                // This object exists only to build the string to sign. The form parts below repeat
                // its values field by field, so a key added here must also be added to every parts
                // array.
                jsonObject.put("signature_nonce", getSignatureNonce());
                jsonObject.put("order_id", mLivenessRequest.orderId);
                jsonObject.put("command", mLivenessRequest.commands);
                // true becomes "1" and false becomes "0", the same encoding used again in each
                // parts array.
                jsonObject.put("is_last_step", mLivenessRequest.isLastStep ? "1" : "0");
                // In token mode, with no secret key, the token joins the signed fields, serves as
                // the signing key below, and is posted as its own part.
                if (TextUtils.isEmpty(mSecretKey)){
                    jsonObject.put("token",mToken);
                }


                Part[] parts ;

                //     2、生成签名 signature
                if (mLivenessRequest.faceImage != null) {
                    // face_image_type is added before composeStringToSign, so the signature covers
                    // it. In the branch without a face image it is neither signed nor sent.
                    jsonObject.put("face_image_type", mLivenessRequest.faceImageType);
                    String stringToSign = HmacSHA1Signer.composeStringToSign(jsonObject, "POST");
                    String signature = HmacSHA1Signer.signString(stringToSign, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);

                    // The two arrays here differ only by the token part. The nonce is read back
                    // from jsonObject so the posted value is exactly the signed one. The image
                    // bytes are not part of the string to sign. Each file name is the current time
                    // in milliseconds plus .jpg, so both images can end up with the same name.
                    if (TextUtils.isEmpty(mSecretKey)){
                         //   3、拼装POST请求
                         parts = new Part[]{
                                new StringPart("order_id", mLivenessRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", jsonObject.getString("signature_nonce")),
                                new StringPart("command", mLivenessRequest.commands),
                                new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                                new StringPart("face_image_type", String.valueOf(mLivenessRequest.faceImageType)),
                                new StringPart("token", mToken,"utf-8"),
                                new FilePart("live_image", new ByteArrayPartSource(
                                        System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
                                new FilePart("face_image", new ByteArrayPartSource(
                                        System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.faceImage))),
                        };
                    } else {
                        parts = new Part[]{
                                new StringPart("order_id", mLivenessRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", jsonObject.getString("signature_nonce")),
                                new StringPart("command", mLivenessRequest.commands),
                                new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                                new StringPart("face_image_type", String.valueOf(mLivenessRequest.faceImageType)),
                                new FilePart("live_image", new ByteArrayPartSource(
                                        System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
                                new FilePart("face_image", new ByteArrayPartSource(
                                        System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.faceImage))),
                        };
                    }
                } else {
                        // Without a face image only the live image is uploaded and face_image_type
                        // is left out. Apart from that, signing and the token handling match the
                        // branch above.
                        String stringToSign = HmacSHA1Signer.composeStringToSign(jsonObject, "POST");
                        String signature = HmacSHA1Signer.signString(stringToSign, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);
                    if (TextUtils.isEmpty(mSecretKey)){
                    //   3、拼装POST请求
                    parts = new Part[]{
                            new StringPart("order_id", mLivenessRequest.orderId),
                            new StringPart("signature", signature),
                            new StringPart("signature_nonce", jsonObject.getString("signature_nonce")),
                            new StringPart("command", mLivenessRequest.commands),
                            new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                            new StringPart("token",mToken, "utf-8"),
                            new FilePart("live_image", new ByteArrayPartSource(
                                    System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
                    };
                } else {
                        parts = new Part[]{
                                new StringPart("order_id", mLivenessRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", jsonObject.getString("signature_nonce")),
                                new StringPart("command", mLivenessRequest.commands),
                                new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                                new FilePart("live_image", new ByteArrayPartSource(
                                        System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
                        };
                    }
                }
                return parts;
            }
        } catch (JSONException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        }
        // This is reached when mLivenessRequest is null or when either exception was caught and
        // logged.
        return null;
    }

    /**
     * 回调结果
     */
    @Override
    void processResultObject(JSONObject objJSON) {
        ZQLog.e("LivenessAsyncTask",objJSON.toString());
        // Nothing is reported when the request or the callback is null.
        if (mLivenessRequest != null && mCallback != null) {
            // Defaults to "" when the reply has no data object or no live_image_feature, so a
            // missing feature never stops the success or failure callbacks.
            String liveImageFeature="";
            try {
                liveImageFeature=objJSON.getJSONObject("data").getString("live_image_feature");
            } catch (JSONException e) {
                //ignore
            }
            try {
                // A missing "success", "data", "liveness_score" or "similarity" throws here and is
                // reported below as a failure with UNKNOWN_ERROR.
                if (objJSON.getBoolean("success")) {
                    // Whether a face image was sent decides which overload is called. Without one,
                    // the overload takes the feature and a trailing 0. With one, the overload also
                    // passes the similarity score.
                    if (mLivenessRequest.faceImage == null) {
                        mCallback.notifyLivenessSuccess(mLivenessRequest.orderId,objJSON.getJSONObject("data").getString("liveness_score"), liveImageFeature,0);
                    } else {
                        mCallback.notifyLivenessSuccess(mLivenessRequest.orderId, objJSON.getJSONObject("data").getString("liveness_score"),
                                objJSON.getJSONObject("data").getString("similarity"), liveImageFeature);
                    }
                } else {
                    // error_code and message are read as strings. If either is missing, the
                    // failure is reported below as UNKNOWN_ERROR.
                    mCallback.notifyLivenessFail(mLivenessRequest.orderId, objJSON.getString("error_code"), objJSON.getString("message"));
                }
            } catch (JSONException e) {
                ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
                mCallback.notifyLivenessFail(mLivenessRequest.orderId, ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
            }
        }
    }
}
