/*
 * Exposes only a version check, returning the AppRepository response through processResponse;
 * unlike DeviceManageViewModel, it posts no failure to mStateLiveData.
 */
package com.jalrovo.proj.viewmodel

import com.jalrovo.core.viewmodel.BaseViewModel
import com.jalrovo.proj.http.processResponse
import com.jalrovo.proj.repository.AppRepository

class MainViewModel(private val repository: AppRepository): BaseViewModel() {

    /**
     * 检查App版本
     */
    fun checkVersion() = emit {
        processResponse(repository.checkVersion())
    }
}
