/*
 * Colours the activity's status bar with the theme colour that ThemeUtil resolves against that
 * same activity.
 */
package com.taldarix.xl.util;

import android.app.Activity;

public class WindowUtil {
    /**
     * Gives the screen's status bar the theme colour.
     */
    public static void setup(Activity activity) {
        activity.getWindow().setStatusBarColor(ThemeUtil.getInstance(activity).getThemeColor());
    }
}
