package com.sytato.songs.fatnahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Colours read from the current theme, and the colours derived from them for the control bar.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds. */
    static int getAttrColor(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrResId});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The resource an attribute of the context's theme names, or 0 when it is not set. */
    static int getAttrResourceId(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrResId});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The primary colour of a theme. */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Halfway between the active colour and the theme colour it is shown on. */
    static int getInactiveColor(int themeColor, int activeColor) {
        return ColorUtils.blendARGB(activeColor, themeColor, 0.5f);
    }
}
