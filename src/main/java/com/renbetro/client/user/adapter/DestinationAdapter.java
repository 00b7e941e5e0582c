/*
 * Shows destination cities from a JSON array as rows with a name and a picture. getView reuses
 * recycled rows through a ViewHolder kept in the view's tag. It then sets the city name, stretches
 * the picture to the display width at half that height, and hands the picture URL to ImageUtil.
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

public class DestinationAdapter extends BaseAdapter {
	
	private Activity mActivity;
	private JSONArray mJsonArray;
	
	public DestinationAdapter(Activity activity,JSONArray data) {
		mActivity = activity;
		mJsonArray = data;
	}
	@Override
	public int getCount() {
		// A null array is treated as an empty list.
		return mJsonArray != null ? mJsonArray.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the array is null or the position is out of range.
		if(mJsonArray != null){
			try {
				return mJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up only when a row is first inflated; recycled rows bring their holder
		// back through the tag.
		if(convertView == null){
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_destination, parent,false);
			holder = new ViewHolder();
			holder.tvCityName = (TextView)convertView.findViewById(R.id.tv_city_name);
			holder.ivCityPic = (ImageView)convertView.findViewById(R.id.iv_city_pic);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		try {
			holder.tvCityName.setText(mJsonArray.getJSONObject(position).getString("city_name"));
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = (int)(width/2f);
			// The existing params are edited in place, so the image's parent in
			// list_item_destination must be a FrameLayout for this cast. A 1080 px display gives a
			// 1080×540 picture.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.ivCityPic.getLayoutParams();
			params.width = width;
			params.height = height;
			holder.ivCityPic.setLayoutParams(params);
			
			// The object is fetched again by position. A missing image key skips the load, but the
			// city name set above stays.
			ImageUtil.getInstance(mActivity).getImage(holder.ivCityPic, mJsonArray.getJSONObject(position).getString("image"), R.drawable.image_load_error, R.drawable.image_load_error);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	private final class ViewHolder {
		public TextView tvCityName;
		public ImageView ivCityPic;
	}
}
