/*
 * Wraps a loading dialog and keeps the most recently created one in a static field. A request can
 * show it, and a later callback can look it up by the same Context and dismiss it. Creating one
 * with a string resource always replaces the stored dialog, while the Context-only lookup reuses
 * it when the Context is the same object.
 */
package com.renbetro.client.user.util;

import android.content.Context;

import com.renbetro.client.user.widget.CustomeLoadingDialog;

/**
 * 加载对话框。getInstance(Context, int) 每次新建一个带提示文字的对话框，并记为当前对话框；
 * getInstance(Context) 取回同一 Context 的当前对话框，用来在请求回调里关掉先前显示的那个。
 */
public class DialogUtil {

    private static DialogUtil dialogUtil;

    private Context mContext;
    private CustomeLoadingDialog mDialog;

    private DialogUtil(Context context, String info) {
        mContext = context;
        mDialog = new CustomeLoadingDialog(context, info);
    }

    /**
     * @param info 提示文字的字符串资源 id
     */
    public static DialogUtil getInstance(Context context, int info) {
        dialogUtil = new DialogUtil(context, context.getResources().getString(info));
        return dialogUtil;
    }

    /**
     * 返回该 Context 的当前对话框；没有时新建一个，显示布局里默认的文字。
     */
    public static DialogUtil getInstance(Context context) {
        // Context is compared by reference, so a different Activity gets a fresh dialog with empty
        // text instead of another screen's dialog.
        if (dialogUtil == null || dialogUtil.mContext != context) {
            dialogUtil = new DialogUtil(context, "");
        }
        return dialogUtil;
    }

    public void showDialog() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismissDialog() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
