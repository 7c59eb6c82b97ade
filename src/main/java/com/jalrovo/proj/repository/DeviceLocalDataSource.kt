/*
 * Empty local data source for the device repository, with no members.
 */
package com.jalrovo.proj.repository

import com.jalrovo.core.base.repository.ILocalDataSource

class DeviceLocalDataSource : ILocalDataSource
