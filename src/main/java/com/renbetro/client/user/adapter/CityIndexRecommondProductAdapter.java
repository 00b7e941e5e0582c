/*
 * Feeds recommended products from a JSON array into list rows. An item whose type_id is "1" gets a
 * hotel layout, and any other item gets a local-product layout. The list queries count and items
 * from the array. getView builds and fills a new row per position, sizes the picture from the
 * display width and loads it through ImageUtil. The activity provides the inflater, resources and
 * display, and setmJsonData replaces the data behind the list.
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

public class CityIndexRecommondProductAdapter extends BaseAdapter {
	
	private Activity mActivity;
	private JSONArray mJsonData;
	public CityIndexRecommondProductAdapter(Activity activity,JSONArray data) {
		mActivity = activity;
		mJsonData = data;
	}
	@Override
	public int getCount() {
		// A null array counts as an empty list.
		return mJsonData != null ? mJsonData.length() : 0;
	}

	/**
	 * Only the reference changes; call notifyDataSetChanged so the list rebuilds its rows.
	 */
	public void setmJsonData(JSONArray mJsonData) {
		this.mJsonData = mJsonData;
	}

	@Override
	public Object getItem(int position) {
		// Null comes back for a null array or an out-of-range position, because the JSONException
		// is swallowed.
		if(mJsonData != null){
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
		// Ids are positions, so they change when the array is swapped.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject jsonProduct = mJsonData.getJSONObject(position);
			boolean isHotel = false;
			// getString throws for a missing type_id, so the catch is reached before any row is
			// inflated. The method then returns whatever convertView it was given.
			if("1".equals(jsonProduct.getString("type_id"))){
				isHotel = true;
			}
			// A new row is inflated on every call instead of reusing convertView, so hotel and
			// local layouts are never mixed up.
			if(isHotel ){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_hotel_product, parent,false);
			}else {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_local_product, parent,false);
			}
			// Only the first row drops its layout padding; the rest keep it, since every row is
			// freshly inflated.
			if(position == 0){
				convertView.setPadding(0,0,0,0);
			}
			ImageView ivProduct = (ImageView)convertView.findViewById(R.id.iv_product_pic);
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// Full display width at half that height, e.g. 720 px wide gives 360 px high. The
			// FrameLayout params require the image's parent to be a FrameLayout.
			int height = (int)(width/2f);
			FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(width, height);
			ivProduct.setLayoutParams(parms);
			
			ImageUtil.getInstance(mActivity).getImage(ivProduct, jsonProduct.getString("image"), R.drawable.image_load_error, R.drawable.image_load_error);
			TextView tvDiscount = (TextView)convertView.findViewById(R.id.tv_discount);
			// The discount number comes from the zk key and is followed by the discount text.
			tvDiscount.setText(jsonProduct.getString("zk") + mActivity.getResources().getString(R.string.discount));
			TextView tvPrice = (TextView)convertView.findViewById(R.id.tv_price);
			tvPrice.setText("￥"+jsonProduct.getString("price") + " " +mActivity.getResources().getString(R.string.price_per));
			TextView tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
			tvTitle.setText(jsonProduct.getString("title"));
			if(isHotel){
				RatingBar ratingBar = (RatingBar)convertView.findViewById(R.id.rb_level);
				// A non-empty level sets both the star count and the rating, so "3" gives three
				// full stars; an empty level leaves the bar as laid out.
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
			// A before_day of "0" shows the buy-today text; otherwise the day count, e.g. "2",
			// sits between the pre and shop strings.
			if("0".equals(jsonProduct.getString("before_day"))){
				tvPreDays.setText(R.string.buy_today);
			}else{
				tvPreDays.setText(mActivity.getResources().getString(R.string.pre) +jsonProduct.getString("before_day")+mActivity.getResources().getString(R.string.shop) );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
