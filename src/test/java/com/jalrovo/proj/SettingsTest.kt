/*
 * Covers Settings opened from Home with the inverter connected, with settings() remembering that
 * Home for later checks. The inverter alarm switch writes all six of the inverter's alarm flags.
 * The phone alarm and the Fahrenheit choice are saved and then used by Home. A rename is written
 * to the inverter and saved only when the name is non-empty and the link is still up. Switch
 * Device opens the scan with a back button and without starting any connection. The lost-link
 * rename skips screens.idle, so Settings stays alive while the confirm is clicked.
 */
package com.jalrovo.proj

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.clj.fastble.BleManager
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.HomeActivity
import com.jalrovo.proj.ui.activity.SettingsActivity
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

/** Settings, opened from Home with the inverter connected. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val screens = InverterScreens()
    private val inverter = screens.inverter

    @After
    fun tearDown() = screens.close()

    /**
     * Set by settings(), so the tests that call it can read Home after Settings closes.
     */
    private lateinit var home: HomeActivity

    private fun settings(): SettingsActivity {
        home = screens.home()
        screens.tap(home, R.id.ivSetting)
        return screens.next(SettingsActivity::class.java)
    }

    @Test
    fun inverterAlarmSwitchShowsAndSetsTheFlags() {
        // With every flag cleared, the switch is expected to start unchecked.
        inverter.alarms.fill(0)
        val settings = settings()
        val alarm = settings.findViewById<Switch>(R.id.switchInverterAlarm)
        assertFalse(alarm.isChecked)
        alarm.performClick()
        screens.idle(100)
        // Turning the switch on sets all six flags to 1, and turning it off clears them all.
        assertEquals(listOf(1, 1, 1, 1, 1, 1), inverter.alarms.toList())
        alarm.performClick()
        screens.idle(100)
        assertEquals(listOf(0, 0, 0, 0, 0, 0), inverter.alarms.toList())
    }

    @Test
    fun phoneAlarmAndUnitAreKeptAndUsedByHome() {
        val settings = settings()
        // One click turns the phone alarm from on to off, as the check below confirms.
        settings.findViewById<Switch>(R.id.switchPhoneAlarm).performClick()
        settings.findViewById<TextView>(R.id.rbTempF).performClick()
        assertFalse(SPreferences.isPhoneAlarmEnable)
        assertTrue(SPreferences.isTempF)
        // tap() idles and destroys finishing screens, so back leaves Settings destroyed.
        screens.tap(settings, R.id.ivBack)
        assertTrue(settings.isDestroyed)

        inverter.setReadings(12.6f, 230, 150, 25, 10)
        inverter.setWarnStatus(3)
        screens.idle(1000)
        // With Fahrenheit chosen, the 25 °C reading shows as 25 × 9 / 5 + 32 = 77.
        assertEquals("77", home.findViewById<TextView>(R.id.tvTemp2).text.toString())
        // Warn status 3 would ring the bell, but with the phone alarm off it stays silent.
        assertFalse(screens.ringing(home))
    }

    @Test
    fun renameWritesTheInverterAndSavesIt() {
        val settings = settings()
        screens.tap(settings, R.id.tvChangeBlueName)
        val field = settings.findViewById<EditText>(R.id.etBlueName)
        assertEquals("Inverter 1500W", field.text.toString())
        // An empty name is not written, so the inverter keeps its old name.
        field.setText("")
        screens.tap(settings, R.id.tvConfirm)
        assertEquals("Inverter 1500W", inverter.name)
        field.setText("Camper")
        screens.tap(settings, R.id.tvConfirm)
        assertEquals("Camper", inverter.name)
        // The saved entry is found by the inverter's MAC and carries the new name.
        assertEquals("Camper", SPreferences.getDevices().single { it.mac == Inverter.MAC }.name)
        assertTrue(settings.isDestroyed)
    }

    @Test
    fun renameConfirmedAfterTheLinkIsLostSavesNoName() {
        val settings = settings()
        screens.tap(settings, R.id.tvChangeBlueName)
        val adapter = screens.app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter.getRemoteDevice(Inverter.MAC)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)
        // The plain looper idle delivers the disconnect without destroying screens, so Settings
        // and its field are still there.
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<EditText>(R.id.etBlueName).setText("Camper")
        // The confirm is clicked without idling, so nothing queued afterwards runs before the
        // saved name is checked.
        settings.findViewById<View>(R.id.tvConfirm).performClick()
        // No connection remains, so the saved device keeps its old name.
        assertEquals("Inverter 1500W", SPreferences.getDevices().single().name)
    }

    @Test
    fun switchDeviceOpensTheScanWithoutAutoConnect() {
        val settings = settings()
        screens.tap(settings, R.id.tvSwitchDevice)
        val scan = screens.next(ScanActivity::class.java)
        // Opened from Settings, the scan shows a back button.
        assertEquals(View.VISIBLE, scan.findViewById<ImageView>(R.id.ivBack).visibility)
        // Opening the scan this way keeps the existing connection.
        assertEquals(1, BleManager.getInstance().allConnectedDevice.size)
        // Nothing further was started, so no automatic connection opened Home.
        assertEquals(null, shadowOf(screens.app).nextStartedActivity)
    }
}
