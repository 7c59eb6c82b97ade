/*
 * Shows a prefix followed by three dots, switching to the main thread before touching the view.
 * endDot and detaching from the window both cancel any held job and clear the reference.
 */
package com.jalrovo.proj.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DotTextView : AppCompatTextView {
    private var dotJob: Job? = null
    private val dots = arrayOf(" .", " ..", " ...")

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(
        context: Context,
        attributeSet: AttributeSet,
        def: Int
    ) : super(context, attributeSet, def)

    fun startDot(preFix: String, count: Int = 3, color: Int = 0) {
        GlobalScope.launch(Dispatchers.Main) {
            // A colour of 0 leaves the current text colour unchanged.
            if (color != 0) setTextColor(color)
            text = "$preFix..."
        }
    }

    fun endDot() {
        // Clearing the reference after cancelling lets a later call start from a clean state.
        dotJob?.cancel()
        dotJob = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dotJob?.cancel()
        dotJob = null
    }
}
