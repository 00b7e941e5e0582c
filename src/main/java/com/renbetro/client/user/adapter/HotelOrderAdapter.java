/*
 * Turns each object of a JSON array into a hotel row, using the mActivity and mJsonData supplied
 * through JsonArrayBaseAdapter. getView inflates list_item_hotel_order once per recycled view and
 * keeps its four TextViews in a ViewHolder tag. It fills them from the title, address,
 * checkin_date and cnt keys.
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
 * desc:机加酒订单详情中的酒店信息适配器，每行一家酒店：名称、地址、入住日期和房间数
 */
public class HotelOrderAdapter extends JsonArrayBaseAdapter {

    public HotelOrderAdapter(Activity activity, JSONArray jsonData) {
        super(activity, jsonData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_hotel_order, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvRoomNumber = (TextView) convertView.findViewById(R.id.tv_room_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject hotel = mJsonData.getJSONObject(position);
            holder.tvTitle.setText(hotel.getString("title"));
            holder.tvAddress.setText(hotel.getString("address"));
            holder.tvDate.setText(mActivity.getText(R.string.checkin_date) + ": " + hotel.getString("checkin_date"));
            // The label and value are joined with a colon and a space. For example, a cnt of "2"
            // shows the room_number text followed by ": 2".
            holder.tvRoomNumber.setText(mActivity.getText(R.string.room_number) + ": " + hotel.getString("cnt"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvTitle;
        TextView tvAddress;
        TextView tvDate;
        TextView tvRoomNumber;
    }
}
