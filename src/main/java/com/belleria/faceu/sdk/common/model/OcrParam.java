/*
 * Empty parameter object; getOcrParam returns a new instance on every call.
 */
package com.belleria.faceu.sdk.common.model;

/**
 * 证件识别引擎参数(默认值)
 */
public class OcrParam {
    public static OcrParam getOcrParam() {
        return new OcrParam();
    }
}
