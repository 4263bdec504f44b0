/*
 * Starts BubbleActivity from scratch and checks the licence agreement dialog shown over the main
 * screen on first run. Accepting stores eula_1 as true, so a later start opens no new dialog.
 * Declining or cancelling finishes the activity and leaves eula_1 unset. start() runs setup and
 * then drains the main looper, so the dialog is already showing when the tests look for it.
 */
package com.quavonor.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher activity, with the licence agreement on first run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<BubbleActivity> start() {
        ActivityController<BubbleActivity> controller =
                Robolectric.buildActivity(BubbleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void firstRunShowsTheMainScreenUnderTheAgreementAndAcceptingIsRemembered() {
        BubbleActivity activity = start().get();
        assertNotNull(activity.findViewById(R.id.toggleButton));
        // The profile spinner holds five entries.
        assertEquals(5, ((Spinner) activity.findViewById(R.id.profile_spinner)).getCount());

        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        assertEquals("Bubble Energy Saver 1.0", shadowOf(eula).getTitle().toString());
        // The positive button accepts, and draining the looper lets the dialog close and the flag
        // be stored.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("eula_1", false));

        start();
        // The latest dialog is still the one accepted above, which shows that the second start
        // opened none.
        assertSame(eula, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void decliningOrCancellingTheAgreementClosesTheApp() {
        BubbleActivity activity = start().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        activity = start().get();
        // cancel() acts like the back key rather than a button, and it must also finish the
        // activity.
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // After both declining and cancelling, eula_1 must still read false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getBoolean("eula_1", false));
    }
}
