/*
 * Stateless static helpers that read app and device state: package and app name, whether an active
 * network is connected, the resumed Activity found by reflection, camera permission status with an
 * automatic request, and the speakerphone switch. Failures in the package or reflective lookups
 * are logged and returned as null.
 */
package com.belleria.faceu.sdk.common.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;

import com.belleria.faceu.sdk.common.ZQLog;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * 应用信息、网络、相机权限、扬声器等工具方法。
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    private static final int PERMISSION_REQUEST_ID = 11;

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 应用名称；取不到时为 null。
     */
    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Looks up the app's own package with flags 0, then asks PackageManager for its label;
            // any exception, including NameNotFoundException, is logged and gives null.
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            return pm.getApplicationLabel(info).toString();
        } catch (Exception e) {
            ZQLog.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as disconnected, so the
        // method returns false rather than throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 当前已 resume（未暂停）的 Activity：从 ActivityThread 的 mActivities 记录里找；没有时为 null。
     */
    public static Activity getCurrentActivity() {
        try {
            // Reads framework internals by reflection: the current ActivityThread, its mActivities
            // map of records, and each record's activity field. If any of these names is absent on
            // a device, the exception is logged and the method falls through to null.
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(thread);
            Field resumedField = Activity.class.getDeclaredField("mResumed");
            resumedField.setAccessible(true);
            for (Object record : activities.values()) {
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                // Returns the first resumed Activity in the map's iteration order and skips
                // records whose activity is null.
                if (activity != null && resumedField.getBoolean(activity)) {
                    return activity;
                }
            }
        } catch (Exception e) {
            ZQLog.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * 相机权限状态：1 已授权；2 首次申请，等待结果；3 曾被拒绝，再次申请。未授权时发起申请（请求码 11）。
     */
    public static int checkCameraPermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return 1;
        }
        // Read before requestPermissions: true means the user denied the permission before, which
        // gives 3; on a first request it is false, which gives 2. The grant result arrives later
        // in the Activity's onRequestPermissionsResult with request code 11.
        boolean deniedBefore = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_ID);
        return deniedBefore ? 3 : 2;
    }

    /**
     * 打开扬声器外放（提示音）。
     */
    public static void openSpeaker(Context context) {
        setSpeaker(context, true);
    }

    public static void closeSpeaker(Context context) {
        setSpeaker(context, false);
    }

    private static void setSpeaker(Context context, boolean on) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setSpeakerphoneOn(on);
        }
    }
}
