/*
 * Builds and shows Android toasts in five styles (normal, warning, info, success and error) and
 * also shows plain system toasts. The styled entry points differ only in icon and tint colour, and
 * all of them end in the eight-argument custom(). That method inflates toast_layout, sets the
 * frame background, the optional icon and the text, and installs the view on the shared
 * currentToast. Overloads without a Context use RootUtils.context and call show() themselves,
 * while those taking a Context return the toast unshown. centerMessage keeps its own centerToast,
 * and the showToast overloads reuse mToast and only swap its text.
 */
package com.jalrovo.core.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovo.core.R;

public class CToast {
    /**
     * Text colour for every styled toast; the other four constants are the frame tints chosen by
     * warning, info, success and error.
     */
    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#FFFFFF");
    private static final int ERROR_COLOR = Color.parseColor("#FD4C5B");
    private static final int INFO_COLOR = Color.parseColor("#3F51B5");
    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int WARNING_COLOR = Color.parseColor("#FFA900");

    /**
     * Family name resolved by Typeface.create on each custom() call.
     */
    private static final String TOAST_TYPEFACE = "sans-serif-condensed";

    /**
     * Created with the application Context of the first custom() call and kept after that, so no
     * activity is held by it.
     */
    private static Toast currentToast;
    /**
     * Lazily created with the application Context and kept apart from currentToast, so the centre
     * gravity set on it never moves the styled toasts.
     */
    private static Toast centerToast;

    /**
     * Context-free overloads take their Context from RootUtils.context and show at once; with no
     * icon, withIcon is false, so the icon view is hidden.
     */
    public static void normal(String message) {
        normal(RootUtils.context, message, Toast.LENGTH_SHORT, null, false).show();
    }

    /**
     * Passing an icon turns withIcon on, so a null icon here ends in IllegalArgumentException
     * inside custom().
     */
    public static void normal(String message, Drawable icon) {
        normal(RootUtils.context, message, Toast.LENGTH_SHORT, icon, true).show();
    }

    public static void normal(String message, int duration) {
        normal(RootUtils.context, message, duration, null, false).show();
    }

    public static void normal(String message, int duration, Drawable icon) {
        normal(RootUtils.context, message, duration, icon, true).show();
    }

    /**
     * Returns the configured shared toast without showing it; the caller must call show().
     */
    public static Toast normal(String message, int duration, Drawable icon, boolean withIcon) {
        return custom(RootUtils.context, message, icon, DEFAULT_TEXT_COLOR, duration, withIcon);
    }

    public static void warning(String message) {
        warning(RootUtils.context, message, Toast.LENGTH_SHORT, true).show();
    }

    public static void warning(String message, int duration) {
        warning(RootUtils.context, message, duration, true).show();
    }

    /**
     * Tinting is always on here (shouldTint true); withIcon false hides the icon view, but the
     * drawable is still loaded.
     */
    public static Toast warning(String message, int duration, boolean withIcon) {
        return custom(RootUtils.context, message, getDrawable(RootUtils.context, R.drawable.ic_error_outline_white_48dp), DEFAULT_TEXT_COLOR, WARNING_COLOR, duration, withIcon, true);
    }

    public static void info(String message) {
        info(RootUtils.context, message, Toast.LENGTH_SHORT, true).show();
    }

    public static void info(String message, int duration) {
        info(RootUtils.context, message, duration, true).show();
    }

    public static Toast info(String message, int duration, boolean withIcon) {
        return custom(RootUtils.context, message, getDrawable(RootUtils.context, R.drawable.ic_info_outline_white_48dp), DEFAULT_TEXT_COLOR, INFO_COLOR, duration, withIcon, true);
    }

    public static void success(String message) {
        success(RootUtils.context, message, Toast.LENGTH_SHORT, true).show();
    }

    public static void success(String message, int duration) {
        success(RootUtils.context, message, duration, true).show();
    }

    public static Toast success(String message, int duration, boolean withIcon) {
        return custom(RootUtils.context, message, getDrawable(RootUtils.context, R.drawable.ic_check_white_48dp), DEFAULT_TEXT_COLOR, SUCCESS_COLOR, duration, withIcon, true);
    }

    public static void error(String message) {
        error(RootUtils.context, message, Toast.LENGTH_SHORT, true).show();
    }

    public static void error(String message, int duration) {
        error(RootUtils.context, message, duration, true).show();
    }

