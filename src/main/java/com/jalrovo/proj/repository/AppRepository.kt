/*
 * Repository that pairs the app's remote and local sources; checkVersion calls only the remote
 * source, so the local one plays no part in it.
 */
package com.jalrovo.proj.repository

import com.jalrovo.core.base.repository.BaseRepositoryBoth
import com.jalrovo.proj.model.VersionEntity

class AppRepository(
    remoteDataSource: AppRemoteDataSource,
    localDataSource: AppLocalDataSource
) : BaseRepositoryBoth<AppRemoteDataSource, AppLocalDataSource>(remoteDataSource, localDataSource) {
    suspend fun checkVersion(): VersionEntity = remoteDataSource.checkVersion()
}
