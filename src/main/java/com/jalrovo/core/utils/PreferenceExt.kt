package com.jalrovo.core.utils

import android.content.SharedPreferences
import kotlin.properties.ReadOnlyProperty

/**
 * Delegates that read the key on every access, so writes made through edit() show at once.
 */
fun SharedPreferences.string(key: String, defValue: String = ""): ReadOnlyProperty<Any?, String> =
    ReadOnlyProperty { _, _ -> getString(key, defValue) ?: defValue }

fun SharedPreferences.boolean(key: String, defValue: Boolean): ReadOnlyProperty<Any?, Boolean> =
    ReadOnlyProperty { _, _ -> getBoolean(key, defValue) }
