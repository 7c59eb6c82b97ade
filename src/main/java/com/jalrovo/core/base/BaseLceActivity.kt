/*
 * Activity whose view model state events drive a RootFrameLayout that switches between content and
 * placeholder pages.
 */
package com.jalrovo.core.base

import com.jalrovo.core.viewmodel.StateEvent
import com.jalrovo.core.widget.RootFrameLayout
import androidx.databinding.ViewDataBinding
import me.yokeyword.fragmentation.ISupportActivity

abstract class BaseLceActivity<T:ViewDataBinding>:BaseBindingActivity<T>(),ISupportActivity {

    override fun onNewStateEvent(stateEvent: StateEvent) {
        // A null root layout drops the event; the default-content flag is re-read and set before
        // every event.
        getRootFrameLayout()?.let {
            it.defaultShowContent = getDefaultShowContent()
            it.setStateEvent(stateEvent)
        }
    }

    /**
     * 默认显示的是View还是占位图
     */
    abstract fun getDefaultShowContent():Boolean

    /**
     * 用于按状态事件切换内容与占位页面的 RootFrameLayout
     */
    abstract fun getRootFrameLayout():RootFrameLayout?

}
