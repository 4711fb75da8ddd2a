/*
 * Configures a liveness session. It holds the allowed face actions and how many to require for
 * normal and login runs. It also holds the speaker prompt, flags for face comparison, real-person
 * verification and saving action images, and an optional comparison bitmap with its type. Setters
 * store values unchecked, while static methods validate an action count against an action set and
 * a compare image against its type, throwing ParamInvalidException. Action sets come from add
 * calls, setActions, or defaults built on demand by getActions and getLoginActions, the login
 * defaults lacking ACTION_SWING_HEAD.
 */
package com.belleria.faceu.sdk.common.inf;

import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.inf.exception.ParamInvalidException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 活体检测及比对的操作类
 */

public class LivenessOperation {
    //可选活体动作-眨眼
    public final static int ACTION_BLINK = 0;

    //可选活体动作-微笑
    public final static int ACTION_SMILE = 1;

    //可选活体动作-向左转头
    public final static int ACTION_FACE_TO_LEFT = 2;

    //可选活体动作-向右转头
    public final static int ACTION_FACE_TO_RIGHT = 3;

    //可选活体动作-摇头
    public final static int ACTION_SWING_HEAD = 6;

    //用于活体比对的图片类型：HTTP比对使用现场采集的脸部图片
    public final static int IMAGE_TYPE_LIVE_FACE = 1;

    //用于活体比对的图片类型：HTTP比对使用身份证的头象图片
    public final static int IMAGE_TYPE_ID_FACE = 2;

    //用于活体比对的图片类型：HTTP比对使用水印照片的头象图片
    public final static int IMAGE_TYPE_WATER_FACE = IMAGE_TYPE_ID_FACE + IMAGE_TYPE_LIVE_FACE;


    /**
     * Upper bound shared by every action check; counts must lie in 1..3.
     */
    final static int MAX_ACTION_NUM = 3;

    /**
     * Codes 4 and 5 are absent, so membership rather than a range test decides; matching uses
     * Integer.equals.
     */
    final static Integer[] ACTION_COLLECTION = {new Integer(ACTION_BLINK), new Integer(ACTION_SMILE), new Integer(ACTION_FACE_TO_LEFT), new Integer(ACTION_FACE_TO_RIGHT), new Integer(ACTION_SWING_HEAD)};

    /**
     * The same list without ACTION_SWING_HEAD (6).
     */
    final static Integer[] LOGIN_ACTION_COLLECTION = {new Integer(ACTION_BLINK), new Integer(ACTION_SMILE), new Integer(ACTION_FACE_TO_LEFT), new Integer(ACTION_FACE_TO_RIGHT)};

    private boolean needFaceCompare = true;//是否需要比对人脸照片

    private boolean needRealAuth = true;//是否需要实人认证

    /**
     * Default 3 equals MAX_ACTION_NUM and fits the five default actions.
     */
    private int actionNum = MAX_ACTION_NUM;//活体检测动作个数

    private boolean openSpeaker = true;//是否开启语音提示

    private int loginActionNum = 1;//免密登陆 活体检测动作个数

    private boolean isCompare = false;//是否需要比对，默认为false
    private Bitmap compareImage = null;//比对时的图片
    /**
     * Default 1; types 1 to 3 pass checkCompareImageValid.
     */
    private int compareImageType = IMAGE_TYPE_LIVE_FACE;//比对时的图片类型

    private boolean saveActionImage = false;//是否需要保存动作images
    /**
     * Left empty, getActions and getLoginActions each hand out their own default set and keep
     * this one empty, so the regular defaults (with ACTION_SWING_HEAD, which the login checks
     * reject) never reach login.
     */
    Set<Integer> actions = new HashSet<Integer>();//可选动作集合

    public static void checkActionValid(int actionNum, Set<Integer> actions) throws ParamInvalidException {
        if ( actions == null)
            throw new ParamInvalidException("没有设置可用动作集合");

        // The count is tested first, so 0, negatives and 4 or more fail before the set is
        // examined.
        if ( actionNum < 1 || actionNum > MAX_ACTION_NUM)
            throw new ParamInvalidException("不支持的liveness动作数量:" + actionNum);

        // Because a set holds no duplicates, this guarantees enough distinct actions; e.g.
        // actionNum 3 with {ACTION_BLINK, ACTION_SMILE} reports 3 against 2, and an empty set
        // fails for every count.
        if ( actionNum > actions.size())
            throw new ParamInvalidException(String.format("liveness动作数量<%s>超出动作集合数<%s>", actionNum, actions.size()));

        // Every element must be known; {0, 4} fails on 4 even with actionNum 1.
        for ( Integer action : actions) {
            if ( Arrays.asList(ACTION_COLLECTION).contains(action) == false) {
                throw new ParamInvalidException("不支持的指定动作:" + action.intValue());
            }
        }

        return;
    }

