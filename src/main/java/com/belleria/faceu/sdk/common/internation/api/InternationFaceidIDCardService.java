/*
 * Connects the shared face-ID task to the ID-card OCR service: each call to
 * invokeIDCardOcrAsyncTask builds a new OCR-mode task from the inherited settings, with this
 * service as its callback, and starts it.
 */
package com.belleria.faceu.sdk.common.internation.api;

import android.content.Context;

import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.internation.ZQInternationEngineCallback;

public class InternationFaceidIDCardService extends InternationIDCardService {

    /**
     * Not handed to the superclass; kept here only to pass to each task.
     */
    private boolean isRealAuth;

    public InternationFaceidIDCardService(ZQInternationEngineCallback engineCallback, int env, String appKey, String secretKey, String token, boolean isRealAuth, IdCardOcrRequest idCardOcrRequest) throws Exception {
        super(engineCallback, env, appKey, secretKey, token, idCardOcrRequest);
        this.isRealAuth = isRealAuth;

    }

    @Override
    public void invokeIDCardOcrAsyncTask(Context context) {
        mContext = context;
        InternationFaceidAsyncTask task = new InternationFaceidAsyncTask(context, runEnv, appKey, secretKey, token, isRealAuth, idCardOcrRequest, this);
        task.execute();
    }
}
