/*
 * Drives the testing screen opened from home through three outcomes, with the fields set on
 * devices.ble before each click deciding the reply. At 12.1 volts, the battery test's grade
 * appears in a dialog. An error code of 7 replaces the alternator button's label. A silent device
 * leaves the battery test unanswered until a "Test not completed" alert appears, and its neutral
 * button opens the help text.
 */
package com.ixridex.powerdrive2;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Battery and alternator tests show the device's grade or error code; an unanswered test offers help. */
public class TestingTest extends OnDevice {

    @Test
    public void resultsErrorAndNotCompletedWithHelp() throws Exception {
        devices.ble.volts = 12.1f;
        BaseActivity testing = fromHome(R.id.testing_button);
        Button battery = testing.findViewById(R.id.result_button_1);
        Button alternator = testing.findViewById(R.id.result_button_2);

        battery.performClick();
        // The grade dialog appears only after the device answers, so the looper is pumped until a
        // dialog exists.
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("fair", dialogText());
        // Once the result is shown, the button returns to its starting label.
        assertEquals("Begin test", battery.getText().toString());
        // The battery test sends "TEST 0" and the alternator test sends "TEST 1", so the device's
        // log tells the two apart.
        assertTrue(devices.ble.received.contains("TEST 0"));

        devices.ble.testError = 7;
        alternator.performClick();
        // getText returns a CharSequence, so contentEquals compares it without converting it
        // first.
        runUntil(() -> "7".contentEquals(alternator.getText()));
        assertEquals("7", alternator.getText().toString());
        assertTrue(devices.ble.received.contains("TEST 1"));

        devices.ble.silent = true;
        battery.performClick();
        // Advances 21 seconds of main-looper time without real waiting, so a timeout set up by the
        // click can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        AlertDialog notCompleted = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Test not completed", shadowOf(notCompleted).getMessage().toString());
        // The neutral button leads from the failure alert to the numbered help dialog checked
        // next.
        notCompleted.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("1. Please go back"));
    }
}
