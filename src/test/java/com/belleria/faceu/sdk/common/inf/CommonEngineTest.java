/*
 * Calls CommonEngine's check methods directly with a parameter object, an ID card operation or a
 * liveness operation, and collects every code passed to notifyEngineError. Each test asserts both
 * the boolean result and the running error count, so every refused check must report exactly once
 * and every passing one not at all, except where no callback exists to report to.
 */
package com.belleria.faceu.sdk.common.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.belleria.faceu.sdk.common.model.NewIDCardInFo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The checks every engine runs before it starts anything. */
@RunWith(RobolectricTestRunner.class)
public class CommonEngineTest {

    private final CommonEngine engine = new CommonEngine();
    private final List<Integer> errors = new ArrayList<>();
    /**
     * Only notifyEngineError records anything; the result methods are left empty.
     */
    private final ZQEngineCallback callback = new ZQEngineCallback() {
        public void notifyEngineError(int code, String msg, String detail) { errors.add(code); }
        public void notifyIDCardFrontResult(int c, String m, String d, String o, IDCardFrontInfo i) { }
        public void notifyIDCardBackResult(int c, String m, String d, String o, IDCardBackInfo i) { }
        public void notifyIDCardModifyResult(int c, String m, String d, String o, NewIDCardInFo i) { }
        public void notifyLivenessCompareResult(int c, String m, String d, String o, LivenessCompareInfo i) { }
    };
    private CommonParam param;

    @Before
    public void setUp() {
        // A valid starting point with context, app key and secret set; tests break one field at a
        // time.
        param = new CommonParam();
        param.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        param.setAppKey("app");
        param.setSecretKey("secret");
    }

    private int lastError() {
        return errors.get(errors.size() - 1);
    }

    @Test
    public void checkEngineReportsOneErrorPerFailure() {
        assertTrue(engine.checkEngine(param, callback));
        assertTrue(errors.isEmpty());

        assertFalse(engine.checkEngine(null, callback));
        assertEquals((int) ErrorCode.PARAM_INVALID.getCode(), lastError());
        // With no callback there is nowhere to report, so this failure adds no entry; the final
        // count of four comes from the null param, the empty app key, the missing secret and no
        // network.
        assertFalse(engine.checkEngine(param, null));

        param.setAppKey("");
        assertFalse(engine.checkEngine(param, callback));
        assertEquals((int) ErrorCode.PARAM_INVALID.getCode(), lastError());
        param.setAppKey("app");
        param.setSecretKey(null);
        assertFalse(engine.checkEngine(param, callback));
        // A token stands in for the missing secret key.
        param.setToken("token");
        assertTrue(engine.checkEngine(param, callback));

        ConnectivityManager cm = (ConnectivityManager) param.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network fails the check with NO_NETWORK even though every parameter
        // is valid.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(engine.checkEngine(param, callback));
        assertEquals((int) ErrorCode.NO_NETWORK.getCode(), lastError());
        assertEquals(4, errors.size());
    }

    /**
     * Sets the mode and, when given, the display and modify sets; a null array leaves that set
     * unset.
     */
    private boolean idCard(int scanType, int mode, Integer[] display, Integer[] modify) {
        IDCardOperation operation = new IDCardOperation();
        operation.setMode(mode);
        if (display != null) operation.setDisplayInfo(new HashSet<>(Arrays.asList(display)));
        if (modify != null) operation.setModifyInfo(new HashSet<>(Arrays.asList(modify)));
        return engine.checkIDcardOpertion(scanType, operation, callback);
    }

    @Test
    public void idCardModesDependOnTheEntryPoint() {
        assertTrue(idCard(0, IDCardOperation.FRONT_DETECT, null, null));
        // Scan type 1 accepts the combined front-and-back mode but not back alone, scan type 2
        // accepts back but not front detection, and mode 2 is refused under scan type 0: three
        // failures.
        assertTrue(idCard(1, IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE, null, null));
        assertFalse(idCard(1, IDCardOperation.BACK_RECOGNIZE, null, null));
        assertTrue(idCard(2, IDCardOperation.BACK_RECOGNIZE, null, null));
        assertFalse(idCard(2, IDCardOperation.FRONT_DETECT, null, null));
        assertFalse(idCard(0, 2, null, null));
        assertEquals(3, errors.size());
        // A null operation is reported with PRO_ERROR rather than PARAM_INVALID.
        assertFalse(engine.checkIDcardOpertion(0, null, callback));
        assertEquals((int) ErrorCode.PRO_ERROR.getCode(), lastError());
    }

