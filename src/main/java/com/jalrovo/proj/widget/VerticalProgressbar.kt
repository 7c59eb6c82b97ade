/*
 * Draws a vertical progress bar: a rounded outline, a fill rising from the bottom in proportion to
 * progress over max, and the percentage centred as text. Each constructor fixes max at 100 and
 * measures the text height once, and the ones taking attributes also read the starting progress
 * from XML. setProgress either sets the value at once or runs an 800 ms animation whose evaluator
 * writes every intermediate value into progress and requests a redraw. This way onDraw always
 * paints the current field.
 */
package com.jalrovo.proj.widget

import android.animation.IntEvaluator
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.jalrovo.core.utils.CDLog
import com.jalrovo.core.utils.DisplayUtil
import com.jalrovo.proj.R

class VerticalProgressbar : View {

    private var progress = 0
    private var max = 0
    private var animator: ValueAnimator? = null

    private var textHeight: Int = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val strokeWidth = DisplayUtil.dp2px(context, 1f).toFloat()
    private val radius = DisplayUtil.dp2px(context, 10f).toFloat()

    constructor(context: Context) : super(context) {
        max = 100
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = DisplayUtil.sp2px(context, 40f)
        val rect = Rect()
        // The height of the percent glyph at 40 sp is used in onDraw to centre the label
        // vertically.
        paint.getTextBounds("%", 0, 1, rect)
        textHeight = rect.height()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        max = 100
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = DisplayUtil.sp2px(context, 40f)
        val rect = Rect()
        paint.getTextBounds("%", 0, 1, rect)
        textHeight = rect.height()
        initAttr(attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, def: Int) : super(
        context,
        attributeSet,
        def
    ) {
        max = 100
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = DisplayUtil.sp2px(context, 40f)
        val rect = Rect()
        paint.getTextBounds("%", 0, 1, rect)
        textHeight = rect.height()
        initAttr(attributeSet)

    }

    private fun initAttr(attributeSet: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.VerticalProgressbar)
        progress = typedArray.getInt(R.styleable.VerticalProgressbar_vp_progress, 0)
        typedArray.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.color = 0xFF9A3BFF.toInt()
        paint.strokeWidth = strokeWidth
        // Insetting by half the stroke width keeps the outline from being clipped at the view
        // edges, since strokes are centred on the path.
        val offset = paint.strokeWidth / 2
        canvas.drawRoundRect(
            offset,
            offset,
            width - offset,
            height - offset,
            radius,
            radius,
            paint
        )

        paint.style = Paint.Style.FILL
        // The top of the fill is height * (1 - progress / max). With a 200 px tall view and
        // progress 25, it starts at y = 150 and fills the bottom 50 px in the same colour as the
        // outline.
        canvas.drawRect(
            0f,
            height * (1 - progress.toFloat() / max),
            width.toFloat(),
            height.toFloat(),
            paint
        )

        paint.color = 0xFFFFFFFF.toInt()
        // The baseline sits half the glyph height below the centre, so the text is centred on the
        // middle of the view.
        canvas.drawText(
            "$progress%",
            width / 2f,
            (height / 2f) + textHeight / 2,
            paint
        )
    }

    fun setProgress(progress: Int, isAnim: Boolean = true) {
        // A running change is stopped first, so it cannot overwrite the new value.
        animator?.cancel()
        // The comparison uses the current value, which may be partway through a cancelled
        // animation. An equal value returns with no redraw.
        if (this.progress == progress) return
        if (isAnim) {
            val intEvaluator = IntEvaluator()
            animator = ValueAnimator.ofInt(
                this.progress,
                Math.min(
                    progress,
                    max
                )
            ).setDuration(800L).apply {
                interpolator = AccelerateDecelerateInterpolator()
                // The evaluator also pushes each intermediate value into the view
                setEvaluator(TypeEvaluator<Int> { fraction, startValue, endValue ->
                    val ret = intEvaluator.evaluate(fraction, startValue, endValue)
                    this@VerticalProgressbar.progress = ret
                    CDLog.d("IntEvaluator: $ret")
                    postInvalidate()
                    ret
                })
                start()
            }
        } else {
            // Without animation the value is clamped to max, as in the animated path, and is drawn
            // on the next frame.
            this.progress = Math.min(progress, max)
            postInvalidate()
        }
    }

}
