/*
 * Reads values from the theme and the app's resources for screen titles and colours.
 * getParentTitle maps a screen index through the activity_000_classes array to a string resource
 * named after that screen.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;

/**
 * Colours and labels taken from the theme and the app's resources.
 */
class ThemeResolver {

    static int getAccentColor(Context context) {
        // Gives 0 when the theme does not set colorAccent.
        return ThemeAttrs.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The application label; the colour argument is not used.
     */
    static String getAppLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The title of the screen at parentIndex of activity_000_classes, or "" when there is none
     * (parentIndex -1 means no match).
     */
    static String getParentTitle(Context context, int parentIndex) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (parentIndex >= 0 && parentIndex < names.length) {
            // Example: an entry "Audio126242" looks up the string resource
            // "Audio126242_activity_title" in this package.
            int titleId = context.getResources().getIdentifier(names[parentIndex] + "_activity_title", "string", context.getPackageName());
            // getIdentifier returns 0 when no such string exists, which also ends in "".
            if (titleId != 0) {
                return context.getString(titleId);
            }
        }
        return "";
    }
}
