package com.jalrovo.proj.manager

import android.app.Activity

/**
 * Keeps the live activities, fed by ActivityLifecycle, and the one currently resumed.
 */
class AppManager private constructor() {

    private val activities = mutableListOf<Activity>()

    private var current: Activity? = null

    val currentActivity: Activity?
        get() = current

    fun setCurrentActivity(activity: Activity?) {
        current = activity
    }

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /**
     * Finishes every activity whose class is not one of except.
     */
    fun killAll(vararg except: Class<*>) {
        activities.toList().forEach {
            if (it.javaClass !in except) it.finish()
        }
    }

    /**
     * Finishes every activity of exactly this class.
     */
    fun killActivity(cls: Class<*>) {
        activities.toList().forEach {
            if (it.javaClass == cls) it.finish()
        }
    }

    /**
     * Closes the app by finishing all its activities.
     */
    fun appExit() {
        killAll()
    }

    companion object {
        private val instance by lazy { AppManager() }

        @JvmStatic
        fun get(): AppManager = instance
    }
}
