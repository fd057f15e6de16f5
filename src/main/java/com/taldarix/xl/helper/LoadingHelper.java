/*
 * Two static helpers for the wallet screens: dismissLoading does nothing, and showMessage shows
 * its text as a short toast through ToastUtil.
 */
package com.taldarix.xl.helper;

import android.content.Context;

import com.taldarix.xl.util.ToastUtil;

public class LoadingHelper {
    /**
     * Closes the loading dialog. The wallet screens never open one, so there is nothing to close.
     */
    public static void dismissLoading() {
    }

    public static void showMessage(Context context, String message) {
        ToastUtil.show(context, message);
    }
}
