/*
 * Sends a close request for an order and service code to the close endpoint of the configured
 * environment. getParam packs device details and the recorded track events into JSON strings,
 * signs them with the order id, service code and a fresh nonce using HMAC-SHA1, and returns them
 * as UTF-8 multipart fields. With no secret key the token both signs the request and is sent as a
 * field; otherwise the secret key signs and no token is sent. The base class posts the parts, and
 * the reply, whether success, error or cancel, is only written to the info log.
 */
package com.belleria.faceu.sdk.common.internation.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.HmacSHA1Signer;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.tool.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternationBusinessCloseAsyncTask extends InternationApiServiceAsyncTask {
    /**
     * Serialized into track_events; a null or empty list sends an empty JSON array.
     */
    private final List<TrackEventBean> mTrackEventBeanList;


    /**
     * The %s is filled with the app key, giving prefix + /sdk/faceid/3.0/<appKey>/sdk_close.
     */
    private static final String CLOSE_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_close";
    public static final String PRO_CLOSE_URL = PRO_ENV_URL_PREFIX + CLOSE_URL_CONTEXT;
    public static final String PRE_CLOSE_URL = PRE_ENV_URL_PREFIX + CLOSE_URL_CONTEXT;
    public static final String TEST_CLOSE_URL = TEST_ENV_URL_PREFIX + CLOSE_URL_CONTEXT;
    public static final String DEVELOP_CLOSE_URL = DEVELOP_ENV_URL_PREFIX + CLOSE_URL_CONTEXT;

    @Override
    String getUrl() {
        // Starts from production and overrides only for the test, pre and develop values, so an
        // unknown mApiEnv posts to production. mAppKey is read at call time, after doMyBusiness
        // may have replaced it.
        String result = String.format(PRO_CLOSE_URL, this.mAppKey);
        if (mApiEnv == API_ENV_TEST) {
            result = String.format(TEST_CLOSE_URL, this.mAppKey);
        } else if (mApiEnv == API_ENV_PRE) {
            result = String.format(PRE_CLOSE_URL, this.mAppKey);
        } else if (mApiEnv == API_ENV_DEVELOP) {
            result = String.format(DEVELOP_CLOSE_URL, this.mAppKey);
        }

        return result;
    }

    @Override
    Part[] getParam() {
        try {

            // device_info is sent as a JSON string both inside the signed map and as its own form
            // field, so the same string is what gets signed and what gets posted.
            JSONObject device_info_params_json = new JSONObject();

            device_info_params_json.put("platform", ANDROID_PLATFORM);
            device_info_params_json.put("manufacturer", Build.MANUFACTURER);
            device_info_params_json.put("os_version", Build.VERSION.RELEASE);
            device_info_params_json.put("device_name", Build.MODEL);
            device_info_params_json.put("sdk_version", "v4.1-20190521.001");
            // A null app name is sent as an empty string; getAppName is called again to read the
            // value.
            device_info_params_json.put("app_name", (AppUtils.getAppName(this.mContext) == null) ? "" : AppUtils.getAppName(this.mContext));
            device_info_params_json.put("app_id", AppUtils.getPackageName(this.mContext));

            String device_info_params = device_info_params_json.toString();

            JSONArray track_events_json_array = new JSONArray();
            if(null != mTrackEventBeanList && mTrackEventBeanList.size() > 0){
                TrackEventBean trackEventBean = null;
                // i starts at -1 and is incremented before use, so three events land at indices 0,
                // 1 and 2 in list order, each put appending at the next free index.
                int i = -1;
                Iterator<TrackEventBean> it = mTrackEventBeanList.iterator();
                while (it.hasNext()) {
                    i++;
                    trackEventBean = it.next();
                    JSONObject track_event_json = new JSONObject();
                    track_event_json.put("event_name", trackEventBean.getEvent_name());
                    track_event_json.put("event_start_time", trackEventBean.getEvent_start_time());
                    track_event_json.put("event_end_time", trackEventBean.getEvent_end_time());
                    track_event_json.put("event_status", trackEventBean.getEvent_status());
                    track_event_json.put("event_error_code", trackEventBean.getEvent_error_code());
                    track_event_json.put("event_error_message", trackEventBean.getEvent_error_message());

                    track_events_json_array.put(i, track_event_json);
                }
            }
            // With no events this is the string form of an empty array, still signed and sent.
            String track_events_params = track_events_json_array.toString();
            // Holds exactly the fields that get signed; the parts below reuse the same values,
            // reading the one nonce back with getString, so what is posted matches what was
            // signed.
            JSONObject origin_params = new JSONObject();

            origin_params.put("signature_nonce", getSignatureNonce());
            origin_params.put("order_id", this.mOrderId);
            origin_params.put("device_info", device_info_params);
            origin_params.put("service_code", this.mServiceCode);
            origin_params.put("track_events", track_events_params);

            // In token mode the token joins the signed set, matching the extra token part sent
            // below.
            if (TextUtils.isEmpty(this.mSecretKey)) {
                origin_params.put("token", this.mToken);
            }

            // HmacSHA1Signer builds the string to sign from this map and the POST method, then
            // signs it with the token when the secret key is null or empty, otherwise with the
            // secret key.
            String string_to_sign = HmacSHA1Signer.composeStringToSign(origin_params, "POST");
            String sign = HmacSHA1Signer.signString(string_to_sign, TextUtils.isEmpty(this.mSecretKey) ? this.mToken : this.mSecretKey);


            // The two layouts differ only by the token part: token mode sends seven parts,
            // secret-key mode six.
            Part[] _params = {};
            if (TextUtils.isEmpty(this.mSecretKey)) { //使用RealAuth认证
                _params = new Part[]{
                        new StringPart(
                                "order_id",
                                this.mOrderId,
                                "utf-8"
                        ),
                        new StringPart(
                                "device_info",
                                device_info_params,
                                "utf-8"
                        ),
                        new StringPart(
                                "service_code",
                                this.mServiceCode,
                                "utf-8"
                        ),
                        new StringPart(
                                "track_events",
                                track_events_params,
                                "utf-8"
                        ),
                        new StringPart(
                                "signature",
                                sign,
                                "utf-8"
                        ),
                        new StringPart(
                                "token",
                                this.mToken,
                                "utf-8"
                        ),
                        new StringPart(
                                "signature_nonce",
                                origin_params.getString("signature_nonce"),
                                "utf-8"
                        )
                };
            } else {
                _params = new Part[]{
                        new StringPart(
                                "order_id",
                                this.mOrderId,
                                "utf-8"
                        ),
                        new StringPart(
                                "device_info",
                                device_info_params,
                                "utf-8"
                        ),
                        new StringPart(
                                "service_code",
                                this.mServiceCode,
                                "utf-8"
                        ),
                        new StringPart(
                                "track_events",
                                track_events_params,
                                "utf-8"
                        ),
                        new StringPart(
                                "signature",
                                sign,
                                "utf-8"
                        ),
                        new StringPart(
                                "signature_nonce",
                                origin_params.getString("signature_nonce"),
                                "utf-8"
                        )
                };
            }

            return _params;
        } catch (JSONException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        }

        // Reached after a JSON or encoding failure; doInBackground turns this null into a
        // system-error result without sending anything.
        return null;
    }

    @Override
    void processResultObject(JSONObject rsObj) {
        // The close call's outcome is not acted on; every result object, including the network,
        // server and cancel failures, is only logged.
        ZQLog.i("BusinessCloseAsyncTask", rsObj.toString());
    }

    /**
     * Set once in the constructor and read by getParam on the background thread.
     */
    private String mOrderId;
    private String mServiceCode;

    /**
     * Stores the inputs without checks; secret_key chooses the auth mode in getParam, and the
     * context feeds the app name and package lookups and doMyBusiness.
     */
    public InternationBusinessCloseAsyncTask(Context ctx, int api_env,
                                             String app_key, String secret_key, String security_token, String orderId,String serviceCode,List<TrackEventBean> trackEventBeenList) {
        this.mContext = ctx;
        this.mAppKey = app_key;
        this.mToken = security_token;
        this.mSecretKey = secret_key;
        this.mApiEnv = api_env;
        this.mOrderId = orderId;
        this.mServiceCode = serviceCode;
        this.mTrackEventBeanList = trackEventBeenList;
    }


}