    /**
     * Same rules as checkActionValid but against LOGIN_ACTION_COLLECTION, so any set containing
     * ACTION_SWING_HEAD fails.
     */
    public static void checkLoginActionValid(int actionNum, Set<Integer> actions) throws ParamInvalidException {
        if ( actions == null)
            throw new ParamInvalidException("没有设置可用动作集合");

        if ( actionNum < 1 || actionNum > MAX_ACTION_NUM)
            throw new ParamInvalidException("不支持的liveness动作数量:" + actionNum);

        if ( actionNum > actions.size())
            throw new ParamInvalidException(String.format("liveness动作数量<%s>超出动作集合数<%s>", actionNum, actions.size()));

        for ( Integer action : actions) {
            if ( Arrays.asList(LOGIN_ACTION_COLLECTION).contains(action) == false) {
                throw new ParamInvalidException("不支持的指定动作:" + action.intValue());
            }
        }

        return;
    }

    /**
     * Same rules as checkActionValid, with English messages.
     */
    public static void checkInternationActionValid(int actionNum, Set<Integer> actions) throws ParamInvalidException {
        if ( actions == null)
            throw new ParamInvalidException("actions is null");

        if ( actionNum < 1 || actionNum > MAX_ACTION_NUM)
            throw new ParamInvalidException("unsupported number of liveness actions:" + actionNum);

        if ( actionNum > actions.size())
            throw new ParamInvalidException(String.format("number of liveness actions <%s> exceed expectation <%s>", actionNum, actions.size()));

        for ( Integer action : actions) {
            if ( Arrays.asList(ACTION_COLLECTION).contains(action) == false) {
                throw new ParamInvalidException("unsupported liveness action:" + action.intValue());
            }
        }

        return;
    }

    /**
     * Same rules as checkLoginActionValid, with English messages.
     */
    public static void checkInternationLoginActionValid(int actionNum, Set<Integer> actions) throws ParamInvalidException {
        if ( actions == null)
            throw new ParamInvalidException("actions is null");

        if ( actionNum < 1 || actionNum > MAX_ACTION_NUM)
            throw new ParamInvalidException("unsupported number of liveness actions:" + actionNum);

        if ( actionNum > actions.size())
            throw new ParamInvalidException(String.format("number of liveness actions <%s> exceed expectation <%s>", actionNum, actions.size()));

        for ( Integer action : actions) {
            if ( Arrays.asList(LOGIN_ACTION_COLLECTION).contains(action) == false) {
                throw new ParamInvalidException("unsupported liveness action:" + action.intValue());
            }
        }

        return;
    }

    public static void checkCompareImageValid(Bitmap bitmap,int type) throws ParamInvalidException{
        if(null == bitmap){
                throw new ParamInvalidException("比对的图像为空");
        }
        // Accepts 1 to 3 inclusive: IMAGE_TYPE_LIVE_FACE, IMAGE_TYPE_ID_FACE and
        // IMAGE_TYPE_WATER_FACE (1 + 2).
        if(type < IMAGE_TYPE_LIVE_FACE || type > IMAGE_TYPE_WATER_FACE){
            throw new ParamInvalidException("比对的图像类型错误:" + type);
        }
    }

    public static void checkInternationCompareImageValid(Bitmap bitmap) throws ParamInvalidException {
        // Tests null only; the image type is not examined.
        if(null == bitmap){
            throw new ParamInvalidException("compare image is null");
        }
    }

    /**
     * 是否开启语音
     * @return
     */
    public boolean isOpenSpeaker() {
        return openSpeaker;
    }

    /**
     * 设置是否开启语音
     * @param openSpeaker
     */
    public void setOpenSpeaker(boolean openSpeaker) {
        this.openSpeaker = openSpeaker;
    }

    /**
     * 比对过程中是否需要人脸比对功能
     * @return
     */
    public boolean isNeedFaceCompare() {
        return needFaceCompare;
    }

