package com.valredex.musicaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme and from the toolbar theme it names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute names, or 0 when it is not set.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme made of the given style alone.
     */
    public static Resources.Theme getThemeStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, the one its titles are drawn in.
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The colour half way between the given one and the theme's secondary text colour, for
     * controls that are shown as inactive.
     */
    public static int blendColor(Resources.Theme theme, int color) {
        int other = getColor(theme, android.R.attr.textColorSecondary, Color.GRAY);
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2,
                          (Color.red(color) + Color.red(other)) / 2,
                          (Color.green(color) + Color.green(other)) / 2,
                          (Color.blue(color) + Color.blue(other)) / 2);
    }

    public static int getColorAttr(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.resourceId != 0) {
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        return value.data;
    }
}
