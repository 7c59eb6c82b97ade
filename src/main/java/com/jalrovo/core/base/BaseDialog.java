/*
 * Builds an overlay dialog from a Builder and shows it by adding a full-screen layer to the host
 * activity's decor view, not by opening a window. The constructor does all the layout work once:
 * it wraps the content in rootView, turns the builder's dp margins into pixels, and routes outside
 * taps and the back key to dismiss(). show() and dismiss() add and remove rootView, and
 * isShowing() reads only whether rootView has a parent, so repeated calls do nothing and a
 * dismissed dialog can be shown again.
 */
package com.jalrovo.core.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.jalrovo.core.R;
import com.jalrovo.core.utils.DisplayUtil;

/**
 * A dialog drawn in the activity's decor view: a dimmed full-screen layer holding the content at
 * the chosen gravity. Margins are in dp.
 */
public class BaseDialog {
    protected Context context;
    protected ViewGroup decorView;
    protected FrameLayout rootView;
    protected View contentView;
    protected Animation dialogInAnim;

    public BaseDialog(Context context) {
        this(new Builder(context));
    }

    public BaseDialog(Builder builder) {
        context = builder.context;
        // The context must be an Activity; any other Context fails this cast with a
        // ClassCastException, so an application context cannot host the dialog.
        decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        // With no content set, an empty FrameLayout is used instead, so later code never meets a
        // null contentView.
        contentView = builder.contentView != null ? builder.contentView : new FrameLayout(context);

        rootView = new FrameLayout(context);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(builder.backGroundColor);
        // Outside the content only the dimmed layer is hit; the content swallows its own taps.
        rootView.setOnClickListener(v -> {
            // The listeners keep the builder and read its flags at event time, so builder setters
            // called after construction still take effect here and in the back-key check.
            if (builder.outSideCancelable) {
                dismiss();
            }
        });
        // Clickable by default, so touches on the dimmed area are consumed and never reach the
        // activity underneath.
        setRootCanClick(true);

        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        // Copying the content's own margin params keeps the width and height from its layout, as
        // setContentRes inflates it; a view with no params or plain params gets wrap_content both
        // ways.
        FrameLayout.LayoutParams params = lp instanceof ViewGroup.MarginLayoutParams
                ? new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (builder.fullScreen) {
            // Only the width is forced. Example: margins of 16 dp left and right at density 2 give
            // content 64 px narrower than the screen.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        params.gravity = builder.gravity;
        // These margins replace any copied from the layout; dp2px rounds, so 10 dp at density 1.5
        // gives 15 px.
        params.setMargins(DisplayUtil.dp2px(context, builder.marginLeft), DisplayUtil.dp2px(context, builder.marginTop),
                DisplayUtil.dp2px(context, builder.marginRight), DisplayUtil.dp2px(context, builder.marginBottom));
        contentView.setLayoutParams(params);
        // Clickable content consumes its own taps, so they never reach rootView's dismiss
        // listener, and focus lets the key listener receive the back key.
        contentView.setClickable(true);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_UP acts, so one press dismisses once; the key is consumed even when back
            // is not cancelable, which keeps the activity from handling it while the dialog shows.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && isShowing()) {
                if (builder.backCancelable) {
                    dismiss();
                }
                return true;
            }
            return false;
        });
        rootView.addView(contentView);

        // Any animationGravity other than BOTTOM gets the centre animation, loaded once and
        // replayed on each show.
        dialogInAnim = AnimationUtils.loadAnimation(context,
                builder.animationGravity == Gravity.BOTTOM ? R.anim.dialog_in_bottom : R.anim.dialog_in_center);
    }

    /**
     * Whether the dimmed layer takes touches; when false they reach the screen below.
     */
    public void setRootCanClick(boolean isRootCanClick) {
        rootView.setClickable(isRootCanClick);
    }

    /**
     * Puts the dialog layer on screen; subclasses may add their own steps.
     */
    protected void onAttached(View v) {
        // An override must still add v to decorView, because isShowing() depends on rootView
        // having a parent.
        decorView.addView(v);
        contentView.startAnimation(dialogInAnim);
        contentView.requestFocus();
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        onAttached(rootView);
    }

    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        // Stops an entrance animation that is still running when the dialog closes early.
        contentView.clearAnimation();
        decorView.removeView(rootView);
    }

    public boolean isShowing() {
        return rootView.getParent() != null;
    }

    public <T extends View> T getView(@IdRes int id) {
        // Searches only the content, not rootView, and returns null when the id is absent.
        return contentView.findViewById(id);
    }

    public static class Builder {
        protected Context context;
        protected View contentView;
        protected int backGroundColor = Color.parseColor("#80000000");
        private int gravity = Gravity.CENTER;
        private int animationGravity = Gravity.CENTER;
        private int marginLeft, marginTop, marginRight, marginBottom;
        private boolean outSideCancelable = true;
        private boolean backCancelable = true;
        private boolean fullScreen;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Inflates the layout now, keeping its own width and height.
         */
        public Builder setContentRes(@LayoutRes int contentRes) {
            contentView = LayoutInflater.from(context).inflate(contentRes, new FrameLayout(context), false);
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setBackCancelable(boolean backCancelable) {
            this.backCancelable = backCancelable;
            return this;
        }

        public Builder setOutSideCancelable(boolean outSideCancelable) {
            this.outSideCancelable = outSideCancelable;
            return this;
        }

        public Builder setBackGroundColor(int backGroundColor) {
            this.backGroundColor = backGroundColor;
            return this;
        }

        public Builder setInnerMargin(int left, int top, int right, int bottom) {
            marginLeft = left;
            marginTop = top;
            marginRight = right;
            marginBottom = bottom;
            return this;
        }

        /**
         * Makes the content as wide as the screen, less the margins.
         */
        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setAnimationGravity(int animationGravity) {
            this.animationGravity = animationGravity;
            return this;
        }

        public BaseDialog create() {
            return new BaseDialog(this);
        }
    }
}
