/*
 * Uses the settings screen reached from home to check its rows and the screens they open, sending
 * values to the test BLE device and reading them back. Row switches and marks start from the
 * device's state, and the noise switch sends its command three times. The voltage, turn-off timer,
 * cable and passcode screens each act on a value and show the result in a dialog. sent() counts
 * the commands the device received, and answered() tells when a progress dialog has been replaced.
 */
package com.ixridex.powerdrive2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings rows and switches, voltage thresholds, turn-off timer, cable gauge, passcode reset. */
public class SettingsTest extends OnDevice {

    /**
     * Counts exact matches of a command line among those the device received, holding the device
     * object's monitor while it reads the list.
     */
    private int sent(String line) {
        synchronized (devices.ble) {
            return Collections.frequency(devices.ble.received, line);
        }
    }

    /** The progress dialog has made way for the answer. */
    private static boolean answered() {
        // Also true when no dialog has been shown yet, since null is not a ProgressDialog.
        return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void rowsShowDeviceValuesSwitchesSendAndRowsOpenScreens() throws Exception {
        // With the timer on at the device, row 4 shows the "on" mark alongside row 2.
        devices.ble.timerOn = true;
        BaseActivity settings = fromHome(R.id.settings_button);
        assertTrue(this.<Switch>inRow(settings, 0, R.id.row_switch).isChecked());
        assertFalse(this.<Switch>inRow(settings, 3, R.id.row_switch).isChecked());
        assertEquals("on", this.<TextView>inRow(settings, 2, R.id.row_mark).getText().toString());
        assertEquals("on", this.<TextView>inRow(settings, 4, R.id.row_mark).getText().toString());

        inRow(settings, 3, R.id.row_switch).performClick();
        // The switch is expected to send "SET NOISE 1" three times; passTime waits for the third
        // and cuts the screen's sleeps short.
        passTime(() -> sent("SET NOISE 1") == 3);
        assertEquals(3, sent("SET NOISE 1"));
        assertTrue(devices.ble.noise);
        assertTrue(this.<Switch>inRow(settings, 3, R.id.row_switch).isChecked());

        // Maps each row index to the screen its tap starts; rows 0 and 3 are switch rows that
        // start nothing, which the loop checks as a null next intent.
        Class<?>[] opens = {null, SetPhoneAlarmActivity.class, SetVoltageActivity.class, null,
                SetTurnOffActivity.class, SetCableActivity.class, SetPasswordActivity.class};
        for (int i = 0; i < opens.length; i++) {
            settings.listView.performItemClick(null, i, i);
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(opens[i] == null ? null : opens[i].getName(), next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void voltageThresholdAppliedAndAcknowledged() throws Exception {
        BaseActivity voltage = (BaseActivity) openRow(fromHome(R.id.settings_button), 2).get();
        SeekBar seek = inRow(voltage, 1, R.id.row_seek);
        // The low-voltage bar runs from 0 to 15 and starts at 10; progress 7 reads "10.2 v".
        assertEquals(15, seek.getMax());
        assertEquals(10, seek.getProgress());
        // Toggling row 1's switch before applying leaves the device with lvp off, lva on and a
        // threshold of 10.2.
        inRow(voltage, 1, R.id.row_switch).performClick();
        this.<SeekBar>inRow(voltage, 1, R.id.row_seek).setProgress(7);
        assertEquals("10.2 v", this.<TextView>inRow(voltage, 1, R.id.row_value).getText().toString());
        inRow(voltage, 1, R.id.row_apply).performClick();
        passTime(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Setting completed", dialogText());
        assertFalse(devices.ble.lvpOn);
        assertEquals(10.2f, devices.ble.lvp, 0.001f);
        assertTrue(devices.ble.lvaOn);
    }

    @Test
    public void turnOffTimerApplied() throws Exception {
        BaseActivity timer = (BaseActivity) openRow(fromHome(R.id.settings_button), 4).get();
        SeekBar seek = inRow(timer, 0, R.id.row_seek);
        // The timer bar runs from 0 to 48 and starts at 4; progress 5 reads "2.5 hr", and the
        // device stores 2.5 hours with the timer on.
        assertEquals(48, seek.getMax());
        assertEquals(4, seek.getProgress());
        inRow(timer, 0, R.id.row_switch).performClick();
        this.<SeekBar>inRow(timer, 0, R.id.row_seek).setProgress(5);
        assertEquals("2.5 hr", this.<TextView>inRow(timer, 0, R.id.row_value).getText().toString());
        inRow(timer, 0, R.id.row_apply).performClick();
        // Waits on both conditions, as the dialog alone does not show that the device has switched
        // the timer on.
        passTime(() -> ShadowDialog.getLatestDialog() != null && devices.ble.timerOn);
        assertEquals("Setting completed", dialogText());
        assertTrue(devices.ble.timerOn);
        assertEquals(2.5f, devices.ble.timerHours, 0.001f);
    }

    @Test
    public void cableGaugeSuggestedForDeviceAndLength() throws Exception {
        // Gauges the device offers; at the picker's starting length the suggestion is 6, and at
        // length 3 it is 4.
        devices.ble.gauges = "10,8,6,4";
        Activity cable = openRow(fromHome(R.id.settings_button), 5).get();
        NumberPicker picker = cable.findViewById(R.id.cable_length_picker);
        // The calculate button is found as the third child of the picker's parent.
        Button calculate = (Button) ((ViewGroup) picker.getParent()).getChildAt(2);
        calculate.performClick();
        assertEquals("We suggest you to choose a 6 gauge connection cable to satisfy the usage.", dialogText());
        picker.setValue(3);
        calculate.performClick();
        assertTrue(dialogText().contains(" 4 gauge"));
        Dialog last = ShadowDialog.getLatestDialog();
        picker.setValue(4);
        calculate.performClick();
        // At length 4 no new dialog appears, so the latest dialog is still the one from length 3.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void passcodeCheckedThenReplyShown() throws Exception {
        Activity screen = openRow(fromHome(R.id.settings_button), 6).get();
        EditText old = screen.findViewById(R.id.old_passcode_input);
        EditText fresh = screen.findViewById(R.id.new_passcode_input);
        EditText confirm = screen.findViewById(R.id.confirm_passcode_input);
        // The reset button is found as the fourth child of the inputs' container.
        Button reset = (Button) ((ViewGroup) old.getParent()).getChildAt(3);

        old.setText("12");
        reset.performClick();
        // A two-digit old passcode is rejected on the field itself.
        assertEquals("Need 4 numbers", old.getError().toString());
        old.setText("1234");
        fresh.setText("5678");
        confirm.setText("5679");
        reset.performClick();
        // A mismatch is flagged on the confirm field only.
        assertNull(fresh.getError());
        assertEquals("The new passcode are not match", confirm.getError().toString());

        confirm.setText("5678");
        reset.performClick();
        passTime(SettingsTest::answered);
        assertEquals("The passcode been reset successfully.", dialogText());
        assertEquals("5678", devices.ble.passcode);

        // The old field still holds 1234, which no longer matches after the reset to 5678, so the
        // reply reports it as incorrect.
        reset.performClick();
        passTime(SettingsTest::answered);
        assertTrue(dialogText().contains("incorrect"));

        // A silent device never answers, so the screen ends with the no-response message.
        devices.ble.silent = true;
        old.setText("5678");
        reset.performClick();
        passTime(SettingsTest::answered);
        assertEquals("No response, please try again later.", dialogText());
    }
}
