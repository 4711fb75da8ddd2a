/*
 * Keeps one holder per order id in a static map so a flow's screens can hand each other face,
 * liveness, card-front and action images without putting Bitmaps in a Bundle. Each screen calls
 * getInstance with the same order id and reads or writes the plain fields.
 */
package com.belleria.faceu.sdk.common;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * 按订单号保存流程中各界面之间传递的图片（Bitmap 不走 Bundle）。
 */
public class BitmapInstance {

    /**
     * Nothing in this class removes entries, so the bitmaps of every order id stay referenced for
     * the life of the process.
     */
    private static final Map<String, BitmapInstance> sInstances = new HashMap<>();

    private Bitmap mFaceBitmap;
    private Bitmap mLivenessBitmap;
    private Bitmap mFrontBitmap;
    private Bitmap mOutFaceBitmap;
    private Bitmap[] mActionsBitmap;

    /**
     * Only the lookup-or-create is synchronized; two callers with the same order id get one
     * instance. The getters and setters are not locked.
     */
    public static synchronized BitmapInstance getInstance(String orderId) {
        BitmapInstance instance = sInstances.get(orderId);
        if (instance == null) {
            instance = new BitmapInstance();
            sInstances.put(orderId, instance);
        }
        return instance;
    }

    public Bitmap getFaceBitmap() {
        return mFaceBitmap;
    }

    public void setFaceBitmap(Bitmap faceBitmap) {
        mFaceBitmap = faceBitmap;
    }

    public Bitmap getLivenessBitmap() {
        return mLivenessBitmap;
    }

    public void setLivenessBitmap(Bitmap livenessBitmap) {
        mLivenessBitmap = livenessBitmap;
    }

    public Bitmap getFrontBitmap() {
        return mFrontBitmap;
    }

    public void setFrontBitmap(Bitmap frontBitmap) {
        mFrontBitmap = frontBitmap;
    }

    public Bitmap getOutFaceBitmap() {
        return mOutFaceBitmap;
    }

    public void setOutFaceBitmap(Bitmap outFaceBitmap) {
        mOutFaceBitmap = outFaceBitmap;
    }

    public Bitmap[] getActionsBitmap() {
        return mActionsBitmap;
    }

    public void setActionsBitmap(Bitmap[] actionsBitmap) {
        mActionsBitmap = actionsBitmap;
    }
}
