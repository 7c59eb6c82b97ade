/*
 * Scans for nearby BLE devices and lists only those whose advertised specific data equals
 * BlePowerManager.SPECIFIC_DATA and which are either close by or already bound. It can also
 * auto-connect to the first saved device. initEvent wires the views, registers the Android 12+
 * permission launcher and calls checkPermissionAndStartScan, which checks permissions and the
 * Bluetooth state before calling startScan. The scan callback filters results into
 * scanResultAdapter, and when a 5-second scan ends with nothing listed a tips dialog offers a
 * rescan. The rotating refresh animation doubles as a busy flag against overlapping scans, and the
 * companion's isAlive flag keeps start from launching a second instance.
 */
package com.jalrovo.proj.ui.activity.sacn

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.assent.Permission
import com.afollestad.assent.isAllGranted
import com.afollestad.assent.runWithPermissions
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.clj.fastble.utils.HexUtil
import com.jalrovo.core.base.BaseActivity
import com.jalrovo.core.base.BaseDialog
import com.jalrovo.core.ext.observe
import com.jalrovo.core.utils.CDLog
import com.jalrovo.core.viewmodel.BaseViewModel
import com.jalrovo.proj.R
import com.jalrovo.proj.base.Results
import com.jalrovo.proj.manager.AppManager
import com.jalrovo.proj.manager.BlePowerManager
import com.jalrovo.proj.model.BleScanRecord
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.SplashActivity
import com.jalrovo.proj.ui.adapter.ScanResultAdapter
import com.jalrovo.proj.utils.transferToGooglePlay
import com.jalrovo.proj.viewmodel.HomeViewModel
import com.jalrovo.proj.widget.TipsDialog
import com.jalrovo.proj.widget.UpdateDialog
import org.koin.androidx.viewmodel.ext.android.viewModel

