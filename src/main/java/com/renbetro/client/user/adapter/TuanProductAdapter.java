/*
 * Lists group-tour products from a JSON array. Each row has a wide image loaded through ImageUtil,
 * with the "zhekou" value and a discount suffix shown over it, then the title, start city, price
 * per unit and sales count, each built from a localized string and a JSON field. The image size is
 * computed once per inflated row from the display width. Thanks to holder recycling, later binds
 * only reload the image and the text.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.util.ImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:跟团游列表适配器，每行一个跟团游产品：大图（叠着折扣）、名称、出发城市、价格和已售数量
 */
public class TuanProductAdapter extends JsonArrayBaseAdapter {

    public TuanProductAdapter(Activity activity, JSONArray jsonData) {
        super(activity, jsonData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_tuan_product, parent, false);
            holder = new ViewHolder();
            holder.ivProductPic = (ImageView) convertView.findViewById(R.id.iv_product_pic);
            holder.tvDiscount = (TextView) convertView.findViewById(R.id.tv_discount);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvStart = (TextView) convertView.findViewById(R.id.tv_start);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            holder.tvSold = (TextView) convertView.findViewById(R.id.tv_sold);
            // 图片宽度等于屏幕宽度，高度为宽度的一半；iv_product_pic 的父布局是 FrameLayout
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            // The display width in pixels. It is read only when a new row is inflated, so recycled
            // rows keep the size computed then.
            int width = display.getWidth();
            // The params must be FrameLayout.LayoutParams to match the parent type, otherwise the
            // parent's layout pass throws ClassCastException. For a display 1080 pixels wide the
            // image is 1080 by 540. The cast truncates, so a width of 1081 also gives a height of
            // 540.
            holder.ivProductPic.setLayoutParams(new FrameLayout.LayoutParams(width, (int) (width / 2f)));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The fields are read in order, and a missing key throws out of the block. The views after
        // it keep whatever text they already had, and the exception is only printed.
        try {
            JSONObject tuanProduct = mJsonData.getJSONObject(position);
            ImageUtil.getInstance(mActivity).getImage(holder.ivProductPic, tuanProduct.getString("image"), R.drawable.image_load_error, R.drawable.image_load_error);
            // The discount value comes first and the localized suffix after it, for example "8"
            // followed by the discount string.
            holder.tvDiscount.setText(tuanProduct.getString("zhekou") + mActivity.getResources().getString(R.string.discount));
            holder.tvTitle.setText(tuanProduct.getString("title"));
            holder.tvStart.setText(mActivity.getResources().getString(R.string.start) + ":" + tuanProduct.getString("city"));
            // A price of "299" shows as "￥299" followed by the price_per string.
            holder.tvPrice.setText("￥" + tuanProduct.getString("price") + mActivity.getResources().getString(R.string.price_per));
            holder.tvSold.setText(mActivity.getResources().getString(R.string.sold) + ":" + tuanProduct.getString("sale_num"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView ivProductPic;
        TextView tvDiscount;
        TextView tvTitle;
        TextView tvStart;
        TextView tvPrice;
        TextView tvSold;
    }
}
