/*
 * Runs an action-liveness session on top of the shared camera activity. initData reads
 * SpecifyParms from the intent, showCameraScannerOverlay builds a FaceScanner from the requested
 * actions and binds the views, and the scanner callback feeds each state change into
 * setViewByType, which drives the tips, sounds and step counter. Captured face and action bitmaps
 * are stored per order in BitmapInstance, so the service request, ZQOcrActivity and onDestroy read
 * them by order id. After the last action, a delayed SUCCESS message either reports the local
 * images (login) or calls the liveness service, whose reply comes back through
 * afterLivenessService or notifyUserTimeout. Every exit goes through close or finish, and
 * onDestroy then picks the failure code and sends the domestic sdk_close.
 */
package com.belleria.faceu.sdk.common.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.dialog.GuideDialog;
import com.belleria.faceu.sdk.common.dialog.LivenessWaitDialog;
import com.belleria.faceu.sdk.common.dialog.OutTimesDialog;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationCameraActivity;
import com.belleria.faceu.sdk.common.model.FaceInfo;
import com.belleria.faceu.sdk.common.model.LivenessParam;
import com.belleria.faceu.sdk.common.model.Pose;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.scanner.FaceScanner;
import com.belleria.faceu.sdk.common.service.FaceidLivenessService;
import com.belleria.faceu.sdk.common.service.LivenessService;
import com.belleria.faceu.sdk.common.tool.AppUtils;
import com.belleria.faceu.sdk.common.tool.SoundPoolUtil;
import com.belleria.faceu.sdk.common.view.FaceCircleView;
import com.belleria.faceu.sdk.common.view.NumberView;
import com.belleria.faceu.sdk.common.view.Preview;

import java.util.ArrayList;

/**
 * 国内版活体检测界面。仅活体（LivenessService，可带比对图）、人脸登录（不请求，本地结果）、
 * 认证（OCR 优先：FaceidLivenessService；活体优先：图片留在 BitmapInstance，转 ZQOcrActivity）。
 * 相机权限与生命周期沿用 ZQInternationCameraActivity，sdk_close 走国内的 ZQOcrActivity.sdkClose。
 */
public class ZQFaceLivenessActivity extends ZQInternationCameraActivity implements View.OnClickListener {
    private static final String TAG = "ZQFaceLivenessActivity";
    /**
     * Private message codes for mHandler: TIP_REPLAY shows the tip again for the scanner's current
     * type, and SUCCESS ends the session.
     */
    private static final int TIP_REPLAY = 96;
    private static final int SUCCESS = 95;

    private FaceScanner mFaceScanner;
    private Preview mPreview;
    private View mLlProtocal, mTipLayout;
    private ImageView mIvTip, mIvCheck, mIvSound;
    private NumberView mNumberView;
    private FaceCircleView mFvLiveness;
    private TextView mTvActionTip, mTvErrorTip, mTvStartFace;
    private SoundPoolUtil mSoundPoolUtil;
    private LivenessWaitDialog mLivenessWaitDialog;

    /**
     * mIsCheck mirrors the agreement checkbox and starts ticked. mCanResume gates restartPreview,
     * so the scanner stays paused while a dialog or an unticked box holds it.
     */
    private boolean mAuth, mOcrFirst, mVoice, mIsStart, mIsCheck = true, mCanResume = true;
    /**
     * Exit reasons that onDestroy reads to choose the error code it reports when no liveness image
     * was captured.
     */
    private boolean mUserCancel, mUserTimeOut, mUserCountOut;
    private String mNewIDCardInFo, mCurrentAction, mStartActionTime;
    private long mLivenessStartTime;
    private int mContinueErrorCount, mTotalErrorCount; // 动作连续错误次数、错误总次数

