/*
 * Sends one identity-verification request, either an ID card OCR step or a liveness check, as a
 * signed multipart POST, and reports the JSON reply to a callback. The constructor that runs sets
 * mIsIdCard, and both getParam and processResultObject branch on that flag. getUrl picks an
 * endpoint template from the API environment and the real-auth flag, then puts the app key into
 * it. getParam builds a JSON object from the same values it sends as form parts and signs it with
 * HMAC-SHA1. processResultObject reads the reply's success flag and data, then calls the matching
 * success or failure method on the callback.
 */
package com.belleria.faceu.sdk.common.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceidAsyncTask extends ApiServiceAsyncTask {

	/**
	 * The %s placeholder takes the app key in getUrl; for example, app key "abc" gives
	 * "/sdk/faceid/3.0/abc/sdk_faceid".
	 */
	private static final String FACEID_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_faceid";
	private static final String FACEID_REAL_AUTH_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_faceid_real_auth";

	/**
	 * Each environment has two templates: one for the plain path and one for the real-auth path.
	 * getUrl picks one and formats it.
	 */
	public static final String PRO_FACEID_URL 				= "https://prod.sdkservice.example" + FACEID_URL_CONTEXT;
	public static final String PRO_FACEID_REAL_AUTH_URL 	= "https://prod.sdkservice.example" + FACEID_REAL_AUTH_URL_CONTEXT;
	public static final String PRE_FACEID_URL 				= "https://staging.sdkservice.example" + FACEID_URL_CONTEXT;
	public static final String PRE_FACEID_REAL_AUTH_URL 	= "https://staging.sdkservice.example" + FACEID_REAL_AUTH_URL_CONTEXT;
	public static final String TEST_FACEID_URL				= "http://172.26.12.113:8095" + FACEID_URL_CONTEXT;
	public static final String TEST_FACEID_REAL_AUTH_URL 	= "http://172.26.12.113:8095" + FACEID_REAL_AUTH_URL_CONTEXT;
	public static final String DEVELOP_FACEID_URL 			= "http://172.26.12.130:8095" + FACEID_URL_CONTEXT;
	public static final String DEVELOP_FACEID_REAL_AUTH_URL = "http://172.26.12.130:8095" + FACEID_REAL_AUTH_URL_CONTEXT;

	/**
	 * Request and callback for card mode; they stay null when the liveness constructor is used.
	 */
	IdCardOcrRequest mIdCardOcrRequest = null;
	IdCardOcrCallback mICardOcrCallback = null;
	/**
	 * Set by the constructors: true for card mode, false for liveness mode. It selects the branch
	 * in getParam and in processResultObject.
	 */
	boolean mIsIdCard;

	/**
	 * Request and callback for liveness mode; they stay null when the card constructor is used.
	 */
	LivenessRequest mLivenessRequest = null;
	LivenessCallback mLivenessCallback = null;

	/**
	 * Card-mode constructor. It stores the credentials and environment in the inherited fields and
	 * leaves the liveness fields null.
	 */
	public FaceidAsyncTask(Context context, int apiEnv, String appKey, String secretKey,
            String accessToken, boolean isRealAuth, IdCardOcrRequest request, IdCardOcrCallback callback) {

		mContext = context;
		mAppKey = appKey;
		mSecretKey = secretKey;
		mToken = accessToken;
		mApiEnv = apiEnv;
		this.isRealAuth = isRealAuth;
		mIdCardOcrRequest = request;
		mICardOcrCallback = callback;
		mIsIdCard = true;
	}

	/**
	 * Liveness-mode constructor. It mirrors the card one, but stores the liveness request and
	 * callback and clears mIsIdCard.
	 */
	public FaceidAsyncTask(Context context, int apiEnv, String appKey, String secretKey,
            String accessToken, boolean isRealAuth, LivenessRequest request, LivenessCallback callback) {

		mContext = context;
		mApiEnv = apiEnv;
		mAppKey = appKey;
		mSecretKey = secretKey;
		mToken = accessToken;
		this.isRealAuth = isRealAuth;
		mLivenessRequest = request;
		mLivenessCallback = callback;
		mIsIdCard = false;
	}

	/**
	 * Any mApiEnv other than the test, pre and develop constants keeps the production template.
	 * For example, API_ENV_PRE with isRealAuth true resolves to PRE_FACEID_REAL_AUTH_URL.
	 */
	@Override
	String getUrl() {

        // default : pro
		String url = isRealAuth?PRO_FACEID_REAL_AUTH_URL : PRO_FACEID_URL;

		// 1: test, 2: pre, 4: develop
		if (mApiEnv == API_ENV_TEST) {
			url = isRealAuth? TEST_FACEID_REAL_AUTH_URL : TEST_FACEID_URL;

		}else if (mApiEnv == API_ENV_PRE) {
			url = isRealAuth? PRE_FACEID_REAL_AUTH_URL : PRE_FACEID_URL;

		}else if (mApiEnv == API_ENV_DEVELOP) {
			url = isRealAuth? DEVELOP_FACEID_REAL_AUTH_URL : DEVELOP_FACEID_URL;
		}

		// String.format puts mAppKey in place of %s; a null key is written into the path as
		// "null".
		return String.format(url, mAppKey);
	}

	/**
	 * Returns the form parts, each signed field matched by a part with the same value. It returns
	 * null when the request for the current mode is null or when a JSON or encoding exception is
	 * caught.
	 */
	@Override
	@SuppressWarnings("deprecation")
	Part[] getParam() {

		if (mIsIdCard) {

			try {
				if (mIdCardOcrRequest != null) {

					/**
					 * 获取签名值
					 */
					JSONObject signatureObject = new JSONObject();
					// The nonce is generated once here. Each part list reads it back from
					// signatureObject, so the nonce that is sent equals the one that was signed.
					signatureObject.put("signature_nonce", getSignatureNonce());
					signatureObject.put("order_id", mIdCardOcrRequest.orderId);
					signatureObject.put("command", mIdCardOcrRequest.commands);
					// is_last_step is encoded as "1" or "0" both here and in the parts, so the
					// signed value and the sent value agree.
					signatureObject.put("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0");

					// without a secret key the token is signed and sent instead
					if(TextUtils.isEmpty(mSecretKey)) {
						// The token goes into the signed object only when it is also the signing
						// key; the same condition adds a token part below.
						signatureObject.put("token", mToken);
					}

					// "POST" is passed to the composer along with the fields, so the string to
					// sign also depends on the method name.
					String composedStringToSign = HmacSHA1Signer.composeStringToSign(signatureObject, "POST");
					// The signing key is the secret key when one is set, and the access token
					// otherwise.
					String signingResult = HmacSHA1Signer.signString(composedStringToSign, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);

					/**
					 *  参数上传
					 */
					if (mIdCardOcrRequest.isFront) {
						// A front request uploads two images, the front of the card and the face
						// crop. A back request uploads only the back image.
						if(TextUtils.isEmpty(mSecretKey)) {

							// This list differs from the next one only by the trailing token part,
							// which keeps the sent fields equal to the signed fields.
							return new Part[]{
									new StringPart("order_id", mIdCardOcrRequest.orderId),
									new StringPart("signature", signingResult),
									new StringPart("signature_nonce", signatureObject.getString("signature_nonce")),
									new StringPart("command", mIdCardOcrRequest.commands),
									new StringPart("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0"),
									new StringPart("token", mToken, "utf-8"),
									new FilePart("front_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.frontImage))),
									new FilePart("front_face_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.faceImage))),
							};
						}else {

							return new Part[]{
									new StringPart("order_id", mIdCardOcrRequest.orderId),
									new StringPart("signature", signingResult),
									new StringPart("signature_nonce", signatureObject.getString("signature_nonce")),
									new StringPart("command", mIdCardOcrRequest.commands),
									new StringPart("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0"),
									new FilePart("front_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.frontImage))),
									new FilePart("front_face_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.faceImage))),
							};
						}

					}else {
						if(TextUtils.isEmpty(mSecretKey)) {

							return new Part[]{
									new StringPart("order_id", mIdCardOcrRequest.orderId),
									new StringPart("signature", signingResult),
									new StringPart("signature_nonce", signatureObject.getString("signature_nonce")),
									new StringPart("command", mIdCardOcrRequest.commands),
									new StringPart("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0"),
									new StringPart("token", mToken, "utf-8"),
									new FilePart("back_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.backImage))),
							};
						}else {

							return new Part[]{
									new StringPart("order_id", mIdCardOcrRequest.orderId),
									new StringPart("signature", signingResult),
									new StringPart("signature_nonce", signatureObject.getString("signature_nonce")),
									new StringPart("command", mIdCardOcrRequest.commands),
									new StringPart("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0"),
									new FilePart("back_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mIdCardOcrRequest.backImage))),
							};
						}
					}
				}

			} catch (JSONException e) {
				// Both catches only log the error; control then falls through to the final return
				// null.
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			} catch (UnsupportedEncodingException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			}

		}else {

			try {
				if (mLivenessRequest != null) {

					/**
					 * 获取签名值
					 */
					JSONObject signatureObject = new JSONObject();
					signatureObject.put("signature_nonce", getSignatureNonce());
					signatureObject.put("order_id", mLivenessRequest.orderId);
					signatureObject.put("command", mLivenessRequest.commands);
					// modify_info is signed here and sent below as a UTF-8 part.
					signatureObject.put("modify_info", mLivenessRequest.getModifyInfo());

					// without a secret key the token is signed and sent instead
					if(TextUtils.isEmpty(mSecretKey)) {
						signatureObject.put("token", mToken);
					}

					// id_no and name are signed only when both are non-empty. The same test at the
					// upload step decides whether they are sent, so a request with just one of
					// them sends neither.
					if (!TextUtils.isEmpty(mLivenessRequest.getId_no()) && !TextUtils.isEmpty(mLivenessRequest.getName())) {

						signatureObject.put("id_no", mLivenessRequest.getId_no());
						signatureObject.put("name", mLivenessRequest.getName());
					}

					signatureObject.put("is_last_step", mLivenessRequest.isLastStep?"1":"0");

					String composedStringToSign = HmacSHA1Signer.composeStringToSign(signatureObject, "POST");
					// The key is chosen by the same rule as in the card branch: secret key when
					// present, otherwise the token.
					String signingResult = HmacSHA1Signer.signString(composedStringToSign, TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);

					/**
					 *  参数上传
					 */
					if (!TextUtils.isEmpty(mLivenessRequest.getId_no()) && !TextUtils.isEmpty(mLivenessRequest.getName())) {

						if(TextUtils.isEmpty(mSecretKey)) {
							return new Part[]{
									new StringPart("order_id", mLivenessRequest.orderId),
									new StringPart("signature", signingResult),
									new StringPart("signature_nonce", signatureObject.getString("signature_nonce")),
									new StringPart("command", mLivenessRequest.commands),
									new StringPart("modify_info", mLivenessRequest.getModifyInfo(), "utf-8"),
									new StringPart("id_no", mLivenessRequest.getId_no()),
									new StringPart("name", mLivenessRequest.getName(), "utf-8"),
									new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
									new StringPart("token", mToken, "utf-8"),
									new FilePart("live_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
							};

						}else {
							return new Part[]{
									new StringPart("order_id", mLivenessRequest.orderId),
									new StringPart("signature", signingResult),
									new StringPart("signature_nonce", signatureObject.getString("signature_nonce")),
									new StringPart("command", mLivenessRequest.commands),
									new StringPart("modify_info", mLivenessRequest.getModifyInfo(), "utf-8"),
									new StringPart("id_no", mLivenessRequest.getId_no()),
									new StringPart("name", mLivenessRequest.getName(), "utf-8"),
									new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
									new FilePart("live_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
							};
						}

					}else {

						// Without identity fields, the parts are order, signature, nonce, command,
						// modify_info and is_last_step, with a token when there is no secret key,
						// plus the live image.
						if(TextUtils.isEmpty(mSecretKey)) {
							return new Part[]{
									new StringPart("order_id", mLivenessRequest.orderId),
									new StringPart("signature", signingResult),
									new StringPart("signature_nonce", signatureObject.getString("signature_nonce")),
									new StringPart("command", mLivenessRequest.commands),
									new StringPart("modify_info", mLivenessRequest.getModifyInfo(), "utf-8"),
									new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
									new StringPart("token", mToken, "utf-8"),
									new FilePart("live_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
							};
						}else {

							return new Part[]{
									new StringPart("order_id", mLivenessRequest.orderId),
									new StringPart("signature", signingResult),
									new StringPart("signature_nonce", signatureObject.getString("signature_nonce")),
									new StringPart("command", mLivenessRequest.commands),
									new StringPart("modify_info", mLivenessRequest.getModifyInfo(), "utf-8"),
									new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
									new FilePart("live_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
							};
						}
					}
				}

			} catch (JSONException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			} catch (UnsupportedEncodingException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			}
		}

		// Reached when the request for the current mode is null, or after a caught exception.
		return null;
	}

	/**
	 * Maps the server reply to exactly one callback. A required field that is missing makes
	 * getString or getJSONObject throw JSONException. That exception is logged; a liveness
	 * request then gets a failure with UNKNOWN_ERROR, a card request no callback.
	 */
	@Override
	void processResultObject(JSONObject resultObject) {
		// The whole reply is logged at debug level before it is parsed.
		ZQLog.d("FaceidAsyncTask", resultObject.toString());


		if (mIsIdCard) {

			try {
				if (mICardOcrCallback != null && mIdCardOcrRequest != null) {

					// The command string is parsed into one of the four card request codes; a code
					// that matches no case gives no callback.
					int commandCode = IdCardOcrRequest.parseCommands(mIdCardOcrRequest.commands);

					// 1: detect front, 2: recognize front, 3: detect back, 4: recognize back
					if (resultObject.getBoolean("success")) {
						switch (commandCode) {
							case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_DETECT:
								mICardOcrCallback.notifyDetectFrontSuccess(mIdCardOcrRequest.orderId);
								break;
							case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_OCR:
								// The "data" object is turned into the front-of-card info. A
								// missing "data" throws, so the success callback is not made.
								mICardOcrCallback.notifyRecognizeFrontSuccess(mIdCardOcrRequest.orderId, IDCardFrontInfo.fromJson(resultObject.getJSONObject("data")));
								break;
							case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_DETECT:
								mICardOcrCallback.notifyDetectBackSuccess(mIdCardOcrRequest.orderId);
								break;
							case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_OCR:
								mICardOcrCallback.notifyRecognizeBackSuccess(mIdCardOcrRequest.orderId, IDCardBackInfo.fromJson(resultObject.getJSONObject("data")));
								break;
						}
					}else {

						switch (commandCode) {
							case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_DETECT:
								// Failure callbacks pass the server's error_code and message. Both
								// must be present or getString throws.
								mICardOcrCallback.notifyDetectFrontFail(mIdCardOcrRequest.orderId, resultObject.getString("error_code"), resultObject.getString("message"));
								break;
							case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_OCR:
								mICardOcrCallback.notifyRecognizeFrontFail(mIdCardOcrRequest.orderId, resultObject.getString("error_code"), resultObject.getString("message"));
								break;
							case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_DETECT:
								mICardOcrCallback.notifyDetectBackFail(mIdCardOcrRequest.orderId, resultObject.getString("error_code"), resultObject.getString("message"));
								break;
							case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_OCR:
								mICardOcrCallback.notifyRecognizeBackFail(mIdCardOcrRequest.orderId, resultObject.getString("error_code"), resultObject.getString("message"));
								break;
						}
					}
				}
			} catch (JSONException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			}

		}else {

			try {
				if (mLivenessRequest != null && mLivenessCallback != null) {

					if (resultObject.getBoolean("success")) {


						// has() does not throw on a missing key, but getJSONObject("data") does,
						// so a successful reply without data ends in the catch.
						boolean hasSimilarity 		= resultObject.getJSONObject("data").has("similarity");
						boolean hasLivenessScore 	= resultObject.getJSONObject("data").has("liveness_score");
						String liveImageFeature;

						try {
							// live_image_feature is optional; when it is absent or not a string,
							// it becomes "".
							liveImageFeature = resultObject.getJSONObject("data").getString("live_image_feature");
						}catch (JSONException e) {
							liveImageFeature = "";
						}

						if (isRealAuth) {

							// reason_code is optional and stays "-1" when it is missing.
							String reasonCode = "-1";
							try {
								reasonCode = resultObject.getJSONObject("data").getString("reason_code");
							}catch (JSONException e) {

							}

							try {
								// The feature is passed on only when verify_status is 1. For
								// example, verify_status 2 gives "". A missing or non-numeric
								// status leaves the feature unchanged.
								int verifyStatus = resultObject.getJSONObject("data").getInt("verify_status");
								if (verifyStatus != 1) {
									liveImageFeature = "";
								}

							}catch (JSONException e) {

							}

							// With similarity and liveness_score both present, both are passed.
							// With similarity but no liveness_score, the score is sent as "0".
							// Without similarity, the overload without a similarity argument is
							// used, and it needs liveness_score.
							if (hasSimilarity) {

									if (hasLivenessScore) {

										// verify_status, reason and real_auth_similarity are read
										// here with getString. Any of them missing throws, even
										// though the earlier verify_status check tolerated its
										// absence.
										mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
												resultObject.getJSONObject("data").getString("liveness_score"),
												resultObject.getJSONObject("data").getString("similarity"),
												resultObject.getJSONObject("data").getString("verify_status"),
												resultObject.getJSONObject("data").getString("reason"),
												reasonCode,
												resultObject.getJSONObject("data").getString("real_auth_similarity"),
												liveImageFeature);
									}else {

										mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
												"0",
												resultObject.getJSONObject("data").getString("similarity"),
												resultObject.getJSONObject("data").getString("verify_status"),
												resultObject.getJSONObject("data").getString("reason"),
												reasonCode,
												resultObject.getJSONObject("data").getString("real_auth_similarity"),
												liveImageFeature);
									}

							} else {

								// If liveness_score is missing here as well, getString throws and
								// the request is reported as UNKNOWN_ERROR.
								mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
										resultObject.getJSONObject("data").getString("liveness_score"),
										resultObject.getJSONObject("data").getString("verify_status"),
										resultObject.getJSONObject("data").getString("reason"),
										reasonCode,
										resultObject.getJSONObject("data").getString("real_auth_similarity"),
										liveImageFeature);
							}
						} else {


							// Outside real auth, the same choice between the similarity and
							// liveness_score overloads applies, but only the score, similarity and
							// feature are passed.
							if (hasSimilarity) {

									if (hasLivenessScore) {

										mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
												resultObject.getJSONObject("data").getString("liveness_score"),
												resultObject.getJSONObject("data").getString("similarity"), liveImageFeature);
									}else {

										mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
												"0",
												resultObject.getJSONObject("data").getString("similarity"), liveImageFeature);
									}

							} else {

								// This score-only path calls the overload that takes an extra int
								// argument, passing 0.
								mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
										resultObject.getJSONObject("data").getString("liveness_score"), liveImageFeature, 0);
							}
						}

					} else {

						// A reply with success false is passed to the callback with its error_code
						// and message.
						mLivenessCallback.notifyLivenessFail(mLivenessRequest.orderId, resultObject.getString("error_code"), resultObject.getString("message"));
					}
				}
			} catch (JSONException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
				// Every statement that can throw lies inside the check at the top, so both the
				// request and the callback are non-null here.
				mLivenessCallback.notifyLivenessFail(mLivenessRequest.orderId, ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
			}
		}
	}
}
