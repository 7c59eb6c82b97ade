/*
 * Turns network responses into Results. The first overload maps a BaseResponse to success with its
 * data, or to failure with an ErrorState carrying its code and message. The second wraps any value
 * as success.
 */
package com.jalrovo.proj.http

import com.jalrovo.core.viewmodel.ErrorState
import com.jalrovo.core.viewmodel.NetErrorState
import com.jalrovo.proj.base.Results
import com.jalrovo.proj.model.BaseResponse

fun <T> processResponse(response: BaseResponse<T>): Results<T> {
    return try {
        val code = response.code
        val msg = response.msg
        if (response.isSuccess) {
            Results.success(response.data)
        } else {
            Results.failure(ErrorState(code, msg))
        }
    } catch (e: Exception) {
        // Any exception thrown while reading the response becomes a generic NetErrorState.
        Results.failure(NetErrorState())
    }
}

fun <T> processResponse(response: T): Results<T> {
    return try {
        Results.success(response)
    } catch (e: Exception) {
        Results.failure(NetErrorState())
    }
}
