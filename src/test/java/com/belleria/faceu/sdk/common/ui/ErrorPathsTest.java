/*
 * Drives each failure path of the SDK screens through the public engine calls and checks what the
 * host callback recorded and what the local ApiServer saw. setUp starts the server over the shared
 * mData object, registers cameras and fills mParam with a host activity and keys. Each test then
 * starts an engine, takes the screen it opened with startNext and finishes in endsWith. endsWith
 * asserts that the screen ended itself, tears it down and checks the last recorded call. When a
 * close code is given, it also waits for the server to mark the order closed with that code among
 * its track events.
 */
package com.belleria.faceu.sdk.common.ui;

import static com.belleria.faceu.sdk.TestSupport.APP_KEY;
import static com.belleria.faceu.sdk.TestSupport.SECRET;
import static com.belleria.faceu.sdk.TestSupport.await;
import static com.belleria.faceu.sdk.TestSupport.cardFrame;
import static com.belleria.faceu.sdk.TestSupport.field;
import static com.belleria.faceu.sdk.TestSupport.last;
import static com.belleria.faceu.sdk.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.EditText;

import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.scanner.CardScanner;
import com.belleria.faceu.sdk.inf.ApiCloudLivenessEngine;
import com.belleria.faceu.sdk.inf.ApiCloudOcrEngine;
import com.belleria.faceu.sdk.stub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The error paths: cancel, a refused ID number, the retry limit, an expired order, no camera; each from the engine call. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

    /**
     * Backs the server built in setUp; tests may change it while the server runs, as
     * anOrderExpiredWhileScanningIsAUserTimeout does before scanning.
     */
    private final JSONObject mData = TestSupport.serverData();
    /**
     * Every callback method invoked on the recorder appends one line here; the tests read the
     * order id as the fifth space-separated token of a line.
     */
    private final List<String> mCalls = TestSupport.calls();
    private final CommonParam mParam = new CommonParam();
    private ApiServer mServer;

    /**
     * The empty constructor must declare the checked exception because the field initializers
     * above run inside it and TestSupport.serverData can throw.
     */
    public ErrorPathsTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer(mData);
        TestSupport.addCameras();
        // A freshly built and set-up activity serves as the context the engine starts the SDK
        // screens from.
        mParam.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        mParam.setAppKey(APP_KEY);
        mParam.setSecretKey(SECRET);
        mParam.setTraceId("trace");
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so this stops that one.
        mServer.stop();
    }

    private ZQEngineCallback callback() {
        return TestSupport.recorder(mCalls, ZQEngineCallback.class);
    }

    private ActivityController<ZQFaceLivenessActivity> startLiveness() {
        LivenessOperation operation = new LivenessOperation();
        // One action drawn from a one-element set keeps the liveness run to a single step.
        operation.setActionNum(1);
        operation.setActions(Collections.singleton(LivenessOperation.ACTION_FACE_TO_LEFT));
        new ApiCloudLivenessEngine().startLiveness(mParam, operation, callback());
        return startNext(ZQFaceLivenessActivity.class);
    }

    /** startOCR front only (mode 3) showing and letting edit name and ID number. */
    private ActivityController<ZQOcrActivity> startOcr() {
        IDCardOperation operation = new IDCardOperation();
        operation.setMode(3);
        // The same set for display and modify makes the shown name and ID number editable, which
        // anInvalidIdNumberIsRefusedOnConfirm depends on.
        operation.setDisplayInfo(new HashSet<>(Arrays.asList(1, 2)));
        operation.setModifyInfo(new HashSet<>(Arrays.asList(1, 2)));
        new ApiCloudOcrEngine().startOCR(mParam, operation, callback());
        return startNext(ZQOcrActivity.class);
    }

    /** Holds the card's front before the camera until the screen has a result (or ends). */
    private void scanFront(ActivityController<ZQOcrActivity> ocr) {
        // Reaches the scanner's private camera by reflection, so renaming mScanner or mCamera
        // breaks this helper.
        Camera camera = field(field(ocr.get(), "mScanner"), "mCamera");
        // A single frame sized to CardScanner's preview dimensions; true asks cardFrame for the
        // card's front side.
        shadowOf(camera).invokePreviewCallback(cardFrame(CardScanner.mPreviewWidth, CardScanner.mPreviewHeight, true));
        // Waiting for isFinishing rather than for a callback lets the same helper serve both the
        // normal scan and the expired-order scan.
        await(() -> ocr.get().isFinishing());
    }

    private ActivityController<ZQCardInfoActivity> cardInfo() {
        ActivityController<ZQOcrActivity> ocr = startOcr();
        scanFront(ocr);
        ActivityController<ZQCardInfoActivity> info = startNext(ZQCardInfoActivity.class);
        // The OCR screen is torn down only after the info screen has been taken, so only the info
        // screen stays live for the test.
        ocr.pause().stop().destroy();
        return info;
    }

    /** Destroys the finished screen; the host's last result starts with the call and code; the order is closed with the code. */
    private void endsWith(ActivityController<? extends Activity> screen, String result, String closeCode) throws Exception {
        assertTrue(screen.get().isFinishing());
        // The controller takes the finished screen through pause, stop and destroy, which lets its
        // end-of-life code run before the recorded calls are read.
        screen.pause().stop().destroy();
        String call = last(mCalls);
        assertTrue(mCalls.toString(), call.startsWith(result + " "));
        if (closeCode != null) {
            // A null closeCode skips the server checks, as for the expired order, whose close is
            // not examined.
            String orderId = call.split(" ")[4];
            // The order is closed asynchronously after the screen ends, so the test polls the
            // closed flag before reading track_events.
            await(() -> mServer.getOrder(orderId).optBoolean("closed"));
            assertTrue(mServer.getOrder(orderId).toString(), mServer.getOrder(orderId).getJSONArray("track_events").toString().contains(closeCode));
        }
    }

    @Test
    public void backOnTheLivenessScreenCancelsAndClosesTheOrder() throws Exception {
        ActivityController<ZQFaceLivenessActivity> screen = startLiveness();
        screen.get().onBackPressed();
        endsWith(screen, "notifyLivenessCompareResult 900004", "900004");
    }

    @Test
    public void anInvalidIdNumberIsRefusedOnConfirm() throws Exception {
        ActivityController<ZQCardInfoActivity> info = cardInfo();
        EditText cardNo = info.get().findViewById(R.id.et_cardno);
        // The count taken before the bad confirm proves that the refusal produced no callback at
        // all.
        int results = mCalls.size();
        cardNo.setText("110101199003071234"); // 校验位应为 3
        info.get().findViewById(R.id.tv_sure).performClick();
        assertEquals("身份证号有误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals(results, mCalls.size());
        assertFalse(info.get().isFinishing());
        // The same number with only its last digit changed passes the check, so the screen now
        // accepts the confirm.
        cardNo.setText("110101199003071233");
        info.get().findViewById(R.id.tv_sure).performClick();
        assertTrue(last(mCalls), last(mCalls).startsWith("notifyIDCardModifyResult 0 ") && last(mCalls).contains("\"newIdNo\":\"110101199003071233\""));
        await(() -> info.get().isFinishing());
        String orderId = last(mCalls).split(" ")[4];
        endsWith(info, "notifyIDCardModifyResult 0", "sdk_close");
        // Only idNo reaches modify_info even though the name was editable too, because only the ID
        // number differed from the scan.
        assertEquals("{\"idNo\":\"110101199003071233\"}", mServer.getOrder(orderId).getJSONArray("modify_info").getString(0));
    }

    @Test
    public void retriesPastTheLimitEndInOcrTimesOut() throws Exception {
        ActivityController<ZQCardInfoActivity> info = cardInfo();
        int results = mCalls.size();
        // Five retakes that are backed out of leave the info screen open and add no callbacks; the
        // sixth press below is the one past the limit.
        for (int i = 0; i < 5; i++) {
            info.get().findViewById(R.id.tv_front_retry).performClick();
            ActivityController<ZQOcrActivity> retake = startNext(ZQOcrActivity.class);
            retake.get().onBackPressed(); // 重拍页返回：信息页仍在，不回调
            retake.pause().stop().destroy();
        }
        assertEquals(results, mCalls.size());
        info.get().findViewById(R.id.tv_front_retry).performClick();
        // Past the limit, the retry button opens no new screen and ends the info screen with
        // 300001 instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        endsWith(info, "notifyIDCardModifyResult 300001", "300001");
    }

    @Test
    public void anOrderExpiredWhileScanningIsAUserTimeout() throws Exception {
        ActivityController<ZQOcrActivity> ocr = startOcr();
        // Set after startOcr has returned, so the expiry applies to the scan that follows rather
        // than to the start.
        mData.put("order_ttl_seconds", 0); // 扫描中订单在服务端过期
        scanFront(ocr);
        endsWith(ocr, "notifyIDCardFrontResult 900006", null);
        // No info screen follows a 900006 front result.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void noCameraIsACameraErrorOnBothScreens() throws Exception {
        // Clearing the camera list that setUp filled makes opening the camera fail, so both
        // screens end with 900005 as their result and as their close track event.
        ShadowCamera.clearCameraInfo();
        endsWith(startLiveness(), "notifyLivenessCompareResult 900005", "900005");
        endsWith(startOcr(), "notifyIDCardFrontResult 900005", "900005");
    }
}
