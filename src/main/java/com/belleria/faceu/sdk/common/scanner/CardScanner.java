/*
 * Concrete scanner that only passes context, orientation, the guide rectangle and the take-photo
 * listener to InternationalPhotoScanner. All detection and capture behavior lives in that
 * superclass, so changes belong there.
 */
package com.belleria.faceu.sdk.common.scanner;

import android.content.Context;
import android.graphics.Rect;

import com.belleria.faceu.sdk.common.internation.InternationalPhotoScanner;
import com.belleria.faceu.sdk.common.internation.InternationalTakePhotoListener;

/**
 * 国内版证件扫描：逐帧检测证件并按需拍照，与国际版共用 InternationalPhotoScanner
 */
public class CardScanner extends InternationalPhotoScanner {
    public CardScanner(Context context, int orientation, Rect guideRect, InternationalTakePhotoListener takePhotoListener) {
        super(context, orientation, guideRect, takePhotoListener);
    }
}
