/*
 * Holds the outcome of a device setting command: a type code, and a result where zero means
 * success.
 */
package com.jalrovo.proj.model

data class DeviceSetResult(val type: String, val result: Int) {
    val isSuccess get() = result == 0
    val message: String
        get() {
            // Every branch, else included, yields the same Success or Fail text, so the type code
            // never changes the message.
            return when (type) {
                "02" -> if (isSuccess) "Success" else "Fail"
                "04" -> if (isSuccess) "Success" else "Fail"
                "05" -> if (isSuccess) "Success" else "Fail"
                "07" -> if (isSuccess) "Success" else "Fail"
                "0A" -> if (isSuccess) "Success" else "Fail"
                "0B" -> if (isSuccess) "Success" else "Fail"
                else -> if (isSuccess) "Success" else "Fail"
            }
        }
}
