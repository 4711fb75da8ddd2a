/*
 * Runs one ID card OCR request against the SDK service as a task of the base async type. It picks
 * the service url for the configured environment, packs the request into signed multipart form
 * parts, and turns the JSON reply into one call on IdCardOcrCallback. The request's command
 * string, passed through IdCardOcrRequest.parseCommands, decides which of the four success or
 * failure callbacks fires, and isFront decides which images are uploaded. getParam and
 * processResultObject both use the request and callback stored by the constructor.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardOcrAsyncTask extends ApiServiceAsyncTask {
	
	/**
	 * The %s slot is filled with the app key in getUrl.
	 */
	private static final String OCR_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_id_card_ocr";
	public static final String DEVELOP_OCR_URL = "http://172.26.12.130:8095" + OCR_URL_CONTEXT;
	public static final String TEST_OCR_URL = "http://172.26.12.113:8095" + OCR_URL_CONTEXT;
	public static final String PRE_OCR_URL = "https://pre.sdk.example" + OCR_URL_CONTEXT;
    public static final String PRO_OCR_URL = "https://prod.sdk.example" + OCR_URL_CONTEXT;

	protected IdCardOcrCallback mCallback = null;
	protected IdCardOcrRequest mIdCardOcrRequest = null;
	
	public IDCardOcrAsyncTask(Context context, int apiEnv, String appKey, String secretKey, String token, 
			IdCardOcrRequest request, IdCardOcrCallback callback) {
		mContext = context;
        mAppKey = appKey;
        mToken = token;
        mSecretKey = secretKey;
        mApiEnv = apiEnv;
        mIdCardOcrRequest = request;
        // The request is dereferenced here, so a null request throws NullPointerException during
        // construction.
        ZQLog.d("IDCardOcrAsyncTask", mIdCardOcrRequest.toString());
        mCallback = callback;
	}
	
	@Override
	String getUrl() {
		// Any environment value other than test, pre and develop gets the production url. For
		// example, the test environment with app key k gives the test host followed by
		// /sdk/faceid/3.0/k/sdk_id_card_ocr.
		String result = PRO_OCR_URL;
        if(mApiEnv == API_ENV_TEST) {
        	result = TEST_OCR_URL;
        }else if (mApiEnv == API_ENV_PRE) {
            result = PRE_OCR_URL;
        }else if (mApiEnv == API_ENV_DEVELOP) {
            result = DEVELOP_OCR_URL;
        }
        return String.format(result, mAppKey);
	}
	
	@Override
	Part[] getParam() {
		try {
            if(mIdCardOcrRequest != null) {
            	// taskObject holds only the signed fields: the nonce, the order id, the command,
            	// the last-step flag, and the token when there is no secret key. The images are
            	// not signed.
            	JSONObject taskObject = new JSONObject();
            	taskObject.put("signature_nonce", getSignatureNonce());
                taskObject.put("order_id", mIdCardOcrRequest.orderId);
                taskObject.put("command", mIdCardOcrRequest.commands);
                taskObject.put("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0");
                if(TextUtils.isEmpty(mSecretKey)) {
                    taskObject.put("token", mToken);
                }
                String stringToSign = HmacSHA1Signer.composeStringToSign(taskObject, "POST");
                // The signing key is the secret key when one is set; otherwise it is the token,
                // which is then also among the signed and sent fields.
                String signature = HmacSHA1Signer.signString(stringToSign, TextUtils.isEmpty(mSecretKey)?mToken:mSecretKey);
                
                List<Part> fieldParts = new ArrayList<Part>();
                fieldParts.add(new StringPart("order_id", mIdCardOcrRequest.orderId));
                fieldParts.add(new StringPart("signature", signature));
                // The nonce is read back from taskObject instead of being fetched again, so the
                // value sent is the one that was signed.
                fieldParts.add(new StringPart("signature_nonce", taskObject.getString("signature_nonce")));
                fieldParts.add(new StringPart("command", mIdCardOcrRequest.commands));
                // Sent as 1 or 0, the same string that was signed.
                fieldParts.add(new StringPart("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0"));
                if(TextUtils.isEmpty(mSecretKey)) {
                    fieldParts.add(new StringPart("token", mToken, "utf-8"));
                }

                // A front request uploads the card image and a face image, and a back request
                // uploads only the back image. Each file name is the current time in milliseconds
                // plus .jpg, so the two front parts may share a name.
                if(mIdCardOcrRequest.isFront) {
                    fieldParts.add(new FilePart("front_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                            getBytesByBitmap(mIdCardOcrRequest.frontImage))));

                    fieldParts.add(new FilePart("front_face_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                            getBytesByBitmap(mIdCardOcrRequest.faceImage))));
                }else {
                	fieldParts.add(new FilePart("back_image", new ByteArrayPartSource(System.currentTimeMillis() + ".jpg",
                            getBytesByBitmap(mIdCardOcrRequest.backImage))));
                }

                Part[] parts = new Part[fieldParts.size()];
                // toArray fills the pre-sized array and returns it.
                parts = fieldParts.toArray(parts);
                return parts;
            }
        } catch (JSONException e) {
        	ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
        	ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
		}
		// Reached when the request is null or when building the JSON or encoding a part failed;
		// the caller then gets null instead of parts.
		return null;
	}
	
	@Override
	void processResultObject(JSONObject object) {
		ZQLog.i("IDCardOcrAsyncTask", object.toString());
		try {
			// Nothing is reported when either the callback or the request is missing.
			if(!(mCallback == null || mIdCardOcrRequest == null)) {
				// The result is 0 when the command names none of the four known commands; 0
				// matches no case below, so no callback fires.
				int requestType = IdCardOcrRequest.parseCommands(mIdCardOcrRequest.commands);
				// A reply without a boolean success field throws JSONException, which is logged
				// and ends the method without a callback.
				if(object.getBoolean("success")) {
					switch(requestType) {
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_DETECT:{
							mCallback.notifyDetectFrontSuccess(mIdCardOcrRequest.orderId);
							}break;
						// Only the OCR cases parse the data object into card info. For example,
						// the commands id_card_front_detect,id_card_front_ocr parse to the front
						// OCR type, so front info from data is delivered instead of a detect
						// notice.
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_OCR:{
							mCallback.notifyRecognizeFrontSuccess(mIdCardOcrRequest.orderId, 
									IDCardFrontInfo.fromJson(object.getJSONObject("data")));
							}break;
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_DETECT:{
							mCallback.notifyDetectBackSuccess(mIdCardOcrRequest.orderId);
							}break;
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_OCR:{
							mCallback.notifyRecognizeBackSuccess(mIdCardOcrRequest.orderId, 
									IDCardBackInfo.fromJson(object.getJSONObject("data")));
						}break;
					}
				}else {
					switch(requestType) {
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_DETECT:{
						// Every failure callback needs both error_code and message; if either is
						// absent, the JSONException skips the callback.
						mCallback.notifyDetectFrontFail(mIdCardOcrRequest.orderId, object.getString("error_code"), object.getString("message"));
					}break;
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_OCR:{
						mCallback.notifyRecognizeFrontFail(mIdCardOcrRequest.orderId, object.getString("error_code"), object.getString("message"));
					}break;
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_DETECT:{
						mCallback.notifyDetectBackFail(mIdCardOcrRequest.orderId, object.getString("error_code"), object.getString("message"));
					}break;
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_OCR:{
						mCallback.notifyRecognizeBackFail(mIdCardOcrRequest.orderId, object.getString("error_code"), object.getString("message"));
					}break;
					}
				}
			}
		} catch (JSONException e) {
			ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
		}
	}
}
