/*
 * Captures a photo of an overseas identity card with the camera, sends it for card detection and
 * text recognition, and then opens the card-info screen, opens the liveness screen, or closes.
 * showCameraScannerOverlay builds the guide frame, the scanner and the views. The scanner calls
 * back into onTakePhoto, which rotates and shrinks the photo and starts an asynchronous OCR
 * service. The result comes back through afterIdCardServiceFront, which either starts the liveness
 * service (its result arrives in afterLivenessService) or goes straight to scanEnd for routing.
 * Flags set along the way (cancel, timeout, camera success, card info) are read in onDestroy to
 * pick the error reported to the engine callback and whether a close command is sent.
 */
package com.belleria.faceu.sdk.common.internation.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.internation.InternationErrorCode;
import com.belleria.faceu.sdk.common.internation.InternationalPhotoScanner;
import com.belleria.faceu.sdk.common.internation.InternationalTakePhotoListener;
import com.belleria.faceu.sdk.common.internation.api.InternationFaceidIDCardService;
import com.belleria.faceu.sdk.common.internation.api.InternationFaceidLivenessService;
import com.belleria.faceu.sdk.common.internation.api.InternationIDCardService;
import com.belleria.faceu.sdk.common.internation.dialog.InternationGuideDialog;
import com.belleria.faceu.sdk.common.internation.dialog.InternationLivenessFinishDialog;
import com.belleria.faceu.sdk.common.internation.dialog.InternationLivenessWaitDialog;
import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardInfo;
import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardText;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.view.OverlayView;
import com.belleria.faceu.sdk.common.view.Preview;

import java.io.ByteArrayOutputStream;

/**
 * 海外卡证拍照
 */
public class ZQInternationOCRActivity extends ZQInternationCameraActivity implements InternationalTakePhotoListener, View.OnClickListener {
    /**
     * Tag passed to ZQLog when reporting the engine callback failing in onDestroy.
     */
    private static final String TAG = "ZQInternationOCRActivity";
    /**
     * Created in showCameraScannerOverlay and set back to null in onDestroy; onPause, onTouchEvent
     * and lightSwitch skip their work while it is null.
     */
    private InternationalPhotoScanner mPhotoScanner;
    private Preview mScanPreview;
    private OverlayView mOverlayView;
    private ImageView mIvPhoto;
    private LinearLayout mLl_protocal, mLl_check, mLl_wait, mLl_tip;
    private ImageView mIvWait, mIvCheck, mIvLight;
    /**
     * Screen rectangle the card is meant to fill; the same instance is handed to the scanner and
     * to the overlay.
     */
    private Rect mGuideFrame;
    /**
     * Rotated photo, downsampled when large, that is sent as the front image of the OCR request.
     */
    private Bitmap mFinalBitmap;
    /**
     * When false, restartPreview reports success without resuming the scanner; it is cleared when
     * the guide dialog shows or the check row is unticked, and set again by the dialog's sure() or
     * by ticking the row.
     */
    private boolean canResume = true;
    /**
     * Tick state of the ll_check row; it starts ticked and is flipped on each click.
     */
    private boolean isCheck = true;
    /**
     * Set by notifyUserTimeout; onDestroy reports USER_TIMEOUT when this is set and no cancel or
     * camera failure comes first.
     */
    private boolean userTimeOut = false;
    /**
     * Read by onDestroy, which ranks it after cancel, camera failure and user timeout when
     * choosing the reported error.
     */
    private boolean ocrTimesOut = false;
    /**
     * Set by the back button and back key; it wins over every other flag in onDestroy.
     */
    private boolean userCancel = false;
    /**
     * Becomes true only if prepareScanner returns without throwing; while false, onDestroy reports
     * CAMERA_ERROR unless the user cancelled.
     */
    private boolean openCameraSuccess = false;
    /**
     * Filled only by a successful OCR result; while it is null, onDestroy sends the error result
     * to the engine callback.
     */
    private InternationIDCardInfo mInternationIDCardInfo;

    // 各地区type（1：印尼、2：越南、3：菲律宾）
    private int mInternationType;

