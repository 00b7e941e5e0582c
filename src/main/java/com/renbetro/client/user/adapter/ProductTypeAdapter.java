/*
 * Fills a grid of product categories. Each cell shows a name and an icon loaded by URL through
 * ImageUtil, with image_load_error used for both the loading and the failure image. The adapter is
 * also the click listener of every cell: getView stores the bound ProductType in the holder, and
 * onClick reads it back from the cell's tag to choose which list Activity to start and which
 * extras to pass. The optional city id given to the constructor is added to every Intent.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.HotelProductActivity;
import com.renbetro.client.user.activity.LocalProductActivity;
import com.renbetro.client.user.bean.ProductType;
import com.renbetro.client.user.util.ImageUtil;

import java.util.ArrayList;

/**
 * 城市首页产品分类 GridView 的适配器，每格一个分类：图标和名称。
 * 点击后打开该分类的产品列表：酒店分类（id 为 1）打开 HotelProductActivity，其他分类打开
 * LocalProductActivity 并带上分类 id 和名称。有城市 id 时一并传入，列表只显示该城市的产品。
 */
public class ProductTypeAdapter extends BaseAdapter implements View.OnClickListener {

    /** 酒店分类的 id，与 HotelProductActivity 请求时的 lable_id 一致 */
    private static final String HOTEL_TYPE_ID = "1";

    private Activity mActivity;
    private ArrayList<ProductType> mData;
    /** 目的地城市 id，为 null 时不限城市 */
    private String mDesCityId;

    public ProductTypeAdapter(Activity activity, ArrayList<ProductType> data) {
        // Passing null means no des_city_id extra is ever sent.
        this(activity, data, null);
    }

    public ProductTypeAdapter(Activity activity, ArrayList<ProductType> data, String desCityId) {
        mActivity = activity;
        mData = data;
        mDesCityId = desCityId;
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid rather than a NullPointerException.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // getItem still throws IndexOutOfBoundsException for a position outside the list.
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_product_type, parent, false);
            holder = new ViewHolder();
            holder.ivProductType = (ImageView) convertView.findViewById(R.id.iv_product_type);
            holder.tvProductType = (TextView) convertView.findViewById(R.id.tv_product_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // mData is read without a null check. getView is only called for positions below getCount,
        // which is zero when mData is null.
        ProductType productType = mData.get(position);
        // Set on every bind, so a recycled cell opens the category it now shows, not the one it
        // showed before.
        holder.productType = productType;
        holder.tvProductType.setText(productType.getName());
        ImageUtil.getInstance(mActivity).getImage(holder.ivProductType, productType.getImage(), R.drawable.image_load_error, R.drawable.image_load_error);
        // All cells share this one listener. Setting it again on a recycled cell just replaces it
        // with the same object.
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // v 是格子本身，tag 为 getView 中设置的 ViewHolder
        ProductType productType = ((ViewHolder) v.getTag()).productType;
        Intent toProductList;
        // The ids are compared as strings. An id of "1" opens the hotel list with no type or title
        // extras. Any other id, for example "3", opens LocalProductActivity with product_type_id
        // "3" and the category name as title.
        if (HOTEL_TYPE_ID.equals(productType.getId())) {
            toProductList = new Intent(mActivity, HotelProductActivity.class);
        } else {
            toProductList = new Intent(mActivity, LocalProductActivity.class);
            toProductList.putExtra("product_type_id", productType.getId());
            toProductList.putExtra("title", productType.getName());
        }
        // The city extra is added after the branch, so both target Activities receive it.
        if (mDesCityId != null) {
            toProductList.putExtra("des_city_id", mDesCityId);
        }
        mActivity.startActivity(toProductList);
    }

    private class ViewHolder {
        ImageView ivProductType;
        TextView tvProductType;
        ProductType productType;
    }
}
