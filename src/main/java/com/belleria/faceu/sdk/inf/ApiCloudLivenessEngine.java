/*
 * Runs a liveness-only session: it validates the parameters, snapshots the liveness options, and
 * asks the SDK to authorise the request through checkSdkAuth with a JSON summary of the options.
 * When authorisation succeeds, the callback records a tracking event and launches
 * ZQFaceLivenessActivity. The options travel in a serialisable SpecifyParms bundle, and the
 * compare bitmap is stored in BitmapInstance under the order id. A failed authorisation is handed
 * to doSdkAuthFailed with the caller's ZQEngineCallback.
 */
package com.belleria.faceu.sdk.inf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.Constant;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.ui.ZQFaceLivenessActivity;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCloudLivenessEngine extends CommonEngine {

    static {
        // Runs once when the class is loaded, before any instance is created.
        Constant.setLibName("zqzn_faceu_auth");
    }

    /**
     * Tags both the authorisation request and the tracking events of this flow.
     */
    final String SERVICE_CODE = "sdk_liveness";
    String TAG = ApiCloudLivenessEngine.class.getSimpleName();

    public void startLiveness(final CommonParam myCommonParam, final LivenessOperation livenessOperation, final ZQEngineCallback myZQEngineCallback) {

        // Returns early when either check fails, before any callback is stored or request made.
        // The false argument is passed to checkLivenessOperation as its first parameter.
        if ((!checkEngine(myCommonParam, myZQEngineCallback))
                || (!checkLivenessOperation(false, livenessOperation, myZQEngineCallback))) {
            return;
        }

        // Stored in the inherited field so later engine stages can report through the caller's
        // callback.
        zqEngineCallback = myZQEngineCallback;

        // Copied into finals so the anonymous callback below can read the settings taken at call
        // time.
        final int actionNum = livenessOperation.getActionNum();
        final Set<Integer> mActions = livenessOperation.getActions();
        final boolean mySaveActionImage = livenessOperation.isSaveActionImage();

        final boolean mIsCompare = livenessOperation.isCompare();
        final Bitmap mCompareImage = livenessOperation.getCompareImage();
        final int mCompareImageType = livenessOperation.getCompareImageType();

        final boolean mOpenSpeaker = livenessOperation.isOpenSpeaker();

        SdkAuthCallback sdkAuthCallback =new SdkAuthCallback() {

            @Override
            public void notifyAuthSuccess(String orderID) {
                // The tracking event is keyed by order id and records its start time as a
                // millisecond string.
                TrackEventList.getInstance(orderID).setServiceCode(SERVICE_CODE);
                TrackEventBean trackEventBean = TrackEventList.getInstance(orderID).getTrackEventBean();
                trackEventBean.setEvent_name("sdk_init");
                long enterTime = System.currentTimeMillis();
                trackEventBean.setEvent_start_time(enterTime + "");

                Intent intent = null;

                // The order id from authorisation is written back into the shared CommonParam.
                myCommonParam.setZqOrderId(orderID);

                intent = new Intent(myCommonParam.getContext(), ZQFaceLivenessActivity.class);

                Bundle bundle = new Bundle();

                SpecifyParms specifyParms = new SpecifyParms();
                specifyParms.setAppKey(myCommonParam.getAppKey());
                specifyParms.setSecretKey(myCommonParam.getSecretKey());
                specifyParms.setToken(myCommonParam.getToken());
                specifyParms.setNotifyUrl(myCommonParam.getNotifyUrl());
                // Both flags false mark the activity session as liveness only, with no OCR step.
                specifyParms.setAuth(false);
                specifyParms.setOcr_first(false);
                specifyParms.setZqOrderId(orderID);

                specifyParms.setNeedUserGuide(myCommonParam.isNeedUserGuide());

                specifyParms.setActionNum(actionNum);
                specifyParms.setActions(mActions);
                specifyParms.setMySaveActionImage(mySaveActionImage);

                specifyParms.setOpenSpeaker(mOpenSpeaker);

                // The compare bitmap is not put in the bundle; the activity must look it up in
                // BitmapInstance by this order id.
                BitmapInstance.getInstance(orderID).setOutFaceBitmap(mCompareImage);
                specifyParms.setCompare(mIsCompare);
                specifyParms.setCompareImageType(mCompareImageType);

                bundle.putSerializable("specify_parms", specifyParms);
                intent.putExtras(bundle);

                // Uses the context set in CommonParam, which ApiCloudAuthEngine fills with the
                // current activity.
                myCommonParam.getContext().startActivity(intent);

            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMessage) {
                doSdkAuthFailed(errorCode, errorMessage, myZQEngineCallback);
            }
        };

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extension_info", myCommonParam.getExtensionInfo());
            jsonObject.put("notify_url", myCommonParam.getNotifyUrl());

            jsonObject.put("action_num", livenessOperation.getActionNum());

            JSONArray actionJsonArray = new JSONArray();
            // Starts at -1 so the first pre-increment writes index 0. For example, {2, 5} becomes
            // [2, 5] in the set's iteration order.
            int jsonNum = -1;
            for (Integer ele : livenessOperation.getActions()) {
                jsonNum++;
                actionJsonArray.put(jsonNum, ele);
            }
            jsonObject.put("actions", actionJsonArray);

            jsonObject.put("need_user_guide", myCommonParam.isNeedUserGuide());

            jsonObject.put("save_action_image", livenessOperation.isSaveActionImage());
            jsonObject.put("is_compare", livenessOperation.isCompare());
            // The payload carries no compare image or image type; those reach the activity only
            // through the callback above.
            checkSdkAuth(myCommonParam, SERVICE_CODE, jsonObject.toString(), sdkAuthCallback);
        } catch (JSONException e) {
            // A JSON failure is only printed, so checkSdkAuth is skipped and the caller's callback
            // is never invoked.
            e.printStackTrace();
        }

    }

}
