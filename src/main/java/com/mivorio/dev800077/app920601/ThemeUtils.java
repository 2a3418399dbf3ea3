package com.mivorio.dev800077.app920601;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the theme's attributes.
 */
final class ThemeUtils {
    /** The colour an attribute of the context's theme names, or 0 when the theme has none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource an attribute of the context's theme names, such as a theme; 0 when none. */
    static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return textColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return textColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int textColor(Context context, int attr, int fallback) {
        TypedArray colors = context.obtainStyledAttributes(new int[] {attr});
        try {
            return colors.getColor(0, fallback);
        } finally {
            colors.recycle();
        }
    }
}
