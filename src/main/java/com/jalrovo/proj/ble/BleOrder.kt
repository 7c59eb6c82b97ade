/*
 * Builds command frames for the device and parses its hex-string replies into model objects. Every
 * outgoing command, whether a property getter or a function, goes through geneCheckByte, so each
 * access yields a fresh frame with its own checksum. Replies enter parseDeviceApplyResult with a
 * type code and a hex payload. Each known type is decoded by fixed character offsets, and the
 * result is posted, wrapped in BleApplyType, to the LiveEventBus channel keyed by BleApplyType.
 * The only shared state is the constant prefix and end bytes.
 */
package com.jalrovo.proj.ble

import com.jeremyliao.liveeventbus.LiveEventBus
import com.jalrovo.core.utils.CDLog
import com.jalrovo.proj.ble.BleApplyType.Companion.applyType
import com.jalrovo.proj.ext.hexReversed
import com.jalrovo.proj.model.BootStatus
import com.jalrovo.proj.model.DeviceInfo
import com.jalrovo.proj.model.DeviceSetResult
import com.jalrovo.proj.model.DeviceStatus
import com.jalrovo.proj.model.WarnStatus
import kotlin.experimental.xor

class BleOrder {

    companion object {
        /**
         * Every frame starts with these three bytes and ends with endFixByte; the prefix is part
         * of the checksum, the end byte is not.
         */
        private val prefixByte = byteArrayOf(0x50, 0x54, 0x00)
        private val endFixByte = 0x0E.toByte()

        //下发指令
        val deviceInfoOrder: ByteArray get() = geneCheckByte(0x81.toByte())
        val queryWarnStatusOrder: ByteArray get() = geneCheckByte(0x88.toByte())
        val queryOnOffOrder: ByteArray get() = geneCheckByte(0x86.toByte())
        val queryDeviceInfoOrder: ByteArray get() = geneCheckByte(0x83.toByte())
        fun getWarnStatusOrder(data: ByteArray): ByteArray = geneCheckByte(0x87.toByte(), data)
        fun getOnOffOrder(isOn: Boolean): ByteArray = geneCheckByte(
            if (isOn) {
                0x8A.toByte()
            } else {
                0x8B.toByte()
            }
        )

        fun getTimingOrder(data: ByteArray): ByteArray = geneCheckByte(0x85.toByte(),data)

        // Frame: prefix, type, two length bytes, data, XOR checksum of all previous bytes, end byte
        private fun geneCheckByte(type: Byte, data: ByteArray = ByteArray(0)): ByteArray {
            val bytesList = ArrayList<Byte>()
            var xor = 0x00.toByte()
            prefixByte.forEach {
                xor = xor.xor(it)
                bytesList.add(it)
            }
            xor = xor.xor(type)
            bytesList.add(type)
            // The length follows the type as two bytes, low byte first, and counts only the data
            // bytes.
            val len = data.size and 0xff
            xor = xor.xor(len.toByte())
            bytesList.add(len.toByte())
            xor = xor.xor(((len shr 8).toByte()))
            bytesList.add(((len shr 8).toByte()))
            data.forEach {
                xor = xor.xor(it)
                bytesList.add(it)
            }
            // The checksum covers the prefix, type, length and data; the end byte is appended
            // after it.
            bytesList.add(xor)
            bytesList.add(endFixByte)
            return bytesList.toByteArray()
        }

        /**
         * The result string is hex text: its first four characters are the length field and the
         * rest is the payload. Strings shorter than four characters are ignored. Otherwise each
         * case assumes the payload is at least as long as the offsets it reads, since substring
         * throws on shorter input. Unknown types post nothing.
         */
        fun parseDeviceApplyResult(type:String,result: String) {
            if (result.length<4){
                return
            }
            // The length is only logged; parsing below uses fixed offsets, not this value.
            val len = result.substring(0, 4).hexReversed().toInt(16)
            val hexStr =result.substring(4)
            CDLog.d("设备回复 类型：$type 长度：$len 数据：$hexStr", "BlePowerManager")
            when(type){
                "01"->{
                    val inverterType = hexStr.substring(0, 2).toInt(16)
                    val ratedPower = hexStr.substring(2,6).hexReversed().toInt(16)
                    val outputVoltage =hexStr.substring(6,10).hexReversed().toInt(16)
                    val outputFrequency = hexStr.substring(10,12).toInt(16)
                    // Voltages arrive in tenths. A raw 2000 gives 200.0 here as a float, while the
                    // thresholds below use integer division, so a raw 125 becomes 12.
                    val ratedInVoltage = hexStr.substring(12, 16).hexReversed().toInt(16) / 10F
                    val warnLowVoltage = hexStr.substring(16, 20).hexReversed().toInt(16) / 10
                    val offLowVoltage = hexStr.substring(20, 24).hexReversed().toInt(16) / 10
                    val onLowVoltage = hexStr.substring(24, 28).hexReversed().toInt(16) / 10
                    val offHighVoltage =hexStr.substring(28, 32).hexReversed().toInt(16) / 10
                    val onHighVoltage =hexStr.substring(32, 36).hexReversed().toInt(16) / 10
                    val engineeringVersionNum = hexStr.substring(36,38).toInt(16)
                    val softWareVersionNum = hexStr.substring(38,40).toInt(16)
                    // Two single-byte numbers are joined with a dot, so bytes 1 and 3 give "1.3".
                    val version = "${engineeringVersionNum}.${softWareVersionNum}"
                    val info = DeviceInfo(
                        inverterType, ratedPower, outputVoltage, outputFrequency, ratedInVoltage, warnLowVoltage,
                        offLowVoltage, onLowVoltage, offHighVoltage,
                        onHighVoltage, version
                    )
                    LiveEventBus.get(BleApplyType::class.java).post(applyType(info))
                }
                "02"->{
                    // Acknowledgement types post a DeviceSetResult holding the type code and the
                    // first payload byte as an int.
                    LiveEventBus.get(BleApplyType::class.java).post(applyType(DeviceSetResult("02",hexStr.substring(0,2).toInt(16))))
                }
                "03"->{
                    val status = hexStr.substring(0,2).toInt(16)
                    val curPower = hexStr.substring(2,6).hexReversed().toInt(16)
                    val curTemp =hexStr.substring(6,8).toInt(16)
                    val curInVoltage = hexStr.substring(8,12).hexReversed().toInt(16) / 10F
                    val curOutVoltage = hexStr.substring(12, 16).hexReversed().toInt(16)
                    // Run time spans three bytes, six hex characters, and is read as a Long.
                    val runTime = hexStr.substring(16, 22).hexReversed().toLong(16)
                    LiveEventBus.get(BleApplyType::class.java).post(applyType(DeviceStatus(status, curPower, curTemp, curOutVoltage, curInVoltage, runTime)))
                }
                "04"->{
                    LiveEventBus.get(BleApplyType::class.java).post(applyType(DeviceSetResult("04",hexStr.substring(0,2).toInt(16))))
                }
                "05"->{
                    LiveEventBus.get(BleApplyType::class.java).post(applyType(DeviceSetResult("05",hexStr.substring(0,2).toInt(16))))
                }
                "06"->{
                    val onTime = hexStr.substring(0,4).hexReversed()
                    val offTime = hexStr.substring(4,8).hexReversed()
                    // An all-F time field is mapped to -1 instead of being parsed, so 0xFFFF never
                    // reaches BootStatus as a time.
                    LiveEventBus.get(BleApplyType::class.java).post(
                        applyType(BootStatus(
                        if (onTime != "FFFF") onTime.toInt(16) else -1,
                            if (offTime != "FFFF") offTime.toInt(16) else -1))
                    )
                }
                "07"->{
                    LiveEventBus.get(BleApplyType::class.java).post(applyType(DeviceSetResult("07",hexStr.substring(0,2).toInt(16))))
                }
                "08"->{
                    // Each warning flag is one byte, taken from consecutive two-character slices
                    // in the order the WarnStatus constructor takes them.
                    val lowWarn = hexStr.substring(0,2).toInt(16)
                    val lowOff = hexStr.substring(2,4).toInt(16)
                    val highWarn = hexStr.substring(4,6).toInt(16)
                    val highTempWarn = hexStr.substring(6,8).toInt(16)
                    val overloadWarn = hexStr.substring(8, 10).toInt(16)
                    val shortWarn = hexStr.substring(10, 12).toInt(16)
                    LiveEventBus.get(BleApplyType::class.java).post(applyType(WarnStatus(lowWarn, lowOff, highWarn, highTempWarn, overloadWarn, shortWarn)))
                }
                "0A"->{
                    LiveEventBus.get(BleApplyType::class.java).post(
                        applyType(
                            DeviceSetResult(
                                "0A",
                                hexStr.substring(0, 2).toInt(16)
                            )
                        )
                    )
                }
                "0B"->{
                    LiveEventBus.get(BleApplyType::class.java).post(
                            applyType(
                            DeviceSetResult(
                                "0B",
                                hexStr.substring(0, 2).toInt(16)
                            ))
                    )
                }
            }
        }

    }
}
