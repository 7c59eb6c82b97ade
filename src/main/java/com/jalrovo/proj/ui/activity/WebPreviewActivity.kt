/*
 * Shows a fixed privacy page in an AgentWeb view that fills the layout's containerView, using the
 * library's default loading indicator, and wires the back arrow to onBackPressedSupport.
 */
package com.jalrovo.proj.ui.activity

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.just.agentweb.AgentWeb
import com.jalrovo.core.base.BaseActivity
import com.jalrovo.proj.R

class WebPreviewActivity(private val layoutId: Int = R.layout.activity_web_preview) : BaseActivity() {
    override fun getLayoutId(): Int = layoutId

    override fun initEvent() {
        // The base initEvent runs first, so its setup comes before the web view is attached.
        super.initEvent()
        // The view is built and the page is loaded each time initEvent runs. The URL is a literal,
        // so changing the page means editing this call.
        AgentWeb.with(this)
            .setAgentWebParent(findViewById<LinearLayout>(R.id.containerView), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go("http://www.vendor.example/#privacy.cfm")
        findViewById<ImageView>(R.id.ivBack)
            .setOnClickListener {
                onBackPressedSupport()
            }
    }
}
