/*
 * Loading dialog that shows a message only when one was given; touches outside it do not cancel
 * it.
 */
package com.renbetro.client.user.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.renbetro.client.user.R;

public class CustomeLoadingDialog extends Dialog {
    private String mInfo = "";

    public CustomeLoadingDialog(Context context) {
        super(context, R.style.CustomeLoadingDialog);
    }

    /**
     * Unlike the other two constructors, this one uses the default dialog theme, and it resolves
     * the message from a string resource at construction time.
     */
    public CustomeLoadingDialog(Context context,int infoResId) {
        super(context);
        this.mInfo = context.getResources().getString(infoResId);
    }

    public CustomeLoadingDialog(Context context, String info) {
        super(context, R.style.CustomeLoadingDialog);
        this.mInfo = info;
    }

    public String getmInfo() {
        return mInfo;
    }

    public void setmInfo(String mInfo) {
        this.mInfo = mInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_custome_loading_dialog);
        // An empty message leaves the layout's own text in place; setmInfo has an effect only if
        // it is called before onCreate runs, that is, before the dialog is first shown.
        if(!"".equals(mInfo)){
            TextView tvInfo = (TextView) findViewById(R.id.tv_info_dialog_loading);
            tvInfo.setText(mInfo);
        }
        setCanceledOnTouchOutside(false);
    }
}
