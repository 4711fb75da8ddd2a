/*
 * Runs one signed multipart HTTP POST off the UI thread and hands the outcome back as a
 * JSONObject. A subclass constructor fills the shared protected fields (context, keys, token,
 * environment). doInBackground then calls doMyBusiness, asks the subclass for getUrl and getParam,
 * posts the parts, and turns the reply or any failure into JSON. Failures become objects with
 * success false plus an ApiErrorCode code and message, so processResultObject sees one shape for
 * server replies and local errors alike. Results reach it from onPostExecute, or from onCancelled
 * when the task is cancelled.
 */
package com.belleria.faceu.sdk.common.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.belleria.faceu.sdk.common.Constant;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.tool.AppUtils;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiServiceAsyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Values for mApiEnv, which a subclass's getUrl maps to one of the URL prefixes below.
     */
    public static final int API_ENV_TEST = 1;
    public static final int API_ENV_PRE = 2;
    public static final int API_ENV_PRO = 3;
    public static final int API_ENV_DEVELOP = 4;

    public static final String TEST_ENV_URL_PREFIX = "http://172.26.12.113:8095";
    public static final String PRE_ENV_URL_PREFIX = "https://pre-api.example";
    public static final String PRO_ENV_URL_PREFIX = "https://api.example";
    public static final String DEVELOP_ENV_URL_PREFIX = "http://172.26.12.130:8095";// 内网url

    /**
     * Sent as the platform field of the device info.
     */
    public static final Integer ANDROID_PLATFORM = 1;

    public static final String tag = "ApiServiceAsyncTask";

    protected Context mContext = null;
    protected String mAppKey;

    static {
        // Runs once when the class loads; getAppKey and getSecretKey are native and need this
        // library, and a failed load surfaces as an error on first use of the class.
        System.loadLibrary(Constant.getLibName());
    }

    protected static native String getAppKey();

    protected static native String getSecretKey();

    protected String mSecretKey;
    protected String mToken;
    protected String mCommands;
    protected boolean isRealAuth;

    /**
     * Production unless a subclass constructor overrides it.
     */
    protected int mApiEnv = API_ENV_PRO;

    /**
     * Only acts when the host package name starts with "com.belleria.faceu"; any other app keeps the
     * keys it passed in and gets no debug or file logging.
     */
    protected void doMyBusiness(Context context) {
        String packageName = AppUtils.getPackageName(context);
        if (packageName.startsWith("com.belleria.faceu")) {
            ZQLog.setLogDebug(true);
            ZQLog.setLogFile("api", true);
            // Keys are replaced only when both equal the literal "xxx"; if either differs, the
            // caller's pair is kept as is.
            if ("xxx".equals(mAppKey) && "xxx".equals(mSecretKey)) {
                mAppKey = getAppKey();
                mSecretKey = getSecretKey();
            }
        }
    }

    protected String getSignatureNonce() {
        // A fresh random UUID per call, so each request gets a distinct signature_nonce; a caller
        // must read it once and reuse that value for both signing and sending.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Returns the bitmap as JPEG bytes at quality 60; photo must not be null.
     */
    protected byte[] getBytesByBitmap(Bitmap photo) {
        int bytes = photo.getByteCount();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(bytes); //初始化一个流对象，size为bitmap占用内存大小
        photo.compress(Bitmap.CompressFormat.JPEG, 60, buffer); // 参数(图片格式，图片质量，需要存到的流) ,把压缩后的数据存放到buffer中
        return buffer.toByteArray();
    }

    /**
     * Called on the background thread after doMyBusiness, so it sees any swapped app key; the
     * result is passed through HttpClientUtil.getApiUrl.
     */
    abstract String getUrl();

    /**
     * Returning null makes doInBackground throw, which ends as an UNKNOWN_ERROR result.
     */
    abstract Part[] getParam();

    /**
     * Result for connection timeouts, refused connections and unresolved hosts. Returns null only
     * if putting a value throws, and onPostExecute then just logs it.
     */
    JSONObject createNetErrorResultObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("success", false);
            object.put("error_code", ApiErrorCode.NET_ERROR.getCode());
            object.put("message", ApiErrorCode.NET_ERROR.getErrMessage());
            return object;
        } catch (JSONException e) {
            ZQLog.e(tag, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Any non-200 status maps to the same SERVER_EXCEPTION result; e.g. 404 and 500 both give
     * error_code "000011".
     */
    JSONObject createHttpStatusCodeResultObject(int httpStatusCode) {
        JSONObject object = new JSONObject();
        try {
            object.put("success", false);
            object.put("error_code", ApiErrorCode.SERVER_EXCEPTION.getCode());
            object.put("message", ApiErrorCode.SERVER_EXCEPTION.getErrMessage());
            return object;
        } catch (JSONException e) {
            ZQLog.e(tag, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Fallback for every other exception, including a null parameter array or a 200 body that is
     * not valid JSON.
     */
    JSONObject createSystemErrorResultObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("success", false);
            object.put("error_code", ApiErrorCode.UNKNOWN_ERROR.getCode());
            object.put("message", ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
            return object;
        } catch (JSONException e) {
            ZQLog.e(tag, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Built on the UI thread by onCancelled rather than returned from doInBackground.
     */
    JSONObject createTaskCancelResultObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("success", false);
            object.put("error_code", ApiErrorCode.TASK_CANCEL.getCode());
            object.put("message", ApiErrorCode.TASK_CANCEL.getErrMessage());
            return object;
        } catch (JSONException e) {
            ZQLog.e(tag, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Called on the UI thread with either the server's JSON or one of the error objects above.
     */
    abstract void processResultObject(JSONObject jsonObject);

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // Runs before getUrl and getParam so that keys swapped in doMyBusiness are the ones
            // used in the path and signature.
            if (mContext != null) {
                doMyBusiness(mContext);
            }

            String url = getUrl();
            Part[] parts = getParam();
            // Thrown here so the generic catch below reports UNKNOWN_ERROR instead of posting an
            // empty request.
            if (parts == null) {
                throw new NullPointerException("request param is null");
            }
            HttpPost httpRequest = new HttpPost(HttpClientUtil.getApiUrl(url));
            HttpClient httpClient = HttpClientUtil.getNewHttpClient();
            MultipartEntity requestEntity = new MultipartEntity(parts);
            httpRequest.setEntity(requestEntity);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            ZQLog.d(tag, String.format("http status code:%s", httpResponse.getStatusLine().getStatusCode()) + "..." + httpRequest.getRequestLine().toString());
            // Only 200 bodies are parsed; a body that is not a JSON object throws JSONException
            // and becomes UNKNOWN_ERROR.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String respData = EntityUtils.toString(httpResponse.getEntity());
                return new JSONObject(respData);
            } else {
                return createHttpStatusCodeResultObject(httpResponse.getStatusLine().getStatusCode());
            }
        } catch (ConnectTimeoutException e) {
            // Caught on its own because it is not one of the types tested below, yet it still
            // counts as a network failure.
            ZQLog.e(tag, e.getMessage(), e);
            return createNetErrorResultObject();
        } catch (Exception e) {
            // These three network exceptions give NET_ERROR; anything else, such as an IOException
            // while reading the body, gives UNKNOWN_ERROR.
            if (e instanceof SocketTimeoutException || e instanceof ConnectException || e instanceof UnknownHostException) {
                ZQLog.e(tag, e.getMessage(), e);
                return createNetErrorResultObject();
            } else {
                ZQLog.e(tag, e.getMessage(), e);
                return createSystemErrorResultObject();
            }
        }
    }

    @Override
    protected void onCancelled(Object jsonObject) {
        super.onCancelled(jsonObject);
        // AsyncTask calls this instead of onPostExecute after cancel, so the subclass still gets a
        // result, here TASK_CANCEL.
        processResultObject(createTaskCancelResultObject());
    }

    @Override
    protected void onPostExecute(Object resultObject) {
        super.onPostExecute(resultObject);
        // A null result can come only from an error object that failed to build; it is logged and
        // never reaches processResultObject.
        if (resultObject != null) {
            if (resultObject instanceof JSONObject) {
                processResultObject((JSONObject) resultObject);
            } else {
                ZQLog.e(tag, "invalid result object：" + resultObject.toString());
            }
        } else {
            ZQLog.e(tag, "result object is null");
        }
    }
}
