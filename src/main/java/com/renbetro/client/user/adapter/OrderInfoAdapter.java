/*
 * Binds each JSON object in the inherited array to one list_item_order_info row, showing its
 * "title" field and its "money" field with a yuan sign in front. Rows are recycled through a
 * ViewHolder kept in the row's tag, so the two findViewById lookups run only when a row is first
 * inflated.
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
 * 支付界面上的订单信息列表，每行是一个待支付的子订单：名称和金额。
 */
public class OrderInfoAdapter extends JsonArrayBaseAdapter {

    public OrderInfoAdapter(Activity activity, JSONArray jsonData) {
        super(activity, jsonData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse. Inflating with attachToRoot false
        // lets the ListView add the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_order_info, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getString throws JSONException when a key is missing. The exception is only printed and
        // the row is still returned, so one bad entry does not stop the rest of the list from
        // showing.
        try {
            JSONObject orderInfo = mJsonData.getJSONObject(position);
            holder.tvTitle.setText(orderInfo.getString("title"));
            holder.tvPrice.setText("￥" + orderInfo.getString("money"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvTitle;
        TextView tvPrice;
    }
}
