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
 * startRealAuth|faceLogin|startLiveness|startOCR|internationOCR|internationLiveness|internationAuth|internationLogin
 * [-Dcountry=1|2|3]): the replacement server on the example's data, the camera stand-in fed frames of the example's
 * card and face, the user's taps made by TestSupport.playUser, until the last result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // "accounts" maps HostActivity's app key to its secret, so the server accepts the host's
        // credentials; the Philippine record keys its number as "idNumber", the others as "idNo".
        JSONObject data = new JSONObject().put("accounts", new JSONObject().put(HostActivity.APP_KEY, HostActivity.SECRET))
                .put("cards", new JSONArray().put(new JSONObject().put("name", "张三").put("id_no", "110101199003077774")
                        .put("gender", "男").put("race", "汉").put("birth", "1990-03-07").put("address", "北京市东城区1号")
                        .put("issued_by", "北京市公安局东城分局").put("valid_date", "2015.01.01-2035.01.01")))
                .put("overseas_cards", new JSONObject() // 每个国家一条记录
                        .put("indonesia", new JSONArray().put(new JSONObject().put("idNo", "3171234567890001").put("name", "BUDI SANTOSO")))
                        .put("vietnam", new JSONArray().put(new JSONObject().put("idNo", "079123456789").put("name", "NGUYEN VAN A")))
                        .put("philippines", new JSONArray().put(new JSONObject().put("idNumber", "0111-2222333-4").put("name", "JUAN DELA CRUZ"))));
        ApiServer server = TestSupport.startServer(data);
        TestSupport.addCameras();
        String entry = System.getProperty("entry", "startAuth");
        // Country defaults to 1 when -Dcountry is absent; a non-numeric value makes parseInt throw
        // before the activity starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class).putExtra("entry", entry)
                .putExtra("country", Integer.parseInt(System.getProperty("country", "1")));
        if (entry.equals("startLiveness") || entry.equals("internationLiveness")) {
            intent.putExtra("compareImage", TestSupport.faceImage(200)); // 比对图：与镜头前同一张脸
        }
        Robolectric.buildActivity(HostActivity.class, intent).setup();
        // 最后的结果：OCR 为信息页确认，其余为活体结果；或任何失败
        String end = entry.endsWith("OCR") ? "notifyIDCardModifyResult" : "notifyLivenessCompareResult";
        TestSupport.playUser(a -> {
        }, () -> {
            String last = TestSupport.last(HostActivity.RESULTS);
            // A line is "name code ...", so token 1 is the code: "notifyIDCardFrontResult 0 ..."
            // keeps waiting, a nonzero code such as "notifyIDCardFrontResult 1001 ..." stops it;
            // the isEmpty guard keeps split from running while no result has been printed.
            return last.startsWith(end) || last.startsWith("notifyEngineError") || !last.isEmpty() && !last.split(" ")[1].equals("0");
        });
        server.stop();
    }
}
