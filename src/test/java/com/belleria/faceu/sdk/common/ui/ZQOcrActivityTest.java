/*
 * Tests the ID card OCR flow from ApiCloudOcrEngine.startOCR to the order's close. startOcr builds
 * its own CommonParam and IDCardOperation and scans the front and then the back. Each scan feeds
 * one frame to the scanner's camera and waits for that side's result line. When text display is
 * on, tests then take the ZQCardInfoActivity that follows, edit fields and end with
 * confirmAndClose. card() finds the server's record through the order's card index in mData, so
 * tests compare against it and can change it to alter a later scan.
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
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.scanner.CardScanner;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** startOCR (mode 51) from the engine call to sdk_close, with card frames fed to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZQOcrActivityTest {

    /**
     * Backs the server; its "cards" array holds the records that an order points to by its "card"
     * index.
     */
    private final JSONObject mData = TestSupport.serverData();
    private final List<String> mCalls = TestSupport.calls();
    private ApiServer mServer;

    /**
     * The constructor declares the checked exception because the serverData initializer runs
     * inside it.
     */
    public ZQOcrActivityTest() throws Exception {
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

    /** Starts OCR with the given display and modify sets and scans front and back. */
    private ActivityController<ZQOcrActivity> startOcr(List<Integer> display, Integer... modify) {
        CommonParam param = new CommonParam();
        param.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        param.setAppKey(APP_KEY);
        param.setSecretKey(SECRET);
        param.setTraceId("trace");
        IDCardOperation operation = new IDCardOperation();
        operation.setDisplayInfo(new HashSet<>(display));
        operation.setModifyInfo(new HashSet<>(Arrays.asList(modify)));
        new ApiCloudOcrEngine().startOCR(param, operation, TestSupport.<ZQEngineCallback>recorder(mCalls, ZQEngineCallback.class));
        ActivityController<ZQOcrActivity> ocr = startNext(ZQOcrActivity.class);
        // Each scan waits for its own result prefix, so the back frame is fed only after the front
        // result has been recorded.
        scan(ocr, true, "notifyIDCardFrontResult 0 ");
        scan(ocr, false, "notifyIDCardBackResult 0 ");
        return ocr;
    }

    /** Holds a card side before the camera until the screen reports it. */
    private void scan(ActivityController<ZQOcrActivity> ocr, boolean front, String result) {
        Camera camera = field(field(ocr.get(), "mScanner"), "mCamera");
        shadowOf(camera).invokePreviewCallback(cardFrame(CardScanner.mPreviewWidth, CardScanner.mPreviewHeight, front));
        // Only the last line is checked, so a result recorded earlier cannot satisfy this wait.
        await(() -> last(mCalls).startsWith(result));
    }

    private String orderId() {
        // Reads the last recorded line, so callers must use it while that line still carries the
        // order id.
        return last(mCalls).split(" ")[4];
    }

    /** The server's card record for the order. */
    private JSONObject card() throws Exception {
        // The order's "card" value indexes mData's "cards" array, for example card 0 is the first
        // record.
        return mData.getJSONArray("cards").getJSONObject(mServer.getOrder(orderId()).getInt("card"));
    }

    private void confirmAndClose(ActivityController<ZQCardInfoActivity> info) {
        // Captured before confirming, so the close wait below watches this order no matter which
        // line comes last.
        String orderId = orderId();
        info.get().findViewById(R.id.tv_sure).performClick();
        await(() -> info.get().isFinishing());
        info.pause().stop().destroy();
        // The close reaches the server asynchronously after the screen has been destroyed, hence
        // the poll.
        await(() -> mServer.getOrder(orderId).optBoolean("closed"));
    }

    @Test
    public void textDisplayOnShowsTheCardInfoAndPostsTheEdit() throws Exception {
        // All eight items are displayed; only 1 and 6 are editable.
        ActivityController<ZQOcrActivity> ocr = startOcr(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), 1, 6);
        JSONObject card = card();
        // The first line is the front result, whose recorded text lists name and gender in this
        // order and form.
        assertTrue(mCalls.get(0), mCalls.get(0).contains("name=" + card.getString("name") + ", gender=" + card.getString("gender")));
        assertTrue(last(mCalls), last(mCalls).contains("issuedBy=" + card.getString("issued_by") + ", validDate=" + card.getString("valid_date")));
        ActivityController<ZQCardInfoActivity> info = startNext(ZQCardInfoActivity.class);
        ocr.pause().stop().destroy();
        // The ID number field is filled from the server's id_no for the scanned card.
        assertEquals(card.getString("id_no"), ((EditText) info.get().findViewById(R.id.et_cardno)).getText().toString());
        ((EditText) info.get().findViewById(R.id.et_address)).setText("上海市黄浦区3号");
        String orderId = orderId();
        confirmAndClose(info);

        // The modify result ends with a JSON object, so parsing from the first '{' yields the new
        // values.
        JSONObject modify = new JSONObject(last(mCalls).substring(last(mCalls).indexOf('{')));
        assertEquals("上海市黄浦区3号", modify.getString("newAddress"));
        assertEquals(card.getString("name"), modify.getString("newName"));
        JSONObject order = mServer.getOrder(orderId);
        // Only the edited address reaches modify_info; the unedited name comes back in newName but
        // is not reported as a change.
        assertEquals("{\"address\":\"上海市黄浦区3号\"}", order.getJSONArray("modify_info").getString(0));
        assertTrue(order.getJSONArray("track_events").toString().contains("sdk_close"));
    }

    @Test
    public void textDisplayOffEndsAfterTheResults() throws Exception {
        // A display set of just -1 turns the text screen off, so the OCR screen ends right after
        // the back result.
        ActivityController<ZQOcrActivity> ocr = startOcr(Arrays.asList(-1), 1);
        assertTrue(ocr.get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Exactly two lines, the front and back results, with no modify result.
        assertEquals(2, mCalls.size());
        String orderId = orderId();
        ocr.pause().stop().destroy();
        await(() -> mServer.getOrder(orderId).optBoolean("closed"));
    }

    @Test
    public void backRetryPostsTheNewValidDates() throws Exception {
        ActivityController<ZQOcrActivity> ocr = startOcr(Arrays.asList(1, 2, 7, 8), 1, 8);
        ActivityController<ZQCardInfoActivity> info = startNext(ZQCardInfoActivity.class);
        ocr.pause().stop().destroy();
        // Changing the server's record means the rescan of the back returns these new dates.
        card().put("valid_date", "2026.01.01-2046.01.01"); // 换了一张新证
        info.get().findViewById(R.id.tv_back_retry).performClick();
        ActivityController<ZQOcrActivity> retry = startNext(ZQOcrActivity.class);
        scan(retry, false, "notifyIDCardBackResult 0 ");
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The retake answers by starting an activity; the test hands that intent to the existing
        // info screen with newIntent instead of creating a new screen.
        info.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        retry.pause().stop().destroy();
        // The end date is the part after the hyphen: "2026.01.01-2046.01.01" gives "2046.01.01".
        assertEquals("2046.01.01", ((EditText) info.get().findViewById(R.id.et_enddate)).getText().toString());
        confirmAndClose(info);

        // newValidDate carries the rescanned range even though the user typed nothing.
        assertEquals("2026.01.01-2046.01.01", new JSONObject(last(mCalls).substring(last(mCalls).indexOf('{'))).getString("newValidDate"));
        assertEquals(0, mServer.getOrder(orderId()).getJSONArray("modify_info").length()); // 未改动：不上报 modify_info
    }
}
