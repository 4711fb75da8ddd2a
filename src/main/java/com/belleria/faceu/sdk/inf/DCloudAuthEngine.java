/*
 * Exposes ID-card OCR, liveness detection, combined authentication and face login to Weex
 * JavaScript, and turns the engine results back into JSON for the script. Each start method stores
 * the script callback, sets mMode and clears earlier results. It then builds a CommonParam from
 * the options and the current activity, builds an IDCardOperation and/or a LivenessOperation from
 * nested option objects, and hands them to an engine with this object as the ZQEngineCallback. The
 * notify methods keep partial results in fields and, depending on mMode and the operation
 * settings, serialize them and invoke the stored callback. Both results and errors reach
 * JavaScript through that single stored callback.
 */
package com.belleria.faceu.sdk.inf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.model.NewIDCardInFo;
import com.belleria.faceu.sdk.common.tool.AppUtils;
import com.belleria.faceu.sdk.common.tool.BitmapUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts both as the Weex module the script calls and as the callback the engines report to, so one
 * instance holds one flow's state at a time. A new start call overwrites the callback and results
 * of any earlier one.
 */
public class DCloudAuthEngine extends WXSDKEngine.DestroyableModule implements ZQEngineCallback {

    /**
     * Assigned first in every start method, before creatCommonParms can fail, so errors raised
     * during setup reach the script that made this call.
     */
    private JSCallback mSuccessCallBack;
    /**
     * Rebuilt from scratch by creatCommonParms on each start call.
     */
    private CommonParam mCommonParam;

    /**
     * Built by creatOcrEngine and read again in the card notify methods, which use its mode and
     * displayInfo to decide whether a card result ends an OCR flow.
     */
    private IDCardOperation mIdCardOperation;
    private LivenessOperation mLivenessOperation;

    // 1: OCR, 2: liveness, 3: auth, 4: face login
    private int mMode;

    /**
     * Partial results kept between engine callbacks. The front, back and modify callbacks store
     * into these fields so that a later callback can put all of them into one payload.
     */
    private IDCardFrontInfo idCardFrontInfo = null;
    private IDCardBackInfo idCardBackInfo = null;
    private NewIDCardInFo mNewIDCardInfo = null;
    private LivenessCompareInfo livenessCompareInfo = null;

    /**
     * Set by creatCommonParms and passed to CommonParam as its context.
     */
    private Activity currentActivity = null;

    /**
     * Combined flow (mode 3) that runs ID-card OCR and liveness with face comparison. Its single
     * success payload is built in notifyLivenessCompareResult from whatever card data arrived
     * before it.
     */
    @JSMethod(uiThread = true)
    public void startAuth(com.alibaba.fastjson.JSONObject options, JSCallback successCallBack) {
            mSuccessCallBack = successCallBack;

            mMode = 3;

            // Cleared so that card data from a previous run never ends up in this run's payload,
            // because the notify methods add any field that is non-null.
            idCardFrontInfo = null;
            idCardBackInfo = null;
            mNewIDCardInfo = null;
            livenessCompareInfo = null;
            // creatCommonParms has already reported the error through the callback, so this method
            // only needs to stop.
            if(!creatCommonParms(options, false)){
                return;
            }

            AuthEngine engine = new AuthEngine();
            // Any exception while reading options or starting the engine, for example a
            // non-numeric entry in displayInfo or actions, reaches the script as PRO_ERROR.
            try{
                creatOcrEngine(options);

                boolean isOcrFirst = false;
                // An absent or empty isOcrFirst option means true.
                if(TextUtils.isEmpty(options.getString("isOcrFirst"))){
                    isOcrFirst = true;
                }else{
                    isOcrFirst = options.getBoolean("isOcrFirst");
                }

                creatLivenessEngine(options,false);

                boolean realAuthFlag = false;
                boolean isNeedFaceCompare = true;

                // realAuth defaults to false and isNeedFaceCompare to true. Both are read only
                // from the nested livenessOperation object.
                if (options.getJSONObject("livenessOperation") != null) {
                    com.alibaba.fastjson.JSONObject livenessOperation = options.getJSONObject("livenessOperation");
                    if(TextUtils.isEmpty(livenessOperation.getString("realAuth"))){
                        realAuthFlag = false;
                    }else{
                        realAuthFlag = livenessOperation.getBoolean("realAuth");
                    }

                    if(TextUtils.isEmpty(livenessOperation.getString("isNeedFaceCompare"))){
                        isNeedFaceCompare = true;
                    }else{
                        isNeedFaceCompare = livenessOperation.getBoolean("isNeedFaceCompare");
                    }
                }

                // With realAuth on, the script's isNeedFaceCompare is honoured. With it off, face
                // comparison is forced on: {realAuth:false, isNeedFaceCompare:false} still runs
                // with needFaceCompare true.
                if(realAuthFlag){
                    mLivenessOperation.setNeedRealAuth(true);
                    mLivenessOperation.setNeedFaceCompare(isNeedFaceCompare);
                    engine.startAuth(mCommonParam,isOcrFirst,mIdCardOperation,mLivenessOperation,DCloudAuthEngine.this);
                }else{
                    mLivenessOperation.setNeedRealAuth(false);
                    mLivenessOperation.setNeedFaceCompare(true);
                    engine.startAuth(mCommonParam,isOcrFirst,mIdCardOperation,mLivenessOperation,DCloudAuthEngine.this);
                }
            }catch (Exception e){
                errorCallback(ErrorCode.PRO_ERROR.getCode(),ErrorCode.PRO_ERROR.getErrorDesp(),ErrorCode.PRO_ERROR.getErrorDetail(),"");
            }
    }

