/*
 * Runs the settings screen: it keeps app preferences such as the temperature unit and the phone
 * alarm in SPreferences, and sends device settings over BLE through BlePowerManager. The
 * inverter-alarm switch works both ways. Toggling it sends setWarnStatus, and device replies
 * arrive as WarnStatus messages on LiveEventBus, which update the switch. initEvent ends by asking
 * for the current warn status so that the switch follows the device. The rename dialog reads the
 * device name, writes the new one to the device and to SPreferences, then calls AppManager.killAll
 * with HomeActivity.
 */
package com.jalrovo.proj.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.Observer
import com.clj.fastble.BleManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jalrovo.core.base.BaseActivity
import com.jalrovo.core.base.BaseDialog
import com.jalrovo.core.utils.VibrateUtil
import com.jalrovo.proj.R
import com.jalrovo.proj.ble.BleApplyType
import com.jalrovo.proj.ble.BleReadResult
import com.jalrovo.proj.manager.AppManager
import com.jalrovo.proj.manager.BlePowerManager
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.model.WarnStatus
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import okio.internal.commonToUtf8String

//设置页
class SettingsActivity(private val layoutId: Int = R.layout.activity_settings) : BaseActivity() {

    override fun getLayoutId(): Int = layoutId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This activity is the lifecycle owner for the observer. Only WarnStatus payloads are
        // handled; a null data or any other BleApplyType payload is ignored.
        LiveEventBus.get(BleApplyType::class.java)
            .observe(this, Observer {
                val message = it.data
                if (message != null) {
                    when (message) {
                        is WarnStatus -> {
                            // The switch is updated only when its state differs from the message.
                            // setChecked also fires the listener set in initEvent, which vibrates
                            // and sends setWarnStatus to the device with the received value.
                            if (findViewById<Switch>(R.id.switchInverterAlarm).isChecked != message.isWarnEnable) {
                                findViewById<Switch>(R.id.switchInverterAlarm)
                                    .setChecked(message.isWarnEnable)
                            }
                        }
                    }
                }
            })
    }

    override fun initEvent() {
        findViewById<TextView>(R.id.tvVersionName).text = "1.1.0"
        findViewById<ImageView>(R.id.ivBack)
            .setOnClickListener {
                onBackPressedSupport()
            }
        findViewById<TextView>(R.id.tvChangeBlueName)
            .setOnClickListener {
                showChangeBlueDialog()
            }
        findViewById<TextView>(R.id.tvPrivacy)
            .setOnClickListener {
                startActivity(Intent(this, WebPreviewActivity::class.java))
            }
        findViewById<TextView>(R.id.tvDeviceManage)
            .setOnClickListener {
                startActivity(Intent(this, DeviceManageActivity::class.java))
            }
        findViewById<TextView>(R.id.tvSwitchDevice)
            .setOnClickListener {
                ScanActivity.start(this, false)
            }
        // Stores true when rbTempF is checked and false for any other checked id, including
        // rbTempC.
        findViewById<RadioGroup>(R.id.rgTempUnit)
            .setOnCheckedChangeListener { group, checkedId ->
                SPreferences.updateTemp(R.id.rbTempF == checkedId)
            }
        // The listener is already attached at this point, so this initial check can also run it,
        // writing the stored unit back unchanged.
        findViewById<RadioGroup>(R.id.rgTempUnit)
            .check(
                if (SPreferences.isTempF) {
                    R.id.rbTempF
                } else {
                    R.id.rbTempC
                }
            )
        // The saved value is restored before the listener below is attached, so loading it neither
        // vibrates nor writes it again.
        findViewById<Switch>(R.id.switchPhoneAlarm)
            .isChecked = SPreferences.isPhoneAlarmEnable
        findViewById<Switch>(R.id.switchPhoneAlarm)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                VibrateUtil.vibrate(this, 50)
                SPreferences.setPhoneAlarmEnable(isChecked)
            }
        // No initial value is read from preferences here; the switch state comes from the device
        // through the WarnStatus observer in onCreate.
        findViewById<Switch>(R.id.switchInverterAlarm)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                VibrateUtil.vibrate(this, 50)
                BlePowerManager.get().setWarnStatus(isChecked)
            }

        // Requests the current warn status; the answer arrives through LiveEventBus
        BlePowerManager.get().getWarnStatus()
    }

    private fun showChangeBlueDialog() {
        val dialog = BaseDialog.Builder(this)
            .setContentRes(R.layout.dialog_input_blue_name)
            .setInnerMargin(42, 0, 42, 0)
            .setAnimationGravity(Gravity.CENTER)
            .setGravity(Gravity.CENTER)
            .setOutSideCancelable(false)
            .create()
        val blueDevName = dialog.getView<EditText>(R.id.etBlueName)
        // The current name is read asynchronously. The returned bytes are decoded as UTF-8 and
        // fill the field when the read result arrives, which may be after the dialog is shown.
        BlePowerManager.get().getBluetoothName(object : BleReadResult {
            override fun onReadResult(byteArray: ByteArray) {
                blueDevName?.let {
                    it.setText(byteArray.commonToUtf8String())
                }
            }
        })
        dialog.getView<TextView>(R.id.tvCancel)
            .setOnClickListener {
                dialog.dismiss()
            }
        dialog.getView<TextView>(R.id.tvConfirm)
            .setOnClickListener {
                // Empty input keeps the dialog open and sends nothing.
                if (TextUtils.isEmpty(blueDevName.text)) return@setOnClickListener
                BlePowerManager.get().modifyDeviceName(blueDevName.text.toString())
                // The new name is saved locally under the MAC of the first connected device, if one
                // is still connected.
                val connectedDeiveList = BleManager.getInstance().allConnectedDevice
                // With no connected device, only the BLE write above takes place. With several
                // connected devices, only the first listed one gets the local name.
                connectedDeiveList.firstOrNull()?.let {
                    SPreferences.modifyDeviceName(
                        it.mac,
                        blueDevName.text.toString()
                    )
                }
                dialog.dismiss()
                AppManager.get().killAll(HomeActivity::class.java)

            }
        dialog.show()
    }
}
