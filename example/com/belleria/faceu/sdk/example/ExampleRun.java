package com.belleria.faceu.sdk.example;

import android.content.Intent;

import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.stub.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs HostActivity for one entry under Robolectric (not a *Test: mvn test -Dtest=ExampleRun -Dentry=startAuth|
 * startRealAuth|faceLogin|startLiveness|startOCR): the replacement server on the example's data, the camera stand-in
 * fed frames of the example's card and face, the user's taps made by TestSupport.playUser, until the last result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        JSONObject data = new JSONObject().put("accounts", new JSONObject().put(HostActivity.APP_KEY, HostActivity.SECRET))
                .put("cards", new JSONArray().put(new JSONObject().put("name", "张三").put("id_no", "110101199003077777")
                        .put("gender", "男").put("race", "汉").put("birth", "1990-03-07").put("address", "北京市东城区1号")
                        .put("issued_by", "北京市公安局东城分局").put("valid_date", "2015.01.01-2035.01.01")));
        ApiServer server = TestSupport.startServer(data);
        TestSupport.addCameras();
        String entry = System.getProperty("entry", "startAuth");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class).putExtra("entry", entry);
        if (entry.equals("startLiveness")) {
            intent.putExtra("compareImage", TestSupport.faceImage(200)); // 比对图：与镜头前同一张脸
        }
        Robolectric.buildActivity(HostActivity.class, intent).setup();
        // 最后的结果：OCR 为信息页确认，其余为活体结果；或任何失败
        String end = entry.equals("startOCR") ? "notifyIDCardModifyResult" : "notifyLivenessCompareResult";
        TestSupport.playUser(a -> {
        }, () -> {
            String last = TestSupport.last(HostActivity.RESULTS);
            return last.startsWith(end) || last.startsWith("notifyEngineError") || !last.isEmpty() && !last.split(" ")[1].equals("0");
        });
        server.stop();
    }
}
