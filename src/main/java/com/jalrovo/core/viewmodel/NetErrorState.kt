package com.jalrovo.core.viewmodel

/**
 * @description : 网络错误
 */
class NetErrorState(val code: Int = -1, val message: String = "") : StateEvent()
