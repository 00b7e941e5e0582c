/*
 * Fills a city grid from a JSONArray of city objects and opens CityIndexActivity when a city is
 * tapped. Each cell shows "city_name" and keeps "city_id" in a second TextView. The adapter itself
 * is set as the cell's click listener, and onClick reads both values back from the cell's
 * ViewHolder tag, so the id and name sent are whatever the cell last showed. A null array gives an
 * empty grid.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.CityIndexActivity;
import com.renbetro.client.user.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:该类用于更多城市模块二级城市GridView适配器
 */
public class MoreCityGvAdapter extends BaseAdapter implements View.OnClickListener {

    private JSONArray mJsonData;
    public Activity mActivity;

    public MoreCityGvAdapter(Activity activity, JSONArray jsonData) {
        mActivity = activity;
        mJsonData = jsonData;
    }

    @Override
    public int getCount() {
        return mJsonData != null ? mJsonData.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (mJsonData != null) {
            try {
                return mJsonData.getJSONObject(position);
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
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.gv_item_city, parent, false);
            holder = new ViewHolder();
            holder.tvCityName = (TextView) convertView.findViewById(R.id.tv_city_name);
            holder.tvCityId = (TextView) convertView.findViewById(R.id.tv_city_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            final JSONObject city = mJsonData.getJSONObject(position);
            holder.tvCityName.setText(city.getString("city_name"));
            holder.tvCityId.setText(city.getString("city_id"));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        LogUtil.i(this, "被点击国家id" + city.getString("city_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set after the try on every bind, so each cell ends with this adapter as its listener
        // whatever the JSON holds.
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // v is a cell whose tag was set in getView, so the cast holds for cells from this adapter.
        ViewHolder holder = (ViewHolder) v.getTag();
        LogUtil.i(this, "更多城市被点击城市id " + holder.tvCityId.getText() + " name: " + holder.tvCityName.getText());
        Intent toCityIndex = new Intent(mActivity, CityIndexActivity.class);
        // Appending "" turns the CharSequence into a String, e.g. a cell showing "12" and "Paris"
        // puts cityId "12" and cityName "Paris" into the intent.
        toCityIndex.putExtra("cityId", holder.tvCityId.getText() + "");
        toCityIndex.putExtra("cityName", holder.tvCityName.getText() + "");
        mActivity.startActivity(toCityIndex);
    }

    /**
     * The two TextViews of a grid cell; the id view is the source of the value passed on click.
     */
    private class ViewHolder {

        TextView tvCityName;
        TextView tvCityId;
    }
}
