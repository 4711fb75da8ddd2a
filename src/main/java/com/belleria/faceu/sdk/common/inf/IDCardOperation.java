/*
 * Describes an ID card scan as an int mode plus two sets of field codes: one for the result page
 * and one for fields open to manual editing. The mode's low nibble is the front side and its high
 * nibble the back. In each nibble, bit 0 means the side is scanned and bit 1 means it is also
 * recognized, so FRONT_RECOGNIZE is 0x03 and FRONT_RECOGNIZE_BACK_DETECT is 0x13. Instance setters
 * store values unchecked, and static methods validate a mode against one accepted subset and the
 * two sets against each other, throwing ParamInvalidException. The modify check reads the display
 * set, so settle both before validating.
 */
package com.belleria.faceu.sdk.common.inf;

import com.belleria.faceu.sdk.common.inf.exception.ParamInvalidException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 身份证识别及结果展示的操作类
 */

public class IDCardOperation {
    //检测模式
    //仅检测表面
    public final static int FRONT_DETECT = 0x0001;
    //只识别表面
    public final static int FRONT_RECOGNIZE = 0x0003;
    //检测表面，检测反面
    public final static int FRONT_DETECT_BACK_DETECT = FRONT_DETECT | (FRONT_DETECT << 4) ;
    //识别表面，检测反面
    public final static int FRONT_RECOGNIZE_BACK_DETECT = FRONT_RECOGNIZE | (FRONT_DETECT << 4) ;
    //识别表面，识别反面
    public final static int FRONT_RECOGNIZE_BACK_RECOGNIZE = FRONT_RECOGNIZE | (FRONT_RECOGNIZE << 4) ;
    //仅检测反面
    public final static int BACK_DETECT = FRONT_DETECT << 4;//0x0010;
    //仅识别反面
    public final static int BACK_RECOGNIZE = FRONT_RECOGNIZE << 4;//0x0030;
    //检测模式掩码
    public static final int FRONT_RECOGNIZE_MASK = 0x0002;//掩码，0=detect,1=recognize
    /**
     * The masks test one side's recognize bit; e.g. 0x33 & 0x20 is 0x20, so the back is
     * recognized, while 0x13 & 0x20 is 0, so the back is only detected.
     */
    public static final int BACK_RECOGNIZE_MASK = FRONT_RECOGNIZE_MASK << 4;//掩码，0=detect,1=recognize


    //显示信息无
    public final static int INFO_NONE = -1;
    //显示信息编号（身份证面部）
    public final static int INFO_FACEIMAGE = 0;
    //显示信息编号（姓名）
    public final static int INFO_NAME = 1;
    //显示信息编号（身份证号）
    public final static int INFO_IDNO = 2;
    //显示信息编号（性别）
    public final static int INFO_GENDER = 3;
    //显示信息编号（民族）
    public final static int INFO_RACE = 4;
    //显示信息编号（生日）
    public final static int INFO_BIRTH = 5;
    //显示信息编号（地址）
    public final static int INFO_ADDRESS = 6;
    //显示信息编号（签发机关）
    public final static int INFO_ISSUEDBY = 7;
    //显示信息编号（有效期限）
    public final static int INFO_VALIDDATE = 8;


    /**
     * Field codes accepted by both set checks; it includes INFO_NONE, so -1 passes the membership
     * test, and matching uses Integer.equals, so any Integer of equal value counts.
     */
    static final Integer[] DISPLAYINFO_COLLECTION = {new Integer(INFO_NONE), new Integer(INFO_FACEIMAGE), new Integer(INFO_NAME), new Integer(INFO_IDNO), new Integer(INFO_GENDER), new Integer(INFO_RACE), new Integer(INFO_BIRTH), new Integer(INFO_ADDRESS), new Integer(INFO_ISSUEDBY), new Integer(INFO_VALIDDATE)};

    /**
     * Default 0x33 recognizes both sides.
     */
    private int mode = FRONT_RECOGNIZE_BACK_RECOGNIZE;

    /**
     * Starts empty so getModifyInfo can supply its default on first read.
     */
    private Set<Integer> modifyInfo = new HashSet<Integer>();

    private Set<Integer> displayInfo = new HashSet<Integer>();

    /**
     * 检查模式值
     * @param mode
     * @throws ParamInvalidException
     */
    public static void checkValid(int mode) throws ParamInvalidException {
        // Accepts exactly the seven mode constants; 0, the masks 0x02 and 0x20 and any other int
        // are rejected.
        if ( mode != FRONT_DETECT && mode != FRONT_RECOGNIZE && mode != BACK_DETECT
                && mode != BACK_RECOGNIZE && mode != FRONT_DETECT_BACK_DETECT
                && mode != FRONT_RECOGNIZE_BACK_DETECT && mode != FRONT_RECOGNIZE_BACK_RECOGNIZE ) {
            throw new ParamInvalidException("不支持的ocr操作模式:" + mode);
        }
    }

    /**
     * 检查模式值
     * @param mode
     * @throws ParamInvalidException
     */
    public static void checkValid5(int mode) throws ParamInvalidException {
        // Like checkValid without the two front-detect-only modes 0x01 and 0x11, leaving five.
        if ( mode != FRONT_RECOGNIZE && mode != FRONT_RECOGNIZE_BACK_DETECT && mode != FRONT_RECOGNIZE_BACK_RECOGNIZE
                && mode != BACK_DETECT && mode != BACK_RECOGNIZE) {
            throw new ParamInvalidException("不支持的ocr操作模式:" + mode);
        }
    }

