/*
 * Builds a horizontal row of two TextViews, a key on the left and a value on the right, styled
 * from XML attributes of the KeyValueView styleable. The three-argument constructor reads every
 * attribute into fields, recycles the TypedArray, then initView turns those fields into the two
 * child views and adds them in key-then-value order. The padding getters are overridden so a zero
 * side reports a 15dp default while usePadding is on, and initView writes those values back as
 * real padding. After construction, the setters update both the cached field and the matching
 * child view, and getKeyView/getValueView give callers direct access.
 */
package com.jalrovo.proj.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovo.core.utils.DisplayUtil;
import com.jalrovo.proj.R;

public class KeyValueView extends LinearLayout {

    /**
     * When true, each side whose real padding is zero is reported by the getters as
     * defaultPadding; read from kv_usePadding, default true.
     */
    private final boolean usePadding;
    private int defaultPadding;

    private TextView keyTextView, valueTextView;

    private final boolean isBold;
    private final boolean isValueBold;
    private final boolean isKvEqual;
    private final String mValueHint;
    private final String mKeyHint;
    private final boolean isKeyBold;

    private String mKeyText;
    private String mValueText;
    /**
     * Sizes are in pixels; these initial values are always replaced in the constructor by the
     * attribute or by 14dp converted to pixels.
     */
    private int mKeyTextSize = 14;
    private float mValueSpacing;
    private int mValueMarginLeft;
    private int mKeyTextColor = 0xFF8B909A;
    private int mValueTextSize = 14;
    private int mValueTextColor = 0xFF000000;
    /**
     * Read from value_gravity and mapped in initView: 0 gives LEFT, 1 gives CENTER, any other
     * value gives RIGHT.
     */
    private int mValueGravity;
    private Drawable mValueDrawableRight;
    private Drawable mKeyDrawableLeft;
    private int mValueDrawablePadding;

    public KeyValueView(Context context) {
        this(context, null);
    }

