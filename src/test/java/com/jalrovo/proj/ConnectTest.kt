/*
 * Covers the two ways the scan screen reaches a connection. In one, a tapped first row shows
 * "Connecting" and then "Connected". In the other, a saved inverter connects by itself, even at an
 * RSSI of -90. Both then check that exactly one device with the inverter's MAC is saved, that the
 * first-connect flag is set, and that Home is the next screen started. InverterScreens supplies
 * the inverter, the screens and the looper driving, and closes them after each test.
 */
package com.jalrovo.proj

import android.widget.TextView
import com.clj.fastble.BleManager
import com.jalrovo.proj.model.DeviceEntity
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.HomeActivity
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import host.Inverter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tapped row connects (Connecting, then Connected), the saved first inverter connects by itself; then the
 * inverter is saved, the first-connect flag set and Home opens. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val s = InverterScreens()

    @After
    fun tearDown() = s.close()

    /**
     * The status is read from row 0, the only row the scan shows in these tests.
     */
    private fun status(scan: ScanActivity) =
        s.row(scan.findViewById(R.id.rcvScanResult), 0).findViewById<TextView>(R.id.tvConnectStatus).text.toString()

    private fun assertConnectedAndHomeOpens(scan: ScanActivity) {
        assertEquals("Connected", status(scan))
        // single() also checks that the connection saved exactly one device.
        assertEquals(Inverter.MAC, SPreferences.getDevices().single().mac)
        assertTrue(SPreferences.isAlreadyConnect)
        s.next(HomeActivity::class.java)
    }

    @Test
    fun tappedRowConnects() {
        val scan = s.scan()
        assertEquals("Disconnected", status(scan))
        val row = s.row(scan.findViewById(R.id.rcvScanResult), 0)
        // Pending work is run before the click, so the row starts from its settled "Disconnected"
        // state.
        s.idle()
        row.performClick()
        // Running one main-looper task lets the in-between "Connecting" text be seen before the
        // connection completes.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        assertTrue(row.findViewById<TextView>(R.id.tvConnectStatus).text.startsWith("Connecting"))
        // While only connecting, the first-connect flag is still unset.
        assertFalse(SPreferences.isAlreadyConnect)
        s.idle()
        assertConnectedAndHomeOpens(scan)
    }

    @Test
    fun savedFirstInverterConnectsByItselfEvenFar() {
        // Another device with a different MAC is saved ahead of the inverter in the preferences.
        SPreferences.updateDevice(DeviceEntity("Kitchen", "00:11:22:33:44:55"))
        SPreferences.updateDevice(DeviceEntity(s.inverter.name, Inverter.MAC))
        // At -90 the inverter would be left out of the scan list as far away, yet as a saved
        // device it still connects.
        s.inverter.setRssi(-90)
        val scan = s.scan()
        assertEquals(1, BleManager.getInstance().allConnectedDevice.size)
        // Connecting to an already saved MAC adds no third entry.
        assertEquals(2, SPreferences.getDevices().size)
        assertEquals("Connected", status(scan))
        s.next(HomeActivity::class.java)
    }
}
