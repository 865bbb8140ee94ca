/*
 * Static helpers that read theme attributes as resource ids or ARGB colours, falling back to a
 * given value when the attribute is missing. obtainTheme builds a copy of a context's theme with
 * one more style on top, and the getters can then read from that copy.
 */
package com.dratatec.mcdavomusicas;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the id returned is the final resource's, not an
        // intermediate attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    public static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first makes the style an overlay on the context's theme. Passing true to
        // applyStyle lets it replace attributes that are already set, and the context's own theme
        // is not changed.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, which its icons share.
     */
    public static int getIconColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The colour at the theme's disabled alpha, for controls whose mode is off.
     */
    public static int getDimmedColor(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Scales only the alpha: 0xFF112233 at disabledAlpha 0.5 gives round(127.5) = 128, so the
        // result is 0x80112233. A theme without the attribute uses 0.5.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        // The colour is read before recycle, because a recycled TypedArray must not be used again.
        values.recycle();
        return color;
    }
}
