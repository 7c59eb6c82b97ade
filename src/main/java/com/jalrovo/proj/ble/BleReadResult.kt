/*
 * Callback that receives the raw bytes of a BLE read.
 */
package com.jalrovo.proj.ble

interface BleReadResult {

    fun onReadResult(byteArray:ByteArray)

}
