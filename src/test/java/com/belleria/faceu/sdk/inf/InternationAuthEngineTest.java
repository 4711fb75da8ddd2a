/*
 * Drives each entry point of InternationAuthEngine under Robolectric: startOCR, startLiveness,
 * startAuth in both orders, and faceLogin. Each test runs against an ApiServer started per test,
 * steps through the screens the engine opens, and checks what reaches the callback. The callback
 * turns every notification into one line in mCalls. Tests wait on and inspect only the last line,
 * and split the order id out of it. Screens are driven by feeding camera preview frames, tapping
 * buttons or running performActions. Each screen must have finished itself before destroy tears it
 * down, and the server's order records are checked afterwards for closing and modify_info.
 */
package com.belleria.faceu.sdk.inf;

import static com.belleria.faceu.sdk.TestSupport.APP_KEY;
import static com.belleria.faceu.sdk.TestSupport.SECRET;
import static com.belleria.faceu.sdk.TestSupport.await;
import static com.belleria.faceu.sdk.TestSupport.faceImage;
import static com.belleria.faceu.sdk.TestSupport.field;
import static com.belleria.faceu.sdk.TestSupport.last;
import static com.belleria.faceu.sdk.TestSupport.performActions;
import static com.belleria.faceu.sdk.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.internation.InternationalBasePhotoScanner;
import com.belleria.faceu.sdk.common.internation.ZQInternationEngineCallback;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationCardInfoActivity;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationFaceLivenessActivity;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationH5Activity;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationOCRActivity;
import com.belleria.faceu.sdk.common.internation.dialog.InternationLivenessFinishDialog;
import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardInfo;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The international engine from each entry point through its screens to the callback, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class InternationAuthEngineTest {

    /**
     * Started fresh in setUp and stopped in tearDown; tests read its orders by the order id taken
     * from a callback line.
     */
    private ApiServer mServer;
    /**
     * Every callback appends exactly one line here, and the tests only ever look at its last
     * entry, so a stale line from an earlier step can satisfy a wait.
     */
    private final List<String> mCalls = TestSupport.calls();
    private final CommonParam mParam = new CommonParam();
    private final LivenessOperation mOperation = new LivenessOperation();
    /**
     * Each line starts with the notification kind and the code. For card, modify and liveness
     * lines the third space-separated word is the order id, which the tests split out.
     */
    private final ZQInternationEngineCallback mCallback = new ZQInternationEngineCallback() {
        @Override
        public void notifyLivenessCompareResult(int code, String msg, String detail, String orderId, LivenessCompareInfo info) {
            mCalls.add("liveness " + code + " " + orderId + " " + info);
        }

        @Override
        public void notifyIDCardResult(int code, String msg, String detail, String orderId, InternationIDCardInfo info) {
            // Name, a slash, then getIdNo and getIdNumber joined with no separator, so the
            // expected suffix must match that concatenation; with null info the line ends after
            // the order id.
            mCalls.add("card " + code + " " + orderId + (info == null ? "" : " " + info.getName() + "/" + info.getIdNo() + info.getIdNumber()));
        }

        @Override
        public void notifyIDCardModifyResult(int code, String msg, String detail, String orderId, String name, String idNo) {
            mCalls.add("modify " + code + " " + orderId + " " + name + "/" + idNo);
        }

        @Override
        public void notifyEngineError(int code, String msg, String detail) {
            // Only code and detail are written, not msg, which is why the refusal test compares
            // against "error 900001 cardType error".
            mCalls.add("error " + code + " " + detail);
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.addCameras();
        // A fully set-up Activity serves as the context the engine starts its screens from.
        mParam.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        mParam.setAppKey(APP_KEY);
        mParam.setSecretKey(SECRET);
        mParam.setTraceId("trace");
        // Default liveness asks for a single action, face to the left; loginReturnsTheLocalImages
        // swaps in face to the right.
        mOperation.setActionNum(1);
        mOperation.setActions(new HashSet<>(Arrays.asList(LivenessOperation.ACTION_FACE_TO_LEFT)));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void destroy(ActivityController<?> screen) {
        // Fails the test if the screen did not finish on its own, rather than silently tearing
        // down a screen that stayed open.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /** A card held before the back camera and the shutter tapped (PictureCamera takes the frame), then the card info screen opens. */
    private ActivityController<ZQInternationCardInfoActivity> scanCard(String expected) {
        ActivityController<ZQInternationOCRActivity> ocr = startNext(ZQInternationOCRActivity.class);
        // The camera is read out of the screen's private mPhotoScanner.mCamera fields so its
        // shadow can be fed a frame.
        Camera camera = field(field(ocr.get(), "mPhotoScanner"), "mCamera");
        // One frame sized from the scanner's static preview width and height is delivered before
        // the shutter is tapped.
        shadowOf(camera).invokePreviewCallback(TestSupport.cardFrame(InternationalBasePhotoScanner.mPreviewWidth, InternationalBasePhotoScanner.mPreviewHeight));
        ocr.get().findViewById(R.id.iv_takephoto).performClick();
        // Waits for any card line first; the next line then requires code 0 and the expected
        // name/number suffix, and prints the line on failure.
        await(() -> last(mCalls).startsWith("card "));
        assertTrue(last(mCalls), last(mCalls).startsWith("card 0 ") && last(mCalls).endsWith(expected));
        destroy(ocr);
        return startNext(ZQInternationCardInfoActivity.class);
    }

    /** The liveness result: success, the face image, and a similarity when the face was compared. */
    private String livenessResult(boolean compared) {
        await(() -> last(mCalls).startsWith("liveness "));
        String result = last(mCalls);
        // The last clause links compared to the similarity. With compared true the line must not
        // contain "similarity=0.0,", and with false it must.
        assertTrue(result, result.startsWith("liveness 0 ") && result.contains("faceImage=有") && compared != result.contains("similarity=0.0,"));
        return result;
    }

    @Test
    public void ocrForEachCountryGivesTheServersCardAndTheEdit() throws Exception {
        // Rows are indexed by country code minus one. Country 1 passes a null card type, 2 passes
        // CCCD and 3 passes UMID, and the second entry is the expected name/number suffix of the
        // card line.
        String[][] countries = {{null, "BUDI SANTOSO/3171234567890001"}, {"CCCD", "NGUYEN VAN A/079123456789"}, {"UMID", "JUAN DELA CRUZ/0111-2222333-4"}};
        for (int country = 1; country <= 3; country++) {
            new InternationAuthEngine().startOCR(mParam, country, countries[country - 1][0], mCallback);
            ActivityController<ZQInternationCardInfoActivity> info = scanCard(countries[country - 1][1]);
            // Third word of "card 0 <orderId> ...".
            String orderId = last(mCalls).split(" ")[2];
            EditText idNo = info.get().findViewById(R.id.et_cardno);
            idNo.setText("1234567");
            info.get().findViewById(R.id.tv_sure).performClick();
            // Checked right after the tap with no wait, so the modify line must already be the
            // last one. Country 2 expects an empty name, the others the scanned name. For example,
            // country 1 expects "modify 0 <orderId> BUDI SANTOSO/1234567".
            assertTrue(last(mCalls), last(mCalls).endsWith("modify 0 " + orderId + " " + (country == 2 ? "" : countries[country - 1][1].split("/")[0]) + "/1234567"));
            await(() -> info.get().isFinishing());
            destroy(info);
            // Only once the server marks the order closed is modify_info read. It must hold
            // exactly one entry, a JSON string with just the changed idNo.
            await(() -> mServer.getOrder(orderId).optBoolean("closed"));
            assertEquals("[\"{\\\"idNo\\\":\\\"1234567\\\"}\"]", mServer.getOrder(orderId).getJSONArray("modify_info").toString());
        }
    }

    @Test
    public void livenessGivesTheServersScoreAndSimilarityWithACompareImage() throws Exception {
        for (boolean compare : new boolean[]{false, true}) {
            // Cleared each round because the await below would otherwise be met at once by the
            // previous round's liveness line.
            mCalls.clear();
            mOperation.setCompare(compare);
            mOperation.setCompareImage(compare ? faceImage(200) : null);
            // Country 2, with or without a compare image, reaching the liveness screen directly.
            new InternationAuthEngine().startLiveness(mParam, 2, mOperation, mCallback);
            ActivityController<ZQInternationFaceLivenessActivity> screen = startNext(ZQInternationFaceLivenessActivity.class);
            screen.get().findViewById(R.id.tv_start_face).performClick();
            // Actions are performed until the result line arrives.
            performActions(screen.get(), false, () -> last(mCalls).startsWith("liveness "));
            String result = livenessResult(compare);
            // A nonzero livenessScore shows the score came from the server.
            assertTrue(result, !result.contains("livenessScore=0.0,"));
            destroy(screen);
        }
    }

    @Test
    public void authOcrFirstReachesTheCompareResult() throws Exception {
        // OCR-first auth: the card is scanned and confirmed unedited, then the liveness screen
        // follows and runs without tapping the start button.
        new InternationAuthEngine().startAuth(mParam, 1, null, true, mOperation, mCallback);
        ActivityController<ZQInternationCardInfoActivity> info = scanCard("BUDI SANTOSO/3171234567890001");
        info.get().findViewById(R.id.tv_sure).performClick();
        destroy(info);
        ActivityController<ZQInternationFaceLivenessActivity> screen = startNext(ZQInternationFaceLivenessActivity.class);
        performActions(screen.get(), false, () -> last(mCalls).startsWith("liveness "));
        // The result must carry a similarity even though no compare image was set on mOperation.
        livenessResult(true);
        destroy(screen);
    }

    @Test
    public void authLivenessFirstReachesTheCompareResult() throws Exception {
        // Liveness-first auth for country 3. The liveness screen finishing is the stop condition
        // here, since the result line only comes after the card step.
        new InternationAuthEngine().startAuth(mParam, 3, "SSS", false, mOperation, mCallback);
        ActivityController<ZQInternationFaceLivenessActivity> screen = startNext(ZQInternationFaceLivenessActivity.class);
        screen.get().findViewById(R.id.tv_start_face).performClick();
        performActions(screen.get(), false, () -> screen.get().isFinishing());
        destroy(screen);
        ActivityController<ZQInternationCardInfoActivity> info = scanCard("JUAN DELA CRUZ/0111-2222333-4");
        info.get().findViewById(R.id.tv_sure).performClick();
        // The liveness result, with a similarity, arrives only after the card info is confirmed.
        livenessResult(true);
        destroy(info);
    }

    @Test
    public void loginReturnsTheLocalImages() throws Exception {
        mOperation.setActions(new HashSet<>(Arrays.asList(LivenessOperation.ACTION_FACE_TO_RIGHT)));
        new InternationAuthEngine().faceLogin(mParam, mOperation, mCallback);
        ActivityController<ZQInternationFaceLivenessActivity> screen = startNext(ZQInternationFaceLivenessActivity.class);
        performActions(screen.get(), false, () -> last(mCalls).startsWith("liveness "));
        // Besides the zero similarity checked by livenessResult(false), the score must be 0.0 too.
        assertTrue(livenessResult(false), last(mCalls).contains("livenessScore=0.0,"));
        destroy(screen);
    }

    @Test
    public void confirmingTheCardInfoSendsOnlyRealEditsAndEndsThePage() throws Exception {
        // 菲律宾号码没改：不算修改
        new InternationAuthEngine().startOCR(mParam, 3, "UMID", mCallback);
        ActivityController<ZQInternationCardInfoActivity> info = scanCard("JUAN DELA CRUZ/0111-2222333-4");
        String orderId = last(mCalls).split(" ")[2];
        // Confirmed with the scanned number unchanged.
        info.get().findViewById(R.id.tv_sure).performClick();
        await(() -> info.get().isFinishing());
        destroy(info);
        await(() -> mServer.getOrder(orderId).optBoolean("closed"));
        // An empty array means the unchanged confirm recorded no modification.
        assertEquals("[]", mServer.getOrder(orderId).getJSONArray("modify_info").toString());
        // 编辑后改动任务建不起来（运行环境不合法）：页面照样结束
        new InternationAuthEngine().startOCR(mParam, 1, null, mCallback);
        ActivityController<ZQInternationCardInfoActivity> edited = scanCard("BUDI SANTOSO/3171234567890001");
        ((EditText) edited.get().findViewById(R.id.et_cardno)).setText("1234567");
        // Run environment 0 is in force only for the tap. The finally sets it back to 3 even if
        // the tap throws, because this static value would otherwise carry into the following steps
        // and tests.
        CommonEngine.setRunEnv(0);
        try {
            edited.get().findViewById(R.id.tv_sure).performClick();
            // destroy asserts the page still finished although the modify task could not be built.
            destroy(edited);
        } finally {
            CommonEngine.setRunEnv(3);
        }
    }

    @Test
    public void leavingBeforeTheGuideOrDuringAFinishDialogOpensNothingMore() throws Exception {
        // 引导框出现前离开证件页：延时任务不再用已释放的扫描器
        mParam.setNeedUserGuide(true);
        new InternationAuthEngine().startOCR(mParam, 1, null, mCallback);
        ActivityController<ZQInternationOCRActivity> ocr = startNext(ZQInternationOCRActivity.class);
        ocr.get().onBackPressed();
        destroy(ocr);
        // Idling past the guide's delay after destroy lets any pending task run; the test fails
        // only if that throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 活体优先认证：活体完成后的三秒提示框里返回，不再打开证件页
        mParam.setNeedUserGuide(false);
        new InternationAuthEngine().startAuth(mParam, 1, null, false, mOperation, mCallback);
        ActivityController<ZQInternationFaceLivenessActivity> screen = startNext(ZQInternationFaceLivenessActivity.class);
        screen.get().findViewById(R.id.tv_start_face).performClick();
        // Stops once the newest dialog is the liveness finish dialog, then presses back while it
        // shows.
        performActions(screen.get(), false, () -> ShadowDialog.getLatestDialog() instanceof InternationLivenessFinishDialog);
        screen.get().onBackPressed();
        // Four seconds outlast the three-second dialog, so any activity it would open is queued by
        // the time the assertion checks that none was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        destroy(screen);
        // 证件优先认证、不回显信息：证件后的三秒提示框里返回，不再打开活体页
        new InternationAuthEngine().startAuth(mParam, 1, null, true, mOperation, mCallback);
        // Here the intent is taken by hand instead of using startNext, so SpecifyParms can be
        // changed before the OCR screen is built from it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ((SpecifyParms) intent.getSerializableExtra("specify_parms")).setOcr_text_display(false);
        ActivityController<ZQInternationOCRActivity> card = Robolectric.buildActivity(ZQInternationOCRActivity.class, intent).setup();
        shadowOf((Camera) field(field(card.get(), "mPhotoScanner"), "mCamera")).invokePreviewCallback(
                TestSupport.cardFrame(InternationalBasePhotoScanner.mPreviewWidth, InternationalBasePhotoScanner.mPreviewHeight));
        card.get().findViewById(R.id.iv_takephoto).performClick();
        await(() -> last(mCalls).startsWith("card 0 "));
        // One second after the card result puts the back press inside the three-second dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        destroy(card);
    }

    @Test
    public void licencePagesLoadOverHttps() {
        for (String type : new String[]{"privacy", "license"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZQInternationH5Activity.class).putExtra("licence_type", type);
            WebView page = Robolectric.buildActivity(ZQInternationH5Activity.class, intent).setup().get().findViewById(R.id.webView);
            // The assertion message shows the loaded URL when it is not https.
            assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://"));
        }
    }

    @Test
    public void vietnamWithUmidIsRefused() {
        // Vietnam (2) with card type UMID is rejected straight away with an error line, with no
        // screen to step through.
        new InternationAuthEngine().startOCR(mParam, 2, "UMID", mCallback);
        assertEquals("error 900001 cardType error", last(mCalls));
    }
}
