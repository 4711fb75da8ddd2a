/*
 * Posts the user's corrections to ID card OCR results as a signed multipart request, then tells
 * the card info screen that the submission finished. The constructor validates its arguments and
 * fills fields inherited from ApiServiceAsyncTask. getUrl then selects the endpoint by
 * environment, getParam signs and assembles text-only form parts, and processResultObject hands
 * control back to the activity. Signing uses the secret key when set; otherwise it uses the token,
 * which is then also signed and posted.
 */
package com.belleria.faceu.sdk.common.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.ui.ZQCardInfoActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyIDCardOcrAsyncTask extends ApiServiceAsyncTask {

    /**
     * 身份证ocr接口路径
     */
    private static final String OCR_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_id_card_ocr";

    /**
     * 正式环境接口地址
     */
    public static final String PRO_OCR_URL = "https://face.service.example" + OCR_URL_CONTEXT;

    /**
     * 测试环境接口地址
     */
    public static final String TEST_OCR_URL = "http://172.26.12.113:8095" + OCR_URL_CONTEXT;

    /**
     * 预联调环境地址
     */
    public static final String PRE_OCR_URL = "https://facetest.service.example" + OCR_URL_CONTEXT;

    /**
     * 开发提供的测试url
     */
    public static final String DEVELOP_OCR_URL = "http://172.26.12.130:8095" + OCR_URL_CONTEXT;

    /**
     * 身份证识别提交的数据
     */
    protected IdCardOcrRequest mIdCardOcrRequest = null;
    /**
     * @param context Context用于进行数据缓存等操作
     * @param apiEnv       接口环境，取值1到4
     * @param appKey       认证服务appKey
     * @param token        如果秘钥对方式传输数据，token可以为空
     * @param secretKey    密钥，如果用字符串token身份认证，密钥可以为空
     * @param idCardOcrRequest 身份证数据信息
     * @throws Exception 参数无效
     */
    public ModifyIDCardOcrAsyncTask(Context context, int apiEnv, String appKey, String secretKey, String token, IdCardOcrRequest idCardOcrRequest) throws Exception {
        // Rejects an apiEnv outside 1 to 4, a null or empty appKey, a null request, or credentials
        // where both secretKey and token are empty; for example, secretKey "" with token null
        // throws. The context is not checked here, but processResultObject needs it to be a
        // ZQCardInfoActivity.
        if (apiEnv < 1 || apiEnv > 4 || appKey == null || appKey.isEmpty() || (TextUtils.isEmpty(secretKey) && TextUtils.isEmpty(token)) || idCardOcrRequest == null) {
            throw new Exception("参数错误");
        }
        mContext =context;
        mAppKey = appKey;
        mToken = token;
        mSecretKey = secretKey;
        mApiEnv = apiEnv;
        mIdCardOcrRequest = idCardOcrRequest;
        ZQLog.d("IDCardOcrAsyncTask",mIdCardOcrRequest.toString());
    }

    /**
     * 获取服务器请求地址
     */
    @Override
    String getUrl() {
        // Any apiEnv that does not equal the test, pre-integration or development constant uses
        // production. The app key fills the %s path segment.
        String uri = PRO_OCR_URL;
        if (mApiEnv == API_ENV_TEST) {
            uri = TEST_OCR_URL;
        } else if (mApiEnv == API_ENV_PRE) {
            uri = PRE_OCR_URL;
        } else  if (mApiEnv == API_ENV_DEVELOP) {
            uri = DEVELOP_OCR_URL;
        }
        return  String.format(uri,mAppKey);
    }

    /**
     * 身份证ocr请求参数
     */
    @Override
    Part[] getParam() {
        try {
            if (mIdCardOcrRequest != null) {
                //拼装json字符串
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("signature_nonce", getSignatureNonce());
                jsonObject.put("order_id", mIdCardOcrRequest.orderId);
                jsonObject.put("command", mIdCardOcrRequest.commands);
                // modify_info is signed like the other fields. Below, it is posted with an
                // explicit utf-8 charset, as is the token.
                jsonObject.put("modify_info",mIdCardOcrRequest.getModifyInfo());
                jsonObject.put("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0");
                if (TextUtils.isEmpty(mSecretKey)) {
                    jsonObject.put("token",mToken);
                }

                //     2、生成签名 signature
                String stringToSign = HmacSHA1Signer.composeStringToSign(jsonObject, "POST");
                String signature = HmacSHA1Signer.signString(stringToSign,  TextUtils.isEmpty(mSecretKey) ? mToken : mSecretKey);
                //   3、拼装POST请求
                Part[] parts ;
                // The two arrays differ only by the trailing token part, and no image is uploaded.
                // The nonce is taken from jsonObject so the posted value is the one that was
                // signed.
                if(TextUtils.isEmpty(mSecretKey)){
                     parts  = new Part[]{
                            new StringPart("order_id", mIdCardOcrRequest.orderId),
                            new StringPart("signature", signature),
                            new StringPart("signature_nonce", jsonObject.getString("signature_nonce")),
                            new StringPart("command", mIdCardOcrRequest.commands),
                            new StringPart("modify_info",mIdCardOcrRequest.getModifyInfo(),"utf-8"),
                            new StringPart("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0"),
                            new StringPart("token",mToken,"utf-8"),
                    };
                }else {
                     parts  = new Part[]{
                            new StringPart("order_id", mIdCardOcrRequest.orderId),
                            new StringPart("signature", signature),
                            new StringPart("signature_nonce", jsonObject.getString("signature_nonce")),
                            new StringPart("command", mIdCardOcrRequest.commands),
                            new StringPart("modify_info",mIdCardOcrRequest.getModifyInfo(),"utf-8"),
                            new StringPart("is_last_step", mIdCardOcrRequest.isLastStep ? "1" : "0"),
                    };
                }
                return parts;
            }
        } catch (JSONException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        }
        // This is reached when the request is null or when either exception was caught and logged.
        return null;
    }

    /**
     * 回调结果
     */
    @Override
    void processResultObject(JSONObject objJSON) {
        // The reply is only logged; no field of it is read before the activity is notified.
        // mContext must be a ZQCardInfoActivity, or the cast throws ClassCastException.
        ZQLog.i("IDCardOcrAsyncTask", objJSON.toString());
        //更新UI
        ((ZQCardInfoActivity)mContext).afterPostModify();

    }
}
