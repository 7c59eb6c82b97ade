package com.jalrovo.core.base.repository

/**
 * 主要的作用是来自远程数据源获取数据，如网络请求数据
 */
interface IRemoteDataSource