    /**
     * -----------------------------流程控制------------------------------
     */
    //控制先ocr还是先活体 true:先ocr false:先活体
    private boolean mOcr_first = true;
    // 是否调用活体
    private boolean mAuth = true;
    // 是否显示用户引导
    private boolean mUser_guide = true;
    //活体检测后是否回显Ocr后的信息
    private boolean mOcr_text_display = true;
    /**
     * Makes the user guide appear only on the first onResume of this activity instance.
     */
    private boolean isFirstshow = true;
    /**
     * mStartLivenessTime is set in callLivenessService and forwarded to the next screen;
     * mDetectStarttime is set in initData and reset when the OCR result arrives.
     */
    private Long mStartLivenessTime, mDetectStarttime;
    /**
     * Face crop supplied with the photo; it is shown in iv_photo, stored per order and sent as the
     * face image.
     */
    Bitmap mfaceBitmap;
    /**
     * Tracking event for front-card detection: start time in initData, end time in onTakePhoto. It
     * stays null when no SpecifyParms extra was passed.
     */
    private TrackEventBean mCardFrontDetect;

    /**
     * Created only in callLivenessService when OCR text display is off; onDestroy dismisses it if
     * it exists.
     */
    private InternationLivenessWaitDialog mLivenessWaitDialog;

    /**
     * Debug mode is fixed off for this screen.
     */
    @Override
    protected boolean getDebug() {
        return false;
    }

    /**
     * Builds the guide frame from the screen width: top is 40 dp, left and right margins are 40
     * px, and height is 0.64 of the frame width. For example, width 1080 at density 3 gives top
     * 120, card height (1080 − 80) × 0.64 = 640, so the frame is left 40, top 120, right 1040,
     * bottom 760. Any exception while building the frame or opening the camera sets close type 3
     * with CAMERA_ERROR and finishes.
     */
    @Override
    protected void showCameraScannerOverlay() {
        try {
            mGuideFrame = new Rect();
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int screenWidth = display.getWidth();
            int shadowTopHeight = dip2px(this, 40 - 0);
            float cardHeight = (screenWidth - (40 - 0) * 2) * 0.64f;
            // The new Rect starts at zero, so += and the later bottom sum give absolute positions:
            // bottom ends up at top plus card height.
            mGuideFrame.top += shadowTopHeight;
            mGuideFrame.left = 40 - 0;
            mGuideFrame.right = screenWidth - (40 - 0);
            mGuideFrame.bottom = (int) (mGuideFrame.bottom + (shadowTopHeight + cardHeight));
            // This activity is passed as the listener, so capture results arrive in onTakePhoto
            // and timeouts in notifyUserTimeout.
            mPhotoScanner = new InternationalPhotoScanner(this, ORIENTATION_PORTRAIT, mGuideFrame, this);
            // Views are inflated after mGuideFrame is filled because viewInit hands that frame to
            // the overlay, and before prepareScanner starts the camera.
            viewInit();
            mPhotoScanner.prepareScanner();
            openCameraSuccess = true;
        } catch (Exception e) {
            // closeSdkType, closeErrorCode and sendCloseCommand are inherited fields; 3 is the
            // value used here for camera failure.
            closeSdkType = 3;
            closeErrorCode = InternationErrorCode.CAMERA_ERROR.getCode() + "";
            sendCloseCommand = true;
            finish();
        }
    }

