/*
 * Shows the live state of a Bluetooth power device and sends the user's commands to it. Replies
 * come back on a LiveEventBus channel keyed by BleApplyType, and onCreate routes each payload by
 * its runtime type to connection handling, the specs dialog, status refresh, timer refresh or a
 * follow-up query. Taps call BlePowerManager, and the results return through the same channel.
 * HomeViewModel's isConnected, isDeviceOn and isWarnStatus are written by the bus handlers and
 * read by observers set in initEvent, which drive icons, the looping alarm sound and timer
 * queries.
 */
package com.jalrovo.proj.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jalrovo.core.base.BaseBindingActivity
import com.jalrovo.core.base.BaseDialog
import com.jalrovo.core.ext.observe
import com.jalrovo.core.utils.VibrateUtil
import com.jalrovo.proj.R
import com.jalrovo.proj.base.Results
import com.jalrovo.proj.ble.BleApplyType
import com.jalrovo.proj.databinding.ActivityHomeBinding
import com.jalrovo.proj.manager.AppManager
import com.jalrovo.proj.manager.BlePowerManager
import com.jalrovo.proj.model.BootStatus
import com.jalrovo.proj.model.DeviceInfo
import com.jalrovo.proj.model.DeviceSetResult
import com.jalrovo.proj.model.DeviceStatus
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import com.jalrovo.proj.utils.mediaplay.MediaPlayerUtils
import com.jalrovo.proj.utils.transferToGooglePlay
import com.jalrovo.proj.viewmodel.HomeViewModel
import com.jalrovo.proj.widget.CountDownTextView
import com.jalrovo.proj.widget.EasyPickerView
import com.jalrovo.proj.widget.KeyValueView
import com.jalrovo.proj.widget.RiseNumberTextView
import com.jalrovo.proj.widget.TipsDialog
import com.jalrovo.proj.widget.UpdateDialog
import com.jalrovo.proj.widget.VerticalProgressbar

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * layoutId is what getLayoutId returns; the no-argument constructor supplies activity_home,
 * because Android creates activities through a no-argument constructor.
 */
