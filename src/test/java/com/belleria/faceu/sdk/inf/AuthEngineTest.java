/*
 * Runs AuthEngine's combined entry points, startAuth in both orders and startRealAuth, through
 * every screen with playUser. The tests then check the final liveness line. run waits for a
 * liveness result or an engine error and requires the two card results first. It then waits for
 * the order to close and returns a matcher over the seven result values. assertVerified checks the
 * values that a face matching the card yields.
 */
package com.belleria.faceu.sdk.inf;

import static com.belleria.faceu.sdk.TestSupport.APP_KEY;
import static com.belleria.faceu.sdk.TestSupport.SECRET;
import static com.belleria.faceu.sdk.TestSupport.await;
import static com.belleria.faceu.sdk.TestSupport.last;
import static com.belleria.faceu.sdk.TestSupport.playUser;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.ui.ZQCardInfoActivity;
import com.belleria.faceu.sdk.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** startAuth (OCR first, liveness first) and startRealAuth through the screens to the faceid result. */
@RunWith(RobolectricTestRunner.class)
public class AuthEngineTest {

    /**
     * Groups in order: 1 livenessScore, 2 similarity, 3 liveImageFeature, 4 verifyStatus, 5
     * reason, 6 reasonCode, 7 realAuthSimilarity; the field order must match the recorded line
     * exactly.
     */
    private static final Pattern VALUES = Pattern.compile("livenessScore=([\\d.]+), similarity=([\\d.]+), liveImageFeature=(\\S*), "
            + "verifyStatus=(\\d), reason=([^,]*), reasonCode=(\\d), realAuthSimilarity=([\\d.]+)");
    private final List<String> mCalls = TestSupport.calls();
    private final CommonParam mParam = new CommonParam();
    private final IDCardOperation mCard = new IDCardOperation();
    private final LivenessOperation mLiveness = new LivenessOperation();
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.addCameras();
        mParam.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        mParam.setAppKey(APP_KEY);
        mParam.setSecretKey(SECRET);
        mParam.setTraceId("trace");
        // Shows name, gender, issuing authority and validity on the info screen (items 1, 2, 7,
        // 8).
        mCard.setDisplayInfo(new HashSet<>(Arrays.asList(1, 2, 7, 8)));
        mLiveness.setActionNum(1);
        mLiveness.setActions(new HashSet<>(Arrays.asList(LivenessOperation.ACTION_FACE_TO_LEFT)));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ZQEngineCallback callback() {
        return TestSupport.recorder(mCalls, ZQEngineCallback.class);
    }

    /** Plays the user to the liveness result, which follows the card results and closes the order; its values. */
    private Matcher run(Consumer<Activity> edit) throws Exception {
        // The stop condition also accepts notifyEngineError, so a failing run ends the loop and
        // fails the assertion below instead of waiting on.
        playUser(edit, () -> last(mCalls).matches("notify(LivenessCompareResult|EngineError) .*"));
        String result = last(mCalls);
        // In both orders, the front and back results must be the first two recorded lines.
        assertTrue(mCalls.toString(), mCalls.get(0).startsWith("notifyIDCardFrontResult 0 ") && mCalls.get(1).startsWith("notifyIDCardBackResult 0 "));
        assertTrue(result, result.startsWith("notifyLivenessCompareResult 0 "));
        await(() -> mServer.getOrder(result.split(" ")[4]).optBoolean("closed"));
        Matcher values = VALUES.matcher(result);
        assertTrue(result, values.find());
        return values;
    }

    /** The server's values for a live face that matches the card's portrait and record. */
    private void assertVerified(Matcher values) {
        // A verified run needs livenessScore above 0.3 and similarity above 0.8.
        assertTrue(values.group(), Float.parseFloat(values.group(1)) > 0.3f && Float.parseFloat(values.group(2)) > 0.8f);
        // The feature must be a non-trivial string longer than ten characters, with verifyStatus 1
        // and reason "identity verified".
        assertTrue(values.group(), values.group(3).length() > 10 && values.group(4).equals("1") && values.group(5).equals("identity verified"));
        // reasonCode 0 and realAuthSimilarity above 0.8 complete a match.
        assertTrue(values.group(), values.group(6).equals("0") && Float.parseFloat(values.group(7)) > 0.8f);
    }

    @Test
    public void startAuthOcrFirst() throws Exception {
        mParam.setNeedUserGuide(true);
        new AuthEngine().startAuth(mParam, true, mCard, mLiveness, callback());
        assertVerified(run(a -> {
        }));
    }

    @Test
    public void startAuthLivenessFirst() throws Exception {
        mCard.setDisplayInfo(new HashSet<>(Arrays.asList(-1))); // 不显示文字：活体请求由 ZQOcrActivity 发
        new AuthEngine().startAuth(mParam, false, mCard, mLiveness, callback());
        assertVerified(run(a -> {
        }));
    }

    @Test
    public void startRealAuthWithAnotherNameGivesTheFailureValues() throws Exception {
        // Makes only the name editable, so the consumer below can change it.
        mCard.setModifyInfo(new HashSet<>(Arrays.asList(1)));
        new AuthEngine().startRealAuth(mParam, false, false, mCard, mLiveness, callback());
        // The consumer is called for each screen; only the card info screen gets the new name.
        Matcher values = run(a -> {
            if (a instanceof ZQCardInfoActivity) {
                ((EditText) a.findViewById(R.id.et_name)).setText("王五");
            }
        });
        // 不比对（调用方选择）；姓名与身份证号不一致：无特征
        assertTrue(values.group(), values.group(2).equals("0.0") && values.group(3).isEmpty() && values.group(4).equals("2"));
        assertTrue(values.group(), values.group(5).equals("name does not match the id number") && values.group(6).equals("1")
                && values.group(7).equals("0.0"));
    }
}
