/*
 * Sends one multipart POST per task to a face-verification endpoint, in either ID-card OCR mode or
 * liveness mode depending on which constructor built it. getUrl picks the host from the
 * environment and puts the app key into the path. getParam signs the text fields with HMAC-SHA1
 * and packs them with the images into multipart parts. processResultObject turns the JSON reply
 * into one call on that mode's callback. The three overrides share only the fields the
 * constructors set, and mIsIdCard decides which request and callback each of them reads.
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
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InternationFaceidAsyncTask extends InternationApiServiceAsyncTask {

    /**
     * Format pattern whose %s getUrl fills with the app key, so each host URL below still holds
     * the placeholder until then.
     */
    private static final String FACEID_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_overseas_faceid";
    public static final String DEVELOP_FACEID_URL = "http://172.26.12.130:8095" + FACEID_URL_CONTEXT;
    public static final String TEST_FACEID_URL = "http://172.26.12.113:8095" + FACEID_URL_CONTEXT;
    public static final String PRE_FACEID_URL = "https://facetest.faceapi.example" + FACEID_URL_CONTEXT;
    public static final String PRO_FACEID_URL = "https://api.faceapi.example" + FACEID_URL_CONTEXT;
    /**
     * Fixed by the constructor used. Only the request and callback pair of the chosen mode is set,
     * and the other pair stays null.
     */
    boolean mIsIdCard;  // true为IdCard,false为faceid
    IdCardOcrRequest mIdCardOcrRequest = null;
    LivenessRequest mLivenessRequest = null;
    InternationIdCardOcrCallback mICardOcrCallback = null;
    InternationLivenessCallback mLivenessCallback = null;

    /**
     * ID-card OCR mode stores the credentials and the OCR request, leaving the liveness request
     * and callback null. isRealAuth goes into an inherited field and is not read in this class.
     */
    public InternationFaceidAsyncTask(Context context, int env, String appKey, String secretKey, String token, boolean isRealAuth, IdCardOcrRequest request, InternationIdCardOcrCallback idCardOcrCallback) {
        mContext = context;
        mAppKey = appKey;
        mSecretKey = secretKey;
        mToken = token;
        mApiEnv = env;
        this.isRealAuth = isRealAuth;
        mIdCardOcrRequest = request;
        mICardOcrCallback = idCardOcrCallback;
        mIsIdCard = true;
    }

    /**
     * Liveness mode takes the same credentials as the OCR constructor but keeps the liveness
     * request and callback, leaving the OCR pair null.
     */
    public InternationFaceidAsyncTask(Context context, int env, String appKey, String secretKey, String token, boolean isRealAuth, LivenessRequest request, InternationLivenessCallback livenessCallback) {
        mContext = context;
        mApiEnv = env;
        mAppKey = appKey;
        mSecretKey = secretKey;
        mToken = token;
        this.isRealAuth = isRealAuth;
        mLivenessRequest = request;
        mLivenessCallback = livenessCallback;
        mIsIdCard = false;
    }

    @Override
    String getUrl() {
        // Production is the fallback, so any env value other than test, pre or develop, including
        // unknown values, targets the production host.
        String url = PRO_FACEID_URL;
        if (mApiEnv == API_ENV_TEST) {
            url = TEST_FACEID_URL;
        } else if (mApiEnv == API_ENV_PRE) {
            url = PRE_FACEID_URL;
        }else if (mApiEnv == API_ENV_DEVELOP) {
            url = DEVELOP_FACEID_URL;
        }
        // Puts the app key into the path. For example, appKey "abc" with the production pattern
        // gives a path ending in /sdk/faceid/3.0/abc/sdk_overseas_faceid.
        return String.format(url, mAppKey);
    }

    @Override
    Part[] getParam(){
        if(mIsIdCard){
            try{
                if (mIdCardOcrRequest != null) {
                    final JSONObject bizParas = new JSONObject();
                    // The nonce is generated once here and later read back from bizParas, so the
                    // nonce part sent equals the value that was signed.
                    bizParas.put("signature_nonce", getSignatureNonce());
                    bizParas.put("order_id", mIdCardOcrRequest.orderId);
                    bizParas.put("command", mIdCardOcrRequest.commands);
                    bizParas.put("is_last_step", (mIdCardOcrRequest.isLastStep) ? "1" : "0");
                    // In token mode, with no secret key, the token joins the signed fields and
                    // also becomes the HMAC key below. When a secret key is set, the token is
                    // neither signed nor sent.
                    if(TextUtils.isEmpty(mSecretKey)){
                        bizParas.put("token", mToken);
                    }
                    // Only the fields in bizParas are signed, and the image files are not. Every
                    // text part built below, apart from signature itself, mirrors a bizParas entry
                    // with the same value, so any new text field needs adding in both places.
                    String stringToSign = HmacSHA1Signer.composeStringToSign(bizParas, "POST");

                    // The signing key is the secret key when one is set, otherwise the token.
                    String signature =  HmacSHA1Signer.signString(stringToSign, TextUtils.isEmpty(mSecretKey)?mToken:mSecretKey);
                    Part[] parts;
                    // The two arrays differ only by the token part, which is present in token
                    // mode.
                    if(TextUtils.isEmpty(mSecretKey)){
                        // When faceImage is null the front image is sent again as face_image. Each
                        // file is named from the current time in milliseconds.
                        parts = new Part[]{
                                new StringPart("order_id", mIdCardOcrRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", bizParas.getString("signature_nonce")),
                                new StringPart("command", mIdCardOcrRequest.commands),
                                new StringPart("is_last_step", (mIdCardOcrRequest.isLastStep) ? "1" : "0"),
                                new StringPart("token", mToken, "utf-8"),
                                new FilePart("image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.frontImage))),
                                new FilePart("face_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.faceImage == null ? mIdCardOcrRequest.frontImage : mIdCardOcrRequest.faceImage))),
                        };
                    }else{
                        parts = new Part[]{
                                new StringPart("order_id", mIdCardOcrRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", bizParas.getString("signature_nonce")),
                                new StringPart("command", mIdCardOcrRequest.commands),
                                new StringPart("is_last_step", (mIdCardOcrRequest.isLastStep) ? "1" : "0"),
                                new FilePart("image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.frontImage))),
                                new FilePart("face_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.faceImage == null ? mIdCardOcrRequest.frontImage : mIdCardOcrRequest.faceImage))),
                        };
                    }
                    // Reached only when the OCR request is present. A null request, or a JSON or
                    // encoding error, falls through to return null.
                    return parts;
                }
            }catch (JSONException je){
                ZQLog.e("ApiServiceAsyncTask", je.getMessage(), je);
            }catch (UnsupportedEncodingException e) {
                ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
            }
        }else {
            try {
                if (mLivenessRequest != null) {
                    final JSONObject bizParas = new JSONObject();
                    bizParas.put("signature_nonce", getSignatureNonce());
                    bizParas.put("order_id", mLivenessRequest.orderId);
                    bizParas.put("command", mLivenessRequest.commands);
                    // modify_info is signed here and later sent with the utf-8 charset, as are
                    // name and token.
                    bizParas.put("modify_info", mLivenessRequest.getModifyInfo());
                    if (TextUtils.isEmpty(mSecretKey)) {
                        bizParas.put("token", mToken);
                    }
                    // id_no and name are signed only when both are non-empty. The identical test
                    // below decides whether they are also sent, so the signed and sent fields stay
                    // in step.
                    if(!TextUtils.isEmpty(mLivenessRequest.getId_no()) && !TextUtils.isEmpty(mLivenessRequest.getName())){
                        bizParas.put("id_no", mLivenessRequest.getId_no());
                        bizParas.put("name", mLivenessRequest.getName());
                    }
                    // Encoded as in the OCR branch: isLastStep true gives "1", false gives "0".
                    bizParas.put("is_last_step", (mLivenessRequest.isLastStep) ? "1" : "0");
                    String stringToSign = HmacSHA1Signer.composeStringToSign(bizParas, "POST");
                    String signature = HmacSHA1Signer.signString(stringToSign, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);
                    Part[] parts;
                    // Four arrays cover two independent choices: identity fields present or not,
                    // and token mode or not. In each array the single liveness image is encoded
                    // twice, once as live_image and once as image.
                    if(!TextUtils.isEmpty(mLivenessRequest.getId_no()) && !TextUtils.isEmpty(mLivenessRequest.getName())) {
                        if (TextUtils.isEmpty(mSecretKey)) {
                            parts = new Part[]{
                                    new StringPart("order_id", mLivenessRequest.orderId),
                                    new StringPart("signature", signature),
                                    new StringPart("signature_nonce", bizParas.getString("signature_nonce")),
                                    new StringPart("command", mLivenessRequest.commands),
                                    new StringPart("modify_info", mLivenessRequest.getModifyInfo(), "utf-8"),
                                    new StringPart("id_no", mLivenessRequest.getId_no()),
                                    new StringPart("name", mLivenessRequest.getName(), "utf-8"),
                                    new StringPart("is_last_step", (mLivenessRequest.isLastStep) ? "1" : "0"),
                                    new StringPart("token", mToken, "utf-8"),
                                    new FilePart("live_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
                                    new FilePart("image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage)))
                            };
                        } else {
                            parts = new Part[]{
                                    new StringPart("order_id", mLivenessRequest.orderId),
                                    new StringPart("signature", signature),
                                    new StringPart("signature_nonce", bizParas.getString("signature_nonce")),
                                    new StringPart("command", mLivenessRequest.commands),
                                    new StringPart("modify_info", mLivenessRequest.getModifyInfo(), "utf-8"),
                                    new StringPart("id_no", mLivenessRequest.getId_no()),
                                    new StringPart("name", mLivenessRequest.getName(), "utf-8"),
                                    new StringPart("is_last_step", (mLivenessRequest.isLastStep) ? "1" : "0"),
                                    new FilePart("live_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
                                    new FilePart("image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage)))
                            };
                        }
                    }else {
                        if (TextUtils.isEmpty(mSecretKey)) {
                            parts = new Part[]{
                                    new StringPart("order_id", mLivenessRequest.orderId),
                                    new StringPart("signature", signature),
                                    new StringPart("signature_nonce", bizParas.getString("signature_nonce")),
                                    new StringPart("command", mLivenessRequest.commands),
                                    new StringPart("modify_info", mLivenessRequest.getModifyInfo(), "utf-8"),
                                    new StringPart("is_last_step", (mLivenessRequest.isLastStep) ? "1" : "0"),
                                    new StringPart("token", mToken, "utf-8"),
                                    new FilePart("image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
                                    new FilePart("live_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage)))
                            };
                        } else {
                            parts = new Part[]{
                                    new StringPart("order_id", mLivenessRequest.orderId),
                                    new StringPart("signature", signature),
                                    new StringPart("signature_nonce", bizParas.getString("signature_nonce")),
                                    new StringPart("command", mLivenessRequest.commands),
                                    new StringPart("modify_info", mLivenessRequest.getModifyInfo(), "utf-8"),
                                    new StringPart("is_last_step", (mLivenessRequest.isLastStep) ? "1" : "0"),
                                    new FilePart("image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
                                    new FilePart("live_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage)))
                            };
                        }
                    }
                    // As in the OCR branch, a null liveness request ends at return null.
                    return parts;
                }
            } catch (JSONException je) {
                ZQLog.e("InternationApiServiceAsyncTask", je.getMessage(), je);
            } catch (UnsupportedEncodingException e) {
                ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
            }
        }
        // A null result means no parts could be built, either because this mode's request is null
        // or because an exception was logged above.
        return null;
    }

    /**
     * Dispatches the reply to the callback of the current mode. If that callback or request is
     * null, the reply is only logged. A missing required key raises JSONException, which is
     * logged and reported to the callback as a failure with UNKNOWN_ERROR.
     */
    @Override
    void processResultObject(JSONObject resultObject) {
        // The full reply is logged at debug level before dispatch.
        ZQLog.d("InternationFaceidAsyncTask", resultObject.toString());
        if(mIsIdCard){
            try {
                if (mICardOcrCallback != null && mIdCardOcrRequest != null) {
                    // getBoolean throws when success is absent or not a boolean. That lands in the
                    // catch and reports UNKNOWN_ERROR.
                    if (resultObject.getBoolean("success")) {
                        // A successful reply must carry a data object, from which
                        // InternationIDCardInfo.fromJson builds the card info passed on with the
                        // order id.
                        InternationIDCardInfo icInfo = InternationIDCardInfo.fromJson(resultObject.getJSONObject("data"));
                        mICardOcrCallback.notifyRecognizeFrontSuccess(mIdCardOcrRequest.orderId, icInfo);

                    } else {
                        // A failure reply needs both error_code and message. If either is missing,
                        // the catch reports UNKNOWN_ERROR instead.
                        mICardOcrCallback.notifyRecognizeFrontFail(mIdCardOcrRequest.orderId, resultObject.getString("error_code"), resultObject.getString("message"));
                    }
                }
            } catch (JSONException je) {
                ZQLog.e("InternationApiServiceAsyncTask", je.getMessage(), je);
                // The exception can only arise inside the null check above, so the callback and
                // request are non-null here.
                mICardOcrCallback.notifyRecognizeFrontFail(mIdCardOcrRequest.orderId, ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
            }
        }else{
            if (mLivenessRequest != null && mLivenessCallback != null) {
                try {
                    if(resultObject.getBoolean("success")){
                        // A success reply may carry similarity, liveness_score or both, and
                        // whichever one is missing is passed as the string "0".
                        boolean hasSimilarity = resultObject.getJSONObject("data").has("similarity");
                        boolean hasLivenessScore = resultObject.getJSONObject("data").has("liveness_score");
                        if (hasSimilarity)
                        {
                            if (hasLivenessScore){
                                // id_status and name_status are read with optBoolean, so an absent
                                // or non-boolean value becomes false rather than raising an
                                // exception.
                                mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
                                        resultObject.getJSONObject("data").getString("liveness_score"),
                                        resultObject.getJSONObject("data").getString("similarity"),resultObject.getJSONObject("data").optBoolean("id_status"),resultObject.getJSONObject("data").optBoolean("name_status"));
                            } else{
                                // Similarity present without liveness_score, so the score is
                                // passed as "0".
                                mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
                                        "0",
                                        resultObject.getJSONObject("data").getString("similarity"),resultObject.getJSONObject("data").optBoolean("id_status"),resultObject.getJSONObject("data").optBoolean("name_status"));
                            }
                        } else {
                            // Reached when similarity is absent, so liveness_score must be present
                            // here. Otherwise getString throws and the failure is reported below.
                            mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
                                resultObject.getJSONObject("data").getString("liveness_score"),
                                "0",resultObject.getJSONObject("data").optBoolean("id_status"),resultObject.getJSONObject("data").optBoolean("name_status"));
                        }
                    }else{
                        // Needs error_code and message; a missing key is reported as UNKNOWN_ERROR
                        // by the catch.
                        mLivenessCallback.notifyLivenessFail(mLivenessRequest.orderId, resultObject.getString("error_code"), resultObject.getString("message"));

                    }
                } catch (JSONException je) {
                    ZQLog.e("InternationApiServiceAsyncTask", je.getMessage(), je);
                    // Any missing key in a success or failure reply ends here, with UNKNOWN_ERROR
                    // reported for this order id.
                    mLivenessCallback.notifyLivenessFail(mLivenessRequest.orderId, ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
                }
            }
        }
    }
}