class HomeActivity(
    private val layoutId : Int
) : BaseBindingActivity<ActivityHomeBinding>() {
    constructor() : this(R.layout.activity_home)

    /**
     * Built on first use and then reused, so later DeviceInfo replies update the same dialog;
     * refreshDeviceInfo dismisses it when a warning arrives.
     */
    private var specDialog: BaseDialog? = null

    /**
     * Built once by showTimingDialog and reused; it is also dismissed when a warning status
     * arrives.
     */
    private var timingDialog: BaseDialog? = null

    private val homeViewModel : HomeViewModel by lazy { getViewModel<HomeViewModel>() }

    /**
     * Looping bell used as the phone-side alarm; set up in onCreate and released in onDestroy.
     */
    private lateinit var mediaPlay : MediaPlayerUtils

    override fun getLayoutId(): Int = layoutId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaPlay = MediaPlayerUtils(this)
        mediaPlay.setLooping(true)
        mediaPlay.setAssetsName("bell.mp3")
        LiveEventBus.get(BleApplyType::class.java).observe(this){
            it.data?.let { message ->
                if(message is BleDevice) {
                    // Any connection event silences the alarm before the connection state is
                    // re-read from BleManager.
                    mediaPlay.stop()
                    homeViewModel.isConnected.value = BleManager.getInstance().isConnected(message)
                    // A lost connection opens the scan screen unless it is already the current
                    // activity, which avoids stacking duplicate scan screens.
                    if(!homeViewModel.isConnected.value!! && (AppManager.get().currentActivity !is ScanActivity)){
                        ScanActivity.start(this)
                        AppManager.get().killAll(HomeActivity::class.java)
                    }
                }else if(message is DeviceInfo){
                    showSpecsDialog(message)
                }else if(message is DeviceStatus){
                    refreshDeviceInfo(message)
                }else if(message is BootStatus){
                    refreshBootStatus(message)
                }else if(message is DeviceSetResult){
                    // Result codes other than the three handled here are ignored.
                    when(message.type){
                        "05"->{
                            // "05" leads to a re-query of the on/off timer state.
                            queryOnOffTimeSet()
                        }
                        "0A"->{
                            // "0A" and "0B" both re-request device info.
                            BlePowerManager.get().queryDeviceInfo()
                        }
                        "0B"->{
                            BlePowerManager.get().queryDeviceInfo()
                        }
                        else->{}
                    }
                }
            }
        }
    }

    /**
     * Waits 50 ms before querying; because it runs in lifecycleScope, the query is dropped if the
     * activity is destroyed first.
     */
    private fun queryOnOffTimeSet(){
        lifecycleScope.launch {
            delay(50)
            BlePowerManager.get().queryOnOffDevice()
        }
    }

    override fun initEvent() {
        binding.homeVm = homeViewModel
        binding.lifecycleOwner = this

        // Gives isConnected a non-null value, which the !! checks in the bus handler and at the
        // end of this method rely on.
        homeViewModel.isConnected.value = !BleManager.getInstance().allConnectedDevice.isNullOrEmpty()

        findViewById<TextView>(R.id.tvSpecs).setOnClickListener {
            VibrateUtil.vibrate(this, 50L)
            BlePowerManager.get().getDeviceInfo()
        }

        findViewById<TextView>(R.id.tvTiming).setOnClickListener {
            VibrateUtil.vibrate(this, 50L)
            showTimingDialog()
        }

        findViewById<ImageView>(R.id.ivSetting).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        observe(homeViewModel.isConnected){
            if(it){
                findViewById<TextView>(R.id.tvConnectStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_blue_connected, 0, 0, 0)
            }else{
                findViewById<TextView>(R.id.tvConnectStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_blue_disconnect, 0, 0, 0)
            }
        }

        findViewById<ImageView>(R.id.btnOnOff).setOnClickListener {
            VibrateUtil.vibrate(this, 50L)
            // isSelected holds the device's on state (set in refreshDeviceInfo), so a tap asks for
            // the opposite. The button image only changes when the next DeviceStatus arrives.
            BlePowerManager.get().onOffDevice(!it.isSelected)
        }

        // refreshBootStatus chooses between the on and off timer based on isDeviceOn, so each
        // power change re-queries the timer state.
        observe(homeViewModel.isDeviceOn){
            queryOnOffTimeSet()
        }

        // With the phone alarm disabled in preferences, any playing sound is stopped and warnings
        // are ignored. Otherwise a warning starts the bell unless it is already playing, and a
        // cleared warning stops it.
        observe(homeViewModel.isWarnStatus){
            if(!SPreferences.isPhoneAlarmEnable) {
                if(mediaPlay.isPlaying) mediaPlay.stop()
                return@observe
            }
            if(it){
                if(mediaPlay.isPlaying) return@observe
                mediaPlay.start()
            }else{
                if(mediaPlay.isPlaying) mediaPlay.stop()
            }
        }

        observe(homeViewModel.checkVersion()){
            // Only a successful check that reports a newer version shows the dialog. It cannot be
            // cancelled by an outside touch, and confirming opens the store at downUrl.
            if(it is Results.Success && it.data.hasNewVersion()){
                val downUrl = it.data.downUrl
                UpdateDialog.Builder(this@HomeActivity)
                    .setConfirmBtn(R.string.btn_ok){
                        transferToGooglePlay(downUrl)
                    }
                    .setDismiss(false)
                    .setContent(it.data.downDesc)
                    .setGravity(Gravity.CENTER)
                    .setAnimationGravity(Gravity.CENTER)
                    .setOutSideCancelable(false).create().show()
            }
        }
        // Auto-connect runs only when nothing is connected, and it tries only the first saved
        // device; with no saved devices the method simply returns.
        if(!homeViewModel.isConnected.value!!){
            val bleDevices = SPreferences.getDevices()
            if(bleDevices.isEmpty()) return
            val bleDevice = bleDevices.first()
            BlePowerManager.get().autoConnect(bleDevice)
        }
    }

    private fun showTimingDialog(){
        // The timer's direction is the opposite of the current power state: a device that is on
        // gets an off timer (false), and one that is off gets an on timer (true). The value is
        // captured each time this method is called.
        var isTimingOn = !findViewById<ImageView>(R.id.btnOnOff).isSelected

        // tvTiming is selected while a timer is active (see refreshBootStatus), so a tap offers to
        // cancel it instead of opening the picker.
        if(findViewById<TextView>(R.id.tvTiming).isSelected){
            TipsDialog.Builder(this@HomeActivity)
                .setContent(R.string.cancel_timing)
                .setCancelBtn(R.string.btn_no)
                .setConfirmBtn(R.string.btn_yes){
                    BlePowerManager.get().cancelTiming()
                }.create().show()
            return
        }

        if(timingDialog == null){
            timingDialog = BaseDialog.Builder(this@HomeActivity)
                .setContentRes(R.layout.view_wheel_picker)
                .setAnimationGravity(Gravity.BOTTOM)
                .setGravity(Gravity.BOTTOM)
                .setOutSideCancelable(false)
                .setInnerMargin(25,0,25,20).create()
        }

        val wheelPickerDay : EasyPickerView = timingDialog!!.getView(R.id.wheelPickerDay)
        val wheelPickerHour : EasyPickerView = timingDialog!!.getView(R.id.wheelPickerHour)
        val wheelPickerMinute : EasyPickerView = timingDialog!!.getView(R.id.wheelPickerMinute)

        // Listeners are re-set on every call, so the confirm handler always uses this call's
        // isTimingOn and pickers.
        timingDialog!!.getView<View>(R.id.tvCancel).setOnClickListener {
            timingDialog!!.dismiss()
        }

        timingDialog!!.getView<View>(R.id.tvConfirm).setOnClickListener {
            // Picker indexes are used directly as counts of days, hours and minutes.
            val day = wheelPickerDay.curIndex

            val hour = wheelPickerHour.curIndex

            val minute = wheelPickerMinute.curIndex

            // total selected time in minutes
            var totalMinutes = day * 24 + hour

            totalMinutes *= 60

            totalMinutes += minute

            // A zero duration is ignored and the dialog stays open.
            if(totalMinutes == 0) return@setOnClickListener

            BlePowerManager.get().setTiming(isTimingOn,totalMinutes)
            timingDialog!!.dismiss()
        }

        timingDialog!!.show()
    }

    private fun refreshBootStatus(bootStatus: BootStatus){
        // Picks the timer that applies to the current state: the off timer while the device is on,
        // the on timer while it is off. The countdown starts from that timer's time.
        val isOn = homeViewModel.isDeviceOn.value!!

        findViewById<TextView>(R.id.tvTiming).isSelected = if(isOn){
            bootStatus.isOffTimeSet
        }else{
            bootStatus.isOnTimeSet
        }

        if(findViewById<TextView>(R.id.tvTiming).isSelected){
            findViewById<CountDownTextView>(R.id.downTextView).visibility = View.VISIBLE
            findViewById<CountDownTextView>(R.id.downTextView).startCountDown(if(isOn) bootStatus.offTime else bootStatus.onTime)
        }else{
            findViewById<CountDownTextView>(R.id.downTextView).visibility = View.GONE
        }
    }

    /**
     * Fields are refreshed on every DeviceInfo. show is called only when the dialog is not already
     * visible, so repeated replies update it in place.
     */
    private fun showSpecsDialog(device : DeviceInfo){
        if(specDialog == null){
            specDialog = BaseDialog.Builder(this@HomeActivity)
                .setContentRes(R.layout.dialog_specs)
                .setAnimationGravity(Gravity.BOTTOM)
                .setGravity(Gravity.BOTTOM)
                .setInnerMargin(25,0,25,20)
                .create()
        }

        val kvWaveform : KeyValueView = specDialog!!.getView(R.id.kvWaveform)
        val kvPow : KeyValueView = specDialog!!.getView(R.id.kvPower)
        val kvFrequency : KeyValueView = specDialog!!.getView(R.id.kvFrequency)
        val kvFunctions : KeyValueView = specDialog!!.getView(R.id.kvFunctions)
        val kvInVoltage : KeyValueView = specDialog!!.getView(R.id.kvInVoltage)
        val kvOutVoltage : KeyValueView = specDialog!!.getView(R.id.kvOutVoltage)

        kvWaveform.setValueText(device.waveForm)
        kvPow.setValueText(device.ratedPowerText)
        kvFrequency.setValueText(device.frequency)
        kvInVoltage.setValueText(device.inputVoltage)
        kvOutVoltage.setValueText(device.outputVoltageText)

        if(!specDialog!!.isShowing){ specDialog!!.show() }
    }

    private fun refreshDeviceInfo(deviceStatus: DeviceStatus){
        val normalStatus = !deviceStatus.isWarnStatus

        homeViewModel.isWarnStatus.value = !normalStatus

        // A warning dismisses both dialogs and calls AppManager.killAll with this activity's
        // class; the settings, specs and timing controls below are disabled until a normal status
        // arrives.
        if(deviceStatus.isWarnStatus){
            AppManager.get().killAll(HomeActivity::class.java)
            timingDialog?.dismiss()
            specDialog?.dismiss()
        }

        findViewById<ImageView>(R.id.ivSetting).isEnabled = normalStatus

        findViewById<TextView>(R.id.tvSpecs).isEnabled = normalStatus

        findViewById<TextView>(R.id.tvTiming).isEnabled = normalStatus

        val warnTitle = deviceStatus.getWarnTitle()
        // 0 means the status has no resource, so the previous title and icon are kept.
        if(warnTitle != 0) findViewById<TextView>(R.id.tvWarnTitle).setText(warnTitle)

        val warnIcon = deviceStatus.getWarnIcon()
        if(warnIcon != 0) findViewById<ImageView>(R.id.ivWarnIcon).setImageResource(warnIcon)

        val wasDeviceOn = homeViewModel.isDeviceOn.value!!
        // LiveData notifies observers on every set, even with an equal value. Writing only on a
        // change keeps each status packet from triggering a timer query.
        if(wasDeviceOn != deviceStatus.isOnBlueMode){
            homeViewModel.isDeviceOn.value = deviceStatus.isOnBlueMode
        }

        findViewById<ImageView>(R.id.btnOnOff).setImageResource(if(deviceStatus.isOnBlueMode) R.mipmap.btn_on else R.mipmap.btn_off)

        // This selected state is the source of truth read by the power button click and by
        // showTimingDialog.
        findViewById<ImageView>(R.id.btnOnOff).isSelected = deviceStatus.isOnBlueMode

        findViewById<VerticalProgressbar>(R.id.vpBatteryPower).apply {
            setProgress(deviceStatus.battery)
        }

        findViewById<RiseNumberTextView>(R.id.tvPower).withNumber(deviceStatus.curPower).start()

        val workTime = deviceStatus.runTimeText

        findViewById<TextView>(R.id.tvWorkTime).text = workTime

        findViewById<TextView>(R.id.tvWorkTime2).text = workTime

        val temp = deviceStatus.curTempText

        findViewById<TextView>(R.id.tvTemp).text = temp

        findViewById<TextView>(R.id.tvTemp2).text = temp

        // The temperature unit preference picks the end icon, which is applied to both temperature
        // views.
        val drawableRes : Int = if(SPreferences.isTempF) R.mipmap.icon_temp else R.mipmap.icon_temp_c

        findViewById<TextView>(R.id.tvTemp).setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0)

        findViewById<TextView>(R.id.tvTemp2).setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0)

        findViewById<RiseNumberTextView>(R.id.tvVoltage).withNumber(deviceStatus.curInVoltage).start()

        findViewById<RiseNumberTextView>(R.id.tvOutVoltage).withNumber(deviceStatus.curOutVoltage).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the alarm player created in onCreate.
        mediaPlay.destory()
    }
}
