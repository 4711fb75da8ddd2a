/*
 * Fixed catalogue of result codes, each pairing a numeric code with a description and a detail
 * text; the engines send the code and description to notifyEngineError.
 */
package com.belleria.faceu.sdk.common.inf;

public enum  ErrorCode {
    SUCCESS(0, "执行成功", "执行成功"),
    LIVENESS_DETECT_RECOGNIZE_ERROR(200001, "活体识别失败", "活体识别失败"),
    USER_COUNTOUT(200002, "活体错误次数超限", "活体错误次数超限"),
    OCR_TIMESOUT(300001, "身份证扫描次数超限", "身份证扫描次数超限"),
    PARAM_INVALID(900001, "参数无效", "参数无效"),
    NO_NETWORK(900002, "无网络连接", "无网络连接"),
    AUTH_ERROR(900003, "sdk授权失败", "sdk授权失败"),
    USER_CANCEL(900004, "用户取消", "用户取消"),
    CAMERA_ERROR(900005, "打开摄像头失败", "打开摄像头失败"),
    USER_TIMEOUT(900006, "用户操作超时", "用户操作超时"),

    PRO_ERROR(999999, "处理错误", "处理错误");

    private Integer code;
    private String errorDesp;
    private String errorDetail;

    ErrorCode(Integer code, String errorDesp, String errorDetail) {
        this.code = code;
        this.errorDesp = errorDesp;
        this.errorDetail = errorDetail;
    }

    /**
     * The two-argument form copies the description into the detail; each constant here uses the
     * three-argument form with both texts equal.
     */
    ErrorCode(Integer code, String errorDesp) {
        this.code = code;
        this.errorDesp = errorDesp;
        this.errorDetail = errorDesp;
    }

    /**
     * Uses errorDesp as a String.format pattern. The current descriptions contain no format
     * specifiers, so any arguments are ignored and the text comes back unchanged.
     */
    public String getErrMessage(Object... objects) {
        return String.format(errorDesp, objects);
    }

    public Integer getCode() {
        return code;
    }

    public String getErrorDesp() {
        return errorDesp;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

}
