/*
 * Shows a bottom dialog listing service phone numbers and opens the dialer for the number the user
 * taps.
 */
package com.renbetro.client.user.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.widget.CustomeDatePickerDialog;

/**
 * 客服电话
 */
public class MyPhoneUtil {

    private MyPhoneUtil() {
    }

    /**
     * 在屏幕底部弹出客服电话列表，点击某个号码打开拨号界面，点击底部取消关闭列表。
     */
    public static void dial(final Activity activity) {
        final CustomeDatePickerDialog dialog = new CustomeDatePickerDialog(activity, null);
        ListView lvPhone = (ListView) dialog.findViewById(R.id.lv_phone);
        lvPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 头部和尾部没有数据，取到的是 null；其余行的数据是电话号码
                Object phone = parent.getItemAtPosition(position);
                if (phone == null) {
                    return;
                }
                // The dialog closes before the dialer starts, so it is not left open when the user
                // returns.
                dialog.dismiss();
                // Spaces are stripped, so '400 123 4567' becomes tel:4001234567. ACTION_DIAL only
                // fills in the dialer and does not place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.toString().replace(" ", "")));
                activity.startActivity(intent);
            }
        });
        dialog.show();
    }
}
