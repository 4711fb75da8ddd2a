/*
 * Defines the SDK's result codes, each tying a numeric code to a short description and a detail
 * text; callers read them through the getters or get the description formatted by getErrMessage.
 */
package com.belleria.faceu.sdk.common.internation;

public enum InternationErrorCode {

    SUCCESS(0,"Executed successfully","Executed successfully"),
    LIVENESS_DETECT_RECOGNIZE_ERROR(200001,"Liveness recognition failed","ILiveness recognition failed"),
    USER_COUNTOUT(200002,"Error count overrun","Error count overrun"),
    OCR_TIMESOUT(300001,"The number of scans exceeded the limit","The number of scans exceeded the limit"),
    PARAM_INVALID(900001,"Invalid parameter","Invalid parameter"),
    NO_NETWORK(900002, "no network","no network"),
    AUTH_ERROR(900003, "SDK authorization failed","SDK authorization failed"),
    USER_CANCEL(900004, "User cancelled","User cancelled"),
    CAMERA_ERROR(900005, "Failed to open the camera","Failed to open the camera"),
    USER_TIMEOUT(900006, "Operation timed out","Operation timed out"),
    PRO_ERROR(999999,"process error","process error");

    private Integer code;

    private String errorDesp;

    private String errorDetail;

    InternationErrorCode(Integer code, String errorDesp, String errorDetail) {
        this.code = code;
        this.errorDesp = errorDesp;
        this.errorDetail = errorDetail;
    }

    /**
     * When only one text is given, the detail repeats the description, so getErrorDetail returns
     * the same text as getErrorDesp for such a constant.
     */
    InternationErrorCode(Integer code, String errorDesp) {
        this.code = code;
        this.errorDesp = errorDesp;
        this.errorDetail = errorDesp;
    }

    public String getErrMessage(Object... args) {
        // The description serves as the format pattern. Texts without format specifiers come back
        // unchanged, and any args are ignored because String.format drops surplus arguments.
        return String.format(errorDesp, args);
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
