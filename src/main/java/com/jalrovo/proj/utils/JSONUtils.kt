/*
 * One shared Gson; fromJson takes a TypeToken so generic type arguments survive parsing.
 */
package com.jalrovo.proj.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object JSONUtils {
    private val gson = Gson()

    fun toJson(obj: Any): String = gson.toJson(obj)

    fun <T> fromJson(json: String, typeToken: TypeToken<T>): T? = gson.fromJson(json, typeToken.type)
}
