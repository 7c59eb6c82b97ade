/*
 * Start screen that offers an app update and a connect button. initEvent observes
 * HomeViewModel.checkVersion. When the result is a success that reports a new version, it shows an
 * update dialog that touching outside cannot cancel, and its button passes downUrl to
 * transferToGooglePlay. The connect button opens ScanActivity and finishes this screen, unless the
 * device lacks BLE support. SplashActivity is closed through AppManager once the events are set
 * up.
 */
package com.jalrovo.proj.ui.activity

import android.view.Gravity
import android.widget.TextView
import com.clj.fastble.BleManager
import com.jalrovo.core.base.BaseActivity
import com.jalrovo.core.ext.observe
import com.jalrovo.core.utils.CToast
import com.jalrovo.core.viewmodel.BaseViewModel
import com.jalrovo.proj.R
import com.jalrovo.proj.base.Results
import com.jalrovo.proj.manager.AppManager
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import com.jalrovo.proj.utils.transferToGooglePlay
import com.jalrovo.proj.viewmodel.HomeViewModel
import com.jalrovo.proj.widget.UpdateDialog
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MainActivity(private val layoutId: Int = R.layout.activity_main) : BaseActivity() {
    override fun getLayoutId(): Int = layoutId
    /**
     * Lazy, so the Koin lookup runs on first use, which the observe call in initEvent or the
     * getViewModel override triggers.
     */
    private val homeViewModel: HomeViewModel by lazy {
        getViewModel<HomeViewModel>()
    }

    override fun getViewModel(): BaseViewModel = homeViewModel

    override fun initEvent() {
        observe(homeViewModel.checkVersion()) {
            // A failure, or a success without a new version, shows nothing.
            if (it is Results.Success && it.data.hasNewVersion()) {
                val downUrl = it.data.downUrl
                UpdateDialog.Builder(this)
                    .setConfirmBtn(R.string.btn_update) { transferToGooglePlay(downUrl) }
                    .setDismiss(false)
                    .setContent(it.data.downDesc)
                    .setGravity(Gravity.CENTER)
                    .setAnimationGravity(Gravity.CENTER)
                    .setOutSideCancelable(false)
                    .create()
                    .show()
            }
        }

        findViewById<TextView>(R.id.tvConnect).setOnClickListener {
            if (!BleManager.getInstance().isSupportBle) {
                CToast.normal("unSupport Ble")
                // The screen stays open with only a toast, so the user can't reach scanning
                // without BLE.
                return@setOnClickListener
            }
            ScanActivity.start(this)
            finish()
        }
        AppManager.get().killActivity(SplashActivity::class.java)

    }
}