    /**
     * 设置比对过程中是否需要人脸比对功能
     * @param needFaceCompare
     */
    public void setNeedFaceCompare(boolean needFaceCompare) {
        this.needFaceCompare = needFaceCompare;
    }

    /**
     * 比对过程中是否需要实人认证功能
     * @return
     */
    public boolean isNeedRealAuth() {
        return needRealAuth;
    }

    /**
     * 设置比对过程中是否需要实人认证功能
     * @param needRealAuth
     */
    public void setNeedRealAuth(boolean needRealAuth) {
        this.needRealAuth = needRealAuth;
    }

    /**
     * 免密登陆 活体检测动作个数
     * @return
     */
    public int getLoginActionNum() {
        return loginActionNum;
    }

    /**
     * 设置免密登陆 活体检测动作个数
     * @param loginActionNum
     */
    public void setLoginActionNum(int loginActionNum) {
        this.loginActionNum = loginActionNum;
    }

    /**
     * 是否需要保存动作图片
     * @return
     */
    public boolean isSaveActionImage() {
        return saveActionImage;
    }

    /**
     * 设置是否需要保存动作图片
     * @param saveActionImage
     */
    public void setSaveActionImage(boolean saveActionImage) {
        this.saveActionImage = saveActionImage;
    }

    /**
     * 是否开启图片比对
     * @return
     */
    public boolean isCompare() {
        return isCompare;
    }

    /**
     * 设置是否开启图片比对功能
     * @param compare
     */
    public void setCompare(boolean compare) {
        isCompare = compare;
    }

    /*** 获取比对的图片 */
    public Bitmap getCompareImage() {
        return compareImage;
    }

    /** 设置比对的图片*/
    public void setCompareImage(Bitmap compareImage) {
        this.compareImage = compareImage;
    }

    /*** 获取比对的图片类型 */
    public int getCompareImageType() {
        return compareImageType;
    }

    /*** 设置比对的图片类型 */
    public void setCompareImageType(int compareImageType) {
        this.compareImageType = compareImageType;
    }

    /** 添加眨眼动作*/
    public void addBlink() {
        // Each add writes into the current set; HashSet ignores repeats, and once any action is
        // present both getters return this set instead of defaults.
        actions.add(Integer.valueOf(ACTION_BLINK));
    }

    /** 添加微笑动作*/
    public void addSmile() {
        actions.add(Integer.valueOf(ACTION_SMILE));
    }

    /** 添加摇头动作*/
    public void addSwingHead(){
        actions.add(Integer.valueOf(ACTION_SWING_HEAD));
    }

    /** 添加向左转头动作*/
    public void addFaceToLeft() {
        actions.add(Integer.valueOf(ACTION_FACE_TO_LEFT));
    }

    /** 添加向右转头动作*/
    public void addFaceToRight() {
        actions.add(Integer.valueOf(ACTION_FACE_TO_RIGHT));
    }

    /** 设置动作集合*/
    public void setActions(Set<Integer> actions) {
        // Stored by reference, so later add calls write into the caller's set.
        this.actions = actions;
    }

    /** 获取动作集合*/
    public Set<Integer> getActions() {
        // With nothing configured, all five actions are built, handed out and actions reset to a
        // new empty set, so every such call yields a fresh set whose edits change nothing here.
        // Example: no adds gives {0, 1, 2, 3, 6}; after addBlink() the stored set {0} itself is
        // returned.
        if ( actions.size() == 0) {
            addSwingHead();
            addFaceToRight();
            addBlink();
            addFaceToLeft();
            addSmile();
            Set<Integer> defaults = actions;
            actions = new HashSet<Integer>();
            return defaults;
        }
        return actions;
    }

    /**
     * Default here is {0, 1, 2, 3}; a set filled by add calls or setActions is returned as is,
     * including 6 if addSwingHead was called, which checkLoginActionValid then rejects.
     */
    public Set<Integer> getLoginActions(){
        if ( actions.size() == 0) {
            addFaceToRight();
            addBlink();
            addFaceToLeft();
            addSmile();
            Set<Integer> defaults = actions;
            actions = new HashSet<Integer>();
            return defaults;
        }
        return actions;
    }

    /** 获取活体动作次数*/
    public int getActionNum() {
        return actionNum;
    }

    /** 设置活体动作次数*/
    public void setActionNum(int actionNum) {
        // Any int is stored; passing it with the action set to checkActionValid enforces 1..3 and
        // the set-size limit.
        this.actionNum = actionNum;
    }
}
