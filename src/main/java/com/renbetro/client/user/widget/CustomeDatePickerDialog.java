/*
 * Full-width dialog anchored to the bottom of the screen, showing a PhoneAdapter list between a
 * header view and a footer view; tapping the footer dismisses the dialog. The window is sized,
 * positioned and given its animation after the content view is set.
 */
package com.renbetro.client.user.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.PhoneAdapter;

public class CustomeDatePickerDialog extends Dialog {
    private ListView mLvPhone;
    private DateSetCallback callback;
    public CustomeDatePickerDialog(final Activity context,
                                   DateSetCallback callback) {
        super(context, R.style.MyDatePickerDialog);
        setContentView(R.layout.date_picker_popwindow);
        mLvPhone = (ListView) findViewById(R.id.lv_phone);
        //设置头部和尾部
        View headerView = LayoutInflater.from(context).inflate(R.layout.header_phone, mLvPhone, false);
        View footerView = LayoutInflater.from(context).inflate(R.layout.footer_phone, mLvPhone, false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Header and footer are added before setAdapter, which older ListView versions require.
        mLvPhone.addHeaderView(headerView);
        mLvPhone.addFooterView(footerView);

        // 设置Adapter
        PhoneAdapter adapter = new PhoneAdapter(context);
        mLvPhone.setAdapter(adapter);

        // 设置Dialog的大小及动画效果
        Window window = this.getWindow();
        WindowManager.LayoutParams lm = window.getAttributes();
        int width = context.getWindowManager().getDefaultDisplay().getWidth();
        int height = context.getWindowManager().getDefaultDisplay()
                .getHeight() / 2;
        // Full screen width; the height wraps the content.
        lm.width = width;
        lm.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lm.alpha = 1.0f;
        window.setAttributes(lm);
        // Anchors the window to the bottom edge of the screen.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_anim);
    }

    /*
     * 设置点击事件回调的接口，返回选择后的日期
     */
    public interface DateSetCallback {
        void onDateSet(int year, int month, int day);
    }
}
