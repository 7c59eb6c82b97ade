/*
 * Draws a row of fixed-size cells for entering a numeric code, with one character per cell, shown
 * as typed or masked as "*". The cells are either separate boxes or one outer rectangle split by
 * divider lines. The constructor reads the XML attributes, and the first measure pass fixes the
 * cell width and start offset. onDraw lays the cells out from those values. setText stores the
 * code, trims it to the cell count, repaints the affected cell and calls the listener once every
 * cell is filled.
 */
package com.jalrovo.proj.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.jalrovo.core.base.BaseDialog;
import com.jalrovo.core.utils.DisplayUtil;
import com.jalrovo.proj.R;

public class InputCodeView extends TextView{

    //item左右间距
    private float mItemMargin;
    //item数量
    private int mItemCount;
    //item宽度/高度
    private int mItemWidth = -1;
    //绘制起点
    private float mDrawStart;
    //文字画笔
    private Paint mTextPaint;
    //线段画笔
    private Paint mLinePaint;
    //item背景bitmap
    private Bitmap mItemBitmap;
    //格子矩阵
    private Rect mBitmapRect = new Rect();
    //输入框文字
    private String mText = "";
    //输入模式
    private int mTextType;
    //text高度
    private int mTextHeight;
    //监听输入完成回调
    private OnCompleteListener listener;
    //输入完成标志
    private boolean isComplete;
    //宫格/长短格
    private boolean isRect;
    private String[] dialogPwdData = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", ""};
    private BaseDialog mPwdDialog;
    /**
     * Field initializers run after the super constructor returns, so getContext() is already
     * available here.
     */
    private float strokeWidth = DisplayUtil.dp2px(getContext(), 1.5f);
    private InputMethodManager inputManager;//软件盘管理类

    public InputCodeView(Context context) {
        this(context, null);
    }

    public InputCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(context, attrs);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Asks the soft keyboard for a numeric layout.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);

        inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputCodeView);

        // 间距
        mItemMargin = a.getDimension(R.styleable.InputCodeView_item_space, DisplayUtil.dp2px(context, 20));

        // 长度 默认为6
        mItemCount = a.getInt(R.styleable.InputCodeView_item_length, 6);

        // 输入模式 数字或者密码
        mTextType = a.getInt(R.styleable.InputCodeView_text_type, 0);

        // 宫格/长短格
        isRect = a.getInt(R.styleable.InputCodeView_code_view_type, 0) == 0;

        // 输入文字颜色
        int textColor = a.getColor(R.styleable.InputCodeView_text_color, 0xFF222222);
        // 输入文字大小
        float textSize = a.getDimension(R.styleable.InputCodeView_text_size, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, Resources.getSystem().getDisplayMetrics()));

        mText = a.getString(R.styleable.InputCodeView_text);
        if (mText == null) mText = "";

        // Every attribute is read before recycle, since the TypedArray must not be used
        // afterwards.
        a.recycle();
        // Trims preset text to the cell count, so "1234567" with 6 cells becomes "123456".
        if (!TextUtils.isEmpty(mText) && mText.length() > mItemCount) {
            mText = mText.substring(0, mItemCount);
        }

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.DITHER_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(textColor);

        //边框颜色
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(0xC85F5F6B);

        Rect rect = new Rect();
        mTextPaint.getTextBounds("1", 0, 1, rect);
        mTextHeight = rect.height();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //计算格子宽度
        if (mItemWidth == -1) {
            // The -1 sentinel limits this to the first measure pass, so later size changes keep
            // the first cell width.
            initItemParams();
        }
    }

    /**
     * Uses a 50dp cell when it fits; otherwise shrinks it. Example: usable width 605px, 6 cells,
     * 50dp = 150px: 900 > 605, so width becomes 100 and mDrawStart (605 - 600) / 2 = 2.5 centres
     * the row. When the default fits, mDrawStart stays 0.
     */
    private void initItemParams() {
        //默认格子
        mItemWidth = DisplayUtil.dp2px(getContext(), 50);
        //计算总可用宽度
        float usableWidth = getMeasuredWidth() - (mItemMargin * (mItemCount - 1)) - getPaddingRight() - getPaddingLeft();
        //重设格子宽高
        if (mItemWidth * mItemCount > usableWidth) {
            mItemWidth = (int) ((usableWidth) / mItemCount);
            mDrawStart = (usableWidth - (mItemWidth * mItemCount)) / 2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            requestFocus();
            // Returns true without calling super, so the base view's own touch handling, including
            // click dispatch, never runs.
            inputManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isRect) {
            // The paint is shared by both layouts, so its style and stroke are set again on every
            // draw.
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(strokeWidth);
        } else {
            //矩形边框
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(strokeWidth);
            canvas.drawRect(mDrawStart, 0, mDrawStart + mItemWidth * mItemCount, getHeight(), mLinePaint);
        }

        for (int i = 0; i < mItemCount; i++) {
            //边框矩阵
            int left = (int) (i * (mItemWidth + mItemMargin) + getPaddingLeft() + mDrawStart);
            // The bottom edge is raised by the stroke width so the bottom border line stays inside
            // the view.
            mBitmapRect.set(left, 0, left + mItemWidth, (int) (getHeight() - strokeWidth));

            if (isRect) {
                canvas.drawRect(mBitmapRect, mLinePaint);
            } else {
                //线
                if (i < mItemCount - 1) {
                    // Draws a divider at the right edge of each cell except the last.
                    canvas.drawLine(left + mItemWidth, strokeWidth, left + mItemWidth + strokeWidth, getHeight() - strokeWidth, mLinePaint);
                }
            }

            if (!TextUtils.isEmpty(mText) && mText.length() > i) {
                drawText(canvas, mBitmapRect, String.valueOf(mText.charAt(i)));
            } else {
                drawText(canvas, mBitmapRect, "");
            }
        }

    }

    private void drawText(Canvas canvas, Rect bitmapRect, String content) {
        Paint.FontMetricsInt fontMetricsInt = mTextPaint.getFontMetricsInt();
        // Centres the text vertically. Example: height 100, top -30, bottom 8 gives (100 - 8 - 30)
        // / 2 + 30 = 61, so the glyph box spans 31 to 69.
        int baseline = (getHeight() - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
        // Text type 0 shows the real character; any other type masks non-empty cells with "*".
        canvas.drawText(TextUtils.isEmpty(content) || mTextType == 0 ? content : "*", bitmapRect.centerX(), baseline, mTextPaint);
    }

    public void setText(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        if (TextUtils.isEmpty(mText)) {
            mText = "";
        }
        // Completion is decided before trimming, so longer input also counts as complete.
        isComplete = text.length() >= mItemCount;
        if (text.length() >= mItemCount) {
            text = text.substring(0, mItemCount);
        }
        //需要重绘的格子位置
        int positionIndex = Math.max(text.length(), mText.length()) - 1;
        int left = (int) ((positionIndex) * (mItemWidth + mItemMargin) + getPaddingLeft() + mDrawStart);
        mBitmapRect.set(left, 0, left + mItemWidth, getHeight());
        mText = text;
        invalidate(mBitmapRect);
        // Fires on every call whose text fills all cells, including repeated calls with the same
        // code.
        if (isComplete && listener != null) {
            listener.onComplete(mText);
        }
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnCompleteListener {
        void onComplete(String str);
    }

    public String getCode() {
        return mText;
    }

    public boolean isComplete() {
        return isComplete;
    }

    private void showPwdDialog()
    {
    }


}
