/*
 * Runs one multipart HTTP POST off the main thread and turns the outcome into a JSON object for a
 * subclass. doInBackground may first adjust keys via doMyBusiness, then asks the subclass for the
 * URL and form parts, posts them and parses a 200 body as JSON. Timeouts, connection and
 * host-lookup failures, other exceptions and non-200 statuses each become a fixed object with
 * success false, an error_code and a message. onPostExecute hands JSON results to
 * processResultObject on the UI thread, and onCancelled hands over a cancel object instead.
 * Subclasses fill the context, keys, token and environment before execute.
 */
package com.belleria.faceu.sdk.common.internation.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.belleria.faceu.sdk.common.Constant;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.HttpClientUtil;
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

public abstract class InternationApiServiceAsyncTask extends
		AsyncTask<Object, Object, Object> {

	public static final String tag = "InternationApiServiceAsyncTask";

	protected Context mContext = null;
	protected String mAppKey;
	protected String mSecretKey;
	protected String mCommands;
	protected boolean isRealAuth;

	/**
	 * Picks the URL prefix a subclass builds on; the close task's getUrl also falls back to
	 * production for any value other than the three non-production constants.
	 */
	protected int mApiEnv = API_ENV_PRO;

	protected String mToken = null;

	public static final String PRO_ENV_URL_PREFIX = "https://prod.sdk-service.example";
	public static final String PRE_ENV_URL_PREFIX = "https://pre.sdk-service.example";
	public static final String TEST_ENV_URL_PREFIX = "http://172.26.12.113:8095";
	public static final String DEVELOP_ENV_URL_PREFIX = "http://172.26.12.130:8095";
	public static final int API_ENV_TEST = 1;
	public static final int API_ENV_PRE = 2;
	public static final int API_ENV_PRO = 3;
	public static final int API_ENV_DEVELOP = 4;
	public static final Integer ANDROID_PLATFORM = 1;

	static {
		// Runs once when the class loads; the native getAppKey and getSecretKey below depend on
		// this library, and calling them without it throws UnsatisfiedLinkError.
		System.loadLibrary(Constant.getLibName());
	}

	/**
	 * The subclass returns the endpoint, which doInBackground passes through
	 * HttpClientUtil.getApiUrl before posting.
	 */
	abstract String getUrl();

	/**
	 * A null return makes doInBackground throw, so the request is never sent and a system-error
	 * result is produced.
	 */
	abstract Part[] getParam();

	protected native static String getSecretKey();

	protected native static String getAppKey();

	/**
	 * Runs at the start of each background run when a context is set, before getUrl and getParam.
	 * Only host packages whose name starts with the SDK prefix get debug and file logging and the
	 * key swap, so the swapped keys are what URL and signing code read.
	 */
	protected void doMyBusiness(Context ctx) {
		// 填写自己业务代码
		String packageName = AppUtils.getPackageName(ctx);
		if (packageName.startsWith("com.belleria.faceu")) {
			ZQLog.setLogDebug(true);
			ZQLog.setLogFile("api", true);

			// placeholder keys are replaced by the ones from the native library
			if ("xxx".equals(mAppKey) && "xxx".equals(mSecretKey)) {
				mAppKey = getAppKey();
				mSecretKey = getSecretKey();
			}
		}
	}

	/**
	 * A new random UUID on every call, so each signed request carries its own nonce.
	 */
	protected String getSignatureNonce() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Compresses to JPEG at quality 60; the buffer is presized to the raw pixel byte count, so the
	 * compressed output normally fits without regrowing.
	 */
	protected byte[] getBytesByBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(
				bitmap.getByteCount());
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
		return baos.toByteArray();
	}

	/**
	 * Called on the UI thread, once from onPostExecute for a JSON result or from onCancelled.
	 */
	abstract void processResultObject(JSONObject rsObj);

	/**
	 * The four create methods build the same three-key object and return null only when
	 * JSONObject.put throws; onPostExecute then logs a null result.
	 */
	JSONObject createNetErrorResultObject() {
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("success", false);

			jsObject.put("error_code", ApiErrorCode.NET_ERROR.getCode());
			jsObject.put("message", ApiErrorCode.NET_ERROR.getErrMessage());
			return jsObject;
		} catch (JSONException e) {
			ZQLog.e(tag, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Every non-200 status maps to the same server-exception code and message; the numeric status
	 * is only written to the debug log in doInBackground.
	 */
	JSONObject createHttpStatusCodeResultObject(int statusCode){
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("success", false);

			jsObject.put("error_code", ApiErrorCode.SERVER_EXCEPTION.getCode());
			jsObject.put("message", ApiErrorCode.SERVER_EXCEPTION.getErrMessage());
			return jsObject;
		} catch (JSONException e) {
			ZQLog.e(tag, e.getMessage(), e);
			return null;
		}
	}

	JSONObject createSystemErrorResultObject() {
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("success", false);

			jsObject.put("error_code", ApiErrorCode.UNKNOWN_ERROR.getCode());
			jsObject.put("message", ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
			return jsObject;
		} catch (JSONException e) {
			ZQLog.e(tag, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Used by onCancelled, so a cancelled task still reports one failure to processResultObject.
	 */
	JSONObject createTaskCancelResultObject() {
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("success", false);

			jsObject.put("error_code", ApiErrorCode.TASK_CANCEL.getCode());
			jsObject.put("message", ApiErrorCode.TASK_CANCEL.getErrMessage());
			return jsObject;
		} catch (JSONException e) {
			ZQLog.e(tag, e.getMessage(), e);
			return null;
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			if(mContext != null){
				doMyBusiness(mContext);
			}
			
			String remoteUrl = getUrl();
			Part[] param = getParam();

			// A null here means the subclass failed to build its form; throwing sends control to
			// the generic catch below and yields an unknown-error result.
			if (param == null) {
				throw new NullPointerException("request param is null");
			}

			HttpPost post = new HttpPost(HttpClientUtil.getApiUrl(remoteUrl));
			// A new client is created per request; the multipart entity built from the subclass's
			// parts becomes the POST body.
			HttpClient client = HttpClientUtil.getNewHttpClient();
			MultipartEntity multiEntity = new MultipartEntity(param);
			post.setEntity(multiEntity);
			HttpResponse mResponse = client.execute(post);
			ZQLog.d(tag, String.format("http status code:%s", mResponse.getStatusLine().getStatusCode()) + "..."+ post.getRequestLine().toString());
			// Only 200 is parsed; a body that is not valid JSON throws JSONException and ends up
			// as a system error below.
			if (mResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String mContent = EntityUtils.toString(mResponse.getEntity());
				return new JSONObject(mContent);
			} else {
				return createHttpStatusCodeResultObject(mResponse.getStatusLine().getStatusCode());
			}

		} catch (ConnectTimeoutException e) {
			ZQLog.e(tag, e.getMessage(), e);
			return createNetErrorResultObject();
		} catch (Exception e) {
			// Socket timeouts, refused connections and unknown hosts count as network errors like
			// the connect timeout above; anything else, including the null-param case, is reported
			// as an unknown error.
			if (e instanceof SocketTimeoutException
					|| e instanceof ConnectException
					|| e instanceof UnknownHostException) {
				ZQLog.e(tag, e.getMessage(), e);
				return createNetErrorResultObject();
			} else {
				ZQLog.e(tag, e.getMessage(), e);
				return createSystemErrorResultObject();
			}
		}
	}

	/**
	 * AsyncTask skips onPostExecute after cancellation, so this cancel object is the only result
	 * the subclass receives.
	 */
	@Override
	protected void onCancelled(Object result) {
		super.onCancelled(result);
		processResultObject(createTaskCancelResultObject());
	}

	@Override
	protected void onPostExecute(Object rsObject) {
		super.onPostExecute(rsObject);
		// doInBackground returns either a JSONObject or null, so in practice the null branch is
		// the one that logs here.
		if (rsObject != null) {
			if (rsObject instanceof JSONObject) {
				processResultObject((JSONObject) rsObject);
			} else {
				ZQLog.e(tag, "invalid result object：" + rsObject.toString());

			}
		} else {
			ZQLog.e(tag, "result object is null");
		}
	}

}
