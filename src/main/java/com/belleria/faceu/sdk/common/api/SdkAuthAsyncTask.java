/*
 * Builds and signs the multipart POST for an SDK auth request, and turns the JSON reply into a
 * call on SdkAuthCallback. The constructor stores the request fields. For apps in the
 * com.belleria.faceu package it also rebuilds the notify URL from the environment code, and it
 * shows the shared loading dialog through DialogUtils; processResultObject dismisses that dialog.
 * getUrl and the notify URL pick their template by the same codes (1 test, 2 pre, 4 develop,
 * anything else production) and fill in an app key. getParam signs a JSON copy of the fields with
 * HmacSHA1Signer and returns StringParts carrying the same values plus the signature.
 */
package com.belleria.faceu.sdk.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.dialog.DialogUtils;
import com.belleria.faceu.sdk.common.tool.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK auth api task class
 */
public class SdkAuthAsyncTask extends ApiServiceAsyncTask {
    /** external urls */
    public static final String PRO_AUTH_URL      = "https://prod.sdkvendor.example/sdk/faceid/3.0/%s/sdk_auth";
    /**
     * Each template has one %s, which String.format fills with an app key.
     */
    public static final String PRO_NOTIFYURL      = "https://prod.sdkvendor.example/sdk/faceid/3.0/%s/sdk_notify";
    public static final String TEST_AUTH_URL      = "http://172.26.12.113:8095/sdk/faceid/3.0/%s/sdk_auth";
    public static final String TEST_NOTIFYURL      = "http://172.26.12.113:8095/sdk/faceid/3.0/%s/sdk_notify";
    public static final String PRE_AUTH_URL      = "https://pre.sdkvendor.example/sdk/faceid/3.0/%s/sdk_auth";
    public static final String PRE_NOTIFYURL      = "https://pre.sdkvendor.example/sdk/faceid/3.0/%s/sdk_notify";

    public static final String DEVELOP_AUTH_URL      = "http://172.26.12.130:8095/sdk/faceid/3.0/%s/sdk_auth";
    public static final String DEVELOP_NOTIFYURL      = "http://172.26.12.130:8095/sdk/faceid/3.0/%s/sdk_notify";
    /**
     * These are path-only forms of the auth and notify templates, with the same %s placeholder.
     */
    private static final String AUTH_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_auth";
    private static final String NOTIFY_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_notify";

