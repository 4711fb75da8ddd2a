/*
 * Plays the integrating app: onCreate builds a CommonParam, a card operation and a two-action
 * liveness operation, then starts exactly one engine call chosen by the Intent's "entry" extra.
 * The activity itself is the callback for both the domestic and international interfaces, and
 * every callback goes through print, which writes to stdout and appends to RESULTS. ExampleRun
 * polls RESULTS, so each printed line must start with the callback name followed by the integer
 * code.
 */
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
import com.belleria.faceu.sdk.common.internation.ZQInternationEngineCallback;
import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardInfo;
import com.belleria.faceu.sdk.common.model.NewIDCardInFo;
import com.belleria.faceu.sdk.inf.ApiCloudLivenessEngine;
import com.belleria.faceu.sdk.inf.ApiCloudOcrEngine;
import com.belleria.faceu.sdk.inf.AuthEngine;
import com.belleria.faceu.sdk.inf.InternationAuthEngine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host app's part: builds the parameters, calls the entry the Intent names ("entry"; the international ones for
 * the Intent's "country": 1 Indonesia, 2 Vietnam with CCCD, 3 Philippines with UMID) and prints each result.
 */
public class HostActivity extends Activity implements ZQEngineCallback, ZQInternationEngineCallback {
    /**
     * Must match the "accounts" entry ExampleRun gives the replacement server.
     */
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
        // The action count matches the two actions added next.
        liveness.setActionNum(2);
        liveness.addFaceToLeft();
        liveness.addFaceToRight();
        Bitmap compare = getIntent().getParcelableExtra("compareImage"); // 有比对图时与之比对
        // Comparison is on only when the Intent carries a compare image, which ExampleRun adds
        // just for the two liveness entries.
        liveness.setCompare(compare != null);
        liveness.setCompareImage(compare);
        String entry = getIntent().getStringExtra("entry");
        int country = getIntent().getIntExtra("country", 1);
        // Only 2 and 3 pick a card type; any other country, such as 1 or 4, passes null.
        String cardType = country == 2 ? "CCCD" : country == 3 ? "UMID" : null; // 印尼不用证件类型
        // A missing or unknown entry falls through to startAuth in the final branch.
        if ("internationOCR".equals(entry)) {
            new InternationAuthEngine().startOCR(param, country, cardType, this);
        } else if ("internationLiveness".equals(entry)) {
            new InternationAuthEngine().startLiveness(param, country, liveness, this);
        } else if ("internationAuth".equals(entry)) {
            new InternationAuthEngine().startAuth(param, country, cardType, true, liveness, this);
        } else if ("internationLogin".equals(entry)) {
            // The international face login takes no country or card type.
            new InternationAuthEngine().faceLogin(param, liveness, this);
        } else if ("startRealAuth".equals(entry)) {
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

    /**
     * Prints before recording, so a line is already on stdout when ExampleRun's wait can see it in
     * RESULTS.
     */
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
        // A null info prints only the code, message and order id.
        print("notifyIDCardModifyResult " + code + " " + message + " " + orderId + (info == null ? "" : " name=" + info.getNewName()
                + ", idNo=" + info.getNewIdNo() + ", validDate=" + info.getNewValidDate()));
    }

    @Override
    public void notifyIDCardResult(int code, String message, String detail, String orderId, InternationIDCardInfo info) {
        // The face image is reported only as present (有) or absent (无), never printed.
        print("notifyIDCardResult " + code + " " + message + " " + orderId + (info == null ? "" : " name=" + info.getName()
                + ", idNo=" + info.getIdNo() + info.getIdNumber() + ", faceImage=" + (info.getFaceImage() != null ? "有" : "无")));
    }

    /**
     * Uses the same leading name as the other notifyIDCardModifyResult, so ExampleRun's OCR end
     * check matches either overload.
     */
    @Override
    public void notifyIDCardModifyResult(int code, String message, String detail, String orderId, String name, String idNo) {
        print("notifyIDCardModifyResult " + code + " " + message + " " + orderId + " name=" + name + ", idNo=" + idNo);
    }

    @Override
    public void notifyLivenessCompareResult(int code, String message, String detail, String orderId, LivenessCompareInfo info) {
        print("notifyLivenessCompareResult " + code + " " + message + " " + orderId + " " + info);
    }
}
