/*
 * Shows a country list, each row a country name above a NoScrollGridView of its cities. getView
 * builds a new MoreCityGvAdapter from the country's "city_info" array on every bind, recycled rows
 * included, so the grid shows the cities of the current position. City clicks are handled by that
 * inner adapter.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.widget.NoScrollGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:更多城市一级菜单适配器(country)
 */
public class MoreCityAdapter extends BaseAdapter {
    private JSONArray mJsondata;
    private Activity mActivity;

    public MoreCityAdapter(Activity activity, JSONArray jsonData) {
        mActivity = activity;
        mJsondata = jsonData;
    }

    @Override
    public int getCount() {
        return mJsondata != null ? mJsondata.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (mJsondata != null) {
            try {
                return mJsondata.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_more_city, parent, false);
            holder = new ViewHolder();
            holder.tvCountry = (TextView) convertView.findViewById(R.id.tv_country);
            holder.gvCity = (NoScrollGridView) convertView.findViewById(R.id.gv_more_city);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject country = mJsondata.getJSONObject(position);
            holder.tvCountry.setText(country.getString("country_name"));
            // If "city_info" is missing or not an array, the exception skips setAdapter, and a
            // recycled row keeps the grid of the country it showed before.
            BaseAdapter adapter = new MoreCityGvAdapter(mActivity, country.getJSONArray("city_info"));
            holder.gvCity.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Country label and city grid of one row, stored as its tag.
     */
    private class ViewHolder {
        private TextView tvCountry;
        private NoScrollGridView gvCity;
    }
}
