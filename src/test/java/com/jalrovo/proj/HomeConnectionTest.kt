/*
 * Home opened with the inverter saved but not connected connects to it by itself. It then starts
 * Home again, and next() returns the running instance. After Settings is opened, a GATT disconnect
 * for the inverter's MAC leaves no connection, finishes Settings, and starts the scan followed by
 * Home once more. Home is singleTask, so next() reuses the original instance each time.
 */
package com.jalrovo.proj

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import com.clj.fastble.BleManager
import com.jalrovo.proj.model.DeviceEntity
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.HomeActivity
import com.jalrovo.proj.ui.activity.SettingsActivity
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import host.Inverter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home with nothing connected connects the first saved inverter; a lost link opens the scan and closes the rest. */
@RunWith(RobolectricTestRunner::class)
class HomeConnectionTest {
    private val s = InverterScreens()

    @After
    fun tearDown() = s.close()

    @Test
    fun homeConnectsSavedInverterAndLostLinkReturnsToScan() {
        SPreferences.updateDevice(DeviceEntity(s.inverter.name, Inverter.MAC))
        // Home is opened directly, not through the scan, so any connection comes from Home itself.
        val home = s.open(HomeActivity::class.java)
        s.idle()
        assertEquals(Inverter.MAC, BleManager.getInstance().allConnectedDevice.single().mac)
        // assertSame shows that the restarted Home is delivered to the running instance rather
        // than launching a new one.
        assertSame(home, s.next(HomeActivity::class.java))
        s.tap(home, R.id.ivSetting)
        val settings = s.next(SettingsActivity::class.java)

        val adapter = s.app.getSystemService(BluetoothManager::class.java).adapter
        // The disconnect is raised on the shadow of the inverter's remote device with status 8 and
        // STATE_DISCONNECTED.
        shadowOf(adapter.getRemoteDevice(Inverter.MAC)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)
        s.idle()
        assertTrue(BleManager.getInstance().allConnectedDevice.isEmpty())
        // Settings is only finishing at this point; the following next() calls drive the screens
        // that the lost link started.
        assertTrue(settings.isFinishing)
        s.next(ScanActivity::class.java)
        assertSame(home, s.next(HomeActivity::class.java))
    }
}
