/*
 * Fetches bound devices from DeviceRepository through processResponse. On Failure it also posts
 * the error to mStateLiveData, then returns the result unchanged.
 */
package com.jalrovo.proj.viewmodel

import com.jalrovo.core.viewmodel.BaseViewModel
import com.jalrovo.proj.base.Results
import com.jalrovo.proj.http.processResponse
import com.jalrovo.proj.repository.DeviceRepository

class DeviceManageViewModel(private val repository: DeviceRepository): BaseViewModel() {

    fun getBindDevices() = emit {
        val result = processResponse(repository.getBindDevice())
        if (result is Results.Failure) {
            mStateLiveData.value = result.error
        }
        result
    }
}
