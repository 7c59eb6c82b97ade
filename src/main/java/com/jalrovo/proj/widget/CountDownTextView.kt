/*
 * Shows a countdown in whole minutes as a fixed prefix followed by the remaining time, keeps the
 * view disabled while it runs, and calls the completion listener when it ends. Click listeners set
 * from outside are only stored. startCountDown installs an inner listener that cancels the running
 * timer and then forwards the click to the stored one. The timer is cancelled on restart, on click
 * and on detach, so at most one runs at a time.
 */
package com.jalrovo.proj.widget

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrovo.core.utils.CDLog
import com.jalrovo.proj.R
import com.jalrovo.proj.utils.DateUtils

class CountDownTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private var downText: String = ""
    private var timer: CountDownTimer? = null
    private var times: Int = 60

    private var outOnClickListener: View.OnClickListener? = null

    private val innerOnClickListener = View.OnClickListener {
        timer?.cancel()
        outOnClickListener?.onClick(it)
    }

    private var onCompleteListener: OnCompleteListener? = null

    init {
        attrs?.also {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CountDownTextView)
            downText = typedArray.getString(R.styleable.CountDownTextView_downText) ?: ""
            times = typedArray.getInt(R.styleable.CountDownTextView_times, 0)
            typedArray.recycle()
        }
    }

    private lateinit var downInText: String

    override fun setOnClickListener(l: OnClickListener?) {
        // Only the inner listener is passed to the platform, so an outside listener receives
        // clicks only after startCountDown has run.
        if (l == innerOnClickListener) {
            super.setOnClickListener(l)
        } else {
            outOnClickListener = l
        }
    }

    fun startCountDown(times: Int) {
        timer?.cancel()

        // A zero or negative count finishes at once: the view is enabled and the listener is
        // notified without starting a timer.
        if (times <= 0) {
            isEnabled = true
            onCompleteListener?.onComplete(this)
            return
        }
        downInText = downText + DateUtils.formatDHM(times)

        // The count is in minutes and ticks each second. With times = 5 the timer runs 300000 ms,
        // and a tick at 299000 ms shows 4 minutes because the division rounds down.
        timer = object : CountDownTimer(60 * times * 1000L, 1000) {
            override fun onFinish() {
                isEnabled = true
                onCompleteListener?.onComplete(this@CountDownTextView)
            }

            override fun onTick(millisUntilFinished: Long) {
                isEnabled = false
                val minutesLeft = (millisUntilFinished / 1000 / 60).toInt()
                setText(downText + DateUtils.formatDHM(minutesLeft))
            }
        }.also { timer ->
            super.setOnClickListener(innerOnClickListener)
            text = downInText
            timer.start()
            CDLog.d("CountDownTextView startCountDown")
        }
    }

    override fun onDetachedFromWindow() {
        timer?.cancel()
        CDLog.d("CountDownTextView cancelCountDown")
        super.onDetachedFromWindow()
    }

    fun setOnCompleteListener(onCompleteListener: OnCompleteListener) {
        this.onCompleteListener = onCompleteListener
    }

    interface OnCompleteListener {
        fun onComplete(v: View)
    }
}
