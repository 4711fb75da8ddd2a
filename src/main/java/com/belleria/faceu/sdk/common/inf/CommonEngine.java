/*
 * Validates caller input and environment before an SDK engine starts work, in two parallel sets of
 * methods. One set reports through ZQEngineCallback with ErrorCode values; the international set
 * reports through ZQInternationEngineCallback with InternationErrorCode values and English
 * messages. Each boolean check method runs throwing validators, turns the first failure into one
 * notifyEngineError call and returns false, so a subclass can simply stop on false. The auth
 * methods build an async task from CommonParam fields plus the static run environment, and the
 * result goes to an SdkAuthCallback. The doSdkAuthFailed pair turns an auth failure into an
 * AUTH_ERROR report, and exceptions thrown by the callbacks are caught and logged.
 */
package com.belleria.faceu.sdk.common.inf;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.SdkAuthAsyncTask;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.inf.exception.NetworkException;
import com.belleria.faceu.sdk.common.inf.exception.ParamInvalidException;
import com.belleria.faceu.sdk.common.inf.exception.PermissionException;
import com.belleria.faceu.sdk.common.internation.InternationErrorCode;
import com.belleria.faceu.sdk.common.internation.ZQInternationEngineCallback;
import com.belleria.faceu.sdk.common.internation.api.InternationSdkAuthAsyncTask;
import com.belleria.faceu.sdk.common.tool.AppUtils;

import java.util.Set;

public class CommonEngine {

    String TAG = CommonEngine.class.getSimpleName();

    public static ZQEngineCallback zqEngineCallback;

    public static ZQInternationEngineCallback zqInternationEngineCallback;

    /**
     * Static, so every engine instance shares it. getRunEnv is read when an auth task is
     * constructed, so setRunEnv must run before checkSdkAuth or checkInternationSdkAuth to have
     * any effect on that task.
     */
    private static int runEnv = 3;

    public CommonEngine() {
    }

    /**
     * A null commonParam is rejected before a null callback, then field checks go to
     * commonParam.checkParamValid. The first failure wins, so when both arguments are null the
     * message names commonParam.
     */
    protected void checkCommonParamValid(CommonParam commonParam, ZQEngineCallback zqEngineCallback) throws ParamInvalidException {
        if (commonParam == null) {
            throw new ParamInvalidException("commonParam为空");
        }
        if (zqEngineCallback == null) {
            throw new ParamInvalidException("callback为空");
        }
        commonParam.checkParamValid();
    }

    /**
     * Same order as checkCommonParamValid, but with English messages and
     * CommonParam.checkInternationParamValid for the field checks.
     */
    protected void checkInternationCommonParamValid(CommonParam commonParam, ZQInternationEngineCallback zqInternationEngineCallback) throws ParamInvalidException {
        if (commonParam == null) {
            throw new ParamInvalidException("commonParam is empty");
        }
        if (zqInternationEngineCallback == null) {
            throw new ParamInvalidException("callback is empty");
        }
        commonParam.checkInternationParamValid();
    }

    @Deprecated
    protected void checkCameraPermission(Context context) throws PermissionException {
    }

    /**
     * Throws NetworkException when AppUtils.isNetworkConnected reports no connection; checkEngine
     * maps that to ErrorCode.NO_NETWORK.
     */
    protected void checkNetwork(Context context) throws NetworkException {
        boolean networkAvailable = AppUtils.isNetworkConnected(context);
        if (!networkAvailable) {
            throw new NetworkException("无网络连接");
        }
    }

    /**
     * Same test as checkNetwork with an English message; checkInternationEngine maps the exception
     * to InternationErrorCode.NO_NETWORK.
     */
    protected void internationCheckNetwork(Context context) throws NetworkException {
        boolean networkAvailable = AppUtils.isNetworkConnected(context);
        if (!networkAvailable) {
            throw new NetworkException("no network");
        }
    }

    /**
     * Starts authorization asynchronously, so the outcome reaches sdkAuthCallback later rather
     * than through a return value. commonParam is dereferenced without a null test, so callers
     * should pass it through checkEngine first. The secret key is read through getSecretKey, while
     * the other fields are read directly.
     */
    protected void checkSdkAuth(CommonParam commonParam, String serviceCode, String sdkParams, SdkAuthCallback sdkAuthCallback) {
        SdkAuthAsyncTask sdkAuthAsyncTask = new SdkAuthAsyncTask(
                commonParam.context, getRunEnv(),
                commonParam.appKey, commonParam.getSecretKey(), commonParam.token, serviceCode,
                commonParam.traceId, commonParam.notifyUrl, sdkParams, sdkAuthCallback);
        sdkAuthAsyncTask.execute();
    }

