/*
 * Binds a JSON array of product objects to list rows. An item whose type_id is "1" gets a hotel
 * row layout, and any other item gets a local-product layout. The hosting list reads the count and
 * items straight from the array. getView builds and fills one row per position, sizes the picture
 * from the display width and loads it through ImageUtil. setmJsonData swaps the backing array, and
 * the activity supplies the inflater, resources and display.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.util.ImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllProductAdapter extends BaseAdapter {

	private Activity mActivity;
	private JSONArray mJsonData;
	
	public AllProductAdapter(Activity activity,JSONArray jsonData) {
		mActivity = activity;
		mJsonData = jsonData;
	}
	@Override
	public int getCount() {
		// A null array counts as an empty list rather than failing.
		return mJsonData != null ? mJsonData.length() : 0;
	}

	/**
	 * Only the reference is swapped; the list shows the new rows after notifyDataSetChanged is
	 * called.
	 */
	public void setmJsonData(JSONArray mJsonData) {
		this.mJsonData = mJsonData;
	}
	@Override
	public Object getItem(int position) {
		// Returns null when the array is null, or when the position is outside it, because the
		// JSONException from get is swallowed.
		if (mJsonData != null) {
			try {
				return mJsonData.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever the array is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject jsonProduct = mJsonData.getJSONObject(position);
			boolean isHotel = false;
			// optString yields an empty string for a missing type_id, so such items fall through
			// to the local layout instead of throwing.
			if("1".equals(jsonProduct.optString("type_id"))){
				isHotel = true;
			}
			// A fresh row is inflated on every call and convertView is not reused, so a view built
			// for one layout is never rebound as the other.
			if(isHotel ){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_hotel_product, parent,false);
			}else {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_local_product, parent,false);
			}
			// Only the first row loses its layout padding; later rows keep the padding from the
			// layout, since each row is newly inflated.
			if(position == 0){
				convertView.setPadding(0,0,0,0);
			}
			ImageView ivProduct = (ImageView)convertView.findViewById(R.id.iv_product_pic);
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// The picture spans the display width at a 2:1 ratio, so 1080 px wide gives 540 px
			// high. The FrameLayout params require the image to sit in a FrameLayout.
			int height = (int)(width/2f);
			FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(width, height);
			ivProduct.setLayoutParams(parms);
			
			ImageUtil.getInstance(mActivity).getImage(ivProduct, jsonProduct.getString("image"), R.drawable.image_load_error, R.drawable.image_load_error);
			TextView tvDiscount = (TextView)convertView.findViewById(R.id.tv_discount);
			tvDiscount.setText(jsonProduct.getString("zhekou") + mActivity.getResources().getString(R.string.discount));
			TextView tvPrice = (TextView)convertView.findViewById(R.id.tv_price);
			// Shows "￥", the price, a space and the per-unit text, e.g. "￥299 " followed by that
			// string.
			tvPrice.setText("￥"+jsonProduct.getString("price") + " " +mActivity.getResources().getString(R.string.price_per));
			TextView tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
			tvTitle.setText(jsonProduct.getString("title"));
			if(isHotel){
				RatingBar ratingBar = (RatingBar)convertView.findViewById(R.id.rb_level);
				// An empty level leaves the rating bar as the layout defines it. Otherwise the
				// number sets both the star count and the rating, so "4" shows four full stars.
				if(jsonProduct.getString("level") != null && !"".equals(jsonProduct.getString("level"))){
					ratingBar.setNumStars(Integer.valueOf(jsonProduct.getString("level")));
					ratingBar.setRating(Integer.valueOf(jsonProduct.getString("level")));
				}
			}else {
				TextView tvLocation = (TextView)convertView.findViewById(R.id.tv_location);
				tvLocation.setText(mActivity.getResources().getString(R.string.location) + ":"+jsonProduct.getString("des_country") +"-"+jsonProduct.getString("des_city"));
			}
			TextView tvSold = (TextView)convertView.findViewById(R.id.tv_sold);
			tvSold.setText(mActivity.getResources().getString(R.string.sold) + ":"+jsonProduct.getString("sale_num"));
			TextView tvPreDays = (TextView)convertView.findViewById(R.id.tv_pre_days);
			// A before_day of "0" shows the buy-today text; any other value, such as "3", is
			// placed between the pre and shop strings.
			if("0".equals(jsonProduct.getString("before_day"))){
				tvPreDays.setText(R.string.buy_today);
			}else{
				tvPreDays.setText(mActivity.getResources().getString(R.string.pre) +jsonProduct.getString("before_day")+mActivity.getResources().getString(R.string.shop) );
			}
			TextView tvDistance = (TextView)convertView.findViewById(R.id.tv_distance);
			tvDistance.setText(jsonProduct.getString("range"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
