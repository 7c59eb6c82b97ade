/*
 * Connects to one BLE device through the FastBle library, subscribes to its notifications and
 * writes command frames built by BleOrder to it. A shared instance is created lazily on the first
 * get(). connect hands a successful link to startNotify, whose callback strips the frame header
 * from each notification and passes the order type and payload to BleOrder.parseDeviceApplyResult.
 * Connection changes and notify success are posted on LiveEventBus as BleApplyType events. Every
 * command method first checks that some device is connected and then targets the first entry of
 * the connected list, so commands only reach a device after connect has succeeded.
 */
package com.jalrovo.proj.manager

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Intent
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.clj.fastble.utils.HexUtil
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jalrovo.core.utils.CDLog
import com.jalrovo.proj.ble.BleApplyType
import com.jalrovo.proj.ble.BleOrder
import com.jalrovo.proj.ble.BleReadResult
import com.jalrovo.proj.model.BleScanRecord
import com.jalrovo.proj.model.DeviceEntity
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.HomeActivity
import kotlin.math.abs
import kotlin.math.pow
import okio.internal.commonAsUtf8ToByteArray
import okio.internal.commonToUtf8String

/**
 * The only mutable field here is isSelfDisconnect; connection state lives in BleManager, and bound
 * devices live in SPreferences.
 */
class BlePowerManager {



    companion object {
        private const val TAG = "BlePowerManager"

        /**
         * The notify subscription and every command write in this class use this service with
         * NOTIFY_UUID, so that one characteristic both receives commands and sends notifications.
         */
        const val SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb"
        private const val NOTIFY_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb"

        /**
         * This service pair is used only by modifyDeviceName and getBluetoothName, never by the
         * command writes.
         */
        const val SERVICE_NAME_UUID = "4854ffe0-0000-1000-8000-00805f9b34fb"
        private const val NOTIFY_NAME_UUID = "4854ffe1-0000-1000-8000-00805f9b34fb"

        /**
         * autoConnect compares this hex text with BleScanRecord.specificData of each scan result
         * and connects only on an exact string match.
         */
        const val SPECIFIC_DATA = "4854025049"

        /**
         * Each notification is turned into an uppercase hex string before this header is searched
         * for, so the constant must be written as hex digits in that case.
         */
        private const val PREFIX = "505400"

        /**
         * SYNCHRONIZED makes the first get() build the object under a lock, so threads that race
         * on the first call receive the same instance.
         */
        private val instance: BlePowerManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            BlePowerManager()
        }

        @JvmStatic
        fun get(): BlePowerManager {
            return instance
        }

