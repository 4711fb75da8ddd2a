/*
 * Holds the card's bounding Rect in a preview frame, null until assigned.
 */
package com.belleria.faceu.sdk.common.model;

import android.graphics.Rect;

/**
 * 证件检测结果：识别引擎在预览帧中找到的证件框
 */
public class DetectionInfo {
    public Rect cardRect;
}
