/*
 * Base activity for camera screens: it settles camera permission before the preview starts and
 * reports an sdk_close event when it closes. onCreate reads the permission status into
 * mPermissionStatus and shows either the scanner overlay or a waiting view. onResume then acts on
 * that status by restarting the preview, waiting, or finishing with RESULT_SCAN_NOT_AVAILABLE. The
 * failure paths in onResume and setResultAndFinish set closeSdkType, closeErrorCode and
 * sendCloseCommand before finishing, and onDestroy reads these fields to fill the tracking event
 * and start the close request. Subclasses supply the views, the preview restart, the debug flag
 * and initData.
 */
package com.belleria.faceu.sdk.common.internation.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.exception.CameraUnavailableException;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.internation.InternationErrorCode;
import com.belleria.faceu.sdk.common.internation.api.InternationBusinessCloseAsyncTask;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.tool.AppUtils;
import com.belleria.faceu.sdk.common.tool.SaveBitmapTask;
import com.belleria.faceu.sdk.common.tool.Util;

import java.util.Locale;

public abstract class ZQInternationCameraActivity extends Activity {

    public static final int RESULT_SCAN_NOT_AVAILABLE;
    private static final String TAG;
    private static final String BUNDLE_WAITING_FOR_PERMISSION = "com.belleria.waitingForPermission";
    protected static final int PERMISSION_REQUEST_ID = 11;

    /**
     * The static block gives RESULT_SCAN_NOT_AVAILABLE the value 13274384 and leaves this counter
     * at 13274385.
     */
    private static int lastResult = 13274384;

    static {
        RESULT_SCAN_NOT_AVAILABLE = lastResult++;
        TAG = ZQInternationCameraActivity.class.getSimpleName();
    }

    private boolean waitingForPermission;
    private boolean suppressManualEntry = false;
    private boolean manualEntryFallbackOrForced = false;
    protected static final int ORIENTATION_PORTRAIT = 1;

    /**
     * State that drives onResume. It is set to 1 when a request is granted, to 4 on a denial with
     * rationale, and to 5 once checkAndShowCamera has run; other values come from
     * AppUtils.checkCameraPermission.
     */
    private int mPermissionStatus = 0;
    public boolean sendCloseCommand = false;
    /**
     * Sent as the close event status. It stays 4 unless a camera failure sets it to 3.
     */
    public int closeSdkType = 4;
    public String closeErrorCode = "";
    public boolean pressStepIntoSetting;
    AudioManager mAudioManager;
    protected boolean mIsLogin;// 标记是否已登录，如果已登录就不要发送统计请求了
    protected SpecifyParms mSpecifyParms;
    /**
     * Set true when onResume leaves the screen waiting instead of starting the preview, and false
     * when it starts the preview.
     */
    protected boolean needHangResume;

    protected abstract void showCameraWaitingView();

