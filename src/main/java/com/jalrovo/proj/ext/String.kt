/*
 * Reverses a hex string by two-character byte pairs, so "A1B2C3" becomes "C3B2A1".
 */
package com.jalrovo.proj.ext

/**
 * 十六进制 逆序
 */
fun String.hexReversed(): String {
    val builder = StringBuilder()
    // With an odd length the first character is dropped: for "ABC" only i=3 runs, giving "BC".
    for (i in this.length downTo 2 step 2) {
        builder.append(this.substring(i - 2, i))
    }
    return builder.toString()
}
