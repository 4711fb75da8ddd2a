/*
 * Captures one or both sides of an ID card. CardScanner preview frames go to IDCardOCR, and its
 * detectSuccess callback uploads the card (with the portrait for the front) through IDCardService
 * or FaceidIDCardService. The service answers through afterIdCardServiceFront or
 * afterIdCardServiceBack, which store the text in mText and then move to the back side, finish
 * through scanEnd, or show OCRGuideDialog and rescan. mBusy blocks frame analysis while an upload
 * is in flight, and each side's search time is tracked as an event. Every exit goes through close
 * or open, and onDestroy sends the failure callback for the current step unless the flow was
 * handed on or this is a retake.
 */
package com.belleria.faceu.sdk.common.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.IDCardOCR;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.BusinessCloseAsyncTask;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.dialog.GuideDialog;
import com.belleria.faceu.sdk.common.dialog.LivenessWaitDialog;
import com.belleria.faceu.sdk.common.dialog.OCRGuideDialog;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationCameraActivity;
import com.belleria.faceu.sdk.common.model.DetectionInfo;
import com.belleria.faceu.sdk.common.model.IDCardText;
import com.belleria.faceu.sdk.common.model.OcrParam;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.scanner.CardScanner;
import com.belleria.faceu.sdk.common.service.FaceidIDCardService;
import com.belleria.faceu.sdk.common.service.FaceidLivenessService;
import com.belleria.faceu.sdk.common.service.IDCardService;
import com.belleria.faceu.sdk.common.view.OverlayView;
import com.belleria.faceu.sdk.common.view.Preview;

/**
 * 国内版身份证拍摄。按模式（3 正面，19/51 正反面，48 反面；重拍时为 newIdCardOperation）在预览帧中找证件，
 * 正面须带人像，上传识别后：显示文字时进信息页，否则结束（仅 OCR）、转活体页（OCR 优先）或发活体请求（活体优先）。
 * 相机权限与生命周期沿用 ZQInternationCameraActivity，sdk_close 走国内 BusinessCloseAsyncTask。
 */
public class ZQOcrActivity extends ZQInternationCameraActivity implements IDCardOCR.OcrDetectListener, View.OnClickListener {
    private static final String TAG = "ZQOcrActivity";
    /**
     * One detector per screen, released in onDestroy.
     */
    private final IDCardOCR mOcr = new IDCardOCR();
    private CardScanner mScanner;
    private Preview mPreview;
    private TextView mTvTip;
    private View mLlWait;
    private LivenessWaitDialog mLivenessWaitDialog;
    /**
     * Event for the side being searched. startDetect starts it, and its end time is set when a
     * card is accepted.
     */
    private TrackEventBean mDetectEvent;
    private IDCardText mText;
    private String mStartLivenessTime;
    /**
     * Error that onDestroy reports; it stays PRO_ERROR unless close is given another.
     */
    private ErrorCode mError = ErrorCode.PRO_ERROR;
    private int mMode;
    // mBack 正在拍反面；mBusy 上传中，不取帧；mDone 已交给下一步，onDestroy 不回调错误；mLiveness 活体请求中
    private boolean mAuth, mOcrFirst, mRetake, mGuide, mBack, mBusy, mDone, mLiveness, mCanResume;

    @Override
    protected void initData() {
        mSpecifyParms = (SpecifyParms) getIntent().getSerializableExtra("specify_parms");
        // Carried across screens so the liveness_detect event keeps its start time; it may be
        // null.
        mStartLivenessTime = getIntent().getStringExtra("mStartLivenessTime");
        // 重拍时带着信息页的文字，只替换重拍的一面
        mText = (IDCardText) getIntent().getSerializableExtra("idcardtext");
        if (mText == null) {
            mText = new IDCardText();
            // A fresh card starts from empty info objects, so fields of a side never captured stay
            // as those objects leave them.
            setFront(new IDCardFrontInfo());
            setBack(new IDCardBackInfo());
        }
        mAuth = mSpecifyParms.isAuth();
        mOcrFirst = mSpecifyParms.isOcr_first();
        // A retake uses newIdCardOperation as the mode. mRetake also suppresses onDestroy's
        // failure callback and sdk_close, because the info page is still open.
        mRetake = mSpecifyParms.getIdCardOperationType() == 1;
        mMode = mRetake ? mSpecifyParms.getNewIdCardOperation() : mSpecifyParms.getIdCardOperation();
        // A mode without the FRONT_DETECT bit starts directly on the back.
        mBack = (mMode & IDCardOperation.FRONT_DETECT) == 0;
        // The guide is shown only in OCR-first flows that ask for it, once, from onResume.
        mGuide = mOcrFirst && mSpecifyParms.isNeedUserGuide();
        mCanResume = true;
        // The first detect event starts before the camera opens, so its time includes camera
        // start-up.
        startDetect();
    }