    /**
     * Liveness-only flow (mode 2). Its success payload comes from livenessToFastJSONObject.
     */
    @JSMethod(uiThread = true)
    public void startLiveness(com.alibaba.fastjson.JSONObject options, JSCallback successCallBack) {
        mSuccessCallBack = successCallBack;

        mMode = 2;

        idCardFrontInfo = null;
        idCardBackInfo = null;
        mNewIDCardInfo = null;
        livenessCompareInfo = null;
        if(!creatCommonParms(options, false)){
            return;
        }


        ApiCloudLivenessEngine engine = new ApiCloudLivenessEngine();

        try{
            creatLivenessEngine(options,false);

            boolean isCompareFlag = true;
            // isCompare, compareImage and compareImageType are applied only when a
            // livenessOperation object is given; otherwise the LivenessOperation defaults set by
            // creatLivenessEngine stay.
            if (options.getJSONObject("livenessOperation") != null) {
                com.alibaba.fastjson.JSONObject livenessOperation = options.getJSONObject("livenessOperation");
                if(TextUtils.isEmpty(livenessOperation.getString("isCompare"))){
                    isCompareFlag = true;
                }else{
                    isCompareFlag = livenessOperation.getBoolean("isCompare");
                }
                mLivenessOperation.setCompare(isCompareFlag);

                // compareImage is base64 text decoded by base64ToBitmap. Malformed base64 throws,
                // and the catch below turns that into PRO_ERROR.
                if(!TextUtils.isEmpty(livenessOperation.getString("compareImage"))){
                    mLivenessOperation.setCompareImage(base64ToBitmap(livenessOperation.getString("compareImage")));
                }

                // A compareImageType of IMAGE_TYPE_LIVE_FACE or IMAGE_TYPE_WATER_FACE selects that
                // type. Any other value, or none, gives IMAGE_TYPE_ID_FACE.
                int compareImageType = LivenessOperation.IMAGE_TYPE_ID_FACE;
                if(!TextUtils.isEmpty(livenessOperation.getString("compareImageType"))){
                    if ("IMAGE_TYPE_LIVE_FACE".equals(livenessOperation.getString("compareImageType"))) {
                        compareImageType = LivenessOperation.IMAGE_TYPE_LIVE_FACE;
                    }else if("IMAGE_TYPE_WATER_FACE".equals(livenessOperation.getString("compareImageType"))){
                        compareImageType = LivenessOperation.IMAGE_TYPE_WATER_FACE;
                    }
                }
                mLivenessOperation.setCompareImageType(compareImageType);
            }

            engine.startLiveness(mCommonParam,mLivenessOperation,DCloudAuthEngine.this);
        }catch (Exception e){
            errorCallback(ErrorCode.PRO_ERROR.getCode(),ErrorCode.PRO_ERROR.getErrorDesp(),ErrorCode.PRO_ERROR.getErrorDetail(),"");
        }
    }