    /**
     * Mirrors checkSdkAuth with InternationSdkAuthAsyncTask, using the same argument list in the
     * same order.
     */
    protected void checkInternationSdkAuth(CommonParam commonParam, String serviceCode, String sdkParams, SdkAuthCallback sdkAuthCallback) {
        InternationSdkAuthAsyncTask sdkAuthAsyncTask = new InternationSdkAuthAsyncTask(
                commonParam.context, getRunEnv(),
                commonParam.appKey, commonParam.getSecretKey(), commonParam.token, serviceCode,
                commonParam.traceId, commonParam.notifyUrl, sdkParams, sdkAuthCallback);
        sdkAuthAsyncTask.execute();
    }

    /**
     * The incoming errorCode appears only in the log. The callback receives ErrorCode.AUTH_ERROR's
     * code and description, with errorMessage as the detail. Example: errorCode "E1" with message
     * "expired" logs both values, then reports AUTH_ERROR with detail "expired".
     */
    protected void doSdkAuthFailed(String errorCode, String errorMessage, ZQEngineCallback callback) {
        ZQLog.w(TAG, String.format("鉴权失败[%s:%s]", errorCode, errorMessage));
        // Any Throwable from the callback, including a NullPointerException for a null callback,
        // is logged and dropped, so the caller's flow continues.
        try {
            callback.notifyEngineError(ErrorCode.AUTH_ERROR.getCode(), ErrorCode.AUTH_ERROR.getErrorDesp(), errorMessage);
        } catch (Throwable e) {
            ZQLog.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * International counterpart of doSdkAuthFailed. It reports InternationErrorCode.AUTH_ERROR
     * with errorMessage as the detail.
     */
    protected void internationDoSdkAuthFailed(String errorCode, String errorMessage, ZQInternationEngineCallback callback) {
        ZQLog.w(TAG, String.format("鉴权失败[%s:%s]", errorCode, errorMessage));
        // The callback failure is swallowed here in the same way as in doSdkAuthFailed.
        try {
            callback.notifyEngineError(InternationErrorCode.AUTH_ERROR.getCode(), InternationErrorCode.AUTH_ERROR.getErrorDesp(), errorMessage);
        } catch (Throwable e) {
            ZQLog.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs the parameter, camera-permission and network checks in that order and returns true only
     * when all three pass. ParamInvalidException maps to PARAM_INVALID and NetworkException to
     * NO_NETWORK, each reported once through the callback. Any other Exception, such as a
     * RuntimeException from CommonParam's own checks, becomes PRO_ERROR. With a null callback the
     * parameter check fails, the notify attempt throws, that Throwable is logged, and the method
     * still returns false.
     */
    protected boolean checkEngine(CommonParam commonParam, ZQEngineCallback zqEngineCallback) {
        try {
            checkCommonParamValid(commonParam, zqEngineCallback);
            checkCameraPermission(commonParam.getContext());
            checkNetwork(commonParam.getContext());

            return true;

        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqEngineCallback.notifyEngineError(ErrorCode.PARAM_INVALID.getCode(), ErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e.getMessage(), e);
            }

        } catch (PermissionException e) {
            // A PermissionException is only logged; no callback is notified for it.
            ZQLog.w(TAG, e.getMessage(), e);

        } catch (NetworkException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqEngineCallback.notifyEngineError(ErrorCode.NO_NETWORK.getCode(), ErrorCode.NO_NETWORK.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }

        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqEngineCallback.notifyEngineError(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }
        }
        return false;
    }

    /**
     * Valid countryMode values are 1 to 3. Mode 1 needs no cardType. Modes 2 and 3 need a
     * non-empty cardType (TextUtils.isEmpty treats null and "" alike) that contains one of two
     * allowed substrings. Because contains is used, "CCCD_FRONT" passes for mode 2, mode 3 with
     * "CMND" fails with "cardType error", and countryMode 4 fails with "unsupported number of
     * countryMode:4".
     */
    protected void checkInternationCard( int countryMode, String cardType )throws ParamInvalidException {
        if (countryMode < 1 || countryMode > 3) {
            throw new ParamInvalidException("unsupported number of countryMode:" + countryMode);
        }
        if(countryMode == 2||countryMode ==3) {
            if (TextUtils.isEmpty(cardType)) {
                throw new ParamInvalidException("cardType is empty");
            }
            if (countryMode == 2) {
                if (!cardType.contains("CMND") && !cardType.contains("CCCD")) {
                    throw new ParamInvalidException("cardType error");
                }
            } else if (countryMode == 3) {
                if (!cardType.contains("UMID") && !cardType.contains("SSS")) {
                    throw new ParamInvalidException("cardType error");
                }
            }
        }
    }

    /**
     * Only the 1 to 3 range is checked here; liveness has no per-mode card rule.
     */
    protected void checkInternationLiveness( int countryMode )throws ParamInvalidException {
        if (countryMode < 1 || countryMode > 3) {
            throw new ParamInvalidException("unsupported number of countryMode:" + countryMode);
        }
    }

    /**
     * International twin of checkEngine. It uses the same order and exception mapping, but calls
     * checkInternationParamValid and internationCheckNetwork and reports InternationErrorCode
     * values.
     */
    protected boolean checkInternationEngine(CommonParam commonParam, ZQInternationEngineCallback zqInternationEngineCallback) {
        try {
            checkInternationCommonParamValid(commonParam, zqInternationEngineCallback);
            checkCameraPermission(commonParam.getContext());
            internationCheckNetwork(commonParam.getContext());

            return true;

        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqInternationEngineCallback.notifyEngineError(InternationErrorCode.PARAM_INVALID.getCode(), InternationErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e.getMessage(), e);
            }

        } catch (PermissionException e) {
            ZQLog.w(TAG, e.getMessage(), e);

        } catch (NetworkException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqInternationEngineCallback.notifyEngineError(InternationErrorCode.NO_NETWORK.getCode(), InternationErrorCode.NO_NETWORK.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }

        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqInternationEngineCallback.notifyEngineError(InternationErrorCode.PRO_ERROR.getCode(), InternationErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }
        }
        return false;
    }

    /**
     * Overload that turns a range failure into PARAM_INVALID on the callback and returns false.
     * The failure itself is not logged here; a log entry is written only when the callback throws.
     */
    protected boolean checkInternationLiveness(  int countryMode, ZQInternationEngineCallback zqInternationEngineCallback) {
        try {
            checkInternationLiveness(countryMode);
            return true;
        } catch (ParamInvalidException e) {
            try {
                zqInternationEngineCallback.notifyEngineError(InternationErrorCode.PARAM_INVALID.getCode(), InternationErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e.getMessage(), e);
            }
        }
        return false;
    }


    /**
     * Reports any checkInternationCard failure as InternationErrorCode.PARAM_INVALID, with the
     * exception's message such as "cardType is empty" as the detail, and then returns false.
     */
    protected boolean checkInternationIDcard(  int countryMode, String cardType , ZQInternationEngineCallback zqInternationEngineCallback) {
        try {
            checkInternationCard( countryMode, cardType);
            return true;
        } catch (ParamInvalidException e) {
            try {
                zqInternationEngineCallback.notifyEngineError(InternationErrorCode.PARAM_INVALID.getCode(), InternationErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * scanType chooses the mode validator: 0 uses checkValid, 1 uses checkValidForAuth, and any
     * other value, such as 2 or -1, falls through to checkValidApiCloud. The display-info and
     * modify-info checks then run for every scanType, so a mode that passes can still fail on its
     * display or modify settings. A null idCardOperation raises a NullPointerException, which the
     * generic branch reports as PRO_ERROR.
     */
    protected boolean checkIDcardOpertion(int scanType, IDCardOperation idCardOperation, ZQEngineCallback zqEngineCallback) {
        try {
            if (scanType == 0) {
                IDCardOperation.checkValid(idCardOperation.getMode());
            } else if (scanType == 1) {
                IDCardOperation.checkValidForAuth(idCardOperation.getMode());
            } else {
                IDCardOperation.checkValidApiCloud(idCardOperation.getMode());
            }
            IDCardOperation.checkDisplayInfoValid(idCardOperation.getMode(), idCardOperation.getDisplayInfo());
            IDCardOperation.checkModifyInfoValid(idCardOperation.getMode(), idCardOperation.getDisplayInfo(), idCardOperation.getModifyInfo());

            return true;

        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqEngineCallback.notifyEngineError(ErrorCode.PARAM_INVALID.getCode(), ErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e.getMessage(), e);
            }
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqEngineCallback.notifyEngineError(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }
        }
        return false;
    }

    /**
     * fromLogin chooses between the login action count and set and the regular ones from
     * livenessOperation. The compare-image check runs only after the action check has passed, so
     * at most one error reaches the callback per call.
     */
    protected boolean checkLivenessOperation(boolean fromLogin, LivenessOperation livenessOperation, ZQEngineCallback zqEngineCallback) {
        boolean result;
        if (fromLogin) {
            result = checkLivenessOperation(true, livenessOperation.getLoginActionNum(), livenessOperation.getLoginActions(), zqEngineCallback);
        } else {
            result = checkLivenessOperation(false, livenessOperation.getActionNum(), livenessOperation.getActions(), zqEngineCallback);
        }

        if (!result) {
            return result;
        }

        return checkCompareImageValid(livenessOperation.isCompare(),
                livenessOperation.getCompareImage(), livenessOperation.getCompareImageType(), zqEngineCallback);
    }

    /**
     * Same flow as checkLivenessOperation, except the international image check takes no compare
     * image type, so getCompareImageType is not read.
     */
    protected boolean checkInternationLivenessOperation(boolean fromLogin, LivenessOperation livenessOperation, ZQInternationEngineCallback zqInternationEngineCallback) {
        boolean result;
        if (fromLogin) {
            result = checkInternationLivenessOperation(true, livenessOperation.getLoginActionNum(), livenessOperation.getLoginActions(), zqInternationEngineCallback);
        } else {
            result = checkInternationLivenessOperation(false, livenessOperation.getActionNum(), livenessOperation.getActions(), zqInternationEngineCallback);
        }

        if (!result) {
            return result;
        }

        return checkInternationCompareImageValid( livenessOperation.isCompare(),
                livenessOperation.getCompareImage(),  zqInternationEngineCallback);
    }

    /**
     * Checks an action count against its action set, using LivenessOperation's login rules when
     * fromLogin is true and the regular rules otherwise. Rule failures are reported as
     * PARAM_INVALID and unexpected exceptions as PRO_ERROR.
     */
    protected boolean checkLivenessOperation(boolean fromLogin, int actionNum, Set<Integer> actionSet, ZQEngineCallback zqEngineCallback) {
        try {
            if (fromLogin) {
                LivenessOperation.checkLoginActionValid(actionNum, actionSet);
            } else {
                LivenessOperation.checkActionValid(actionNum, actionSet);
            }
            return true;

        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqEngineCallback.notifyEngineError(ErrorCode.PARAM_INVALID.getCode(), ErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e.getMessage(), e);
            }

        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqEngineCallback.notifyEngineError(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }
        }
        return false;
    }

    /**
     * International version of the action check, delegating to LivenessOperation's international
     * login or regular validators with the same error mapping.
     */
    protected boolean checkInternationLivenessOperation(boolean fromLogin, int actionNum, Set<Integer> actionSet,
                                                        ZQInternationEngineCallback zqInternationEngineCallback) {
        try {
            if (fromLogin) {
                LivenessOperation.checkInternationLoginActionValid(actionNum, actionSet);
            } else {
                LivenessOperation.checkInternationActionValid(actionNum, actionSet);
            }
            return true;

        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqInternationEngineCallback.notifyEngineError(InternationErrorCode.PARAM_INVALID.getCode(), InternationErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e.getMessage(), e);
            }

        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqInternationEngineCallback.notifyEngineError(InternationErrorCode.PRO_ERROR.getCode(), InternationErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }
        }
        return false;
    }

    /**
     * When needCompare is false it returns true without inspecting compareImg or compareImgType,
     * so a null image is accepted in that case. Otherwise LivenessOperation decides validity, and
     * failures are reported the same way as in the other wrappers.
     */
    protected boolean checkCompareImageValid(boolean needCompare, Bitmap compareImg, int compareImgType, ZQEngineCallback zqEngineCallback) {
        if (!needCompare) {
            return true;
        }

        try {
            LivenessOperation.checkCompareImageValid(compareImg, compareImgType);
            return true;
        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqEngineCallback.notifyEngineError(ErrorCode.PARAM_INVALID.getCode(), ErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }

        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqEngineCallback.notifyEngineError(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }
        }
        return false;
    }

    /**
     * Same short-circuit on needCompare as checkCompareImageValid; only the bitmap is passed on
     * for validation.
     */
    protected boolean checkInternationCompareImageValid(boolean needCompare, Bitmap compareImg, ZQInternationEngineCallback zqInternationEngineCallback) {
        if (!needCompare) {
            return true;
        }

        try {
            LivenessOperation.checkInternationCompareImageValid(compareImg);
            return true;
        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqInternationEngineCallback.notifyEngineError(InternationErrorCode.PARAM_INVALID.getCode(), InternationErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }

        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                zqInternationEngineCallback.notifyEngineError(InternationErrorCode.PRO_ERROR.getCode(), InternationErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable e1) {
                ZQLog.w(TAG, e1.getMessage(), e1);
            }
        }
        return false;
    }

    /**
     * Changing this affects every engine instance, but only for auth tasks created afterwards,
     * because the value is read when a task is constructed.
     */
    public static void setRunEnv(int runEnv) {
        CommonEngine.runEnv = runEnv;
    }

    public static int getRunEnv() {
        return runEnv;
    }
}
