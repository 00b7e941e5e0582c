/*
 * Binds a JSONArray of flight objects to a list, one row per element. Each row is inflated once
 * from list_item_flight_order, and its TextViews are cached in a ViewHolder stored as the row's
 * tag, so recycled rows skip findViewById. getCount and getItem treat a null array as empty.
 * getView reads each field with getString, so a missing key throws JSONException, which is only
 * printed. The fields after that key then keep the text of whatever position the recycled row
 * showed before.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbetro.client.user.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightOrderAdapter extends BaseAdapter {
    private Activity mActivity;
    private JSONArray mJsonData;

    /**
     * Only the reference is stored, so later changes to the same JSONArray appear once
     * notifyDataSetChanged is called.
     */
    public FlightOrderAdapter(Activity activity, JSONArray jsonData) {
        this.mActivity = activity;
        mJsonData = jsonData;
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows, so the list can be given this adapter before any data
        // arrives.
        return mJsonData != null ? mJsonData.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null both when the array is null and when the element at position is not a
        // JSONObject, since getJSONObject throws and the exception is caught.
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
        // The id is just the position, e.g. row 3 has id 3, so ids shift if the array is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse. The new row is inflated with
        // attachToRoot false because the ListView attaches it itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_flight_order, parent, false);
            holder = new ViewHolder();
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
            holder.tvFromTo = (TextView) convertView.findViewById(R.id.tv_from_to_city);
            holder.tvTakeOffDate = (TextView) convertView.findViewById(R.id.tv_take_off_date);
            holder.tvTakeOffTimeAirPort = (TextView) convertView.findViewById(R.id.tv_take_off_time_airport);
            holder.tvLandTimeAirPort = (TextView) convertView.findViewById(R.id.tv_land_time_airport);
            holder.tvAirlineName = (TextView) convertView.findViewById(R.id.tv_airline_name);
            holder.tvOther = (TextView) convertView.findViewById(R.id.tv_other_info);
            convertView.setTag(holder);
        } else {
            // Every row created above gets setTag(holder) before it is returned, so a recycled row
            // always carries its holder.
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject flight = mJsonData.getJSONObject(position);

//            航班类型
            if ("1".equals(flight.getString("type"))) {
                holder.tvType.setText(mActivity.getResources().getString(R.string.go));
                holder.tvType.setVisibility(View.VISIBLE);
            }
            if ("2".equals(flight.getString("type"))) {
                holder.tvType.setText(mActivity.getResources().getString(R.string.back));
                holder.tvType.setVisibility(View.VISIBLE);
            }
//          城市信息
            holder.tvFromTo.setText(flight.getString("from") + " - " + flight.getString("to"));
//            日期
            holder.tvTakeOffDate.setText(flight.getString("fromDate"));
//            起飞、降落时间、機場
            holder.tvTakeOffTimeAirPort.setText(flight.getString("from_time") + " " + flight.getString("from_airdrome"));
            // Time and airport are joined with one space, e.g. to_time "10:45" and to_airdrome
            // "T2" give "10:45 T2".
            holder.tvLandTimeAirPort.setText(flight.getString("to_time") + " " + flight.getString("to_airdrome"));
//            航空公司
            holder.tvAirlineName.setText(flight.getString("air_company_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return convertView;
    }

    /**
     * Caches the row's views so a rebind only sets text.
     */
    private class ViewHolder {

        TextView tvType;
        TextView tvFromTo;
        TextView tvTakeOffDate;
        TextView tvTakeOffTimeAirPort;
        TextView tvLandTimeAirPort;
        TextView tvAirlineName;
        TextView tvOther;

    }
}
