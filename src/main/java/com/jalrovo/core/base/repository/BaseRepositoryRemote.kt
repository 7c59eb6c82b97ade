/*
 * Base repository holding only a remote data source, fixed at construction.
 */
package com.jalrovo.core.base.repository

open class BaseRepositoryRemote<T>(val remoteDataSource: T) : IRepository where T : IRemoteDataSource