    @Override
    protected void showCameraWaitingView() {
        setContentView(R.layout.ac_zq_ocr);
    }

    @Override
    protected void showCameraScannerOverlay() {
        try {
            // 证件框：左右 20dp，距顶 80dp，高宽比 0.63（身份证 85.6 x 54 mm）
            int width = getResources().getDisplayMetrics().widthPixels, side = Preview.dip2px(this, 20), top = Preview.dip2px(this, 80);
            // The guide spans the width minus both margins, with a height of 0.63 times that
            // width. For example, with side 60 px and top 240 px on a 1080 px screen it is 960
            // wide and 604 tall (960 × 0.63 = 604.8, truncated).
            Rect guide = new Rect(side, top, width - side, top + (int) ((width - 2 * side) * 0.63f));
            mScanner = new CardScanner(this, ORIENTATION_PORTRAIT, guide, null) {
                @Override
                protected void onPreview(byte[] data, Camera camera) {
                    // 找到证件时 detectSuccess 拿到证件图与人像
                    if (!mBusy) {
                        // Frames are dropped while an upload runs, and results arrive through
                        // detectSuccess and detectScore.
                        mOcr.internationIdCardDetect(data, mPreviewWidth, mPreviewHeight, new DetectionInfo(), Bitmap.Config.ARGB_8888);
                    }
                }
            };
            setContentView(R.layout.ac_zq_ocr);
            mPreview = (Preview) findViewById(R.id.scan_preview);
            mTvTip = (TextView) findViewById(R.id.tv_tip);
            mTvTip.setText(mBack ? R.string.ocr_back_tip : R.string.ocr_front_tip);
            mLlWait = findViewById(R.id.ll_upload);
            findViewById(R.id.ll_back).setOnClickListener(this);
            OverlayView overlay = (OverlayView) findViewById(R.id.ocr_overlay);
            overlay.setGuideColor(Color.WHITE);
            overlay.setGuideAndRotation(guide, 0);
            // The OCR module and its listener are set up before prepareScanner begins delivering
            // frames.
            mOcr.init(this, OcrParam.getOcrParam());
            mOcr.setOcrDetectListener(this);
            mScanner.prepareScanner();
        } catch (Exception e) {
            ZQLog.e(TAG, "camera error", e);
            // Any set-up failure closes with type 3, which onDestroy reports as CAMERA_ERROR.
            close(3, ErrorCode.CAMERA_ERROR);
        }
    }

