/*
 * Scans an identity card through the camera preview and takes one still photo of it. The
 * constructor keeps the on-screen guide rectangle. When the base class initialises the camera,
 * onInitCamera starts the IDCardOCR module and gives it that rectangle mapped into preview
 * coordinates. Each preview frame then goes to the OCR detector, whose success callback keeps the
 * latest face bitmap. takephoto asks the camera for one picture and hands the bytes, the camera
 * and that face bitmap to the listener, then releases the OCR module; onReleaseCamera also
 * releases it when the camera goes away.
 */
package com.belleria.faceu.sdk.common.internation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.belleria.faceu.sdk.common.IDCardOCR;
import com.belleria.faceu.sdk.common.model.DetectionInfo;
import com.belleria.faceu.sdk.common.model.OcrParam;

public class InternationalPhotoScanner extends InternationalBasePhotoScanner {
    private Bitmap mfaceBitmap;
    private Camera mPhotoCamera;
    private byte[] mPhotoBytes;
    InternationalTakePhotoListener mTakePhotoListener;
    private Rect mGuideRect = null;
    private boolean cardDetected = false;
    private boolean hasTake;
    private IDCardOCR ocr;
    private DetectionInfo dInfo;
    /**
     * Receives OCR results. Only the face bitmap from a successful detection is kept, overwriting
     * any earlier one; the blurriness, exposure and brightness scores are dropped.
     */
    IDCardOCR.OcrDetectListener ocrDetectListener = new IDCardOCR.OcrDetectListener() {
        @Override
        public boolean detectSuccess(int errCode, Bitmap resultBitmap, Bitmap faceBitmap, float blurrinessScore, float exposureScore, float brightnessScore) {
            mfaceBitmap = faceBitmap;
            return true;
        }

        @Override
        public void detectScore(float blurrinessScore, float exposureScore, float brightnessScore) {
        }
    };


    @Override
    protected float getH2wRatio() {
        return 0.5625f;//屏幕宽与高的比例(国际版)
    }

    @Override
    public int getCameraId() {
        return 0;
    }

    /**
     * guideRect is in screen pixels. The OCR engine and the DetectionInfo reused for every frame
     * are created here, but the engine is not initialised until onInitCamera.
     */
    public InternationalPhotoScanner(Context context, int orientation, Rect guideRect, InternationalTakePhotoListener takePhotoListener) {
        super(context, orientation);
        mGuideRect = guideRect;
        mTakePhotoListener = takePhotoListener;
        ocr = new IDCardOCR();
        dInfo = new DetectionInfo();
    }

    @Override
    protected void onInitCamera(int frameSize) {
        // Initialises the engine with the shared OcrParam settings and registers the listener. It
        // then sets the scan region from the guide rectangle, as mapped by getPreviewRoiRect from
        // mPreviewWidth and mPreviewHeight at the time of this call.
        ocr.init(context, OcrParam.getOcrParam());
        ocr.setOcrDetectListener(ocrDetectListener);
        Rect roiRect = getPreviewRoiRect(mGuideRect);
        ocr.setCardRoi(roiRect.left, roiRect.top, roiRect.width(), roiRect.height());
    }


    /**
     * The OCR module is released with the camera; onInitCamera sets it up again on the next resume.
     */
    @Override
    protected void onReleaseCamera() {
        try {
            ocr.removeOcrDetectListener();
            ocr.releaseModule();
        } catch (Exception e) {
        }
    }

    /**
     * Maps a portrait on-screen rectangle into the landscape preview frame and sets mFocusRect to
     * its central half. Screen height is derived from width and the 0.5625 ratio, e.g. width 1080
     * gives height 1920; with a 1920x1080 preview both ratios are 1.0. A guide of
     * (100,400,980,960) then yields crop (400,100,960,980): the guide's top becomes the crop's
     * left, and the guide width is centred in the preview height.
     */
    Rect getPreviewRoiRect(Rect guideRect) {
        // 取出宽比例进行计算
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        float width = wm.getDefaultDisplay().getWidth();
        float height = 1.0f / getH2wRatio() * width;
        //  屏幕尺寸与预览尺寸的比例
        float ratioX = mPreviewWidth / height;
        float ratioY = mPreviewHeight / width;

        // 屏幕上的方框位置 映射到 实际预览图上的位置
        float p_left = guideRect.left * ratioX;
        float p_top = guideRect.top * ratioY;
        float p_width = guideRect.width() * ratioX;
        float p_height = guideRect.height() * ratioY;

        // 转换方框 (横屏预览)
        Rect CropRect = new Rect((int) p_top, (int) ((mPreviewHeight - p_width) / 2.0f),
                (int) (p_top + p_height), (int) (mPreviewHeight - p_left));

        // The focus rectangle keeps the crop centre with half its width and height. The quarter is
        // integer division before widening to double, so for the crop above it is
        // (540,320,820,760).
        int x = CropRect.centerX();
        int y = CropRect.centerY();
        double focusLeft = x - CropRect.width() / 4;
        double focusRight = x + CropRect.width() / 4;
        double focusTop = y - CropRect.height() / 4;
        double focusBottom = y + CropRect.height() / 4;
        mFocusRect = new Rect((int) focusLeft, (int) focusTop, (int) focusRight, (int) focusBottom);
        return CropRect;
    }

    /**
     * 实时获取每帧图像开始识别
     */
    @Override
    protected void onPreview(byte[] data, Camera camera) {
        // Runs on every frame. Exceptions are swallowed, so a failing frame does not stop later
        // frames from being scanned.
        try {
            cardDetected = ocr.internationIdCardDetect(data, mPreviewWidth, mPreviewHeight, dInfo, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
        }
    }

    /**
     * 交互监听并聚焦
     */
    public void notifyTouch(MotionEvent event) {
        // Focus runs once per touch, on ACTION_DOWN. Focus errors are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            try {
                doAutoFocus();
            } catch (Exception ex) {
            }
    }


    /**
     * 触发拍照
     */
    public void takephoto() {
        // hasTake is set as the picture is asked for, so later calls, also those before the picture
        // arrives, do nothing.
        if (!hasTake) {
            hasTake = true;
            this.mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // data is the JPEG image from the third takePicture callback. mfaceBitmap is
                    // null if no detection has succeeded yet.
                    mPhotoBytes = data;
                    mPhotoCamera = camera;
                    mTakePhotoListener.onTakePhoto(mPhotoBytes, mPhotoCamera, mfaceBitmap);
                    // The OCR module is released only after the listener has been called, which
                    // ends frame detection once the photo is delivered.
                    try {
                        ocr.removeOcrDetectListener();
                        ocr.releaseModule();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
