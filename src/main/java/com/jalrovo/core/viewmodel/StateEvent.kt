package com.jalrovo.core.viewmodel

/**
 * @description : 状态事件
 */
sealed class StateEvent