    @Override
    protected boolean restartPreview() {
        // 引导框确认前保持暂停
        try {
            // While blocked it returns true without resuming, so the preview stays paused until
            // the guide is confirmed.
            return !mCanResume || mScanner.resumeScanning(mPreview.getSurfaceHolder());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mGuide is cleared first, so only the first real resume shows the guide.
        if (mGuide && !needHangResume && !isFinishing()) {
            mGuide = false;
            GuideDialog dialog = new GuideDialog(this, mAuth ? 3 : 1, mSpecifyParms.getZqOrderId());
            dialog.setOnCancelLisenter(new GuideDialog.OnCancleLisenter() {
                @Override
                public void sure() {
                    // Confirming allows resume and restarts the preview. Cancel leaves it paused.
                    mCanResume = true;
                    restartPreview();
                }

                @Override
                public void cancel() {
                }
            });
            dialog.show();
            // Pausing after show and clearing mCanResume keep base-class resumes from restarting
            // frames behind the dialog.
            mScanner.pauseScanning(true);
            mCanResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScanner != null) {
            mScanner.pauseScanning(true);
        }
    }

    /**
     * 找到证件：拍正面时须有人像，拍反面时须无人像；证件图（正面连同人像）上传
     */
    @Override
    public boolean detectSuccess(int errCode, Bitmap card, Bitmap face, float blurrinessScore, float exposureScore, float brightnessScore) {
        // A frame is accepted only when portrait presence matches the side: the front needs a face
        // and the back needs none. Frames arriving during an upload are rejected.
        if (mBusy || (face == null) != mBack) {
            return false;
        }
        // Set before the upload so onPreview skips frames until rescan clears it.
        mBusy = true;
        mDetectEvent.setEvent_end_time("" + System.currentTimeMillis());
        mLlWait.setVisibility(View.VISIBLE);
        String side = mBack ? "id_card_back" : "id_card_front";
        IdCardOcrRequest request = new IdCardOcrRequest();
        request.setOrderId(mSpecifyParms.getZqOrderId());
        // Example: a front whose recognise bit is set in the mode gives
        // "id_card_front_detect,id_card_front_ocr"; without the bit, only "id_card_front_detect".
        request.setCommands(side + "_detect" + ((mMode & (mBack ? IDCardOperation.BACK_RECOGNIZE_MASK : IDCardOperation.FRONT_RECOGNIZE_MASK)) != 0 ? "," + side + "_ocr" : ""));
        // 仅 OCR 时拍完最后一面即最后一步；认证之后还有活体
        request.setLastStep(!mAuth && (mBack || (mMode & IDCardOperation.BACK_DETECT) == 0));
        request.setFront(!mBack);
        if (mBack) {
            request.setBackImage(card);
        } else {
            request.setFrontImage(card);
            request.setFaceImage(face);
            // Front images are kept per order for later screens.
            images().setFrontBitmap(card);
            images().setFaceBitmap(face);
        }
        try {
            // Auth uses FaceidIDCardService with the real-auth flag; plain OCR uses IDCardService.
            // The result returns through afterIdCardServiceFront or afterIdCardServiceBack.
            IDCardService service = mAuth
                    ? new FaceidIDCardService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(),
                    mSpecifyParms.getSecretKey(), mSpecifyParms.getToken(), mSpecifyParms.isRealAuth(), request)
                    : new IDCardService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(),
                    mSpecifyParms.getSecretKey(), mSpecifyParms.getToken(), request);
            service.invokeIDCardOcrAsyncTask(this);
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            // resultDetail carries the exception text into onDestroy's callback.
            resultDetail = e.getMessage();
            close(2, ErrorCode.PRO_ERROR);
        }
        // The frame counts as handled even when the service failed to start.
        return true;
    }

    @Override
    public void detectScore(float blurrinessScore, float exposureScore, float brightnessScore) {
    }

    /**
     * 正面结果（IDCardService 调用；成功时已回调 notifyIDCardFrontResult）
     */
    public void afterIdCardServiceFront(IDCardFrontInfo info, boolean success, String errorCode, String detail) {
        if (success) {
            // Only successful results overwrite mText, so a retake keeps the other side's text.
            setFront(info);
        }
        afterCard(success, errorCode, detail);
    }

    /**
     * 反面结果（IDCardService 调用；成功时已回调 notifyIDCardBackResult）
     */
    public void afterIdCardServiceBack(IDCardBackInfo info, boolean success, String errorCode, String detail) {
        if (success) {
            setBack(info);
        }
        afterCard(success, errorCode, detail);
    }

    private void afterCard(boolean success, String errorCode, String detail) {
        mLlWait.setVisibility(View.INVISIBLE);
        // After a successful front, a mode with the back bit switches to the back. rescan starts
        // the back's detect event before frames are read again.
        if (success && !mBack && (mMode & IDCardOperation.BACK_DETECT) != 0) {
            mBack = true;
            mTvTip.setText(R.string.ocr_back_tip);
            rescan();
        } else if (success) {
            scanEnd();
        } else if (ApiErrorCode.IDCARD_FRONT_RECOGNIZE_ERROR.getCode().equals(errorCode)
                || ApiErrorCode.IDCARD_BACK_RECOGNIZE_ERROR.getCode().equals(errorCode)) {
            // 识别不出：提示拍摄要点，关闭后重新找证件
            OCRGuideDialog dialog = new OCRGuideDialog(this, mSpecifyParms.getZqOrderId());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Frames resume only after the dialog is dismissed.
                    rescan();
                }
            });
            dialog.show();
        } else {
            // Other failures close with PRO_ERROR. closeErrorCode is then replaced by the server's
            // code, which sdkClose sends.
            resultDetail = detail;
            close(2, ErrorCode.PRO_ERROR);
            closeErrorCode = errorCode;
        }
    }

    private void rescan() {
        startDetect();
        // The new event starts before mBusy is cleared, so any frame accepted next already has a
        // current event.
        mBusy = false;
    }

    private void startDetect() {
        // Each side gets its own event from the order's list.
        mDetectEvent = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        mDetectEvent.setEvent_name(mBack ? "id_card_back_detect" : "id_card_front_detect");
        mDetectEvent.setEvent_start_time("" + System.currentTimeMillis());
    }

    private void setFront(IDCardFrontInfo info) {
        mText.setName(info.getName());
        mText.setIdNo(info.getIdNo());
        mText.setGender(info.getGender());
        mText.setRace(info.getRace());
        mText.setBirth(info.getBirth());
        mText.setAddress(info.getAddress());
    }

    private void setBack(IDCardBackInfo info) {
        mText.setIssuedBy(info.getIssuedBy());
        mText.setValidDate(info.getValidDate());
    }

    private BitmapInstance images() {
        return BitmapInstance.getInstance(mSpecifyParms.getZqOrderId());
    }

    /**
     * 证件拍完：信息页（重拍时回到原信息页）、结束（仅 OCR）、活体页（OCR 优先）或活体请求（活体优先）
     */
    private void scanEnd() {
        // Liveness-first auth stamps the liveness start here, and open passes the value on to the
        // next screen.
        if (mAuth && !mOcrFirst) {
            mStartLivenessTime = "" + System.currentTimeMillis();
        }
        // Showing text always goes to ZQCardInfoActivity first, whatever the flow.
        if (mSpecifyParms.isOcr_text_display()) {
            open(ZQCardInfoActivity.class);
        } else if (!mAuth) {
            mDone = true;
            // Plain OCR ends here with type 4 and no error, and mDone stops onDestroy's failure
            // callback.
            close(4, null);
        } else if (mOcrFirst) {
            // OCR-first auth hands the recognised name and number to the liveness screen through
            // SpecifyParms.
            mSpecifyParms.setId_no(mText.getIdNo());
            mSpecifyParms.setName(mText.getName());
            open(ZQFaceLivenessActivity.class);
        } else {
            callLivenessService();
        }
    }

    private void open(Class<?> next) {
        // mDone is set before finish, so onDestroy sends no failure callback. sendCloseCommand
        // stays false, so no sdk_close is sent either.
        mDone = true;
        Intent intent = new Intent(this, next);
        intent.putExtra("specify_parms", mSpecifyParms);
        intent.putExtra("idcardtext", mText);
        intent.putExtra("mStartLivenessTime", mStartLivenessTime);
        startActivity(intent);
        finish();
    }

    /**
     * 活体优先：用活体页留在 BitmapInstance 的图片发 faceid 活体请求，命令同 ZQCardInfoActivity
     */
    private void callLivenessService() {
        // mLiveness makes onDestroy report a failure as a liveness result instead of a card
        // result.
        mLiveness = true;
        mLivenessWaitDialog = new LivenessWaitDialog(this);
        mLivenessWaitDialog.showDelay(500);
        LivenessRequest request = new LivenessRequest();
        request.setLastStep(true);
        request.setOrderId(mSpecifyParms.getZqOrderId());
        // An empty modify string means no modify_info command, with the same commands as the
        // liveness screen.
        request.setCommands(ZQFaceLivenessActivity.authCommands(mSpecifyParms, ""));
        request.setLivenessImage(images().getLivenessBitmap());
        request.setActionImage(images().getActionsBitmap());
        // ID data comes from this scan's text, not from SpecifyParms.
        request.setId_no(mText.getIdNo());
        request.setName(mText.getName());
        try {
            new FaceidLivenessService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(),
                    mSpecifyParms.getToken(), mSpecifyParms.isRealAuth(), mSpecifyParms.getZqOrderId(), request).invokeLivenessAsyncTask(this);
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            resultDetail = e.getMessage();
            close(2, ErrorCode.PRO_ERROR);
        }
    }

    /**
     * 活体请求结束（LivenessService 调用；结果已回调 notifyLivenessCompareResult）
     */
    public void afterLivenessService(boolean success, String errorCode) {
        // Logs liveness_detect with the start time from scanEnd or the intent. Failures carry the
        // server code.
        TrackEventBean bean = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        bean.setEvent_name("liveness_detect");
        bean.setEvent_start_time(mStartLivenessTime);
        bean.setEvent_end_time("" + System.currentTimeMillis());
        bean.setEvent_status(success ? "1" : "0");
        if (!success) {
            bean.setEvent_error_code(errorCode);
        }
        // The flow ends with type 4 whatever the outcome, since the service has already reported
        // the result.
        mDone = true;
        close(4, null);
    }

    /**
     * 订单超时（服务端 003001）：onDestroy 中以 USER_TIMEOUT 回调
     */
    @Override
    public void notifyUserTimeout(boolean timeout, boolean front, boolean close, String errorCode) {
        // onDestroy then reports USER_TIMEOUT for whichever step is current.
        close(2, ErrorCode.USER_TIMEOUT);
    }

    @Override
    public void onClick(View v) {
        // Only the back control is registered, so any click cancels.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        close(1, ErrorCode.USER_CANCEL);
    }

    /**
     * closeType：1 取消，2 超时/出错，3 相机错误，4 正常结束（error 为 null）
     */
    private void close(int closeType, ErrorCode error) {
        // A null error keeps mError and whatever closeErrorCode was set before. Normal endings
        // pass null.
        closeSdkType = closeType;
        if (error != null) {
            mError = error;
            closeErrorCode = "" + error.getCode();
        }
        sendCloseCommand = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mLivenessWaitDialog != null) {
            mLivenessWaitDialog.dismissLoading();
        }
        if (mScanner != null) {
            mScanner.endScanning();
        }
        mOcr.removeOcrDetectListener();
        mOcr.releaseModule();
        // 重拍时信息页仍在：不回调错误，不结束订单
        boolean close = sendCloseCommand && !mRetake;
        sendCloseCommand = false; // 基类发的是国际版 sdk_close
        // The failure callback is sent only when the flow was neither handed on nor completed and
        // this is not a retake. A camera close overrides mError, and the callback type follows the
        // step: liveness request, back side, or front side.
        if (!mDone && !mRetake) {
            ErrorCode error = closeSdkType == 3 ? ErrorCode.CAMERA_ERROR : mError;
            // A detail saved by a failure replaces the error's default detail.
            String detail = TextUtils.isEmpty(resultDetail) ? error.getErrorDetail() : resultDetail;
            ZQEngineCallback callback = CommonEngine.zqEngineCallback;
            try {
                if (mLiveness) {
                    callback.notifyLivenessCompareResult(error.getCode(), error.getErrorDesp(), detail, mSpecifyParms.getZqOrderId(), null);
                } else if (mBack) {
                    callback.notifyIDCardBackResult(error.getCode(), error.getErrorDesp(), detail, mSpecifyParms.getZqOrderId(), null);
                } else {
                    callback.notifyIDCardFrontResult(error.getCode(), error.getErrorDesp(), detail, mSpecifyParms.getZqOrderId(), null);
                }
            } catch (Exception e) {
                ZQLog.w(TAG, e.getMessage(), e);
            }
        }
        super.onDestroy();
        if (close) {
            // Sent after super.onDestroy with the stored type and the last closeErrorCode.
            sdkClose(this, mSpecifyParms, closeSdkType, closeErrorCode);
        }
    }

    /**
     * 结束订单：sdk_close 事件（closeType，errorCode 非空时带上）连同订单的埋点一起上报
     */
    static void sdkClose(Context context, SpecifyParms parms, int closeType, String errorCode) {
        // Adds the sdk_close event to the order's events, then uploads the whole list with the
        // service code in one BusinessCloseAsyncTask.
        TrackEventList events = TrackEventList.getInstance(parms.getZqOrderId());
        TrackEventBean bean = events.getTrackEventBean();
        bean.setEvent_name("sdk_close");
        bean.setEvent_start_time("" + System.currentTimeMillis());
        // Here the status holds the close type instead of the "1"/"0" used by other events.
        bean.setEvent_status("" + closeType);
        if (!TextUtils.isEmpty(errorCode)) {
            bean.setEvent_error_code(errorCode);
        }
        new BusinessCloseAsyncTask(context, CommonEngine.getRunEnv(), parms.getAppKey(), parms.getSecretKey(), parms.getToken(),
                parms.getZqOrderId(), events.getServiceCode(), events.getTrackEventBeansList()).execute();
    }

    @Override
    protected boolean getDebug() {
        return false;
    }
}
