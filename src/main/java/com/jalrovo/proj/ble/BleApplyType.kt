/*
 * Wraps any payload so it can be posted on LiveEventBus.
 */
package com.jalrovo.proj.ble

import com.jeremyliao.liveeventbus.core.LiveEvent

data class BleApplyType<T>(val data:T):LiveEvent {
    companion object{
        inline fun <T> applyType(result: T): BleApplyType<T> = BleApplyType(data =result)
    }
}