    /**
     * Scanner events arrive here: the first detection starts the action sequence, state changes
     * update the UI, and captured images are stored per order.
     */
    private final FaceScanner.FaceScannerCallBack mScannerCallBack = new FaceScanner.FaceScannerCallBack() {
        @Override
        public void detSuccess(boolean hasFirstImage, FaceInfo info) {
            // 协议区域仍显示时（未点开始）不开始动作
            if (mIsStart || mLlProtocal.getVisibility() == View.VISIBLE) return;
            // mIsStart makes this one-shot, so the scanner is started only once however many
            // detections follow.
            mIsStart = true;
            mTipLayout.setVisibility(View.VISIBLE);
            // The step indicator is shown only when more than one action is requested.
            mNumberView.setVisibility(mSpecifyParms.getActionNum() > 1 ? View.VISIBLE : View.GONE);
            mFaceScanner.start();
            // The pending re-prompt is dropped because the scanner will now report its own type.
            mHandler.removeMessages(TIP_REPLAY);
        }

        @Override
        public void typeChanged(int type, ArrayList<Pose> poses) {
            ZQLog.i(TAG, "typeChanged: type=" + type);
            if (mUserCountOut) return; // 次数超限后不再提示
            // Any state change hides the agreement area for the rest of the session.
            mLlProtocal.setVisibility(View.GONE);
            setViewByType(type);
            // Without a pose list only the tip changes and the step counter keeps its last value.
            if (poses == null) return;
            mNumberView.setLength(poses.size());
            // ALL_SUCCESS marks every step done (index equals size). RESTART and ACTION_ERROR
            // leave the index untouched, so the counter never moves back on an error.
            if (type == FaceScanner.ACTION_ALL_SUCCESS) {
                mNumberView.setIndex(poses.size());
            } else if (type != FaceScanner.RESTART && type != FaceScanner.ACTION_ERROR) {
                int index = 0; // 第一个未完成的动作
                while (index < poses.size() - 1 && poses.get(index).isSuccess()) index++;
                mNumberView.setIndex(index);
            }
        }

        @Override
        public void postImage(Bitmap bitmap) {
            // A non-null liveness bitmap is what onDestroy treats as a finished capture, so
            // storing it here changes which callback is sent on exit.
            images().setLivenessBitmap(bitmap);
        }

        @Override
        public void postActionImage(Bitmap[] bitmaps) {
            // A null array is ignored and any action images stored earlier are kept.
            if (bitmaps != null) images().setActionsBitmap(bitmaps);
        }
    };

    /**
     * The handler serves both as the 5-second re-prompt timer and as the delay before finishing a
     * successful session.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The re-prompt only runs while a scanner exists. After onDestroy clears it, a late
            // message does nothing.
            if (msg.what == TIP_REPLAY && mFaceScanner != null) {
                setViewByType(mFaceScanner.getType());
            } else if (msg.what == SUCCESS) {
                // Capture, speaker and all pending messages are stopped before reporting, so no
                // late TIP_REPLAY or second SUCCESS runs after the result.
                if (mFaceScanner != null) mFaceScanner.endScanning();
                AppUtils.closeSpeaker(ZQFaceLivenessActivity.this);
                mSoundPoolUtil.onPause();
                removeCallbacksAndMessages(null);
                if (mIsLogin) {
                    // 人脸登录：不请求服务端，本地人脸图与动作图直接回调
                    LivenessCompareInfo info = new LivenessCompareInfo();
                    info.setFaceImage(images().getLivenessBitmap());
                    info.setActionImages(images().getActionsBitmap());
                    // Login reports success directly with the local images. onDestroy then finds a
                    // liveness bitmap and skips its failure callback, and mIsLogin suppresses
                    // sdk_close.
                    CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(), ErrorCode.SUCCESS.getErrorDesp(),
                            ErrorCode.SUCCESS.getErrorDetail(), mSpecifyParms.getZqOrderId(), info);
                    finish();
                } else {
                    callLivenessService();
                }
            }
        }
    };

    /**
     * The bitmap holder is keyed by the order id from SpecifyParms, so it is usable only after
     * initData has run.
     */
    private BitmapInstance images() {
        return BitmapInstance.getInstance(mSpecifyParms.getZqOrderId());
    }

    @Override
    protected void initData() {
        // specify_parms must be present, because every later step dereferences mSpecifyParms.
        mSpecifyParms = (SpecifyParms) getIntent().getSerializableExtra("specify_parms");
        // ZQCardInfoActivity 修改过的身份证信息，非空时加 modify_info
        mNewIDCardInFo = getIntent().getStringExtra("newIdCardInfo") == null ? "" : getIntent().getStringExtra("newIdCardInfo");
        // mAuth with mOcrFirst means the card was read before this screen. mAuth without it means
        // liveness comes first and the card is read afterwards.
        mAuth = mSpecifyParms.isAuth();
        mOcrFirst = mSpecifyParms.isOcr_first();
        mIsLogin = mSpecifyParms.isLogin();
        mVoice = mSpecifyParms.isOpenSpeaker();
        // The sound pool starts from the caller's speaker flag, and setVoice toggles it later.
        mSoundPoolUtil = new SoundPoolUtil(this, mVoice);
    }

