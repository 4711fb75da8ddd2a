/*
 * Connects a WebView page to the authentication flow. The page calls the injected "AuthEngine"
 * object's startAuth, which sets the liveness options and starts AuthEngine with the parameters
 * held by this instance. Results come back through the ZQEngineCallback methods. Each one builds a
 * JSON object with resultCode, resultMessage and resultDetail, an operationType tag (0 error, 1
 * card front, 2 card back, 3 card modify, 4 liveness compare) and, when the info object is
 * non-null, a nested "data" object. dealResult then cuts that JSON text into pieces and sends them
 * to the page by calling notifyAuthResult through loadUrl.
 */
package com.belleria.faceu.sdk.inf;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.model.NewIDCardInFo;
import com.belleria.faceu.sdk.common.tool.BitmapUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class H5AuthEngine  implements ZQEngineCallback{
    private WebView mWebView;
    private CommonParam mMyCommonParam;
    private boolean mIsOcrFirst;
    private IDCardOperation mIdCardOperation;
    private LivenessOperation mMyLivenessOperation;
    /**
     * Only the second constructor sets this. Instances built with the first constructor always
     * take the non-real-auth branch of startAuth.
     */
    private boolean realAuth = false;

    private AuthEngine mAuthEngine = new AuthEngine();

    /**
     * This is a non-static inner class, so startAuth reads the outer fields at the time of the
     * call, not at construction.
     */
    public class JavaScriptinterface{
        public JavaScriptinterface(){

        }

        @JavascriptInterface
        public void startAuth(){
            // Action-image saving is turned off in both branches.
            mMyLivenessOperation.setSaveActionImage(false);
            // In real-auth mode, face comparison follows the caller's isNeedFaceCompare flag.
            // Otherwise face comparison is always forced on and real auth is forced off.
            if (realAuth){
                mMyLivenessOperation.setNeedRealAuth(true);
                mMyLivenessOperation.setNeedFaceCompare(isNeedFaceCompare);
                mAuthEngine.startAuth(mMyCommonParam, mIsOcrFirst, mIdCardOperation, mMyLivenessOperation, H5AuthEngine.this);
            }else {
                mMyLivenessOperation.setNeedRealAuth(false);
                mMyLivenessOperation.setNeedFaceCompare(true);
                mAuthEngine.startAuth(mMyCommonParam, mIsOcrFirst, mIdCardOperation, mMyLivenessOperation, H5AuthEngine.this);

            }

        }
    }

    /**
     * Leaves realAuth false and isNeedFaceCompare true.
     */
    public H5AuthEngine(CommonParam commonParam, WebView webView, boolean isOcrFirst, IDCardOperation idCardOperation, LivenessOperation livenessOperation){
        // CommonEngine.zqEngineCallback is static, so the most recently constructed instance
        // receives every engine callback.
        CommonEngine.zqEngineCallback = this;
        mWebView = webView;
        // WebView only exposes an injected object to the page after its next load, so this must
        // run before the page is loaded or reloaded.
        mWebView.addJavascriptInterface(new JavaScriptinterface(), "AuthEngine");
        mMyCommonParam = commonParam;
        mIsOcrFirst = isOcrFirst;
        mIdCardOperation = idCardOperation;
        mMyLivenessOperation = livenessOperation;

    }
    /**
     * This field initializer runs before either constructor body, so the assignment in the second
     * constructor overrides this default.
     */
    private boolean isNeedFaceCompare = true;
    public H5AuthEngine(CommonParam commonParam, WebView webView, boolean isOcrFirst, boolean isRealAuth,boolean isNeedFaceCompare, IDCardOperation idCardOperation, LivenessOperation livenessOperation){
        CommonEngine.zqEngineCallback = this;
        mWebView = webView;
        mWebView.addJavascriptInterface(new JavaScriptinterface(), "AuthEngine");
        mMyCommonParam = commonParam;
        mIsOcrFirst = isOcrFirst;
        realAuth = isRealAuth;
        this.isNeedFaceCompare = isNeedFaceCompare;
        mIdCardOperation = idCardOperation;
        mMyLivenessOperation = livenessOperation;

    }

    /**
     * This is the only callback that moves its work onto the UI thread. The context returned by
     * getContext is cast to Activity, so it must be an Activity or the cast throws.
     */
    @Override
    public void notifyEngineError(final int resultCode,final String  resultMessage, final String resultDetail) {
        ((Activity)mMyCommonParam.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject resultData = new JSONObject();
                    resultData.put("resultCode", resultCode);
                    resultData.put("resultMessage", resultMessage);
                    resultData.put("resultDetail", resultDetail);
                    // Error results carry no zqOrderId and no data object, only the three result
                    // fields and operationType 0.
                    resultData.put("operationType", 0);

                    String result = resultData.toString();

                    ZQLog.d("result", result);

                    dealResult(result, 0);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void notifyIDCardFrontResult(int resultCode,  String resultMessage,  String resultDetail,  String zqOrderId,  IDCardFrontInfo idCardFrontInfo) {
        // A JSONException here is only printed, so the page receives nothing for this result.
        try {

            JSONObject resultData = new JSONObject();
            resultData.put("resultCode", resultCode);
            resultData.put("resultMessage", resultMessage);
            resultData.put("resultDetail", resultDetail);
            resultData.put("zqOrderId", zqOrderId);
            resultData.put("operationType", 1);

            // When the info is null, the "data" key is left out entirely rather than sent as null.
            if (idCardFrontInfo != null) {

                JSONObject resultParam = new JSONObject();
                resultParam.put("idNo", idCardFrontInfo.getIdNo());
                resultParam.put("name", idCardFrontInfo.getName());
                resultParam.put("gender", idCardFrontInfo.getGender());
                resultParam.put("birth", idCardFrontInfo.getBirth());
                resultParam.put("race", idCardFrontInfo.getRace());
                resultParam.put("address", idCardFrontInfo.getAddress());

                // Card and face bitmaps are sent inline as Base64 strings. This is what makes the
                // JSON large enough to need chunking in dealResult.
                resultParam.put("frontCardImage", BitmapUtil.bitmapToBase64(idCardFrontInfo.getCardImage()));

                resultParam.put("frontFaceImage", BitmapUtil.bitmapToBase64(idCardFrontInfo.getFaceImage()));

                resultData.put("data", resultParam);
            }

            String result = resultData.toString();

            ZQLog.d("result", result);

            dealResult(result, 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyIDCardBackResult(int resultCode,  String resultMessage,  String resultDetail,  String zqOrderId,  IDCardBackInfo idCardBackInfo) {
        try {
            JSONObject resultData = new JSONObject();
            resultData.put("resultCode", resultCode);
            resultData.put("resultMessage", resultMessage);
            resultData.put("resultDetail", resultDetail);
            resultData.put("zqOrderId", zqOrderId);
            resultData.put("operationType", 2);

            // Only the issuing authority, the validity period and the card image are reported for
            // the back side.
            if (idCardBackInfo != null) {

                JSONObject resultParam = new JSONObject();
                resultParam.put("issuedBy", idCardBackInfo.getIssuedBy());
                resultParam.put("validDate", idCardBackInfo.getValidDate());

                resultParam.put("backCardImage", BitmapUtil.bitmapToBase64(idCardBackInfo.getCardImage()));

                resultData.put("data", resultParam);

            }

            String result = resultData.toString();

            ZQLog.d("result", result);

            dealResult(result, 2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyIDCardModifyResult(int resultCode,  String resultMessage,  String resultDetail,  String zqOrderId,  NewIDCardInFo newIDCardInFo) {
        try {
            JSONObject resultData = new JSONObject();
            resultData.put("resultCode", resultCode);
            resultData.put("resultMessage", resultMessage);
            resultData.put("resultDetail", resultDetail);
            resultData.put("zqOrderId", zqOrderId);
            resultData.put("operationType", 3);

            // The modified fields are sent with a "new" prefix so the page can tell them apart
            // from the front and back keys.
            if (newIDCardInFo != null) {

                JSONObject resultParam = new JSONObject();

                resultParam.put("newName", newIDCardInFo.getNewName());

                resultParam.put("newIdNo", newIDCardInFo.getNewIdNo());

                resultParam.put("newGender", newIDCardInFo.getNewGender());

                resultParam.put("newBirth", newIDCardInFo.getNewBirth());

                resultParam.put("newRace", newIDCardInFo.getNewRace());

                resultParam.put("newAddress", newIDCardInFo.getNewAddress());

                resultParam.put("newIssuedBy", newIDCardInFo.getNewIssuedBy());

                resultParam.put("newValidDate", newIDCardInFo.getNewValidDate());

                resultData.put("data", resultParam);
            }

            String result = resultData.toString();

            ZQLog.d("result", result);

            dealResult(result, 3);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyLivenessCompareResult(int resultCode,  String resultMessage,  String resultDetail,  String zqOrderId,  LivenessCompareInfo livenessCompareInfo) {
        try {

            JSONObject resultData = new JSONObject();
            resultData.put("resultCode", resultCode);
            resultData.put("resultMessage", resultMessage);
            resultData.put("resultDetail", resultDetail);
            resultData.put("zqOrderId", zqOrderId);
            resultData.put("operationType", 4);

            if (livenessCompareInfo != null) {

                JSONObject resultParam = new JSONObject();
                resultParam.put("livenessScore", livenessCompareInfo.getLivenessScore());

                resultParam.put("similarity", livenessCompareInfo.getSimilarity());

                resultParam.put("verifyStatus", livenessCompareInfo.getVerifyStatus());

                resultParam.put("reason", livenessCompareInfo.getReason());

                resultParam.put("reasonCode", livenessCompareInfo.getReasonCode());

                // realAuthSimilarity is always included, even when real auth was not requested.
                resultParam.put("realAuthSimilarity", livenessCompareInfo.getRealAuthSimilarity());

                resultParam.put("faceImage", BitmapUtil.bitmapToBase64(livenessCompareInfo.getFaceImage()));
                resultData.put("data", resultParam);
            }

            String result = resultData.toString();

            ZQLog.d("result", result);

            dealResult(result, 4);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Passes the result to the page in chunks of at most 8000 characters.
    private void dealResult(String result,int operationType){
        // This is the maximum number of characters of the JSON text sent in each loadUrl call.
        final int length = 8000;

        try {
            // The division is done in float so that ceil rounds up. For example, 20000 characters
            // gives 2.5, so times is 3, with pieces [0,8000), [8000,16000) and [16000,20000).
            // Exactly 16000 characters gives 2 pieces. An empty string gives 0 pieces and nothing
            // is sent.
            int times = (int) Math.ceil((result.length()/(float) length));
            for (int i=0;i<times;i++) {
                JSONObject jsonObject;
                // Every piece except the last is exactly length characters long. The last piece
                // takes whatever remains, because a fixed end index there could run past the
                // string.
                if (i != times-1){
                    jsonObject = new JSONObject();
                    // Each piece is wrapped under "key" in a JSONObject so that its quotes and
                    // backslashes are escaped into a valid JavaScript object literal. The page has
                    // to join the "key" values in index order to rebuild the full JSON.
                    jsonObject.put("key", result.substring(i * length, i * length + length));
                    // The arguments are the operation type, this piece's zero-based index and the
                    // total piece count, which lets the page know when the last piece has arrived.
                    mWebView.loadUrl("javascript:AuthEngine.notifyAuthResult("+operationType+","+i+","+times+","+jsonObject.toString()+")");
                }else{
                    jsonObject = new JSONObject();
                    jsonObject.put("key", result.substring(i * length));
                    mWebView.loadUrl("javascript:AuthEngine.notifyAuthResult("+operationType+","+i+","+times+","+jsonObject.toString()+")");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
