package com.jalrovo.core.viewmodel

/**
 * @description : 成功状态
 */
object SuccessState : StateEvent()
