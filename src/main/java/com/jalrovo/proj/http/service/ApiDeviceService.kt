/*
 * Retrofit service with a suspend call that fetches the bound devices as a BaseResponse list.
 */
package com.jalrovo.proj.http.service

import com.jalrovo.proj.model.BaseResponse
import com.jalrovo.proj.model.DeviceEntity
import retrofit2.http.GET

interface ApiDeviceService {

    /**
     * 获取设备
     */
    @GET("devices")
    suspend fun getBindDevice(): BaseResponse<List<DeviceEntity>>

}
