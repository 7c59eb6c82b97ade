package com.jalrovo.core.viewmodel

/**
 * @description : 加载状态
 */
object LoadState : StateEvent()