    /**
     * OCR-only flow (mode 1). Which card callback delivers the result depends on the card mode and
     * on displayInfo, as the notify methods below show.
     */
    @JSMethod(uiThread = true)
    public void startOcr(com.alibaba.fastjson.JSONObject options, JSCallback successCallBack) {

        mSuccessCallBack = successCallBack;

        mMode = 1;

        idCardFrontInfo = null;
        idCardBackInfo = null;
        mNewIDCardInfo = null;
        livenessCompareInfo = null;
        if(!creatCommonParms(options, false)){
            return;
        }

        ApiCloudOcrEngine engine = new ApiCloudOcrEngine();
        try{
            creatOcrEngine(options);

            engine.startOCR(mCommonParam,mIdCardOperation,DCloudAuthEngine.this);
        }catch (Exception e){
            errorCallback(ErrorCode.PRO_ERROR.getCode(),ErrorCode.PRO_ERROR.getErrorDesp(),ErrorCode.PRO_ERROR.getErrorDetail(),"");
        }
    }

    /**
     * Face login flow (mode 4). Passing true to creatCommonParms blanks the notify URL and
     * extension info, and creatLivenessEngine stores the action count as the login count.
     */
    @JSMethod(uiThread = true)
    public void startLogin(com.alibaba.fastjson.JSONObject options, JSCallback successCallBack) {
        mSuccessCallBack = successCallBack;

        mMode = 4;

        idCardFrontInfo = null;
        idCardBackInfo = null;
        mNewIDCardInfo = null;
        livenessCompareInfo = null;
        if(!creatCommonParms(options, true)){
            return;
        }

        AuthEngine engine = new AuthEngine();
        try{
            creatLivenessEngine(options,true);

            engine.faceLogin(mCommonParam, mLivenessOperation,DCloudAuthEngine.this);
        }catch (Exception e){
            errorCallback(ErrorCode.PRO_ERROR.getCode(),ErrorCode.PRO_ERROR.getErrorDesp(),ErrorCode.PRO_ERROR.getErrorDetail(),"");
        }
    }

    /**
     * Nothing is released here; the stored callback and results stay until the next start call
     * replaces them.
     */
    @Override
    public void destroy() {

    }

    /**
     * Engine-level errors carry no order id, so an empty one is passed on.
     */
    @Override
    public void notifyEngineError(int errCode, String errMsg, String errDetail) {
        errorCallback(errCode,errMsg,errDetail,"");
    }