        /**
         *  RSSI（信号衰减）= -（70 + 10 * n * lg（d））
         * d为距离，单位：m，n为衰减因子：自由空间为2.0，农村1.8，市区3.3
         *
         *  d = 10 ^ （（abs（RSSI）- 70） / （10 * 2.0））
         */
        fun getDistanceByRssi(rssi: Int): Double {
            // Worked example: rssi -90 gives abs 90, exponent (90 - 70) / 20.0 = 1.0, distance
            // 10.0. An rssi of -70 gives 1.0, and -50 gives 0.1. abs means a positive reading of
            // 90 also yields 10.0.
            val rssiAbs = abs(rssi)
            // The divisor 10 * 2.0 is a Double, so the integer difference is promoted and
            // fractions survive: -75 gives exponent 0.25, about 1.78.
            val power = (rssiAbs - 70) / (10 * 2.0)
            return 10.0.pow(power)
        }

    }

    /**
     * 连接设备 监听普通回调
     */
    fun connect(device: BleDevice, callback: BleGattCallback?) {
        // 如果手机已连接该设备
        val connectState = BleManager.getInstance().getConnectState(device)
        CDLog.d("${device.name} connectState: $connectState")

        // Any state other than DISCONNECTED, such as connecting or connected, returns silently, so
        // the caller's callback is never invoked in that case. This also stops repeated scan hits
        // in autoConnect from opening a second connection.
        if (connectState != BluetoothProfile.STATE_DISCONNECTED) {
            return
        }

        // The wrapper forwards each event to the optional caller callback and then adds its own
        // side effects. A null callback therefore still gets notification setup and persistence.
        BleManager.getInstance().connect(device, object : BleGattCallback() {
            override fun onStartConnect() {
                CDLog.d("onStartConnect", TAG)
                callback?.onStartConnect()
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                CDLog.d("onConnectFail: " + bleDevice.name, TAG)
                callback?.onConnectFail(bleDevice, exception)
                // The event is built from the device passed to connect, so observers refresh for
                // the device that was requested.
                LiveEventBus.get(BleApplyType::class.java).post(BleApplyType.applyType(device))

            }

            // This parameter shadows the outer device, so the notify subscription and the saved
            // DeviceEntity use the device object reported by the library.
            override fun onConnectSuccess(device: BleDevice, gatt: BluetoothGatt, status: Int) {
                callback?.onConnectSuccess(device, gatt, status)
                CDLog.d("onConnectSuccess: " + device.name, TAG)
                startNotify(device, gatt)

                // 绑定缓存
                SPreferences.updateDevice(DeviceEntity(device.name, device.mac))
                // Persisting runs after startNotify has only requested the subscription, so the
                // device is saved whether or not notify later succeeds.
                SPreferences.updateConnectStatus()
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                callback?.onDisConnected(isActiveDisConnected, bleDevice, gatt, status)
                CDLog.d("onDisConnected: " + bleDevice.name, TAG)
                // Here device is the outer connect argument, not bleDevice, because this callback
                // does not shadow it.
                LiveEventBus.get(BleApplyType::class.java).post(BleApplyType.applyType(device))

                // Cleared on every disconnect event, so a value set by disconnect() applies only
                // until the next disconnection is reported.
                isSelfDisconnect = false
            }
        })
    }

    /**
     * 监听设备发送过来的数据
     */
    private fun startNotify(device: BleDevice, gatt: BluetoothGatt) {
        // 打印 service UUIDs
        for (service in gatt.services) {
            CDLog.d("service: " + service.uuid, TAG)
            // The loop only logs. UUID.toString is lowercase, which matches the lowercase
            // constant, and the loop stops after the first service whose first eight characters
            // match.
            if (service.uuid.toString().startsWith(SERVICE_UUID.substring(0, 8))) {
                service.characteristics.forEach {
                    CDLog.d("characteristic: " + it.uuid, TAG)
                }
                break
            }
        }

        BleManager.getInstance().notify(device, SERVICE_UUID, NOTIFY_UUID, object : BleNotifyCallback() {
            override fun onCharacteristicChanged(data: ByteArray) {
                // The local data shadows the raw bytes, so only the uppercase hex text is used
                // below.
                val data = HexUtil.formatHexString(data).uppercase()
                CDLog.d("onCharacteristicChanged: $data", TAG)

                // substringAfter keeps only the text after the first PREFIX, so a payload holding
                // the same digits is not cut, and returns the whole string when PREFIX is absent.
                // For example, "AA5054000312" gives "0312", so orderType is "03" and hexData is
                // "12". The hex is uppercased first, so BleOrder always receives uppercase digits.
                val result = data.substringAfter(PREFIX)
                // At least two hex characters are needed for the order type. A notification that
                // is exactly the header leaves "" and is dropped.
                if (result.length < 2) {
                    return
                }
                val orderType = result.substring(0, 2)
                // hexData may be empty: a remainder of "03" gives orderType "03" and hexData "".
                val hexData = result.substring(2, result.length)
                BleOrder.parseDeviceApplyResult(orderType, hexData)

            }

            override fun onNotifySuccess() {
                CDLog.d("onNotifySuccess", TAG)
                // 成功后通知更新UI
                LiveEventBus.get(BleApplyType::class.java).post(BleApplyType.applyType(device))


                // Navigation happens only when AppManager reports a current activity. HomeActivity
                // is started first, and then killAll is called with its class.
                AppManager.get().currentActivity?.run {
                    startActivity(Intent(this, HomeActivity::class.java))
                    AppManager.get().killAll(HomeActivity::class.java)
                }

            }

            // Failure is only logged. No BleApplyType is posted and no navigation happens.
            override fun onNotifyFailure(exception: BleException) {
                CDLog.d("onNotifyFailure: $exception", TAG)
            }
        })
    }

    /**
     * 开机/关机
     */
    fun onOffDevice(isOn: Boolean) {
        // With no connected device the method returns without writing and without telling the
        // caller. Every command method shares this guard and returns Unit.
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }

        val order = BleOrder.getOnOffOrder(isOn)
        CDLog.d("isON: $isOn order: ${HexUtil.formatHexString(order)}", TAG)
        // Only the first connected device is written to, even if the library holds several
        // connections.
        BleManager.getInstance().write(allConnectedDevice[0], SERVICE_UUID, NOTIFY_UUID, order, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                CDLog.d("onWriteSuccess: $current, $total, $justWrite", TAG)
            }

            override fun onWriteFailure(exception: BleException) {
                CDLog.d("onWriteSuccess: $exception", TAG)
            }
        })
    }

    /**
     * 查询设备开关状态
     */
    fun queryOnOffDevice() {
        // Same guard and target as onOffDevice. This method receives nothing back itself; any
        // answer has to arrive through the notification subscription made in startNotify.
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }

        val order = BleOrder.queryOnOffOrder
        CDLog.d("queryOnOffDevice: ${HexUtil.formatHexString(order)}", TAG)
        BleManager.getInstance().write(allConnectedDevice[0], SERVICE_UUID, NOTIFY_UUID, order, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                CDLog.d("onWriteSuccess: $current, $total, $justWrite", TAG)
            }

            override fun onWriteFailure(exception: BleException) {
                CDLog.d("onWriteSuccess: $exception", TAG)
            }
        })
    }

    /**
     * 查询设备当前状态
     */
    fun queryDeviceInfo() {
        // Same pattern as queryOnOffDevice, sending BleOrder.queryDeviceInfoOrder instead.
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }

        val order = BleOrder.queryDeviceInfoOrder
        CDLog.d("queryDeviceInfo: ${HexUtil.formatHexString(order)}", TAG)
        BleManager.getInstance().write(allConnectedDevice[0], SERVICE_UUID, NOTIFY_UUID, order, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                CDLog.d("onWriteSuccess: $current, $total, $justWrite", TAG)
            }

            override fun onWriteFailure(exception: BleException) {
                CDLog.d("onWriteSuccess: $exception", TAG)
            }
        })
    }

    /**
     * 获取设备状态
     */
    fun getDeviceInfo() {
        // Same pattern again, sending BleOrder.deviceInfoOrder.
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }

        val order = BleOrder.deviceInfoOrder
        CDLog.d("deviceInfoOrder: ${HexUtil.formatHexString(order)}", TAG)
        BleManager.getInstance().write(allConnectedDevice[0], SERVICE_UUID, NOTIFY_UUID, order, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                CDLog.d("onWriteSuccess: $current, $total, $justWrite", TAG)
            }

            override fun onWriteFailure(exception: BleException) {
                CDLog.d("onWriteSuccess: $exception", TAG)
            }
        })

    }

    /**
     * 设置定时
     * @param timingOn 分钟放在前两个字节还是后两个字节，另一半为 0xFFFF
     * @param minutes 定时分钟
     */
    fun setTiming(timingOn: Boolean, minutes: Int) {
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }

        // Minutes are stored low byte first in two bytes. For example, 90 becomes 5A 00 and 300
        // becomes 2C 01, placed in the first half when timingOn is true and in the second half
        // otherwise. Bits above 16 are masked off, so 65536 encodes as 00 00.
        val bytes: ByteArray = if (timingOn) {
            byteArrayOf(
                (minutes and 0xFF).toByte(),
                (minutes shr 8 and 0xFF).toByte() // 分钟
                , 0xFF.toByte(), 0xFF.toByte(),
            )
        } else {
            byteArrayOf(
                0xFF.toByte(), 0xFF.toByte(),
                (minutes and 0xFF).toByte(),
                (minutes shr 8 and 0xFF).toByte(),
            )
        }
        val order = BleOrder.getTimingOrder(bytes)
        CDLog.d("timingOrder: ${HexUtil.formatHexString(order)}", TAG)
        BleManager.getInstance().write(allConnectedDevice[0], SERVICE_UUID, NOTIFY_UUID, order, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                CDLog.d("onWriteSuccess: $current, $total, $justWrite", TAG)
            }

            override fun onWriteFailure(exception: BleException) {
                CDLog.d("onWriteSuccess: $exception", TAG)
            }
        })
    }
    fun cancelTiming() {
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }


        // All four bytes are 0xFF, which is the filler setTiming uses for the unused half, so both
        // halves carry no minutes.
        val bytes = byteArrayOf( 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
        val order = BleOrder.getTimingOrder(bytes)
        CDLog.d("cancelTiming: ${HexUtil.formatHexString(order)}", TAG)
        BleManager.getInstance().write(allConnectedDevice[0], SERVICE_UUID, NOTIFY_UUID, order, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                CDLog.d("onWriteSuccess: $current, $total, $justWrite", TAG)
            }

            override fun onWriteFailure(exception: BleException) {
                CDLog.d("onWriteSuccess: $exception", TAG)
            }
        })
    }

    /**
     * 获取、修改报警状态
     *      byte[x] 0 关闭 1 打开
     */
    fun getWarnStatus() {
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }

        val order = BleOrder.queryWarnStatusOrder
        CDLog.d("queryWarnStatusOrder: ${HexUtil.formatHexString(order)}", TAG)
        BleManager.getInstance().write(allConnectedDevice[0], SERVICE_UUID, NOTIFY_UUID, order, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                CDLog.d("onWriteSuccess: $current, $total, $justWrite", TAG)
            }

            override fun onWriteFailure(exception: BleException) {
                CDLog.d("onWriteSuccess: $exception", TAG)
            }
        })
    }
    /**
     * Writes six identical flag bytes, all 1 or all 0, so individual positions cannot be set
     * separately from here.
     */
    fun setWarnStatus(isOn: Boolean) {
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }

        val byteArray = if (isOn) {
            byteArrayOf(0x01, 0x01, 0x01, 0x01, 0x01, 0x01)
        } else {
            byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        }

        val order = BleOrder.getWarnStatusOrder(byteArray)
        CDLog.d("setWarnStatusOrder: ${HexUtil.formatHexString(order)}", TAG)
        BleManager.getInstance().write(allConnectedDevice[0], SERVICE_UUID, NOTIFY_UUID, order, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                CDLog.d("onWriteSuccess: $current, $total, $justWrite", TAG)
            }

            override fun onWriteFailure(exception: BleException) {
                CDLog.d("onWriteSuccess: $exception", TAG)
            }
        })
    }


    /**
     * 修改设备广播名称
     */
    fun modifyDeviceName(text: String) {
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }

        // The text is encoded as UTF-8, so a non-ASCII character takes more than one byte. For
        // example, "é" adds two.
        val byteArray = text.commonAsUtf8ToByteArray()
        val order = BleOrder.getTimingOrder(byteArray)
        CDLog.d("modifyDeviceName: ${HexUtil.formatHexString(order)}", TAG)
        // The raw UTF-8 bytes are written to the name service pair. The order built above appears
        // only in the log line.
        BleManager.getInstance().write(allConnectedDevice[0], SERVICE_NAME_UUID, NOTIFY_NAME_UUID, byteArray, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                CDLog.d("onWriteSuccess: $current, $total, $justWrite", TAG)
            }

            override fun onWriteFailure(exception: BleException) {
                CDLog.d("onWriteSuccess: $exception", TAG)
            }
        })
    }

    /**
     * 获取设备广播的 deviceName
     */
    fun getBluetoothName(result: BleReadResult) {
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        if (allConnectedDevice == null || allConnectedDevice.isEmpty()) {
            return
        }

        // On success the raw bytes go to result.onReadResult. On a failed read, or with no
        // connected device, result is never called, so callers must not wait on it.
        BleManager.getInstance().read(allConnectedDevice[0], SERVICE_NAME_UUID, NOTIFY_NAME_UUID, object : BleReadCallback() {
            override fun onReadSuccess(data: ByteArray) {
                CDLog.d("onReadSuccess: ${data.commonToUtf8String()}", TAG)
                result.onReadResult(data)
            }

            override fun onReadFailure(exception: BleException?) {
                CDLog.d("onReadFailure: $exception", TAG)
            }
        })
    }

    /**
     * 是否主动断开连接
     */
    private var isSelfDisconnect = false

    /**
     * 断开所有蓝牙连接
     * @param isSelf 是否主动断开
     */
    fun disconnect(isSelf: Boolean = true) {
        // The flag is set before disconnectAllDevice, so it already holds the caller's value when
        // the disconnect callbacks run.
        isSelfDisconnect = isSelf
        BleManager.getInstance().disconnectAllDevice()
    }


    /////////////////////////////////////////////////////////// Auto connect

    /**
     * 根据 设备mac 自动连接，不管信号动态范围
     */
    fun autoConnect(deviceEntity: DeviceEntity) {

        // The scan rule must be installed before scan(). It limits the scan to the given MAC and
        // stops it after 3000 ms.
        BleManager.getInstance().initScanRule(getScanConfig(deviceEntity.mac))

        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
            }

            override fun onScanning(device: BleDevice) {
                // 信号强度
                val rssi = device.rssi
                // 解析 device 属性
                val bleData = BleScanRecord.parseFromBytes(device.scanRecord)

                // connect is given a null callback, so only its built-in effects follow: notify
                // setup, persistence and LiveEventBus events.
                if (bleData.specificData == SPECIFIC_DATA) {
                    // 自动连接
                    connect(device, null)
                }

                // The distance is computed only for the log line below and does not affect the
                // connect decision.
                val distance = getDistanceByRssi(rssi)
                CDLog.d(HexUtil.formatHexString(device.scanRecord))
                CDLog.d("设备：${bleData.deviceName}, 信号：${bleData.txPowerLevel} - $rssi, 距离：$distance,  自定义数据：${bleData.specificData}")
            }

            // Nothing happens at timeout. If no matching result arrived within the scan window, no
            // connection is attempted and no event is posted.
            override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
            }
        })

    }


    /**
     * 获取配置
     */
    private fun getScanConfig(mac: String?): BleScanRuleConfig {
        // setAutoConnect(false) asks for a direct connection attempt rather than background
        // autoconnect, and the timeout is in milliseconds.
        val builder = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setDeviceMac(mac)
            .setScanTimeOut(3000)

        return builder.build()
    }


    /**
     * 判断是否是绑定设备
     */
    fun isBindDevice(device: BleDevice): Boolean {
        // Runs a linear search over the saved devices with an exact, case-sensitive string
        // comparison of MAC addresses. The isEmpty check only returns early for an empty list.
        val devices = SPreferences.getDevices()
        if (devices.isEmpty()) {
            return false
        }

        devices.forEach {
            if (it.mac == device.mac) {
                return true
            }
        }

        return false
    }

    /**
     * Overload for a raw MAC string, with the same exact comparison as the BleDevice version.
     */
    fun isBindDevice(mac: String): Boolean {
        val devices = SPreferences.getDevices()
        if (devices.isEmpty()) {
            return false
        }

        devices.forEach {
            if (it.mac == mac) {
                return true
            }
        }

        return false
    }




}
