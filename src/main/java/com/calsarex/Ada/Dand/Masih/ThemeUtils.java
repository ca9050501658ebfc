package com.calsarex.Ada.Dand.Masih;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours taken from the app's themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The primary colour of the activity's theme.
     */
    public static int getColorTheme(Context context) {
        return getAttributeColor(context, R.attr.colorPrimary);
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The primary text colour of a theme, or -1 when it has none.
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
        try {
            return array.getColor(0, -1);
        } finally {
            array.recycle();
        }
    }

    /**
     * Active controls are drawn fully opaque.
     */
    public static int toActiveColor(int color) {
        return color | 0xFF000000;
    }

    /**
     * Inactive controls take the theme colour, or the active one when the theme has none, at
     * 54% opacity.
     */
    public static int toInactiveColor(int themeColor, int activeColor) {
        int color = (themeColor != -1) ? themeColor : activeColor;
        return (color & 0x00FFFFFF) | 0x8A000000;
    }

    /**
     * The colour a theme attribute resolves to, or 0 when the theme does not set it.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId);
        }
        return value.data;
    }
}
