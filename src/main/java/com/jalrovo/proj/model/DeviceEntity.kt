/*
 * Device identified by its MAC address: equality and hash use only mac, so renamed entries still
 * match.
 */
package com.jalrovo.proj.model

data class DeviceEntity(
    var name: String,
    val mac: String
) {
    override fun equals(other: Any?): Boolean {
        // 只通过 mac 地址判断是否相等，忽略名称不同
        return if (other is DeviceEntity) {
            mac == other.mac
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return mac.hashCode()
    }
}