    /**
     * Only in OCR mode with FRONT_RECOGNIZE and INFO_NONE in displayInfo is the front result the
     * whole answer, sent at once. Otherwise it is only stored, and a later back, modify or
     * liveness callback adds it to the payload.
     */
    @Override
    public void notifyIDCardFrontResult(int errCode, String errMsg, String errDetail, String orderId, IDCardFrontInfo frontInfo) {
        if(errCode != ErrorCode.SUCCESS.getCode()){
            errorCallback(errCode,errMsg,errDetail,orderId);
        }else{
            idCardFrontInfo = frontInfo;
            if (mMode == 1
                    && mIdCardOperation.getMode() == IDCardOperation.FRONT_RECOGNIZE
                    && mIdCardOperation.getDisplayInfo().contains(IDCardOperation.INFO_NONE)) {
                com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                try {
                    jsonObject.put("zqOrderId",orderId);
                    if(idCardFrontInfo != null){
                        jsonObject.put("idCardFrontInfo",frontToFastJSONObject(idCardFrontInfo));
                        // Recycling comes after encoding, so the base64 strings already hold the
                        // image data.
                        idCardFrontInfo.recycleBitmap();
                    }
                    mSuccessCallBack.invoke(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * In OCR mode with INFO_NONE in displayInfo, the back result ends the flow and also carries
     * any stored front result. The card mode is not checked here, unlike in the front callback.
     */
    @Override
    public void notifyIDCardBackResult(int errCode, String errMsg, String errDetail, String orderId, IDCardBackInfo backInfo) {
        if(errCode != ErrorCode.SUCCESS.getCode()){
            errorCallback(errCode,errMsg,errDetail,orderId);
        }else {
            idCardBackInfo = backInfo;
            if (mMode == 1
                    && mIdCardOperation.getDisplayInfo().contains(IDCardOperation.INFO_NONE)) {
                com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                try {
                    jsonObject.put("zqOrderId",orderId);
                    if(idCardFrontInfo != null){
                        jsonObject.put("idCardFrontInfo",frontToFastJSONObject(idCardFrontInfo));
                        idCardFrontInfo.recycleBitmap();
                    }
                    if(idCardBackInfo != null){
                        jsonObject.put("idCardBackInfo",backToFastJSONObject(idCardBackInfo));
                        idCardBackInfo.recycleBitmap();
                    }
                    mSuccessCallBack.invoke(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * In OCR mode, a successful modify result ends the flow whatever displayInfo holds. It bundles
     * the front, back and modified fields gathered so far.
     */
    @Override
    public void notifyIDCardModifyResult(int errCode, String errMsg, String errDetail, String orderId, NewIDCardInFo modifyInfo) {
        if(errCode != ErrorCode.SUCCESS.getCode()){
            errorCallback(errCode,errMsg,errDetail,orderId);
        }else {
            mNewIDCardInfo = modifyInfo;
            if (mMode == 1) {
                com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                try {
                    jsonObject.put("zqOrderId",orderId);
                    if(idCardFrontInfo != null){
                        jsonObject.put("idCardFrontInfo",frontToFastJSONObject(idCardFrontInfo));
                        idCardFrontInfo.recycleBitmap();
                    }
                    if(idCardBackInfo != null){
                        jsonObject.put("idCardBackInfo",backToFastJSONObject(idCardBackInfo));
                        idCardBackInfo.recycleBitmap();
                    }
                    if(mNewIDCardInfo != null){
                        jsonObject.put("newIDCardInfo",modifyToFastJSONObject(mNewIDCardInfo));
                    }
                    mSuccessCallBack.invoke(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the front-side text fields and base64-encodes the face and card images through
     * BitmapUtil. Callers recycle the bitmaps only after this returns.
     */
    public JSONObject frontToFastJSONObject(IDCardFrontInfo idCardFrontInfo) throws JSONException {
        JSONObject frontResObj = new JSONObject();

        frontResObj.put("name",idCardFrontInfo.getName());
        frontResObj.put("idNo",idCardFrontInfo.getIdNo());
        frontResObj.put("address",idCardFrontInfo.getAddress());
        frontResObj.put("birth",idCardFrontInfo.getBirth());
        frontResObj.put("gender",idCardFrontInfo.getGender());
        frontResObj.put("race",idCardFrontInfo.getRace());
        frontResObj.put("faceImage", BitmapUtil.bitmapToBase64(idCardFrontInfo.getFaceImage()));
        frontResObj.put("cardImage",BitmapUtil.bitmapToBase64(idCardFrontInfo.getCardImage()));

        return frontResObj;
    }

    /**
     * Back-side equivalent of frontToFastJSONObject, with one card image and no face image.
     */
    public JSONObject backToFastJSONObject(IDCardBackInfo idCardBackInfo) throws JSONException {
        JSONObject backResObj = new JSONObject();

        backResObj.put("issuedBy",idCardBackInfo.getIssuedBy());
        backResObj.put("validDate",idCardBackInfo.getValidDate());
        backResObj.put("cardImage",BitmapUtil.bitmapToBase64(idCardBackInfo.getCardImage()));

        return backResObj;
    }

    /**
     * Text fields only, so callers recycle nothing after using it.
     */
    public JSONObject modifyToFastJSONObject(NewIDCardInFo newIDCardInFo) throws JSONException {
        JSONObject modifyRes = new JSONObject();

        modifyRes.put("newName",newIDCardInFo.getNewName());
        modifyRes.put("newIdNo",newIDCardInFo.getNewIdNo());
        modifyRes.put("newGender",newIDCardInFo.getNewGender());
        modifyRes.put("newBirth",newIDCardInFo.getNewBirth());
        modifyRes.put("newRace",newIDCardInFo.getNewRace());
        modifyRes.put("newAddress",newIDCardInFo.getNewAddress());
        modifyRes.put("newIssuedBy",newIDCardInFo.getNewIssuedBy());
        modifyRes.put("newValidDate",newIDCardInFo.getNewValidDate());

        return modifyRes;
    }

    /**
     * Chooses the payload by mMode: 3 gives the full auth payload, 4 gives face-login images only,
     * and any other mode gives the liveness fields. For example, startLiveness sets mode 2, so a
     * success sends zqOrderId plus the output of livenessToFastJSONObject.
     */
    @Override
    public void notifyLivenessCompareResult(int errCode, String errMsg, String errDetail, String orderId, LivenessCompareInfo livenessCompareInfo) {
        if(errCode != ErrorCode.SUCCESS.getCode()){
            errorCallback(errCode,errMsg,errDetail,orderId);
        }else{
            // In auth mode, the card results stored earlier by the card callbacks are merged with
            // the comparison result into one object.
            if (mMode == 3) {
                com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                try {
                    jsonObject.put("zqOrderId",orderId);
                    if(idCardFrontInfo != null){
                        jsonObject.put("idCardFrontInfo",frontToFastJSONObject(idCardFrontInfo));
                        idCardFrontInfo.recycleBitmap();
                    }
                    if(idCardBackInfo != null){
                        jsonObject.put("idCardBackInfo",backToFastJSONObject(idCardBackInfo));
                        idCardBackInfo.recycleBitmap();
                    }
                    if(mNewIDCardInfo != null){
                        jsonObject.put("newIDCardInfo",modifyToFastJSONObject(mNewIDCardInfo));
                    }

                    jsonObject.put("livenessCompareInfo",comparetoFastJSONObject(livenessCompareInfo));

                    livenessCompareInfo.recycleBitmap();

                    mSuccessCallBack.invoke(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(mMode == 4){
                com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                try{
                    jsonObject.put("zqOrderId",orderId);
                    jsonObject.put("livenessCompareInfo",faceLoginToFastJSONObject(livenessCompareInfo));

                    livenessCompareInfo.recycleBitmap();

                    mSuccessCallBack.invoke(jsonObject);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else{
                com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                try {
                    jsonObject.put("zqOrderId",orderId);
                    jsonObject.put("livenessCompareInfo",livenessToFastJSONObject(livenessCompareInfo));

                    livenessCompareInfo.recycleBitmap();

                    mSuccessCallBack.invoke(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Includes the verification fields (verifyStatus, reason, reasonCode, realAuthSimilarity) on
     * top of the liveness scores. Used only for the auth payload.
     */
    public JSONObject comparetoFastJSONObject(LivenessCompareInfo livenessCompareInfo) throws JSONException {
        JSONObject compareRes = new JSONObject();

        compareRes.put("livenessScore",livenessCompareInfo.getLivenessScore());
        compareRes.put("similarity",livenessCompareInfo.getSimilarity());
        compareRes.put("verifyStatus",livenessCompareInfo.getVerifyStatus());
        compareRes.put("reason",livenessCompareInfo.getReason());
        compareRes.put("reasonCode",livenessCompareInfo.getReasonCode());
        compareRes.put("realAuthSimilarity",livenessCompareInfo.getRealAuthSimilarity());
        compareRes.put("liveImageFeature",livenessCompareInfo.getLiveImageFeature());
        compareRes.put("faceImage",BitmapUtil.bitmapToBase64(livenessCompareInfo.getFaceImage()));

        // The actionImages key is left out entirely when the array is null or empty, rather than
        // sent as an empty list.
        if(livenessCompareInfo.getActionImages()!=null && livenessCompareInfo.getActionImages().length>0){
            JSONArray array = new JSONArray();
            for(Bitmap item:livenessCompareInfo.getActionImages()){
                array.put(BitmapUtil.bitmapToBase64(item));
            }
            compareRes.put("actionImages",array);
        }

        return compareRes;
    }

    /**
     * Liveness subset: scores, face image, feature and action images, without the verification
     * fields that comparetoFastJSONObject adds.
     */
    public JSONObject livenessToFastJSONObject(LivenessCompareInfo livenessCompareInfo) throws JSONException{
        JSONObject livenessRes = new JSONObject();

        livenessRes.put("livenessScore",livenessCompareInfo.getLivenessScore());
        livenessRes.put("similarity",livenessCompareInfo.getSimilarity());

        livenessRes.put("faceImage", BitmapUtil.bitmapToBase64(livenessCompareInfo.getFaceImage()));

        livenessRes.put("liveImageFeature",livenessCompareInfo.getLiveImageFeature());

        if(livenessCompareInfo.getActionImages()!=null && livenessCompareInfo.getActionImages().length>0){
            JSONArray array = new JSONArray();
            for(Bitmap item:livenessCompareInfo.getActionImages()){
                array.put(BitmapUtil.bitmapToBase64(item));
            }
            livenessRes.put("actionImages",array);
        }

        return livenessRes;
    }

    /**
     * Face login returns images only, with no scores.
     */
    public JSONObject faceLoginToFastJSONObject(LivenessCompareInfo livenessCompareInfo) throws JSONException{
        JSONObject loginRes = new JSONObject();

        loginRes.put("faceImage", BitmapUtil.bitmapToBase64(livenessCompareInfo.getFaceImage()));

        if(livenessCompareInfo.getActionImages()!=null && livenessCompareInfo.getActionImages().length>0){
            JSONArray array = new JSONArray();
            for(Bitmap item:livenessCompareInfo.getActionImages()){
                array.put(BitmapUtil.bitmapToBase64(item));
            }
            loginRes.put("actionImages",array);
        }

        return loginRes;
    }

    /**
     * Returns false, after reporting PRO_ERROR, when no current activity is available. Callers
     * must stop then, because mCommonParam has been created but has no context or keys set.
     */
    private boolean creatCommonParms(com.alibaba.fastjson.JSONObject options,boolean isDoLoin){
        String appKey = options.getString("appKey");
        String secretKey = options.getString("secretKey");
        String token = options.getString("token");
        String notifyUrl = options.getString("notifyUrl");
        String extensionInfo = options.getString("extensionInfo");
        String traceId = options.getString("traceId");
        boolean needUserGuideFlag;
        // An absent or empty needUserGuide option means true.
        if(TextUtils.isEmpty(options.getString("needUserGuide"))){
            needUserGuideFlag = true;
        }else{
            needUserGuideFlag = options.getBoolean("needUserGuide");
        }

        mCommonParam = new CommonParam();

        currentActivity = AppUtils.getCurrentActivity();

        if(currentActivity != null){
            mCommonParam.setContext(currentActivity);
            mCommonParam.setAppKey(appKey);
            mCommonParam.setSecretKey(secretKey);
            mCommonParam.setToken(token);
            mCommonParam.setTraceId(traceId);
            // Login ignores the notifyUrl, extensionInfo and needUserGuide options: the URL and
            // info are set empty and the guide is turned off.
            if(isDoLoin){
                mCommonParam.setNotifyUrl("");
                mCommonParam.setExtensionInfo("");
                mCommonParam.setNeedUserGuide(false);
            }else{
                mCommonParam.setNotifyUrl(notifyUrl);
                mCommonParam.setExtensionInfo(extensionInfo);
                mCommonParam.setNeedUserGuide(needUserGuideFlag);
            }
        }else{
            errorCallback(ErrorCode.PRO_ERROR.getCode(),ErrorCode.PRO_ERROR.getErrorDesp(),ErrorCode.PRO_ERROR.getErrorDetail(),"");
            return false;
        }
        return true;
    }

    /**
     * Always replaces mIdCardOperation. When no idCardOperation object is given, the
     * IDCardOperation defaults stand.
     */
    private void creatOcrEngine(com.alibaba.fastjson.JSONObject options){
        mIdCardOperation = new IDCardOperation();
        if (options.getJSONObject("idCardOperation") != null) {
            com.alibaba.fastjson.JSONObject idCardOperation = options.getJSONObject("idCardOperation");

            String modeTemp = idCardOperation.getString("mode");
            // Maps mode names to the IDCardOperation codes of the same name, case-insensitively. An
            // unrecognised name falls back to FRONT_RECOGNIZE_BACK_RECOGNIZE. The values mode,
            // displayInfo and modifyInfo are dereferenced directly, so idCardOperation is expected to
            // carry all three.
            if(modeTemp.equalsIgnoreCase("FRONT_RECOGNIZE")){
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE);
            }else if(modeTemp.equalsIgnoreCase("FRONT_RECOGNIZE_BACK_DETECT")){
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE_BACK_DETECT);
            }else if(modeTemp.equalsIgnoreCase("FRONT_RECOGNIZE_BACK_RECOGNIZE")){
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE);
            }else if(modeTemp.equalsIgnoreCase("BACK_RECOGNIZE")){
                mIdCardOperation.setMode(IDCardOperation.BACK_RECOGNIZE);
            }else{
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE);
            }

            // displayInfo is a comma-separated list of integers: "1,3" gives {1,3}, and duplicates
            // collapse in the set. A space or a non-digit makes parseInt throw, which the start
            // method reports as PRO_ERROR. An empty string leaves the default displayInfo.
            if (!idCardOperation.getString("displayInfo").isEmpty()) {
                String[] displayArray = idCardOperation.getString("displayInfo").split(",");
                Set<Integer> displaySet = new HashSet<>();
                for (String item : displayArray) {
                    displaySet.add(Integer.parseInt(item));
                }
                mIdCardOperation.setDisplayInfo(displaySet);
            }

            // Same format and failure behaviour as displayInfo.
            if (!idCardOperation.getString("modifyInfo").isEmpty()) {
                String[] modifyArray = idCardOperation.getString("modifyInfo").split(",");
                Set<Integer> modifySet = new HashSet<>();
                for (String item : modifyArray) {

                    modifySet.add(Integer.parseInt(item));
                }
                mIdCardOperation.setModifyInfo(modifySet);
            }
        }
    }

    /**
     * Always replaces mLivenessOperation. Options are read only from the nested livenessOperation
     * object, and each absent key keeps the LivenessOperation default.
     */
    private void creatLivenessEngine(com.alibaba.fastjson.JSONObject options,boolean isDaLogin){
        mLivenessOperation = new LivenessOperation();
        if (options.getJSONObject("livenessOperation") != null) {
            com.alibaba.fastjson.JSONObject livenessOperation = options.getJSONObject("livenessOperation");

            // A missing actionNum or 0 keeps the LivenessOperation default. Login runs store the
            // count with setLoginActionNum instead of setActionNum.
            if(livenessOperation.getIntValue("actionNum")!= 0){
                if(isDaLogin){
                    mLivenessOperation.setLoginActionNum(livenessOperation.getInteger("actionNum"));
                }else{
                    mLivenessOperation.setActionNum(livenessOperation.getInteger("actionNum"));
                }
            }

            // openSpeaker is set only when the option is present, so an absent key does not force
            // it off.
            if(!TextUtils.isEmpty(livenessOperation.getString("openSpeaker"))){
                mLivenessOperation.setOpenSpeaker(livenessOperation.getBoolean("openSpeaker"));
            }

            // A comma-separated list of integers, parsed like displayInfo: "2,4" gives {2,4}.
            if (!TextUtils.isEmpty(livenessOperation.getString("actions"))) {
                String[] actionArray = livenessOperation.getString("actions").split(",");
                Set<Integer> actionSet = new HashSet<>();
                for (String item : actionArray) {
                    actionSet.add(Integer.parseInt(item));
                }
                mLivenessOperation.setActions(actionSet);
            }
            // Action image saving is turned off whenever a livenessOperation object is given;
            // without one, the default stays.
            mLivenessOperation.setSaveActionImage(false);
        }
    }

    /**
     * Decodes with NO_WRAP, then lets BitmapFactory build the image. Malformed base64 makes
     * Base64.decode throw, and bytes that are not an image make decodeByteArray return null.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Success and failure both go through mSuccessCallBack, so JS tells them apart by the presence
     * of resultCode. resultDetail gets whatever the caller passes as detail: engine errors pass
     * their own detail, local failures pass ErrorCode.getErrorDetail().
     */
    protected void errorCallback(int code, String msg, String detail , String orderId) {
        com.alibaba.fastjson.JSONObject errorObj = new com.alibaba.fastjson.JSONObject();

        errorObj.put("resultCode",code);
        errorObj.put("resultMessage",msg);
        errorObj.put("resultDetail",detail);
        // Engine callbacks pass their own order id here; local setup failures and
        // notifyEngineError pass an empty one.
        errorObj.put("zqOrderId",orderId);

        mSuccessCallBack.invoke(errorObj);
    }
}
