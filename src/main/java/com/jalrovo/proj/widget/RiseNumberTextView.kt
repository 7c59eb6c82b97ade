package com.jalrovo.proj.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Counts from the number shown last (0 at first) to the number given; a Float is shown with one
 * decimal, an Int as a whole number.
 */
class RiseNumberTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var fromNumber = 0f
    private var number = 0f
    private var isFloat = false
    private var animator: ValueAnimator? = null

    fun withNumber(number: Int): RiseNumberTextView {
        this.number = number.toFloat()
        isFloat = false
        return this
    }

    fun withNumber(number: Float): RiseNumberTextView {
        this.number = number
        isFloat = true
        return this
    }

    fun start() {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(fromNumber, number).apply {
            duration = 500
            addUpdateListener { show(it.animatedValue as Float) }
            start()
        }
        fromNumber = number
    }

    private fun show(value: Float) {
        text = if (isFloat) String.format("%.1f", value) else Math.round(value).toString()
    }
}
