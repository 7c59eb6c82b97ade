package com.jalrovo.core.utils

/**
 * Companion base for singletons that need one argument: the first getInstance creates the
 * instance with creator, later calls return it and ignore their argument.
 */
open class SingletonHolderSingleArg<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator!!(arg).also {
            instance = it
            creator = null
        }
    }
}
