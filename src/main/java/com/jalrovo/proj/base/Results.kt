/*
 * Carries either a value or a StateEvent error; Failure is typed with Nothing, so it fits a
 * Results of any type.
 */
package com.jalrovo.proj.base

import com.jalrovo.core.viewmodel.StateEvent

sealed class Results<out T> {
    data class Success<out T>(val data: T) : Results<T>()
    data class Failure(val error: StateEvent) : Results<Nothing>()

    companion object {
        fun <T> success(result: T): Results<T> = Success(result)
        fun <T> failure(error: StateEvent): Results<T> = Failure(error)
    }
}
