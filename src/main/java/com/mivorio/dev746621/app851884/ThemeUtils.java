/*
 * Reads colours and resources from a context's theme for tinting controls. getThemeResId finds the
 * theme resource an attribute points at, getThemedContext wraps a context in it, and getIconColor
 * then reads textColorPrimary from that wrapped context so the colour matches the theme.
 * getDimmedIconColor halves the alpha of such a colour. All methods are static and keep no state.
 */
package com.mivorio.dev746621.app851884;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours taken from theme attributes, used to tint the music controls.
 */
public class ThemeUtils {

    /**
     * The resource the attribute refers to in the context's theme, 0 when none.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final resource, so resourceId names it;
        // a theme without the attribute gives false and the 0 result.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, which icons on that theme use.
     */
    static int getIconColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at half its alpha, for icons that show an option as off.
     */
    static int getDimmedIconColor(Context themed, int color) {
        // Integer division rounds the alpha down: an opaque 255 becomes 127, and a colour with
        // alpha 1 becomes fully transparent.
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The attribute as a colour (a colour state list gives its default colour), black when unset.
     */
    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, Color.BLACK);
        // The array is recycled only after the read, since it must not be used once recycled.
        values.recycle();
        return color;
    }
}
