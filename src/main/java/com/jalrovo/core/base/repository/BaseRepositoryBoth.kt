/*
 * Base repository holding both a remote and a local data source.
 */
package com.jalrovo.core.base.repository

open class BaseRepositoryBoth<T, R> (
val remoteDataSource: T,
val localDataSource: R
):IRepository where T: IRemoteDataSource, R: ILocalDataSource