    /**
     * Inflates the scan layout, wires every clickable view to onClick, hands the preview bounds
     * and guide frame to the overlay, and starts the upload animation.
     */
    private void viewInit() {
        setContentView(R.layout.ac_internation_scan);
        mScanPreview = (Preview) findViewById(R.id.scan_preview);
        mIvLight = (ImageView) findViewById(R.id.iv_light);
        mIvPhoto = (ImageView) findViewById(R.id.iv_photo);
        mOverlayView = (OverlayView) findViewById(R.id.ocr_overlay);
        // The guide colour is transparent, so the overlay draws no visible guide frame in this
        // colour.
        mOverlayView.setGuideColor(Color.TRANSPARENT);
        mLl_wait = (LinearLayout) findViewById(R.id.ll_upload);
        mLl_protocal = (LinearLayout) findViewById(R.id.ll_protocal);
        mIvCheck = (ImageView) findViewById(R.id.iv_check);
        mLl_check = (LinearLayout) findViewById(R.id.ll_check);
        mLl_check.setOnClickListener(this);
        mIvLight.setOnClickListener(this);
        findViewById(R.id.iv_takephoto).setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.tv_apply_commit).setOnClickListener(this);
        findViewById(R.id.tv_privacy).setOnClickListener(this);
        mLl_tip = (LinearLayout) findViewById(R.id.ll_tip);
        SurfaceView preview = mScanPreview.getSurfaceView();
        if (mOverlayView != null) mOverlayView.setCameraPreviewRect(new Rect(preview.getLeft(),
                preview.getTop(), preview.getRight(), preview.getBottom()));
        mOverlayView.setGuideAndRotation(mGuideFrame, 0 /* rotation */);
        mIvWait = (ImageView) findViewById(R.id.iv_upload);
        mIvWait.setImageResource(R.drawable.upload_gif);
        // The cast requires upload_gif to be an animation-list drawable; any other drawable type
        // throws ClassCastException here.
        AnimationDrawable animationDrawable = (AnimationDrawable) mIvWait.getDrawable();
        animationDrawable.start();
    }

    /**
     * Called to bring the preview back. While canResume is false it returns true without touching
     * the scanner, so a deliberately paused preview counts as success; any exception during resume
     * returns false.
     */
    @Override
    protected boolean restartPreview() {
        if (canResume) {
            try {
                SurfaceHolder holder = mScanPreview.getSurfaceHolder();
                return mPhotoScanner.resumeScanning(holder);
            } catch (Exception e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Reads the flow flags from the "specify_parms" serializable extra. The extras bundle must be
     * non-null. If the extra is absent, the fields keep their defaults (OCR first, liveness on,
     * guide on, text display on) and no tracking event is created.
     */
    @Override
    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        mSpecifyParms = (SpecifyParms) bundle.getSerializable("specify_parms");
        if (mSpecifyParms != null) {
            mOcr_first = mSpecifyParms.isOcr_first();
            mInternationType = mSpecifyParms.getInternationType();
            mAuth = mSpecifyParms.isAuth();
            mUser_guide = mSpecifyParms.isNeedUserGuide();
            mOcr_text_display = mSpecifyParms.isOcr_text_display();
            mCardType = mSpecifyParms.getCardType();
            mDetectStarttime = System.currentTimeMillis();
            // The tracking bean comes from the list kept for this order id, so events from other
            // screens of the same order share that list.
            mCardFrontDetect = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
            mCardFrontDetect.setEvent_name("id_card_front_detect");
            mCardFrontDetect.setEvent_start_time(mDetectStarttime + "");
        }

    }

    /**
     * Replaces the content with the waiting layout.
     */
    @Override
    protected void showCameraWaitingView() {
        setContentView(R.layout.ac_internation_waiting_scan);

    }

    /**
     * All four parameters are ignored: any call hides the upload view, marks a user timeout, sets
     * close type 2 with USER_TIMEOUT and finishes.
     */
    @Override
    public void notifyUserTimeout(boolean timeout, boolean cameraerror, boolean cameraclose, String msg) {
        mLl_wait.setVisibility(View.INVISIBLE);
        userTimeOut = true;
        closeSdkType = 2;
        closeErrorCode = InternationErrorCode.USER_TIMEOUT.getCode() + "";
        sendCloseCommand = true;
        finish();
    }

    /**
     * Card type from SpecifyParms; it is added to the request only for region types other than 1,
     * and only when non-empty.
     */
    private String mCardType;

    /**
     * 拍照成功返回
     */
    @Override
    public void onTakePhoto(final byte[] jpegData, Camera camera, Bitmap frontBitmap) {
        // Decodes the JPEG, rotates it by getCameraOrientation, downsizes it when large, then
        // builds an OCR request for the region and sends it through the service chosen by mAuth.
        Bitmap photo;
        Matrix m = new Matrix();
        int cameraOrientation = getCameraOrientation();
        m.postRotate(cameraOrientation);
        Bitmap photo_old = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        photo = Bitmap.createBitmap(photo_old, 0, 0, photo_old.getWidth(), photo_old.getHeight(), m, true);
        // 图片过大时降采样
        if (photo.getByteCount() > 7 * 1024 * 1024 && photo.getByteCount() < 20 * 1024 * 1024) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            // The photo is re-encoded as JPEG because inSampleSize only takes effect while
            // decoding.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(photo.getByteCount());
            photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);// （0-100）压缩文件
            mFinalBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, options);
        } else if (photo.getByteCount() >= 20 * 1024 * 1024) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 3;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(photo.getByteCount());
            photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);// （0-100）压缩文件
            mFinalBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, options);
        } else {
            mFinalBitmap = photo;
        }
        // Ends the front-detection tracking event at capture time rather than when the OCR result
        // arrives.
        mCardFrontDetect.setEvent_end_time(System.currentTimeMillis() + "");
        this.mfaceBitmap = frontBitmap;
        // Photo头像
        BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).setFaceBitmap(mfaceBitmap);
        //显示头像
        mIvPhoto.setImageBitmap(mfaceBitmap);
        mLl_wait.setVisibility(View.VISIBLE);
        IdCardOcrRequest request = new IdCardOcrRequest();
        // Type 1 requests Indonesian commands and type 2 Vietnamese; any other value, including 3,
        // falls through to Philippine commands.
        if (mInternationType == 1) {
            request.setCommands("indonesia_id_card_detect,indonesia_id_card_ocr");
        } else if (mInternationType == 2) {
            request.setCommands("vietnam_id_card_detect,vietnam_id_card_ocr");
            if (!TextUtils.isEmpty(mCardType))
                request.setCardType(mCardType);
        } else {
            request.setCommands("philippines_id_card_detect,philippines_id_card_ocr");
            if (!TextUtils.isEmpty(mCardType))
                request.setCardType(mCardType);
        }
        request.setFrontImage(mFinalBitmap);
        request.setFaceImage(mfaceBitmap);
        request.setFront(true);
        request.setLastStep(true);
        request.setOrderId(mSpecifyParms.getZqOrderId());
        // With liveness enabled, the face-id card service also receives the real-auth flag;
        // otherwise the plain ID card service is used. Both receive this activity. If construction
        // or invocation throws, the message becomes resultDetail and the activity finishes, so
        // onDestroy reports it as PRO_ERROR with that detail.
        if (mAuth) {
            try {
                InternationFaceidIDCardService service = new InternationFaceidIDCardService(CommonEngine.zqInternationEngineCallback,
                        CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), mSpecifyParms.getToken()
                        , mSpecifyParms.isRealAuth(), request);
                service.invokeIDCardOcrAsyncTask(this);
            } catch (Exception e) {
                e.printStackTrace();
                resultDetail = e.getMessage();
                this.finish();
            }
        } else {
            //调自身接口
            try {
                InternationIDCardService service = new InternationIDCardService(CommonEngine.zqInternationEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), mSpecifyParms.getToken(), request);
                service.invokeIDCardOcrAsyncTask(this);
            } catch (Exception e) {
                e.printStackTrace();
                resultDetail = e.getMessage();
                this.finish();
            }
        }

    }

    /**
     * 获取图片字节码
     */
    protected byte[] getBytesByBitmap(Bitmap bitmap) {
        // Encodes the bitmap as JPEG at quality 60, a lower quality than the 100 used for
        // downsampling.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bitmap.getByteCount());
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        return baos.toByteArray();
    }


    /**
     * needHangResume, an inherited flag, makes resume skip the guide logic entirely.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();
        if (needHangResume) {
            return;
        }
        //首次进入显示用户指引，后面进入不显示
        if (mOcr_first && mUser_guide) {
            if (isFirstshow) {
                isFirstshow = false;
                mLl_protocal.setVisibility(View.GONE);
                Handler handler = new Handler();
                // The guide appears 400 ms after resume, unless the screen was left by then.
                // Scanning is paused once the dialog shows and resumes only through sure();
                // cancel() leaves it paused.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || mPhotoScanner == null) {
                            return;
                        }
                        // Type 3 tells the dialog a liveness step follows; type 1 means only the
                        // card front is captured.
                        int type = 1;
                        //type:类型【1：身份证正面】，【3：活体】
                        if (mAuth) {
                            type = 3;
                        } else {
                            type = 1;
                        }
                        InternationGuideDialog guideDialog = new InternationGuideDialog(ZQInternationOCRActivity.this, type, mSpecifyParms.getZqOrderId());
                        guideDialog.setOnCancelLisenter(new InternationGuideDialog.OnCancleLisenter() {
                            @Override
                            public void sure() {
                                mPhotoScanner.resumeScanning(mScanPreview.getSurfaceHolder());
                                canResume = true;
                            }

                            @Override
                            public void cancel() {
                            }
                        });
                        guideDialog.show();
                        mPhotoScanner.pauseScanning(true);
                        canResume = false;
                        lightSwitch(); // 刷新闪光灯图标
                    }
                }, 400);

            }
        }
    }

    /**
     * Pauses scanning whenever the screen leaves the foreground; restartPreview resumes it later,
     * subject to canResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPhotoScanner != null) {
            mPhotoScanner.pauseScanning(true);
        }
    }

    /**
     * Stops the scanner, then, unless the ID-card operation type is 1, picks one error in a fixed
     * order: cancel, camera failure, user timeout, OCR timeout, else PRO_ERROR filling only empty
     * fields. For example, pressing back after the camera opened reports USER_CANCEL. The codes
     * are chosen even after success, but they are sent to the callback only when no card info was
     * stored.
     */
    @Override
    protected void onDestroy() {
        if (mLivenessWaitDialog != null) {
            mLivenessWaitDialog.dismissLoading();
        }
        if (mPhotoScanner != null) {
            mPhotoScanner.endScanning();
            mPhotoScanner = null;
        }
        if (mSpecifyParms.getIdCardOperationType() == 1) {
            super.onDestroy();
        } else {
            try {
                if (userCancel) {
                    errorCode = InternationErrorCode.USER_CANCEL.getCode();
                    resultMessage = InternationErrorCode.USER_CANCEL.getErrorDesp();
                    resultDetail = InternationErrorCode.USER_CANCEL.getErrorDetail();
                } else if (openCameraSuccess == false) {
                    errorCode = InternationErrorCode.CAMERA_ERROR.getCode();
                    resultMessage = InternationErrorCode.CAMERA_ERROR.getErrorDesp();
                    resultDetail = InternationErrorCode.CAMERA_ERROR.getErrorDetail();
                } else if (userTimeOut) {
                    errorCode = InternationErrorCode.USER_TIMEOUT.getCode();
                    resultMessage = InternationErrorCode.USER_TIMEOUT.getErrorDesp();
                    resultDetail = InternationErrorCode.USER_TIMEOUT.getErrorDetail();
                } else if (ocrTimesOut) {
                    errorCode = InternationErrorCode.OCR_TIMESOUT.getCode();
                    resultMessage = InternationErrorCode.OCR_TIMESOUT.getErrorDesp();
                    resultDetail = InternationErrorCode.OCR_TIMESOUT.getErrorDetail();
                } else {
                    if (errorCode == 0) {
                        errorCode = InternationErrorCode.PRO_ERROR.getCode();
                    }
                    if (TextUtils.isEmpty(resultMessage)) {
                        resultMessage = InternationErrorCode.PRO_ERROR.getErrorDesp();
                    }
                    if (TextUtils.isEmpty(resultDetail)) {
                        resultDetail = InternationErrorCode.PRO_ERROR.getErrorDetail();
                    }
                }
                // With no card result, the stored face bitmap is recycled before the callback
                // receives the error with null card info; a throwing callback is logged, not
                // rethrown.
                boolean isIdCardNoAllowNull = false;
                if (mInternationIDCardInfo == null) {
                    isIdCardNoAllowNull = true;
                    try {
                        if (BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFaceBitmap() != null &&
                                !BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFaceBitmap().isRecycled()) {
                            BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFaceBitmap().recycle();
                        }
                        CommonEngine.zqInternationEngineCallback.notifyIDCardResult(errorCode, resultMessage, resultDetail, mSpecifyParms.getZqOrderId(), mInternationIDCardInfo);
                    } catch (Exception e) {

                        ZQLog.w(TAG, e.getMessage(), e);
                    }
                }
                // Without liveness, a close command is sent when OCR text display is off. With
                // liveness, it is sent only when liveness went first and text display is off. Type
                // 4 is used only when no earlier path set a close type.
                if (mAuth == false) {
                    if (mOcr_text_display == false) {
                        if (closeSdkType == 0) {
                            closeSdkType = 4;
                        }
                        sendCloseCommand = true;
                    }
                } else {
                    //活体检测
                    if (mOcr_first == false && mOcr_text_display == false) {
                        if (closeSdkType == 0) {
                            closeSdkType = 4;
                        }
                        sendCloseCommand = true;
                    }
                }
                // With no card result and liveness enabled, the stored liveness and action bitmaps
                // for the order are recycled as well.
                if (isIdCardNoAllowNull && mAuth) {
                    if (BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap() != null &&
                            !BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap().isRecycled()) {
                        BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap().recycle();
                    }
                    if (BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getActionsBitmap() != null) {
                        Bitmap[] actionBitmaps = BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getActionsBitmap();
                        for (Bitmap bitmap : actionBitmaps) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                    }

                }
            } catch (Exception e) {
                ZQLog.w("com.belleria", e.getMessage());
            }
            super.onDestroy();
            // After the parent teardown, the log cache is flushed and logging switches back to the
            // "default" file before a garbage collection request.
            ZQLog.flushLogCache();
            ZQLog.setLogFile("default", true);
            System.gc();
        }
    }

    /**
     * 获取相机方向
     *
     * @return int 照片需旋转的角度
     */
    private int getCameraOrientation() {
        // Returns the degrees the captured photo must be rotated. It reads camera 0's info; when
        // the scanner's camera id equals CAMERA_FACING_FRONT it uses 360 minus the sensor
        // orientation, otherwise it offsets by the display rotation. For example, sensor 90 in
        // portrait (offset 0) gives 90, and with ROTATION_90 it gives 0. Below Lollipop it is
        // fixed at 90.
        int orientation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            if (mPhotoScanner.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                orientation = (360 - info.orientation);  // compensate the mirror
            } else {  // back-facing
                int degrees = getRotationalOffset();

                orientation = (info.orientation - degrees + 360) % 360;
            }
        } else {  // android 4
            orientation = 90;
        }
        return orientation;
    }

    /**
     * 获取设备方向（0，90，180，270）
     *
     * @return
     */
    public int getRotationalOffset() {
        // Maps the Surface rotation constant to degrees; any unlisted value, including ROTATION_0,
        // gives 0.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * 触摸聚焦
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are passed to the scanner for focusing, then handled by the default
        // implementation as well.
        if (mPhotoScanner != null) {
            mPhotoScanner.notifyTouch(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * 控制闪光灯
     */
    private void lightSwitch() {
        // Only refreshes the flash icon from the scanner's current state; it never toggles the
        // flash.
        if (mPhotoScanner != null) {
            if (mPhotoScanner.isLightOpen()) {
                mIvLight.setImageDrawable(getResources().getDrawable(R.drawable.ic_light_open));
            } else {
                mIvLight.setImageDrawable(getResources().getDrawable(R.drawable.ic_light_close));
            }
        }
    }

    /**
     * 按钮点击事件。
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Capture greys out the check icon and disables the check row after triggering the shot,
        // and any exception finishes the screen. The back row behaves like onBackPressed. The
        // check row toggles scanning and canResume together. The two text links open the H5 screen
        // with "license" or "privacy".
        int id = v.getId();
        if (id == R.id.iv_takephoto) {
            try {
                mPhotoScanner.takephoto();
                mIvCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_gray));
                mLl_check.setClickable(false);
            } catch (Exception e) {
                this.finish();
            }
        } else if (id == R.id.iv_light) {
            mPhotoScanner.openCloseLight();
            lightSwitch();
        } else if (id == R.id.ll_back) {
            userCancel = true;
            closeSdkType = 1;
            closeErrorCode = InternationErrorCode.USER_CANCEL.getCode() + "";
            sendCloseCommand = true;
            finish();
        } else if (id == R.id.ll_check) {
            isCheck = !isCheck;
            if (isCheck) {
                canResume = true;
                mIvCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green));
                mPhotoScanner.resumeScanning(mScanPreview.getSurfaceHolder());
            } else {
                canResume = false;
                mIvCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_uncheckgray));
                mPhotoScanner.pauseScanning(false);
                lightSwitch();// 刷新闪光灯图标
            }
        } else if (id == R.id.tv_apply_commit) {
            Intent intent = new Intent(this, ZQInternationH5Activity.class);
            intent.putExtra("zqOrderId", mSpecifyParms.getZqOrderId());
            intent.putExtra("licence_type", "license");
            startActivity(intent);
        } else if (id == R.id.tv_privacy) {
            Intent intent = new Intent(this, ZQInternationH5Activity.class);
            intent.putExtra("zqOrderId", mSpecifyParms.getZqOrderId());
            intent.putExtra("licence_type", "privacy");
            startActivity(intent);
        }
    }

    /**
     * Same as the back row: marks a user cancel with close type 1, so onDestroy reports
     * USER_CANCEL first.
     */
    @Override
    public void onBackPressed() {
        userCancel = true;
        closeSdkType = 1;
        closeErrorCode = InternationErrorCode.USER_CANCEL.getCode() + "";
        sendCloseCommand = true;
        finish();
    }


    /**
     * 海外service返回结果
     *
     * @param mInternationIDCardInfo
     * @param mInterCardResult
     * @param errorCode
     * @param resultDetail
     */
    public void afterIdCardServiceFront(InternationIDCardInfo mInternationIDCardInfo, boolean mInterCardResult, String errorCode, String resultDetail) {
        // The first parameter shadows the field, so the field is written only on success. On
        // success, liveness runs next only when it is enabled and was not done first; otherwise
        // scanEnd routes. On failure, close type 2 carries the service's code while errorCode
        // becomes PRO_ERROR with the service detail, the field stays null so onDestroy reports the
        // error, and the stored front bitmap is recycled after finish() is called.
        mLl_wait.setVisibility(View.INVISIBLE);
        mDetectStarttime = System.currentTimeMillis();

        if (mInterCardResult) {
            this.mInternationIDCardInfo = mInternationIDCardInfo;
            if (mAuth && mOcr_first == false) {
                //需进行活体检测
                callLivenessService();
            } else {
                //跳转到ocr信息页面
                scanEnd();
            }
        } else {
            closeSdkType = 2;
            closeErrorCode = errorCode + "";
            sendCloseCommand = true;
            this.errorCode = InternationErrorCode.PRO_ERROR.getCode();
            this.resultDetail = resultDetail;
            finish();
            if (BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFrontBitmap() != null &&
                    !BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFrontBitmap().isRecycled()) {
                BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFrontBitmap().recycle();
            }
        }

    }

    /**
     * 调用活体检测接口
     */
    private void callLivenessService() {
        // Sends the stored liveness and action bitmaps together with the card's id number and
        // name. The command string gets a region-specific suffix from the liveness activity. When
        // OCR text display is on, no request is sent and scanEnd opens the card-info screen
        // instead.
        mStartLivenessTime = System.currentTimeMillis();
        LivenessRequest request = new LivenessRequest();
        request.setLastStep(true);

        request.setCommands("liveness,liveness_detect" + ZQInternationFaceLivenessActivity.authCompareCommands(mInternationType));
        request.setLivenessImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap());
        request.setActionImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getActionsBitmap());
        request.setOrderId(mSpecifyParms.getZqOrderId());
        if (!mSpecifyParms.isOcr_text_display()) {
            // 显示进度
            mLivenessWaitDialog = new InternationLivenessWaitDialog(this);
            if (mLivenessWaitDialog != null) {
                Activity activity = mLivenessWaitDialog.getOwnerActivity();
                if (activity != null && !activity.isFinishing()) {
                    // The wait dialog is shown after 500 ms only if it reports an owner activity
                    // that is not finishing.
                    mLivenessWaitDialog.showDelay(500);
                }
            }
            try {
                request.setId_no(mInternationIDCardInfo.getIdNo());
                request.setName(mInternationIDCardInfo.getName());
                InternationFaceidLivenessService service = new InternationFaceidLivenessService(CommonEngine.zqInternationEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), mSpecifyParms.getToken(), mSpecifyParms.isRealAuth(), mSpecifyParms.getZqOrderId(), request);
                service.invokeLivenessAsyncTask(this);
            } catch (Exception e) {

                e.printStackTrace();
                resultDetail = e.getMessage();
                this.finish();
            }
        } else {
            scanEnd();
        }

    }


    /**
     * 海外活体检测结束
     *
     * @param code :返回状态
     */
    public void afterLivenessService(boolean success, String code) {
        // Records the liveness tracking event, closes the wait dialog if it is still showing, and
        // routes through scanEnd whatever the outcome.
        livenessDetectTrackEvent(success, code);
        if (mLivenessWaitDialog != null) {
            if (mLivenessWaitDialog.isShowing()) {
                Activity activity = mLivenessWaitDialog.getOwnerActivity();
                if (activity != null && !activity.isFinishing()) {
                    mLivenessWaitDialog.dismissLoading();
                }
            }
        }
        scanEnd();
    }

    /**
     * 扫描结束 跳转到下一界面或结束界面
     */

    private void scanEnd() {
        // Routing: with liveness enabled and OCR first, text display opens the card-info screen,
        // and no display shows the finish dialog and then opens the liveness screen. In every
        // other case, text display opens the card-info screen and no display simply finishes.
        if (mAuth && mOcr_first) {
            if (mOcr_text_display) {
                startActiivty(ZQInternationCardInfoActivity.class);
            } else {
                final InternationLivenessFinishDialog livenessFinishDialog = new InternationLivenessFinishDialog(this, true);
                Activity activity = livenessFinishDialog.getOwnerActivity();
                if (activity != null && !activity.isFinishing()) {
                    livenessFinishDialog.showDelay(500);
                }
                Handler handler = new Handler();
                // The dialog appears after 500 ms, and the liveness screen opens 3000 ms after
                // this call, whether or not the dialog was dismissed, unless the screen was left
                // (cancel, timeout) by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (livenessFinishDialog != null) {
                            if (livenessFinishDialog.isShowing()) {
                                Activity activity = livenessFinishDialog.getOwnerActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    livenessFinishDialog.dismissLoading();
                                }
                            }
                        }
                        startActiivty(ZQInternationFaceLivenessActivity.class);
                    }
                }, 3000);
            }
        } else {
            if (mOcr_text_display) {
                startActiivty(ZQInternationCardInfoActivity.class);
            } else {
                this.finish();
            }
        }
    }

    /**
     * 跳转到下一个界面
     *
     * @param clazz
     */
    private void startActiivty(Class clazz) {
        // Passes the flow parameters, the recognised card text (empty when no card info was
        // stored) and the liveness start time, then finishes, so onDestroy runs with the card info
        // already set on the success path.
        Intent intent = new Intent(this, clazz);
        Bundle bundle = new Bundle();
        bundle.putSerializable("specify_parms", mSpecifyParms);
        InternationIDCardText idCardText = new InternationIDCardText();
        if (mInternationIDCardInfo != null) {
            idCardText.addCardText(mInternationIDCardInfo);
        }
        bundle.putSerializable("idcardtext", idCardText);
        // When liveness never started, the Long is null and this string becomes "null".
        bundle.putString("mStartLivenessTime", mStartLivenessTime + "");
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
    }

    /**
     * dp转px
     *
     * @param context
     * @param dpValue
     * @return
     */
    public static int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Builds a separate liveness_detect event from the same per-order list, starting at
     * mStartLivenessTime and ending now, with status "1" or "0".
     */
    private void livenessDetectTrackEvent(boolean success, String code) {
        TrackEventBean mLivenessDetectBean = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        mLivenessDetectBean.setEvent_name("liveness_detect");
        mLivenessDetectBean.setEvent_start_time(mStartLivenessTime + "");
        mLivenessDetectBean.setEvent_end_time(System.currentTimeMillis() + "");
        if (success) {
            mLivenessDetectBean.setEvent_status("1");
        } else {
            mLivenessDetectBean.setEvent_status("0");
            // code must be non-null on failure. Network and server errors are logged as a network
            // error, an expired order as an order timeout, and any other code as no face found.
            if (code.equals(ApiErrorCode.NET_ERROR.getCode()) || code.equals(ApiErrorCode.SERVER_EXCEPTION.getCode())) {
                mLivenessDetectBean.setEvent_error_message("网络异常");
            } else if (code.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
                mLivenessDetectBean.setEvent_error_message("订单超时");
            } else {
                mLivenessDetectBean.setEvent_error_message("图片找不到人脸");
            }
        }
    }
}
