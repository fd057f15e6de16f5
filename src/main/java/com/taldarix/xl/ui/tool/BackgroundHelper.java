/*
 * Replaces a view's background with a drawable resource resolved through the given context.
 */
package com.taldarix.xl.ui.tool;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class BackgroundHelper {
    public static void setBackground(Context context, View view, int drawableRes) {
        view.setBackground(ContextCompat.getDrawable(context, drawableRes));
    }
}
