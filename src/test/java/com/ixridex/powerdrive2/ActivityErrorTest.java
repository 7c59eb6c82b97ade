/*
 * Drives four device faults through the BLE link and checks, for each, the error screen the app
 * starts in response, then that its button closes it and leaves AppState's error state at 0.
 */
package com.ixridex.powerdrive2;

import android.content.Intent;
import android.widget.ImageView;

import core.AppState;
import host.PowerDriveDevices;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each fault the device reports opens ActivityError with its title, icon and text; its button closes it. */
public class ActivityErrorTest extends WithDevices {

    @Test
    public void deviceFaultOpensErrorScreen() throws Exception {
        connect(PowerDriveDevices.BLE_NAME);
        // Each row holds the fault name the device reports, the expected title, the icon's
        // drawable id kept as a string so it fits the String table, and the start of the expected
        // message.
        String[][] faults = {
                {"lowVoltage", "Low Voltage", "" + R.drawable.low_voltage, "Please start the engine"},
                {"overVoltage", "Over Voltage", "" + R.drawable.over_voltage, "Please be sure the DC source"},
                {"overLoad", "OverLoad", "" + R.drawable.overload, "Please remove all the AC appliances"},
                {"overTemperature", "Over Temperature", "" + R.drawable.over_temperature, "Please leave the inverter off"}};
        for (String[] fault : faults) {
            devices.ble.fault(fault[0]);
            // The fault arrives asynchronously, so the loop waits until the application has queued
            // a started activity before taking its intent and launching ActivityError with it.
            runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent intent = shadowOf(app).getNextStartedActivity();
            ActivityError error = launch(ActivityError.class, intent);
            assertEquals(fault[1], text(error, R.id.error_title));
            ImageView icon = error.findViewById(R.id.error_icon);
            assertEquals(Integer.parseInt(fault[2]), shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertTrue(text(error, R.id.error_message).startsWith(fault[3]));
            // Closing must both finish the screen and reset errorState to 0 before the next fault
            // in the table is sent.
            error.findViewById(R.id.error_button).performClick();
            assertTrue(error.isFinishing());
            assertEquals(0, AppState.getInstance().errorState);
        }
    }
}
