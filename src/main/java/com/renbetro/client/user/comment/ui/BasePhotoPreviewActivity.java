/*
 * Shows local image files one per page in a swipeable pager, with a position counter, a select box
 * and a complete button whose clicks go to the subclass's onClick. onCreate wires the views and
 * the page listener. A subclass must then fill photos and current and call bindData. Each page
 * change stores the new index in current and calls updatePercentAndCbx, so current and the visible
 * page stay in step.
 */
package com.renbetro.client.user.comment.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renbetro.client.user.R;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.comment.polites.GestureImageView;
import com.renbetro.client.user.util.ImageUtil;

import java.util.ArrayList;

/**
 * 图片预览的基类：ViewPager 中每页一张可缩放的图片，顶部有返回、“当前/总数”和完成按钮，
 * 底部有选中框。子类负责取得图片（photos）和处理点击。
 */
public abstract class BasePhotoPreviewActivity extends Activity implements View.OnClickListener {

	/** 预览的图片 */
	protected ArrayList<PhotoModel> photos;
	/** 当前页，从0开始 */
	protected int current;

	protected TextView tvPercent;
	protected CheckBox mCbxSelected;
	protected Button mBtnComplete;
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo_preview);
		// 确保 ImageLoader 已初始化
		ImageUtil.getInstance(this);

		mViewPager = (ViewPager) findViewById(R.id.vp_photo_preview);
		tvPercent = (TextView) findViewById(R.id.tv_percent);
		mCbxSelected = (CheckBox) findViewById(R.id.cbx_selected);
		mBtnComplete = (Button) findViewById(R.id.btn_complete);

		findViewById(R.id.btn_back_app).setOnClickListener(this);
		mBtnComplete.setOnClickListener(this);
		mCbxSelected.setOnClickListener(this);

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Stored before the refresh so that updatePercentAndCbx, and any override of it,
				// reads the new page.
				current = position;
				updatePercentAndCbx();
			}
		});
	}

	/**
	 * 把 photos 显示到 ViewPager 中，并翻到 current 页
	 */
	protected void bindData() {
		// The adapter is a field initializer, so it already exists here. Setting it makes the
		// pager read getCount, which is why photos should be filled first.
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(current);
	}

	/**
	 * 更新“当前/总数”，例如第0张共5张显示“1/5”
	 */
	protected void updatePercentAndCbx() {
		// Needs photos to be non-null.
		tvPercent.setText((current + 1) + "/" + photos.size());
	}

	private PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			// Gives zero pages while photos is unset, so an adapter attached early shows nothing.
			return photos == null ? 0 : photos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GestureImageView page = (GestureImageView) LayoutInflater.from(BasePhotoPreviewActivity.this)
					.inflate(R.layout.page_photo_preview, container, false);
			ImageLoader.getInstance().displayImage("file://" + photos.get(position).getOriginalPath(), page);
			// The page is inflated unattached and added here because the pager expects
			// instantiateItem to add it. The returned view is also the key that isViewFromObject
			// compares by identity.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	};
}
