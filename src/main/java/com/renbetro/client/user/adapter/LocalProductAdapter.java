/*
 * Builds rows for local products from the base adapter's JSONArray, reusing inflated rows through
 * a ViewHolder tag. The row's fields come from string values of the object at position: discount,
 * price with currency sign, location as country-city, title, sold count, a pre-booking label from
 * "before_day", the picture through ImageUtil and the distance from "range". Unlike the hotel
 * adapter, the picture is requested whatever "image" holds. The height is set after the try, so it
 * runs on every bind.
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
import com.renbetro.client.user.util.ImageViewHeightUtil;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:此类用于本地商品适配器
 */
public class LocalProductAdapter extends JsonArrayBaseAdapter {

    public LocalProductAdapter(Activity activity, JSONArray jsonData) {
        super(activity, jsonData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_local_product, parent, false);
            holder = new ViewHolder();
            holder.ivProductImage = (ImageView) convertView.findViewById(R.id.iv_product_pic);
            holder.tvDiscount = (TextView) convertView.findViewById(R.id.tv_discount);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_location);
            holder.tvSold = (TextView) convertView.findViewById(R.id.tv_sold);
            holder.tvPreDays = (TextView) convertView.findViewById(R.id.tv_pre_days);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject localProduct = mJsonData.getJSONObject(position);

            DecimalFormat df = new DecimalFormat("0.00");
            df.format(Double.valueOf(localProduct.getString("price")) / Double.valueOf(localProduct.getString("sale_price")) * 10);
            holder.tvDiscount.setText(localProduct.getString("zhekou") + mActivity.getResources().getString(R.string.discount));
            holder.tvPrice.setText("￥" + localProduct.getString("price") + mActivity.getResources().getString(R.string.price_per));
            // Builds the location label, a colon, then country and city joined by "-", e.g.
            // des_country "Japan" and des_city "Osaka" give the label followed by ":Japan-Osaka".
            holder.tvLocation.setText(mActivity.getResources().getString(R.string.location) + ":" + localProduct.getString("des_country") + "-" + localProduct.getString("des_city"));
            holder.tvTitle.setText(localProduct.getString("title"));
            holder.tvSold.setText(mActivity.getResources().getString(R.string.sold) + ":" + localProduct.getString("sale_num"));
            // A before_day of "0" shows the buy-today text. Any other value is placed between the
            // pre and shop strings, e.g. "2" gives pre text, then 2, then shop text.
            if ("0".equals(localProduct.getString("before_day"))) {
                holder.tvPreDays.setText(R.string.buy_today);
            } else {
                holder.tvPreDays.setText(mActivity.getResources().getString(R.string.pre) + localProduct.getString("before_day") + mActivity.getResources().getString(R.string.shop));
            }
            // The same drawable serves as the loading and the error image.
            ImageUtil.getInstance(mActivity).getImage(holder.ivProductImage, localProduct.getString("image"), R.drawable.image_load_error, R.drawable.image_load_error);
            holder.tvDistance.setText(localProduct.getString("range"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Outside the try, so the height is applied even when a JSON field is missing.
        ImageViewHeightUtil.setHeight(mActivity, holder.ivProductImage);
        return convertView;
    }

    /**
     * Views of one product row, stored as its tag.
     */
    private class ViewHolder {

        ImageView ivProductImage;
        TextView tvDiscount;
        TextView tvPrice;
        TextView tvTitle;
        TextView tvLocation;
        TextView tvSold;
        TextView tvPreDays;
        TextView tvDistance;
    }
}