    /**
     * 检查模式值 （ApiCloud支持模式）
     * @param mode
     * @throws ParamInvalidException
     */
    public static void checkValidApiCloud(int mode) throws ParamInvalidException {
        // Four modes: front recognized with any back option, or BACK_RECOGNIZE alone; unlike
        // checkValid5, BACK_DETECT (0x10) fails here.
        if ( mode != FRONT_RECOGNIZE && mode != FRONT_RECOGNIZE_BACK_DETECT
                && mode != FRONT_RECOGNIZE_BACK_RECOGNIZE && mode != BACK_RECOGNIZE) {
            throw new ParamInvalidException("不支持的ocr操作模式:" + mode);
        }
    }

    /**
     * 检查模式值 （可用于实人认证模式）
     * @param mode
     * @throws ParamInvalidException
     */
    public static void checkValidForAuth(int mode) throws ParamInvalidException {
        // Only the three modes that recognize the front pass.
        if ( mode != FRONT_RECOGNIZE && mode != FRONT_RECOGNIZE_BACK_DETECT
                && mode != FRONT_RECOGNIZE_BACK_RECOGNIZE ) {
            throw new ParamInvalidException("不支持的ocr操作模式:" + mode);
        }
    }

    /**
     * 获取当前识别操作模式
     * @return
     */
    public int getMode() {
        return mode;
    }

    /**
     * 设置身份证扫描模式
     * @param mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 获取可修改信息（Name）
     * @return
     */
    public Set<Integer> getModifyInfo() {
        // The default goes into the stored set itself, so a set passed in empty through
        // setModifyInfo gains INFO_NAME, and the live set is returned, so caller edits change this
        // object.
        if ( modifyInfo.size() == 0) {
            modifyInfo.add(INFO_NAME);
        }
        return modifyInfo;
    }

    /**
     * 设置可修改信息集合
     * @param modifyInfo
     */
    public void setModifyInfo(Set<Integer> modifyInfo) {
        this.modifyInfo = modifyInfo;
    }

    /**
     * 获取需展示信息（Name、IdNo）
     * @return
     */
    public Set<Integer> getDisplayInfo() {
        // Same lazy default as getModifyInfo, here name plus ID number.
        if ( displayInfo.size() == 0) {
            displayInfo.add(INFO_NAME);
            displayInfo.add(INFO_IDNO);
        }
        return displayInfo;
    }

    /**
     * 设置需展示信息集合
     * @param displayInfo
     */
    public void setDisplayInfo(Set<Integer> displayInfo) {
        this.displayInfo = displayInfo;
    }

    /**
     * 检查需展示信息集合合法性
     * @param mode
     * @param displayInfo
     * @throws ParamInvalidException
     */
    public static void checkDisplayInfoValid(int mode, Set<Integer> displayInfo) throws ParamInvalidException {
        if ( displayInfo == null)
            throw new ParamInvalidException("没有设置识别结果页显示信息集合");

        // INFO_NONE anywhere accepts the set as is, skipping the membership and required-field
        // checks.
        if ( displayInfo.contains(INFO_NONE)) {//无限制
            return;
        }

        for ( Integer info : displayInfo ) {
            if ( Arrays.asList(DISPLAYINFO_COLLECTION).contains(info) == false) {
                throw new ParamInvalidException("不支持的显示信息:" + info.intValue());
            }
        }

        boolean hasNameAndIdNo = displayInfo.contains(INFO_NAME) && displayInfo.contains(INFO_IDNO);
        boolean needNameAndIdNo = false;
        // True for every mode with a front part; only BACK_DETECT and BACK_RECOGNIZE skip it. E.g.
        // mode 0x13 with {INFO_NAME, INFO_GENDER} throws below, while mode 0x30 with {INFO_GENDER}
        // passes.
        if ( mode == FRONT_DETECT || mode == FRONT_RECOGNIZE
                || mode == FRONT_DETECT_BACK_DETECT || mode == FRONT_RECOGNIZE_BACK_DETECT
                || mode == FRONT_RECOGNIZE_BACK_RECOGNIZE ){//正面扫描 需判断 姓名和身份证号码信息必显
            needNameAndIdNo = true;
        }

        if ( needNameAndIdNo && !displayInfo.contains(INFO_NONE) && hasNameAndIdNo == false ) {
            throw new ParamInvalidException("姓名和身份证号码是必显项");
        }

        return;
    }

    /**
     * 检查可修改信息集合合法性
     * @param mode
     * @param displayInfo
     * @param modifyInfo
     * @throws ParamInvalidException
     */
    public static void checkModifyInfoValid(int mode, Set<Integer> displayInfo, Set<Integer> modifyInfo) throws ParamInvalidException {
        if ( modifyInfo == null)
            throw new ParamInvalidException("没有设置允许手动修改信息集合");

        // INFO_NONE in modifyInfo accepts it without looking at displayInfo.
        if ( modifyInfo.contains(INFO_NONE)) {//无限制
            return;
        }

        for ( Integer info : modifyInfo ) {
            if ( Arrays.asList(DISPLAYINFO_COLLECTION).contains(info) == false) {
                throw new ParamInvalidException("不支持的修改信息:" + info.intValue());
            }
            // Each modify code must also be displayed unless displayInfo holds INFO_NONE; e.g.
            // display {1, 2} with modify {1, 3} throws on 3. displayInfo is read here for any
            // non-empty modifyInfo, so it must be non-null then.
            if ( displayInfo.contains(INFO_NONE) == false && displayInfo.contains(info) == false) {
                throw new ParamInvalidException("允许修改信息只在显示信息范围内有效:" + info.intValue());
            }
        }

        return;
    }
}
