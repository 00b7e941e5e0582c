/*
 * Lists order contacts from the base class's JSONArray, one row per object. Each row shows the
 * name, mobile number and WeChat number from "link_name", "link_mobile" and "link_wechat". Rows
 * are inflated once and reused through a ViewHolder tag.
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
 * desc:联系人信息适配器
 */
public class LinkInfoOrderAdapter extends JsonArrayBaseAdapter {


    public LinkInfoOrderAdapter(Activity activity, JSONArray jsonData) {
        super(activity, jsonData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_link_info_order, parent, false);
            holder = new ViewHolder();
            holder.tvLinkName = (TextView) convertView.findViewById(R.id.tv_link_name);
            holder.tvLinkPhone = (TextView) convertView.findViewById(R.id.tv_phone_num);
            holder.tvWechatNum = (TextView) convertView.findViewById(R.id.tv_wechat_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A missing key throws at that field, so the fields after it keep the text of the position
        // this recycled row showed before.
        try {
            JSONObject linkinfo = mJsonData.getJSONObject(position);
            holder.tvLinkName.setText(linkinfo.getString("link_name"));
            holder.tvLinkPhone.setText(linkinfo.getString("link_mobile"));
            holder.tvWechatNum.setText(linkinfo.getString("link_wechat"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }


    /**
     * Views of one contact row, stored as its tag.
     */
    private class ViewHolder {
        TextView tvLinkName;
        TextView tvLinkPhone;
        TextView tvWechatNum;
    }
}
