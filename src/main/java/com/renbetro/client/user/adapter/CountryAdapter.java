/*
 * Adapts a list of CountryCodeBean to rows that show a name and a code. It inflates
 * list_item_country_code and caches its two TextViews in a ViewHolder tag. The list reference is
 * stored as passed, so outside changes appear after notifyDataSetChanged.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.bean.CountryCodeBean;

import java.util.List;

/**
 * 手机号所在国家/地区的下拉列表适配器。每行显示国家名称和区号，getItem 返回 CountryCodeBean，
 * 选择监听据此取得 id 和区号。下拉列表与收起时使用同一行布局。
 */
public class CountryAdapter extends BaseAdapter {

    private Activity mActivity;
    private List<CountryCodeBean> mData;

    public CountryAdapter(Activity activity, List<CountryCodeBean> data) {
        mActivity = activity;
        mData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView, which reads mData without a check, is never
        // asked for a row.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with the parent but with attachToRoot false, so layout params come from the
            // parent while the list attaches the row itself.
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_country_code, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvCode = (TextView) convertView.findViewById(R.id.tv_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CountryCodeBean countryCodeBean = mData.get(position);
        holder.tvName.setText(countryCodeBean.getName());
        holder.tvCode.setText(countryCodeBean.getCode());
        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvCode;
    }
}
