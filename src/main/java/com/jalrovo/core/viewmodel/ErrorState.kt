package com.jalrovo.core.viewmodel

/**
 * @description : 服务器错误
 */
class ErrorState(val code: Int = -1, val message: String = "") : StateEvent()
