/*
 * Renders hotel products from the JSONArray held by JsonArrayBaseAdapter, which supplies count,
 * item and id, so this class only builds rows. A row is inflated once from list_item_hotel_product
 * and its views are cached in a ViewHolder tag. It is then filled from the object at position:
 * picture through ImageUtil, texts from string fields, star count from "level", a pre-booking
 * label from "before_day", and the picture height through ImageViewHeightUtil. A JSONException,
 * such as a missing key, stops filling at that field and is only printed.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renbetro.client.user.R;
import com.renbetro.client.user.util.ImageUtil;
import com.renbetro.client.user.util.ImageViewHeightUtil;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelProductAdapter extends JsonArrayBaseAdapter {

    public HotelProductAdapter(Activity activity, JSONArray jsonData) {
        super(activity, jsonData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_hotel_product, parent, false);
            holder = new ViewHolder();
            holder.ivProductPic = (ImageView) convertView.findViewById(R.id.iv_product_pic);
            holder.tvDiscount = (TextView) convertView.findViewById(R.id.tv_discount);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.rbLevel = (RatingBar) convertView.findViewById(R.id.rb_level);
            holder.tvSold = (TextView) convertView.findViewById(R.id.tv_sold);
            holder.tvPreDays = (TextView) convertView.findViewById(R.id.tv_pre_days);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject hotelProduct = mJsonData.getJSONObject(position);
//            图片
            if (!"".equals(hotelProduct.getString("image"))) {
                // The image is only requested when "image" is non-empty. With an empty string, a
                // recycled ImageView gets the placeholder instead of its previous picture.
                ImageUtil.getInstance(mActivity).getImage(holder.ivProductPic, hotelProduct.getString("image"), R.drawable.image_load_error, R.drawable.image_load_error);
            } else {
                // Cancelling first stops an earlier asynchronous load still pending for this
                // recycled ImageView from replacing the placeholder when it finishes.
                ImageLoader.getInstance().cancelDisplayTask(holder.ivProductPic);
                holder.ivProductPic.setImageResource(R.drawable.image_load_error);
            }
            DecimalFormat df = new DecimalFormat("0.00");

            df.format(Double.valueOf(hotelProduct.getString("price")) / Double.valueOf(hotelProduct.getString("sale_price")) * 10);
            // The discount text is taken as sent in "zhekou", with the discount string appended.
            holder.tvDiscount.setText(hotelProduct.getString("zhekou") + mActivity.getResources().getString(R.string.discount));
            holder.tvPrice.setText("￥" + hotelProduct.getString("price") + mActivity.getResources().getString(R.string.price_per));
            holder.tvTitle.setText(hotelProduct.getString("title"));
//            酒店星级
            holder.rbLevel.setNumStars(Integer.valueOf(hotelProduct.getString("level")));
            holder.tvSold.setText(mActivity.getResources().getString(R.string.sold) + ":" + hotelProduct.getString("sale_num"));
            // A before_day of "0" shows the buy-today text. Any other string goes between the pre
            // and shop strings, e.g. "3" gives pre text, then 3, then shop text.
            if ("0".equals(hotelProduct.getString("before_day"))) {
                holder.tvPreDays.setText(R.string.buy_today);
            } else {
                holder.tvPreDays.setText(mActivity.getResources().getString(R.string.pre) + hotelProduct.getString("before_day") + mActivity.getResources().getString(R.string.shop));

            }
            // Inside the try, so the height is only applied when every earlier field parsed.
            ImageViewHeightUtil.setHeight(mActivity, holder.ivProductPic);
//            距离城市中心距离
            holder.tvDistance.setText(hotelProduct.getString("range"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the row's views, set as the row tag when it is inflated.
     */
    private class ViewHolder {

        ImageView ivProductPic;
        TextView tvDiscount;
        TextView tvPrice;
        TextView tvTitle;
        RatingBar rbLevel;
        TextView tvSold;
        TextView tvPreDays;
        TextView tvDistance;

    }
}
