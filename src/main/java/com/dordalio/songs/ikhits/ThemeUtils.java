package com.dordalio.songs.ikhits;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The theme resource an attribute points at, 0 when it points at none. */
    static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Resources.Theme obtainTheme(Context context, int themeResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme)
    {
        return readColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, or the active colour at half its alpha. */
    static int getInactiveColor(Resources.Theme theme, int activeColor)
    {
        int halfAlpha = (((activeColor >>> 24) / 2) << 24) | (activeColor & 0x00FFFFFF);
        return readColor(theme, android.R.attr.textColorSecondary, halfAlpha);
    }

    static int getColor(Context context, int attr)
    {
        return readColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int readColor(Resources.Theme theme, int attr, int defaultColor)
    {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
