/*
 * Exposes four JavaScript-callable identity flows to an APICloud page: ID-card OCR only, liveness
 * only, OCR plus liveness, and face login. It also has a version query. Each jsmethod_ entry point
 * clears the cached results, sets mMode, and builds CommonParam from the JS arguments, which also
 * stores the JS context. It then builds the ID-card and/or liveness options and hands them to an
 * engine with this module as the ZQEngineCallback. The engines report back through the notify*
 * callbacks. These cache the partial card results and use mMode to decide which callback sends the
 * single success JSON to JS. Every failure path goes through errorCallback, which answers the same
 * stored context with an error JSON.
 */
package com.belleria.faceu.sdk.inf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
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

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCloudAuthEngine extends UZModule implements ZQEngineCallback{

    /**
     * Results cached between callbacks of one flow. Each entry point sets them to null first so
     * data from an earlier call is never merged into a new reply.
     */
    private IDCardFrontInfo idCardFrontInfo = null;   //二代证正面信息
    private IDCardBackInfo idCardBackInfo = null;     //二代证反面信息
    private NewIDCardInFo mNewIDCardInfo = null;      //二代身份证信息新版
    private LivenessCompareInfo livenessCompareInfo = null; //活体采集信息


    /**
     * Rebuilt by creatOcrEngine on each OCR call. The front and back callbacks read its mode and
     * displayInfo to decide whether an OCR-only flow is finished.
     */
    private IDCardOperation mIdCardOperation;//二代证操作
    private LivenessOperation mLivenessOperation;         //活体参数

    private CommonParam mCommonParam;        //公共参数

    //1.仅二代证OCR、2.仅活体检测、3.SDK-OCR与活体合并、4.人脸登录---这四类与前端返回一一对应
    private int mMode;

    /**
     * Context of the most recent JS call. Every success and error reply from the callbacks goes
     * here, so starting a new flow redirects replies of any flow still pending.
     */
    private  UZModuleContext uzModuleContext;//模块内容

    private Activity currentActivity = null;//activity的上下文

    public ApiCloudAuthEngine(UZWebView webView) {
        super(webView);
    }

    /**
     * ocr+活体
     * @param moduleContext
     */
    public void jsmethod_startAuth(UZModuleContext moduleContext){
        // Must be set before the engine starts, because the callbacks branch on mMode to build the
        // reply.
        mMode = 3;
        this.idCardFrontInfo = null;
        this.idCardBackInfo = null;
        this.mNewIDCardInfo = null;
        this.livenessCompareInfo = null;
        // A false return means creatCommonParms has already sent a PRO_ERROR reply.
        boolean paramsReady = creatCommonParms(moduleContext,false);
        if(!paramsReady)return;
        AuthEngine mAuthEngine = new AuthEngine();
        try {
            creatOcrEngine(moduleContext);
            boolean ocrFirst = true;
            // The empty-string check tells an absent key apart from an explicit value. optBoolean
            // alone would return false for a missing key and silently turn OCR-first off.
            if(!moduleContext.optString("isOcrFirst").isEmpty()){
                ocrFirst = moduleContext.optBoolean("isOcrFirst");
            }//是否先进行OCR-----默认开启
            // Built before realAuth is read, so the branches below can set flags on the fresh
            // LivenessOperation.
            creatLivenessEngine(moduleContext, false);
            boolean realAuth = true;
            boolean isNeedFaceCompare = true;
            if (moduleContext.optJSONObject("livenessOperation") != null) {
                JSONObject optobj = moduleContext.optJSONObject("livenessOperation");
                if(!optobj.optString("realAuth").isEmpty()){
                    realAuth = optobj.optBoolean("realAuth");
                }
                if(!optobj.optString("isNeedFaceCompare").isEmpty()){
                    isNeedFaceCompare =  optobj.optBoolean("isNeedFaceCompare");
                }
            }//是否进行真人认证 /是否需要人脸比中

            // With realAuth false, face comparison is forced on whatever isNeedFaceCompare says.
            // Only with realAuth true does isNeedFaceCompare take effect.
            if(realAuth){
                mLivenessOperation.setNeedRealAuth(true);
                mLivenessOperation.setNeedFaceCompare(isNeedFaceCompare);//是否需要人脸比中是自由控制
                mAuthEngine.startAuth(mCommonParam, ocrFirst, mIdCardOperation, mLivenessOperation, this);
            }else{
                mLivenessOperation.setNeedRealAuth(false);
                mLivenessOperation.setNeedFaceCompare(true);//不需要真人认证，默认需要人脸比中
                mAuthEngine.startAuth(mCommonParam, ocrFirst, mIdCardOperation, mLivenessOperation, this);
            }
        } catch (Exception e) {
            // Reached, for example, when a displayInfo, modifyInfo or actions list holds a
            // non-integer. The order id is empty because none exists yet.
            errorCallback(
                    ErrorCode.PRO_ERROR.getCode(),
                    ErrorCode.PRO_ERROR.getErrorDesp(),
                    ErrorCode.PRO_ERROR.getErrorDetail(), "");
        }

    }
    /**
     * 仅活体
     * @param moduleContext
     */
    public void jsmethod_startLiveness(UZModuleContext moduleContext){
        mMode = 2;
        this.idCardFrontInfo = null;
        this.idCardBackInfo = null;
        this.mNewIDCardInfo = null;
        this.livenessCompareInfo = null;
        boolean paramsReady = creatCommonParms(moduleContext,false);
        if(!paramsReady)return;
        ApiCloudLivenessEngine engineLiveness = new ApiCloudLivenessEngine();
        try {
            creatLivenessEngine(moduleContext, false);
            // Compare settings are applied only when a livenessOperation object is passed;
            // otherwise LivenessOperation keeps its own defaults.
            if (moduleContext.optJSONObject("livenessOperation") != null) {
                JSONObject optobj = moduleContext.optJSONObject("livenessOperation");
                boolean isCompare = true;
                if(!optobj.optString("isCompare").isEmpty()) {
                    isCompare = optobj.optBoolean("isCompare");
                }
                mLivenessOperation.setCompare(isCompare);

                if(!optobj.optString("compareImage").isEmpty()){
                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // catch below turns into PRO_ERROR. Input that decodes but is not an image
                    // gives a null bitmap instead.
                    mLivenessOperation.setCompareImage(base64ToBitmap(optobj.optString("compareImage")));
                }
                // Stays IMAGE_TYPE_ID_FACE when the key is absent or holds any string other than the two
                // names below.
                int compareImageType = LivenessOperation.IMAGE_TYPE_ID_FACE;
                if(!optobj.optString("compareImageType").isEmpty()){
                    String type = optobj.optString("compareImageType");
                    if("IMAGE_TYPE_LIVE_FACE".equals(type)){
                        compareImageType = LivenessOperation.IMAGE_TYPE_LIVE_FACE;
                    }else if("IMAGE_TYPE_WATER_FACE".equals(type)){
                        compareImageType = LivenessOperation.IMAGE_TYPE_WATER_FACE;
                    }
                }
                mLivenessOperation.setCompareImageType(compareImageType);
            }
            // The liveness engine reports back via notifyLivenessCompareResult, which sends the
            // mode-2 reply.
            engineLiveness.startLiveness(mCommonParam, mLivenessOperation, this);
        } catch (Exception e) {
            errorCallback(
                    ErrorCode.PRO_ERROR.getCode(),
                    ErrorCode.PRO_ERROR.getErrorDesp(),
                    ErrorCode.PRO_ERROR.getErrorDetail(), "");
        }

    }
    /**
     * 仅Ocr
     * @param moduleContext
     */
    public void jsmethod_startOcr(UZModuleContext moduleContext){
        // OCR-only flow; the reply is sent by whichever card callback first meets its mode-1
        // condition.
        mMode = 1;
        this.idCardFrontInfo = null;
        this.idCardBackInfo = null;
        this.mNewIDCardInfo = null;
        this.livenessCompareInfo = null;
        boolean paramsReady = creatCommonParms(moduleContext,false);
        if(!paramsReady)return;
        ApiCloudOcrEngine engineOCR = new ApiCloudOcrEngine();
        try {
            creatOcrEngine(moduleContext);
            engineOCR.startOCR(mCommonParam, mIdCardOperation, this);
        } catch (Exception e) {
            errorCallback(
                    ErrorCode.PRO_ERROR.getCode(),
                    ErrorCode.PRO_ERROR.getErrorDesp(),
                    ErrorCode.PRO_ERROR.getErrorDetail(), "");
        }

    }

    /**
     * 动作活体-人脸登录
     * @param moduleContext
     */
    public void jsmethod_startLogin(UZModuleContext moduleContext){
        // Face login passes true so common params drop the notify URL, extension info and guide
        // page.
        mMode = 4;
        this.idCardFrontInfo = null;
        this.idCardBackInfo = null;
        this.mNewIDCardInfo = null;
        this.livenessCompareInfo = null;
        boolean paramsReady = creatCommonParms(moduleContext,true);
        if(!paramsReady)return;
        AuthEngine mLoginEngine = new AuthEngine();
        try {
            // With isLogin true the requested action count is stored with setLoginActionNum
            // instead of setActionNum.
            creatLivenessEngine(moduleContext, true);
            mLoginEngine.faceLogin(mCommonParam, mLivenessOperation, this);
        } catch (Exception e) {
            errorCallback(
                    ErrorCode.PRO_ERROR.getCode(),
                    ErrorCode.PRO_ERROR.getErrorDesp(),
                    ErrorCode.PRO_ERROR.getErrorDetail(), "");
        }

    }


    /**
     * 配置使用1：公共参数
     * @param moduleContext
     */
    private boolean creatCommonParms(UZModuleContext moduleContext,boolean isLogin) {
        // Stored before anything can fail, so the errorCallback below has a context to answer.
        uzModuleContext = moduleContext;
        String appKey = moduleContext.optString("appKey");// 开发者申请的key
        String secretKey = moduleContext.optString("secretKey");// 开发者申请的secret
        String token = moduleContext.optString("token");//用户数据数字签名
        String notifyUrl = moduleContext.optString("notifyUrl");//异步通知地址
        String extensionInfo = moduleContext.optString("extensionInfo");//异步扩展信息
        String traceId = moduleContext.optString("traceId");//开发者检索字段
        boolean needUserGuide = true;
        // Same absent-versus-false check as isOcrFirst: the guide page stays on unless the key is
        // present.
        if(!moduleContext.optString("needUserGuide").isEmpty()) {
            needUserGuide = moduleContext.optBoolean("needUserGuide");
        }//是否需要用户引导页

        mCommonParam=new CommonParam();
        // Null when no current activity is available; the flow then stops with PRO_ERROR because
        // the engines need it as their context.
        currentActivity = AppUtils.getCurrentActivity();
        if(currentActivity!=null) {
            mCommonParam.setContext(currentActivity);
            mCommonParam.setAppKey(appKey);
            mCommonParam.setSecretKey(secretKey);
            mCommonParam.setToken(token);
            mCommonParam.setTraceId(traceId);//用户自用对账查询字段
            // For login the JS values for notifyUrl, extensionInfo and needUserGuide are read but
            // ignored in favour of empty strings and false.
            if(isLogin){
                //动作活体不传引导页、回调参数
                mCommonParam.setNotifyUrl("");
                mCommonParam.setExtensionInfo("");
                mCommonParam.setNeedUserGuide(false);
            }else {
                mCommonParam.setNotifyUrl(notifyUrl);
                mCommonParam.setExtensionInfo(extensionInfo);
                mCommonParam.setNeedUserGuide(needUserGuide);
            }
            return true;
        }else {
            errorCallback(
                    ErrorCode.PRO_ERROR.getCode(),
                    ErrorCode.PRO_ERROR.getErrorDesp(),
                    ErrorCode.PRO_ERROR.getErrorDetail(), "");
            return false;
        }
    }

    /**
     * 配置使用2：扫描身份证参数
     * @param moduleContext
     */
    private void creatOcrEngine(UZModuleContext moduleContext) {
        // A new instance each call keeps the mode and info sets of a previous call from carrying
        // over. Without an idCardOperation object the defaults of IDCardOperation apply.
        mIdCardOperation=new IDCardOperation();
        if (moduleContext.optJSONObject("idCardOperation")!= null) {
            JSONObject optobj = moduleContext.optJSONObject("idCardOperation");
            // optString returns an empty string for a missing key, so the comparisons below never
            // see null and fall to the default branch.
            String modestr = optobj.optString("mode");
            // Mode names are matched case-insensitively. A missing or unknown name falls back to
            // FRONT_RECOGNIZE_BACK_RECOGNIZE.
            if(modestr.equalsIgnoreCase("FRONT_RECOGNIZE") ){//正面OCR
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE);
            }else if(modestr.equalsIgnoreCase("FRONT_RECOGNIZE_BACK_DETECT") ){//正面OCR + 反面检测
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE_BACK_DETECT);
            }else if(modestr.equalsIgnoreCase("FRONT_RECOGNIZE_BACK_RECOGNIZE") ){//正面OCR + 反面OCR
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE);
            }else if(modestr.equalsIgnoreCase("BACK_RECOGNIZE")){//反面OCR
                mIdCardOperation.setMode(IDCardOperation.BACK_RECOGNIZE);
            }else{
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE);
            }

            // Expects comma-separated integers with no spaces, e.g. "1,2,-1" gives {1, 2, -1} and
            // duplicates collapse. Any non-integer entry makes parseInt throw, and the caller's try
            // block answers JS with PRO_ERROR. A -1 entry lets the front and back callbacks finish
            // an OCR-only call.
            if (!optobj.optString("displayInfo").isEmpty()) {
                String displaystr = optobj.optString("displayInfo");//需要显示的信息项
                String []display = displaystr.split(",");
                Set<Integer> displayInfo = new HashSet<Integer>();
                for (String item : display) {
                    displayInfo.add(Integer.parseInt(item));
                }
                mIdCardOperation.setDisplayInfo(displayInfo);
            }

            // Same format and failure rules as displayInfo: comma-separated integers, no spaces,
            // duplicates merged.
            if (!optobj.optString("modifyInfo").isEmpty()) {
                String modifystr = optobj.optString("modifyInfo");//需要返回的信息项
                String []modify = modifystr.split(",");
                Set<Integer> modifyInfo = new HashSet<Integer>();
                for (String item : modify) {
                    modifyInfo.add(Integer.parseInt(item));
                }
                mIdCardOperation.setModifyInfo(modifyInfo);
            }
        }
    }

    /**
     * 配置使用3：活体检测参数
     * @param moduleContext
     */
    private void creatLivenessEngine(UZModuleContext moduleContext,boolean isLogin) {
        // Always replaced, so callers can read mLivenessOperation right after this returns.
        mLivenessOperation=new LivenessOperation();
        if (moduleContext.optJSONObject("livenessOperation")!= null) {
            JSONObject optobj = moduleContext.optJSONObject("livenessOperation");
            // optInt gives 0 for a missing or non-numeric value, so 0 leaves the default action
            // count in place.
            if(optobj.optInt("actionNum")!=0){
                if(isLogin){
                    mLivenessOperation.setLoginActionNum(optobj.optInt("actionNum"));//活体动作数
                }else{
                    mLivenessOperation.setActionNum(optobj.optInt("actionNum"));//活体动作数
                }
            }
            // Parsed like displayInfo. For example, "1,3" gives {1, 3}, while "1, 3" throws on "
            // 3" and ends the flow with PRO_ERROR.
            if(!optobj.optString("actions").isEmpty()) {
                String actionsstr = optobj.optString("actions");
                String []actions= actionsstr.split(",");
                Set<Integer> randomActions = new HashSet<Integer>();
                for (String item : actions) {
                    randomActions.add(Integer.parseInt(item));
                }
                mLivenessOperation.setActions(randomActions);
            }

            // Applied only when a livenessOperation object was passed; otherwise the
            // LivenessOperation default stands.
            mLivenessOperation.setSaveActionImage(false);//不保存动作图
        }
    }

    //base64转bitmap
    public static Bitmap base64ToBitmap(String base64Data) {
        // NO_WRAP expects one unbroken base64 string. decodeByteArray returns null when the bytes
        // are not a decodable image.
        byte[] bytes = Base64.decode(base64Data, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    public void notifyEngineError(int resultCode,String resultMessage,
                                  String resultDetail) {
        // Engine-level errors carry no order id, so an empty one is sent.
        errorCallback(resultCode, resultMessage,
                resultDetail,"");
    }

    @Override
    public void notifyIDCardFrontResult(int resultCode,String resultMessage,
                                              String resultDetail,String zqOrderId,IDCardFrontInfo info) {
        // Caches the front info on success. It replies at once only for an OCR-only front-side
        // call whose displayInfo contains INFO_NONE; otherwise it waits for a later callback to
        // send the combined result.
        if (resultCode == ErrorCode.SUCCESS.getCode()) {
            this.idCardFrontInfo = info;
            //仅OCR，且只做正面识别
            if(mMode == 1 && mIdCardOperation.getMode() == IDCardOperation.FRONT_RECOGNIZE && this.mIdCardOperation.getDisplayInfo().contains(IDCardOperation.INFO_NONE)) {
                JSONObject result = new JSONObject();
                try {
                    result.put("zqOrderId",zqOrderId);
                    if(this.idCardFrontInfo != null) {
                        result.put("idCardFrontInfo", this.idCardFrontInfo.toJSONObject());
                        // The bitmap is released after serialising, since the cached object is not
                        // used again in this reply.
                        this.idCardFrontInfo.recycleBitmap();
                    }
                    uzModuleContext.success(result, true);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }else {
            // Any non-success code from a card step ends the flow with an error reply that carries
            // the order id.
            errorCallback(resultCode, resultMessage,resultDetail,zqOrderId);
        }
    }

    @Override
    public void notifyIDCardBackResult(int resultCode, String resultMessage,
                                             String resultDetail, String zqOrderId,IDCardBackInfo info) {
        if (resultCode == ErrorCode.SUCCESS.getCode()) {
            this.idCardBackInfo = info;
            //仅OCR
            if(mMode == 1 && this.mIdCardOperation.getDisplayInfo().contains(IDCardOperation.INFO_NONE)) {
                JSONObject result = new JSONObject();
                try {
                    result.put("zqOrderId",zqOrderId);
                    // Front info is null when only the back side was requested, so the key is left
                    // out of the reply.
                    if(idCardFrontInfo != null) {
                        result.put("idCardFrontInfo", idCardFrontInfo.toJSONObject());
                        idCardFrontInfo.recycleBitmap();
                    }
                    if(this.idCardBackInfo != null) {
                        result.put("idCardBackInfo", this.idCardBackInfo.toJSONObject());
                        this.idCardBackInfo.recycleBitmap();
                    }
                    uzModuleContext.success(result, true);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }else {
            errorCallback(resultCode, resultMessage,resultDetail,zqOrderId);
        }
    }

    @Override
    public void notifyIDCardModifyResult(int resultCode, String resultMessage,
                                              String resultDetail, String zqOrderId, NewIDCardInFo info) {
        // In mode 1 this callback always replies, with no displayInfo check. In mode 3 it only
        // caches the info for the liveness callback to include.
        if (resultCode == ErrorCode.SUCCESS.getCode()) {
            this.mNewIDCardInfo = info;

            if (mMode == 1) {//仅OCR
                JSONObject result = new JSONObject();
                try {
                    result.put("zqOrderId",zqOrderId);
                    if(idCardFrontInfo != null) {
                        result.put("idCardFrontInfo", idCardFrontInfo.toJSONObject());
                        idCardFrontInfo.recycleBitmap();
                    }
                    if(idCardBackInfo != null) {
                        result.put("idCardBackInfo", idCardBackInfo.toJSONObject());
                        idCardBackInfo.recycleBitmap();
                    }
                    if (this.mNewIDCardInfo != null) {
                        result.put("newIDCardInfo", this.mNewIDCardInfo.toJSONObject());
                    }
                    uzModuleContext.success(result, true);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }else {
            errorCallback(resultCode, resultMessage,resultDetail,zqOrderId);
        }
    }


    /**
     * 活体比对结果，按当前模式组装返回数据
     * @param resultCode
     * @param resultMessage
     * @param resultDetail
     * @param zqOrderId
     * @param info
     */
    @Override
    public void notifyLivenessCompareResult(int resultCode, String resultMessage,
                                              String resultDetail, String zqOrderId,
                                            LivenessCompareInfo info) {
        if (resultCode == ErrorCode.SUCCESS.getCode()) {
            // OCR plus liveness: merges every cached card result with the liveness data into one
            // reply.
            if(mMode == 3) {//OCR + 活体
                JSONObject result = new JSONObject();
                try {
                    result.put("zqOrderId",zqOrderId);
                    if(idCardFrontInfo != null) {
                        result.put("idCardFrontInfo", idCardFrontInfo.toJSONObject());
                        idCardFrontInfo.recycleBitmap();
                    }
                    if(idCardBackInfo != null) {
                        result.put("idCardBackInfo", idCardBackInfo.toJSONObject());
                        idCardBackInfo.recycleBitmap();
                    }
                    if (mNewIDCardInfo != null) {
                        result.put("newIDCardInfo", mNewIDCardInfo.toJSONObject());
                    }
                    // The three modes serialise the same LivenessCompareInfo with different
                    // methods: authToJSONObject here, faceLoginJSONObject for login,
                    // livenessToJSONObject otherwise.
                    result.put("livenessCompareInfo", info.authToJSONObject());
                    info.recycleBitmap();
                    uzModuleContext.success(result, true);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else if (mMode == 4){//登录
                JSONObject result = new JSONObject();
                try {
                    result.put("zqOrderId",zqOrderId);
                    result.put("livenessCompareInfo", info.faceLoginJSONObject());
                    info.recycleBitmap();
                    uzModuleContext.success(result, true);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else{//仅活体检测
                JSONObject result = new JSONObject();
                try {
                    result.put("zqOrderId",zqOrderId);
                    result.put("livenessCompareInfo", info.livenessToJSONObject());
                    info.recycleBitmap();
                    uzModuleContext.success(result, true);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

        }else {
            errorCallback(resultCode, resultMessage,resultDetail,zqOrderId);
        }
    }


    /**
     * Builds {resultCode, resultMessage, resultDetail, zqOrderId} and sends it through the stored
     * context's error channel. If a put fails, the partly filled object is still sent.
     */
    protected void errorCallback(int resultCode, String resultMessage,
                                 String resultDetail, String zqOrderId) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode",resultCode);
            result.put("resultMessage",resultMessage);
            result.put("resultDetail",resultDetail);
            result.put("zqOrderId",zqOrderId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        uzModuleContext.error(null, result, true);
    }


    /**
     * 版本检测
     * @param moduleContext
     */
    public void jsmethod_getVersion(UZModuleContext moduleContext){
        JSONObject result = new JSONObject();
        try {
            // Answers on the context passed in, not the stored one, so it does not disturb a
            // running flow.
            result.put("version", "v4.1-20190521.001");
            moduleContext.success(result, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //模块释放时调用
    protected void onClean(){
        // Drops the stored context when the module is cleaned up.
        if(uzModuleContext!=null) {
            uzModuleContext = null;
        }
    }

}
