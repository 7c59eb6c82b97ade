/*
 * Connects over BLE and follows the five control buttons through power on, power off and Bluetooth
 * being switched off, reading them through enabled(). After connecting, only power and connect are
 * enabled; with the device on, all five are; with the adapter off, none are and the name text
 * reverts to not connected.
 */
package com.ixridex.powerdrive2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import host.PowerDriveDevices;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The control screen's buttons follow Bluetooth, the link and the device's power; the power button switches it. */
public class HomeActivityTest extends WithDevices {

    /**
     * Builds one character per button in the fixed order power, connect, settings, status,
     * testing: '1' for enabled and '0' for not, so "11000" means only power and connect are
     * enabled.
     */
    private static String enabled(Activity home) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.power_button, R.id.connect_button, R.id.settings_button, R.id.status_button, R.id.testing_button}) {
            s.append(((Button) home.findViewById(id)).isEnabled() ? '1' : '0');
        }
        return s.toString();
    }

    @Test
    public void powerButtonSwitchesTheDeviceAndButtonsFollow() throws Exception {
        Activity home = connect(PowerDriveDevices.BLE_NAME);
        // Waits, because the buttons settle only after the link is up.
        runUntil(() -> enabled(home).equals("11000"));
        assertEquals("11000", enabled(home));

        home.findViewById(R.id.power_button).performClick();
        runUntil(() -> devices.ble.power && enabled(home).equals("11111"));
        assertTrue(devices.ble.power);
        assertEquals("11111", enabled(home));

        home.findViewById(R.id.power_button).performClick();
        // Checked without waiting: the buttons fall back as soon as power off is tapped, before
        // the device reports that it is off.
        assertEquals("11000", enabled(home));
        runUntil(() -> !devices.ble.power);
        assertFalse(devices.ble.power);
        shadowOf(Looper.getMainLooper()).idle(); // the device's reply is handled before Bluetooth goes off

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        runUntil(() -> enabled(home).equals("00000"));
        assertEquals("00000", enabled(home));
        assertEquals(app.getString(R.string.not_connected), text(home, R.id.device_name_text));
    }
}
