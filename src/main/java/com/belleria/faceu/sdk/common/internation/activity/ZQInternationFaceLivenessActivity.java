/*
 * Runs a camera face-liveness check and sends its result onward. A FaceScanner reports first
 * detection, action-type changes and captured bitmaps through faceScannerCallBack. setViewByType
 * turns each type into prompts, sounds, tracking events and error counting. Captured images are
 * stored in BitmapInstance under the order id. A delayed SUCCESS message then either reports the
 * images at once (login mode) or builds a command list for a liveness service, whose reply comes
 * back through afterLivenessService and scanEnd. The userCancel, openCameraSuccess, userTimeOut
 * and userCountOut flags, set along the way, decide which error onDestroy reports and whether a
 * close command is sent.
 */
package com.belleria.faceu.sdk.common.internation.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.internation.InternationErrorCode;
import com.belleria.faceu.sdk.common.internation.api.InternationFaceidLivenessService;
import com.belleria.faceu.sdk.common.internation.api.InternationLivenessService;
import com.belleria.faceu.sdk.common.internation.dialog.InternationGuideDialog;
import com.belleria.faceu.sdk.common.internation.dialog.InternationLivenessFinishDialog;
import com.belleria.faceu.sdk.common.internation.dialog.InternationLivenessWaitDialog;
import com.belleria.faceu.sdk.common.model.FaceInfo;
import com.belleria.faceu.sdk.common.model.LivenessParam;
import com.belleria.faceu.sdk.common.model.Pose;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.scanner.FaceScanner;
import com.belleria.faceu.sdk.common.tool.AppUtils;
import com.belleria.faceu.sdk.common.tool.FileUtil;
import com.belleria.faceu.sdk.common.tool.SoundPoolUtil;
import com.belleria.faceu.sdk.common.view.FaceCircleView;
import com.belleria.faceu.sdk.common.view.NumberView;
import com.belleria.faceu.sdk.common.view.Preview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Set;

/**
 * Extends the camera base activity, which supplies mSpecifyParms, mIsLogin, closeSdkType,
 * closeErrorCode, sendCloseCommand, resultDetail and needHangResume. The activity is also the
 * click listener for the back, sound, consent, start and policy views bound in setPreviewLayout.
 */
public class ZQInternationFaceLivenessActivity extends ZQInternationCameraActivity implements View.OnClickListener{

    private final static String TAG = ZQInternationFaceLivenessActivity.class.getSimpleName();
    /**
     * Target folder for the positive and action PNGs written by the callback; initLog creates it
     * only in debug builds.
     */
    private String iFaceDir = Environment.getExternalStorageDirectory().toString() + "/ZQFace";
    /**
     * Log folder; initLog creates it only when getDebug is true.
     */
    private String iLogDir = Environment.getExternalStorageDirectory() + "/ZQLog";

    /**
     * Created in showCameraScannerOverlay and set to null in onDestroy, so it is null before the
     * camera is ready and after teardown; callers check for that.
     */
    private FaceScanner mFaceScanner;
    private int mFrameOrientation;

    private Preview mPreview;
    private TextView logView;
    private LinearLayout tipLayout;
    private ImageView tipImageView;
    private NumberView numberView;
    private FaceCircleView mFvLiveness;
    private LinearLayout mLlProtocal;
    private LinearLayout mLlCheck;
    private ImageView mIvSound;
    private ImageView mIv_check;
    private TextView mTvApplyCommit;
    private TextView tvActionTip;
    private TextView mTvErrorTip;
    private TextView mTvStartFace;

    /**
     * onDestroy tests these flags in the order userCancel, !openCameraSuccess, userTimeOut,
     * userCountOut, so an earlier flag wins when several are set.
     */
    private boolean userCancel = false;
    private boolean openCameraSuccess = false;
    private boolean userTimeOut = false;
    private boolean userCountOut = false;
    /**
     * Consent checkbox state, starting checked; each tap on ll_check flips it and pauses or
     * resumes scanning to match.
     */
    private boolean isCheck = true;

    /**
     * These defaults apply only when the intent has no specify_parms; otherwise initData
     * overwrites them.
     */
    private boolean mOcr_first = true;
    private boolean mAuth = true;
    private boolean mUser_guide = true;

    private boolean mLiveness_action_image_save = true;
    private boolean mIsNeedComapre = true;

    /**
     * Lets onResume show the guide dialog only once per activity instance, not on every resume.
     */
    private boolean isFirstshow=true;

    /**
     * Per-day log counter kept in shared preferences by initLog and used in the debug log file
     * name.
     */
    private int logNumber = 0;

    private int mActionNum = 0;
    private Set<Integer> mActions;

    /**
     * Never null after initData; an empty value means no modify_info command is added and an empty
     * modify info is sent.
     */
    private String mNewIDCardInFo = "";

    private boolean mLiveness_action_voice = true;
    private SoundPoolUtil soundPoolUtil;

    private AnimationDrawable animationDrawable;
    /**
     * False while consent is unchecked or the guide dialog is open; restartPreview then returns
     * true without resuming the scanner.
     */
    boolean canResume = true;
    private InternationLivenessWaitDialog mLivenessWaitDialog;

    /**
     * Reused by showLog for each frame so no new builder is made per frame.
     */
    StringBuilder stringBuilder = new StringBuilder();

