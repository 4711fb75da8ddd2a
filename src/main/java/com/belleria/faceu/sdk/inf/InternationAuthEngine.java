/*
 * Runs the overseas flows (card OCR, liveness, combined auth and face login) with one pattern.
 * Each entry validates its inputs with the inherited checks and stores the caller's callback in
 * the static CommonEngine.zqInternationEngineCallback, so a later start overwrites it. It then
 * builds a JSON description of the request and passes it, with a service code, to
 * checkInternationSdkAuth. Only when that reports success with an order id does the anonymous
 * SdkAuthCallback build a SpecifyParms through newSpecifyParms, add the flow's own settings and
 * start the first screen with them. A failure is handed to internationDoSdkAuthFailed with the
 * caller's callback.
 */
package com.belleria.faceu.sdk.inf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.Constant;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.internation.ZQInternationEngineCallback;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationFaceLivenessActivity;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationOCRActivity;
import com.belleria.faceu.sdk.common.model.SpecifyParms;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 海外版（1：印尼，2：越南，3：菲律宾）证件识别、活体检测、认证和人脸登录。每个入口先做 SDK 鉴权，
 * 鉴权成功后才打开第一个界面；结果通过 ZQInternationEngineCallback 返回。
 */
public class InternationAuthEngine extends CommonEngine {

    /**
     * Service codes are sent with the auth request and stored on the order's track events. The
     * combined auth flow uses this one, and each single flow uses its own.
     */
    final String SERVICE_CODE = "sdk_overseas_faceid";
    final String SERVICE_CODE_OCR = "sdk_overseas_id_card_ocr";
    final String SERVICE_CODE_LIVENESS = "sdk_overseas_liveness";
    final String SERVICE_CODE_FACE_LOGIN = "face_login";
    static {
        // Runs once when the class is loaded, before any entry method, so the library name is set
        // before the first flow starts.
        Constant.setLibName("zqzn_faceu_auth");
    }

