/*
 * Builds the settings list from the setting_titles array. The row at POSITION_VERSION shows the
 * app's version in a value text and hides the arrow. Every other row hides the value and shows the
 * arrow. Both branches set both views, so a recycled row shows the right view whether it held the
 * version row or an action row before. The version is read from PackageManager each time that row
 * is bound.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.client.user.R;

/**
 * 设置界面的列表适配器。行的顺序就是 SettingActivity 处理点击的顺序：
 * 0 当前版本（只显示版本号），1 修改密码，2 清除缓存。可点击的行右侧显示箭头。
 */
public class SettingAdapter extends BaseAdapter {

    /** 只显示信息、点击没有动作的行 */
    private static final int POSITION_VERSION = 0;

    private Activity mActivity;
    private String[] mTitles;

    public SettingAdapter(Activity activity) {
        mActivity = activity;
        mTitles = activity.getResources().getStringArray(R.array.setting_titles);
    }

    @Override
    public int getCount() {
        // There is one row per title, so adding an entry to the array adds a row.
        // SettingActivity's click handling must follow the same order.
        return mTitles.length;
    }

    @Override
    public Object getItem(int position) {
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
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_setting, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvValue = (TextView) convertView.findViewById(R.id.tv_value);
            holder.ivIndicator = (ImageView) convertView.findViewById(R.id.iv_indicator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Titles are bound by position for every row, including the version row.
        holder.tvTitle.setText(mTitles[position]);
        if (position == POSITION_VERSION) {
            // Recomputed on every bind of row 0, not cached.
            holder.tvValue.setText(getVersionName());
            holder.tvValue.setVisibility(View.VISIBLE);
            // GONE removes the arrow's space, so the version text can take the right edge.
            holder.ivIndicator.setVisibility(View.GONE);
        } else {
            // A recycled row-0 view may still show the version text, so it is hidden explicitly
            // here.
            holder.tvValue.setVisibility(View.GONE);
            holder.ivIndicator.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * 取不到包信息时返回空字符串
     */
    private String getVersionName() {
        try {
            // Flags 0 asks for no extra package details, since only versionName is needed. For a
            // versionName of "2.1" the row shows "v2.1".
            PackageInfo packInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            return "v" + packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package name is not expected to fail, but when it does, the
            // empty string below leaves the value text blank.
            e.printStackTrace();
        }
        return "";
    }

    private class ViewHolder {
        TextView tvTitle;
        TextView tvValue;
        ImageView ivIndicator;
    }
}
