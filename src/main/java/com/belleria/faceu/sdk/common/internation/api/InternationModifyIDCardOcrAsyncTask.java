/*
 * Posts a user's edits to ID-card OCR data as a signed multipart request by filling in the hooks
 * of InternationApiServiceAsyncTask. The constructor validates the settings and stores them in the
 * inherited fields. getUrl picks the endpoint for the run mode and inserts the app key. getParam
 * builds the form fields and an HMAC-SHA1 signature, keyed by the secret key or, when that is
 * empty, by the token. processResultObject logs the reply and tells the card-info activity that
 * the post is done.
 */
package com.belleria.faceu.sdk.common.internation.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.HmacSHA1Signer;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationCardInfoActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * idcard ocr modify service async task
 */
public class InternationModifyIDCardOcrAsyncTask extends InternationApiServiceAsyncTask {
    public static final String PRO_OCR_URL = "https://api.example/sdk/faceid/3.0/%s/sdk_overseas_id_card_ocr";
    public static final String PRE_OCR_URL = "https://api-test.example/sdk/faceid/3.0/%s/sdk_overseas_id_card_ocr";

    public static final String TEST_OCR_URL = "http://172.26.12.113:8095/sdk/faceid/3.0/%s/sdk_overseas_id_card_ocr";
    public static final String DEVELOP_OCR_URL = "http://172.26.12.130:8095/sdk/faceid/3.0/%s/sdk_overseas_id_card_ocr";
    private static final String OCR_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_overseas_id_card_ocr";

    protected IdCardOcrRequest mIdCardOcrRequest = null;

    /**
     * constructor of the class
     */
    public InternationModifyIDCardOcrAsyncTask(Context context, int runtimeMode,
                                               String appKey, String secretKey, String token,
                                               IdCardOcrRequest idCardOcrRequest) throws Exception {
        // Same rules as the liveness service: run mode 1 to 4, a non-empty appKey, at least one of
        // secretKey or token, and a non-null request.
        if (runtimeMode < 1 || runtimeMode > 4 ||
                appKey == null || appKey.isEmpty() ||
                (TextUtils.isEmpty(secretKey) && TextUtils.isEmpty(token))
                ||
                idCardOcrRequest == null
        ) {
            throw new Exception("参数错误");
        }
        mContext = context;
        mAppKey = appKey;
        mToken = token;
        mSecretKey = secretKey;
        mApiEnv = runtimeMode;
        mIdCardOcrRequest = idCardOcrRequest;
        // Writes the whole request's toString output to the debug log.
        ZQLog.d("InternationModifyIDCardOcrAsyncTask", mIdCardOcrRequest.toString());
    }

    @Override
    String getUrl() {
        // Production is the default, so any run mode that matches none of the three constants
        // below uses the production URL.
        String url = PRO_OCR_URL;
        if (mApiEnv == API_ENV_TEST) {
            url = TEST_OCR_URL;
        } else if (mApiEnv == API_ENV_PRE) {
            url = PRE_OCR_URL;
        } else if (mApiEnv == API_ENV_DEVELOP) {
            url = DEVELOP_OCR_URL;
        }
        // The single %s in each template is replaced by the app key.
        return String.format(url, mAppKey);
    }

    @Override
    Part[] getParam() {
        try {
            if (null != mIdCardOcrRequest) {
                // This JSON object is only the input to the signature; the fields actually sent
                // are rebuilt below as multipart parts.
                JSONObject args = new JSONObject();
                // The nonce is read back from args when building the parts, so the value sent is
                // the one that was signed.
                args.put("signature_nonce", getSignatureNonce());
                args.put("order_id", mIdCardOcrRequest.orderId);
                args.put("command", mIdCardOcrRequest.commands);
                args.put("modify_info", mIdCardOcrRequest.getModifyInfo());
                args.put("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0");
                // In token mode the token is both signed and sent; with a secret key it is
                // neither, and the secret key becomes the HMAC key instead.
                if (TextUtils.isEmpty(this.mSecretKey)) {
                    args.put("token", mToken);
                }

                //签名
                String sign = HmacSHA1Signer.signString(
                        HmacSHA1Signer.composeStringToSign(args, "POST"),
                        TextUtils.isEmpty(this.mSecretKey) ? this.mToken : mSecretKey
                );

                // The two part arrays differ only in the trailing token part; modify_info and
                // token are sent as UTF-8.
                if (TextUtils.isEmpty(this.mSecretKey)) {
                    return new Part[]{
                            new StringPart("order_id", mIdCardOcrRequest.orderId),
                            new StringPart("signature", sign),
                            new StringPart("signature_nonce", args.getString("signature_nonce")),
                            new StringPart("command", mIdCardOcrRequest.commands),
                            new StringPart("modify_info", mIdCardOcrRequest.getModifyInfo(), "utf-8"),
                            new StringPart("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0"),
                            new StringPart("token", mToken, "utf-8")
                    };
                } else {
                    return new Part[]{
                            new StringPart("order_id", mIdCardOcrRequest.orderId),
                            new StringPart("signature", sign),
                            new StringPart("signature_nonce", args.getString("signature_nonce")),
                            new StringPart("command", mIdCardOcrRequest.commands),
                            new StringPart("modify_info", mIdCardOcrRequest.getModifyInfo(), "utf-8"),
                            new StringPart("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0")
                    };
                }
            }
        } catch (JSONException e) {
            ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
        }
        // Reached when the request is null or the JSON or encoding step throws; the caller then
        // gets null instead of parts.
        return null;
    }


    /**
     * The cast assumes the context is a ZQInternationCardInfoActivity; any other context throws
     * ClassCastException. The result's content is only logged, not checked.
     */
    @Override
    void processResultObject(JSONObject postResult) {
        ZQLog.i("InternationModifyIDCardOcrAsyncTask", postResult.toString());
        ((ZQInternationCardInfoActivity) mContext).afterPostModify();
    }
}
