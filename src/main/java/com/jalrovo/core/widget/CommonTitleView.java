/*
 * A title bar view built from layout_common_title, with a left image, a centred title text or
 * centre image, a right slot that shows either an image or text, and a sub-right image. The
 * constructor reads the CommonTitleView styleable attributes into fields, then initView inflates
 * the children, wires all but the centre image to onClick and applies those fields. The public
 * setters change the children afterwards. onClick routes clicks by view id to a single
 * OnTitleItemClickListener, and top padding equal to the status bar height places the content
 * below the status bar.
 */
package com.jalrovo.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.jalrovo.core.R;
import com.jalrovo.core.utils.DisplayUtil;

public class CommonTitleView extends LinearLayout implements View.OnClickListener {

    private String mTitle;
    private String mRightText;
    /**
     * Colour of the title text and right text, and the left image's tint when left_theme is set;
     * it defaults to Color.BLACK.
     */
    private int themeColor;
    /**
     * 0 means no override, and the right text then keeps themeColor, so a fully transparent colour
     * cannot be chosen through this attribute.
     */
    private int mRightTextColor;
    private ImageView headLeft, headRightImg, headSubRightImg, headCenter;
    private Drawable mLeftDrawable;
    private TextView headTitle, headRightText;
    private Drawable mRightDrawable;
    private Drawable mSubRightDrawable;
    private Drawable mCenterDrawable;
    /**
     * From showLeft, default true; when false the left image is GONE and no default back icon is
     * loaded.
     */
    private boolean isShowLeft;
    private boolean isLeftTheme;
    private Drawable mTitleRightDrawable;
    private Drawable mRightTvDrawableRight;
    private OnTitleItemClickListener listener;

    public CommonTitleView(Context context) {
        this(context, null);
    }

