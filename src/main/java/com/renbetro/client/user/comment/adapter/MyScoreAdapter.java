/*
 * Shows score records from a JSONArray, one row per object with its score and frozen score.
 * getView inflates the row and caches its two TextViews on first use, then reads each record
 * through getItem. setmJsonData replaces the array and redraws the list.
 */
package com.renbetro.client.user.comment.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbetro.client.user.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyScoreAdapter extends BaseAdapter{
	private Activity mActivity;
	private JSONArray mJsonData;
	
	public MyScoreAdapter(Activity activity, JSONArray jsonData) {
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
	
	public void setmJsonData(JSONArray jsonData) {
		mJsonData = jsonData;
		// A null array is accepted; getCount then reports zero rows.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_score_record, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.tvRenbetroScore = (TextView) convertView.findViewById(R.id.tv_renbetro_score);
			holder.tvFrozenScore = (TextView) convertView.findViewById(R.id.tv_frozen_score);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// optString returns an empty string for a missing field, so an absent score shows as blank
		// text instead of throwing.
		JSONObject record = (JSONObject) getItem(position);
		holder.tvRenbetroScore.setText(record.optString("score"));
		holder.tvFrozenScore.setText(record.optString("frozen_score"));
		return convertView;
	}
	
	private class ViewHolder {
		TextView tvRenbetroScore;
		TextView tvFrozenScore;
	}
}
