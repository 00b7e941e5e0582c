/*
 * Draws the second column of a multi-level filter. Each row shows a FilterCommonBean's name in
 * tv_text and its id in tv_id. The row whose position equals the inherited selected position gets
 * a selected text state and a visible indicator. Clicks go to the listener supplied by the
 * superclass, and the position stored in the holder on each bind tells that listener which row was
 * clicked.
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

/**
 * 多级筛选的第二列。选中行的文字变为主题色并显示勾选图标。数据、选中位置和点击监听来自
 * MultiLevelBaseAdapter。
 */
public class SecondLevelSpinnerAdapter extends MultiLevelBaseAdapter {

	public SecondLevelSpinnerAdapter(Context context, List<FilterCommonBean> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_second_level_spinner, parent, false);
			holder = new ViewHolder();
			holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
			holder.tvId = (TextView) convertView.findViewById(R.id.tv_id);
			holder.ivIndicator = (ImageView) convertView.findViewById(R.id.iv_indicator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 选中状态在每次绑定时都重新设置，避免复用的行保留旧的选中样式
		boolean isSelected = position == mSelectedPosition;
		holder.tvText.setSelected(isSelected);
		// INVISIBLE rather than GONE keeps the indicator's space, so the row text does not shift
		// when the selection moves.
		holder.ivIndicator.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

		FilterCommonBean item = mData.get(position);
		holder.tvId.setText(item.getId());
		holder.tvText.setText(item.getName());
		// Updated on every bind, so a recycled row reports its current position when clicked.
		holder.position = position;
		// The same shared listener is set on every row rather than a new one per row.
		convertView.setOnClickListener(mOnClickListener);
		return convertView;
	}

}
