/*
 * Carries six device warning flags; each check tests one flag, and isWarnEnable tests all of them
 * together.
 */
package com.jalrovo.proj.model

data class WarnStatus(
    val lowWarn: Int, // 欠压警告
    val lowOff: Int, // 欠压关机
    val highWarn: Int, // 过压警告
    val highTempWarn: Int, // 高温警告
    val overloadWarn: Int, // 过载警告
    val shortWarn: Int // 短路警告
){
    /**
     * Only exactly 1 counts as enabled, so 0, 2 or any other value reads as off.
     */
    fun isLowWarnEnable() : Boolean{
        return lowWarn == 1
    }
    fun isLowOffEnable() :Boolean{
        return lowOff == 1
    }
    fun isHighWarnEnable() : Boolean{
        return highWarn == 1
    }

    fun isHighTempWarnEnable() :Boolean{
        return highTempWarn == 1
    }

    fun isOverloadWarnEnable() :Boolean{
        return  overloadWarn == 1
    }

    fun isShortWarnEnable() :Boolean{
        return shortWarn == 1
    }

    // 只要有一个警告开启即为true
    val isWarnEnable :Boolean get() {
        // For example, all zeros except shortWarn = 1 gives true.
        return (lowWarn == 1|| lowOff == 1||highWarn == 1||highTempWarn == 1||overloadWarn == 1||shortWarn == 1)
    }
}
