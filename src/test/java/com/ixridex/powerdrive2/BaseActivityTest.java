/*
 * Checks two things about BaseActivity screens. Losing the SPP link while on the settings screen
 * must start HomeActivity with FLAG_ACTIVITY_CLEAR_TOP as its only flag. showDialog must choose
 * its label and text alignment from a flag argument and call the button listener once per click.
 */
package com.ixridex.powerdrive2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import host.PowerDriveDevices;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A lost link sends a BaseActivity screen home; the message dialogs of showDialog. */
public class BaseActivityTest extends WithDevices {

    @Test
    public void lostConnectionGoesHome() throws Exception {
        // The settings button is enabled only once the device reports power, so the SPP device
        // starts powered on.
        devices.spp.power = true;
        Activity home = connect(PowerDriveDevices.SPP_NAME);
        runUntil(() -> home.findViewById(R.id.settings_button).isEnabled());
        home.findViewById(R.id.settings_button).performClick();
        Activity settings = follow(home);
        assertTrue(settings instanceof SettingsActivity);

        devices.spp.drop();
        runUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The whole flag set is compared, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }

    @Test
    public void showDialogPicksLayoutByFlag() {
        Activity screen = launch(SetTurnOffActivity.class, new Intent(app, SetTurnOffActivity.class));
        // The expected label for each flag, by position: 1 prompt, 2 message, 4 and 5 notice, 0
        // default, 3 notice; only flag 4 left-aligns the text.
        int[] flags = {1, 2, 4, 5, 0, 3};
        int[] labels = {R.string.label_prompt, R.string.label_message, R.string.label_notice, R.string.label_notice,
                R.string.label_default, R.string.label_notice};
        // A one-element array, because the lambda can only change state through an effectively
        // final reference; it counts the listener calls.
        int[] clicks = new int[1];
        for (int i = 0; i < flags.length; i++) {
            BaseActivity.showDialog("Title " + i, "Text " + i, flags[i], null, "Got it", (d, which) -> clicks[0]++);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(labels[i]), text(dialog, R.id.dialog_label));
            assertEquals("Title " + i, text(dialog, R.id.dialog_title));
            assertEquals("Text " + i, text(dialog, R.id.dialog_text));
            assertEquals("Got it", text(dialog, R.id.dialog_button));
            assertEquals(flags[i] == 4, (((TextView) dialog.findViewById(R.id.dialog_text)).getGravity() & Gravity.LEFT) == Gravity.LEFT);
            // Checked before each click, this shows that none of the first five dismissals
            // finishes the screen; only after the last one, with flag 3, is the screen finishing.
            assertFalse(screen.isFinishing());
            dialog.findViewById(R.id.dialog_button).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(i + 1, clicks[0]);
        }
        assertTrue(screen.isFinishing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
