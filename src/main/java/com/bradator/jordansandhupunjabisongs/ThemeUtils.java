/*
 * Static helpers that resolve theme attributes of a context into resource ids and colours, or wrap
 * a context in another theme; the colour helpers use -1 to mean not set.
 */
package com.bradator.jordansandhupunjabisongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme resource an attribute points at, or 0 when the theme doesn't set it.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final value; resourceId is 0 when that
        // value is a plain value rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        // Only the theme changes; resources still come from the given context.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getForegroundColor(Context context) {
        // There is no fallback here, unlike getSecondaryColor, so an unset attribute gives -1.
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the given colour when the theme has none.
     */
    static int getSecondaryColor(Context context, int defaultColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        return color != -1 ? color : defaultColor;
    }

    /**
     * The colour an attribute resolves to (a colour or a colour state list), or -1 when unset.
     */
    static int resolveColor(Context context, int attr) {
        // The attribute is looked up in the context's theme; recycle in the finally runs even if
        // getColor throws for a value that is not a colour.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }
}
