/*
 * Shows one nearby product per row from a JSON array held by JsonArrayBaseAdapter: image, title,
 * price, sales count and distance. getView reuses recycled rows through a ViewHolder tag. It loads
 * the image through ImageUtil and fills the texts from the image, title, price, sale_num and range
 * keys.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.util.ImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:身边列表适配器，每行一个附近的产品：缩略图、名称、价格、已售数量和距离
 */
public class NearbyListAdapter extends JsonArrayBaseAdapter {

    public NearbyListAdapter(Activity activity, JSONArray jsonData) {
        super(activity, jsonData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_nearby, parent, false);
            holder = new ViewHolder();
            holder.ivProductPic = (ImageView) convertView.findViewById(R.id.iv_product_pic);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            holder.tvSold = (TextView) convertView.findViewById(R.id.tv_sold);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject product = mJsonData.getJSONObject(position);
            // The image is requested on every bind, so a recycled row gets the new product's
            // picture. The same error drawable is passed for both drawable arguments.
            ImageUtil.getInstance(mActivity).getImage(holder.ivProductPic, product.getString("image"), R.drawable.image_load_error, R.drawable.image_load_error);
            holder.tvTitle.setText(product.getString("title"));
            // For a price of "199", the text is ￥199 followed by the price_per string. The value
            // is used as sent, with no number formatting.
            holder.tvPrice.setText("￥" + product.getString("price") + mActivity.getResources().getString(R.string.price_per));
            // The sold label and sale_num are joined by a colon with no space. For example, a
            // sale_num of "12" ends the text with ":12".
            holder.tvSold.setText(mActivity.getResources().getString(R.string.sold) + ":" + product.getString("sale_num"));
            // 距离文字由服务器按当前经纬度算好
            holder.tvDistance.setText(product.getString("range"));
        } catch (JSONException e) {
            // A missing key stops filling at that field. The exception is printed, and the row is
            // still returned.
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView ivProductPic;
        TextView tvTitle;
        TextView tvPrice;
        TextView tvSold;
        TextView tvDistance;
    }
}
