/*
 * Swaps plain setContentView for DataBindingUtil so subclasses get a typed binding; reading
 * binding throws until onCreate has called setContent.
 */
package com.jalrovo.core.base

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

abstract class BaseBindingActivity<T : ViewDataBinding> : BaseActivity() {

    private var _binding: T? = null

    override fun setContent(layoutId: Int) {
        _binding = DataBindingUtil.setContentView(this, layoutId)
    }

    /**
     * 获得ViewDataBinding对象
     */
    val binding: T
        get() = _binding!!

}
