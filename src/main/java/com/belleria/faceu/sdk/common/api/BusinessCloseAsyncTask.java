/*
 * Reports a session close to the server's sdk_close endpoint, sending the order id, service code,
 * device details and the recorded track events. The constructor fills the inherited fields. On the
 * background thread the base class then calls getUrl, which picks the environment's URL and
 * inserts the app key, and getParam, which builds and signs the multipart fields. Signing uses the
 * secret key when one is set; otherwise it uses the token, which is then also sent. The server's
 * reply is only logged.
 */
package com.belleria.faceu.sdk.common.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.tool.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCloseAsyncTask extends ApiServiceAsyncTask {
    public static final String TEST_CLOSE_URL = TEST_ENV_URL_PREFIX + "/sdk/faceid/3.0/%s/sdk_close";
    public static final String PRE_CLOSE_URL = PRE_ENV_URL_PREFIX + "/sdk/faceid/3.0/%s/sdk_close";
    public static final String PRO_CLOSE_URL = PRO_ENV_URL_PREFIX + "/sdk/faceid/3.0/%s/sdk_close";// 外网url
    public static final String DEVELOP_CLOSE_URL = DEVELOP_ENV_URL_PREFIX + "/sdk/faceid/3.0/%s/sdk_close";

    private static final String CLOSE_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_close";

    private String mOrderId;
    private final List<TrackEventBean> mTrackEventBeanList;
    private String mServiceCode;

    @Override
    String getUrl() {
        // Any mApiEnv other than test, pre or develop, including API_ENV_PRO, falls back to
        // production. E.g. env 2 with app key "k1" gives the pre prefix followed by
        // /sdk/faceid/3.0/k1/sdk_close.
        String baseUrl = PRO_CLOSE_URL;
        if (mApiEnv == API_ENV_TEST) {
            baseUrl = TEST_CLOSE_URL;
        } else if (mApiEnv == API_ENV_PRE) {
            baseUrl = PRE_CLOSE_URL;
        } else if (mApiEnv == API_ENV_DEVELOP) {
            baseUrl = DEVELOP_CLOSE_URL;
        }
        return String.format(baseUrl, mAppKey);
    }

    @Override
    Part[] getParam() {
        Part[] parts = null;
        try {
            JSONObject deviceInfoJSON = new JSONObject();
            deviceInfoJSON.put("platform", ANDROID_PLATFORM);
            deviceInfoJSON.put("manufacturer", Build.MANUFACTURER);
            deviceInfoJSON.put("os_version", Build.VERSION.RELEASE);
            deviceInfoJSON.put("device_name", Build.MODEL);
            deviceInfoJSON.put("sdk_version", "v4.1-20190521.001");
            // If getAppName returns null, an empty string is sent; otherwise it is called a second
            // time for the value.
            deviceInfoJSON.put("app_name", (null == AppUtils.getAppName(mContext)) ? "" : AppUtils.getAppName(mContext));
            deviceInfoJSON.put("app_id", AppUtils.getPackageName(mContext));

            // Sent as a JSON string inside one form field, not as a nested object; the signed JSON
            // holds the same string.
            String deviceInfo = deviceInfoJSON.toString();
            // i starts at -1 and is raised before each put, so the first event lands at index 0
            // and the array has no gaps. A null or empty list yields "[]".
            int i = -1;
            JSONArray trackEventsJSONArr = new JSONArray();
            if (mTrackEventBeanList != null && mTrackEventBeanList.size() > 0) {
                for (TrackEventBean bean : mTrackEventBeanList) {
                    ++i;
                    JSONObject eventJSONObj = new JSONObject();
                    eventJSONObj.put("event_name", bean.getEvent_name());
                    eventJSONObj.put("event_start_time", bean.getEvent_start_time());
                    eventJSONObj.put("event_end_time", bean.getEvent_end_time());
                    eventJSONObj.put("event_status", bean.getEvent_status());
                    eventJSONObj.put("event_error_code", bean.getEvent_error_code());
                    eventJSONObj.put("event_error_message", bean.getEvent_error_message());
                    trackEventsJSONArr.put(i, eventJSONObj);
                }
            }

            String trackEvents = trackEventsJSONArr.toString();

            JSONObject requestJSON = new JSONObject();
            // getSignatureNonce returns a new value on every call, so the nonce is read back from
            // requestJSON below to make the sent value match the signed one.
            requestJSON.put("signature_nonce", getSignatureNonce());
            requestJSON.put("order_id", mOrderId);
            requestJSON.put("device_info", deviceInfo);
            requestJSON.put("service_code", mServiceCode);
            requestJSON.put("track_events", trackEvents);
            // Without a secret key the request works in token mode: the token joins the signed
            // fields and is also the signing key.
            if (TextUtils.isEmpty(mSecretKey)) {
                requestJSON.put("token", mToken);
            }

            // Covers every field that is sent except the signature itself; the parts below carry
            // the same values.
            String requestMessageStringToSign = HmacSHA1Signer.composeStringToSign(requestJSON, "POST");
            String signature = HmacSHA1Signer.signString(requestMessageStringToSign, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);

            // The two arrays differ only in the token part, matching whether token was put into
            // requestJSON.
            if (TextUtils.isEmpty(mSecretKey)) {
                parts = new Part[]{
                        new StringPart("order_id", mOrderId, "utf-8"),
                        new StringPart("device_info", deviceInfo, "utf-8"),
                        new StringPart("service_code", mServiceCode, "utf-8"),
                        new StringPart("track_events", trackEvents, "utf-8"),
                        new StringPart("signature", signature, "utf-8"),
                        new StringPart("token", mToken, "utf-8"),
                        new StringPart("signature_nonce", requestJSON.getString("signature_nonce"), "utf-8"),
                };
            } else {
                parts = new Part[]{
                        new StringPart("order_id", mOrderId, "utf-8"),
                        new StringPart("device_info", deviceInfo, "utf-8"),
                        new StringPart("service_code", mServiceCode, "utf-8"),
                        new StringPart("track_events", trackEvents, "utf-8"),
                        new StringPart("signature", signature, "utf-8"),
                        new StringPart("signature_nonce", requestJSON.getString("signature_nonce"), "utf-8"),
                };
            }
        } catch (JSONException e) {
            // On either exception parts stays null, which doInBackground turns into an
            // UNKNOWN_ERROR result that processResultObject only logs.
            ZQLog.e(tag, e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            ZQLog.e(tag, e.getMessage(), e);
        }
        return parts;
    }

    @Override
    void processResultObject(JSONObject jsonObject) {
        // The server reply, an error object and the TASK_CANCEL object all arrive here alike and
        // are only logged.
        ZQLog.i("BusinessCloseAsyncTask", jsonObject.toString());
    }

    /**
     * Keeps the caller's list reference, not a copy; getParam reads it later on the background
     * thread. appKey and secret may still be replaced in doMyBusiness before use.
     */
    public BusinessCloseAsyncTask(Context context, int apiEnv, String appKey, String secret, String token, String orderId, String serviceCode, List<TrackEventBean> trackEventBeanList) {
        mContext = context;
        mAppKey = appKey;
        mToken = token;
        mSecretKey = secret;
        mApiEnv = apiEnv;
        mOrderId = orderId;
        mServiceCode = serviceCode;
        mTrackEventBeanList = trackEventBeanList;
    }
}
