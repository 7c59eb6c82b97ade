package com.jalrovo.core.ext

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner

/**
 * Runs block with each value liveData emits while owner is at least started.
 */
fun <T> observe(owner: LifecycleOwner, liveData: LiveData<T>, block: (T) -> Unit) {
    liveData.observe(owner) { block(it) }
}

@JvmName("observeOn")
fun <T> LifecycleOwner.observe(liveData: LiveData<T>, block: (T) -> Unit) {
    liveData.observe(this) { block(it) }
}
