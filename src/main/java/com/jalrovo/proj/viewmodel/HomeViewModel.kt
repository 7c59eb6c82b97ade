/*
 * Holds three boolean LiveData flags, each starting false, plus a version check that passes the
 * AppRepository response through processResponse.
 */
package com.jalrovo.proj.viewmodel

import androidx.lifecycle.MutableLiveData
import com.jalrovo.core.viewmodel.BaseViewModel
import com.jalrovo.proj.http.processResponse
import com.jalrovo.proj.repository.AppRepository

class HomeViewModel(private val repository: AppRepository): BaseViewModel() {

    /**
     * Declared var, so the LiveData object itself can be replaced; observers of the old object
     * would not follow.
     */
    var isConnected = MutableLiveData(false)
    var isWarnStatus = MutableLiveData(false)
    var isDeviceOn = MutableLiveData(false)

    /**
     * 检查App版本
     */
    fun checkVersion() = emit {
        processResponse(repository.checkVersion())
    }

}
