/*
 * Shows one traveller per row: the "name" and "card_num" fields of each JSON object, each with a
 * localized label and ": " in front. It uses the same inflate-once, holder-in-tag recycling as the
 * other JSON-array adapters. The Activity and the array come from the JsonArrayBaseAdapter
 * superclass.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbetro.client.user.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:订单详情中的出行人信息适配器，每行一位出行人：姓名和证件号码
 */
public class PassengerInfoOrderAdapter extends JsonArrayBaseAdapter {

    public PassengerInfoOrderAdapter(Activity activity, JSONArray jsonData) {
        super(activity, jsonData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_passenger_info_order, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvCardNumber = (TextView) convertView.findViewById(R.id.tv_card_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A missing "name" or "card_num" throws before the following setText, and the exception is
        // only printed. The row is still returned.
        try {
            JSONObject passenger = mJsonData.getJSONObject(position);
            // getText returns a CharSequence, and string concatenation turns it into plain text,
            // so any styling in the resource is dropped.
            holder.tvName.setText(mActivity.getText(R.string.passenger_name) + ": " + passenger.getString("name"));
            holder.tvCardNumber.setText(mActivity.getText(R.string.passenger_card_number) + ": " + passenger.getString("card_num"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvCardNumber;
    }
}
