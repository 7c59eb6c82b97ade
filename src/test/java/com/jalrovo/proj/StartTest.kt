/*
 * Robolectric tests of the splash screen's routing. Each test starts SplashActivity, idles the
 * main looper, then builds whichever activity the splash started, using the recorded intent. With
 * no stored connect status the run lands on MainActivity showing the connect text. After
 * SPreferences.updateConnectStatus() it lands on ScanActivity.
 */
package com.jalrovo.proj

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.MainActivity
import com.jalrovo.proj.ui.activity.SplashActivity
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import host.StandIns
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start routes a first run to MainActivity and a returning user to the scan. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = StandIns.install("proj", RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        // Preferences, the ScanActivity flag and the Koin context outlive a single test, so they
        // are reset after each one. Otherwise the connect status stored by one test would send the
        // first-run test to the scan.
        SPreferences.clear()
        ScanActivity.isAlive = false
        stopKoin()
    }

    private fun launch(): Activity {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Idling runs what the splash posted to the main looper, so its start of the next activity
        // is recorded before it is read below.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    @Test
    fun firstRunShowsMainWithConnect() {
        val main = launch()
        assertTrue(main is MainActivity)
        assertEquals(main.getString(R.string.main_connect), main.findViewById<TextView>(R.id.tvConnect).text.toString())
    }

    @Test
    fun connectedBeforeGoesToScan() {
        SPreferences.updateConnectStatus()
        assertTrue(launch() is ScanActivity)
    }
}