    @Override
    protected void showCameraWaitingView() {
        // This layout is shown while the camera is not ready. setPreviewLayout inflates the same
        // layout again and binds its views.
        setContentView(R.layout.ac_zq_face_liveness);
    }

    @Override
    protected void showCameraScannerOverlay() {
        try {
            LivenessParam param = new LivenessParam();
            param.setActionNum(mSpecifyParms.getActionNum());
            param.setSaveActionImage(mSpecifyParms.isMySaveActionImage());
            // Clearing first means only the caller's action list is used, in the order given.
            param.clearSpecifiedActions();
            for (Integer action : mSpecifyParms.getActions()) {
                param.addSpecifiedAction(action);
            }
            mFaceScanner = new FaceScanner(this, ORIENTATION_PORTRAIT, param);
            mFaceScanner.setFaceScannerCallBack(mScannerCallBack);
            // Scanner preparation and view binding share the try block. Any camera failure closes
            // with type 3 and CAMERA_ERROR, and the early return keeps the code below from
            // touching unbound views.
            mFaceScanner.prepareScanner();
            setPreviewLayout();
        } catch (Exception e) {
            ZQLog.e(TAG, "camera error", e);
            close(3, ErrorCode.CAMERA_ERROR);
            return;
        }
        // With neither login, OCR-first auth nor a guide, the agreement area stays visible.
        // detSuccess then ignores faces until the start button hides it.
        if (mIsLogin || (mAuth && mOcrFirst)) {
            // 登录或 OCR 之后：不显示协议，直接开始
            mLlProtocal.setVisibility(View.INVISIBLE);
            // The first prompt appears after one second, even if the scanner has not reported a
            // type yet.
            mHandler.sendEmptyMessageDelayed(TIP_REPLAY, 1000);
        } else if (mSpecifyParms.isNeedUserGuide()) {
            // 引导框确认前暂停扫描
            mLlProtocal.setVisibility(View.GONE);
            // The guide dialog opens 400 ms later, and showGuideDialog keeps mCanResume false
            // until it is confirmed.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGuideDialog();
                }
            }, 400);
        }
    }

    private void showGuideDialog() {
        // The dialog variant depends on mAuth.
        GuideDialog dialog = new GuideDialog(this, mAuth ? 4 : 2, mSpecifyParms.getZqOrderId());
        dialog.setOnCancelLisenter(new GuideDialog.OnCancleLisenter() {
            @Override
            public void sure() {
                // Confirming allows resume, restarts frames on the current surface and schedules
                // the first prompt. Cancel does nothing, so the scanner stays paused.
                mCanResume = true;
                mFaceScanner.resumeScanning(mPreview.getSurfaceHolder());
                mHandler.sendEmptyMessageDelayed(TIP_REPLAY, 1000);
            }

            @Override
            public void cancel() {
            }
        });
        dialog.show();
        // Pausing and clearing mCanResume stop restartPreview from resuming the camera while the
        // dialog is on top.
        mFaceScanner.pauseScanning(true);
        mCanResume = false;
    }

    private void setPreviewLayout() {
        setContentView(R.layout.ac_zq_face_liveness);
        mPreview = (Preview) findViewById(R.id.face_ar_preview);
        mPreview.setFitType(Preview.FIT_HEIGHT);
        mLlProtocal = findViewById(R.id.ll_protocal);
        mTipLayout = findViewById(R.id.face_ar_tip_layout);
        mIvTip = (ImageView) findViewById(R.id.face_ar_tip_image);
        mIvCheck = (ImageView) findViewById(R.id.iv_check);
        mIvSound = (ImageView) findViewById(R.id.iv_sound);
        mNumberView = (NumberView) findViewById(R.id.face_ar_step_view);
        mFvLiveness = (FaceCircleView) findViewById(R.id.fv_liveness);
        mTvActionTip = (TextView) findViewById(R.id.tv_action_tip);
        mTvErrorTip = (TextView) findViewById(R.id.tv_error_tip);
        mTvStartFace = (TextView) findViewById(R.id.tv_start_face);
        // All clickable controls go to onClick, so each id must exist in this layout or
        // findViewById returns null.
        for (int id : new int[]{R.id.ll_back, R.id.ll_sound, R.id.ll_check, R.id.tv_apply_commit, R.id.tv_privacy, R.id.tv_start_face}) {
            findViewById(id).setOnClickListener(this);
        }
        // Applies the starting sound state to the icon, the speaker route and the sound pool.
        setVoice(mVoice);
    }

    /**
     * This is the one place that keeps mVoice, the icon, the speaker and the sound pool in step.
     */
    private void setVoice(boolean on) {
        mVoice = on;
        mIvSound.setImageResource(on ? R.drawable.ic_sound_open : R.drawable.ic_sound_close);
        if (on) {
            AppUtils.openSpeaker(this);
            mSoundPoolUtil.onResume();
        } else {
            AppUtils.closeSpeaker(this);
            mSoundPoolUtil.onPause();
        }
    }

    @Override
    protected boolean restartPreview() {
        // 未勾选协议或引导框未确认时保持暂停
        try {
            // When resume is blocked it returns true without touching the camera, so the base
            // class sees the preview as handled while it stays paused. Any exception counts as
            // failure.
            return !mCanResume || mFaceScanner.resumeScanning(mPreview.getSurfaceHolder());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_start_face) {
            // Hiding the agreement area is what lets detSuccess start the actions. The click time
            // is recorded as an event.
            mLlProtocal.setVisibility(View.INVISIBLE);
            mHandler.sendEmptyMessageDelayed(TIP_REPLAY, 1000);
            track("liveness_start_click", "" + System.currentTimeMillis(), true, null);
        } else if (id == R.id.ll_check) {
            // Unticking pauses the scanner and disables the start button, and ticking resumes it.
            // mCanResume follows the box, so restartPreview will not restart a scan the user has
            // paused.
            mIsCheck = !mIsCheck;
            mCanResume = mIsCheck;
            mIvCheck.setImageResource(mIsCheck ? R.drawable.ic_checkblue : R.drawable.ic_uncheckgray);
            mTvStartFace.setBackgroundColor(getResources().getColor(mIsCheck ? R.color.color_blue : R.color.color_999));
            mTvStartFace.setClickable(mIsCheck);
            if (mIsCheck) {
                mFaceScanner.resumeScanning(mPreview.getSurfaceHolder());
            } else {
                mFaceScanner.pauseScanning(true);
            }
        } else if (id == R.id.tv_apply_commit || id == R.id.tv_privacy) {
            // Both links open the same page, and licence_type tells them apart.
            Intent intent = new Intent(this, ZQH5Activity.class);
            intent.putExtra("zqOrderId", mSpecifyParms.getZqOrderId());
            intent.putExtra("licence_type", id == R.id.tv_privacy ? "privacy" : "license");
            startActivity(intent);
        } else if (id == R.id.ll_back) {
            onBackPressed();
        } else if (id == R.id.ll_sound) {
            setVoice(!mVoice);
        }
    }

    /**
     * 动作类型对应的提示：0-3、6 为动作，-2 单个动作成功，-1 全部成功，94/97/98 计入错误次数
     */
    private void setViewByType(int type) {
        // Zero means no prompt. Only the five action cases set text, so only they reach the prompt
        // block below.
        int text = 0, sound = 0, image = 0;
        switch (type) {
            case LivenessOperation.ACTION_BLINK: //眨眼
                mCurrentAction = "liveness_action_blink";
                text = R.string.liveness_blink;
                sound = R.raw.face_mp3_zhayan;
                image = R.drawable.ic_face_eye;
                break;
            case LivenessOperation.ACTION_SMILE: //微笑
                mCurrentAction = "liveness_action_smile";
                text = R.string.liveness_smile;
                sound = R.raw.face_mp3_weixiao;
                image = R.drawable.ic_face_smile;
                break;
            case LivenessOperation.ACTION_FACE_TO_LEFT: //向左
                mCurrentAction = "liveness_action_left";
                text = R.string.liveness_turn_left;
                sound = R.raw.face_mp3_zuozhuantou;
                image = R.drawable.ic_face_turnleft;
                break;
            case LivenessOperation.ACTION_FACE_TO_RIGHT: //向右
                mCurrentAction = "liveness_action_right";
                text = R.string.liveness_turn_right;
                sound = R.raw.face_mp3_youzhuantou;
                image = R.drawable.ic_face_turnright;
                break;
            case LivenessOperation.ACTION_SWING_HEAD: //摇摇头
                mCurrentAction = "liveness_action_left_right";
                text = R.string.liveness_shake;
                sound = R.raw.face_mp3_yaoyaotou;
                image = R.drawable.iv_face_action_gif;
                break;
            // One action succeeded: the consecutive error streak resets, but the total error count
            // stays.
            case FaceScanner.ACTION_SUCCESS:
                mContinueErrorCount = 0;
                actionDone(R.raw.face_mp3_good);
                break;
            case FaceScanner.ACTION_ALL_SUCCESS: //结束活体检测
                actionDone(R.raw.face_mp3_success);
                mIvTip.setImageResource(R.drawable.ic_face_positive);
                // SUCCESS runs after 3 s and removes the TIP_REPLAY queued below at 5 s, so the
                // completed state is never replayed.
                mHandler.sendEmptyMessageDelayed(SUCCESS, 3000);
                break;
            case FaceScanner.ACTION_TIME_OUT:
                // When actionError hits the limit it returns true and this method stops at once,
                // skipping the error tip and the re-prompt timer that actionError has already
                // cancelled.
                if (actionError("动作超时")) return;
                showError(R.string.liveness_action_outtime_restart);
                break;
            case FaceScanner.ACTION_ERROR:
                if (actionError("动作错误")) return;
                showError(R.string.liveness_action_error_restart);
                break;
            case FaceScanner.RESTART: //没有检测到人脸
                if (actionError("人脸框未检测到人脸")) return;
                showError(R.string.liveness_keep_face);
                break;
        }
        if (text != 0) {
            // This start time is used by track when the action later succeeds or fails.
            mStartActionTime = "" + System.currentTimeMillis();
            mTvErrorTip.setVisibility(View.GONE);
            mTvActionTip.setVisibility(View.VISIBLE);
            mTvActionTip.setText(text);
            mSoundPoolUtil.play(sound);
            mIvTip.setVisibility(View.VISIBLE);
            mIvTip.setImageResource(image);
            // Only an AnimationDrawable is started; a static image is just set.
            if (mIvTip.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) mIvTip.getDrawable()).start();
            }
            mFvLiveness.initBitmap(R.drawable.ic_action_suceess, true);
        }
        // 5 秒无变化则重新提示当前状态
        mHandler.removeMessages(TIP_REPLAY);
        // Every type reaches this, unknown ones included, so each change re-arms a single 5-second
        // replay of the scanner's current type.
        mHandler.sendEmptyMessageDelayed(TIP_REPLAY, 5000);
    }

    private void actionDone(int sound) {
        // Reports the current action as done, using the time it was first prompted, then hides
        // both tips.
        track(mCurrentAction, mStartActionTime, true, null);
        mTvErrorTip.setVisibility(View.GONE);
        mTvActionTip.setVisibility(View.INVISIBLE);
        mSoundPoolUtil.play(sound);
        mFvLiveness.initBitmap(R.drawable.ic_action_suceess, false);
    }

    private void showError(int text) {
        mSoundPoolUtil.play(R.raw.face_mp3_restart);
        mTvActionTip.setVisibility(View.INVISIBLE);
        mFvLiveness.initBitmap(R.drawable.ic_action_suceess, true);
        mTvErrorTip.setVisibility(View.VISIBLE);
        mTvErrorTip.setText(text);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_errortip);
        // setCompoundDrawables needs explicit bounds, so the icon is drawn at its minimum
        // intrinsic size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mTvErrorTip.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * 记一次动作错误；连续 10 次或累计 20 次后停止检测，OutTimesDialog 确认后以 USER_COUNTOUT 退出
     */
    private boolean actionError(String message) {
        // No event is recorded for errors that occur before the first action has been prompted.
        if (!TextUtils.isEmpty(mCurrentAction)) {
            track(mCurrentAction, mStartActionTime, false, message);
        }
        // Because && short-circuits, the total is counted only while the streak is under 10. Nine
        // errors in a row followed by a tenth stops at streak 10. With errors alternating with
        // successes, the streak keeps resetting and the 20th error stops.
        if (++mContinueErrorCount < 10 && ++mTotalErrorCount < 20) {
            return false;
        }
        // mUserCountOut makes typeChanged ignore further events, and it gives onDestroy
        // USER_COUNTOUT if the page is left some other way.
        mUserCountOut = true;
        mHandler.removeCallbacksAndMessages(null);
        mFaceScanner.pauseScanning(true);
        mCanResume = false;
        OutTimesDialog dialog = new OutTimesDialog(this);
        dialog.setOnCancelLisenter(new OutTimesDialog.OnCancleLisenter() {
            @Override
            public void sure() {
                close(2, ErrorCode.USER_COUNTOUT);
            }
        });
        dialog.show();
        return true;
    }

    /**
     * 埋点：一条事件加入本订单的 TrackEventList，随 sdk_close 上报
     */
    private void track(String name, String startTime, boolean success, String message) {
        // Fills the bean returned by the order's TrackEventList. Status is "1" or "0", and the
        // error message is set only on failure.
        TrackEventBean bean = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        bean.setEvent_name(name);
        bean.setEvent_start_time(startTime);
        bean.setEvent_end_time("" + System.currentTimeMillis());
        bean.setEvent_status(success ? "1" : "0");
        if (!success) bean.setEvent_error_message(message);
    }

    private void callLivenessService() {
        if (mAuth && !mOcrFirst) {
            // 活体优先：图片已在 BitmapInstance，转身份证识别，由其后的界面请求
            scanEnd(true);
            return;
        }
        // Start time for the liveness_detect event that is logged when the reply arrives.
        mLivenessStartTime = System.currentTimeMillis();
        LivenessRequest request = new LivenessRequest();
        request.setLastStep(true);
        request.setOrderId(mSpecifyParms.getZqOrderId());
        request.setLivenessImage(images().getLivenessBitmap());
        request.setActionImage(images().getActionsBitmap());
        // This is the base command list. Auth replaces it with authCommands, and plain liveness
        // adds face_compare only when comparison is requested.
        String commands = "liveness,liveness_detect";
        if (mAuth) {
            commands = authCommands(mSpecifyParms, mNewIDCardInFo);
            request.setId_no(mSpecifyParms.getId_no());
            request.setName(mSpecifyParms.getName());
            request.setModifyInfo(mNewIDCardInFo);
        } else if (mSpecifyParms.isCompare()) {
            commands += ",face_compare";
            request.setFaceImage(images().getOutFaceBitmap());
            request.setFaceImageType(mSpecifyParms.getCompareImageType());
        }
        request.setCommands(commands);
        // The dialog is dismissed in afterLivenessService or in onDestroy.
        mLivenessWaitDialog = new LivenessWaitDialog(this);
        mLivenessWaitDialog.showDelay(500);
        try {
            // Auth uses FaceidLivenessService with the real-auth flag and the ID data set above;
            // other requests use LivenessService. The reply returns through afterLivenessService.
            LivenessService service = mAuth
                    ? new FaceidLivenessService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(),
                    mSpecifyParms.getToken(), mSpecifyParms.isRealAuth(), mSpecifyParms.getZqOrderId(), request)
                    : new LivenessService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(),
                    mSpecifyParms.getToken(), mSpecifyParms.getZqOrderId(), request);
            service.invokeLivenessAsyncTask(this);
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            // A construction or start failure reports PRO_ERROR with the exception text, then
            // finishes.
            CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(),
                    e.getMessage(), mSpecifyParms.getZqOrderId(), new LivenessCompareInfo());
            finish();
        }
    }

    /**
     * 认证的活体命令，与 ZQCardInfoActivity 相同：实名且不比对时不加 face_compare，有修改时加 modify_info
     */
    static String authCommands(SpecifyParms parms, String modifyInfo) {
        // Example: real auth without compare gives
        // "liveness,liveness_detect,real_auth,face_feature". Non-real auth gives
        // "liveness,liveness_detect,face_compare,face_feature". A non-empty modifyInfo appends
        // ",modify_info".
        String commands = "liveness,liveness_detect";
        if (!parms.isRealAuth() || parms.isNeedFaceCompare()) commands += ",face_compare";
        if (parms.isRealAuth()) commands += ",real_auth";
        commands += ",face_feature";
        return TextUtils.isEmpty(modifyInfo) ? commands : commands + ",modify_info";
    }

    /**
     * 活体接口结果回调（LivenessService / FaceidLivenessService 调用）
     */
    public void afterLivenessService(boolean iSuccess, String code) {
        // Only non-liveness-first flows reach the service, so scanEnd here always just finishes.
        livenessDetectTrack(iSuccess, code);
        if (mLivenessWaitDialog != null) mLivenessWaitDialog.dismissLoading();
        scanEnd(iSuccess);
    }

    private void livenessDetectTrack(boolean success, String code) {
        String message = null;
        if (!success) {
            // Failure codes map to three messages: network or server errors, an expired order, and
            // everything else as no face found.
            message = code.equals(ApiErrorCode.NET_ERROR.getCode()) || code.equals(ApiErrorCode.SERVER_EXCEPTION.getCode()) ? "网络异常"
                    : code.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode()) ? "订单超时" : "图片找不到人脸";
        }
        track("liveness_detect", "" + mLivenessStartTime, success, message);
    }

    private void scanEnd(boolean success) {
        // Only liveness-first auth moves on to ZQOcrActivity, which finds the images in
        // BitmapInstance. finish always follows.
        if (success && mAuth && !mOcrFirst) {
            Intent intent = new Intent(this, ZQOcrActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("specify_parms", mSpecifyParms);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        finish();
    }

    /**
     * 订单超时（服务端 003001），在 onDestroy 中以 USER_TIMEOUT 回调
     */
    @Override
    public void notifyUserTimeout(boolean isTimeoutFinished, boolean isErrorCountOutFinished, boolean isProOrNetErrorFinished, String code) {
        // Logs the failed detect and sets mUserTimeOut, so onDestroy reports USER_TIMEOUT even
        // when a liveness image exists.
        livenessDetectTrack(false, code);
        mUserTimeOut = true;
        close(2, ErrorCode.USER_TIMEOUT);
    }

    @Override
    public void onBackPressed() {
        // mUserCancel outranks every other reason in onDestroy.
        mUserCancel = true;
        close(1, ErrorCode.USER_CANCEL);
    }

    /**
     * closeType：1 取消，2 超时/次数超限，3 相机错误
     */
    private void close(int closeType, ErrorCode code) {
        // Clears pending prompts and SUCCESS, then stores the type and code in base-class fields
        // that onDestroy turns into sdk_close.
        mHandler.removeCallbacksAndMessages(null);
        closeSdkType = closeType;
        closeErrorCode = "" + code.getCode();
        sendCloseCommand = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before setPreviewLayout, mIvSound is null and there is nothing to restore yet.
        if (!needHangResume && mIvSound != null) {
            setVoice(mVoice);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sound is silenced on every pause; onResume restores it through setVoice.
        AppUtils.closeSpeaker(this);
        mSoundPoolUtil.onPause();
        if (mFaceScanner != null) {
            mFaceScanner.pauseScanning(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (mLivenessWaitDialog != null) {
            mLivenessWaitDialog.dismissLoading();
        }
        mSoundPoolUtil.release();
        if (mFaceScanner != null) {
            mFaceScanner.endScanning();
            mFaceScanner = null;
        }
        // 没有活体图（未完成）或订单超时时回调失败原因；完成后的结果由服务回调
        if (images().getLivenessBitmap() == null || mUserTimeOut) {
            // Priority is cancel, then camera error (type 3), timeout, count-out and finally
            // PRO_ERROR. For example, a back press after the count-out dialog appeared reports
            // USER_CANCEL.
            ErrorCode code = mUserCancel ? ErrorCode.USER_CANCEL : closeSdkType == 3 ? ErrorCode.CAMERA_ERROR
                    : mUserTimeOut ? ErrorCode.USER_TIMEOUT : mUserCountOut ? ErrorCode.USER_COUNTOUT : ErrorCode.PRO_ERROR;
            try {
                // Callback errors are logged so they cannot stop the rest of teardown.
                CommonEngine.zqEngineCallback.notifyLivenessCompareResult(code.getCode(), code.getErrorDesp(), code.getErrorDetail(),
                        mSpecifyParms.getZqOrderId(), new LivenessCompareInfo());
            } catch (Exception e) {
                ZQLog.w(TAG, e.getMessage(), e);
            }
        }
        // 活体优先的认证成功后转 OCR，流程未结束，不发 sdk_close
        boolean close = (sendCloseCommand || !mAuth || mOcrFirst) && !mIsLogin;
        sendCloseCommand = false; // 基类发的是国际版 sdk_close，这里改发国内的
        super.onDestroy();
        if (close) {
            // Sent after super.onDestroy with the stored type and code. It is skipped entirely
            // when close is false.
            ZQOcrActivity.sdkClose(this, mSpecifyParms, closeSdkType, closeErrorCode);
        }
    }

    @Override
    protected boolean getDebug() {
        return false;
    }
}
