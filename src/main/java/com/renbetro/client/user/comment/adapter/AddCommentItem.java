/*
 * A list row for writing one product review, bound to a CommentModel that it changes in place.
 * update() fills in the product picture, title and price, selects the level button, restores the
 * text and hands the model's photos to a SelectedGvAdapter. After that, clicks and text changes
 * write back into the same model, which callers read through getmCommentModel().
 */
package com.renbetro.client.user.comment.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.util.ImageUtil;
import com.renbetro.client.user.util.LogUtil;

public class AddCommentItem extends RelativeLayout implements View.OnClickListener, TextWatcher{
	private ImageView mIvProductPic;
	private TextView mTvTitle;
	private TextView mTvPrice;
	private TextView mTvLv1;
	private TextView mTvLv2;
	private TextView mTvLv3;
	private EditText mEtComment;
	private TextView mTvPrompt;
	private GridView mGvCommentPhoto;
	private Context context;
	private SelectedGvAdapter.PhotoAddClickListener photoAddClickListener;
	
	/**
	 * Placeholder model, so clicks or typing before update() have a target; update() replaces it
	 * with the caller's instance.
	 */
	private CommentModel mCommentModel = new CommentModel();
	
	private int position = 0;
	
	/**
	 * Only this constructor receives the photo-add listener; the other two pass null, so grids
	 * built from them get no listener.
	 */
	public AddCommentItem(Context context, AttributeSet attrs, SelectedGvAdapter.PhotoAddClickListener listener) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.list_item_add_comment, this, true);
		
		mIvProductPic = (ImageView) findViewById(R.id.iv_product_pic);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvPrice = (TextView) findViewById(R.id.tv_price);
		mTvLv1 = (TextView) findViewById(R.id.tv_saitisfied);
		mTvLv2 = (TextView) findViewById(R.id.tv_common);
		mTvLv3 = (TextView) findViewById(R.id.tv_not_satisfied);
		
		mEtComment = (EditText) findViewById(R.id.et_comment);
		mEtComment.addTextChangedListener(this);
		
		mTvPrompt = (TextView) findViewById(R.id.tv_prompt);
		mGvCommentPhoto = (GridView) findViewById(R.id.gv_pic);
		
		mTvLv1.setOnClickListener(this);
		mTvLv2.setOnClickListener(this);
		mTvLv3.setOnClickListener(this);
		
		photoAddClickListener = listener;
	}

	public AddCommentItem(Context context) {
		this(context, null, null);
	}

	public AddCommentItem(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, null);
	}
	
	public void update(CommentModel item) {
		mCommentModel = item;
		LogUtil.i(this, "" + mEtComment);
		ImageUtil.getInstance(context).getImage(mIvProductPic, item.getIvProductUrl(), R.drawable.image_load_error, R.drawable.image_load_error);
		mTvTitle.setText(item.getTitle());
		mTvPrice.setText("￥" + item.getPrice());
		
		//评价等级
		setNotSelected();
		// Levels 0, 1 and 2 map to the three buttons. Any other value shows the first button as
		// selected while the model keeps its own value.
		switch (mCommentModel.getLevel()) {
		case 0:
			mTvLv1.setSelected(true);
			break;
		case 1:
			mTvLv2.setSelected(true);
			break;
		case 2:
			mTvLv3.setSelected(true);
			break;
		default:
			mTvLv1.setSelected(true);
			break;
		}
		mCommentModel.setLevel(mCommentModel.getLevel());
		
		//评论长度提示字样
		mTvPrompt.setText("评论长度应在15-500字之间");
		
		//评论内容
		if (mCommentModel.getContent() != null) {
			// setText fires onTextChanged, which copies the text back into the model, so restoring
			// the content also refreshes commentLength.
			mEtComment.setText(mCommentModel.getContent());
		} else {
			mEtComment.setText("");
		}
		

		// 配置gridview
		mGvCommentPhoto.setAdapter(new SelectedGvAdapter((Activity) context,
						mCommentModel.getPhotos(), photoAddClickListener,
						mCommentModel));
	}
	
	private void setNotSelected() {
		mTvLv1.setSelected(false);
		mTvLv2.setSelected(false);
		mTvLv3.setSelected(false);
	}
	
	public CommentModel getmCommentModel() {
		return mCommentModel;
	}

	@Override
	public void onClick(View v) {
		// Each button clears the other two before selecting itself. This keeps exactly one level
		// selected and the model's level matching it.
		switch (v.getId()) {
		case R.id.tv_saitisfied:
			setNotSelected();
			mTvLv1.setSelected(true);
			mCommentModel.setLevel(0);
			break;
		case R.id.tv_common:
			setNotSelected();
			mTvLv2.setSelected(true);
			mCommentModel.setLevel(1);
			break;
		case R.id.tv_not_satisfied:
			setNotSelected();
			mTvLv3.setSelected(true);
			mCommentModel.setLevel(2);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	} 

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the whole field rather than the changed range, so the model always holds the full
		// text and its character count; e.g. typing a 16th character sets the length to 16.
		mCommentModel.setCommentLength(mEtComment.getText().length());
		mCommentModel.setContent(mEtComment.getText() + "");
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
