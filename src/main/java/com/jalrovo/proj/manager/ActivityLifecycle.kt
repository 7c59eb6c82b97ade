/*
 * Mirrors the app's activities into the AppManager singleton. Each created activity is added and
 * each destroyed one is removed. The resumed activity becomes current and is cleared when it
 * stops.
 */
package com.jalrovo.proj.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityLifecycle : Application.ActivityLifecycleCallbacks {
    var mAppManager: AppManager

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        mAppManager.addActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        mAppManager.setCurrentActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        // Identity check: when activity A opens B, B resumes before A stops, so clearing
        // unconditionally would wipe B.
        if (mAppManager.currentActivity === activity) {
            mAppManager.setCurrentActivity(null)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        mAppManager.removeActivity(activity)
    }

    init {
        mAppManager = AppManager.get()
    }
}
