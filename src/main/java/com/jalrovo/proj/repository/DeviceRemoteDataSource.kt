/*
 * Remote source for bound devices: getBindDevice suspends on ApiDeviceService and returns its
 * wrapped device list as is.
 */
package com.jalrovo.proj.repository

import com.jalrovo.core.base.repository.IRemoteDataSource
import com.jalrovo.proj.http.service.ApiDeviceService
import com.jalrovo.proj.model.BaseResponse
import com.jalrovo.proj.model.DeviceEntity

class DeviceRemoteDataSource(private val deviceService: ApiDeviceService) : IRemoteDataSource {
    suspend fun getBindDevice(): BaseResponse<List<DeviceEntity>> = deviceService.getBindDevice()
}