    /** callback  url*/
    protected String mNotifyUrl = null;
    /** callback interface */
    protected SdkAuthCallback mCallback = null;
    /** interactive param*/
    protected String mSdkParams;
    /**  service_code*/
    protected String mServiceCode;
    /** trace id */
    protected String mTraceId;
    /**
     *
     * @param context Context，app context
     * @param api_env integer，api environment
     * @param app_key String，app key
     * @param secret_key String，secret key
     * @param token String，token
     */
    public SdkAuthAsyncTask(Context context, int api_env, String app_key, String secret_key, String token, String service_code, String trace_id, String notifyUrl, String sdkParams, SdkAuthCallback callback) {
        // mContext, mApiEnv, mAppKey, mToken and mSecretKey are not declared in this class, so
        // they come from ApiServiceAsyncTask; getUrl and getParam read them later.
        mContext = context;
        mApiEnv = api_env;
        mAppKey = app_key;
        mToken = token;
        mSecretKey = secret_key;
        mServiceCode = service_code;
        mTraceId = trace_id;
        mNotifyUrl = notifyUrl;
        mSdkParams = sdkParams;
        mCallback = callback;
        // Only apps whose package name starts with "com.belleria.faceu" get the notify URL rebuilt
        // here. For any other package the caller's notifyUrl is kept as passed, including null.
        String applicationId = AppUtils.getPackageName(mContext);
        if (applicationId.startsWith("com.belleria.faceu")){
            // The literal app key "xxx" is swapped for getAppKey() only when building the notify
            // URL; getUrl always formats with mAppKey. Example: mApiEnv 2 with key "abc" gives the
            // pre template with path /sdk/faceid/3.0/abc/sdk_notify.
            String key = "xxx".equals(mAppKey) ? getAppKey() : mAppKey;
            // 1: test, 2: pre, 4: develop, otherwise production
            if(mApiEnv == 1) {
                mNotifyUrl = String.format(TEST_NOTIFYURL, key);
            }else if(mApiEnv == 2) {
                mNotifyUrl = String.format(PRE_NOTIFYURL, key);
            }else if(mApiEnv == 4) {
                mNotifyUrl = String.format(DEVELOP_NOTIFYURL, key);
            }else {
                mNotifyUrl = String.format(PRO_NOTIFYURL, key);
            }
        }
        // The cast requires an Activity. Any other Context throws ClassCastException, which is
        // caught here, so construction still finishes but no dialog is shown.
        try {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DialogUtils.show(mContext,"请稍后");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * api url
     * @return string，api url
     */
    String getUrl() {
        // Production is the default, so any code other than 1, 2 or 4 (for example 0 or 3) hits
        // production. Example: mApiEnv 4 with mAppKey "k1" yields the develop URL ending
        // /sdk/faceid/3.0/k1/sdk_auth.
        String url = PRO_AUTH_URL;
        if(mApiEnv == 1) {
            url = TEST_AUTH_URL;
        }else if(mApiEnv == 2) {
            url = PRE_AUTH_URL;
        }else if(mApiEnv == 4) {
            url = DEVELOP_AUTH_URL;
        }
        return String.format(url, mAppKey);
    }

    /**
     *
     * @return Parts, http post params
     */
    Part[] getParam() {
        // This value is reported as device_info.sdk_version.
        String version = "v4.1-20190521.001";


        try {
            // params is only fed to composeStringToSign. The Part arrays below repeat the same
            // fields, so any field added to or removed from params must change in the matching
            // parts too, or the signature will not cover what is sent.
            JSONObject params = new JSONObject();
            // The nonce is generated once and read back from params for its part, so the value
            // sent is the value that was signed.
            params.put("signature_nonce", getSignatureNonce());
            params.put("service_code", mServiceCode);
            params.put("trace_id", mTraceId);

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("app_id", AppUtils.getPackageName(mContext));
            // A null app name becomes "", because JSONObject.put with a null value removes the key
            // instead of storing it.
            deviceInfo.put("app_name", AppUtils.getAppName(mContext) == null?"":AppUtils.getAppName(mContext));
            deviceInfo.put("platform", 1);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("os_version", Build.VERSION.RELEASE);
            deviceInfo.put("device_name", Build.MODEL);
            deviceInfo.put("sdk_version", version);
            params.put("device_info",deviceInfo);

            params.put("sdk_params", mSdkParams);
            // The token is signed and sent only when no secret key is set, which matches the case
            // where the token also becomes the HMAC key.
            if(TextUtils.isEmpty(mSecretKey)){
                params.put("token", mToken);
            }

            // The two branches sign and assemble parts the same way. They differ only in that
            // notify_url is added to params and to the parts here, and is left out of both when
            // the URL is null or empty.
            if(mNotifyUrl != null && !mNotifyUrl.isEmpty()) {
                params.put("notify_url", mNotifyUrl);

                String stringToSign = HmacSHA1Signer.composeStringToSign(params, "POST");
                String hmacKey =null;
                // The HMAC key is the secret key when it is non-empty, otherwise the token.
                // Example: secret "" and token "t" sign with "t", and the token part is included.
                if(TextUtils.isEmpty(mSecretKey)){
                    hmacKey = mToken;
                }else
                    hmacKey = mSecretKey;
                String signature = HmacSHA1Signer.signString(stringToSign, hmacKey);
                if(TextUtils.isEmpty(mSecretKey)){
                    // Every part uses utf-8, which is why UnsupportedEncodingException is caught
                    // below.
                    return new Part[]{
                            new StringPart("signature", signature,"utf-8"),
                            new StringPart("signature_nonce", params.getString("signature_nonce"),"utf-8"),
                            new StringPart("service_code", mServiceCode,"utf-8"),
                            new StringPart("trace_id", mTraceId,"utf-8"),
                            new StringPart("device_info", deviceInfo.toString(),"utf-8"),
                            new StringPart("sdk_params", mSdkParams,"utf-8"),
                            new StringPart("token", mToken,"utf-8"),
                            new StringPart("notify_url", mNotifyUrl,"utf-8")
                    };
                }else
                    return new Part[]{
                            new StringPart("signature", signature,"utf-8"),
                            new StringPart("signature_nonce", params.getString("signature_nonce"),"utf-8"),
                            new StringPart("service_code", mServiceCode,"utf-8"),
                            new StringPart("trace_id", mTraceId,"utf-8"),
                            new StringPart("device_info", deviceInfo.toString(),"utf-8"),
                            new StringPart("sdk_params", mSdkParams,"utf-8"),
                            new StringPart("notify_url", mNotifyUrl,"utf-8")
                    };
            }
            else {
                // Without a notify URL the signed string and the parts both lack notify_url.
                String stringToSign = HmacSHA1Signer.composeStringToSign(params, "POST");
                String hmacKey =null;
                if(TextUtils.isEmpty(mSecretKey)){
                    hmacKey = mToken;
                }else
                    hmacKey = mSecretKey;
                String signature = HmacSHA1Signer.signString(stringToSign, hmacKey);
                if(TextUtils.isEmpty(mSecretKey)){
                    return new Part[]{
                            new StringPart("signature", signature,"utf-8"),
                            new StringPart("signature_nonce", params.getString("signature_nonce"),"utf-8"),
                            new StringPart("service_code", mServiceCode,"utf-8"),
                            new StringPart("device_info", deviceInfo.toString(),"utf-8"),
                            new StringPart("sdk_params", mSdkParams,"utf-8"),
                            new StringPart("token", mToken,"utf-8"),
                            new StringPart("trace_id", mTraceId,"utf-8")

                    };
                }else
                    return new Part[]{
                            new StringPart("signature", signature,"utf-8"),
                            new StringPart("signature_nonce", params.getString("signature_nonce"),"utf-8"),
                            new StringPart("service_code", mServiceCode,"utf-8"),
                            new StringPart("device_info", deviceInfo.toString(),"utf-8"),
                            new StringPart("sdk_params", mSdkParams,"utf-8"),
                            new StringPart("trace_id", mTraceId,"utf-8")

                    };

            }


        } catch (JSONException e) {
            // A JSON error during construction is logged, and execution falls through to return
            // null.
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        }

        // null is reached only after one of the caught exceptions, and it means no parameters
        // could be built.
        return null;
    }

    /**
     * process the results
     * @param resultJo JSONObject,result json object
     */
    void processResultObject(JSONObject resultJo) {
        // The dialog is dismissed before any callback, so it closes even when mCallback is null or
        // the reply cannot be parsed.
        ZQLog.i("SdkAuthAsyncTask", resultJo.toString());
        DialogUtils.dismiss();
        try {
            // With no callback the reply is only logged.
            if (mCallback != null) {

                // A missing "success", or on success a missing data.order_id, throws
                // JSONException, reported below as UNKNOWN_ERROR.
                if (resultJo.getBoolean("success")) {
                    mCallback.notifyAuthSuccess(resultJo.getJSONObject("data").getString("order_id"));
                } else {
                    // The server's error_code and message are passed on only when both are
                    // present. Example: {"success":false,"message":"x"} reports UNKNOWN_ERROR
                    // instead.
                    if (resultJo.has("error_code") && resultJo.has("message")) {
                        mCallback.notifyAuthFail(
                                resultJo.getString("error_code"),
                                resultJo.getString("message"));
                    }else
                        mCallback.notifyAuthFail(ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
                }
            }
        } catch (JSONException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
            mCallback.notifyAuthFail(ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
        }
    }
}
