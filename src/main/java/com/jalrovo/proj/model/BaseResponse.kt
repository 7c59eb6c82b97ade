/*
 * Wraps any payload with a status code and message; zero means success.
 */
package com.jalrovo.proj.model

data class BaseResponse<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T
) {
    val isSuccess: Boolean
        get() = code == 0
}
