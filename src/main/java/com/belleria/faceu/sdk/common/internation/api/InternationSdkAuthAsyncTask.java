/*
 * Builds, signs and sends a face-ID auth request, then reports the resulting order id or error to
 * a SdkAuthCallback. The constructor stores credentials and request fields, may replace the notify
 * URL with one for the chosen environment, and shows a loading dialog on the UI thread. getUrl and
 * getParam override InternationApiServiceAsyncTask hooks to give the endpoint and the multipart
 * body. The body is built as a JSON message, signed with HmacSHA1Signer, and sent as string parts.
 * processResultObject closes the loading dialog opened in the constructor and turns the JSON reply
 * into one callback call.
 */
package com.belleria.faceu.sdk.common.internation.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.HmacSHA1Signer;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.dialog.DialogUtils;
import com.belleria.faceu.sdk.common.tool.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InternationSdkAuthAsyncTask extends InternationApiServiceAsyncTask {

    /**
     * Both URL templates hold one %s, filled with the app key or app id by String.format.
     */
    private static final String AUTH_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_auth";

    public final static String PRE_AUTH_URL = "https://facetest.service.example" + AUTH_URL_CONTEXT;
    public final static String DEVELOP_AUTH_URL = "http://172.26.12.130:8095" + AUTH_URL_CONTEXT;
    public final static String TEST_AUTH_URL = "http://172.26.12.113:8095" + AUTH_URL_CONTEXT;
    public final static String PRO_AUTH_URL = "https://face.service.example" + AUTH_URL_CONTEXT;
    private static final String NOTIFY_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_notify";
    public final static String PRO_NOTIFYURL = "https://face.service.example" + NOTIFY_URL_CONTEXT;
    public final static String PRE_NOTIFYURL = "https://facetest.service.example" + NOTIFY_URL_CONTEXT;
    public final static String TEST_NOTIFYURL = "http://172.26.12.113:8095" + NOTIFY_URL_CONTEXT;
    public final static String DEVELOP_NOTIFYURL = "http://172.26.12.130:8095" + NOTIFY_URL_CONTEXT;

    protected String mServiceCode;
    protected String mTraceId;
    protected String mNotifyUrl = null;
    protected String mSdkParams;
    protected SdkAuthCallback mCallback = null;


    /**
     * internalAppSecret is stored as mToken and srcAppSecret as mSecretKey; getParam uses the
     * first as a fallback signing key when the second is empty.
     */
    public InternationSdkAuthAsyncTask(Context context, int apiEnv, String appKey, String srcAppSecret, String internalAppSecret, String serviceCode, String traceId, String notifyUrl, String sdkParams, SdkAuthCallback callback) {
        mContext = context;
        mApiEnv = apiEnv;
        mAppKey = appKey;
        mToken = internalAppSecret;
        mSecretKey = srcAppSecret;
        mServiceCode = serviceCode;
        mTraceId = traceId;
        mNotifyUrl = notifyUrl;
        mSdkParams = sdkParams;
        mCallback = callback;
        // Only for host packages starting with com.belleria.faceu, the caller's notifyUrl is replaced
        // by the environment's own notify URL.
        if (AppUtils.getPackageName(mContext).startsWith("com.belleria.faceu")) {
            String appId;
            // When mAppKey is the literal "xxx", the id put into the notify URL comes from
            // getAppKey() instead.
            if ("xxx".equals(mAppKey)) {
                appId = getAppKey();
            } else {
                appId = mAppKey;
            }
            // Same environment mapping as getUrl: 1 is test, 2 is pre, 4 is develop, and any other
            // value, such as 0 or 3, is production.
            if (mApiEnv == 1) {
                mNotifyUrl = String.format(TEST_NOTIFYURL, appId);
            } else if (mApiEnv == 2) {
                mNotifyUrl = String.format(PRE_NOTIFYURL, appId);
            } else if (mApiEnv == 4) {
                mNotifyUrl = String.format(DEVELOP_NOTIFYURL, appId);
            } else {
                mNotifyUrl = String.format(PRO_NOTIFYURL, appId);
            }
        }
        // The cast throws ClassCastException when the context is not an Activity; the catch
        // swallows it, so construction still completes but no loading dialog appears.
        try {
            Activity activity = (Activity) mContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This loading dialog stays up until processResultObject calls
                    // DialogUtils.dismiss.
                    DialogUtils.show(mContext, "");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    String getUrl() {
        // Production is the default, so an unknown mApiEnv still gets a usable endpoint. For
        // example, env 2 with app key "abc" yields the pre-release host plus
        // "/sdk/faceid/3.0/abc/sdk_auth".
        String url = PRO_AUTH_URL;
        if (mApiEnv == 1) {
            url = TEST_AUTH_URL;
        } else if (mApiEnv == 2) {
            url = PRE_AUTH_URL;
        } else if (mApiEnv == 4) {
            url = DEVELOP_AUTH_URL;
        }
        return String.format(url, mAppKey);
    }

    @Override
    Part[] getParam() {
        try {
            JSONObject message = new JSONObject();
            // The nonce is put into the message once and later read back from it, so the sent
            // nonce is the same one that was signed.
            message.put("signature_nonce", getSignatureNonce());
            message.put("service_code", mServiceCode);
            message.put("trace_id", mTraceId);
            // In the signed message device_info is a nested JSON object, but it is sent as its
            // toString() text.
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("app_id", AppUtils.getPackageName(mContext));
            deviceInfo.put("app_name", AppUtils.getAppName(mContext) == null ? "" : AppUtils.getAppName(mContext));
            deviceInfo.put("platform", 1);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("os_version", Build.VERSION.RELEASE);
            deviceInfo.put("device_name", Build.MODEL);
            deviceInfo.put("sdk_version", "v4.1-20190521.001");
            message.put("device_info", deviceInfo);
            message.put("sdk_params", mSdkParams);

            // The token is signed and sent only when there is no secret key; in that case it is
            // also the HMAC key.
            if (TextUtils.isEmpty(mSecretKey)) {
                message.put("token", mToken);
            }
            // notify_url is added to the signed message before signing, and only when it is
            // non-null and non-empty, so the signature covers exactly the fields that are sent.
            if (mNotifyUrl != null && !mNotifyUrl.isEmpty()) {
                message.put("notify_url", mNotifyUrl);
                String stringToSign = HmacSHA1Signer.composeStringToSign(message, "POST");
                String signature = HmacSHA1Signer.signString(stringToSign, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);
                if (TextUtils.isEmpty(mSecretKey)) {
                    // Four part layouts are possible: 8 parts with token and notify_url, 7 with
                    // only one of them, and 6 with neither.
                    return new Part[]{
                            new StringPart("signature", signature, "utf-8"),
                            new StringPart("signature_nonce", message.getString("signature_nonce"), "utf-8"),
                            new StringPart("service_code", mServiceCode, "utf-8"),
                            new StringPart("trace_id", mTraceId, "utf-8"),
                            new StringPart("device_info", deviceInfo.toString(), "utf-8"),
                            new StringPart("sdk_params", mSdkParams, "utf-8"),
                            new StringPart("token", mToken, "utf-8"),
                            new StringPart("notify_url", mNotifyUrl, "utf-8")
                    };
                } else {
                    return new Part[]{
                            new StringPart("signature", signature, "utf-8"),
                            new StringPart("signature_nonce", message.getString("signature_nonce"), "utf-8"),
                            new StringPart("service_code", mServiceCode, "utf-8"),
                            new StringPart("trace_id", mTraceId, "utf-8"),
                            new StringPart("device_info", deviceInfo.toString(), "utf-8"),
                            new StringPart("sdk_params", mSdkParams, "utf-8"),
                            new StringPart("notify_url", mNotifyUrl, "utf-8")
                    };
                }
            } else {
                String stringToSign = HmacSHA1Signer.composeStringToSign(message, "POST");
                String signature = HmacSHA1Signer.signString(stringToSign, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);
                if (TextUtils.isEmpty(mSecretKey)) {
                    return new Part[]{
                            new StringPart("signature", signature, "utf-8"),
                            new StringPart("signature_nonce", message.getString("signature_nonce"), "utf-8"),
                            new StringPart("service_code", mServiceCode, "utf-8"),
                            new StringPart("device_info", deviceInfo.toString(), "utf-8"),
                            new StringPart("sdk_params", mSdkParams, "utf-8"),
                            new StringPart("token", mToken, "utf-8"),
                            new StringPart("trace_id", mTraceId, "utf-8")
                    };
                } else {
                    return new Part[]{
                            new StringPart("signature", signature, "utf-8"),
                            new StringPart("signature_nonce", message.getString("signature_nonce"), "utf-8"),
                            new StringPart("service_code", mServiceCode, "utf-8"),
                            new StringPart("device_info", deviceInfo.toString(), "utf-8"),
                            new StringPart("sdk_params", mSdkParams, "utf-8"),
                            new StringPart("trace_id", mTraceId, "utf-8")
                    };
                }
            }
        } catch (JSONException e) {
            ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
        }
        // Reached only after a JSON or encoding failure, so the caller gets null instead of a part
        // array.
        return null;
    }

    @Override
    void processResultObject(JSONObject jsonRresult) {
        ZQLog.i("InternationSdkAuthAsyncTask", jsonRresult.toString());
        // The dialog is dismissed before any callback, even when mCallback is null.
        DialogUtils.dismiss();
        try {
            if (mCallback != null) {
                // API调用是否成功
                if (jsonRresult.getBoolean("success")) {
                    // 获取data数据
                    JSONObject data = jsonRresult.getJSONObject("data");
                    // 获取订单号
                    String orderId = data.getString("order_id");
                    // 回调
                    mCallback.notifyAuthSuccess(orderId);
                    return;
                } else if (!jsonRresult.has("error_code") || !jsonRresult.has("message")) {
                    mCallback.notifyAuthFail(ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
                    return;
                }
                // 获取错误代码
                String errorCode = jsonRresult.getString("error_code");
                // 获取错误信息
                String errorMessage = jsonRresult.getString("message");
                mCallback.notifyAuthFail(errorCode, errorMessage);
            }
        } catch (JSONException e) {
            // A missing "success", "data" or "order_id" lands here and is reported as UNKNOWN_ERROR,
            // like a failure reply without error_code or message.
            ZQLog.e("InternationApiServiceAsyncTask", e.getMessage(), e);
            mCallback.notifyAuthFail(ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
        }
    }

}
