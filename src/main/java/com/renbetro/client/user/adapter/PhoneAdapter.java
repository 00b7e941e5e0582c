/*
 * Shows a fixed list of numbers from a string-array resource that is read once in the constructor.
 * The count, the items and the row text all index that same array, so the list changes only when
 * the resource changes. Rows are reused with their TextView stored directly as the row tag.
 */
package com.renbetro.client.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbetro.client.user.R;

/**
 * 客服电话列表适配器，每行显示一个号码。getItem 返回该行的号码字符串，
 * 拨号由列表的 OnItemClickListener 处理（见 MyPhoneUtil），行本身不设点击监听。
 */
public class PhoneAdapter extends BaseAdapter {

    private Context mContext;
    private String[] mNumbers;

    /**
     * 显示 service_phone_numbers 中配置的客服电话
     */
    public PhoneAdapter(Context context) {
        mContext = context;
        // The array is never modified after this, so getCount and position-based lookups stay
        // consistent for the adapter's lifetime.
        mNumbers = context.getResources().getStringArray(R.array.service_phone_numbers);
    }

    @Override
    public int getCount() {
        return mNumbers.length;
    }

    @Override
    public Object getItem(int position) {
        return mNumbers[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id. This is stable because the array never changes after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvPhoneNum;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_service_phone, parent, false);
            tvPhoneNum = (TextView) convertView.findViewById(R.id.tv_phone_num);
            convertView.setTag(tvPhoneNum);
        } else {
            tvPhoneNum = (TextView) convertView.getTag();
        }
        tvPhoneNum.setText(mNumbers[position]);
        return convertView;
    }
}
