/*
 * Binds a JSON array of flight-plus-hotel packages to list rows showing a picture, discount,
 * price, route, title, airline and sales count. getView recycles rows through a ViewHolder stored
 * as the view's tag, sizes the picture from the display width and loads it through ImageUtil.
 * setmJsonData replaces the array the list reads from.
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
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.util.ImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightHotelProductAdapter extends BaseAdapter {

	private Activity mActivity;
	private JSONArray mJsonData;

	public FlightHotelProductAdapter(Activity activity, JSONArray jsonData) {
		mActivity = activity;
		mJsonData = jsonData;
	}
	
	/**
	 * Only the reference is swapped; call notifyDataSetChanged so the list picks up the new rows.
	 */
	public void setmJsonData(JSONArray mJsonData) {
		this.mJsonData = mJsonData;
	}

	@Override
	public int getCount() {
		// A null array is reported as zero rows.
		return mJsonData != null ? mJsonData.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Null is returned for a null array or an out-of-range position, because the JSONException
		// is swallowed.
		if (mJsonData != null) {
			try {
				return mJsonData.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they do not follow an item when the array changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder caches the child views on first inflation, and recycled rows reuse it through
		// the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_flight_hotel_product, parent, false);
			holder = new ViewHolder();
			holder.ivProductPic = (ImageView) convertView.findViewById(R.id.iv_product_pic);
			holder.tvDiscount = (TextView) convertView.findViewById(R.id.tv_discount);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tvStart = (TextView) convertView.findViewById(R.id.tv_start);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvAirlineName = (TextView) convertView.findViewById(R.id.tv_airline_name);
			holder.tvSold = (TextView) convertView.findViewById(R.id.tv_sold);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			JSONObject flightHotelProduct = mJsonData.getJSONObject(position);
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// New FrameLayout params replace the picture's params on each bind: full display width
			// and half of it as height, so 1080 gives 540.
			int height = (int)(width/2f);
			FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(width, height);
			holder.ivProductPic.setLayoutParams(parms);
			
			ImageUtil.getInstance(mActivity).getImage(holder.ivProductPic, flightHotelProduct.getString("image"),
					R.drawable.image_load_error, R.drawable.image_load_error);
			// getDouble converts the zhekou value, so "8.5" shows as 8.5 and 8 shows as 8.0 before
			// the discount text. A non-numeric value throws JSONException.
			holder.tvDiscount.setText(flightHotelProduct.getDouble("zhekou") + mActivity.getResources().getString(R.string.discount));
			// No space separates the price from the per-unit text here, e.g. "￥299" directly
			// followed by it.
			holder.tvPrice.setText("￥" + flightHotelProduct.getString("price") + mActivity.getResources().getString(R.string.price_per));
			// The route text joins the city and des_city values with a hyphen.
			holder.tvStart.setText(flightHotelProduct.getString("city") + "-" + flightHotelProduct.getString("des_city"));
			holder.tvTitle.setText(flightHotelProduct.getString("title"));
			holder.tvAirlineName.setText(mActivity.getResources().getString(R.string.air_company_name)+":"+flightHotelProduct.getString("air_company_name"));
			// The sold label and the count are joined directly, with no separator between them.
			holder.tvSold.setText(mActivity.getResources().getString(R.string.sold) + flightHotelProduct.getString("sale_num"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView ivProductPic;
		TextView tvDiscount;
		TextView tvPrice;
		TextView tvStart;
		TextView tvTitle;
		TextView tvAirlineName;
		TextView tvSold;
	}
}
