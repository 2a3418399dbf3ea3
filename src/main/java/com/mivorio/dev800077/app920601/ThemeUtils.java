package com.mivorio.dev800077.app920601;

import android.content.Context;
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
}