    public KeyValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must be set before initView, whose setPadding call goes through the overridden getters
        // that return this value.
        defaultPadding = DisplayUtil.dp2px(context, 15f);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KeyValueView);
        isBold = typedArray.getBoolean(R.styleable.KeyValueView_isBold, false);
        isValueBold = typedArray.getBoolean(R.styleable.KeyValueView_isValueBold, false);
        isKvEqual = typedArray.getBoolean(R.styleable.KeyValueView_is_kv_equal, false);
        isKeyBold = typedArray.getBoolean(R.styleable.KeyValueView_isKeyBold, false);
        usePadding = typedArray.getBoolean(R.styleable.KeyValueView_kv_usePadding, true);
        // getDimensionPixelSize already yields pixels, which is why initView passes
        // COMPLEX_UNIT_PX to setTextSize rather than scaling again.
        mKeyTextSize = typedArray.getDimensionPixelSize(R.styleable.KeyValueView_key_textSize, DisplayUtil.dp2px(context, 14f));
        mValueTextSize = typedArray.getDimensionPixelSize(R.styleable.KeyValueView_value_textSize, DisplayUtil.dp2px(context, 14f));
        mValueMarginLeft = typedArray.getDimensionPixelSize(R.styleable.KeyValueView_value_marginLeft, 0);
        // Stored as a float because it becomes the "add" argument of setLineSpacing; 0 means the
        // TextView's own spacing is left alone.
        mValueSpacing = typedArray.getDimensionPixelSize(R.styleable.KeyValueView_value_spacing, 0);
        mKeyTextColor = typedArray.getColor(R.styleable.KeyValueView_key_textColor, mKeyTextColor);
        mValueTextColor = typedArray.getColor(R.styleable.KeyValueView_value_textColor, mValueTextColor);
        mKeyText = typedArray.getString(R.styleable.KeyValueView_key_text);
        mValueText = typedArray.getString(R.styleable.KeyValueView_value_text);
        mValueHint = typedArray.getString(R.styleable.KeyValueView_value_hint);
        mKeyHint = typedArray.getString(R.styleable.KeyValueView_key_hint);
        mValueGravity = typedArray.getInt(R.styleable.KeyValueView_value_gravity, 0);
        mValueDrawableRight = typedArray.getDrawable(R.styleable.KeyValueView_value_drawableRight);
        mKeyDrawableLeft = typedArray.getDrawable(R.styleable.KeyValueView_key_drawableLeft);
        // A single padding, default 15dp, is used between the key and its left drawable and
        // between the value and its right drawable.
        mValueDrawablePadding = typedArray.getDimensionPixelSize(R.styleable.KeyValueView_value_drawablePadding, DisplayUtil.dp2px(context, 15f));
        // Every attribute has to be read before recycle, since the TypedArray must not be used
        // afterwards.
        typedArray.recycle();
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        // Writes the getters' results back as real padding, so with no XML padding and usePadding
        // on, all four sides become 15dp; afterwards the stored values are non-zero and the
        // getters pass them through unchanged.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        keyTextView = new TextView(context);
        keyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyTextSize);
        keyTextView.setTextColor(mKeyTextColor);

        keyTextView.setCompoundDrawablePadding(mValueDrawablePadding);
        keyTextView.setCompoundDrawablesWithIntrinsicBounds(mKeyDrawableLeft, null, null, null);

        // Text and hint are applied only when non-empty, so a missing attribute leaves the
        // TextView at its defaults.
        if (!TextUtils.isEmpty(mKeyText)) {
            keyTextView.setText(mKeyText);
        }
        if (!TextUtils.isEmpty(mKeyHint)) {
            keyTextView.setHint(mKeyHint);
        }

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mValueTextSize);
        valueTextView.setTextColor(mValueTextColor);

        valueTextView.setCompoundDrawablePadding(mValueDrawablePadding);
        valueTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, mValueDrawableRight, null);
        // Only a non-zero value_spacing changes the line spacing; the multiplier of 1f keeps the
        // normal line height.
        if (mValueSpacing != 0) {
            valueTextView.setLineSpacing(mValueSpacing, 1f);
        }
        if (!TextUtils.isEmpty(mValueText)) {
            valueTextView.setText(mValueText);
        }
        if (!TextUtils.isEmpty(mValueHint)) {
            valueTextView.setHint(mValueHint);
        }
        // isBold takes precedence: both sides become bold and isKeyBold/isValueBold are ignored;
        // otherwise each side follows its own flag.
        if (isBold) {
            keyTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            valueTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            keyTextView.setTypeface(Typeface.defaultFromStyle(isKeyBold ? Typeface.BOLD : Typeface.NORMAL));
            valueTextView.setTypeface(Typeface.defaultFromStyle(isValueBold ? Typeface.BOLD : Typeface.NORMAL));
        }

        // MATCH_PARENT with weight 1 in a horizontal LinearLayout makes the value fill whatever
        // width the key leaves, with value_marginLeft as the gap.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
        lp.setMargins(mValueMarginLeft, 0, 0, 0);
        valueTextView.setGravity(mValueGravity == 0 ? Gravity.LEFT : mValueGravity == 1 ? Gravity.CENTER : Gravity.RIGHT);

        // In equal mode the key also gets weight 1, so key and value split the row width evenly,
        // and the key copies the value's gravity mapping.
        if (isKvEqual) {
            LayoutParams keyLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
            lp.setMargins(mValueMarginLeft, 0, 0, 0);
            keyTextView.setGravity(mValueGravity == 0 ? Gravity.LEFT : mValueGravity == 1 ? Gravity.CENTER : Gravity.RIGHT);

            addView(keyTextView, keyLp);
        } else {
            // Otherwise the key keeps default wrap-content params and sizes to its own text.
            addView(keyTextView);
        }
        addView(valueTextView, lp);
    }

    @Override
    public int getPaddingLeft() {
        int paddingLeft = super.getPaddingLeft();
        // The same rule is used on all four sides: a zero from the superclass becomes
        // defaultPadding only while usePadding is true, so a side cannot be shown with zero
        // padding in that mode.
        return paddingLeft == 0 && usePadding ? defaultPadding : paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        int paddingRight = super.getPaddingRight();
        return paddingRight == 0 && usePadding ? defaultPadding : paddingRight;
    }

    @Override
    public int getPaddingTop() {
        int paddingTop = super.getPaddingTop();
        return paddingTop == 0 && usePadding ? defaultPadding : paddingTop;
    }

    @Override
    public int getPaddingBottom() {
        int paddingBottom = super.getPaddingBottom();
        return paddingBottom == 0 && usePadding ? defaultPadding : paddingBottom;
    }

    /**
     * Returns the cached string, so text changed directly through getKeyView() is not reflected
     * here.
     */
    public String getKeyText() {
        return mKeyText;
    }

    /**
     * Keeps the cached field and the TextView in step; getKeyText depends on this.
     */
    public void setKeyText(String keyText) {
        this.mKeyText = keyText;
        this.keyTextView.setText(keyText);
    }

    public String getValueText() {
        return mValueText;
    }

    public void setValueText(String valueText) {
        this.mValueText = valueText;
        this.valueTextView.setText(valueText);
    }

    public void setKeyTextColor(int keyTextColor) {
        this.mKeyTextColor = keyTextColor;
        this.keyTextView.setTextColor(keyTextColor);
    }

    public void setValueTextColor(int valueTextColor) {
        this.mValueTextColor = valueTextColor;
        this.valueTextView.setTextColor(valueTextColor);
    }

    /**
     * @param valueDrawable Will set to valueTextView DrawableRight
     */
    public void setValueDrawable(int valueDrawable) {
        // The zeros for the other sides remove any left, top or bottom drawable, and the
        // value_drawableRight drawable from XML is replaced.
        valueTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, valueDrawable, 0);
    }

    public void setKeyDrawable(int valueDrawable) {
        // Puts the resource on the key's left side and clears its other three sides.
        keyTextView.setCompoundDrawablesWithIntrinsicBounds(valueDrawable, 0, 0, 0);
    }

    public void setOnValueClickListener(View.OnClickListener l) {
        valueTextView.setOnClickListener(l);
    }

    public void setValueVisible(boolean visible) {
        // GONE removes the value from layout, not just from view, so it stops taking width.
        valueTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public TextView getValueView() {
        return valueTextView;
    }

    public TextView getKeyView() {
        return keyTextView;
    }

}
