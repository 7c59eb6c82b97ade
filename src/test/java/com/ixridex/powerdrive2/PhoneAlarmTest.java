/*
 * Walks through the phone alarm screen opened from settings row 1: toggling switches, selecting
 * and previewing tones, and checking that the choices survive reopening the screen. The tone
 * picked there is then the one played, along with vibration, when the device reports an overload
 * and when it is powered back on. A custom ToneGenerator shadow counts stopTone calls, which the
 * stock shadow does not record.
 */
package com.ixridex.powerdrive2;

import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.RadioButton;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone alarm switches are kept, tones preview and stop, and the device's fault and power-up sound them. */
@Config(shadows = PhoneAlarmTest.Tones.class)
public class PhoneAlarmTest extends OnDevice {

    /** Counts stopped tones, which the plain shadow ignores. */
    @Implements(ToneGenerator.class)
    public static class Tones extends ShadowToneGenerator {
        /**
         * Static, so the count is shared by every ToneGenerator and must be reset right before the
         * step it measures.
         */
        static int stops;

        @Implementation
        protected void stopTone() {
            stops++;
        }
    }

    private static List<ShadowToneGenerator.Tone> played() {
        return ShadowToneGenerator.getPlayedTones();
    }

    @Test
    public void switchesKeptTonesPreviewFaultAndPowerUpSound() throws Exception {
        BaseActivity settings = fromHome(R.id.settings_button);
        ActivityController<?> screen = openRow(settings, 1);
        BaseActivity alarm = (BaseActivity) screen.get();
        // Row 1's switch starts on, so this click turns it off; while it is off, tapping row 4
        // neither plays a tone nor moves the selection away from row 2.
        inRow(alarm, 1, R.id.row_switch).performClick();
        alarm.listView.performItemClick(null, 4, 4);
        assertTrue(played().isEmpty());
        assertTrue(this.<RadioButton>inRow(alarm, 2, R.id.row_check).isChecked());
        // Turning row 1 back on lets the same tap select row 4 and play one preview; that tone's
        // type is kept to compare with the later alarms.
        inRow(alarm, 1, R.id.row_switch).performClick();
        alarm.listView.performItemClick(null, 4, 4);
        assertEquals(1, played().size());
        int tone3 = played().get(0).type();
        assertTrue(this.<RadioButton>inRow(alarm, 4, R.id.row_check).isChecked());
        assertFalse(this.<RadioButton>inRow(alarm, 2, R.id.row_check).isChecked());
        inRow(alarm, 5, R.id.row_switch).performClick();
        // Reset just before pausing, so the single stop counted is the one that leaving the screen
        // causes.
        Tones.stops = 0;
        screen.pause().stop();
        assertEquals(1, Tones.stops);

        // Reopening shows the kept state: switches 0, 1 and 5 on and tone row 4 selected.
        BaseActivity again = (BaseActivity) openRow(settings, 1).get();
        assertTrue(this.<Switch>inRow(again, 0, R.id.row_switch).isChecked());
        assertTrue(this.<Switch>inRow(again, 1, R.id.row_switch).isChecked());
        assertTrue(this.<RadioButton>inRow(again, 4, R.id.row_check).isChecked());
        assertTrue(this.<Switch>inRow(again, 5, R.id.row_switch).isChecked());

        devices.ble.fault("overLoad");
        runUntil(() -> played().size() == 2);
        assertEquals(tone3, played().get(1).type());
        // The overload alarm must also start the phone vibrating.
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        // Power off is checked after one idle; powering on again must sound the selected tone a
        // third time.
        home.findViewById(R.id.power_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(devices.ble.power);
        home.findViewById(R.id.power_button).performClick();
        runUntil(() -> played().size() == 3);
        assertEquals(tone3, played().get(2).type());
    }
}