    /**
     * Set when the liveness request is built and used as the start time of the liveness_detect
     * tracking event.
     */
    private Long mLivenessStartTime;
    /**
     * currentAction and startActionTime are set by each prompt case of setViewByType and read by
     * actionEventTrack when that action succeeds or fails.
     */
    private String currentAction;
    private String startActionTime;

    /**
     * continueActionErrorCount is reset on every ACTION_SUCCESS while totalActionErrorCount is
     * not; limitErrorCountStep ends the session at 10 or 20 respectively.
     */
    int continueActionErrorCount;//动作连续错误次数
    int totalActionErrorCount;//动作错误总次数
    Random random;


    /**
     * Receives the scanner's events; each method updates the UI or stores images for the later
     * request.
     */
    FaceScanner.FaceScannerCallBack faceScannerCallBack = new FaceScanner.FaceScannerCallBack() {

        @Override
        public void detSuccess(boolean success, FaceInfo info) {
            // In debug builds every detection result also updates the on-screen timing log.
            if (getDebug()) {
                showLog(info);
            }
            // Only the first detection after the consent panel is hidden starts the scanner; while
            // the panel is visible detections are ignored so scanning does not begin before the
            // user taps start. Removing TIP_REPLAY drops the replay queued by the start tap, since
            // typeChanged will drive the prompts from here.
            if (!isStart) {
                if (mLlProtocal.getVisibility() == View.VISIBLE) return;
                isStart = true;
                tipLayout.setVisibility(View.VISIBLE);
                if (mSpecifyParms != null && mSpecifyParms.getActionNum() > 1) {
                    numberView.setVisibility(View.VISIBLE);
                } else {
                    numberView.setVisibility(View.GONE);
                }
                mFaceScanner.start();
                handler.removeMessages(TIP_REPLAY);
            }
        }


        @Override
        public void typeChanged(int type, ArrayList<Pose> poses) {
            ZQLog.i(TAG, "typeChanged: type=" + type);
            mLlProtocal.setVisibility(View.GONE);
            setViewByType(type);
            if (poses != null) {
                numberView.setLength(poses.size());
                // ACTION_ALL_SUCCESS means every pose is done, so the index is set past the last pose.
                // For RESTART and ACTION_ERROR the index is left where it was.
                if (type == FaceScanner.ACTION_ALL_SUCCESS) {
                    numberView.setIndex(poses.size());
                } else if (type != FaceScanner.RESTART && type != FaceScanner.ACTION_ERROR) {
                    //第一个未完成的动作
                    int index = 0;
                    // Finds the first unfinished pose; for poses [done, not done, not done] the
                    // index becomes 1. If every pose is done but the type is not
                    // ACTION_ALL_SUCCESS, index stays at its default of 0.
                    for (int i = 0; i < poses.size(); i++) {
                        if (!poses.get(i).isSuccess()) {
                            index = i;
                            break;
                        }
                    }
                    numberView.setIndex(index);
                }
            }
        }

        @Override
        public void postImage(Bitmap bitmap) {
            ZQLog.i(TAG, "postImage");
            String pattern = "yyyy-MM-dd-HH-mm-ss";
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(pattern);
            String photoName = mSimpleDateFormat.format(System.currentTimeMillis());
            String filePath = iFaceDir + "/" + photoName + "-positive.png";
            ansycSaveBitmap(bitmap, filePath);
            // onDestroy also checks this stored bitmap: when it is still null, a failure result is
            // reported to the engine callback.
            BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).setLivenessBitmap(bitmap);
        }

