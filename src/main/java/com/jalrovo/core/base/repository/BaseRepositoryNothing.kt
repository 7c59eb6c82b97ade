/*
 * Base repository type that holds no data source at all.
 */
package com.jalrovo.core.base.repository

open class BaseRepositoryNothing : IRepository