    public CommonTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // No default style is passed here, so defStyleAttr reaches super but is not used for these
        // attributes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonTitleView);
        themeColor = typedArray.getColor(R.styleable.CommonTitleView_theme_color, Color.BLACK);
        mRightTextColor = typedArray.getColor(R.styleable.CommonTitleView_rightTextColor, 0);
        mTitle = typedArray.getString(R.styleable.CommonTitleView_title);
        isShowLeft = typedArray.getBoolean(R.styleable.CommonTitleView_showLeft, true);
        isLeftTheme = typedArray.getBoolean(R.styleable.CommonTitleView_left_theme, false);
        mRightText = typedArray.getString(R.styleable.CommonTitleView_rightText);
        // Only attributes present in the XML are visited, so any drawable not given stays null,
        // and initView's null checks decide what is shown.
        for (int i = 0; i < typedArray.length(); i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.CommonTitleView_leftDrawable) {
                mLeftDrawable = typedArray.getDrawable(attr);
            } else if (attr == R.styleable.CommonTitleView_rightDrawable) {
                mRightDrawable = typedArray.getDrawable(attr);
            } else if (attr == R.styleable.CommonTitleView_subRightDrawable) {
                mSubRightDrawable = typedArray.getDrawable(attr);
            } else if (attr == R.styleable.CommonTitleView_centerDrawable) {
                mCenterDrawable = typedArray.getDrawable(attr);
            } else if (attr == R.styleable.CommonTitleView_titleDrawableRight) {
                mTitleRightDrawable = typedArray.getDrawable(attr);
            } else if (attr == R.styleable.CommonTitleView_rightTvDrawableRight) {
                mRightTvDrawableRight = typedArray.getDrawable(attr);
            }
        }
        // Checked after super() has applied android:background, so an XML background is kept and
        // only a missing one becomes white.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        // Must come after the last read, since the TypedArray cannot be used once recycled.
        typedArray.recycle();
        // Replaces any android:id from XML, so every instance carries R.id.title_view, and two
        // title views in one hierarchy share that id.
        setId(R.id.title_view);
        initView();
    }

    private void initView() {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Read before inflation but applied only as the last step of this method.
        int statusBarHeight = DisplayUtil.getStatusBarHeight(getContext());
        // Attaches the inflated children to this LinearLayout, so the findViewById calls below
        // find them.
        View.inflate(getContext(), R.layout.layout_common_title, this);
        headLeft = (ImageView) findViewById(R.id.head_left);
        headCenter = (ImageView) findViewById(R.id.iv_center);
        headTitle = (TextView) findViewById(R.id.head_title);
        headRightText = (TextView) findViewById(R.id.head_right_text);
        headRightImg = (ImageView) findViewById(R.id.head_right_img);
        headSubRightImg = (ImageView) findViewById(R.id.head_sub_right_img);

        // The centre image gets no listener, so clicks on it are never reported.
        headLeft.setOnClickListener(this);
        headTitle.setOnClickListener(this);
        headRightText.setOnClickListener(this);
        headRightImg.setOnClickListener(this);
        headSubRightImg.setOnClickListener(this);
        if (!isShowLeft) {
            headLeft.setVisibility(View.GONE);
        } else {
            // The default back icon is loaded only when the left image is shown and no
            // leftDrawable was given.
            if (mLeftDrawable == null) {
                mLeftDrawable = ContextCompat.getDrawable(getContext(), R.mipmap.ic_back);
            }
        }
        headTitle.setTextColor(themeColor);
        if (mTitleRightDrawable != null) {
            headTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, mTitleRightDrawable, null);
        }
        if (mRightTvDrawableRight != null) {
            headRightText.setCompoundDrawablesWithIntrinsicBounds(null, null, mRightTvDrawableRight, null);
        }
        headRightText.setTextColor(themeColor);
        if (isLeftTheme) {
            headLeft.setColorFilter(themeColor);
        }
        headLeft.setImageDrawable(mLeftDrawable);
        // A centre drawable hides the title text, but the text is still set below, so getTitle()
        // keeps returning it.
        if (mCenterDrawable != null) {
            headTitle.setVisibility(View.GONE);
            headCenter.setImageDrawable(mCenterDrawable);
            headCenter.setVisibility(View.VISIBLE);
        }
        headTitle.setText(mTitle);
        if (mSubRightDrawable != null) {
            headSubRightImg.setVisibility(View.VISIBLE);
            headSubRightImg.setImageDrawable(mSubRightDrawable);
        }
        // In the right slot, a drawable wins over text; with neither, the image turns INVISIBLE
        // and keeps its space while the text is GONE. If both rightDrawable and rightText are set,
        // only the image shows.
        if (mRightDrawable != null) {
            headRightImg.setVisibility(View.VISIBLE);
            headRightText.setVisibility(View.GONE);
            headRightImg.setImageDrawable(mRightDrawable);
        } else if (!TextUtils.isEmpty(mRightText)) {
            headRightImg.setVisibility(View.GONE);
            headRightText.setVisibility(View.VISIBLE);
            headRightText.setText(mRightText);
            // Applied after themeColor, so a non-zero rightTextColor overrides it for this text
            // only.
            if (mRightTextColor != 0) {
                headRightText.setTextColor(mRightTextColor);
            }
        } else {
            headRightImg.setVisibility(View.INVISIBLE);
            headRightText.setVisibility(View.GONE);
        }
        // Replaces all four paddings, so any padding from XML is dropped and only the top one,
        // equal to the status bar height, remains.
        setPadding(0, statusBarHeight, 0, 0);
    }

    public void setTitle(int title) {
        // An unknown resource id throws Resources.NotFoundException here.
        mTitle = getContext().getResources().getString(title);
        headTitle.setText(mTitle);
    }

    public void setTitle(String title) {
        mTitle = title;
        headTitle.setText(mTitle);
    }

    public void setRightTitleColor(int color){
        // Fake bold is set on the TextView's Paint, so it stays on through later colour or text
        // changes.
        headRightText.getPaint().setFakeBoldText(true);
        headRightText.setTextColor(color);
    }

    /**
     * null only hides the image (INVISIBLE) and leaves mRightDrawable and the right text as they
     * were; a non-null drawable also hides the right text, as initView does.
     */
    public void setRightDrawable(Drawable drawable) {
        if (drawable == null) {
            headRightImg.setVisibility(INVISIBLE);
            return;
        }
        mRightDrawable = drawable;
        headRightImg.setVisibility(View.VISIBLE);
        headRightText.setVisibility(View.GONE);
        headRightImg.setImageDrawable(mRightDrawable);
    }

    /**
     * Resource id 0 is handled like a null drawable.
     */
    public void setRightDrawable(@DrawableRes int res) {
        if (res == 0) {
            headRightImg.setVisibility(INVISIBLE);
            return;
        }
        mRightDrawable = ContextCompat.getDrawable(getContext(), res);
        headRightImg.setVisibility(View.VISIBLE);
        headRightText.setVisibility(View.GONE);
        headRightImg.setImageDrawable(mRightDrawable);
    }

    public void setSubRightDrawable(Drawable drawable) {
        if (drawable == null) {
            headSubRightImg.setVisibility(INVISIBLE);
            return;
        }
        mSubRightDrawable = drawable;
        headSubRightImg.setVisibility(View.VISIBLE);
        headSubRightImg.setImageDrawable(mSubRightDrawable);
    }

    public void setSubRightDrawable(@DrawableRes int res) {
        if (res == 0) {
            headSubRightImg.setVisibility(INVISIBLE);
            return;
        }
        // Delegates so the drawable path sets the field and visibility in one place.
        setSubRightDrawable(ContextCompat.getDrawable(getContext(), res));
    }

    /**
     * Unlike the right slots, null makes the left image GONE, which frees its space.
     */
    public void setLeftDrawable(Drawable drawable) {
        if (drawable == null) {
            headLeft.setVisibility(View.GONE);
            return;
        }
        headLeft.setVisibility(View.VISIBLE);
        mLeftDrawable = drawable;
        headLeft.setImageDrawable(mLeftDrawable);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.head_left) {
            // With no listener set, every click is dropped.
            if (listener != null) {
                listener.onLeftClick();
            }
        } else if (id == R.id.head_title) {
            if (listener != null) {
                listener.onTitleClick();
            }
        } else if (id == R.id.head_right_img || id == R.id.head_right_text) {
            if (listener != null) {
                listener.onRightClick(v);
            }
        } else if (id == R.id.head_sub_right_img) {
            if (listener != null) {
                listener.onSubRightClick(headSubRightImg);
            }
        }
    }

    public void setOnTitleItemClickListener(OnTitleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns only the right image, never the right text view.
     */
    public View getRightView() {
        return headRightImg;
    }

    /**
     * Unlike setRightText(String), this leaves visibility alone, so the text stays GONE if
     * initView hid it.
     */
    public void setRightText(int id) {
        headRightText.setText(id);
    }

    public void setRightText(String txt) {
        // Empty or null text hides the right text; non-empty text shows it without hiding the
        // right image.
        headRightText.setVisibility(!TextUtils.isEmpty(txt) ? VISIBLE : GONE);
        headRightText.setText(txt);
    }

    public void setRightImgVisible(boolean isShow) {
        // Uses GONE, whereas setRightDrawable(null) uses INVISIBLE and keeps the space.
        headRightImg.setVisibility(isShow ? VISIBLE : GONE);
    }

    public void setSubRightEnable(boolean enable) {
        if (headSubRightImg != null) {
            headSubRightImg.setEnabled(enable);
        }
    }

    public void setRightEnable(boolean enable) {
        if (headRightImg != null) {
            headRightImg.setEnabled(enable);
        }
    }

    /**
     * The selected flag drives the selected state of state-list drawables on the image.
     */
    public void setSubRightSelectable(boolean selected) {
        if (headSubRightImg != null) {
            headSubRightImg.setSelected(selected);
        }
    }

    public void setRightSelectable(boolean selected) {
        if (headRightImg != null) {
            headRightImg.setSelected(selected);
        }
    }

    /**
     * Tints only the right image; the title, right text and left image keep the themeColor read
     * from XML.
     */
    public void setThemeColor(int color) {
        if (headRightImg != null) {
            headRightImg.setColorFilter(color);
        }
    }

    public String getTitle() {
        // Reads the displayed text, which is empty rather than null when no title was set.
        return headTitle.getText().toString();
    }

    public View getTitleView() {
        return headTitle;
    }

    public void setTitleDrawableRight(@DrawableRes int res) {
        // Replaces all of the title's compound drawables with a single right one; res 0 removes
        // it.
        headTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
    }


    /**
     * CallBackListener
     */
    public interface OnTitleItemClickListener {
        void onTitleClick();
        void onLeftClick();
        /**
         * Called only from onClick and given the right image or right text view that was clicked.
         */
        void onRightClick(View view);
        void onSubRightClick(View view);
    }

    /**
     * No-op adapter, so callers override only the callbacks they need.
     */
    public static class SimpleOnTitleItemClickListener implements OnTitleItemClickListener {
        @Override
        public void onTitleClick() {}
        @Override
        public void onLeftClick() {}
        @Override
        public void onRightClick(View view) {}
        @Override
        public void onSubRightClick(View view) {}
    }
}
