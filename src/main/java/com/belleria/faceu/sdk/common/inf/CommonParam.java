/*
 * Holds the parameters every engine start takes. Engines are expected to run one of the two check
 * methods before use: same rules, with the domestic one giving Chinese messages and the
 * international one English. Fields are package-private, so classes in this package read them
 * directly; traceId is readable only that way.
 */
package com.belleria.faceu.sdk.common.inf;

import android.content.Context;
import android.text.TextUtils;

import com.belleria.faceu.sdk.common.inf.exception.ParamInvalidException;

/**
 * 启动各引擎时传入的公共参数。secretKey 为空时用 token 签名，二者至少有一个。
 */
public class CommonParam {

    Context context;
    String appKey;
    String secretKey;
    String token;
    /**
     * Starts as "" and setTraceId maps null to "", so it is never null.
     */
    String traceId = "";
    String notifyUrl;
    String extensionInfo;
    boolean needUserGuide;
    String zqOrderId;

    /**
     * 字段校验，错误信息即回调给接入方的详细信息。
     */
    public void checkParamValid() throws ParamInvalidException {
        // Checks run in order and the first failure is thrown: a null context is reported even if
        // appKey is missing too.
        if (context == null) {
            throw new ParamInvalidException("context为空");
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new ParamInvalidException("appKey为空");
        }
        // Either key is enough: secretKey null with token "t" passes.
        if (TextUtils.isEmpty(secretKey) && TextUtils.isEmpty(token)) {
            throw new ParamInvalidException("secretKey和token不能同时为空");
        }
    }

    public void checkInternationParamValid() throws ParamInvalidException {
        if (context == null) {
            throw new ParamInvalidException("context is empty");
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new ParamInvalidException("appKey is empty");
        }
        if (TextUtils.isEmpty(secretKey) && TextUtils.isEmpty(token)) {
            throw new ParamInvalidException("secretKey and token are both empty");
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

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

    public void setTraceId(String traceId) {
        this.traceId = traceId == null ? "" : traceId;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(String extensionInfo) {
        this.extensionInfo = extensionInfo;
    }

    public boolean isNeedUserGuide() {
        return needUserGuide;
    }

    public void setNeedUserGuide(boolean needUserGuide) {
        this.needUserGuide = needUserGuide;
    }

    public String getZqOrderId() {
        return zqOrderId;
    }

    public void setZqOrderId(String zqOrderId) {
        this.zqOrderId = zqOrderId;
    }
}