    /**
     * 海外证件识别
     * @param myCommonParam 启动时传入的参数
     * @param countryMode 国家（1：印尼，2：越南，3：菲律宾）
     * @param cardType 证件类型（越南 CMND/CCCD，菲律宾 UMID/SSS，印尼不用）
     * @param callback 回调
     */
    public void startOCR(final CommonParam myCommonParam, final int countryMode, final String cardType,
                         final ZQInternationEngineCallback callback) {
        // Each check returns false after handling the rejection itself, so the entry only returns
        // here. Nothing has been stored or sent at this point.
        if (!checkInternationEngine(myCommonParam, callback)) {
            return;
        }
        if (!checkInternationIDcard(countryMode, cardType, callback)) {
            return;
        }
        // Stored before the auth request, so it is already in place when the first screen opens.
        CommonEngine.zqInternationEngineCallback = callback;
        SdkAuthCallback sdkAuthCallback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String orderId) {
                // Runs on auth success only, so the order id recorded here and on the caller's
                // CommonParam is the one the server returned.
                SpecifyParms specifyParms = newSpecifyParms(myCommonParam, orderId, SERVICE_CODE_OCR);
                specifyParms.setAuth(false);
                specifyParms.setOcr_first(true);
                specifyParms.setOcr_text_display(true);
                specifyParms.setInternationType(countryMode);
                specifyParms.setCardType(cardType);
                startScreen(myCommonParam, ZQInternationOCRActivity.class, specifyParms);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMessage) {
                internationDoSdkAuthFailed(errorCode, errorMessage, callback);
            }
        };
        try {
            // The request JSON is the common fields plus country and card type. For example,
            // country 2 with card type "CCCD" adds "country_mode":2 and "card_type":"CCCD".
            JSONObject jsonObject = sdkParams(myCommonParam).put("country_mode", countryMode);
            jsonObject.put("card_type", cardType);
            checkInternationSdkAuth(myCommonParam, SERVICE_CODE_OCR, jsonObject.toString(), sdkAuthCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 海外活体检测，可带比对图片（operation.setCompare / setCompareImage）
     * @param myCommonParam 启动时传入的参数
     * @param countryMode 国家（1：印尼，2：越南，3：菲律宾），决定比对命令
     * @param operation 活体检测 模式
     * @param callback 回调
     */
    public void startLiveness(final CommonParam myCommonParam, final int countryMode, final LivenessOperation operation,
                              final ZQInternationEngineCallback callback) {
        if (!checkInternationEngine(myCommonParam, callback)) {
            return;
        }
        if (!checkInternationLiveness(countryMode, callback)) {
            return;
        }
        // The first argument false selects the normal checks rather than face login's, which pass
        // true.
        if (!checkInternationLivenessOperation(false, operation, callback)) {
            return;
        }
        CommonEngine.zqInternationEngineCallback = callback;
        // The scalar settings are read now, before the auth round trip. The action set and compare
        // bitmap are captured as references, so the screen receives the same objects.
        final int actionNum = operation.getActionNum();
        final Set<Integer> mActions = operation.getActions();
        final boolean mySaveActionImage = operation.isSaveActionImage();
        final boolean mOpenSpeaker = operation.isOpenSpeaker();
        final boolean mIsCompare = operation.isCompare();
        final Bitmap mCompareImage = operation.getCompareImage();
        SdkAuthCallback sdkAuthCallback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String orderId) {
                SpecifyParms specifyParms = newSpecifyParms(myCommonParam, orderId, SERVICE_CODE_LIVENESS);
                specifyParms.setAuth(false);
                specifyParms.setOcr_first(false);
                specifyParms.setInternationType(countryMode);
                specifyParms.setActionNum(actionNum);
                specifyParms.setActions(mActions);
                specifyParms.setMySaveActionImage(mySaveActionImage);
                specifyParms.setOpenSpeaker(mOpenSpeaker);
                // 比对图片按订单号放在 BitmapInstance 里，界面从那里读取
                BitmapInstance.getInstance(orderId).setOutFaceBitmap(mCompareImage);
                // The compare flag travels in SpecifyParms, while the image itself goes only
                // through BitmapInstance, keyed by order id.
                specifyParms.setCompare(mIsCompare);
                startScreen(myCommonParam, ZQInternationFaceLivenessActivity.class, specifyParms);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMessage) {
                internationDoSdkAuthFailed(errorCode, errorMessage, callback);
            }
        };
        try {
            JSONObject jsonObject = sdkParams(myCommonParam).put("country_mode", countryMode);
            putActions(jsonObject, actionNum, mActions, mySaveActionImage);
            // The server is told whether this liveness run compares against an image. The image is
            // not part of the request.
            jsonObject.put("is_compare", mIsCompare);
            checkInternationSdkAuth(myCommonParam, SERVICE_CODE_LIVENESS, jsonObject.toString(), sdkAuthCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 海外认证：证件识别 + 活体检测 + 人脸比对
     * @param myCommonParam 启动时传入的参数
     * @param countryMode 国家（1：印尼，2：越南，3：菲律宾）
     * @param cardType 证件类型（越南 CMND/CCCD，菲律宾 UMID/SSS，印尼不用）
     * @param mIsOcrFirst 是否先进行 OCR
     * @param operation 活体检测 模式
     * @param callback 回调
     */
    public void startAuth(final CommonParam myCommonParam, final int countryMode, final String cardType, final boolean mIsOcrFirst,
                          final LivenessOperation operation, final ZQInternationEngineCallback callback) {
        if (!checkInternationEngine(myCommonParam, callback)) {
            return;
        }
        if (!checkInternationIDcard(countryMode, cardType, callback)) {
            return;
        }
        if (!checkInternationLivenessOperation(false, operation, callback)) {
            return;
        }
        // Unlike startLiveness, this flow has no country-specific liveness check, and it reads no
        // compare setting from the operation.
        CommonEngine.zqInternationEngineCallback = callback;
        final int actionNum = operation.getActionNum();
        final Set<Integer> mActions = operation.getActions();
        final boolean mySaveActionImage = operation.isSaveActionImage();
        final boolean mOpenSpeaker = operation.isOpenSpeaker();
        SdkAuthCallback sdkAuthCallback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String orderId) {
                SpecifyParms specifyParms = newSpecifyParms(myCommonParam, orderId, SERVICE_CODE);
                specifyParms.setAuth(true);
                specifyParms.setOcr_first(mIsOcrFirst);
                specifyParms.setOcr_text_display(true);
                specifyParms.setInternationType(countryMode);
                specifyParms.setCardType(cardType);
                specifyParms.setActionNum(actionNum);
                specifyParms.setActions(mActions);
                specifyParms.setMySaveActionImage(mySaveActionImage);
                specifyParms.setOpenSpeaker(mOpenSpeaker);
                // The flow is marked as auth through setAuth(true), while the real-auth flag is
                // explicitly off.
                specifyParms.setRealAuth(false);
                // mIsOcrFirst picks the first screen: true opens the OCR screen, false opens
                // liveness. The same flag is sent to the server as "is_ocr_first".
                startScreen(myCommonParam, mIsOcrFirst ? ZQInternationOCRActivity.class : ZQInternationFaceLivenessActivity.class, specifyParms);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMessage) {
                internationDoSdkAuthFailed(errorCode, errorMessage, callback);
            }
        };
        try {
            JSONObject jsonObject = sdkParams(myCommonParam).put("country_mode", countryMode);
            jsonObject.put("card_type", cardType);
            jsonObject.put("is_ocr_first", mIsOcrFirst);
            putActions(jsonObject, actionNum, mActions, mySaveActionImage);
            checkInternationSdkAuth(myCommonParam, SERVICE_CODE, jsonObject.toString(), sdkAuthCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 海外人脸登录（动作活体检测，结果为本地图片，不上传）
     * @param myCommonParam 启动时传入的参数
     * @param operation 活体检测 模式（登录动作数与动作集合）
     * @param callback 回调
     */
    public void faceLogin(final CommonParam myCommonParam, final LivenessOperation operation,
                          final ZQInternationEngineCallback callback) {
        if (!checkInternationEngine(myCommonParam, callback)) {
            return;
        }
        if (!checkInternationLivenessOperation(true, operation, callback)) {
            return;
        }
        CommonEngine.zqInternationEngineCallback = callback;
        // Face login uses the login-specific action count and set rather than the normal ones used
        // by the other flows.
        final int actionNum = operation.getLoginActionNum();
        final Set<Integer> mActions = operation.getLoginActions();
        final boolean mySaveActionImage = operation.isSaveActionImage();
        SdkAuthCallback sdkAuthCallback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String orderId) {
                SpecifyParms specifyParms = newSpecifyParms(myCommonParam, orderId, SERVICE_CODE_FACE_LOGIN);
                // The notify URL that newSpecifyParms copied from the caller is cleared for login.
                // The auth request below still carries the caller's URL.
                specifyParms.setNotifyUrl("");
                specifyParms.setAuth(false);
                specifyParms.setOcr_first(false);
                specifyParms.setLogin(true);
                // The user guide is forced off for login, whatever the caller's need_user_guide
                // says. The request JSON still reports the caller's value.
                specifyParms.setNeedUserGuide(false);
                specifyParms.setCompare(false);
                specifyParms.setActionNum(actionNum);
                specifyParms.setActions(mActions);
                specifyParms.setMySaveActionImage(mySaveActionImage);
                startScreen(myCommonParam, ZQInternationFaceLivenessActivity.class, specifyParms);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMessage) {
                internationDoSdkAuthFailed(errorCode, errorMessage, callback);
            }
        };
        try {
            // The login request carries no country_mode or card_type. Only the common fields, the
            // actions and a fixed is_compare of false are sent.
            JSONObject jsonObject = sdkParams(myCommonParam);
            putActions(jsonObject, actionNum, mActions, mySaveActionImage);
            jsonObject.put("is_compare", false);
            checkInternationSdkAuth(myCommonParam, SERVICE_CODE_FACE_LOGIN, jsonObject.toString(), sdkAuthCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 鉴权成功后：埋点 sdk_init，保存订单号，填好各入口共用的界面参数
     */
    private SpecifyParms newSpecifyParms(CommonParam myCommonParam, String orderId, String serviceCode) {
        // Tags the order's track event list with the flow's service code and starts its "sdk_init"
        // event. The start time is epoch milliseconds written as a string.
        TrackEventList.getInstance(orderId).setServiceCode(serviceCode);
        TrackEventBean bean = TrackEventList.getInstance(orderId).getTrackEventBean();
        bean.setEvent_name("sdk_init");
        bean.setEvent_start_time(System.currentTimeMillis() + "");
        // This changes the caller's CommonParam, so after a successful auth it holds the new order
        // id.
        myCommonParam.setZqOrderId(orderId);
        SpecifyParms specifyParms = new SpecifyParms();
        specifyParms.setAppKey(myCommonParam.getAppKey());
        specifyParms.setSecretKey(myCommonParam.getSecretKey());
        specifyParms.setToken(myCommonParam.getToken());
        specifyParms.setNotifyUrl(myCommonParam.getNotifyUrl());
        specifyParms.setZqOrderId(orderId);
        // Fields shared by every flow are copied here, and each entry then sets or overrides its
        // own. For example, faceLogin overwrites the notify URL and the guide flag.
        specifyParms.setNeedUserGuide(myCommonParam.isNeedUserGuide());
        return specifyParms;
    }

    private void startScreen(CommonParam myCommonParam, Class<?> clazz, SpecifyParms specifyParms) {
        // The screen is started from the caller's context, with the whole SpecifyParms as a
        // Serializable under the key "specify_parms".
        Intent intent = new Intent(myCommonParam.getContext(), clazz);
        Bundle bundle = new Bundle();
        bundle.putSerializable("specify_parms", specifyParms);
        intent.putExtras(bundle);
        myCommonParam.getContext().startActivity(intent);
    }

    /**
     * These are the fields every auth request starts with. With org.json, putting a null value
     * removes the key, so a null extension info or notify URL is simply left out.
     */
    private JSONObject sdkParams(CommonParam myCommonParam) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("extension_info", myCommonParam.getExtensionInfo());
        jsonObject.put("notify_url", myCommonParam.getNotifyUrl());
        jsonObject.put("need_user_guide", myCommonParam.isNeedUserGuide());
        return jsonObject;
    }

    /**
     * For example, actionNum 2, actions {2, 3} and saveActionImage false give "action_num":2,
     * "actions":[2,3] and "save_action_image":false. The array follows the set's iteration order.
     */
    private void putActions(JSONObject jsonObject, int actionNum, Set<Integer> actions, boolean saveActionImage) throws JSONException {
        jsonObject.put("action_num", actionNum);
        jsonObject.put("actions", new JSONArray(actions));
        jsonObject.put("save_action_image", saveActionImage);
    }
}
