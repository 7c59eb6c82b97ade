/*
 * Reaches device management through Home and Settings with the inverter connected and a second
 * device, "Van", also saved. It checks that each delete first shows the confirm text, and that
 * removing the unconnected device keeps the link. Removing the connected inverter then empties the
 * saved list, drops the BLE connection, destroys the management and Settings screens, and leaves
 * the scan as the next started screen.
 */
package com.jalrovo.proj

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.jalrovo.proj.model.DeviceEntity
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.DeviceManageActivity
import com.jalrovo.proj.ui.activity.SettingsActivity
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device management lists the saved devices and removes them after asking. */
@RunWith(RobolectricTestRunner::class)
class DeviceManageTest {
    private val screens = InverterScreens()

    @After
    fun tearDown() = screens.close()

    @Test
    fun removeAsksFirstAndTheConnectedOneReturnsToScan() {
        // Saved before home(), which saves the inverter after it, yet the inverter is listed
        // first.
        SPreferences.updateDevice(DeviceEntity("Van", "11:22:33:44:55:66"))
        screens.tap(screens.home(), R.id.ivSetting)
        val settings = screens.next(SettingsActivity::class.java)
        screens.tap(settings, R.id.tvDeviceManage)
        val manage = screens.next(DeviceManageActivity::class.java)
        val list = manage.findViewById<RecyclerView>(R.id.rcvDeviceManage)
        // Each row is laid out through row() before its name is read, since the list only creates
        // view holders when laid out.
        fun names() = (0 until list.adapter!!.itemCount).map { screens.row(list, it).findViewById<TextView>(R.id.tvDeviceName).text.toString() }
        assertEquals(listOf("Inverter 1500W", "Van"), names())

        screens.row(list, 1).findViewById<View>(R.id.ivDeleteDevice).performClick()
        // The delete icon does not remove anything by itself; it shows the confirm text first.
        assertEquals(manage.getString(R.string.delete_confirm), manage.findViewById<TextView>(R.id.tv_content).text.toString())
        screens.tap(manage, R.id.tv_confirm)
        assertEquals(listOf("Inverter 1500W"), names())
        // Van was never connected, so removing it leaves the inverter's connection in place.
        assertEquals(1, BleManager.getInstance().allConnectedDevice.size)

        screens.row(list, 0).findViewById<View>(R.id.ivDeleteDevice).performClick()
        screens.tap(manage, R.id.tv_confirm)
        assertTrue(SPreferences.getDevices().isEmpty())
        assertTrue(BleManager.getInstance().allConnectedDevice.isEmpty())
        // tap() idles and then destroys finishing screens, so both screens are already destroyed
        // here, not just finishing.
        assertTrue(manage.isDestroyed && settings.isDestroyed)
        screens.next(ScanActivity::class.java)
    }
}
