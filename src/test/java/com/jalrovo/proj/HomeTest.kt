/*
 * Covers Home with the inverter connected and its first status already shown by screens.home().
 * The inverter's readings appear in the text views and in the battery gauge, whose private
 * progress is read by reflection. Warn status 3 shows the over-temperature title and icon,
 * disables Specs, Timing and Settings, and rings the bell. Status 0 brings the status layout back
 * and stops the ringing. The on/off button toggles the inverter's power and its own selected
 * state. Tapping Specs sends a DeviceInfo event over LiveEventBus, and its values fill the spec
 * rows. Every wait goes through screens.idle, which also destroys finished screens.
 */
package com.jalrovo.proj

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.jalrovo.proj.ble.BleApplyType
import com.jalrovo.proj.model.DeviceInfo
import com.jalrovo.proj.ui.activity.HomeActivity
import com.jalrovo.proj.widget.KeyValueView
import com.jalrovo.proj.widget.VerticalProgressbar
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live status and warnings, power on/off, specs, on Home with the inverter connected. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val screens = InverterScreens()
    private val inverter = screens.inverter

    @After
    fun tearDown() = screens.close()

    private fun text(home: HomeActivity, id: Int) = home.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheStatusTheInverterSends() {
        val home = screens.home()
        // The arguments map, in order, to input voltage, output voltage, power, temperature and a
        // work-time value, as the assertions below read them.
        inverter.setReadings(12.0f, 230, 500, 30, 3724)
        screens.idle(1000)
        assertEquals("01:02:05", text(home, R.id.tvWorkTime))
        // The connection status is checked only after a further 900 ms of looper time.
        screens.idle(900)
        assertEquals(home.getString(R.string.home_connected), text(home, R.id.tvConnectStatus))
        val gauge = home.findViewById<VerticalProgressbar>(R.id.vpBatteryPower)
        // progress is private in VerticalProgressbar, so it is read by reflection on each call.
        fun progress(bar: VerticalProgressbar) = VerticalProgressbar::class.java.getDeclaredField("progress").apply { isAccessible = true }.getInt(bar)
        // The gauge's 71 comes from the 12.0 V reading as Home converts it.
        assertEquals(71, progress(gauge))
        assertEquals("500", text(home, R.id.tvPower))
        assertEquals("12.0", text(home, R.id.tvVoltage))
        assertEquals("230", text(home, R.id.tvOutVoltage))
        assertEquals("30", text(home, R.id.tvTemp))

        // A value set while an animated change still runs is the one that stays.
        val bar = VerticalProgressbar(home)
        bar.setProgress(90)
        bar.setProgress(40, false)
        screens.idle(1000)
        // A second of looper time is enough for the earlier animated change to 90 to have run out,
        // and the value 40 still stands.
        assertEquals(40, progress(bar))
    }

    @Test
    fun warningShowsTitleIconRingsAndClears() {
        val home = screens.home()
        // Warn status 3 corresponds to the over-temperature title and icon checked below.
        inverter.setWarnStatus(3)
        screens.idle(1000)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.layoutWarn).visibility)
        assertEquals(home.getString(R.string.warn_over_temp), text(home, R.id.tvWarnTitle))
        assertEquals(R.mipmap.ic_warn_temp, shadowOf(home.findViewById<ImageView>(R.id.ivWarnIcon).drawable).createdFromResId)
        // While the warning is shown, Specs, Timing and Settings are all disabled.
        for (id in intArrayOf(R.id.tvSpecs, R.id.tvTiming, R.id.ivSetting)) assertFalse(home.findViewById<View>(id).isEnabled)
        assertTrue(screens.ringing(home))

        // A warn status of 0 clears the warning, brings the status layout back and stops the bell.
        inverter.setWarnStatus(0)
        screens.idle(1000)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.layoutStatus).visibility)
        assertTrue(home.findViewById<View>(R.id.tvSpecs).isEnabled)
        assertFalse(screens.ringing(home))
    }

    @Test
    fun onOffButtonSwitchesTheInverter() {
        val home = screens.home()
        val button = home.findViewById<ImageView>(R.id.btnOnOff)
        // The button starts selected, matching the inverter being on.
        assertTrue(button.isSelected)
        screens.tap(home, R.id.btnOnOff)
        assertFalse(inverter.power)
        assertFalse(button.isSelected)
        // With the inverter off, the timing label switches to the home_timing_on text.
        assertEquals(home.getString(R.string.home_timing_on), text(home, R.id.tvTiming))
        screens.tap(home, R.id.btnOnOff)
        assertTrue(inverter.power)
        assertTrue(button.isSelected)
    }

    @Test
    fun specsShowTheInverterSpecs() {
        val home = screens.home()
        var info: DeviceInfo? = null
        // The observer is registered only around the tap, so it records the DeviceInfo delivered
        // while tap() idles for 100 ms.
        val observer = Observer<BleApplyType<*>> { (it.data as? DeviceInfo)?.let { data -> info = data } }
        LiveEventBus.get(BleApplyType::class.java).observeForever(observer)
        screens.tap(home, R.id.tvSpecs)
        LiveEventBus.get(BleApplyType::class.java).removeObserver(observer)
        // 15 is the offHighVoltage value in the inverter's spec reply.
        assertEquals(15, info!!.offHighVoltage)
        fun value(id: Int) = home.findViewById<KeyValueView>(id).valueView.text.toString()
        assertEquals("Pure Sine Wave", value(R.id.kvWaveform))
        assertEquals("1500W", value(R.id.kvPower))
        assertEquals("50Hz", value(R.id.kvFrequency))
        assertEquals("12.0V DC", value(R.id.kvInVoltage))
        assertEquals("230V AC", value(R.id.kvOutVoltage))
    }
}
