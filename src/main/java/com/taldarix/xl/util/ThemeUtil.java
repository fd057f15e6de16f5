/*
 * Resolves the app's theme colour resource against a context. getInstance makes a new wrapper at
 * every call and keeps no shared state, so callers may pass any context.
 */
package com.taldarix.xl.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.taldarix.xl.R;

public class ThemeUtil {
    private final Context context;

    private ThemeUtil(Context context) {
        this.context = context;
    }

    public static ThemeUtil getInstance(Context context) {
        return new ThemeUtil(context);
    }

    public int getThemeColor() {
        return ContextCompat.getColor(context, R.color.theme_color);
    }
}
