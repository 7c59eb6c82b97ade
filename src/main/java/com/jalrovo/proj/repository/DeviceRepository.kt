/*
 * Repository that pairs the device sources; getBindDevice goes only to the remote source and
 * returns the BaseResponse without unwrapping it or checking for errors.
 */
package com.jalrovo.proj.repository

import com.jalrovo.core.base.repository.BaseRepositoryBoth
import com.jalrovo.proj.model.BaseResponse
import com.jalrovo.proj.model.DeviceEntity

class DeviceRepository(
    remoteDataSource: DeviceRemoteDataSource,
    localDataSource: DeviceLocalDataSource
) : BaseRepositoryBoth<DeviceRemoteDataSource, DeviceLocalDataSource>(remoteDataSource, localDataSource) {
    suspend fun getBindDevice(): BaseResponse<List<DeviceEntity>> = remoteDataSource.getBindDevice()
}
