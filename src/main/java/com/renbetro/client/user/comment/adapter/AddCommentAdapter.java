/*
 * Adapts a caller-owned list of CommentModel objects to rows that are AddCommentItem views built
 * in code, not inflated from a layout. Each bind hands the row the model at its position. All rows
 * share the single photo listener given at construction.
 */
package com.renbetro.client.user.comment.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renbetro.client.user.comment.model.CommentModel;

import java.util.ArrayList;

/**
 * 添加评论列表的适配器。每行是一个 AddCommentItem，绑定一个 CommentModel；
 * 行内的评价等级、评论内容和图片都直接写回这个 CommentModel，所以调用方的列表就是最终提交的数据。
 */
public class AddCommentAdapter extends BaseAdapter {

	private Activity mActivity;
	private ArrayList<CommentModel> mComments;
	/** 传给每行的图片表格，点击添加或预览图片时回调 */
	private SelectedGvAdapter.PhotoAddClickListener mPhotoAddClickListener;

	public AddCommentAdapter(Activity activity, ArrayList<CommentModel> comments,
			SelectedGvAdapter.PhotoAddClickListener listener) {
		mActivity = activity;
		mComments = comments;
		mPhotoAddClickListener = listener;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is never reached with a null list.
		return mComments != null ? mComments.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mComments != null ? mComments.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AddCommentItem item;
		if (convertView == null) {
			// The row view is this AddCommentItem itself. Recycled views come from this method, so
			// the cast in the else branch holds.
			item = new AddCommentItem(mActivity, null, mPhotoAddClickListener);
		} else {
			item = (AddCommentItem) convertView;
		}
		// update 先换成本行的 CommentModel 再填内容，复用的行不会把文字写进上一条评论
		item.update(mComments.get(position));
		return item;
	}
}
