/*
 * Liveness counterpart of the OCR service: every call to invokeLivenessAsyncTask starts a new
 * liveness-mode task from the inherited settings, with this service as its callback.
 */
package com.belleria.faceu.sdk.common.internation.api;

import android.content.Context;

import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.internation.ZQInternationEngineCallback;

public class InternationFaceidLivenessService extends InternationLivenessService {
    /**
     * Not passed to the superclass constructor; stored here only so each task built below receives
     * it.
     */
    private boolean isRealAuth;

    public InternationFaceidLivenessService(ZQInternationEngineCallback engineCallback, int env, String appKey, String secretKey, String token, boolean isRealAuth, String orderId, LivenessRequest livenessRequest) throws Exception {
        super(engineCallback, env, appKey, secretKey, token, orderId, livenessRequest);
        this.isRealAuth = isRealAuth;
    }

    @Override
    public void invokeLivenessAsyncTask(Context context) {
        mContext = context;
        InternationFaceidAsyncTask task = new InternationFaceidAsyncTask(context, runEnv, appKey, secretKey, token, isRealAuth, livenessRequest, this);
        task.execute();
    }
}
