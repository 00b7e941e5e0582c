/*
 * Shows short toasts from either a string resource id or a literal string.
 */
package com.renbetro.client.user.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具
 */
public class ToastUtil {

    private ToastUtil() {
    }

    /**
     * Toast resolves the resource id itself, so an invalid id throws Resources.NotFoundException.
     */
    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
