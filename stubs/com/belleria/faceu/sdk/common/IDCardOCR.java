/*
 * Stand-in for the vendor's native ID-card engine: works on the NV21 luma of each frame.
 * Card = bounding box of the pixels with luma >= 160, found when its width/height is 1.4..1.8 and
 * it is at least 1/3 of the frame wide. Face = box of the darker pixels (luma < 160) in the right
 * 2/5 of the card, where the portrait of an ID front sits (none on a plain card back).
 * On a found card the listener gets the card crop, the face crop (or null), and as scores the card's
 * sharpness (ImageUtil), the bright share of the frame and the bright share of the card box.
 */
package com.belleria.faceu.sdk.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.belleria.faceu.sdk.common.model.DetectionInfo;
import com.belleria.faceu.sdk.common.model.OcrParam;

public class IDCardOCR {

    public interface OcrDetectListener {
        boolean detectSuccess(int errCode, Bitmap resultBitmap, Bitmap faceBitmap, float blurrinessScore, float exposureScore, float brightnessScore);

        void detectScore(float blurrinessScore, float exposureScore, float brightnessScore);
    }

    private OcrDetectListener mListener;

    public void init(Context context, OcrParam param) {
    }

    public void setOcrDetectListener(OcrDetectListener listener) {
        mListener = listener;
    }

    public void removeOcrDetectListener() {
        mListener = null;
    }

    public void releaseModule() {
    }

    /** The stand-in searches the whole frame. */
    public void setCardRoi(int left, int top, int width, int height) {
    }

    public boolean internationIdCardDetect(byte[] nv21, int width, int height, DetectionInfo info, Bitmap.Config config) {
        int[] b = FaceLiveness.box(nv21, width, 0, 0, width, height, true);
        if (b == null) {
            return false;
        }
        int w = b[2] - b[0], h = b[3] - b[1];
        if (w * 3 < width || w * 5 < h * 7 || w * 5 > h * 9) {
            return false;
        }
        info.cardRect = new Rect(b[0], b[1], b[2], b[3]);
        ZQBitmap card = new ZQBitmap(), face = new ZQBitmap();
        ImageUtil.byte2BitmapByCheck(card, nv21, width, height, info.cardRect, 0, config);
        int[] f = FaceLiveness.box(nv21, width, b[2] - w * 2 / 5, b[1], b[2], b[3], false);
        if (f != null) {
            ImageUtil.byte2BitmapByCheck(face, nv21, width, height, new Rect(f[0], f[1], f[2], f[3]), 0, config);
        }
        if (mListener != null) {
            mListener.detectSuccess(0, card.bitmap, face.bitmap, card.score, (float) b[4] / (width * height), (float) b[4] / (w * h));
        }
        return true;
    }
}
