/*
 * Stand-in for the vendor's native face liveness engine: works on the NV21 luma of each frame.
 * Face = bounding box of the pixels with luma >= 160 (a face needs at least 1/100 of the frame).
 * Actions are judged (detect=true) against the last box seen before setType (else the first one after):
 * 2 left: centre x falls by >= 1/4 box width (wrong: rises as much); 3 right: the reverse;
 * 6 shake: both of those moves seen (wrong: centre y moves >= 1/4 box height);
 * 0 blink: box height <= 3/4 of the start (wrong: >= 5/4); 1 smile: >= 5/4 (wrong: <= 3/4).
 * faceDetect returns 1 once the action is done (until the next setType), -1 for a wrong move, else 0.
 */
package com.belleria.faceu.sdk.common;

import android.content.Context;
import android.graphics.Rect;

import com.belleria.faceu.sdk.common.model.FaceInfo;

public class FaceLiveness {
    static final int LUMA = 160;

    public interface FaceChangeListener {
        void onLoseFace();

        void onDetectFace(boolean hasFace);
    }

    private FaceChangeListener mListener;
    private int mType = -1;
    private Rect mStart, mLast;
    private boolean mLeft, mRight, mDone, mHadFace;

    public void initModule(Context context, FaceChangeListener listener) {
        mListener = listener;
    }

    public void releaseModule() {
        mListener = null;
    }

    public synchronized void setType(int type) {
        mType = type;
        mStart = mLast;
        mLeft = mRight = mDone = false;
    }

    public synchronized int faceDetect(byte[] nv21, int width, int height, FaceInfo info, boolean detect) throws NativeException {
        long begin = System.currentTimeMillis();
        if (nv21 == null || nv21.length < width * height) {
            throw new NativeException("bad frame");
        }
        int[] b = box(nv21, width, 0, 0, width, height, true);
        boolean has = b != null && b[4] * 100 >= width * height;
        info.hasFace = info.isFaceToScreen = has;
        if (has) {
            info.faceX = b[0];
            info.faceY = b[1];
            info.faceSize = Math.max(b[2] - b[0], b[3] - b[1]);
        }
        if (mListener != null) {
            if (mHadFace && !has) {
                mListener.onLoseFace();
            }
            mListener.onDetectFace(has);
        }
        mHadFace = has;
        info.useTime = (int) (System.currentTimeMillis() - begin);
        if (!has) {
            return 0;
        }
        Rect r = mLast = new Rect(b[0], b[1], b[2], b[3]);
        if (mStart == null) {
            mStart = r;
        }
        if (!detect) {
            return 0;
        }
        if (mDone) {
            return 1;
        }
        int dx = r.centerX() - mStart.centerX(), dy = r.centerY() - mStart.centerY();
        int mx = mStart.width() / 4, h4 = r.height() * 4, s = mStart.height();
        int result = 0;
        switch (mType) {
            case 2:
                result = dx <= -mx ? 1 : dx >= mx ? -1 : 0;
                break;
            case 3:
                result = dx >= mx ? 1 : dx <= -mx ? -1 : 0;
                break;
            case 6:
                mLeft |= dx <= -mx;
                mRight |= dx >= mx;
                result = mLeft && mRight ? 1 : Math.abs(dy) >= s / 4 ? -1 : 0;
                break;
            case 0:
                result = h4 <= s * 3 ? 1 : h4 >= s * 5 ? -1 : 0;
                break;
            case 1:
                result = h4 >= s * 5 ? 1 : h4 <= s * 3 ? -1 : 0;
                break;
        }
        mDone = result == 1;
        return result;
    }

    /**
     * Box {left, top, right, bottom, count} of the pixels in [l,r)x[t,b) with luma >= LUMA (bright)
     * or < LUMA (!bright); null when there is none.
     */
    static int[] box(byte[] nv21, int width, int l, int t, int r, int b, boolean bright) {
        int[] box = {r, b, l, t, 0};
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                if (((nv21[y * width + x] & 0xff) >= LUMA) == bright) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x + 1);
                    box[3] = Math.max(box[3], y + 1);
                    box[4]++;
                }
            }
        }
        return box[4] == 0 ? null : box;
    }
}
