/*
 * Lists the user's submitted reviews from a JSONArray of objects, one row per review. getView
 * fills in the product picture, title, meal, price, satisfaction text, points earned, review text,
 * buy time and review status. It also nests a CommentPhotoGvAdapter for the review's images and
 * makes the whole row open the product page in WebViewActivity. update() swaps the array and
 * redraws the list.
 */
package com.renbetro.client.user.comment.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.WebViewActivity;
import com.renbetro.client.user.util.ImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentAdapter extends BaseAdapter{
	
	private Activity mActivity;
	
	private JSONArray mJsonData;
	
	public MyCommentAdapter(Activity activity, JSONArray jsonData) {
		mActivity = activity;
		mJsonData = jsonData;
	}

	@Override
	public int getCount() {
		return mJsonData != null? mJsonData.length(): 0;
	}

	@Override
	public Object getItem(int position) {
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
		return position;
	}
	
	public void update(JSONArray data) {
		mJsonData = data;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_my_comment, parent, false);
			holder = new ViewHolder();
			holder.ivProductPic = (ImageView) convertView.findViewById(R.id.iv_product_pic);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tvLevel = (TextView) convertView.findViewById(R.id.tv_level);
			holder.tvObtainScore = (TextView) convertView.findViewById(R.id.tv_score);
			holder.tvComment = (TextView) convertView.findViewById(R.id.tv_comment);
			holder.gvPic = (GridView) convertView.findViewById(R.id.gv_pic);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
			holder.tvMealName = (TextView) convertView.findViewById(R.id.tv_meal);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			// getString and getInt throw on a missing key, so one absent field stops the row's
			// filling at that point. The remaining views keep whatever a recycled row showed
			// before; meal_name and images use opt lookups and tolerate absence.
			final JSONObject item = mJsonData.getJSONObject(position);
			ImageUtil.getInstance(mActivity).getImage(holder.ivProductPic, item.getString("product_image"),
					R.drawable.image_load_error, R.drawable.image_load_error);
			holder.tvTitle.setText(item.getString("product_title"));
			holder.tvMealName.setText(item.optString("meal_name"));
			holder.tvPrice.setText("￥" + item.getString("product_price"));
			holder.tvLevel.setText(item.getString("satisfaction_text"));
			holder.tvObtainScore.setText(mActivity.getText(R.string.obtain_score) + item.getString("integral"));
			holder.tvComment.setText(item.getString("content"));
			// A new photo adapter on every bind; optJSONArray gives null when images is absent,
			// which that adapter treats as zero photos.
			CommentPhotoGvAdapter adapter = new CommentPhotoGvAdapter(mActivity, item.optJSONArray("images"));
			holder.gvPic.setAdapter(adapter);
			holder.tvDate.setText(item.getString("product_buy_time"));
			// Status 1, 2 and 3 pick the review-state strings; any other value leaves the text the
			// recycled view already had.
			switch (item.getInt("status")) {
			case 1:
				holder.tvStatus.setText(R.string.not_examine);
				break;
			case 2:
				holder.tvStatus.setText(R.string.examine_pass);
				break;
			case 3:
				holder.tvStatus.setText(R.string.examine_failed);
			default:
				break;
			}
			
			// The listener captures this row's item, so each bind replaces it. If product_url is
			// missing, the activity still starts, just without the url extra.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent toProductDetail = new Intent(mActivity, WebViewActivity.class);
					try {
						toProductDetail.putExtra("url", item.getString("product_url"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mActivity.startActivity(toProductDetail);
				}
			}); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	private class ViewHolder {
		ImageView ivProductPic;
		TextView tvTitle;
		TextView tvPrice;
		TextView tvLevel;
		TextView tvObtainScore;
		TextView tvComment;
		GridView gvPic;
		TextView tvStatus;
		TextView tvDate;
		TextView tvMealName;
	}
}
