package com.jalrovo.proj.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * A wheel of the indexes 0..android:max (59 when unset), starting at 0. curIndex is the picked
 * index, which callers use as a count.
 */
class EasyPickerView(context: Context, attrs: AttributeSet?) : NumberPicker(context, attrs) {

    val curIndex: Int
        get() = value

    init {
        val typedArray = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.max))
        minValue = 0
        maxValue = typedArray.getInt(0, 59)
        typedArray.recycle()
        wrapSelectorWheel = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }
}
