/*
 * Shows a modal tip with an optional title, a message and either two buttons (cancel and confirm)
 * or a single OK button, configured through the nested Builder. The Builder collects strings,
 * listeners and flags, and create() passes it to the constructor, which looks up the views by id,
 * chooses which buttons and message view are visible, and wires the click handlers. Both message
 * views receive the same text, and the bold flag decides which of them is shown. onAttached adds
 * the root view to decorView, then starts the entrance animation on the content.
 */
package com.jalrovo.proj.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.jalrovo.core.base.BaseDialog;
import com.jalrovo.proj.R;

public class TipsDialog extends BaseDialog {
    private TextView content;
    private TextView content2;
    private TextView confirm;
    private TextView tvOK;
    private TextView title;

    public TipsDialog(Context context) {
        super(context);
    }

    /**
     * contentView must already contain views with the ids looked up below; everything the Builder
     * stored is applied here once, so later Builder changes only matter where a click handler
     * reads the builder at click time.
     */
    public TipsDialog(Builder builder) {
        super(builder);
        content = contentView.findViewById(R.id.tv_content);
        content2 = contentView.findViewById(R.id.tv_content2);
        TextView cancel = contentView.findViewById(R.id.tv_cancel);
        confirm = contentView.findViewById(R.id.tv_confirm);
        tvOK = contentView.findViewById(R.id.tv_ok);
        title = contentView.findViewById(R.id.tv_title);
        // LinkMovementMethod lets clickable spans in a CharSequence message respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content2.setMovementMethod(LinkMovementMethod.getInstance());
        // Both buttons start visible and are then hidden by the rules below, so the order of these
        // checks decides the final layout.
        cancel.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.VISIBLE);
        // tv_title may be absent from the layout, so it is checked for null; an empty title hides
        // it rather than leaving a blank line.
        if (title != null) {
            if (TextUtils.isEmpty(builder.title)) {
                title.setVisibility(View.GONE);
            } else {
                title.setText(builder.title);
                title.setVisibility(View.VISIBLE);
            }
        }
        tvOK.setVisibility(View.GONE);
        // A cancel label with no confirm label shows only the cancel button.
        if (TextUtils.isEmpty(builder.confirm)) {
            confirm.setVisibility(View.GONE);
        }
        // Without a cancel label the dialog switches to single-button mode: cancel and confirm are
        // hidden and tvOK is shown with the confirm label, e.g. setConfirmBtn("OK") alone gives
        // one OK button.
        if (TextUtils.isEmpty(builder.cancel)) {
            cancel.setVisibility(View.GONE);
            confirm.setVisibility(View.GONE);
            tvOK.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(builder.content)) {
            content.setText(builder.content);
            content2.setText(builder.content);
        }
        // The default isBold of true shows content; false shows content2 instead.
        content.setVisibility(builder.isBold() ? View.VISIBLE : View.GONE);
        content2.setVisibility(builder.isBold() ? View.GONE : View.VISIBLE);
        cancel.setText(builder.cancel);
        confirm.setText(builder.confirm);
        tvOK.setText(builder.confirm);
        // Cancel always dismisses, after running its listener when one was given.
        if (builder.cancelListener == null) {
            cancel.setOnClickListener(v -> dismiss());
        } else {
            cancel.setOnClickListener(v -> {
                if (builder.cancelListener != null) {
                    builder.cancelListener.onClick(v);
                }
                dismiss();
            });
        }
        // With no confirm listener, confirm and OK always dismiss, whatever isDismiss says.
        if (builder.confirmListener == null) {
            confirm.setOnClickListener(v -> dismiss());
            tvOK.setOnClickListener(v -> dismiss());
        } else {
            confirm.setOnClickListener(v -> {
                // The listener is read from the builder when the click happens; after running it,
                // the dialog stays open if setDismiss(false) was called.
                if (builder.confirmListener != null) {
                    builder.confirmListener.onClick(v);
                }
                if (builder.isDismiss) {
                    dismiss();
                }
            });
            tvOK.setOnClickListener(v -> {
                if (builder.confirmListener != null) {
                    builder.confirmListener.onClick(v);
                }
                if (builder.isDismiss) {
                    dismiss();
                }
            });
        }
    }

    /**
     * 设置confirm 监听
     *
     * @param listener
     */
    public void setOnConfirmClickListener(View.OnClickListener listener) {
        // Replaces the handlers built in the constructor on both confirm and OK, so automatic
        // dismissal and isDismiss no longer apply and the listener must call dismiss itself.
        confirm.setOnClickListener(listener);
        tvOK.setOnClickListener(listener);
    }


    @Override
    public void setRootCanClick(boolean isRootCanClick) {
        super.setRootCanClick(isRootCanClick);
    }

    @Override
    protected void onAttached(View v) {
        decorView.addView(v);
        contentView.startAnimation(dialogInAnim);
        contentView.requestFocus();
    }

    public TipsDialog setDrawableTop(int res) {
        // Only content receives the top drawable, so it is seen only while isBold is true and
        // content is the visible message view.
        content.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
        return this;
    }

    /**
     * Holds everything the dialog constructor reads; setters return this Builder so calls chain up
     * to create().
     */
    public static class Builder extends BaseDialog.Builder {
        private CharSequence content;
        private String confirm;
        private String title;
        private String cancel;
        /**
         * 点击确定按钮是否让对话框消失
         */
        private boolean isDismiss = true;

        public Builder(Context context) {
            super(context);
            // Defaults are a horizontal inner margin of 40 on each side, the dialog_tip layout,
            // full-screen mode and centred placement and animation.
            setInnerMargin(40, 0, 40, 0);
            setContentRes(R.layout.dialog_tip).setFullScreen(true);
            setGravity(Gravity.CENTER);
            setAnimationGravity(Gravity.CENTER);
        }

        @Override
        public Builder setContentRes(int contentRes) {
            super.setContentRes(contentRes);
            return this;
        }

        @Override
        public Builder setContentView(View contentView) {
            // Stores the view directly on the inherited field instead of calling the superclass
            // setter.
            this.contentView = contentView;
            return this;
        }

        @Override
        public Builder setBackCancelable(boolean backCancelable) {
            super.setBackCancelable(backCancelable);
            return this;
        }

        @Override
        public Builder setOutSideCancelable(boolean outSideCancelable) {
            super.setOutSideCancelable(outSideCancelable);
            return this;
        }

        public Builder setTitle(int title) {
            // Resource ids are turned into strings immediately, using the Builder's context.
            this.title = context.getResources().getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        @Override
        public Builder setBackGroundColor(int backGroundColor) {
            this.backGroundColor = backGroundColor;
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setContent(@StringRes int content) {
            this.content = context.getResources().getString(content);
            return this;
        }

        public Builder setCancelBtn(String cancel, View.OnClickListener cancelListener) {
            this.cancel = cancel;
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setCancelBtn(@StringRes int cancel, View.OnClickListener cancelListener) {
            this.cancel = context.getResources().getString(cancel);
            this.cancelListener = cancelListener;
            return this;
        }

        /**
         * Unlike the two-argument form, this leaves any cancel listener set earlier unchanged.
         */
        public Builder setCancelBtn(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder setCancelBtn(@StringRes int cancel) {
            this.cancel = context.getResources().getString(cancel);
            return this;
        }

        public Builder setConfirmBtn(String confirm, View.OnClickListener confirmListener) {
            this.confirm = confirm;
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setConfirmBtn(String confirm) {
            // Passes null, so a confirm listener set by an earlier call is cleared and confirm
            // falls back to plain dismissal.
            return setConfirmBtn(confirm, null);
        }

        public Builder setConfirmBtn(@StringRes int confirm, View.OnClickListener confirmListener) {
            this.confirm = context.getResources().getString(confirm);
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setConfirmBtn(@StringRes int confirm) {
            return setConfirmBtn(confirm, null);
        }

        @Override
        public TipsDialog create() {
            return new TipsDialog(this);
        }

        private View.OnClickListener cancelListener;
        private View.OnClickListener confirmListener;
        private boolean isBold = true;

        public boolean isBold() {
            return isBold;
        }

        public Builder setBold(boolean bold) {
            // Chooses content (true) or content2 (false) as the visible message view.
            isBold = bold;
            return this;
        }

        public Builder setDismiss(boolean dismiss) {
            // Only has an effect while a confirm listener is set; see the constructor.
            isDismiss = dismiss;
            return this;
        }
    }

}
