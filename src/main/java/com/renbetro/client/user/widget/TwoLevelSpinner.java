/*
 * Two-column filter view: the left list shows top-level FilterCommonBean items, and the right list
 * shows the children of the selected left item, looked up in a SparseArray keyed by left position.
 * Tapping a left item swaps the right list's contents and clears the right selection. Tapping a
 * right item reports its name with both positions to OnSelectedListener. The right data list stays
 * the same object for the view's lifetime and is cleared and refilled in place. show and hide do
 * nothing.
 */
package com.renbetro.client.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.FirstLevelSpinnerAdapter;
import com.renbetro.client.user.adapter.MultiLevelBaseAdapter;
import com.renbetro.client.user.adapter.SecondLevelSpinnerAdapter;
import com.renbetro.client.user.bean.FilterCommonBean;
import com.renbetro.client.user.twolevelmenu.view.ViewBaseAction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TwoLevelSpinner extends LinearLayout implements ViewBaseAction{
	private ListView mLvLeft, mLvRight;
	
	private FirstLevelSpinnerAdapter mLeftAdapter;
	private SecondLevelSpinnerAdapter mRightAdapter;

	/*左侧列表数据源*/
	private List<FilterCommonBean> mLeftDataList = new ArrayList<>();
	
	/*右侧列表数据源*/
	private List<FilterCommonBean> mRightDataList = new ArrayList<>();
	
	/*右侧列表总数据源*/
	private SparseArray<LinkedList<FilterCommonBean>> mChildren = new SparseArray<>();
	
	private String mShowString;
	private Context mContext;
	private int mLeftSelectedPosition = 0;
	/**
	 * -1 means no right item is chosen.
	 */
	private int mRightSelectedPosition = -1;
	private OnSelectedListener mOnSelectedListener;

	public TwoLevelSpinner(Context context,  AttributeSet attrs, int defStyle,List<FilterCommonBean> lsLeft, List<FilterCommonBean> lsRight,
			SparseArray<LinkedList<FilterCommonBean>> children) {
		super(context, attrs, defStyle);
		init(context, lsLeft, children);
	}
	
	public TwoLevelSpinner(Context context,  AttributeSet attrs,List<FilterCommonBean> lsLeft, List<FilterCommonBean> lsRight,
			SparseArray<LinkedList<FilterCommonBean>> children) {
		super(context, attrs);
		init(context, lsLeft, children);
	}
	
	public TwoLevelSpinner(Context context,  List<FilterCommonBean> lsLeft,
			SparseArray<LinkedList<FilterCommonBean>> children) {
		super(context);
		init(context, lsLeft, children);
	}
	
	private void init(Context context,  List<FilterCommonBean> lsLeft,
			SparseArray<LinkedList<FilterCommonBean>> children) {
		mContext = context;
		mLeftDataList = lsLeft;
		mChildren = children;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_region, this, true);
		mLvLeft = (ListView) findViewById(R.id.listView);
		mLvRight = (ListView) findViewById(R.id.listView2);
		
		mLeftAdapter = new FirstLevelSpinnerAdapter(mContext, mLeftDataList);
		mLeftAdapter.setSelectedPositionNoNotify(mLeftSelectedPosition);
		mLvLeft.setAdapter(mLeftAdapter);
		mLeftAdapter.setOnItemClickListener(new MultiLevelBaseAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Taps at positions equal to or above the number of entries in the children map
				// are ignored, leaving both lists unchanged. get(position) looks up by key, so the
				// map is expected to hold a key for each position below its size.
				if (position < mChildren.size()) {
				    mLeftSelectedPosition = position;
						// Resetting to -1 before the data swap stops an old right index from
						// highlighting a row in the new child list.
						mRightSelectedPosition = -1;
						mRightAdapter.setSelectedPositionNoNotify(mRightSelectedPosition);
						// Cleared and refilled in place, so the list object given to the right
						// adapter stays the same one.
						mRightDataList.clear();
						mRightDataList.addAll(mChildren.get(position));
						mRightAdapter.notifyDataSetChanged();
				}
			}
		});
		// Fills the right list with the children of left position 0 before the right adapter is
		// built; e.g. children {0: [A, B], 1: [C]} first shows A and B.
		if (mLeftSelectedPosition < mChildren.size()) {
		    mRightDataList.addAll(mChildren.get(mLeftSelectedPosition));
		}
		// The left tap listener refers to mRightAdapter only when a tap happens, and by then this
		// assignment has run.
		mRightAdapter = new SecondLevelSpinnerAdapter(mContext, mRightDataList);
		mRightAdapter.setSelectedPositionNoNotify(mRightSelectedPosition);
		mLvRight.setAdapter(mRightAdapter);
		mRightAdapter.setOnItemClickListener(new MultiLevelBaseAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
					// The name comes from the current right data list, so it belongs to the left
					// item selected most recently.
					mShowString = mRightDataList.get(position).getName();
					mRightSelectedPosition = position;
					if (null != mOnSelectedListener) {
						mOnSelectedListener.getValue(mShowString,
								mLeftSelectedPosition, mRightSelectedPosition);
					}
			}
		});
		// mRightSelectedPosition is still -1 here, so this branch does not run during init and
		// mShowString stays null until a right tap.
		if (mRightSelectedPosition < mChildren.size() 
				&& mRightSelectedPosition != -1) {
			mShowString = mRightDataList.get(mRightSelectedPosition).getName();
		}
		
		setDefaultSelected();
	}
	/**
	 * 设置默认选中项
	 */
	private void setDefaultSelected() {
		// Scrolls both lists to their stored selections; at construction these are 0 for the left
		// list and -1 for the right list.
		mLvLeft.setSelection(mLeftSelectedPosition);
		mLvRight.setSelection(mRightSelectedPosition);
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
	 * 两级spinner的选择监听
	 */
	public interface OnSelectedListener {
		/**
		 * Receives the right item's name, the selected left position and the right item's
		 * position.
		 */
		public void getValue(String showText, int leftPosition,
				int rightPosition);
	}
}
