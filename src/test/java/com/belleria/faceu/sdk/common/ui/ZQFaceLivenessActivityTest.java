/*
 * Runs the liveness screen from the engine call to its result.
 * ApiCloudLivenessEngine.startLiveness or AuthEngine.faceLogin starts ZQFaceLivenessActivity, and
 * performActions feeds right or wrong frames until a stop condition holds. The recorder collects
 * the callback lines that the assertions read. Each test fills the shared mOperation before the
 * engine call. destroy requires the screen to have already finished itself before the controller
 * tears it down.
 */
package com.belleria.faceu.sdk.common.ui;

import static com.belleria.faceu.sdk.TestSupport.APP_KEY;
import static com.belleria.faceu.sdk.TestSupport.SECRET;
import static com.belleria.faceu.sdk.TestSupport.await;
import static com.belleria.faceu.sdk.TestSupport.faceImage;
import static com.belleria.faceu.sdk.TestSupport.field;
import static com.belleria.faceu.sdk.TestSupport.last;
import static com.belleria.faceu.sdk.TestSupport.performActions;
import static com.belleria.faceu.sdk.TestSupport.recorder;
import static com.belleria.faceu.sdk.TestSupport.startNext;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.dialog.OutTimesDialog;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.scanner.FaceScanner;
import com.belleria.faceu.sdk.inf.ApiCloudLivenessEngine;
import com.belleria.faceu.sdk.inf.AuthEngine;
import com.belleria.faceu.sdk.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The liveness screen from the engine call to the result, with frames fed to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZQFaceLivenessActivityTest {

    private ApiServer mServer;
    private final List<String> mCalls = TestSupport.calls();
    private final CommonParam mParam = new CommonParam();
    /**
     * A field, so the actions helper and each test fill the same object before the engine call
     * reads it.
     */
    private final LivenessOperation mOperation = new LivenessOperation();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.addCameras();
        mParam.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        mParam.setAppKey(APP_KEY);
        mParam.setSecretKey(SECRET);
        mParam.setTraceId("trace");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ZQEngineCallback callback() {
        return recorder(mCalls, ZQEngineCallback.class);
    }

    private void actions(Integer... actions) {
        // Replaces any earlier action set; repeated values in the arguments collapse in the
        // HashSet.
        mOperation.setActions(new HashSet<>(Arrays.asList(actions)));
    }

    private static void destroy(ActivityController<ZQFaceLivenessActivity> screen) {
        // Asserting isFinishing first makes each test prove the screen ended itself before the
        // controller destroys it.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void startLivenessWithCompareGivesTheServersScoreAndCloses() throws Exception {
        mParam.setNeedUserGuide(true);
        mOperation.setActionNum(2);
        actions(LivenessOperation.ACTION_FACE_TO_LEFT, LivenessOperation.ACTION_FACE_TO_RIGHT);
        mOperation.setCompare(true);
        // With compare on, the image to compare against comes from faceImage(200), the same face
        // that the frames show, so a high similarity is expected.
        mOperation.setCompareImage(faceImage(200));
        new ApiCloudLivenessEngine().startLiveness(mParam, mOperation, callback());
        ActivityController<ZQFaceLivenessActivity> screen = startNext(ZQFaceLivenessActivity.class);
        // Half a second of main-looper time runs posted work, such as showing the guide dialog,
        // before the screen is paused and resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.pause().resume(); // 引导框显示时离开再回来
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick(); // 引导框：同意
        // false feeds right-action frames; feeding stops once the first callback line is recorded.
        performActions(screen.get(), false, () -> !mCalls.isEmpty());

        String result = last(mCalls);
        assertTrue(result, result.startsWith("notifyLivenessCompareResult 0 "));
        // Pulls the two numbers out of the recorded line; for example, "livenessScore=0.9,
        // similarity=0.95" passes both thresholds below.
        Matcher values = Pattern.compile("livenessScore=([\\d.]+), similarity=([\\d.]+)").matcher(result);
        assertTrue(result, values.find());
        assertTrue(result, Float.parseFloat(values.group(1)) > 0.3f);
        assertTrue(result, Float.parseFloat(values.group(2)) > 0.8f); // 比对图与活体人脸同一张脸
        destroy(screen);
        String orderId = result.split(" ")[4];
        await(() -> mServer.getOrder(orderId).optBoolean("closed"));
        // The closed order's record must carry a liveness_detect entry, which shows that the
        // server ran the check.
        assertTrue(mServer.getOrder(orderId).toString().contains("liveness_detect"));
    }

    @Test
    public void faceLoginGivesTheLocalFaceWithoutARequest() throws Exception {
        // faceLogin reads loginActionNum rather than actionNum for the number of actions.
        mOperation.setLoginActionNum(1);
        actions(LivenessOperation.ACTION_FACE_TO_RIGHT);
        new AuthEngine().faceLogin(mParam, mOperation, callback());
        ActivityController<ZQFaceLivenessActivity> screen = startNext(ZQFaceLivenessActivity.class);
        performActions(screen.get(), false, () -> !mCalls.isEmpty());

        String result = last(mCalls);
        // 没有服务端分数：不请求；人脸图为本地图
        assertTrue(result, result.startsWith("notifyLivenessCompareResult 0 ") && result.contains("livenessScore=0.0") && result.contains("faceImage=有"));
        destroy(screen);
        // The order named in the line stays open, since this path sends nothing to the server.
        assertFalse(mServer.getOrder(result.split(" ")[4]).optBoolean("closed"));
    }

    @Test
    public void aRestartedRunPostsTheActionImageItTookItself() throws Exception {
        mOperation.setLoginActionNum(1);
        // With saveActionImage set, the scanner keeps each action's frame in actionFaceBitmapList,
        // which the test reads by reflection.
        mOperation.setSaveActionImage(true);
        actions(LivenessOperation.ACTION_FACE_TO_RIGHT);
        new AuthEngine().faceLogin(mParam, mOperation, callback());
        ActivityController<ZQFaceLivenessActivity> screen = startNext(ZQFaceLivenessActivity.class);
        FaceScanner scanner = field(screen.get(), "mFaceScanner");
        Map<Integer, Bitmap> images = field(scanner, "actionFaceBitmapList");
        // true feeds wrong-direction frames; feeding stops as soon as the scanner's private
        // isRestarting flag reads true.
        performActions(screen.get(), true, () -> field(scanner, "isRestarting")); // 第一次转错方向
        await(() -> images.get(0) != null); // 第一次的动作图
        // Keeping the first run's image lets the test check that the successful run stored a
        // bitmap of its own in that slot.
        Bitmap failed = images.get(0);
        performActions(screen.get(), false, () -> !mCalls.isEmpty());

        assertTrue(last(mCalls), last(mCalls).startsWith("notifyLivenessCompareResult 0 "));
        assertNotNull(images.get(0));
        // assertNotSame compares identity, so the later run must have put a new Bitmap object at
        // index 0.
        assertNotSame(failed, images.get(0));
        destroy(screen);
    }

    @Test
    public void wrongActionsUpToTheLimitEndInCountOut() throws Exception {
        mOperation.setActionNum(1);
        actions(LivenessOperation.ACTION_FACE_TO_LEFT);
        new ApiCloudLivenessEngine().startLiveness(mParam, mOperation, callback());
        ActivityController<ZQFaceLivenessActivity> screen = startNext(ZQFaceLivenessActivity.class);
        // The run is started with the start button before the wrong frames are fed.
        screen.get().findViewById(R.id.tv_start_face).performClick();
        // Wrong frames continue until the latest dialog is an OutTimesDialog; confirming it ends
        // the screen with 200002.
        performActions(screen.get(), true, () -> ShadowDialog.getLatestDialog() instanceof OutTimesDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        destroy(screen);
        assertTrue(last(mCalls), last(mCalls).startsWith("notifyLivenessCompareResult 200002 "));
    }
}
