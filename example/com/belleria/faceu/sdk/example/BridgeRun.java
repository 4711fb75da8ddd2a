/*
 * Runs one of three host bridges (plain WebView page, weex module, APICloud module) the way its
 * host would start it, then prints every answer the host receives. Selection comes from the
 * "bridge" and "job" system properties. The options JSON built first feeds only the weex and
 * APICloud paths; the WebView path builds its own CommonParam and operation objects. Each path
 * collects answers into the shared list from TestSupport.calls(), waits in TestSupport.playUser
 * until its stop condition holds, and then all answers are printed with long Base64 runs
 * shortened.
 */
package com.belleria.faceu.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.tool.BitmapUtil;
import com.belleria.faceu.sdk.inf.ApiCloudAuthEngine;
import com.belleria.faceu.sdk.inf.DCloudAuthEngine;
import com.belleria.faceu.sdk.inf.H5AuthEngine;
import com.belleria.faceu.sdk.stub.ApiServer;
import com.taobao.weex.bridge.JSCallback;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The three bridges, each started as its host starts it; prints what the host gets back.
 * mvn -B test -Dtest=BridgeRun -Dbridge=h5|weex|apicloud [-Djob=ocr|liveness|auth|login (apicloud also version)] -Dsurefire.failIfNoSpecifiedTests=false
 * (h5 runs auth). The replacement server plays the vendor's service, TestSupport.playUser the user.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeRun {

    /**
     * Test page for the WebView path: notifyAuthResult stores each chunk's key at index i under
     * its type and, when i equals n - 1, writes "type: joined chunks" into the body, so a result
     * sent in n parts is shown only once its last part arrives.
     */
    private static final String PAGE = "<script>var parts = {};"
            + "AuthEngine.notifyAuthResult = function (type, i, n, chunk) {"
            + " (parts[type] = parts[type] || [])[i] = chunk.key;"
            + " if (i == n - 1) document.body.append(type + ': ' + parts[type].join('') + '\\n'); };</script>"
            + "<button onclick=\"AuthEngine.startAuth()\">认证</button>";

    /**
     * Matches runs of 60 or more Base64 characters, with backslash allowed so JSON-escaped slashes
     * stay inside one run; the negative lookbehind keeps a run from ending on a backslash, leaving
     * the escape with the character after it.
     */
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+=/\\\\]{60,}(?<!\\\\)");

    @Test
    public void run() throws Exception {
        ApiServer server = TestSupport.startServer();
        TestSupport.addCameras();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The WebView bridge always runs "auth" whatever -Djob says; the others default to "auth"
        // when no job is given.
        String bridge = System.getProperty("bridge", "h5"), job = bridge.equals("h5") ? "auth" : System.getProperty("job", "auth");
        List<String> answers = TestSupport.calls();
        // Values are strings as a host page would send them; they go unchanged into the weex and
        // APICloud options.
        JSONObject card = new JSONObject().put("mode", "FRONT_RECOGNIZE_BACK_RECOGNIZE").put("displayInfo", "-1").put("modifyInfo", "1");
        JSONObject liveness = new JSONObject().put("actionNum", 1).put("actions", "2");
        if (job.equals("liveness")) {
            // Only the liveness job gets a compare image, Base64-encoded from
            // TestSupport.faceImage(200).
            liveness.put("compareImage", BitmapUtil.bitmapToBase64(TestSupport.faceImage(200)));
        }
        JSONObject options = new JSONObject().put("appKey", TestSupport.APP_KEY).put("secretKey", TestSupport.SECRET).put("traceId", "trace")
                .put("idCardOperation", card).put("livenessOperation", liveness);
        if (bridge.equals("h5")) {
            // 网页：页面 JS 调 AuthEngine.startAuth()，结果以 javascript: URL 分块回到页面
            WebView page = new WebView(host);
            page.getSettings().setJavaScriptEnabled(true);
            page.loadDataWithBaseURL(null, PAGE, "text/html", "utf-8", null);
            // Taken before the engine is created and started, so the list is in place when the
            // engine loads its result URLs into the page.
            List<String> urls = TestSupport.loadedUrls(page);
            CommonParam param = new CommonParam();
            param.setContext(host);
            param.setAppKey(TestSupport.APP_KEY);
            param.setSecretKey(TestSupport.SECRET);
            param.setTraceId("trace");
            param.setNeedUserGuide(true);
            IDCardOperation ocr = new IDCardOperation();
            ocr.setDisplayInfo(new HashSet<>(Collections.singleton(IDCardOperation.INFO_NONE)));
            LivenessOperation actions = new LivenessOperation();
            actions.setActionNum(1);
            actions.setActions(new HashSet<>(Collections.singleton(LivenessOperation.ACTION_FACE_TO_LEFT)));
            // Built only for its side effects: the constructor has to register the "AuthEngine"
            // JavaScript interface that the next line fetches, or that lookup returns nothing and
            // the cast call fails.
            new H5AuthEngine(param, page, true, ocr, actions);
            // Robolectric 不执行页面 JS：按钮的调用由这里代做
            ((H5AuthEngine.JavaScriptinterface) shadowOf(page).getJavascriptInterface("AuthEngine")).startAuth();
            TestSupport.playUser(screen -> {
            }, () -> urls.stream().anyMatch(url -> url.startsWith("javascript:AuthEngine.notifyAuthResult(4,")));
            // The URLs are added only after the wait, so every chunk loaded so far is printed.
            answers.addAll(urls);
        } else if (bridge.equals("weex")) {
            // weex：页面以 fastjson 对象传参，结果回到 JSCallback
            DCloudAuthEngine module = new DCloudAuthEngine();
            // Re-parses the org.json options as a fastjson object, the type a weex module
            // receives.
            com.alibaba.fastjson.JSONObject weexOptions = JSON.parseObject(options.toString());
            JSCallback callback = data -> answers.add("JSCallback " + data);
            if (job.equals("ocr")) {
                module.startOcr(weexOptions, callback);
            } else if (job.equals("liveness")) {
                module.startLiveness(weexOptions, callback);
            } else if (job.equals("login")) {
                module.startLogin(weexOptions, callback);
            } else {
                module.startAuth(weexOptions, callback);
            }
            // Here the first answer from the callback ends the wait.
            TestSupport.playUser(screen -> {
            }, () -> !answers.isEmpty());
        } else {
            // APICloud：模块随 UZWebView 创建，参数与结果经 UZModuleContext
            ApiCloudAuthEngine module = new ApiCloudAuthEngine(new UZWebView());
            // The lambda turns the module's callback into one line: "success" plus ret, or "error"
            // plus err.
            UZModuleContext context = new UZModuleContext(options, (success, ret, err) -> answers.add(success ? "success " + ret : "error " + err));
            if (job.equals("ocr")) {
                module.jsmethod_startOcr(context);
            } else if (job.equals("liveness")) {
                module.jsmethod_startLiveness(context);
            } else if (job.equals("login")) {
                module.jsmethod_startLogin(context);
            } else if (job.equals("version")) {
                module.jsmethod_getVersion(context);
            } else {
                module.jsmethod_startAuth(context);
            }
            TestSupport.playUser(screen -> {
            }, () -> !answers.isEmpty());
        }
        for (String answer : answers) {
            Matcher image = BASE64.matcher(answer);
            StringBuffer out = new StringBuffer();
            while (image.find()) {
                // The replacement text holds no $ or backslash, so appendReplacement takes it
                // literally; a 300-character image becomes "<Base64, 300 chars>".
                image.appendReplacement(out, "<Base64, " + image.group().length() + " chars>");
            }
            System.out.println(image.appendTail(out));
        }
        server.stop();
    }
}
