/*
 * Snapshot of the inverter's live readings, with derived display values and a mapping from warning
 * codes 1–5 to string and icon resources. The temperature text switches to Fahrenheit when the
 * isTempF preference is set.
 */
package com.jalrovo.proj.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.jalrovo.proj.R
import com.jalrovo.proj.utils.DateUtils
import kotlin.math.roundToInt

data class DeviceStatus(
        // 运行状态 1 为短路，2 为过载，3 为过温，4 为过压，5 为欠压
        val status: Int,
        // 当前功率 (单位为瓦)
        val curPower: Int,
        // 当前温度 (单位为摄氏度正负有效)
        val curTemp: Int,
        // 当前输出电压 (单位为伏)
        val curOutVoltage: Int,
        // 当前输入电压 (单位为伏)
        val curInVoltage: Float,
        // 运行时间
        val runTime: Long
) {
    val runTimeText: String get() = DateUtils.formatTime(runTime)
    /**
     * Codes 0 through 5 count as blue mode; 0xFD and 0xFE are the only codes isNotBlueMode
     * accepts.
     */
    val isOnBlueMode get() = status in 0..5
    fun isNotBlueMode() = status == 0xFD || status == 0xFE
    /**
     * Converts Celsius to Fahrenheit and truncates toward zero: 25 gives 77, and -3 gives 26.6,
     * which becomes 26.
     */
    val curTempText get() = if (SPreferences.isTempF) (curTemp * 1.8 + 32).toInt().toString() else curTemp.toString()
    /**
     * Maps 9.5V to 0 and 13V to 100 linearly without clamping, so 14V gives 129.
     */
    val battery get() = ((curInVoltage - 9.5) / 3.5 * 100).roundToInt()
    val isWarnStatus get() = status in 1..5
    /**
     * Returns 0 for any status outside 1..5, the same cases where isWarnStatus is false.
     */
    @StringRes
    fun getWarnTitle() = when (status) {
        1 -> R.string.warn_short_circuit
        2 -> R.string.warn_over_load
        3 -> R.string.warn_over_temp
        4 -> R.string.warn_over_volt
        5 -> R.string.warn_low_volt
        else -> 0
    }

    @DrawableRes
    fun getWarnIcon() = when (status) {
        1 -> R.mipmap.ic_short_circuit
        2 -> R.mipmap.ic_over_load
        3 -> R.mipmap.ic_warn_temp
        4 -> R.mipmap.ic_over_volt
        5 -> R.mipmap.ic_low_volt
        else -> 0
    }
}
