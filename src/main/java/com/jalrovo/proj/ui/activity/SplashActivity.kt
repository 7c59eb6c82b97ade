/*
 * Chooses the first screen: the scan screen when SPreferences records an earlier connection,
 * otherwise MainActivity.
 */
package com.jalrovo.proj.ui.activity

import android.content.Intent
import com.jalrovo.core.base.BaseActivity
import com.jalrovo.proj.R
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.sacn.ScanActivity

//闪屏页
class SplashActivity(private val layoutId: Int = R.layout.activity_splash) : BaseActivity() {
    override fun getLayoutId(): Int = layoutId

    override fun initEvent() {
        if (SPreferences.isAlreadyConnect) {
            // Called with no second argument, whereas the settings screen passes false.
            ScanActivity.start(this)
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
    }

}
