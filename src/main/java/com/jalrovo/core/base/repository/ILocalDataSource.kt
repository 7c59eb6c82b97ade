package com.jalrovo.core.base.repository

/**
 * 主要来自类似数据库或文件的本地数据源中加载数据了
 */
interface ILocalDataSource
