package com.jalrovo.proj.utils

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The adapters' view holder; BaseQuickAdapter creates it by reflection from its (View) constructor.
 */
class ViewHelper(view: View) : BaseViewHolder(view)
