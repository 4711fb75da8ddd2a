/*
 * Uploads an ID-card photo for recognition and turns the server's JSON reply into
 * InternationIdCardOcrCallback calls. getUrl picks the endpoint for the configured environment and
 * fills in the app key. getParam builds a signed multipart body from the IdCardOcrRequest.
 * processResultObject reads success, data, error_code and message and reports them with the
 * request's order id. Credentials, environment, request and callback are all set in the
 * constructor and only read afterwards. Signing uses the secret key when one is given; otherwise
 * it uses the token, which is then also sent.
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
import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InternationIDCardOcrAsyncTask extends InternationApiServiceAsyncTask {

    /**
     * The %s is replaced by the app key in getUrl, so every environment URL below ends in this
     * path with the key as one segment; for app key "k1" the path becomes
     * /sdk/faceid/3.0/k1/sdk_overseas_id_card_ocr.
     */
    private static final String OCR_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_overseas_id_card_ocr";

    public static final String PRE_OCR_URL = "https://api-test.service.example"

            + OCR_URL_CONTEXT;

    public static final String TEST_OCR_URL = "http://172.26.12.113:8095"
            + OCR_URL_CONTEXT;

    public static final String DEVELOP_OCR_URL = "http://172.26.12.130:8095"
            + OCR_URL_CONTEXT;

    public static final String PRO_OCR_URL = "https://api.service.example"
            + OCR_URL_CONTEXT;

    /**
     * Receives the outcome in processResultObject; when it is null a well-formed reply is only
     * logged.
     */
    protected InternationIdCardOcrCallback mCallback = null;
    /**
     * Supplies the order id, command, last-step flag, card type and images sent by getParam, and
     * the order id reported back in every callback.
     */
    protected IdCardOcrRequest mIdCardOcrRequest = null;

    public InternationIDCardOcrAsyncTask(Context context, int apiEvn, String appKey, String screctey, String token,
                              IdCardOcrRequest request, InternationIdCardOcrCallback callback) {
        mContext = context;
        mAppKey = appKey;
        mToken = token;
        mSecretKey = screctey;
        mApiEnv = apiEvn;
        mIdCardOcrRequest = request;
        // toString is called on the request here, so a null request throws before the task is
        // built.
        ZQLog.d(InternationIDCardOcrAsyncTask.class.getSimpleName(), mIdCardOcrRequest.toString());
        mCallback = callback;

    }


    @Override
    public String getUrl() {
        // Production is the default: any mApiEnv other than the test, pre and develop constants
        // falls through to this URL.
        String url = PRO_OCR_URL;
        if (mApiEnv == API_ENV_TEST) {
            url = TEST_OCR_URL;
        } else if (mApiEnv == API_ENV_PRE) {
            url = PRE_OCR_URL;
        } else if (mApiEnv == API_ENV_DEVELOP) {
            url = DEVELOP_OCR_URL;
        }
        // Fills the single %s with the app key; no other format specifier appears in these URLs.
        return String.format(url, mAppKey);
    }

    @Override
    public Part[] getParam() {
        try {
            if (mIdCardOcrRequest != null) {

                // postData holds only the fields that get signed; cardType and the two images are
                // sent as parts but are not in it, so the signature does not cover them.
                JSONObject postData = new JSONObject();
                postData.put("signature_nonce", getSignatureNonce());
                postData.put("order_id", mIdCardOcrRequest.orderId);
                postData.put("command", mIdCardOcrRequest.commands);
                postData.put("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0");

                // With no secret key the token joins the signed fields and, two lines down, also
                // becomes the HMAC key.
                if (TextUtils.isEmpty(mSecretKey)) {
                    postData.put("token", mToken);
                }

                String signatureStr = HmacSHA1Signer.composeStringToSign(postData, "POST");
                // The key is the secret key if it is non-empty, otherwise the token; the service
                // that creates this task requires at least one of the two.
                String signature = HmacSHA1Signer.signString(signatureStr, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);

                Part[] parts = null;

                // Four part layouts follow. Token mode adds a utf-8 token part, a non-empty card
                // type adds a cardType part, and everything else is identical in all four.
                if (TextUtils.isEmpty(mSecretKey)) {

                    if (!TextUtils.isEmpty(mIdCardOcrRequest.getCardType())) {

                        // The nonce is read back from postData so the value sent is the one that
                        // was signed. face_image falls back to the front image when faceImage is
                        // null, so each layout uploads two files. Each file name is the current
                        // time in milliseconds plus .jpg, so both parts can carry the same name.
                        parts = new Part[]{
                                new StringPart("order_id", mIdCardOcrRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", postData.getString("signature_nonce")),
                                new StringPart("command", mIdCardOcrRequest.commands),
                                new StringPart("cardType", mIdCardOcrRequest.getCardType()),
                                new StringPart("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0"),
                                new StringPart("token", mToken, "utf-8"),
                                new FilePart("image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mIdCardOcrRequest.frontImage))),
                                new FilePart("face_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mIdCardOcrRequest.faceImage == null ? mIdCardOcrRequest.frontImage : mIdCardOcrRequest.faceImage))),};
                    } else {
                        // Same as the layout above, minus cardType; it is used when getCardType()
                        // is null or empty.
                        parts = new Part[]{
                                new StringPart("order_id", mIdCardOcrRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", postData.getString("signature_nonce")),
                                new StringPart("command", mIdCardOcrRequest.commands),

                                new StringPart("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0"),
                                new StringPart("token", mToken, "utf-8"),
                                new FilePart("image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mIdCardOcrRequest.frontImage))),
                                new FilePart("face_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mIdCardOcrRequest.faceImage == null ? mIdCardOcrRequest.frontImage : mIdCardOcrRequest.faceImage))),};
                    }
                } else {
                    // Secret-key mode: no token part is sent, and the token was not added to the
                    // signed fields.
                    if (!TextUtils.isEmpty(mIdCardOcrRequest.getCardType())) {
                        parts = new Part[]{
                                new StringPart("order_id", mIdCardOcrRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", postData.getString("signature_nonce")),
                                new StringPart("command", mIdCardOcrRequest.commands),
                                new StringPart("cardType", mIdCardOcrRequest.getCardType()),
                                new StringPart("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0"),
                                new FilePart("image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mIdCardOcrRequest.frontImage))),
                                new FilePart("face_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mIdCardOcrRequest.faceImage == null ? mIdCardOcrRequest.frontImage : mIdCardOcrRequest.faceImage))),};
                    } else {
                        parts = new Part[]{
                                new StringPart("order_id", mIdCardOcrRequest.orderId),
                                new StringPart("signature", signature),
                                new StringPart("signature_nonce", postData.getString("signature_nonce")),
                                new StringPart("command", mIdCardOcrRequest.commands),
                                new StringPart("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0"),
                                new FilePart("image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mIdCardOcrRequest.frontImage))),
                                new FilePart("face_image",
                                        new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                                                getBytesByBitmap(mIdCardOcrRequest.faceImage == null ? mIdCardOcrRequest.frontImage : mIdCardOcrRequest.faceImage))),};
                    }
                }


                // Never null at this point, since each branch assigns an array.
                return parts;
            }
        } catch (JSONException
                | UnsupportedEncodingException e) {
            ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
        }
        // Null comes back for a null request, or when building the JSON or signing throws; the
        // exception is only logged.
        return null;
    }

    /**
     * Acts only when both the callback and the request exist; otherwise the response is just
     * logged. A missing "success", "data", "error_code" or "message" key throws JSONException,
     * which is logged and reported as a failure with UNKNOWN_ERROR.
     */
    @Override
    public void processResultObject(JSONObject resultObj) {
        ZQLog.i(InternationIDCardOcrAsyncTask.class.getSimpleName(), resultObj.toString());
        try {

            if (mCallback != null && mIdCardOcrRequest != null) {
                if (resultObj.getBoolean("success")) {
                    // The data object goes to InternationIDCardInfo.fromJson; a success reply
                    // whose data is null or not an object throws here and ends in the catch.
                    mCallback.notifyRecognizeFrontSuccess(mIdCardOcrRequest.orderId,
                            InternationIDCardInfo.fromJson(resultObj.getJSONObject("data")));

                } else {
                    mCallback.notifyRecognizeFrontFail(mIdCardOcrRequest.orderId,
                            resultObj.getString("error_code"),
                            resultObj.getString("message"));
                }
            }

        } catch (JSONException e) {
            ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
            // The order id comes from the request rather than the reply, so the failure is
            // reported against the order that was sent.
            mCallback.notifyRecognizeFrontFail(mIdCardOcrRequest.orderId, ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
        }

    }
}
