package com.jalrovo.proj

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrovo.proj.ui.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scan lists only inverters within 3 m or saved, tips when it finds none, scans again on refresh; back with
 * nothing connected closes the app. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val s = InverterScreens()

    @After
    fun tearDown() = s.close()

    @Test
    fun farInverterIsLeftOutAndRefreshFindsItNear() {
        s.inverter.setRssi(-90) // 10 m by getDistanceByRssi
        val scan = s.scan()
        s.idle(6000)
        val rows = scan.findViewById<RecyclerView>(R.id.rcvScanResult)
        assertEquals(0, rows.adapter!!.itemCount)
        assertEquals(scan.getString(R.string.no_device), scan.window.decorView.findViewById<TextView>(R.id.tv_content2).text.toString())

        s.inverter.setRssi(-75) // 2.8 m
        s.tap(scan, R.id.ivRefresh)
        assertEquals(1, rows.adapter!!.itemCount)
    }

    @Test
    fun backWithNothingConnectedClosesTheApp() {
        val main = s.open(MainActivity::class.java)
        val scan = s.scan(main)
        scan.onBackPressed()
        assertTrue(scan.isFinishing && main.isFinishing)
    }
}
