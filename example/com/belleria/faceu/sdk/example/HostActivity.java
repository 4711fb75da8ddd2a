package com.belleria.faceu.sdk.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.model.NewIDCardInFo;
import com.belleria.faceu.sdk.inf.ApiCloudLivenessEngine;
import com.belleria.faceu.sdk.inf.ApiCloudOcrEngine;
import com.belleria.faceu.sdk.inf.AuthEngine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host app's part: builds the parameters, calls the entry the Intent names ("entry") and prints each result. */
public class HostActivity extends Activity implements ZQEngineCallback {
    public static final String APP_KEY = "example-app", SECRET = "example-secret";
    /** The results as printed, in order. */
    public static final List<String> RESULTS = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonParam param = new CommonParam();
        param.setContext(this);
        param.setAppKey(APP_KEY);
        param.setSecretKey(SECRET);
        param.setTraceId("example-trace");
        param.setNeedUserGuide(true);
        IDCardOperation card = new IDCardOperation(); // 默认正反面识别（51）
        card.setDisplayInfo(new HashSet<>(Arrays.asList(IDCardOperation.INFO_NAME, IDCardOperation.INFO_IDNO,
                IDCardOperation.INFO_ISSUEDBY, IDCardOperation.INFO_VALIDDATE)));
        LivenessOperation liveness = new LivenessOperation();
        liveness.setActionNum(2);
        liveness.addFaceToLeft();
        liveness.addFaceToRight();
        Bitmap compare = getIntent().getParcelableExtra("compareImage"); // 有比对图时与之比对
        liveness.setCompare(compare != null);
        liveness.setCompareImage(compare);
        String entry = getIntent().getStringExtra("entry");
        if ("startRealAuth".equals(entry)) {
            new AuthEngine().startRealAuth(param, true, true, card, liveness, this);
        } else if ("faceLogin".equals(entry)) {
            new AuthEngine().faceLogin(param, liveness, this);
        } else if ("startLiveness".equals(entry)) {
            new ApiCloudLivenessEngine().startLiveness(param, liveness, this);
        } else if ("startOCR".equals(entry)) {
            new ApiCloudOcrEngine().startOCR(param, card, this);
        } else {
            new AuthEngine().startAuth(param, true, card, liveness, this);
        }
    }

    private void print(String line) {
        System.out.println(line);
        RESULTS.add(line);
    }

    @Override
    public void notifyEngineError(int errorCode, String errorMessage, String errorDetail) {
        print("notifyEngineError " + errorCode + " " + errorMessage + " " + errorDetail);
    }

    @Override
    public void notifyIDCardFrontResult(int code, String message, String detail, String orderId, IDCardFrontInfo info) {
        print("notifyIDCardFrontResult " + code + " " + message + " " + orderId + " " + info);
    }

    @Override
    public void notifyIDCardBackResult(int code, String message, String detail, String orderId, IDCardBackInfo info) {
        print("notifyIDCardBackResult " + code + " " + message + " " + orderId + " " + info);
    }

    @Override
    public void notifyIDCardModifyResult(int code, String message, String detail, String orderId, NewIDCardInFo info) {
        print("notifyIDCardModifyResult " + code + " " + message + " " + orderId + (info == null ? "" : " name=" + info.getNewName()
                + ", idNo=" + info.getNewIdNo() + ", validDate=" + info.getNewValidDate()));
    }

    @Override
    public void notifyLivenessCompareResult(int code, String message, String detail, String orderId, LivenessCompareInfo info) {
        print("notifyLivenessCompareResult " + code + " " + message + " " + orderId + " " + info);
    }
}