class ScanActivity @JvmOverloads constructor(private val layoutId: Int = R.layout.activity_scan) :
    BaseActivity() {

    /**
     * Koin resolves the view model lazily on first access; it serves both getViewModel and the
     * version check.
     */
    private val homeViewModel: HomeViewModel by viewModel()

    override fun getViewModel(): BaseViewModel {
        return homeViewModel
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    /**
     * update dialog
     */
    private var updateDialog: BaseDialog? = null

    /**
     * Permission request launcher, only registered on Android 12 (S) and above
     */
    private var requestPermissionLauncher: ActivityResultLauncher<Array<String>>? = null

    private lateinit var scanResultAdapter: ScanResultAdapter
    private lateinit var animation: Animation
    /**
     * Set from the intent, then cleared after the first matching connect, so each activity
     * instance makes at most one auto-connect attempt.
     */
    private var isAutoConnect: Boolean = true

    override fun initEvent() {
        // A missing extra counts as auto-connect mode.
        isAutoConnect = intent.getBooleanExtra(IS_AUTO_CONNECT, true)

        // registerForActivityResult must run before the activity reaches STARTED, so the launcher
        // is built here rather than when a scan is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionLauncher =
                registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                    // Any denied permission ends the flow silently; an empty result map also
                    // passes this check.
                    if (!it.containsValue(false)) {
                        //  Permission is granted.
                        if (!BleManager.getInstance().isBlueEnable) {
                            // This branch only asks to turn Bluetooth on and starts no scan; a
                            // later refresh tap starts it.
                            BleManager.getInstance().enableBluetooth() //Enable BluetoothAdapter
                        } else {
                            startScan()
                        }
                    }
                }
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressedSupport() }
        // In auto-connect mode the back arrow is not made visible.
        if(!isAutoConnect) {
            findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        }

        scanResultAdapter = ScanResultAdapter()
        findViewById<RecyclerView>(R.id.rcvScanResult).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rcvScanResult).adapter = scanResultAdapter

        animation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat)
        // With four repeats the rotation plays five times in total; checkPermissionAndStartScan
        // reads its running state to reject taps while it is still going.
        animation.repeatCount = 4
        animation.fillBefore = true
        animation.repeatMode = Animation.RESTART

        checkPermissionAndStartScan()

        findViewById<ImageView>(R.id.ivRefresh).setOnClickListener {
            checkPermissionAndStartScan()
        }

        // Closes the splash screen once this screen takes over.
        AppManager.get().killActivity(SplashActivity::class.java)

        // On a successful check reporting a new version, shows an update dialog that cannot be
        // dismissed or cancelled from outside; its confirm button opens the store page at downUrl.
        observe(homeViewModel.checkVersion()) {
            if (it is Results.Success) {
                if (it.data.hasNewVersion()) {
                    val url = it.data.downUrl
                    updateDialog = UpdateDialog.Builder(this@ScanActivity)
                        .setConfirmBtn(R.string.btn_update) { transferToGooglePlay(url) }
                        .setDismiss(false)  //是否强制更新
                        .setContent(it.data.downDesc)
                        .setGravity(Gravity.CENTER)
                        .setAnimationGravity(Gravity.CENTER)  //动画模式
                        .setOutSideCancelable(false)    //是否可点击窗口外拖
                        .create()
                    // The stored reference lets onScanFinished hold back the empty-result dialog
                    // while this one is showing.
                    updateDialog!!.show()
                }
            }
        }
    }

    /**
     * Each branch scans only once permissions are present and Bluetooth is on; otherwise it
     * requests permissions or asks for Bluetooth to be turned on.
     */
    private fun checkPermissionAndStartScan() {
        // Returns early while the refresh animation is still playing, so repeated taps cannot
        // restart a running scan.
        if(animation.hasStarted() && !animation.hasEnded()) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only BLUETOOTH_SCAN is checked here, while the request below asks for three
            // permissions.
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                //  Permission is granted.
                if (!BleManager.getInstance().isBlueEnable) {
                    BleManager.getInstance().enableBluetooth() //Enable BluetoothAdapter
                } else {
                    startScan()
                }
            } else {
                // The result is handled by the callback registered in initEvent, which repeats the
                // Bluetooth check.
                requestPermissionLauncher?.launch(
                    arrayOf(
                        android.Manifest.permission.BLUETOOTH_SCAN,
                        android.Manifest.permission.BLUETOOTH_CONNECT,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            }
        } else if (isAllGranted(Permission.ACCESS_FINE_LOCATION)) {
            // Below Android 12 only fine location is needed for BLE scanning.
            if (!BleManager.getInstance().isBlueEnable) {
                BleManager.getInstance().enableBluetooth() //Enable BluetoothAdapter
            } else {
                startScan()
            }
        } else {
            // Assent requests the permission and runs the block only once it is granted.
            runWithPermissions(Permission.ACCESS_FINE_LOCATION) {
                if (!BleManager.getInstance().isBlueEnable) {
                    //Enable BluetoothAdapter
                    BleManager.getInstance().enableBluetooth()
                } else {
                    startScan()
                }
            }
        }
    }

    /**
     * Reached only after the permission checks or from the empty-result dialog, hence the lint
     * suppression.
     */
    @SuppressLint("MissingPermission")
    private fun startScan() {
        // Empties the list so that the duplicate check and the empty check in onScanFinished apply
        // to this scan alone.
        scanResultAdapter.setNewInstance(null)

        findViewById<ImageView>(R.id.ivRefresh).clearAnimation()
        // Re-attaching and starting the animation marks the scan as busy for
        // checkPermissionAndStartScan.
        findViewById<ImageView>(R.id.ivRefresh).animation = animation
        animation.start()

        // A scan already in progress is cancelled before the rule is replaced and a new scan
        // starts.
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan() //stop scanning
        }

        BleManager.getInstance().initScanRule(getScanConfig()) //init BleScanRuleConfig

        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {

            }

            override fun onLeScan(device: BleDevice) {
                super.onLeScan(device)
                val rssi = device.rssi
                // Devices already listed in this scan are skipped, so each one is added and
                // connected at most once.
                if (scanResultAdapter.contains(device)) {
                    return
                }

                val bleScanRecord = BleScanRecord.parseFromBytes(device.scanRecord)
                val dRssi = BlePowerManager.getDistanceByRssi(rssi)
                // For example, a matching device with a distance of 5 is listed only if it is
                // bound, while one at 2.5 is always listed.
                if (bleScanRecord.specificData == BlePowerManager.SPECIFIC_DATA
                    && (dRssi <= 3f || BlePowerManager.get().isBindDevice(device))
                ) {
                    scanResultAdapter.addData(device)
                    // Auto-connect is tried only for devices that passed the filter above.
                    if(isAutoConnect)
                        checkBindDeviceAndConnect(device)
                }
                // Every result is logged, including those the filter rejected.
                CDLog.d(HexUtil.formatHexString(device.scanRecord))
                CDLog.d(
                    "设备：${bleScanRecord.deviceName} : ${device.mac}" +
                            ", 信号：$rssi, 距离：$dRssi" +
                            ",  自定义数据：${bleScanRecord.specificData}"
                )
            }

            override fun onScanning(result: BleDevice) {

            }

            // Counts only the filtered devices in the adapter, not scanResultList, so a scan that
            // found only foreign devices still shows the dialog.
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if (scanResultAdapter.data.isEmpty() && (updateDialog == null || !updateDialog!!.isShowing)) {
                    showEmptyDialog()
                }
            }
        })
    }

    /**
     * Only the first saved device is compared; with no saved devices nothing happens.
     */
    private fun checkBindDeviceAndConnect(bleDevice: BleDevice){
        val devices = SPreferences.getDevices()
        if(devices.isEmpty()){
            return
        }
        if(devices[0].mac == bleDevice.mac) {
            // Cleared before connecting, so later results and rescans in this activity make no
            // further attempts, even if this one fails.
            isAutoConnect = false
            // Any existing connection is dropped before the new connect call.
            BlePowerManager.get().disconnect()
            BlePowerManager.get().connect(bleDevice, object : BleGattCallback() {
                override fun onStartConnect() {
                }

                override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                    // Each connection outcome redraws the whole list.
                    scanResultAdapter.notifyDataSetChanged()
                }

                override fun onConnectSuccess(
                    bleDevice: BleDevice?,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    scanResultAdapter.notifyDataSetChanged()
                }

                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    device: BleDevice?,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    scanResultAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * With no saved devices the message is no_device, otherwise connect_fail; OK calls startScan
     * directly, skipping the permission and busy checks.
     */
    private fun showEmptyDialog() {
        // show tips dialog
        val dialog = TipsDialog.Builder(this@ScanActivity)
            .setContent(
                if (SPreferences.getDevices().isEmpty()) {
                    R.string.no_device
                } else {
                    R.string.connect_fail
                }
            )
            .setConfirmBtn(R.string.btn_ok) { startScan() }
            .setGravity(Gravity.CENTER)
            .setAnimationGravity(Gravity.CENTER)
            .create()
        dialog.show()
    }

    /**
     * 发现蓝牙的Config
     */
    private fun getScanConfig(): BleScanRuleConfig {
        // After the 5000 ms timeout the scan stops and onScanFinished runs.
        return BleScanRuleConfig.Builder()
            .setAutoConnect(true)  // 连接时的autoConnect参数，可选，默认false
            .setScanTimeOut(5000)  // 扫描超时时间，可选，默认10秒
            .build()
    }

    override fun onDestroy() {
        // Resetting the flag lets start launch this screen again later.
        isAlive = false
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan() //stop scanning
        }
        super.onDestroy()
    }

    /**
     * With at least one connected device, back behaves normally; with none (or a null list) every
     * tracked activity is closed and the app exits.
     */
    override fun onBackPressedSupport() {
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice != null
            && allConnectedDevice.isNotEmpty()
        ) {
            super.onBackPressedSupport()
        } else {
            AppManager.get().killAll()
            AppManager.get().appExit()
        }
    }

    companion object {
        /**
         * Set by start and cleared in onDestroy; an intent that bypasses start leaves it
         * unchanged.
         */
        var isAlive = false
        const val IS_AUTO_CONNECT = "is_auto_connect"
        /**
         * Does nothing while an instance is marked alive, so repeated calls open one screen.
         */
        @JvmStatic
        fun start(context: Context, isAutoConnect: Boolean = true) {
            if (!isAlive) {
                isAlive = true
                val starter = Intent(context, ScanActivity::class.java)
                starter.putExtra(IS_AUTO_CONNECT, isAutoConnect)
                context.startActivity(starter)
            }
        }
    }
}
