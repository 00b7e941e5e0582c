/*
 * Single-list filter view that shows FilterCommonBean items through FirstLevelSpinnerAdapter. When
 * an item is tapped, it records that item's name and position and reports them to the registered
 * OnSelectedListener. The same list object passed to the constructor is given to the adapter and
 * read on each tap. show and hide do nothing.
 */
package com.renbetro.client.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.FirstLevelSpinnerAdapter;
import com.renbetro.client.user.adapter.MultiLevelBaseAdapter;
import com.renbetro.client.user.bean.FilterCommonBean;
import com.renbetro.client.user.twolevelmenu.view.ViewBaseAction;

import java.util.ArrayList;
import java.util.List;

public class OneLevelSpinner extends LinearLayout implements ViewBaseAction{
	private ListView mLvLeft;

	private FirstLevelSpinnerAdapter mLeftAdapter;

	/*左侧列表数据源*/
	private List<FilterCommonBean> mLeftDataList = new ArrayList<>();

	private String mShowString;
	private Context mContext;
	/**
	 * Starts at the first item and is updated on each tap.
	 */
	private int mLeftSelectedPosition = 0;
	private OnSelectedListener mOnSelectedListener;

	public OneLevelSpinner(Context context,  AttributeSet attrs, int defStyle,List<FilterCommonBean> lsLeft) {
		super(context, attrs, defStyle);
		init(context, lsLeft);
	}
	
	public OneLevelSpinner(Context context,  AttributeSet attrs,List<FilterCommonBean> lsLeft) {
		super(context, attrs);
		init(context, lsLeft);
	}
	
	public OneLevelSpinner(Context context,  List<FilterCommonBean> lsLeft) {
		super(context);
		init(context, lsLeft);
	}
	
	private void init(Context context,  List<FilterCommonBean> lsLeft) {
		mContext = context;
		mLeftDataList = lsLeft;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.spinner_one_level, this, true);

		mLvLeft = (ListView) findViewById(R.id.lv_data);
		mLeftAdapter = new FirstLevelSpinnerAdapter(mContext, mLeftDataList);
		// Sets the highlighted row to position 0 before the adapter is attached to the list.
		mLeftAdapter.setSelectedPositionNoNotify(mLeftSelectedPosition);
		mLvLeft.setAdapter(mLeftAdapter);
		mLeftAdapter.setOnItemClickListener(new MultiLevelBaseAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
					// The item is read from mLeftDataList at tap time, so the position must still
					// be valid in that list.
					mShowString = mLeftDataList.get(position).getName();
					mLeftSelectedPosition = position;
					// With no listener registered, a tap still updates the stored name and
					// position.
					if (null != mOnSelectedListener) {
						mOnSelectedListener.getValue(mShowString,
								mLeftSelectedPosition);
					}
			}
		});

		setDefaultSelected();
	}
	/**
	 * 设置默认选中项
	 */
	private void setDefaultSelected() {
		// Scrolls the list to the stored position, which is row 0 at construction.
		mLvLeft.setSelection(mLeftSelectedPosition);
	}
	public void setmOnSelectedListener(OnSelectedListener mOnSelectedListener) {
		this.mOnSelectedListener = mOnSelectedListener;
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}

	/**
	 * 一级spinner的选择监听
	 */
	public interface OnSelectedListener {
		/**
		 * Receives the tapped item's name and its position in the list.
		 */
		public void getValue(String showText, int leftPosition);
	}
}
