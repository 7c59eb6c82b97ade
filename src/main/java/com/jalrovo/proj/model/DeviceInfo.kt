/*
 * Holds an inverter's configuration and turns its raw numbers into display strings with units.
 */
package com.jalrovo.proj.model

data class DeviceInfo(
        // 逆变器类型 0 表示修正波 1 表示纯正弦波
        val type: Int,
        // 额定功率 单位瓦
        val ratedPower: Int,
        // 输出电压设置 单位伏
        val outputVoltage: Int,
        // 频率设置 单位赫兹
        val outputFrequency: Int,
        // 额定输入电压
        val ratedInVoltage: Float,
        // 低压警告电压
        val warnLowVoltage: Int,
        // 低压关机电压
        val offLowVoltage: Int,
        // 低压恢复电压
        val onLowVoltage: Int,
        // 高压关机电压
        val offHighVoltage: Int,
        // 高压恢复电压
        val onHighVoltage: Int,
        // 版本号
        val version: String
) {
    /**
     * Only type 0 maps to modified sine; any other value reads as pure sine.
     */
    val waveForm get() = if (type == 0) "Modified Sine Wave" else "Pure Sine Wave"
    val ratedPowerText get() = "${ratedPower}W"
    val outputVoltageText get() = "${outputVoltage}V AC"
    /**
     * Formats with one decimal in the default locale, e.g. 12.0 gives "12.0V DC", or "12,0V DC"
     * where commas separate decimals.
     */
    val inputVoltage get() = "%.1fV DC".format(ratedInVoltage)
    val frequency get() = "${outputFrequency}Hz"
}
