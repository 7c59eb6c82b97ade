/*
 * Container that switches between a loading layout, an error layout and a child with id
 * content_view according to StateEvent values. The loading and error layouts are inflated and
 * added in init. contentView is looked up in onFinishInflate, so it stays null, and state changes
 * skip it, when no such child exists. setStateEvent sets all three visibilities for each state.
 * ErrorState keeps the content visible and shows a toast, while NetErrorState shows the error
 * layout with its message. defaultShowContent decides whether LoadState shows the content instead
 * of the loading view.
 */
package com.jalrovo.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.jalrovo.core.R
import com.jalrovo.core.viewmodel.ErrorState
import com.jalrovo.core.viewmodel.LoadState
import com.jalrovo.core.viewmodel.NetErrorState
import com.jalrovo.core.viewmodel.StateEvent
import com.jalrovo.core.viewmodel.SuccessState

/**
 * @description : 根视图 封装三个视图，Loading，Error，Content View
 * 必须存在一个需要显示的布局：contentView
 */
class RootFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var loadingView: View? = null
    private var errorView: View? = null
    private var contentView: View? = null
    private lateinit var inflater: LayoutInflater

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        inflater = LayoutInflater.from(context)
        loadingView = inflater.inflate(R.layout.state_loading_view, this, false)
        errorView = inflater.inflate(R.layout.state_error_view, this, false)
        // Added during construction, before any XML children are inflated, so these two come first
        // in child order.
        addView(loadingView)
        addView(errorView)
    }

    /**
     * 默认情况下显示Loading布局还是contentView
     */
    var defaultShowContent = false
        set(value) {
            field = value
            // Takes effect at once: setting true shows the content, and setting false shows the
            // loading view and hides the content.
            setStateEvent(if (value) SuccessState else LoadState)
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        contentView = findViewById(R.id.content_view)
        // Initial state, applied once the XML children, and so contentView, are available.
        setStateEvent(if (defaultShowContent) SuccessState else LoadState)
    }

    fun setStateEvent(state: StateEvent) {
        if (state == LoadState) {
            // With defaultShowContent true, LoadState gives the same result as SuccessState.
            loadingView?.visibility = if (defaultShowContent) View.GONE else View.VISIBLE
            contentView?.visibility = if (defaultShowContent) View.VISIBLE else View.GONE
            errorView?.visibility = View.GONE
        } else if (state == SuccessState) {
            loadingView?.visibility = View.GONE
            contentView?.visibility = View.VISIBLE
            errorView?.visibility = View.GONE
        } else if (state is ErrorState) {
            loadingView?.visibility = View.GONE
            contentView?.visibility = View.VISIBLE
            errorView?.visibility = View.GONE
            Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
        } else if (state is NetErrorState) {
            loadingView?.visibility = View.GONE
            contentView?.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
            // tvError is looked up across the subtree on every call; if it is absent, findViewById
            // returns null and setting text throws.
            findViewById<TextView>(R.id.tvError).text = state.message
        }
    }
}
