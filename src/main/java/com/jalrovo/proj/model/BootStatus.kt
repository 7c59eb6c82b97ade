/*
 * Holds the device's power-on and power-off times, where -1 or 0 means unset.
 */
package com.jalrovo.proj.model

data class BootStatus(
    // 开机时间
    val onTime: Int,
    // 关机时间
    val offTime: Int
) {
    val isOnTimeSet get() = onTime != -1 && onTime != 0
    val isOffTimeSet get() = offTime != -1 && offTime != 0
}