    @Test
    public void displayAndModifySetsFollowTheirRules() {
        // Name and ID number must show when the front is read; -1 lifts every rule.
        assertFalse(idCard(0, IDCardOperation.FRONT_RECOGNIZE, new Integer[]{1, 3}, new Integer[]{1}));
        // The front rules do not apply to back recognition, so sets holding only 8 pass.
        assertTrue(idCard(0, IDCardOperation.BACK_RECOGNIZE, new Integer[]{8}, new Integer[]{8}));
        // -1 in the display set lifts every rule, so modifying 5 without showing it still passes.
        assertTrue(idCard(0, IDCardOperation.FRONT_RECOGNIZE, new Integer[]{-1}, new Integer[]{5}));
        // A display set that holds 1 and 2 still fails once 9 is in it.
        assertFalse(idCard(0, IDCardOperation.FRONT_RECOGNIZE, new Integer[]{1, 2, 9}, new Integer[]{1}));
        // What may be edited must be shown.
        assertFalse(idCard(0, IDCardOperation.FRONT_RECOGNIZE, new Integer[]{1, 2}, new Integer[]{6}));
        // Modify {-1, 6} passes because 6 is shown.
        assertTrue(idCard(0, IDCardOperation.FRONT_RECOGNIZE, new Integer[]{1, 2, 6}, new Integer[]{-1, 6}));
        // One error each for the three refused sets, the last being PARAM_INVALID.
        assertEquals(3, errors.size());
        assertEquals((int) ErrorCode.PARAM_INVALID.getCode(), lastError());
    }

    /**
     * Sets the login count or the ordinary count depending on login, so each path reads only its
     * own field.
     */
    private boolean liveness(boolean login, int num, Integer[] actions) {
        LivenessOperation operation = new LivenessOperation();
        if (login) operation.setLoginActionNum(num); else operation.setActionNum(num);
        operation.setActions(new HashSet<>(Arrays.asList(actions)));
        return engine.checkLivenessOperation(login, operation, callback);
    }

    @Test
    public void actionCountsAndSetsAreChecked() {
        assertTrue(liveness(false, 3, new Integer[]{0, 1, 2, 3, 6}));
        // A count of four is refused even with five actions to draw from; zero, a count above the
        // set size, and a set containing 4 are refused too.
        assertFalse(liveness(false, 4, new Integer[]{0, 1, 2, 3, 6}));
        assertFalse(liveness(false, 0, new Integer[]{0, 1}));
        assertFalse(liveness(false, 3, new Integer[]{0, 1}));
        assertFalse(liveness(false, 1, new Integer[]{0, 4}));
        // Swinging the head is no login action.
        assertTrue(liveness(true, 1, new Integer[]{0, 1, 2, 3}));
        assertFalse(liveness(true, 1, new Integer[]{6}));
        // Each entry keeps its own default set, whichever is asked for first.
        LivenessOperation defaults = new LivenessOperation();
        // A fresh operation passes both checks, in either order.
        assertTrue(engine.checkLivenessOperation(false, defaults, callback));
        assertTrue(engine.checkLivenessOperation(true, defaults, callback));
        // Five errors, one for each refused call above.
        assertEquals(5, errors.size());
    }

    @Test
    public void cardResultsSerializeWithTheirImagesSet() throws Exception {
        IDCardFrontInfo front = new IDCardFrontInfo();
        front.setCardImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        front.setFaceImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        IDCardBackInfo back = new IDCardBackInfo();
        back.setCardImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Passes only if writeObject throws nothing while both info objects hold Bitmap fields.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new Object[]{front, back});
    }

    @Test
    public void compareImageIsCheckedOnlyWhenCompareIsOn() {
        LivenessOperation operation = new LivenessOperation();
        operation.setActionNum(1);
        operation.setActions(new HashSet<>(Arrays.asList(0)));
        assertTrue(engine.checkLivenessOperation(false, operation, callback));
        // Compare without a compare image fails, adding the image makes it pass, and compare image
        // type 4 fails again: two errors, the last PARAM_INVALID.
        operation.setCompare(true);
        assertFalse(engine.checkLivenessOperation(false, operation, callback));
        operation.setCompareImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertTrue(engine.checkLivenessOperation(false, operation, callback));
        operation.setCompareImageType(4);
        assertFalse(engine.checkLivenessOperation(false, operation, callback));
        assertEquals(2, errors.size());
        assertEquals((int) ErrorCode.PARAM_INVALID.getCode(), lastError());
    }
}
