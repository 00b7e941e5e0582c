/*
 * Base for filter-level lists over a List of FilterCommonBean. Subclasses bind rows in getView,
 * put the ViewHolder in each row's tag and attach the shared mOnClickListener. A click reads the
 * bound position from that holder and records it in mSelectedPosition. It then redraws the list so
 * subclasses can mark the selection, and finally reports the click to the OnItemClickListener.
 */
package com.renbetro.client.user.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.client.user.bean.FilterCommonBean;

import java.util.List;

/**
 * 多级筛选列表的基类。保存数据、当前选中位置和行点击监听，子类只负责 getView：
 * 子类把行的位置写进 ViewHolder.position，并给行设置 mOnClickListener。
 */
public abstract class MultiLevelBaseAdapter extends BaseAdapter {

	protected Context mContext;
	protected List<FilterCommonBean> mData;
	/** 当前选中行，-1 表示没有选中行 */
	protected int mSelectedPosition = -1;
	private OnItemClickListener mOnItemClickListener;

	/**
	 * 所有行共用的点击监听。行的 tag 必须是子类设置的 ViewHolder；点击后先标记选中行并刷新列表，
	 * 再通知外部监听。
	 */
	protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The holder's stored position is used because recycled rows carry the position of
			// their latest binding. For example, a row last bound to item 3 selects 3.
			ViewHolder holder = (ViewHolder) v.getTag();
			mSelectedPosition = holder.position;
			notifyDataSetChanged();
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(v, holder.position);
			}
		}
	};

	/**
	 * data 按引用保存，调用方在外部修改后调用 notifyDataSetChanged 即可刷新。
	 */
	public MultiLevelBaseAdapter(Context context, List<FilterCommonBean> data) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getCount() {
		// Null data counts as zero rows.
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mData != null ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 只改变选中位置，不刷新列表。用于设置 adapter 之前的初始选中项，或数据即将整体替换时。
	 */
	public void setSelectedPositionNoNotify(int position) {
		mSelectedPosition = position;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	/**
	 * 行点击监听，position 为被点击行在数据中的位置
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	protected class ViewHolder {
		TextView tvText;
		TextView tvId;
		ImageView ivIndicator;
		/** 该行当前绑定的数据位置，每次绑定时更新 */
		int position;
	}
}
