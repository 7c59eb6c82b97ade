/*
 * Shows scanned BLE devices as rows, with a status label that says whether each device's MAC is
 * among BleManager's connected devices. Tapping a row goes through BlePowerManager: a connected
 * row is disconnected, and any other row first drops the current link and then connects to that
 * device. Connection callbacks animate the label and redraw the whole list, so every row's status
 * is recomputed from the connected list. A failed connect also shows a dialog.
 */
package com.jalrovo.proj.ui.adapter

import android.bluetooth.BluetoothGatt
import android.graphics.Color
import android.view.Gravity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.jalrovo.proj.R
import com.jalrovo.proj.manager.BlePowerManager
import com.jalrovo.proj.utils.ViewHelper
import com.jalrovo.proj.widget.DotTextView
import com.jalrovo.proj.widget.TipsDialog

class ScanResultAdapter: BaseQuickAdapter<BleDevice, ViewHelper>(R.layout.item_scan_result) {

    override fun convert(holder: ViewHelper, item: BleDevice) {
        holder.setText(R.id.tvDeviceName, item.name)
        val tv = holder.getView<DotTextView>(R.id.tvConnectStatus)
        tv.endDot()
        // Matched by MAC address, not by BleDevice identity; once set to true, it stays true for
        // the rest of the loop.
        var isConnect = false
        BleManager.getInstance().allConnectedDevice.forEach {
            if (it.mac == item.mac) {
                isConnect = true
                return@forEach
            }
        }
        holder.setTextColor(R.id.tvConnectStatus, Color.parseColor(if (isConnect) "#FF9A3BFF" else "#FFB7B7B7"))
        holder.setText(R.id.tvConnectStatus, if (isConnect) "Connected" else "Disconnected")

        // The listener captures isConnect as computed at bind time, so a tap acts on the state
        // shown until the list is next redrawn.
        holder.itemView.setOnClickListener {
            if (isConnect) {
                BlePowerManager.get().disconnect()
                notifyDataSetChanged()
            } else {
                BlePowerManager.get().disconnect()
                BlePowerManager.get().connect(item, object : BleGattCallback() {
                    override fun onStartConnect() {
                        // The dot animation stops on the next bind of this row, because convert
                        // calls endDot before it sets the status text.
                        tv.startDot("Connecting ", 0, Color.parseColor("#FF9A3BFF"))
                    }

                    override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                        notifyDataSetChanged()
                        showConnectFailDialog()
                    }

                    override fun onConnectSuccess(
                        bleDevice: BleDevice,
                        gatt: BluetoothGatt,
                        status: Int
                    ) {
                        notifyDataSetChanged()
                    }

                    override fun onDisConnected(
                        isActiveDisConnected: Boolean,
                        device: BleDevice,
                        gatt: BluetoothGatt,
                        status: Int
                    ) {
                        notifyDataSetChanged()
                    }
                })
            }

        }
    }

    fun showConnectFailDialog() {
        TipsDialog.Builder(context)
            .setContent(R.string.connect_fail)
            .setConfirmBtn(R.string.btn_ok)
            .setAnimationGravity(Gravity.CENTER)
            .setGravity(Gravity.CENTER)
            .create().show()
    }

    /**
     * Compares by MAC rather than by object, so a rescanned device with the same MAC counts as
     * present; each call walks the whole list.
     */
    fun contains(device: BleDevice): Boolean {
        data.forEach {
            if (it.mac == device.mac) return true
        }
        return false
    }
}
