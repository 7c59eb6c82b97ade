/*
 * Remote source for the version check: checkVersion suspends on ApiService.checkVersion and
 * returns its VersionEntity as is.
 */
package com.jalrovo.proj.repository

import com.jalrovo.core.base.repository.IRemoteDataSource
import com.jalrovo.proj.http.service.ApiService
import com.jalrovo.proj.model.VersionEntity

class AppRemoteDataSource(private val apiService: ApiService) : IRemoteDataSource {
    suspend fun checkVersion(): VersionEntity = apiService.checkVersion()
}
