package com.jalrovo.proj.model

import com.clj.fastble.utils.HexUtil

/**
 * The parts of a raw BLE advertisement the app reads, taken from its AD structures: local name
 * (0x08/0x09), tx power level (0x0A) and manufacturer-specific data (0xFF) as lowercase hex.
 */
class BleScanRecord private constructor(
    val deviceName: String?,
    val txPowerLevel: Int,
    val specificData: String?
) {
    companion object {
        private const val TYPE_SHORT_NAME = 0x08
        private const val TYPE_COMPLETE_NAME = 0x09
        private const val TYPE_TX_POWER = 0x0A
        private const val TYPE_MANUFACTURER_DATA = 0xFF

        /**
         * Reads each length-type-data structure until a zero length or the end; a structure that
         * runs past the end stops the parse.
         */
        fun parseFromBytes(scanRecord: ByteArray?): BleScanRecord {
            var deviceName: String? = null
            var txPowerLevel = Int.MIN_VALUE
            var specificData: String? = null
            val bytes = scanRecord ?: ByteArray(0)
            var i = 0
            while (i < bytes.size) {
                val len = bytes[i].toInt() and 0xFF
                if (len == 0 || i + len >= bytes.size) break
                val type = bytes[i + 1].toInt() and 0xFF
                val data = bytes.copyOfRange(i + 2, i + 1 + len)
                when (type) {
                    TYPE_SHORT_NAME, TYPE_COMPLETE_NAME -> deviceName = String(data, Charsets.UTF_8)
                    TYPE_TX_POWER -> if (data.isNotEmpty()) txPowerLevel = data[0].toInt()
                    TYPE_MANUFACTURER_DATA -> specificData = HexUtil.formatHexString(data)
                }
                i += len + 1
            }
            return BleScanRecord(deviceName, txPowerLevel, specificData)
        }
    }
}
