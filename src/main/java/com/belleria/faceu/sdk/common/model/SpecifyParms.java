/*
 * Serializable bag of launch settings passed between screens: credentials, order id, flow
 * switches, which ID fields to show or allow editing, liveness and compare options, and the
 * international country and card type. It has no logic. Unset values read as Java defaults (false,
 * 0 or null), and sets are kept by reference.
 */
package com.belleria.faceu.sdk.common.model;

import java.io.Serializable;
import java.util.Set;

/**
 * 启动参数：引擎在鉴权成功后填好，以 "specify_parms" 放进 Bundle 在各界面之间传递。
 */
public class SpecifyParms implements Serializable {

    /**
     * These strings stay null until the engine sets them; nothing here checks them, so every
     * reader must handle null.
     */
    private String appKey;
    private String secretKey;
    private String token;
    private String notifyUrl;
    private String zqOrderId;
    /**
     * Boolean switches default to false, so any flag the engine never sets reads as off on every
     * screen.
     */
    private boolean auth;
    private boolean ocr_first;
    private boolean login;
    private boolean needUserGuide;
    private boolean ocr_text_display;
    /**
     * Stored by reference, not copied, so later changes to the caller's set show up here. Set
     * itself is not Serializable, so the instance passed in must be a serializable implementation
     * such as HashSet; otherwise serializing this object fails with NotSerializableException.
     */
    private Set<Integer> displayInfo;
    /**
     * Follows the same reference and serialization rules as displayInfo.
     */
    private Set<Integer> modifyInfo;
    /** 身份证操作模式（1、3、16、48、17、19、51） */
    private int idCardOperation;
    /** 重新拍摄时的模式：3 正面，48 反面 */
    private int newIdCardOperation;
    /** 1 表示从信息页返回重拍 */
    private int idCardOperationType;
    /** 已重拍次数 */
    private int ocrRetryTimes;
    /**
     * Parallels LivenessParam by name, but actions is a Set, so each action appears at most once
     * and the order depends on the Set implementation passed in. actionNum reads 0 until it is
     * set.
     */
    private int actionNum;
    private Set<Integer> actions;
    private boolean mySaveActionImage;
    private boolean openSpeaker;
    private boolean needFaceCompare;
    private boolean realAuth;
    private boolean compare;
    /** 比对图片类型，作为 face_image_type 上送 */
    private int compareImageType;
    /** 1 表示返回人脸特征 */
    private int returnFeature;
    /**
     * Plain strings with no format check here; they stay null unless the engine sets them.
     */
    private String id_no;
    private String name;
    /** 国际版国家：1 印尼，2 越南，3 菲律宾 */
    private int internationType;
    /** 国际版证件类型（越南 CMND/CCCD，菲律宾 UMID/SSS） */
    private String cardType;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getZqOrderId() {
        return zqOrderId;
    }

    public void setZqOrderId(String zqOrderId) {
        this.zqOrderId = zqOrderId;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public boolean isOcr_first() {
        return ocr_first;
    }

    public void setOcr_first(boolean ocr_first) {
        this.ocr_first = ocr_first;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isNeedUserGuide() {
        return needUserGuide;
    }

    public void setNeedUserGuide(boolean needUserGuide) {
        this.needUserGuide = needUserGuide;
    }

    public boolean isOcr_text_display() {
        return ocr_text_display;
    }

    public void setOcr_text_display(boolean ocr_text_display) {
        this.ocr_text_display = ocr_text_display;
    }

    public Set<Integer> getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(Set<Integer> displayInfo) {
        this.displayInfo = displayInfo;
    }

    public Set<Integer> getModifyInfo() {
        return modifyInfo;
    }

    public void setModifyInfo(Set<Integer> modifyInfo) {
        this.modifyInfo = modifyInfo;
    }

    public int getIdCardOperation() {
        return idCardOperation;
    }

    public void setIdCardOperation(int idCardOperation) {
        this.idCardOperation = idCardOperation;
    }

    public int getNewIdCardOperation() {
        return newIdCardOperation;
    }

    public void setNewIdCardOperation(int newIdCardOperation) {
        this.newIdCardOperation = newIdCardOperation;
    }

    public int getIdCardOperationType() {
        return idCardOperationType;
    }

    public void setIdCardOperationType(int idCardOperationType) {
        this.idCardOperationType = idCardOperationType;
    }

    public int getOcrRetryTimes() {
        return ocrRetryTimes;
    }

    public void setOcrRetryTimes(int ocrRetryTimes) {
        this.ocrRetryTimes = ocrRetryTimes;
    }

    public int getActionNum() {
        return actionNum;
    }

    public void setActionNum(int actionNum) {
        this.actionNum = actionNum;
    }

    public Set<Integer> getActions() {
        return actions;
    }

    public void setActions(Set<Integer> actions) {
        this.actions = actions;
    }

    public boolean isMySaveActionImage() {
        return mySaveActionImage;
    }

    public void setMySaveActionImage(boolean mySaveActionImage) {
        this.mySaveActionImage = mySaveActionImage;
    }

    public boolean isOpenSpeaker() {
        return openSpeaker;
    }

    public void setOpenSpeaker(boolean openSpeaker) {
        this.openSpeaker = openSpeaker;
    }

    public boolean isNeedFaceCompare() {
        return needFaceCompare;
    }

    public void setNeedFaceCompare(boolean needFaceCompare) {
        this.needFaceCompare = needFaceCompare;
    }

    public boolean isRealAuth() {
        return realAuth;
    }

    public void setRealAuth(boolean realAuth) {
        this.realAuth = realAuth;
    }

    public boolean isCompare() {
        return compare;
    }

    public void setCompare(boolean compare) {
        this.compare = compare;
    }

    public int getCompareImageType() {
        return compareImageType;
    }

    public void setCompareImageType(int compareImageType) {
        this.compareImageType = compareImageType;
    }

    public int getReturnFeature() {
        return returnFeature;
    }

    public void setReturnFeature(int returnFeature) {
        this.returnFeature = returnFeature;
    }

    public String getId_no() {
        return id_no;
    }

    public void setId_no(String id_no) {
        this.id_no = id_no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getInternationType() {
        return internationType;
    }

    public void setInternationType(int internationType) {
        this.internationType = internationType;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
