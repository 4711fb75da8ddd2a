/*
 * Starts identity flows that combine ID-card OCR with face liveness, plus a face login flow. Each
 * public method validates its inputs and stores the callback in the static
 * CommonEngine.zqEngineCallback. It then builds a JSON string of the options and passes it to
 * checkSdkAuth under a chosen service code. On success, the SdkAuthCallback tags the order's
 * tracking list, fills a SpecifyParms, and starts either ZQOcrActivity or ZQFaceLivenessActivity;
 * on failure it defers to doSdkAuthFailed. The service code chosen for checkSdkAuth is the same
 * one later set on the tracking list, so the two stay aligned.
 */
package com.belleria.faceu.sdk.inf;

import android.content.Intent;
import android.os.Bundle;

import com.belleria.faceu.sdk.common.Constant;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.ui.ZQFaceLivenessActivity;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthEngine extends CommonEngine {

    /**
     * Used by startAuth when real-person auth is not requested.
     */
    final String SERVICE_CODE = "sdk_faceid";
    /**
     * Used by startRealAuth always, and by startAuth when the liveness operation asks for real
     * auth.
     */
    final String SERVICE_CODE_REAL_AUTH = "sdk_faceid_real_auth";
    /**
     * Used only by faceLogin.
     */
    final String SERVICE_CODE_FACE_LOGIN = "face_login";
    static {
        // Runs once at class load, so the library name is set before any start method reaches the
        // shared engine code.
        Constant.setLibName("zqzn_faceu_auth");
    }

    /**
     * 开始认证
     * @param myCommonParam 启动时传入的参数
     * @param mIsOcrFirst 是否先进行 OCR
     * @param idCardOperation 身份证 ocr 模式
     * @param myLivenessOperation 活体检测 模式
     * @param myZQEngineCallback 回调
     */
    public void startAuth(final CommonParam myCommonParam, final boolean mIsOcrFirst,
                          final IDCardOperation idCardOperation, final LivenessOperation myLivenessOperation,
                          final ZQEngineCallback myZQEngineCallback){
        // Three guards run in order and each returns early on failure; nothing is stored or sent
        // until all pass. The flags passed to the checks are given as is.
        if(!checkEngine(myCommonParam, myZQEngineCallback)){
            return;
        }
        if(!checkIDcardOpertion(1, idCardOperation, myZQEngineCallback)){
            return;
        }
        if(!checkLivenessOperation(false, myLivenessOperation, myZQEngineCallback)){
            return;
        }
        // Static and shared with every CommonEngine subclass, so the most recent start call on any
        // engine owns the callback.
        CommonEngine.zqEngineCallback = myZQEngineCallback;
        final int myMode = idCardOperation.getMode();
        final Set<Integer> myDisplayInfo = idCardOperation.getDisplayInfo();
        boolean myDisplayText = true;
        // Text display is turned off only when the display set contains INFO_NONE; otherwise it
        // stays true.
        if(myDisplayInfo.contains(IDCardOperation.INFO_NONE)){
            myDisplayText = false;
        }
        final boolean mOcr_text_display = myDisplayText;
        // Liveness settings are read into final locals now, so the callback uses the values as
        // they were at this call.
        final Set<Integer> mActions = myLivenessOperation.getActions();
        final boolean mOpenSpeaker = myLivenessOperation.isOpenSpeaker();
        final boolean mySaveActionImage = myLivenessOperation.isSaveActionImage();
        SdkAuthCallback callback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String zqOrderId) {
                // isNeedRealAuth picks the tracking service code here and, below, both the
                // face-compare setting and the code sent to checkSdkAuth, so the three stay
                // consistent.
                if(myLivenessOperation.isNeedRealAuth() == true){
                    TrackEventList.getInstance(zqOrderId).setServiceCode(SERVICE_CODE_REAL_AUTH);
                } else {
                    TrackEventList.getInstance(zqOrderId).setServiceCode(SERVICE_CODE);
                }
                TrackEventBean bean = TrackEventList.getInstance(zqOrderId).getTrackEventBean();
                bean.setEvent_name("sdk_init");
                bean.setEvent_start_time(System.currentTimeMillis()+"");
                myCommonParam.setZqOrderId(zqOrderId);
                Bundle bundle = new Bundle();
                SpecifyParms specifyParms = new SpecifyParms();
                specifyParms.setAppKey(myCommonParam.getAppKey());
                specifyParms.setToken(myCommonParam.getToken());
                specifyParms.setSecretKey(myCommonParam.getSecretKey());
                specifyParms.setNotifyUrl(myCommonParam.getNotifyUrl());
                specifyParms.setAuth(true);
                // Reads back the order ID stored on the parameter object just above, rather than
                // the callback argument.
                specifyParms.setZqOrderId(myCommonParam.getZqOrderId());
                specifyParms.setReturnFeature(1);
                // Kept in SpecifyParms so the launched screen gets the same OCR-first choice that
                // selects the activity below.
                specifyParms.setOcr_first(mIsOcrFirst);
                specifyParms.setNeedUserGuide(myCommonParam.isNeedUserGuide());
                specifyParms.setOcr_text_display(mOcr_text_display);
                specifyParms.setDisplayInfo(idCardOperation.getDisplayInfo());
                specifyParms.setModifyInfo(idCardOperation.getModifyInfo());
                specifyParms.setIdCardOperation(myMode);
                specifyParms.setActionNum(myLivenessOperation.getActionNum());
                specifyParms.setActions(mActions);
                specifyParms.setMySaveActionImage(mySaveActionImage);
                specifyParms.setOpenSpeaker(mOpenSpeaker);
                if(myLivenessOperation.isNeedRealAuth() == true){
                    // With real auth, face comparison follows the caller's liveness setting;
                    // without it, comparison is forced on.
                    specifyParms.setNeedFaceCompare(myLivenessOperation.isNeedFaceCompare());
                    specifyParms.setRealAuth(true);
                } else {
                    specifyParms.setNeedFaceCompare(true);
                    specifyParms.setRealAuth(false);
                }
                bundle.putSerializable("specify_parms", specifyParms);
                Intent intent;
                // OCR first starts with ZQOcrActivity; otherwise the flow goes straight to
                // ZQFaceLivenessActivity with the same bundle.
                if(mIsOcrFirst==true) {
                    intent = new Intent(myCommonParam.getContext(), ZQOcrActivity.class);
                } else {
                    intent = new Intent(myCommonParam.getContext(), ZQFaceLivenessActivity.class);
                }
                intent.putExtras(bundle);
                myCommonParam.getContext().startActivity(intent);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMessage) {
                doSdkAuthFailed(errorCode, errorMessage, myZQEngineCallback);
            }
        };

        // The JSON carries the same options as SpecifyParms in request form; is_ocr_first and the
        // card mode names let checkSdkAuth see the whole planned flow.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extension_info", myCommonParam.getExtensionInfo());
            jsonObject.put("notify_url", myCommonParam.getNotifyUrl());
            jsonObject.put("is_ocr_first", mIsOcrFirst);
            jsonObject.put("need_user_guide", myCommonParam.isNeedUserGuide());
            jsonObject.put("id_card_operation_mode", idCardMode(idCardOperation.getMode()));
            JSONArray jsonArray = new JSONArray();
            // Each counter starts at -1 and is pre-incremented, so the array fills positions 0, 1,
            // 2 in the set's iteration order; an empty set yields an empty array.
            int index = -1;
            Iterator<Integer> it = idCardOperation.getDisplayInfo().iterator();
            while (it.hasNext()){
                Integer info = it.next();
                index ++;
                jsonArray.put(index,info);
            }
            jsonObject.put("display_info",jsonArray);
            JSONArray modifyInfoArray = new JSONArray();
            int modifyIndex = -1;
            Set<Integer> modifyInfo = idCardOperation.getModifyInfo();
            Iterator<Integer> modifyIt = modifyInfo.iterator();
            while (modifyIt.hasNext()){
                Integer info = modifyIt.next();
                modifyIndex ++;
                modifyInfoArray.put(modifyIndex,info);
            }
            jsonObject.put("modify_info", modifyInfoArray);
            // Action count and list come from the regular liveness settings, not the login ones
            // that faceLogin uses.
            jsonObject.put("action_num", myLivenessOperation.getActionNum());
            JSONArray actionsArray = new JSONArray();
            int actionIndex = -1;
            Iterator<Integer> actionIt = myLivenessOperation.getActions().iterator();
            while (actionIt.hasNext()){
                Integer info = actionIt.next();
                actionIndex ++;
                actionsArray.put(actionIndex, info);
            }
            jsonObject.put("actions", actionsArray);
            jsonObject.put("save_action_image", myLivenessOperation.isSaveActionImage());
            // The same isNeedRealAuth test as in the callback, so the requested service and the
            // tracked service match.
            if(myLivenessOperation.isNeedRealAuth() == true){
                checkSdkAuth(myCommonParam, SERVICE_CODE_REAL_AUTH, jsonObject.toString(), callback);
            } else {
                checkSdkAuth(myCommonParam, SERVICE_CODE, jsonObject.toString(), callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 真实性认证
     * @param myCommonParam 启动时传入的参数
     * @param mIsOcrFirst 是否先进行 OCR
     * @param isNeedFaceCompare 是否进行动作中的人脸对比
     * @param idCardOperation 身份证 ocr 模式
     * @param myLivenessOperation 活体检测 模式
     * @param myZQEngineCallback 回调
     */
    public void startRealAuth(final CommonParam myCommonParam, final boolean mIsOcrFirst, final boolean isNeedFaceCompare,
                          final IDCardOperation idCardOperation, final LivenessOperation myLivenessOperation,
                          final ZQEngineCallback myZQEngineCallback){
        // Same guard sequence as startAuth; the difference is that this method always uses real
        // auth and takes face comparison from its own parameter.
        if(!checkEngine(myCommonParam, myZQEngineCallback)){
            return;
        }
        if(!checkIDcardOpertion(1, idCardOperation, myZQEngineCallback)){
            return;
        }
        if(!checkLivenessOperation(false, myLivenessOperation, myZQEngineCallback)){
            return;
        }
        CommonEngine.zqEngineCallback = myZQEngineCallback;
        final int myMode = idCardOperation.getMode();
        final Set<Integer> myDisplayInfo = idCardOperation.getDisplayInfo();
        boolean myDisplayText = true;
        if(myDisplayInfo.contains(IDCardOperation.INFO_NONE)){
            myDisplayText = false;
        }
        final boolean mOcr_text_display = myDisplayText;
        final Set<Integer> mActions = myLivenessOperation.getActions();
        final boolean mOpenSpeaker = myLivenessOperation.isOpenSpeaker();
        final boolean mySaveActionImage = myLivenessOperation.isSaveActionImage();
        // Unlike startAuth, this callback does not consult isNeedRealAuth: the tracking code is
        // always the real-auth one, and face comparison comes from isNeedFaceCompare.
        SdkAuthCallback callback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String zqOrderId) {
                TrackEventList.getInstance(zqOrderId).setServiceCode(SERVICE_CODE_REAL_AUTH);
                TrackEventBean bean = TrackEventList.getInstance(zqOrderId).getTrackEventBean();
                bean.setEvent_name("sdk_init");
                bean.setEvent_start_time(System.currentTimeMillis()+"");
                myCommonParam.setZqOrderId(zqOrderId);
                Bundle bundle = new Bundle();
                SpecifyParms specifyParms = new SpecifyParms();
                specifyParms.setAppKey(myCommonParam.getAppKey());
                specifyParms.setSecretKey(myCommonParam.getSecretKey());
                specifyParms.setToken(myCommonParam.getToken());
                specifyParms.setNotifyUrl(myCommonParam.getNotifyUrl());
                specifyParms.setAuth(true);
                // Uses the order ID just stored on the parameter object.
                specifyParms.setZqOrderId(myCommonParam.getZqOrderId());
                specifyParms.setReturnFeature(1);
                specifyParms.setOcr_first(mIsOcrFirst);
                specifyParms.setNeedUserGuide(myCommonParam.isNeedUserGuide());
                specifyParms.setOcr_text_display(mOcr_text_display);
                specifyParms.setDisplayInfo(idCardOperation.getDisplayInfo());
                specifyParms.setModifyInfo(idCardOperation.getModifyInfo());
                specifyParms.setIdCardOperation(myMode);
                specifyParms.setActionNum(myLivenessOperation.getActionNum());
                specifyParms.setActions(mActions);
                specifyParms.setMySaveActionImage(mySaveActionImage);
                specifyParms.setOpenSpeaker(mOpenSpeaker);
                specifyParms.setNeedFaceCompare(isNeedFaceCompare);
                specifyParms.setRealAuth(true);

                bundle.putSerializable("specify_parms", specifyParms);
                Intent intent;
                // OCR first selects ZQOcrActivity; otherwise the liveness screen opens directly.
                if(mIsOcrFirst==true) {
                    intent = new Intent(myCommonParam.getContext(), ZQOcrActivity.class);
                } else {
                    intent = new Intent(myCommonParam.getContext(), ZQFaceLivenessActivity.class);
                }
                intent.putExtras(bundle);
                myCommonParam.getContext().startActivity(intent);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMessage) {
                doSdkAuthFailed(errorCode, errorMessage, myZQEngineCallback);
            }
        };

        // Builds the same fields as startAuth, plus isNeedFaceCompare and isNeedFaceFeature, the
        // latter sent as the constant 1.
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extension_info", myCommonParam.getExtensionInfo());
            jsonObject.put("notify_url", myCommonParam.getNotifyUrl());
            jsonObject.put("is_ocr_first", mIsOcrFirst);
            jsonObject.put("need_user_guide", myCommonParam.isNeedUserGuide());
            jsonObject.put("id_card_operation_mode", idCardMode(idCardOperation.getMode()));
            JSONArray jsonArray = new JSONArray();
            // Pre-incrementing from -1 places the first element at index 0, so the arrays have no
            // gaps.
            int index = -1;
            Iterator<Integer> it = idCardOperation.getDisplayInfo().iterator();
            while (it.hasNext()){
                Integer info = it.next();
                index ++;
                jsonArray.put(index,info);
            }
            jsonObject.put("display_info",jsonArray);
            JSONArray modifyInfoArray = new JSONArray();
            int modifyIndex = -1;
            Iterator<Integer> modifyIt = idCardOperation.getModifyInfo().iterator();
            while (modifyIt.hasNext()){
                Integer info = modifyIt.next();
                modifyIndex ++;
                modifyInfoArray.put(modifyIndex,info);
            }
            jsonObject.put("modify_info",modifyInfoArray);
            jsonObject.put("action_num", myLivenessOperation.getActionNum());
            JSONArray actionsArray = new JSONArray();
            int actionIndex = -1;
            Iterator<Integer> actionIt = myLivenessOperation.getActions().iterator();
            while (actionIt.hasNext()){
                Integer info = actionIt.next();
                actionIndex ++;
                actionsArray.put(actionIndex, info);
            }
            jsonObject.put("actions",actionsArray);
            jsonObject.put("isNeedFaceCompare", isNeedFaceCompare);
            jsonObject.put("isNeedFaceFeature", 1);
                jsonObject.put("save_action_image", myLivenessOperation.isSaveActionImage());

            // Always sent under the real-auth service code, whatever the liveness operation's own
            // real-auth flag says.
            checkSdkAuth(myCommonParam, SERVICE_CODE_REAL_AUTH, jsonObject.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 人脸登录（动作活体检测）
     * @param myCommonParam 启动时传入的参数
     * @param operation 活体检测 模式
     * @param myZQEngineCallback 回调
     */
    public void faceLogin(final CommonParam myCommonParam,
                          final LivenessOperation operation,
                          final ZQEngineCallback myZQEngineCallback){
        // No ID-card check here, since this flow never reads a card; the liveness check is called
        // with true instead of the false used by the other methods.
        if(!checkEngine(myCommonParam, myZQEngineCallback)){
            return;
        }
        if(!checkLivenessOperation(true, operation, myZQEngineCallback)){
            return;
        }
        CommonEngine.zqEngineCallback = myZQEngineCallback;
        // Login uses getLoginActionNum and getLoginActions rather than the regular action
        // settings.
        final int actionNum = operation.getLoginActionNum();
        final boolean mySaveActionImage = operation.isSaveActionImage();
        final Set<Integer> mActions = operation.getLoginActions();
        SdkAuthCallback callback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String zqOrderId) {
                // Runs after a successful auth check. It tags the order as face_login, stamps
                // sdk_init, and goes straight to ZQFaceLivenessActivity.
                TrackEventList.getInstance(zqOrderId).setServiceCode(SERVICE_CODE_FACE_LOGIN);
                TrackEventBean bean = TrackEventList.getInstance(zqOrderId).getTrackEventBean();
                bean.setEvent_name("sdk_init");
                bean.setEvent_start_time(System.currentTimeMillis()+"");

                myCommonParam.setZqOrderId(zqOrderId);
                Intent intent = new Intent(myCommonParam.getContext(), ZQFaceLivenessActivity.class);
                Bundle bundle = new Bundle();
                SpecifyParms specifyParms = new SpecifyParms();
                specifyParms.setAppKey(myCommonParam.getAppKey());
                specifyParms.setSecretKey(myCommonParam.getSecretKey());
                specifyParms.setToken(myCommonParam.getToken());
                // The activity gets an empty notify URL even though the JSON below still sends the
                // caller's notify_url.
                specifyParms.setNotifyUrl("");
                specifyParms.setZqOrderId(zqOrderId);
                // Auth, OCR-first, user guide and compare are all set off, and login is set on.
                // The user guide stays off here even if the caller enabled it, although the
                // caller's need_user_guide is still sent in the JSON.
                specifyParms.setAuth(false);
                specifyParms.setOcr_first(false);
                specifyParms.setLogin(true);
                specifyParms.setNeedUserGuide(false);
                specifyParms.setCompare(false);
                specifyParms.setActionNum(actionNum);
                specifyParms.setActions(mActions);
                specifyParms.setMySaveActionImage(mySaveActionImage);

                bundle.putSerializable("specify_parms", specifyParms);
                intent.putExtras(bundle);
                myCommonParam.getContext().startActivity(intent);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMessage) {
                doSdkAuthFailed(errorCode, errorMessage, myZQEngineCallback);
            }
        };
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extension_info", myCommonParam.getExtensionInfo());
            jsonObject.put("notify_url", myCommonParam.getNotifyUrl());
            // The action count and the actions array are both taken from the login settings,
            // matching what the callback puts into SpecifyParms.
            jsonObject.put("action_num", operation.getLoginActionNum());
            JSONArray jsonArray = new JSONArray();
            // Starting at -1 with a pre-increment places the actions at indexes 0, 1, 2 in
            // iteration order.
            int index = -1;
            Iterator<Integer> it = operation.getLoginActions().iterator();
            while (it.hasNext()){
                Integer info = it.next();
                index ++;
                jsonArray.put(index,info);
            }
            jsonObject.put("actions",jsonArray);
            jsonObject.put("need_user_guide", myCommonParam.isNeedUserGuide());
            jsonObject.put("save_action_image", operation.isSaveActionImage());
            // is_compare is always false, matching setCompare(false) in the callback.
            jsonObject.put("is_compare", false);

            checkSdkAuth(myCommonParam, SERVICE_CODE_FACE_LOGIN, jsonObject.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 证件操作类型：
     * id_card_front_detect 检测身份证正面
     * id_card_front_ocr    身份证正面识别
     * id_card_back_detect  检测身份证反面
     * id_card_back_ocr 身份证反面识别
     *
     * @param mode 身份证操作模式（1、3、16、48、17、19、51）
     * @return 对应的证件操作类型，多个以逗号分隔；未知模式返回空串
     */

    private String idCardMode(int mode){
        // Same mapping as idCardMode in ApiCloudOcrEngine, so the two must change together. Each
        // recognize mode also lists its detect step, and front operations precede back ones; for
        // example, FRONT_RECOGNIZE_BACK_RECOGNIZE yields all four names.
        if(mode == IDCardOperation.FRONT_DETECT){
            return "id_card_front_detect";
        }
        if(mode == IDCardOperation.FRONT_RECOGNIZE){
            return "id_card_front_detect,id_card_front_ocr";
        }
        if(mode == IDCardOperation.BACK_DETECT){
            return "id_card_back_detect";
        }
        if(mode == IDCardOperation.BACK_RECOGNIZE){
            return "id_card_back_detect,id_card_back_ocr";
        }
        if(mode == IDCardOperation.FRONT_DETECT_BACK_DETECT){
            return "id_card_front_detect,id_card_back_detect";
        }
        if(mode == IDCardOperation.FRONT_RECOGNIZE_BACK_DETECT){
            return "id_card_front_detect,id_card_front_ocr,id_card_back_detect";
        }
        if(mode == IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE){
            return "id_card_front_detect,id_card_front_ocr,id_card_back_detect,id_card_back_ocr";
        }
        return "";
    }


}
