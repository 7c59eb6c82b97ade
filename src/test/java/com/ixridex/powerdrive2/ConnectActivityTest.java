/*
 * Runs ConnectActivity against the test BLE and SPP devices. A launch starts a scan that lists
 * both devices, and the banner rescans. A tap connects over either link and saves that address,
 * and a later launch reconnects to the saved device without a tap. When location permission is
 * denied, the scan waits until the requested permissions are granted and the result is delivered.
 */
package com.ixridex.powerdrive2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.com.heaton.blelibrary.ble.Ble;

import com.ixridex.powerdrive2.BleControl.bleControlActivity;

import core.AppState;
import host.PowerDriveDevices;
import util.DeviceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, scan list and rescan, connect by tap over BLE or SPP and auto-connect on the next launch. */
public class ConnectActivityTest extends WithDevices {

    @Test
    public void startShowsTitleStatusAndBothDevices() {
        ConnectActivity screen = launch(ConnectActivity.class, new Intent(app, ConnectActivity.class));
        // Launching alone starts a scan.
        assertTrue(Ble.getInstance().isScanning());
        assertEquals("CONNECT", text(screen, R.id.header_text));
        assertEquals(app.getString(R.string.connect_title), text(screen, R.id.title_text));
        assertEquals("Disconnected", text(screen, R.id.status_text));
        // row() finds the list entry for a device name: the BLE entry's ItemText shows its link
        // state, and the SPP entry carries its address under "mac".
        assertEquals("Disconnected", row(screen, PowerDriveDevices.BLE_NAME).get("ItemText"));
        assertEquals(PowerDriveDevices.SPP_ADDRESS, row(screen, PowerDriveDevices.SPP_NAME).get("mac"));
        assertEquals(2, screen.listView.getCount());

        // Stopping the scan first lets the next assertion prove that the banner tap restarted it;
        // the count staying at 2 shows the rescan adds no duplicate rows.
        Ble.getInstance().stopScan();
        screen.findViewById(R.id.banner_image).performClick();
        assertTrue(Ble.getInstance().isScanning());
        assertEquals(2, screen.listView.getCount());
    }

    @Test
    public void scanStartsOnceTheAskedPermissionsAreGranted() {
        // With fine location denied, the screen asks for permissions instead of scanning.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectActivity screen = launch(ConnectActivity.class, new Intent(app, ConnectActivity.class));
        assertFalse(Ble.getInstance().isScanning());
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The test delivers the grant itself through onRequestPermissionsResult, then idles the
        // main looper so the scan can start.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Ble.getInstance().isScanning());
        assertEquals(2, screen.listView.getCount());
    }

    @Test
    public void tapConnectsOverBle() throws Exception {
        Activity control = connect(PowerDriveDevices.BLE_NAME);
        // Both links land on bleControlActivity; DeviceUtils.isBle tells them apart.
        assertTrue(control instanceof bleControlActivity);
        assertTrue(DeviceUtils.isBle && devices.ble.isConnected());
        // Only the address just connected is in the saved list.
        assertEquals(Arrays.asList(PowerDriveDevices.BLE_ADDRESS), DeviceUtils.getSavedAddresses(app));
        assertEquals(PowerDriveDevices.BLE_NAME, text(control, R.id.device_name_text));

        Ble.getInstance().disconnectAll();
        // connectState 0 means disconnected; waiting for it makes sure the link that follows is
        // made by the new launch and not left over from the tap.
        runUntil(() -> DeviceUtils.connectState == 0);
        launch(ConnectActivity.class, new Intent(app, ConnectActivity.class));
        runUntil(() -> devices.ble.isConnected() && AppState.getInstance().isConnected);
        assertTrue(devices.ble.isConnected());
    }

    @Test
    public void tapConnectsOverSppAndNextLaunchReconnects() throws Exception {
        Activity control = connect(PowerDriveDevices.SPP_NAME);
        assertTrue(control instanceof bleControlActivity);
        assertTrue(!DeviceUtils.isBle && devices.spp.isConnected());
        assertEquals(Arrays.asList(PowerDriveDevices.SPP_ADDRESS), DeviceUtils.getSavedAddresses(app));

        // Here the app side closes the link; the relaunch must reconnect over SPP and record the
        // SPP address as connectedAddress.
        AppState.getInstance().disconnect();
        runUntil(() -> !devices.spp.isConnected());
        launch(ConnectActivity.class, new Intent(app, ConnectActivity.class));
        runUntil(() -> devices.spp.isConnected() && AppState.getInstance().isConnected);
        assertTrue(devices.spp.isConnected());
        assertEquals(PowerDriveDevices.SPP_ADDRESS, AppState.getInstance().connectedAddress);
    }
}
