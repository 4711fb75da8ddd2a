/*
 * Shows the SDK dialogs in a Robolectric activity, clicks their views by id and checks the
 * resulting clickable state, started activities or listener calls.
 */
package com.belleria.faceu.sdk.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.ui.ZQH5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and an empty
     * choice list.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> mChoices = new ArrayList<>();

    @Test
    public void guideAgreementGatesConfirmAndLinksOpenTheH5Page() {
        GuideDialog dialog = new GuideDialog(mActivity, 3, "order-1");
        dialog.show();
        View sure = dialog.findViewById(R.id.tv_sure);
        View check = dialog.findViewById(R.id.ll_check);
        // Confirm starts clickable, and each tap on the check row flips it.
        assertTrue(sure.isClickable());
        check.performClick();
        assertFalse(sure.isClickable());
        check.performClick();
        assertTrue(sure.isClickable());

        dialog.findViewById(R.id.tv_apply_commit).performClick();
        // getNextStartedActivity removes the intent it returns, so the privacy link below is
        // checked against its own intent and not the licence one.
        Intent licence = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ZQH5Activity.class.getName(), licence.getComponent().getClassName());
        assertEquals("order-1", licence.getStringExtra("zqOrderId"));
        assertEquals("license", licence.getStringExtra("licence_type"));
        dialog.findViewById(R.id.tv_privacy).performClick();
        assertEquals("privacy", shadowOf(mActivity).getNextStartedActivity().getStringExtra("licence_type"));
    }

    @Test
    public void pickersHandTheChoiceBack() {
        SelectSexDialog sex = new SelectSexDialog(mActivity);
        sex.setOnSelectSexLisenter(new SelectSexDialog.OnSelectSexLisenter() {
            public void man() { mChoices.add("man"); }
            public void woman() { mChoices.add("woman"); }
        });
        sex.show();
        sex.findViewById(R.id.tv_woman).performClick();
        // Picking an option both calls the listener and dismisses the dialog.
        assertFalse(sex.isShowing());

        SelectValidDateDialog date = new SelectValidDateDialog(mActivity);
        date.setOnSelectDateLisenter(new SelectValidDateDialog.OnSelectDateLisenter() {
            public void chooseDate() { mChoices.add("date"); }
            public void longDate() { mChoices.add("long"); }
        });
        date.show();
        // The long-date option records long; after the dialog is shown again, cancel records
        // nothing, which is why the list ends as just woman and long.
        date.findViewById(R.id.tv_longdate).performClick();
        date.show();
        date.findViewById(R.id.tv_cancel).performClick();
        assertEquals("[woman, long]", mChoices.toString());
    }
}
