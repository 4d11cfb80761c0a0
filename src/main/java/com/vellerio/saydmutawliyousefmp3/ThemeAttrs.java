/*
 * Small helpers that read values from a context's theme. Colours go through getColor, which
 * obtains a one-element TypedArray for the attribute and returns the fallback when the theme does
 * not set it.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute lookups.
 */
class ThemeAttrs {

    /**
     * Default toolbar title colour, white at 87% opacity.
     */
    private static final int DEFAULT_TITLE_COLOR = 0xDFFFFFFF;

    /**
     * The resource the attribute points to, or 0 when the theme does not set it.
     */
    static int resolveAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a chain of attribute references is followed to its end; a literal
        // value such as an inline colour leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context wrapTheme(Context context, int themeResId) {
        // The wrapper layers themeResId over the context's theme for views inflated from it.
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTitleColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, DEFAULT_TITLE_COLOR);
    }

    static int getSubtitleColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        // The fallback 0 is fully transparent, so a caller cannot tell an unset attribute from a
        // transparent colour.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        // The TypedArray is recycled before returning, since it is pooled and must not be used
        // afterwards.
        a.recycle();
        return color;
    }
}
