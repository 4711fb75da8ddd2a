/*
 * Starts the three host bridges the way their hosts start them. H5AuthEngine is driven through the
 * JavaScript interface registered on a WebView, DCloudAuthEngine through fastjson options and a
 * callback, and ApiCloudAuthEngine through a UZModuleContext. Answers collect in mAnswers. The
 * page's answers are read back from the javascript: URLs that the WebView loaded, and pageResult
 * joins their chunks. Further tests cover refused options, and check that one call's edits never
 * reach a later answer.
 */
package com.belleria.faceu.sdk.inf;

import static com.belleria.faceu.sdk.TestSupport.APP_KEY;
import static com.belleria.faceu.sdk.TestSupport.SECRET;
import static com.belleria.faceu.sdk.TestSupport.await;
import static com.belleria.faceu.sdk.TestSupport.faceImage;
import static com.belleria.faceu.sdk.TestSupport.playUser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.model.NewIDCardInFo;
import com.belleria.faceu.sdk.common.tool.BitmapUtil;
import com.belleria.faceu.sdk.stub.ApiServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The three bridges started as their hosts start them (page, weex, APICloud), up to the answer the host gets. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    private final JSONObject mData = TestSupport.serverData();
    /**
     * A copy-on-write list, so the polling conditions can read it while bridge callbacks add
     * answers.
     */
    private final List<Object> mAnswers = new CopyOnWriteArrayList<>();
    private ApiServer mServer;

    /**
     * The constructor declares the checked exception because the serverData initializer runs
     * inside it.
     */
    public BridgesTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer(mData);
        TestSupport.addCameras();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Some tests call this only for its effect of having a set-up activity present;
     * refusedOptionsComeBackAsTheErrorObject calls the bridges once before one exists.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private JSONObject card(String orderId) throws Exception {
        return mData.getJSONArray("cards").getJSONObject(mServer.getOrder(orderId).getInt("card"));
    }

    private static void assertImage(String base64) {
        // Decodes without line wrapping; a non-null bitmap proves the answer held a real image.
        byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    private static CommonParam param(Context context) {
        CommonParam param = new CommonParam();
        param.setContext(context);
        param.setAppKey(APP_KEY);
        param.setSecretKey(SECRET);
        param.setTraceId("trace");
        return param;
    }

    /** The page's side of notifyAuthResult: the chunks of the given result type joined; null until all came. */
    private static JSONObject pageResult(List<String> urls, int type) {
        // Groups are result type, chunk index, chunk count and a JSON payload whose "key" holds
        // the chunk text; for example notifyAuthResult(1,2,3,{...}) is the last of three type-1
        // chunks.
        Pattern call = Pattern.compile("javascript:AuthEngine\\.notifyAuthResult\\((\\d+),(\\d+),(\\d+),(.*)\\)");
        StringBuilder result = new StringBuilder();
        try {
            for (String url : urls) {
                Matcher m = call.matcher(url);
                // Chunks are appended in load order; reaching index count-1 ends the join and
                // returns the parsed result.
                if (m.matches() && Integer.parseInt(m.group(1)) == type) {
                    result.append(new JSONObject(m.group(4)).getString("key"));
                    if (Integer.parseInt(m.group(2)) == Integer.parseInt(m.group(3)) - 1) {
                        return new JSONObject(result.toString());
                    }
                }
            }
        } catch (JSONException e) {
            // Rethrown unchecked so the method can be used inside await lambdas.
            throw new AssertionError(e);
        }
        // Returning null lets await keep polling until the last chunk has been loaded.
        return null;
    }

    @Test
    public void h5PageStartsAuthAndGetsEachResultInChunks() throws Exception {
        WebView page = new WebView(host());
        List<String> urls = TestSupport.loadedUrls(page);
        IDCardOperation ocr = new IDCardOperation();
        // -1 turns off the text screen, so the flow runs without the card info step.
        ocr.setDisplayInfo(new HashSet<>(Collections.singleton(-1)));
        LivenessOperation liveness = new LivenessOperation();
        liveness.setActionNum(1);
        liveness.setActions(new HashSet<>(Collections.singleton(LivenessOperation.ACTION_FACE_TO_LEFT)));
        // The constructor's registration of the "AuthEngine" interface is what is used; the
        // instance itself is not kept.
        new H5AuthEngine(param(page.getContext()), page, true, ocr, liveness);
        ((H5AuthEngine.JavaScriptinterface) shadowOf(page).getJavascriptInterface("AuthEngine")).startAuth(); // 页面 JS 的调用

        playUser(screen -> {
        }, () -> pageResult(urls, 4) != null);

        JSONObject front = pageResult(urls, 1), result = pageResult(urls, 4);
        // The second loaded URL being chunk index 1 of type 1 shows that the front result needed
        // at least two chunks.
        assertTrue(urls.get(1), urls.get(1).startsWith("javascript:AuthEngine.notifyAuthResult(1,1,")); // 正面结果分多块
        String orderId = front.getString("zqOrderId");
        assertEquals(card(orderId).getString("name"), front.getJSONObject("data").getString("name"));
        assertImage(front.getJSONObject("data").getString("frontCardImage"));
        // Type 2 carries the back result, whose validDate matches the server's record.
        assertEquals(card(orderId).getString("valid_date"), pageResult(urls, 2).getJSONObject("data").getString("validDate"));
        // Type 4 is the final result, which must end with resultCode 0.
        assertEquals(result.toString(), 0, result.getInt("resultCode"));
        assertTrue(result.toString(), result.getJSONObject("data").getDouble("similarity") > 0);
        assertImage(result.getJSONObject("data").getString("faceImage"));
        await(() -> mServer.getOrder(orderId).optBoolean("closed"));
    }

    @Test
    public void weexStartOcrAnswersTheServersCardOnce() throws Exception {
        host();
        // Options are parsed with fastjson, and the answer callback is mAnswers.add.
        new DCloudAuthEngine().startOcr(JSON.parseObject("{appKey:'app',secretKey:'secret',"
                + "idCardOperation:{mode:'FRONT_RECOGNIZE_BACK_RECOGNIZE',displayInfo:'-1',modifyInfo:'1'}}"), mAnswers::add);
        playUser(screen -> {
        }, () -> !mAnswers.isEmpty()); // 引导框（needUserGuide 缺省为 true）、正反面

        com.alibaba.fastjson.JSONObject answer = (com.alibaba.fastjson.JSONObject) mAnswers.get(0);
        JSONObject card = card(answer.getString("zqOrderId"));
        assertEquals(card.getString("id_no"), answer.getJSONObject("idCardFrontInfo").getString("idNo"));
        assertEquals(card.getString("issued_by"), answer.getJSONObject("idCardBackInfo").getString("issuedBy"));
        assertImage(answer.getJSONObject("idCardFrontInfo").getString("faceImage"));
        assertImage(answer.getJSONObject("idCardBackInfo").getString("cardImage"));
        await(() -> mServer.getOrder(answer.getString("zqOrderId")).optBoolean("closed"));
        // Checked after the close so that a second answer arriving late would still be caught.
        assertEquals(1, mAnswers.size());
    }

    @Test
    public void apiCloudStartLivenessComparesTheGivenImage() throws Exception {
        host();
        // actions is a comma-separated string, here "3"; the compare image is sent as Base64 text.
        JSONObject options = new JSONObject().put("appKey", APP_KEY).put("secretKey", SECRET).put("livenessOperation",
                new JSONObject().put("actionNum", 1).put("actions", "3").put("compareImage", BitmapUtil.bitmapToBase64(faceImage(200))));
        // The module listener stores ret on success and err otherwise, so both land in mAnswers.
        new ApiCloudAuthEngine(new UZWebView()).jsmethod_startLiveness(new UZModuleContext(options, (ok, ret, err) -> mAnswers.add(ok ? ret : err)));
        playUser(screen -> {
        }, () -> !mAnswers.isEmpty()); // 引导框（needUserGuide 缺省为 true）、动作

        JSONObject answer = (JSONObject) mAnswers.get(0), info = answer.getJSONObject("livenessCompareInfo");
        assertTrue(info.toString(), info.getDouble("similarity") > 0.8); // isCompare 缺省为 true：与比对图同一张脸
        assertImage(info.getString("faceImage"));
        await(() -> mServer.getOrder(answer.optString("zqOrderId")).optBoolean("closed"));
    }

    @Test
    public void refusedOptionsComeBackAsTheErrorObject() throws Exception {
        // isCompare 缺省为 true，却没有比对图
        JSONObject options = new JSONObject().put("appKey", APP_KEY).put("secretKey", SECRET)
                .put("livenessOperation", new JSONObject().put("actionNum", 1).put("actions", "2"));
        UZModuleContext.Listener listener = (ok, ret, err) -> mAnswers.add(ok ? ret : err);
        ApiCloudAuthEngine apiCloud = new ApiCloudAuthEngine(new UZWebView());
        DCloudAuthEngine weex = new DCloudAuthEngine();
        apiCloud.jsmethod_startLiveness(new UZModuleContext(options, listener)); // 还没有宿主界面
        weex.startLiveness(JSON.parseObject(options.toString()), mAnswers::add);
        Activity host = host();
        apiCloud.jsmethod_startLiveness(new UZModuleContext(options, listener));
        weex.startLiveness(JSON.parseObject(options.toString()), mAnswers::add);
        // The options lack actionNum.
        weex.startLiveness(JSON.parseObject("{appKey:'app',secretKey:'secret',livenessOperation:{isCompare:true}}"), mAnswers::add); // 没有 actionNum
        apiCloud.jsmethod_startOcr(new UZModuleContext(new JSONObject().put("appKey", APP_KEY).put("secretKey", SECRET)
                .put("idCardOperation", new JSONObject().put("displayInfo", "1,a")), listener)); // 不是整数的项
        weex.startLogin(JSON.parseObject("{appKey:'app',secretKey:'secret',livenessOperation:{actions:'1,a'}}"), mAnswers::add);
        WebView page = new WebView(host);
        List<String> urls = TestSupport.loadedUrls(page);
        IDCardOperation backOnly = new IDCardOperation();
        backOnly.setMode(IDCardOperation.BACK_RECOGNIZE); // 认证须识别正面
        // Its interface is started below; its refusal arrives as a type-0 page result.
        new H5AuthEngine(param(host), page, true, backOnly, new LivenessOperation());
        ((H5AuthEngine.JavaScriptinterface) shadowOf(page).getJavascriptInterface("AuthEngine")).startAuth();
        await(() -> pageResult(urls, 0) != null);

        int[] codes = new int[mAnswers.size()];
        for (int i = 0; i < codes.length; i++) {
            Object answer = mAnswers.get(i);
            // ApiCloudAuthEngine answers are org.json objects and DCloudAuthEngine answers
            // fastjson objects, so the code is read through the matching type.
            codes[i] = answer instanceof JSONObject ? ((JSONObject) answer).getInt("resultCode") : ((com.alibaba.fastjson.JSONObject) answer).getIntValue("resultCode");
        }
        // In call order: the two calls before any host activity give 999999, the same two after
        // host() give 900001 for the missing compare image, the call without actionNum gives
        // 900001, and the two "1,a" lists give 999999.
        assertArrayEquals(new int[]{999999, 999999, 900001, 900001, 900001, 999999, 999999}, codes);
        assertEquals(900001, pageResult(urls, 0).getInt("resultCode"));
    }

    @Test
    public void anAuthAnswerCarriesNoEditsOfAnEarlierCall() throws Exception {
        host();
        NewIDCardInFo earlier = new NewIDCardInFo();
        earlier.setNewName("王五");
        String backOnly = "{appKey:'app',secretKey:'secret',idCardOperation:{mode:'BACK_RECOGNIZE',displayInfo:'1',modifyInfo:'1'}}";
        DCloudAuthEngine weex = new DCloudAuthEngine();
        // An earlier modify result, given to the bridge before this call starts.
        weex.notifyIDCardModifyResult(0, "", "", "earlier", earlier);
        weex.startAuth(JSON.parseObject(backOnly), mAnswers::add); // 本次调用没有修改
        weex.notifyLivenessCompareResult(0, "", "", "now", new LivenessCompareInfo());
        ApiCloudAuthEngine apiCloud = new ApiCloudAuthEngine(new UZWebView());
        apiCloud.notifyIDCardModifyResult(0, "", "", "earlier", earlier);
        // fastjson options are turned into an org.json object for UZModuleContext.
        apiCloud.jsmethod_startAuth(new UZModuleContext(new JSONObject(JSON.parseObject(backOnly).toJSONString()), (ok, ret, err) -> mAnswers.add(ok ? ret : err)));
        apiCloud.notifyLivenessCompareResult(0, "", "", "now", new LivenessCompareInfo());

        // Four answers in all, two from each bridge; index 1 is DCloudAuthEngine's liveness answer
        // and index 3 is ApiCloudAuthEngine's.
        assertEquals(mAnswers.toString(), 4, mAnswers.size());
        assertTrue(((com.alibaba.fastjson.JSONObject) mAnswers.get(1)).containsKey("livenessCompareInfo"));
        assertFalse(mAnswers.get(1).toString(), ((com.alibaba.fastjson.JSONObject) mAnswers.get(1)).containsKey("newIDCardInfo"));
        assertFalse(mAnswers.get(3).toString(), ((JSONObject) mAnswers.get(3)).has("newIDCardInfo"));
    }
}
