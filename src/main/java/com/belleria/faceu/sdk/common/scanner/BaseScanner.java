/*
 * Abstract subclass that adds nothing and only forwards context and orientation to
 * InternationalBasePhotoScanner, so its behavior comes entirely from that class.
 */
package com.belleria.faceu.sdk.common.scanner;

import android.content.Context;

import com.belleria.faceu.sdk.common.internation.InternationalBasePhotoScanner;

/**
 * 国内版扫描基类：相机连接、预览与帧回调与国际版共用 InternationalBasePhotoScanner
 */
public abstract class BaseScanner extends InternationalBasePhotoScanner {
    public BaseScanner(Context context, int orientation) {
        super(context, orientation);
    }
}
