/*
 * Robolectric test of the home screen's timer. It picks hours and minutes on the two wheel
 * pickers, confirms, and checks the minutes the inverter from InverterScreens received. It also
 * checks the timing button's selected state and the countdown text. While the device is on, a pick
 * sets offTimer; after btnOnOff it sets onTimer. 0xFFFF marks a timer as unset, and tapping timing
 * while a timer runs offers to cancel it.
 */
package com.jalrovo.proj

import android.view.View
import android.widget.TextView
import com.jalrovo.proj.widget.CountDownTextView
import com.jalrovo.proj.widget.EasyPickerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Timing sets the off timer (device on) or the on timer (device off), counts down and cancels. */
@RunWith(RobolectricTestRunner::class)
class TimingTest {
    private val screens = InverterScreens()
    private val inverter = screens.inverter

    @After
    fun tearDown() = screens.close()

    @Test
    fun pickSetsTimerCountsDownAndCancels() {
        val home = screens.home()
        val timing = home.findViewById<TextView>(R.id.tvTiming)
        val countdown = home.findViewById<TextView>(R.id.downTextView)
        fun pick(hours: Int, minutes: Int) {
            screens.tap(home, R.id.tvTiming)
            home.findViewById<EasyPickerView>(R.id.wheelPickerHour).value = hours
            home.findViewById<EasyPickerView>(R.id.wheelPickerMinute).value = minutes
            screens.tap(home, R.id.tvConfirm)
        }

        // A pick of zero hours and zero minutes leaves offTimer at 0xFFFF and keeps the picker's
        // confirm button shown. Cancel has to close the picker before the next pick.
        pick(0, 0)
        assertEquals(0xFFFF, inverter.offTimer)
        assertTrue(home.findViewById<View>(R.id.tvConfirm).isShown)
        screens.tap(home, R.id.tvCancel)

        pick(1, 30)
        // 1 h 30 min is sent as 1 * 60 + 30 = 90 minutes. Only the off timer changes because the
        // device is on, so the on timer stays 0xFFFF.
        assertEquals(90, inverter.offTimer)
        assertEquals(0xFFFF, inverter.onTimer)
        assertTrue(timing.isSelected)
        assertEquals(View.VISIBLE, countdown.visibility)
        // The countdown shows whole minutes left, rounded down once its first second has ticked.
        assertTrue(countdown.text.toString().matches(Regex(home.getString(R.string.home_countdown) + "0d 01h (30|29)m")))

        // With a timer running, the timing tap opens a cancel prompt instead of the picker.
        // Confirming it resets offTimer to 0xFFFF, clears the selection and hides the countdown.
        screens.tap(home, R.id.tvTiming)
        assertEquals(home.getString(R.string.cancel_timing), home.findViewById<TextView>(R.id.tv_content).text.toString())
        screens.tap(home, R.id.tv_confirm)
        assertEquals(0xFFFF, inverter.offTimer)
        assertFalse(timing.isSelected)
        assertEquals(View.GONE, countdown.visibility)

        // Once the device is switched off, the next pick sets the on timer: 2 h gives 2 * 60 = 120
        // minutes.
        screens.tap(home, R.id.btnOnOff)
        pick(2, 0)
        assertEquals(120, inverter.onTimer)
        assertTrue(countdown.text.toString().matches(Regex(home.getString(R.string.home_countdown) + "0d (02h 00|01h 59)m")))

        // Made in code, without attributes, the countdown shows the count alone.
        val plain = CountDownTextView(home)
        // Read straight after the start, before any tick, so 5 minutes shows as 0 days, 0 hours, 5
        // minutes.
        plain.startCountDown(5)
        assertEquals("0d 00h 05m", plain.text.toString())
    }
}
