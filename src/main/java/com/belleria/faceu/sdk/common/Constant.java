/*
 * Keeps the native library name in one process-wide static field; setLibName replaces the default
 * for every later getLibName call.
 */
package com.belleria.faceu.sdk.common;

/**
 * SDK 常量：原生库名由各引擎在类加载时设置，任务类加载时按此名加载。
 */
public class Constant {

    private static String sLibName = "zqzn_faceu_auth";

    public static String getLibName() {
        return sLibName;
    }

    public static void setLibName(String libName) {
        sLibName = libName;
    }
}
