/*
 * Feeds a ListView from two string arrays read once in the constructor, pairing them by index: row
 * n shows about_titles[n] and about_values[n]. The row count comes from the titles alone. getView
 * reuses recycled rows through a ViewHolder stored as the view's tag.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbetro.client.user.R;

/**
 * 关于界面底部列表的适配器。每行是一项联系方式：左边是名称，右边是内容，
 * 两者分别来自 about_titles 和 about_values 两个字符串数组，按下标对应。列表尾部由界面自己添加。
 */
public class AboutyouayouAdapter extends BaseAdapter {

    private Activity mActivity;
    private String[] mTitles;
    private String[] mValues;

    public AboutyouayouAdapter(Activity activity) {
        mActivity = activity;
        mTitles = activity.getResources().getStringArray(R.array.about_titles);
        mValues = activity.getResources().getStringArray(R.array.about_values);
    }

    @Override
    public int getCount() {
        // about_values must have at least as many entries as about_titles, or getView throws
        // ArrayIndexOutOfBoundsException on the last rows.
        return mTitles.length;
    }

    @Override
    public Object getItem(int position) {
        // Only the title is returned; the matching value is reached by the same index.
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_about, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvValue = (TextView) convertView.findViewById(R.id.tv_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvTitle.setText(mTitles[position]);
        holder.tvValue.setText(mValues[position]);
        return convertView;
    }

    private class ViewHolder {
        TextView tvTitle;
        TextView tvValue;
    }
}
