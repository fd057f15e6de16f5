/*
 * Shows short toasts: show takes literal text, and showNetError first looks up the net_error
 * string in the given context.
 */
package com.taldarix.xl.util;

import android.content.Context;
import android.widget.Toast;

import com.taldarix.xl.R;

public class ToastUtil {
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNetError(Context context) {
        show(context, context.getString(R.string.net_error));
    }
}
