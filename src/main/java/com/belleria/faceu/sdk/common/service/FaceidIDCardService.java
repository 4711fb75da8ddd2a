/*
 * Swaps the base class's OCR task for FaceidAsyncTask and adds an isRealAuth flag, while results
 * still come back through the inherited IDCardService callback methods.
 */
package com.belleria.faceu.sdk.common.service;

import android.content.Context;

import com.belleria.faceu.sdk.common.api.FaceidAsyncTask;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;

public class FaceidIDCardService extends IDCardService {

	private boolean isRealAuth;

	public FaceidIDCardService(ZQEngineCallback zqEngineCallback, int runEnv, String appKey, String secretKey, String token, boolean isRealAuth, IdCardOcrRequest idCardOcrRequest) throws Exception {
		super(zqEngineCallback, runEnv, appKey, secretKey, token, idCardOcrRequest);
		this.isRealAuth = isRealAuth;
	}
	
	@Override
	public void invokeIDCardOcrAsyncTask(Context context) {
		mContext = context;
		// Passing this as the callback routes the task's detect and recognize results into the
		// inherited notify methods.
		FaceidAsyncTask faceidTask = new FaceidAsyncTask(context, runEnv, appKey, secretKey, token, isRealAuth, idCardOcrRequest, this);
		faceidTask.execute();
	}
}