        @Override
        public void postActionImage(Bitmap[] bitmaps) {
            // A null array is ignored, so any action images stored earlier for the order id stay
            // in place.
            if (bitmaps != null) {
                String pattern = "yyyy-MM-dd-HH-mm-ss";
                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(pattern);
                String photoName = mSimpleDateFormat.format(System.currentTimeMillis());
                // All action images share one timestamp and differ only by index, for example
                // ...-action0.png and ...-action1.png.
                for (int i = 0; i < bitmaps.length; i++) {
                    String filePath = iFaceDir + "/" + photoName + "-action" + i + ".png";
                    ansycSaveBitmap(bitmaps[i], filePath);
                }
                BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).setActionsBitmap(bitmaps);
            }
        }
    };

    /**
     * Each FPS value is 1000 divided by a time in milliseconds; a cameraTime of 40 ms prints 25.00
     * (40ms). Because the division is in float, a time of zero prints Infinity rather than
     * throwing.
     */
    private void showLog(FaceInfo info) {
        stringBuilder.setLength(0);
        stringBuilder.append(info.errorString).append("\n");
        stringBuilder.append("相机FPS：").append(String.format("%.2f", 1000.0f / info.cameraTime)).append(" (").append(info.cameraTime).append("ms)").append("\n");
        stringBuilder.append("调用FPS：").append(String.format("%.2f", 1000.0f / info.frameTime)).append(" (").append(info.frameTime).append("ms)").append("\n");
        stringBuilder.append("算法FPS：").append(String.format("%.2f", 1000.0f / info.useTime)).append(" (").append(info.useTime).append("ms)");
        logView.setText(stringBuilder.toString());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //初始化日志
        initLog();

        super.onCreate(savedInstanceState);
        random = new Random();
        // The sound pool takes the voice flag as it is at this moment; the sound button and
        // onResume later pause or resume it to follow changes.
        soundPoolUtil = new SoundPoolUtil(this, mLiveness_action_voice);

    }


    @Override
    protected void initData() {
        Bundle zqparam = getIntent().getExtras();
        mSpecifyParms = (SpecifyParms) zqparam.getSerializable("specify_parms");
        mNewIDCardInFo = zqparam.getString("newIdCardInfo") == null ? "" : zqparam.getString("newIdCardInfo");
        // Without specify_parms all flags keep their defaults and mActions stays null.
        if (mSpecifyParms != null) {
            mUser_guide = mSpecifyParms.isNeedUserGuide();
            mOcr_first = mSpecifyParms.isOcr_first();
            mAuth = mSpecifyParms.isAuth();
            mActionNum = mSpecifyParms.getActionNum();
            mActions = mSpecifyParms.getActions();
            mLiveness_action_image_save = mSpecifyParms.isMySaveActionImage();
            mIsNeedComapre = mSpecifyParms.isCompare();
            mLiveness_action_voice = mSpecifyParms.isOpenSpeaker();
            mIsLogin = mSpecifyParms.isLogin();
        }
    }

    @Override
    protected void showCameraWaitingView() {
        setContentView(R.layout.ac_zq_international_face_permission_liveness);
    }

    @Override
    protected void showCameraScannerOverlay() {
        try {
            LivenessParam param = new LivenessParam();
            param.setActionNum(mActionNum);
            param.setSaveActionImage(mLiveness_action_image_save);
            // Clears any default actions first so only the configured ones are used.
            param.clearSpecifiedActions();
            for (Integer action : mActions) {
                param.addSpecifiedAction(action);
            }
            mFrameOrientation = ORIENTATION_PORTRAIT;
            mFaceScanner = new FaceScanner(this, mFrameOrientation, param);
            mFaceScanner.setFaceScannerCallBack(faceScannerCallBack);
            mFaceScanner.prepareScanner();
            openCameraSuccess = true;
            setViewByType(mFaceScanner.getType());
            setPreviewLayout();
        } catch (Exception e) {
            e.printStackTrace();
            closeSdkType = 3;
            closeErrorCode = "" + InternationErrorCode.CAMERA_ERROR.getCode();
            sendCloseCommand = true;
            finish();
            return;
        }

        // In login mode, or when auth runs with OCR first, the consent panel is hidden at once and
        // the first prompt replays after 1 s; otherwise the panel stays until the start button is
        // tapped.
        if (mIsLogin) {

            mLlProtocal.setVisibility(View.INVISIBLE);
            handler.sendEmptyMessageDelayed(TIP_REPLAY, 1000);

        } else if (mAuth && mOcr_first){

            mLlProtocal.setVisibility(View.INVISIBLE);
            handler.sendEmptyMessageDelayed(TIP_REPLAY, 1000);

        }
    }

    @Override
    protected boolean restartPreview() {
        if (canResume) {
            try {
                SurfaceHolder surfaceHolder = mPreview.getSurfaceHolder();
                return mFaceScanner.resumeScanning(surfaceHolder);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_start_face) {
            // Hiding the panel lets the next detection in detSuccess start the scanner; the replay
            // shows the current prompt after 1 s.
            mLlProtocal.setVisibility(View.INVISIBLE);
            handler.sendEmptyMessageDelayed(TIP_REPLAY, 1000);

            //点击开始活体检测埋点
            TrackEventBean trackStartFaceBean=TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
            trackStartFaceBean.setEvent_name("liveness_start_click");
            trackStartFaceBean.setEvent_start_time(""+System.currentTimeMillis());

        } else if (id == R.id.ll_check) {
            // Unchecking greys out and disables the start button and pauses scanning; checking
            // again restores the button and resumes on the preview surface.
            isCheck = !isCheck;
            if (isCheck) {
                canResume = true;
                mIv_check.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkblue));
                mTvStartFace.setBackgroundColor(getResources().getColor(R.color.color_blue));
                mTvStartFace.setClickable(true);
                if (mFaceScanner != null) {
                    mFaceScanner.resumeScanning(mPreview.getSurfaceHolder());
                }
            } else {
                canResume = false;
                mIv_check.setImageDrawable(getResources().getDrawable(R.drawable.ic_uncheckgray));
                mTvStartFace.setBackgroundColor(getResources().getColor(R.color.color_999));
                mTvStartFace.setClickable(false);
                if (mFaceScanner != null) {
                    mFaceScanner.pauseScanning(true);
                }
            }
        } else if (id == R.id.tv_apply_commit) {
            // Both policy links open the same web activity; licence_type chooses between the
            // license page and the privacy page.
            Intent intent = new Intent(this, ZQInternationH5Activity.class);
            intent.putExtra("zqOrderId", mSpecifyParms.getZqOrderId());
            intent.putExtra("licence_type", "license");
            startActivity(intent);

        } else if (id == R.id.tv_privacy) {
            Intent intent = new Intent(this, ZQInternationH5Activity.class);
            intent.putExtra("zqOrderId", mSpecifyParms.getZqOrderId());
            intent.putExtra("licence_type", "privacy");
            startActivity(intent);
        } else if (id == R.id.ll_back) {
            // Clearing the handler stops a pending SUCCESS or TIP_REPLAY from firing after the
            // user leaves; closeSdkType 1 with USER_CANCEL marks the close as a user cancel.
            userCancel = true;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            closeSdkType = 1;
            closeErrorCode = "" + InternationErrorCode.USER_CANCEL.getCode();
            sendCloseCommand = true;

            finish();
        } else if (id == R.id.ll_sound) {
            // Flips the voice flag, swaps the icon, switches the speaker and pauses or resumes the
            // sound pool to match.
            if (mLiveness_action_voice) {
                mLiveness_action_voice = !mLiveness_action_voice;
                mIvSound.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_close));
                AppUtils.closeSpeaker(this);
                if (soundPoolUtil != null) {
                    soundPoolUtil.onPause();
                }
            } else {
                mLiveness_action_voice = !mLiveness_action_voice;
                mIvSound.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_open));
                AppUtils.openSpeaker(this);
                if (soundPoolUtil != null) {
                    soundPoolUtil.onResume();
                }
            }
        }
    }

    /**
     * 活体检测埋点
     */
    private void livenessDetectTrackEvent(boolean iSuccess,String code){
        //活体检测埋点
        TrackEventBean detect_track = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        detect_track.setEvent_name("liveness_detect");
        detect_track.setEvent_start_time(""+mLivenessStartTime);
        detect_track.setEvent_end_time("" + System.currentTimeMillis());
        if (iSuccess) {
            detect_track.setEvent_status("1");
        } else {
            detect_track.setEvent_status("0");
            if (code.equals(ApiErrorCode.NET_ERROR.getCode()) ||code.equals(ApiErrorCode.SERVER_EXCEPTION.getCode())) {
                detect_track.setEvent_error_message("网络异常");
            } else if (code.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
                detect_track.setEvent_error_message("订单超时");
            }else {
                detect_track.setEvent_error_message("图片找不到人脸");
            }
        }
    }

    /**
     * 调用活体检测接口结果回调
     */
    public void afterLivenessService(boolean iSuccess,String code){

        livenessDetectTrackEvent(iSuccess,code);
        if (mLivenessWaitDialog != null && mLivenessWaitDialog.isShowing()) {
            Activity activity = mLivenessWaitDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                mLivenessWaitDialog.dismissLoading();
            }
        }
        scanEnd(iSuccess);

    }

    /**
     * 认证的比对命令，按地区：印尼比对并核验身份，越南、菲律宾只比对（与单独活体的比对命令相同）
     */
    static String authCompareCommands(int internationType) {
        if (internationType == 1) {
            return ",indonesia_face_compare,indonesia_simple_identity_check";
        }
        return internationType == 2 ? ",vietnam_face_compare" : ",philippines_face_compare";
    }

    /**
     * Builds the command list and request from the stored images. For example, auth with new ID
     * info and type 2 gives liveness,liveness_detect,vietnam_face_compare,modify_info; with auth
     * off and compare off only liveness,liveness_detect is sent.
     */
    private void callLivenessService(){
        boolean isLastStep = true;
        mLivenessStartTime = System.currentTimeMillis();

        LivenessRequest request = new LivenessRequest();
        String commands = "";
        if (mAuth) {
            commands = "liveness,liveness_detect";
            // With auth on, the request counts as the last step only when OCR came first.
            isLastStep = mOcr_first;
            if (!TextUtils.isEmpty(mNewIDCardInFo)) {
                commands = commands + authCompareCommands(mSpecifyParms.getInternationType()) + ",modify_info";
            } else {
                commands = commands + authCompareCommands(mSpecifyParms.getInternationType());
            }
        } else {
            // Without auth, a compare also attaches the stored out-face bitmap as the image to
            // compare against.
            if (mIsNeedComapre) {
                if(mSpecifyParms.getInternationType() == 1){
                    commands = "liveness,liveness_detect,indonesia_face_compare";
                }else if(mSpecifyParms.getInternationType() == 2) {
                    commands = "liveness,liveness_detect,vietnam_face_compare";
                }else {
                    commands = "liveness,liveness_detect,philippines_face_compare";
                }
                request.setFaceImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getOutFaceBitmap());
            } else {
                commands = "liveness,liveness_detect";
            }
        }
        // isLastStep is false only when mAuth is set and OCR is not first. In that case no request
        // is sent from here: the finish dialog is shown, and after 3 s scanEnd(true) moves on to
        // the OCR screen, unless a cancel or timeout has cleared the handler first.
        if (!isLastStep) {
            final InternationLivenessFinishDialog mLivenessFinishedDialog = new InternationLivenessFinishDialog(this, false);
            // The finish dialog is shown after 500 ms only when it has a live owner activity;
            // otherwise it is skipped, but the 3 s step still runs.
            Activity activity = mLivenessFinishedDialog.getOwnerActivity();
            if (activity == null || activity.isFinishing()) {

            } else {
                mLivenessFinishedDialog.showDelay(500);
            }
            //模拟三秒倒计时（用 handler，取消时随其他消息一起清掉）
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (mLivenessFinishedDialog != null && mLivenessFinishedDialog.isShowing()) {
                        Activity activity = mLivenessFinishedDialog.getOwnerActivity();
                        if (activity != null && !activity.isFinishing()) {
                            mLivenessFinishedDialog.dismissLoading();
                        }
                    }
                    scanEnd(true);
                }
            }, 1000 * 3);
            return;
        }
        // Kept in a field so afterLivenessService and onDestroy can dismiss it.
        mLivenessWaitDialog = new InternationLivenessWaitDialog(this);
        if (mLivenessWaitDialog != null) {
            Activity activity = mLivenessWaitDialog.getOwnerActivity();
            if (activity == null || activity.isFinishing()) {
            } else {
                mLivenessWaitDialog.showDelay(500);
            }
        }
        request.setLastStep(isLastStep);
        request.setCommands(commands);
        // Both images come from BitmapInstance for this order id, filled by postImage and
        // postActionImage.
        request.setLivenessImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap());
        request.setActionImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getActionsBitmap());
        request.setOrderId(mSpecifyParms.getZqOrderId());

        if (mAuth) {
            // ID number and name are sent only when OCR text display is on and OCR ran first.
            if (mSpecifyParms.isOcr_text_display() && mSpecifyParms.isOcr_first()) {
                request.setId_no(mSpecifyParms.getId_no());
                request.setName(mSpecifyParms.getName());
            }
            request.setModifyInfo(mNewIDCardInFo);

            InternationFaceidLivenessService mLivenessService = null;
            try {
                // Auth requests go to the faceid service, which also gets the real-auth flag. If
                // building or starting it throws, the message is kept in resultDetail and the
                // activity finishes, so onDestroy can report it under PRO_ERROR when no other flag
                // is set.
                mLivenessService = new InternationFaceidLivenessService(CommonEngine.zqInternationEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), mSpecifyParms.getToken(), mSpecifyParms.isRealAuth(),mSpecifyParms.getZqOrderId(), request);
                mLivenessService.invokeLivenessAsyncTask(this);
            } catch (Exception e) {
                e.printStackTrace();
                resultDetail = e.getMessage();
                finish();
            }

        } else {
            InternationLivenessService mLivenessService = null;
            try {
                // Requests without auth use the plain liveness service with the same keys, token
                // and order id.
                mLivenessService = new InternationLivenessService(CommonEngine.zqInternationEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), mSpecifyParms.getToken(), mSpecifyParms.getZqOrderId(), request);
                mLivenessService.invokeLivenessAsyncTask(this);
            } catch (Exception e) {
                e.printStackTrace();
                resultDetail = e.getMessage();
                finish();
            }
        }
    }



    /**
     * Message codes for handler: TIP_REPLAY re-shows the current prompt, SUCCESS ends a finished
     * session.
     */
    private final int TIP_REPLAY = 96;
    private final int SUCCESS = 95;
    /**
     * Carries both delayed messages and the 3 s finish runnable; every exit path calls
     * removeCallbacksAndMessages(null) on it so nothing fires after finish.
     */
    Handler handler =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // setViewByType schedules another TIP_REPLAY 5 s later, so this keeps replaying
                // the current prompt until the handler is cleared.
                case TIP_REPLAY:
                    if (mFaceScanner != null) {
                        setViewByType(mFaceScanner.getType());
                    }
                    break;
                // Arrives 3 s after ACTION_ALL_SUCCESS. It stops the scanner, mutes sound and
                // clears the handler so no replay runs during the request.
                case SUCCESS:
                    if(mFaceScanner!=null){
                        mFaceScanner.endScanning();
                    }
                    AppUtils.closeSpeaker(ZQInternationFaceLivenessActivity.this);
                    if (soundPoolUtil != null) {
                        soundPoolUtil.onPause();
                    }
                    if (handler != null) {
                         handler.removeCallbacksAndMessages(null);
                    }
                    //使用仅调用活体检测功能
                    if(mIsLogin) {
                        // Login mode skips the server call and reports SUCCESS straight to the
                        // engine callback with the stored face and action images.
                        LivenessCompareInfo mCompareInfo = new LivenessCompareInfo();
                        mCompareInfo.setFaceImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap());
                        mCompareInfo.setActionImages(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getActionsBitmap());
                        CommonEngine.zqInternationEngineCallback.notifyLivenessCompareResult(InternationErrorCode.SUCCESS.getCode(), InternationErrorCode.SUCCESS.getErrorDesp(), InternationErrorCode.SUCCESS.getErrorDetail(), mSpecifyParms.getZqOrderId(), mCompareInfo);
                        finish();
                    }else {
                        callLivenessService();
                    }
              
                    break;
            }
        }
    };

    /**
     * Set once by the first accepted detection; the scanner is not started again after that.
     */
    boolean isStart = false;

    /**
     * Types 0, 1, 2, 3 and 6 are action prompts: each one records the action name and start time,
     * hides the error tip, plays a Chinese or international clip by locale and resets the circle.
     * The FaceScanner constants handle results. Any other type only reschedules the replay.
     */
    private void setViewByType(int type) {
        switch (type) {
            case 0:
                //眨眼
                currentAction = "liveness_action_blink";
                startActionTime = ""+System.currentTimeMillis();
                mTvErrorTip.setVisibility(View.GONE);
                tvActionTip.setVisibility(View.VISIBLE);
                tvActionTip.setText(getResources().getString(R.string.international_blink));
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_zhayan);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_zhayan_internation);
                }
                tipImageView.setVisibility(View.VISIBLE);
                tipImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_face_eye));
                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,true);
                break;
            case 1:
                currentAction = "liveness_action_smile";
                startActionTime = ""+System.currentTimeMillis();
                //微笑
                mTvErrorTip.setVisibility(View.GONE);
                tvActionTip.setVisibility(View.VISIBLE);
                tvActionTip.setText(getResources().getString(R.string.international_smile));
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_weixiao);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_weixiao_internation);
                }
                tipImageView.setVisibility(View.VISIBLE);
                tipImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_face_smile));
                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,true);
                break;
            case 2:
                currentAction = "liveness_action_left";
                startActionTime = ""+System.currentTimeMillis();
                //向左
                mTvErrorTip.setVisibility(View.GONE);
                tvActionTip.setVisibility(View.VISIBLE);
                tvActionTip.setText(getResources().getString(R.string.international_turn_left));
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_zuozhuantou);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_zuozhuantou_internation);
                }
                tipImageView.setVisibility(View.VISIBLE);
                tipImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_face_turnleft));
                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,true);
                break;
            case 3:
                currentAction = "liveness_action_right";
                startActionTime = ""+System.currentTimeMillis();
                //向右
                mTvErrorTip.setVisibility(View.GONE);
                tvActionTip.setVisibility(View.VISIBLE);
                tvActionTip.setText(getResources().getString(R.string.international_turn_right));
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_youzhuantou);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_youzhuantou_internation);
                }
                tipImageView.setVisibility(View.VISIBLE);
                tipImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_face_turnright));
                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,true);
                break;
            case 6:
                currentAction = "liveness_action_left_right";
                startActionTime = ""+System.currentTimeMillis();
                //摇摇头
                mTvErrorTip.setVisibility(View.GONE);
                tvActionTip.setVisibility(View.VISIBLE);
                tvActionTip.setText(getResources().getString(R.string.international_turn_left_right));
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_yaoyaotou);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_yaoyaotou_internaion);
                }
                tipImageView.setVisibility(View.VISIBLE);
                tipImageView.setImageResource(R.drawable.iv_face_action_gif);
                // The cast works only because this resource is an animation drawable; the shake
                // prompt animates while the other prompts show static icons.
                animationDrawable = (AnimationDrawable) tipImageView.getDrawable();
                animationDrawable.start();
                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,true);
                break;


            case FaceScanner.ACTION_SUCCESS:
                //成功单一动作
                continueActionErrorCount = 0;
                // Closes the tracking event for the action that just passed, using the start time
                // set when its prompt was shown.
                actionEventTrack(currentAction, true,"");
                mTvErrorTip.setVisibility(View.GONE);
                tvActionTip.setVisibility(View.INVISIBLE);
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_good);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_good_internation);
                }
                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,false);
                break;

            case FaceScanner.ACTION_ALL_SUCCESS:
                //结束活体检测
                actionEventTrack(currentAction, true,"");
                mTvErrorTip.setVisibility(View.GONE);
                tvActionTip.setVisibility(View.INVISIBLE);
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_success);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_success_internation);
                }

                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,false);
                tipImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_face_positive));
                // The 3 s delay leaves time for the success clip before SUCCESS ends scanning.
                handler.sendEmptyMessageDelayed(SUCCESS, 3000);
                break;


            case FaceScanner.ACTION_TIME_OUT:
                //动作超时，重新开始
                if (!TextUtils.isEmpty(currentAction)) {
                    actionEventTrack(currentAction, false,"动作超时");
                }
                // A true result means the error limit was hit and the activity is finishing;
                // returning skips the sound, the tip and the replay scheduled at the end.
                if (limitErrorCountStep()) return;
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_restart);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_restart_internation);
                }
                tvActionTip.setVisibility(View.INVISIBLE);
                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,true);
                mTvErrorTip.setVisibility(View.VISIBLE);
                mTvErrorTip.setText(getResources().getString(R.string.international_action_outtime_restart));
                Drawable drawable1 = getResources().getDrawable(R.drawable.ic_errortip);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                mTvErrorTip.setCompoundDrawables(drawable1, null, null, null);
                break;
            // Same flow as a timeout, with a wrong-action message in tracking and in the tip.
            case FaceScanner.ACTION_ERROR:
                //动作错误
                if (!TextUtils.isEmpty(currentAction)) {
                    actionEventTrack(currentAction, false,"动作错误");
                }
                if (limitErrorCountStep()) return;
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_restart);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_restart_internation);
                }
                tvActionTip.setVisibility(View.INVISIBLE);
                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,true);
                mTvErrorTip.setVisibility(View.VISIBLE);
                mTvErrorTip.setText(getResources().getString(R.string.international_action_error_restart));
                Drawable drawable2 = getResources().getDrawable(R.drawable.ic_errortip);
                drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
                mTvErrorTip.setCompoundDrawables(drawable2, null, null, null);
                break;

            // Same flow for a face lost from the circle; each of these three cases counts toward
            // the error limits.
            case FaceScanner.RESTART:
                //没有检测到人脸
                if (!TextUtils.isEmpty(currentAction)) {
                    actionEventTrack(currentAction, false,"人脸框未检测到人脸");
                }
                if (limitErrorCountStep()) return;
                if (localeLanguageIsChinese()){
                    soundPoolUtil.play(R.raw.face_mp3_restart);
                }else {
                    soundPoolUtil.play(R.raw.face_mp3_restart_internation);
                }
                tvActionTip.setVisibility(View.INVISIBLE);
                mFvLiveness.initBitmap(R.drawable.ic_action_suceess,true);
                mTvErrorTip.setVisibility(View.VISIBLE);
                mTvErrorTip.setText(getResources().getString(R.string.international_keep_face));
                Drawable drawable3 = getResources().getDrawable(R.drawable.ic_errortip);
                drawable3.setBounds(0, 0, drawable3.getMinimumWidth(), drawable3.getMinimumHeight());
                mTvErrorTip.setCompoundDrawables(drawable3, null, null, null);

                break;

        }
        //5秒后重新提示当前状态
        handler.removeMessages(TIP_REPLAY);
        handler.sendEmptyMessageDelayed(TIP_REPLAY, 5000);
    }

    /**
     * 动作结果埋点
     */
    private void actionEventTrack(String actionName, boolean success,String message){
        TrackEventBean mActionTrack = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        mActionTrack.setEvent_name(actionName);
        mActionTrack.setEvent_start_time(""+startActionTime);
        mActionTrack.setEvent_end_time("" + System.currentTimeMillis());
        if(success){
            mActionTrack.setEvent_status("1");
        }else{
            mActionTrack.setEvent_status("0");
            mActionTrack.setEvent_error_message(""+message);
        }
    }

    /**
     * 错误超过最大错误次数，退出活体检测
     */
    private boolean limitErrorCountStep(){
        continueActionErrorCount++;
        totalActionErrorCount++;
        if (continueActionErrorCount >= 10) {
            userCountOut = true;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            closeSdkType = 2;
            closeErrorCode = "" + InternationErrorCode.USER_COUNTOUT.getCode();
            sendCloseCommand = true;
            finish();
            return true;
        }else {
            if (totalActionErrorCount >= 20) {
                userCountOut = true;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                closeSdkType = 2;
                closeErrorCode = "" + InternationErrorCode.USER_COUNTOUT.getCode();
                sendCloseCommand = true;

                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the waiting layout with the live one and binds all views and click handlers; views
     * used by setViewByType are bound only from here.
     */
    private void setPreviewLayout() {

        setContentView(R.layout.ac_zq_international_face_liveness);

        mPreview = (Preview) findViewById(R.id.face_ar_preview);
        mLlProtocal = (LinearLayout) findViewById(R.id.ll_protocal);
        mLlCheck = (LinearLayout) findViewById(R.id.ll_check);
        mIv_check = (ImageView) findViewById(R.id.iv_check);
        mTvApplyCommit = (TextView) findViewById(R.id.tv_apply_commit);

        logView = (TextView) findViewById(R.id.face_ar_log);
        tipLayout = (LinearLayout) findViewById(R.id.face_ar_tip_layout);
        tipImageView = (ImageView) findViewById(R.id.face_ar_tip_image);
        numberView = (NumberView) findViewById(R.id.face_ar_step_view);
        mTvErrorTip = (TextView) findViewById(R.id.tv_error_tip);
        mFvLiveness = (FaceCircleView) findViewById(R.id.fv_liveness);
        tvActionTip = (TextView) findViewById(R.id.tv_action_tip);
        mTvStartFace = (TextView) findViewById(R.id.tv_start_face);
        mPreview.setFitType(Preview.FIT_HEIGHT);
        mIvSound = (ImageView) findViewById(R.id.iv_sound);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.tv_privacy).setOnClickListener(this);
        mLlCheck.setOnClickListener(this);
        mTvApplyCommit.setOnClickListener(this);
        mTvStartFace.setOnClickListener(this);
        findViewById(R.id.ll_sound).setOnClickListener(this);
        // The speaker and icon follow the voice flag as set from the parameters or the sound
        // button.
        if (mLiveness_action_voice) {
            AppUtils.openSpeaker(this);
            mIvSound.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_open));
        } else {
            AppUtils.closeSpeaker(this);
            mIvSound.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_close));
        }

        if (getDebug()) {
            logView.setVisibility(View.VISIBLE);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();
        if (needHangResume){
            return;
        }
        if (mLiveness_action_voice) {
            AppUtils.openSpeaker(this);
            if (soundPoolUtil != null) {
                soundPoolUtil.onResume();
            }
        } else {
            AppUtils.closeSpeaker(this);
            if (soundPoolUtil != null) {
                soundPoolUtil.onPause();
            }
        }
        if (!mOcr_first && mUser_guide && isFirstshow) {
            isFirstshow=false;
            mLlProtocal.setVisibility(View.GONE);
            Handler autohangHandler = new Handler();
            autohangHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Guide type 4 is used for auth and 2 for plain liveness.
                    int guidType;
                    if (mAuth) {
                        guidType = 4;
                    }else {
                        guidType = 2;
                    }
                    final InternationGuideDialog mInternationGuideDialog = new InternationGuideDialog(ZQInternationFaceLivenessActivity.this, guidType,mSpecifyParms.getZqOrderId());

                    mInternationGuideDialog.setOnCancelLisenter(new InternationGuideDialog.OnCancleLisenter() {
                        @Override
                        public void sure() {
                            handler.sendEmptyMessageDelayed(TIP_REPLAY, 1000);
                            canResume = true;
                            mIv_check.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkgreen));
                            if (mFaceScanner != null) {
                                mFaceScanner.resumeScanning(mPreview.getSurfaceHolder());
                            }
                        }

                        @Override
                        public void cancel() {

                        }
                    });
                    mInternationGuideDialog.show();
                    // Scanning pauses and canResume is cleared while the guide is open, so
                    // restartPreview will not resume behind the dialog.
                    canResume = false;
                    if (mFaceScanner != null) {
                        mFaceScanner.pauseScanning(true);
                    }
                }
            }, 400);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppUtils.closeSpeaker(this);
        if (soundPoolUtil != null) {
            soundPoolUtil.onPause();
        }
        if (mFaceScanner != null) {
            mFaceScanner.pauseScanning(true);
        }
    }

    @Override
    protected void onDestroy() {

        if(mLivenessWaitDialog!=null){
            mLivenessWaitDialog.dismissLoading();
        }

        try {
            soundPoolUtil.release();
            if (mFaceScanner != null) {
                mFaceScanner.endScanning();
                mFaceScanner = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String msg;
            int code;
            if (userCancel) {
                code = InternationErrorCode.USER_CANCEL.getCode();
                msg = InternationErrorCode.USER_CANCEL.getErrorDesp();
                resultDetail = InternationErrorCode.USER_CANCEL.getErrorDetail();
            } else if (!openCameraSuccess) {
                code = InternationErrorCode.CAMERA_ERROR.getCode();
                msg = InternationErrorCode.CAMERA_ERROR.getErrorDesp();
                resultDetail = InternationErrorCode.CAMERA_ERROR.getErrorDetail();
            } else if (userTimeOut) {
                code = InternationErrorCode.USER_TIMEOUT.getCode();
                msg = InternationErrorCode.USER_TIMEOUT.getErrorDesp();
                resultDetail = InternationErrorCode.USER_TIMEOUT.getErrorDetail();
            } else if (userCountOut) {
                code = InternationErrorCode.USER_COUNTOUT.getCode();
                msg = InternationErrorCode.USER_COUNTOUT.getErrorDesp();
                resultDetail = InternationErrorCode.USER_COUNTOUT.getErrorDetail();
            } else {
                code = InternationErrorCode.PRO_ERROR.getCode();
                msg = InternationErrorCode.PRO_ERROR.getErrorDesp();
                if(TextUtils.isEmpty(resultDetail)){
                    resultDetail = InternationErrorCode.PRO_ERROR.getErrorDetail();
                }
            }

            // A close command is sent for plain liveness, or for auth with OCR first; an unset
            // closeSdkType of 0 becomes 4. For auth with OCR not first, closeSdkType and
            // sendCloseCommand keep whatever the exit path set.
            if (!mAuth) {
                if (closeSdkType == 0) {
                    closeSdkType = 4;
                }
                sendCloseCommand = true;
            } else {
                if (!mOcr_first) {

                } else {
                    if (closeSdkType == 0) {
                        closeSdkType = 4;
                    }
                    sendCloseCommand = true;
                }
            }

            // A failure result is reported only when no liveness image was stored or the session
            // timed out; other exits report through afterLivenessService or the SUCCESS handler.
            if (BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap() == null || userTimeOut) {
                try {
                    CommonEngine.zqInternationEngineCallback.notifyLivenessCompareResult(code, msg, resultDetail, mSpecifyParms.getZqOrderId(), new LivenessCompareInfo());
                } catch (Exception e) {
                    ZQLog.w(TAG, e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            ZQLog.w("com.belleria", e.getMessage());
        }

        super.onDestroy();
        // After the base teardown, the cached log is flushed and logging goes back to the default
        // file.
        ZQLog.flushLogCache();
        ZQLog.setLogFile("default", true);

    }

    @Override
    public void notifyUserTimeout(boolean isTimeoutFinished, boolean isErrorCountOutFinished, boolean isProOrNetErrorFinished, String code) {
        livenessDetectTrackEvent(false,code);
        userTimeOut = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        closeSdkType = 2;
        closeErrorCode = "" + InternationErrorCode.USER_TIMEOUT.getCode();
        sendCloseCommand = true;

        finish();
    }


    @Override
    public void onBackPressed() {
        userCancel = true;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        closeSdkType = 1;
        closeErrorCode = "" + InternationErrorCode.USER_CANCEL.getCode();
        sendCloseCommand = true;

        finish();
    }


    @Override
    protected boolean getDebug() {
        return AppUtils.getPackageName(this).startsWith("com.belleria.faceu.debug");
    }

    private void initLog() {
        // Builds a day key of year*1000 + day of year, so day 45 of year Y gives Y*1000+45. On the
        // same day the stored number grows by one; on a new day it starts at 0. Debug log files
        // are then named face-0, face-1 and so on.
        int day = 0;
        int savedDay = 0;
        Calendar calendar = Calendar.getInstance();
        day = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        SharedPreferences settingPrefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        savedDay = settingPrefs.getInt("log_day_face", 0);
        if (day == savedDay) {
            logNumber = settingPrefs.getInt("log_number_face", -1);
            logNumber++;
        }
        SharedPreferences.Editor editor = settingPrefs.edit();
        editor.putInt("log_number_face", logNumber);
        editor.putInt("log_day_face", day);
        // commit writes synchronously, so the counter is saved before the log file is opened.
        editor.commit();
        if (getDebug()) {
            ZQLog.setLogPath(Environment.getExternalStorageDirectory().getPath());
            FileUtil.makeDir(iLogDir);
            FileUtil.makeDir(iFaceDir);
            ZQLog.setLogFile("face-" + logNumber, true);
        }
    }


    private void scanEnd(boolean success) {

        if(!success){
            finish();
            return;
        }

        if (mAuth) {
            if (mOcr_first) {
                finish();
            } else {
                Intent intent = new Intent(this, ZQInternationOCRActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("specify_parms", mSpecifyParms);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        } else {
            finish();
        }

    }

}
