/*
 * Screen that lists the saved devices and removes one after the user confirms. initEvent fills the
 * list from SPreferences.getDevices and sends each row's remove click to a yes/no dialog.
 * Confirming calls requestRemoveBindDevice, which drops the item from the adapter and updates it
 * in SPreferences. If the removed device is connected over BLE, or if no devices remain, the
 * screen opens ScanActivity and calls AppManager.killAll with HomeActivity; only the connected
 * case also disconnects first.
 */
package com.jalrovo.proj.ui.activity

import android.view.Gravity
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.jalrovo.core.base.BaseActivity
import com.jalrovo.proj.R
import com.jalrovo.proj.manager.AppManager
import com.jalrovo.proj.manager.BlePowerManager
import com.jalrovo.proj.model.DeviceEntity
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import com.jalrovo.proj.ui.adapter.DeviceManageAdapter
import com.jalrovo.proj.ui.adapter.OnDeviceRemoveClickListener
import com.jalrovo.proj.widget.TipsDialog

class DeviceManageActivity(private val layoutId: Int = R.layout.activity_device_manage) : BaseActivity() {
    override fun getLayoutId(): Int = layoutId
    private lateinit var deviceManageAdapter: DeviceManageAdapter

    override fun initEvent() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressedSupport() }
        findViewById<RecyclerView>(R.id.rcvDeviceManage).layoutManager = LinearLayoutManager(this)
        deviceManageAdapter = DeviceManageAdapter()
        findViewById<RecyclerView>(R.id.rcvDeviceManage).adapter = deviceManageAdapter
        deviceManageAdapter.setOnDeviceRemoveClickListener(object : OnDeviceRemoveClickListener {
            override fun onDeviceRemove(item: DeviceEntity) {
                showRemoveDialog(item)
            }
        })
        // Rows come from the devices stored in preferences; the bound-device request in
        // DeviceRepository is not used here.
        deviceManageAdapter.setNewInstance(SPreferences.getDevices())

    }

    private fun showUnableRemoveDialog() {
        TipsDialog.Builder(this)
            .setContent(R.string.unable_remove)
            .setConfirmBtn(R.string.btn_ok)
            .setAnimationGravity(Gravity.CENTER)
            .setGravity(Gravity.CENTER)
            .create()
            .show()
    }

    private fun showRemoveDialog(item: DeviceEntity) {
        TipsDialog.Builder(this)
            .setContent(R.string.delete_confirm)
            .setCancelBtn(R.string.btn_no)
            .setConfirmBtn(R.string.btn_yes) {
                requestRemoveBindDevice(item)
            }
            .create()
            .show()
    }

    private fun requestRemoveBindDevice(item: DeviceEntity) {
        // Compares the item's MAC with each device that FastBle currently reports as connected.
        val isConnected = BleManager.getInstance().allConnectedDevice
            .any { it.mac == item.mac }
        deviceManageAdapter.remove(item)
        SPreferences.updateDevice(item, true)
        // A connected device is disconnected and the user is sent to scanning even when other
        // devices remain. For example, removing the connected one of three devices still opens
        // ScanActivity.
        if (isConnected) {
            BlePowerManager.get().disconnect(false)
            ScanActivity.start(this)
            AppManager.get().killAll(HomeActivity::class.java)
        } else {
            // This runs after adapter.remove, so it sees the shortened list. Removing a device
            // that is not connected leaves the screen only when it was the last one; with two
            // left, the user stays here.
            if (deviceManageAdapter.data.isEmpty()) {
                ScanActivity.start(this)
                AppManager.get().killAll(HomeActivity::class.java)
            }
        }
    }

}
