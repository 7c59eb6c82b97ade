/*
 * Base repository holding only a local data source, fixed at construction.
 */
package com.jalrovo.core.base.repository

open class BaseRepositoryLocal<T> (
val localDataSource: T
):IRepository where T : ILocalDataSource
