/*
 * Sets up the process once at start: stores the Application for App.get(), which throws if read
 * before onCreate because the field is lateinit, then starts Koin with appModule, turns CDLog off,
 * tracks activity lifecycles and prepares FastBle.
 */
package com.jalrovo.proj

import android.app.Application
import android.content.Context
import com.clj.fastble.BleManager
import com.jalrovo.core.utils.CDLog
import com.jalrovo.core.utils.RootUtils
import com.jalrovo.proj.di.module.appModule
import com.jalrovo.proj.manager.ActivityLifecycle
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        RootUtils.init(this)
        startKoin {
            androidContext(this@App)
            modules(appModule)
        }
        CDLog.setEnable(false)
        registerActivityLifecycleCallbacks(ActivityLifecycle())
        BleManager.getInstance().init(this)
        // BleManager must be initialised with the context before it is configured: three reconnect
        // attempts 5000 ms apart and a 5000 ms operation timeout.
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(3, 5000)
            .setOperateTimeout(5000)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    companion object {
        private lateinit var app: Application
        @JvmStatic
        fun get(): Application {
            return app
        }
    }
}
