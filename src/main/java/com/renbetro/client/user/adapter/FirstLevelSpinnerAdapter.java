/*
 * Draws the rows for the first level of a multi-level filter spinner from a list of
 * FilterCommonBean items. It relies on the context, data, selected position and shared click
 * listener held by MultiLevelBaseAdapter.
 */
package com.renbetro.client.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.bean.FilterCommonBean;

import java.util.List;

public class FirstLevelSpinnerAdapter extends MultiLevelBaseAdapter {

	public FirstLevelSpinnerAdapter(Context context, List<FilterCommonBean> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once per inflated row and reused through the tag afterwards.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_first_level_spinner, parent,false);
			holder = new ViewHolder();
			holder.tvText = (TextView)convertView.findViewById(R.id.tv_text);
			holder.tvId = (TextView)convertView.findViewById(R.id.tv_id);
			holder.ivIndicator = (ImageView)convertView.findViewById(R.id.iv_indicator);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Both branches set a background, so a recycled row never keeps the highlight from its
		// previous item; only mSelectedPosition gets gray6.
		if(position == mSelectedPosition){
			convertView.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.gray6));
		}else {
			convertView.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.gray7));
		}
		FilterCommonBean item = mData.get(position);
		holder.tvId.setText(item.getId());
		holder.tvText.setText(item.getName());
		// The position is rewritten on every bind, because a recycled view may now stand for
		// another item while all rows share one listener.
		holder.position = position;
		convertView.setOnClickListener(mOnClickListener);
		return convertView;
	}

}