    public static Toast error(String message, int duration, boolean withIcon) {
        return custom(RootUtils.context, message, getDrawable(RootUtils.context, R.drawable.ic_clear_white_48dp), DEFAULT_TEXT_COLOR, ERROR_COLOR, duration, withIcon, true);
    }

    /**
     * Context-taking overloads mirror the ones above but return the toast unshown.
     */
    public static Toast normal(Context context, String message) {
        return normal(context, message, Toast.LENGTH_SHORT, null, false);
    }

    public static Toast normal(Context context, String message, Drawable icon) {
        return normal(context, message, Toast.LENGTH_SHORT, icon, true);
    }

    public static Toast normal(Context context, String message, int duration) {
        return normal(context, message, duration, null, false);
    }

    public static Toast normal(Context context, String message, int duration, Drawable icon) {
        return normal(context, message, duration, icon, true);
    }

    public static Toast normal(Context context, String message, int duration, Drawable icon, boolean withIcon) {
        return custom(context, message, icon, DEFAULT_TEXT_COLOR, duration, withIcon);
    }

    public static Toast warning(Context context, String message) {
        return warning(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast warning(Context context, String message, int duration) {
        return warning(context, message, duration, true);
    }

    public static Toast warning(Context context, String message, int duration, boolean withIcon) {
        return custom(context, message, getDrawable(context, R.drawable.ic_error_outline_white_48dp), DEFAULT_TEXT_COLOR, WARNING_COLOR, duration, withIcon, true);
    }

    public static Toast info(Context context, String message) {
        return info(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast info(Context context, String message, int duration) {
        return info(context, message, duration, true);
    }

    public static Toast info(Context context, String message, int duration, boolean withIcon) {
        return custom(context, message, getDrawable(context, R.drawable.ic_info_outline_white_48dp), DEFAULT_TEXT_COLOR, INFO_COLOR, duration, withIcon, true);
    }

    public static Toast success(Context context, String message) {
        return success(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast success(Context context, String message, int duration) {
        return success(context, message, duration, true);
    }

    public static Toast success(Context context, String message, int duration, boolean withIcon) {
        return custom(context, message, getDrawable(context, R.drawable.ic_check_white_48dp), DEFAULT_TEXT_COLOR, SUCCESS_COLOR, duration, withIcon, true);
    }

    public static Toast error(Context context, String message) {
        return error(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast error(Context context, String message, int duration) {
        return error(context, message, duration, true);
    }

    public static Toast error(Context context, String message, int duration, boolean withIcon) {
        return custom(context, message, getDrawable(context, R.drawable.ic_clear_white_48dp), DEFAULT_TEXT_COLOR, ERROR_COLOR, duration, withIcon, true);
    }

    /**
     * Untinted path: it passes -1 as tintColor with shouldTint false, so the plain toast_frame is
     * used and the tint value is never read.
     */
    public static Toast custom(Context context, String message, Drawable icon, int textColor, int duration, boolean withIcon) {
        return custom(context, message, icon, textColor, -1, duration, withIcon, false);
    }

    /**
     * iconRes is resolved before the call, so an invalid id fails here even when withIcon is
     * false.
     */
    public static Toast custom(Context context, String message, int iconRes, int textColor, int tintColor, int duration, boolean withIcon, boolean shouldTint) {
        Drawable icon = getDrawable(context, iconRes);
        return custom(context, message, icon, textColor, tintColor, duration, withIcon, shouldTint);
    }

    /**
     * Every call returns the same currentToast with its view and duration replaced, so a Toast
     * reference obtained earlier now carries the latest message; a fresh layout is inflated each
     * time.
     */
    public static Toast custom(Context context, String message, Drawable icon, int textColor, int tintColor, int duration, boolean withIcon, boolean shouldTint) {
        // Only the application Context is used from here on, so an Activity passed by the caller
        // is not kept in the static toast.
        context = context.getApplicationContext();
        if (currentToast == null) {
            currentToast = new Toast(context);
        }
        // Inflated with a null root, so no parent layout parameters are applied to the layout's
        // root.
        View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_layout, null);
        ImageView toastIcon = (ImageView) layout.findViewById(R.id.toast_icon);
        TextView tv = (TextView) layout.findViewById(R.id.toast_text);
        // With shouldTint the nine-patch frame is recoloured to tintColor; otherwise the stock
        // toast_frame is used as it is.
        Drawable drawable = shouldTint ? tint9PatchDrawableFrame(context, tintColor) : getDrawable(context, R.drawable.toast_frame);
        setBackground(layout, drawable);
        if (withIcon) {
            if (icon == null) {
                throw new IllegalArgumentException("Avoid passing 'icon' as null if 'withIcon' is set to true");
            }
            // The icon becomes the ImageView's background, not its image source, so it is drawn
            // over the view's full bounds.
            setBackground(toastIcon, icon);
        } else {
            // GONE removes the icon's space, so the text is laid out with no gap.
            toastIcon.setVisibility(View.GONE);
        }
        tv.setTextColor(textColor);
        tv.setText(message);
        tv.setTypeface(Typeface.create(TOAST_TYPEFACE, Typeface.NORMAL));
        currentToast.setView(layout);
        // Set on every call, so it overrides the duration left on the shared toast by the previous
        // styled call.
        currentToast.setDuration(duration);
        return currentToast;
    }

    /**
     * Casts to NinePatchDrawable, so toast_frame must be a nine-patch or a ClassCastException is
     * thrown. SRC_IN keeps the frame's alpha and replaces its colour; with ERROR_COLOR, every
     * non-transparent pixel of the frame is painted in that colour.
     */
    public static final Drawable tint9PatchDrawableFrame(Context context, int tintColor) {
        NinePatchDrawable toastDrawable = (NinePatchDrawable) getDrawable(context, R.drawable.toast_frame);
        toastDrawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        return toastDrawable;
    }

    /**
     * Uses setBackground from API 16 (JELLY_BEAN) and the deprecated setBackgroundDrawable below
     * it; both set the view's background.
     */
    @SuppressWarnings("deprecation")
    public static final void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Context.getDrawable exists from API 21 (LOLLIPOP); older releases fall back to
     * Resources.getDrawable.
     */
    public static final Drawable getDrawable(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        } else {
            //noinspection deprecation
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * Shared by showToast(String), showToast(int) and both showToast(Context, ...) overloads that
     * take a duration; the first of them to run creates it.
     */
    private static Toast mToast;
    /**
     * Reuses centerToast but inflates a new center_toast view each call, then shows it at once
     * with LENGTH_SHORT.
     */
    public static void centerMessage(String msg, Context mContext) {
        mContext = mContext.getApplicationContext();
        if (centerToast == null) {
            centerToast = new Toast(mContext);
        }
        View layout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.center_toast, null);
        TextView tv = (TextView) layout.findViewById(R.id.toast_text);
        tv.setText(msg);
        // Offsets of 12 horizontally and 20 vertically, in pixels, are applied relative to the
        // centre position.
        centerToast.setGravity(Gravity.CENTER, 12, 20);
        centerToast.setDuration(Toast.LENGTH_SHORT);
        centerToast.setView(layout);
        centerToast.show();
    }

    /**
     * Makes a new system toast on every call instead of using the cached mToast.
     */
    public static void showToast(Context mContext, String msg, boolean isLongTime) {
        if (isLongTime) {
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like the other short and long helpers, this makes a new toast per call from
     * RootUtils.context; the resId variants resolve the string first.
     */
    public static void showToastShort(String msg){
        Toast.makeText(RootUtils.context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToastShort(int resId){
        Toast.makeText(RootUtils.context, RootUtils.context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(String msg){
        Toast.makeText(RootUtils.context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showToastLong(int resId){
        Toast.makeText(RootUtils.context, RootUtils.context.getString(resId), Toast.LENGTH_LONG).show();
    }

    /**
     * 复用同一个 mToast，只更新文字
     * */
    public static void showToast(String msg){
        // The first call fixes mToast's Context and duration (LENGTH_LONG here); later calls
        // change only its text, so a shorter duration set first by showToast(Context, String, int)
        // stays in force.
        if(mToast == null){
            mToast = Toast.makeText(RootUtils.context, msg, Toast.LENGTH_LONG);
        }else{
            mToast.setText(msg);
        }

        mToast.show();
    }

    public static void showToast(int resId){
        if(mToast == null){
            mToast = Toast.makeText(RootUtils.context, RootUtils.context.getString(resId), Toast.LENGTH_LONG);
        }else{
            mToast.setText(RootUtils.context.getString(resId));
        }
        mToast.show();
    }

    public static void showToast(Context context,int msgId,int duration) {
        // Resolves msgId through the given Context, then shares mToast with the String overload.
        showToast(context,context.getString(msgId),duration);
    }

    /**
     * The duration is used only when mToast does not exist yet.
     */
    public static void showToast(Context context,String msg,int duration) {
        if (mToast == null) {
            // Keeps the application Context so the static toast does not hold the caller's
            // Context.
            mToast = Toast.makeText(context.getApplicationContext(), msg, duration);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

}