    protected abstract void showCameraScannerOverlay();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZQLog.d(getClass().getSimpleName(), ">>>onCreate<<<");
        // Restores the flag that onSaveInstanceState saved before the activity was recreated.
        if (savedInstanceState != null) {
            waitingForPermission = savedInstanceState.getBoolean(BUNDLE_WAITING_FOR_PERMISSION);
        }
        // initData runs before the permission check, so subclass setup is done before either the
        // overlay or the waiting view is shown.
        initData();
        mAudioManager = ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE));
        try {
            mPermissionStatus = AppUtils.checkCameraPermission(this);
            if (mPermissionStatus == 1) {
                checkAndShowCamera();
            } else {
                showCameraWaitingView();
            }
        } catch (Exception e) {
            // Any exception from the permission check or from showing the views ends here. It
            // shows a toast and sets the manual-entry fallback flag, leaving mPermissionStatus as
            // it was when the exception was thrown.
            handleGeneralExceptionError(e);
        }
    }

    private void checkAndShowCamera() {
        // Status 5 makes this run at most once. The status is set only after the overlay is shown,
        // so an exception while showing it leaves the status unchanged and a later call tries
        // again.
        if (mPermissionStatus == 5) {
            return;
        }

        // Each branch shows the scanner overlay unless the manual-entry fallback flag is set. With
        // the flag set, the activity finishes only if suppressManualEntry is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android23AndAboveHandleCamera();
        } else {
            android22AndBelowHandleCamera();
        }

        this.mPermissionStatus = 5;
    }

    private void android22AndBelowHandleCamera() {
        if (manualEntryFallbackOrForced) {
            finishIfSuppressManualEntry();
        } else {
            showCameraScannerOverlay();
        }
    }

    private void android23AndAboveHandleCamera() {
        if (manualEntryFallbackOrForced) {
            finishIfSuppressManualEntry();
        } else {

            showCameraScannerOverlay();

        }
    }

    private void finishIfSuppressManualEntry() {
        if (suppressManualEntry) {
            setResultAndFinish(RESULT_SCAN_NOT_AVAILABLE, null);
        }
    }

    public abstract void notifyUserTimeout(boolean timeout, boolean retry, boolean close, String message);

    /**
     * Marks the close as a camera error (type 3 with the CAMERA_ERROR code) so that onDestroy
     * reports it, then finishes with the given result.
     */
    private void setResultAndFinish(int resultCode, Intent data) {
        setResult(resultCode, data);
        this.closeSdkType = 3;
        this.closeErrorCode = InternationErrorCode.CAMERA_ERROR.getCode() + "";
        sendCloseCommand = true;
        finish();
    }

    private void checkCamera() {
        try {
            //检查硬件支持
            if (!Util.hardwareSupported()) {
                String msg = localeLanguageIsChinese() ?
                        "此设备无法使用摄像头读取卡号" :
                        "ERROR_NO_DEVICE_SUPPORT";
                ZQLog.w(TAG, "ERROR_NO_DEVICE_SUPPORT: " + msg);
                manualEntryFallbackOrForced = true;
            }
        } catch (CameraUnavailableException e) {
            String msg = localeLanguageIsChinese() ? "设备摄像头不可用" : "ERROR_CAMERA_CONNECT_FAIL";
            ZQLog.e(TAG, "ERROR_CAMERA_CONNECT_FAIL: " + msg);

            // The -75 y offset lifts the toast above centre.
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -75);
            toast.show();

            manualEntryFallbackOrForced = true;
        }
    }

    /**
     * Shows a localized toast lifted above centre and sets the manual-entry fallback flag, which
     * makes later checkAndShowCamera calls skip the overlay.
     */
    private void handleGeneralExceptionError(Exception e) {
        String msg = localeLanguageIsChinese() ?
                "设备打开摄像头时出现意外错误" :
                "Could not connect to camera.";
        String detail = "Unknown exception, please post the stack trace as a GitHub issue";
        ZQLog.e("com.belleria", detail, e);

        Toast toastText = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toastText.setGravity(Gravity.CENTER, 0, -75);
        toastText.show();

        manualEntryFallbackOrForced = true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request with PERMISSION_REQUEST_ID is handled, and waitingForPermission is
        // cleared for any outcome of it.
        if (requestCode == PERMISSION_REQUEST_ID) {
            waitingForPermission = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPermissionStatus = 1;
            } else {
                // A denial the system can still explain sets status 4, which onResume turns into
                // finishing. Otherwise the status is checked again but the result is not stored,
                // so mPermissionStatus keeps its earlier value.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    mPermissionStatus = 4;
                } else {
                    AppUtils.checkCameraPermission(this);
                }
            }
        }
    }

    protected abstract boolean restartPreview();


    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onResume() {
        super.onResume();
        // After a return from settings, the status is read again once before it is acted on.
        if (pressStepIntoSetting) {
            pressStepIntoSetting = false;
            mPermissionStatus = AppUtils.checkCameraPermission(this);
        }

        ZQLog.d(this.getClass().getSimpleName(), ">>>onResume<<<");
        // Statuses 0 and 4 finish at once and 2 waits. Status 1 shows the camera and then restarts
        // the preview, and 3 re-checks the runtime permission. Status 5 only restarts the preview,
        // because the overlay is already shown.
        if (mPermissionStatus == 0) {
            setResultAndFinish(RESULT_SCAN_NOT_AVAILABLE, null);
        } else if (mPermissionStatus == 1) {
            this.needHangResume = false;

            // checkAndShowCamera sets status 5, so the next resume takes the restart-only branch.
            checkAndShowCamera();
            if (!restartPreview()) {
                String msg = "Could not connect to camera.";
                ZQLog.e(TAG, msg);
                if (localeLanguageIsChinese()) {
                    showErrorMessage("设备打开摄像头时出现意外错误。");
                } else {
                    showErrorMessage(msg);
                }
                // Same close marking as setResultAndFinish, except that no activity result is set.
                this.closeSdkType = 3;
                this.closeErrorCode = InternationErrorCode.CAMERA_ERROR.getCode() + "";
                sendCloseCommand = true;
                finish();
            }
        } else if (mPermissionStatus == 2) {
            this.needHangResume = true;
        } else if (mPermissionStatus == 3) {

            // checkSelfPermission is the API 23 call that the RequiresApi annotation covers.
            // mRetry lets the first denied resume wait and makes the second one finish.
            if (this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                if (mRetry) {
                    mRetry = false;
                    this.needHangResume = true;
                } else {
                    setResultAndFinish(RESULT_SCAN_NOT_AVAILABLE, null);
                }
            } else {
                this.needHangResume = false;

                checkAndShowCamera();
                if (!restartPreview()) {
                    String msg = "Could not connect to camera.";
                    ZQLog.e(TAG, msg);
                    if (localeLanguageIsChinese()) {
                        showErrorMessage("设备打开摄像头时出现意外错误。");
                    } else {
                        showErrorMessage(msg);
                    }
                    this.closeSdkType = 3;
                    this.closeErrorCode = InternationErrorCode.CAMERA_ERROR.getCode() + "";
                    sendCloseCommand = true;
                    finish();
                }
            }
        } else if (mPermissionStatus == 4) {
            setResultAndFinish(RESULT_SCAN_NOT_AVAILABLE, null);
        } else if (mPermissionStatus == 5) {
            this.needHangResume = false;
            if (!restartPreview()) {
                String msg = "Could not connect to camera.";
                ZQLog.e(TAG, msg);
                if (localeLanguageIsChinese()) {
                    showErrorMessage("设备打开摄像头时出现意外错误。");
                } else {
                    showErrorMessage(msg);
                }
                this.closeSdkType = 3;
                this.closeErrorCode = InternationErrorCode.CAMERA_ERROR.getCode() + "";
                sendCloseCommand = true;
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_WAITING_FOR_PERMISSION, waitingForPermission);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ZQLog.d(this.getClass().getSimpleName(), ">>>onStart<<<");
        ZQLog.flushLogCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZQLog.d(this.getClass().getSimpleName(), ">>>onPause<<<");
        ZQLog.flushLogCache();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ZQLog.d(this.getClass().getSimpleName(), ">>>onStop<<<");
        ZQLog.flushLogCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The close event is sent only when a failure path has set sendCloseCommand, an order id
        // is known and mIsLogin is false.
        if (mSpecifyParms != null && mSpecifyParms.getZqOrderId() != null && sendCloseCommand && !mIsLogin) {
            // Fills the current track event with the close time, status and, if present, the error
            // code. It then starts the async close request carrying the whole event list for this
            // order id.
            TrackEventBean tracken = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
            tracken.setEvent_name("sdk_close");
            tracken.setEvent_start_time(System.currentTimeMillis() + "");
            tracken.setEvent_status(closeSdkType + "");
            if (!TextUtils.isEmpty(closeErrorCode)) {
                tracken.setEvent_error_code(closeErrorCode);
            }
            new InternationBusinessCloseAsyncTask(this, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(),
                    mSpecifyParms.getToken(), mSpecifyParms.getZqOrderId(), TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getServiceCode(),
                    TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBeansList()).execute();
        }
        ZQLog.d(this.getClass().getSimpleName(), ">>>onDestroy<<<");
        ZQLog.flushLogCache();
    }

    boolean mRetry = true;

    /**
     * 异步保存图片
     */
    protected void ansycSaveBitmap(Bitmap bitmap, String type) {
        // Recycled bitmaps are skipped, while a null bitmap is passed on; saving happens only when
        // getDebug returns true.
        if (bitmap != null) {
            if (bitmap.isRecycled()) {
                return;
            }
        }

        if (getDebug()) {
            new SaveBitmapTask(ZQInternationCameraActivity.this, bitmap, type).execute();
        }
    }


    /**
     * 获取是否开启debug
     */
    protected abstract boolean getDebug();

    /**
     * 初始化对象
     */
    protected abstract void initData();

    protected int errorCode;
    protected String resultMessage;
    protected String resultDetail;

    private void showErrorMessage(String message) {
        ZQLog.e("com.belleria", "error display: " + message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The volume keys change the music stream with the system volume UI and return true,
            // so the default key handling is skipped.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mAudioManager != null) {
                    mAudioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (mAudioManager != null) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True only when language and country join to exactly zh-CN; for example zh-TW, or a locale
     * with no country (zh-), returns false.
     */
    public boolean localeLanguageIsChinese() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String localName = language + "-" + country;
        if ("zh-CN".equals(localName)) {
            return true;
        } else {
            return false;
        }
    }

}
