/*
 * Starts ID-card OCR for a caller. startOCR first checks the common parameters and the card
 * operation, then stores the callback in the static CommonEngine.zqEngineCallback. It then sends a
 * JSON description of the card mode, the displayed fields and the editable fields to checkSdkAuth
 * under the service code sdk_id_card_ocr. When that check succeeds, the SdkAuthCallback records a
 * tracking event and launches ZQOcrActivity with a SpecifyParms bundle. When it fails, the error
 * goes to doSdkAuthFailed. idCardMode turns the mode constant into the operation names placed in
 * the JSON.
 */
package com.belleria.faceu.sdk.inf;

import android.content.Intent;
import android.os.Bundle;

import com.belleria.faceu.sdk.common.Constant;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCloudOcrEngine extends CommonEngine {

    /**
     * Service code passed to checkSdkAuth and also set on the order's tracking list, so the
     * request and the tracking record name the same service.
     */
    final String SERVICE_CODE = "sdk_id_card_ocr";
    String  TAG = ApiCloudOcrEngine.class.getSimpleName();

    static {
        // Runs once when the class loads, so the library name is set before any startOCR call
        // reaches the shared engine code.
        Constant.setLibName("zqzn_faceu_auth");
    }

    /**
     * 开始 ocr
     * @param myCommonParam 启动时传入的参数
     * @param idCardOperation 身份证 ocr 模式
     * @param myZQEngineCallback 回调
     */
    public void startOCR(final CommonParam myCommonParam, final IDCardOperation idCardOperation, final ZQEngineCallback myZQEngineCallback){
        // Each guard returns early when its check fails, before the callback is stored or any JSON
        // is built; the first argument to checkIDcardOpertion is passed as is.
        if(!checkEngine(myCommonParam, myZQEngineCallback)){
            return;
        }
        if(!checkIDcardOpertion(2, idCardOperation, myZQEngineCallback)){
            return;
        }
        // Static field shared by every CommonEngine subclass, so a later start call on any engine
        // replaces this callback.
        CommonEngine.zqEngineCallback = myZQEngineCallback;
        final int myMode = idCardOperation.getMode();
        final Set<Integer> myDisplayInfo = idCardOperation.getDisplayInfo();
        boolean myDisplayText = true;
        // Text display is off only when the display set holds INFO_NONE: {INFO_NONE} gives false,
        // and any set without it gives true. The value is copied into a final local so the
        // anonymous callback can capture it.
        if(myDisplayInfo.contains(IDCardOperation.INFO_NONE)){
            myDisplayText = false;
        }
        final boolean mOcr_text_display = myDisplayText;

        SdkAuthCallback callback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String zqOrderId) {
                TrackEventList.getInstance(zqOrderId).setServiceCode(SERVICE_CODE);
                TrackEventBean bean = TrackEventList.getInstance(zqOrderId).getTrackEventBean();
                bean.setEvent_name("sdk_init");
                bean.setEvent_start_time(System.currentTimeMillis()+"");
                myCommonParam.setZqOrderId(zqOrderId);
                Intent intent = new Intent(myCommonParam.getContext(), ZQOcrActivity.class);
                Bundle bundle = new Bundle();
                SpecifyParms specifyParms = new SpecifyParms();
                specifyParms.setAppKey(myCommonParam.getAppKey());
                specifyParms.setToken(myCommonParam.getToken());
                specifyParms.setSecretKey(myCommonParam.getSecretKey());
                specifyParms.setNotifyUrl(myCommonParam.getNotifyUrl());
                specifyParms.setAuth(false);
                specifyParms.setOcr_first(true);
                specifyParms.setZqOrderId(zqOrderId);
                specifyParms.setNeedUserGuide(myCommonParam.isNeedUserGuide());
                specifyParms.setOcr_text_display(mOcr_text_display);
                specifyParms.setDisplayInfo(idCardOperation.getDisplayInfo());
                specifyParms.setModifyInfo(idCardOperation.getModifyInfo());
                specifyParms.setIdCardOperation(myMode);
                // The whole SpecifyParms object travels in the intent extras under this single
                // key.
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
            jsonObject.put("id_card_operation_mode", idCardMode(idCardOperation.getMode()));
            jsonObject.put("need_user_guide", myCommonParam.isNeedUserGuide());
            JSONArray jsonArray = new JSONArray();
            // The index starts at -1 and is incremented before each put, so elements land at 0, 1,
            // 2 in iteration order: a set holding two values becomes a two-element array, and an
            // empty set gives an empty array.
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
            jsonObject.put("modify_info",modifyInfoArray);
            // The JSON is sent as a string; the anonymous callback above decides what happens
            // next.
            checkSdkAuth(myCommonParam, SERVICE_CODE, jsonObject.toString(), callback);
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
        // Tests each mode constant in turn by equality. Recognize modes also list their detect
        // step, and front operations come before back ones; for example,
        // FRONT_RECOGNIZE_BACK_DETECT yields three comma-separated names.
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
