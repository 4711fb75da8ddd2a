/*
 * Swaps the base class's liveness task for FaceidAsyncTask and adds an isRealAuth flag, while
 * results still come back through the inherited LivenessService callback methods.
 */
package com.belleria.faceu.sdk.common.service;

import android.content.Context;

import com.belleria.faceu.sdk.common.api.FaceidAsyncTask;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;

public class FaceidLivenessService extends LivenessService{

	private boolean isRealAuth;

	public FaceidLivenessService(ZQEngineCallback zqEngineCallback, int runEnv, String appKey, String secretKey, String token, boolean isRealAuth, String orderId, LivenessRequest livenessRequest) throws Exception {
		super(zqEngineCallback, runEnv, appKey, secretKey, token,orderId, livenessRequest);
		this.isRealAuth = isRealAuth;
	}
	
	@Override
	public void invokeLivenessAsyncTask(Context context) {
		mContext = context;
		// mContext is set first because the inherited notify methods choose which activity to
		// update by its runtime type.
		FaceidAsyncTask faceidTask = new FaceidAsyncTask(context, runEnv, appKey, secretKey, token, isRealAuth, livenessRequest, this);
		faceidTask.execute();
	}
}
