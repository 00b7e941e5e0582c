/*
 * Lets the user pick device images from a three-column grid, either recent photos or one album.
 * Picks made on earlier visits come in through the intent and start checked. The loaded grid, the
 * selected list and the outside count mSelectedNum together drive the cap check in toggle and the
 * complete-button text. Both preview screens are started for a result. Their returned selection
 * replaces the local one and re-marks the grid, and goBack hands the final list to the caller.
 */
package com.renbetro.client.user.comment.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.BaseActivity;
import com.renbetro.client.user.comment.domain.PhotoSelectorDomain;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.util.ImageUtil;
import com.renbetro.client.user.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择本地图片：网格显示设备上的图片（最近照片或某个相册），最多选 6 - selectedNum 张。
 * "photos" 传入已经选中的图片；点完成时以 "selected" 返回全部选中的图片（RESULT_OK）。
 * 点图片进入相册预览，点“预览”查看已选的图片。
 */
public class PhotoSelectorActivity extends BaseActivity {

	/** “最近照片”相册名 */
	public static final String RECCENT_PHOTO = "最近照片";
	/** 最多可选的图片数 */
	public static final int MAX_PHOTO_NUM = 6;
	/** 网格的列数 */
	private static final int COLUMN_NUM = 3;

	/**
	 * Request codes that tell onActivityResult which preview returned; both are handled the same
	 * way.
	 */
	private static final int REQUEST_ALBUM_PREVIEW = 0;
	private static final int REQUEST_PHOTO_PREVIEW = 1;

	/**
	 * 本地图片加载完成的监听
	 */
	public interface OnLocalReccentListener {
		void onPhotoLoaded(List<PhotoModel> photos);
	}

	/**
	 * 相册列表加载完成的监听
	 */
	public interface OnLocalAlbumListener {
		void onAlbumLoaded(List<String> albums);
	}

	private GridView mGvPhotos;
	private TextView mTvAlbum;
	private TextView mTvPreview;
	private Button mBtnComplete;

	private PhotoSelectorDomain photoSelectorDomain;
	private PhotoGvAdapter mAdapter;
	/** 当前相册中的图片 */
	private ArrayList<PhotoModel> mPhotos = new ArrayList<PhotoModel>();
	/** 已选的图片 */
	private ArrayList<PhotoModel> mSelectedPhotos = new ArrayList<PhotoModel>();
	private List<String> mAlbums = new ArrayList<String>();
	/**
	 * Starts on the recent-photos album, which matches the getReccent call in initView.
	 */
	private String mAlbumName = RECCENT_PHOTO;
	/** 在别处已经选了的图片数量，和这里选的共用 MAX_PHOTO_NUM 的上限 */
	private int mSelectedNum = 0;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_photo_selector);
		mAbLeft.setImageResource(R.drawable.ab_back);
		mAbTitle.setText(R.string.comment_select_photo);
		// 确保 ImageLoader 已初始化
		ImageUtil.getInstance(this);

		// Intent contract: selectedNum is the count already used elsewhere and photos holds
		// earlier picks. Both are optional.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mSelectedNum = bundle.getInt("selectedNum", 0);
			ArrayList<PhotoModel> photos = (ArrayList<PhotoModel>) bundle.getSerializable("photos");
			if (photos != null) {
				// Earlier picks are marked checked so the grid and the previews show them as
				// selected.
				for (PhotoModel photo : photos) {
					photo.setChecked(true);
				}
				mSelectedPhotos.addAll(photos);
			}
		}

		mGvPhotos = (GridView) findViewById(R.id.gv_photos);
		mTvAlbum = (TextView) findViewById(R.id.tv_album);
		mTvPreview = (TextView) findViewById(R.id.tv_preview);
		mBtnComplete = (Button) findViewById(R.id.btn_complete);

		mAdapter = new PhotoGvAdapter();
		mGvPhotos.setAdapter(mAdapter);
		mTvAlbum.setText(mAlbumName);
		mTvAlbum.setOnClickListener(this);
		mTvPreview.setOnClickListener(this);
		mBtnComplete.setOnClickListener(this);
		updateBtnCompleteText();

		// Both loads report back through listeners. Until the album list arrives, showAlbums does
		// nothing.
		photoSelectorDomain = new PhotoSelectorDomain(getApplicationContext());
		photoSelectorDomain.getReccent(mPhotoListener);
		photoSelectorDomain.getAlbums(new OnLocalAlbumListener() {
			@Override
			public void onAlbumLoaded(List<String> albums) {
				mAlbums = albums;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ab_left:
			finish();
			break;
		case R.id.tv_album:
			showAlbums();
			break;
		case R.id.tv_preview:
			// With nothing selected the preview button is ignored. The preview gets a copy of the
			// selection and starts at index 0.
			if (!mSelectedPhotos.isEmpty()) {
				Intent toPreview = new Intent(mActivity, PhotoPreviewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("photos", new ArrayList<PhotoModel>(mSelectedPhotos));
				bundle.putInt("position", 0);
				bundle.putInt("selectedNum", mSelectedNum);
				toPreview.putExtras(bundle);
				startActivityForResult(toPreview, REQUEST_PHOTO_PREVIEW);
			}
			break;
		case R.id.btn_complete:
			goBack();
			break;
		default:
			break;
		}
	}

	/**
	 * 当前相册的图片加载完成：按已选的图片设置选中状态
	 */
	private OnLocalReccentListener mPhotoListener = new OnLocalReccentListener() {
		@Override
		public void onPhotoLoaded(List<PhotoModel> photos) {
			// Copied, so the grid keeps its own list instead of holding the one it was handed.
			mPhotos = new ArrayList<PhotoModel>(photos);
			for (PhotoModel photo : mPhotos) {
				// contains uses PhotoModel equality, so a freshly loaded photo shows as checked
				// only if it equals a selected one under that definition.
				photo.setChecked(mSelectedPhotos.contains(photo));
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * 弹出相册列表，选中的相册显示在网格中
	 */
	private void showAlbums() {
		// The list is empty both before the album load returns and when there are no albums.
		if (mAlbums.isEmpty()) {
			return;
		}
		final String[] names = mAlbums.toArray(new String[mAlbums.size()]);
		new AlertDialog.Builder(mActivity).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAlbumName = names[which];
				mTvAlbum.setText(mAlbumName);
				// The recent-photos entry is loaded with getReccent; any other name is treated as
				// an album name.
				if (RECCENT_PHOTO.equals(mAlbumName)) {
					photoSelectorDomain.getReccent(mPhotoListener);
				} else {
					photoSelectorDomain.getAlbum(mAlbumName, mPhotoListener);
				}
			}
		}).show();
	}

	/**
	 * 选中或取消一张图片；已达上限时不能再选
	 * 
	 * @return 图片最终是否被选中
	 */
	private boolean toggle(PhotoModel photo, boolean isChecked) {
		// The cap also counts picks made elsewhere. With selectedNum 2 and 4 picked here, 2 + 4 >=
		// 6, so a fifth pick is refused, the toast shows, and false is returned so the caller
		// unchecks the box. Unchecking is never blocked.
		if (isChecked && mSelectedNum + mSelectedPhotos.size() >= MAX_PHOTO_NUM) {
			ToastUtil.showShortToast(mActivity, R.string.photo_num_not_right);
			return false;
		}
		photo.setChecked(isChecked);
		if (isChecked) {
			// Prevents a second entry for a photo that is already in the list by equality.
			if (!mSelectedPhotos.contains(photo)) {
				mSelectedPhotos.add(photo);
			}
		} else {
			mSelectedPhotos.remove(photo);
		}
		updateBtnCompleteText();
		return isChecked;
	}

	private void updateBtnCompleteText() {
		// 例如 selectedNum 为2、这里选了3张时显示“(3/4)”
		int remain = MAX_PHOTO_NUM - mSelectedNum;
		mBtnComplete.setText(getText(R.string.complete) + "(" + mSelectedPhotos.size() + "/" + remain + ")");
	}

	/**
	 * 返回全部选中的图片
	 */
	private void goBack() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The selected key carries the list itself, including photos chosen before this screen
		// opened.
		bundle.putSerializable("selected", mSelectedPhotos);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 两个预览页无论完成还是返回都会带回它们的选择；完成时直接结束选择
		if ((requestCode == REQUEST_ALBUM_PREVIEW || requestCode == REQUEST_PHOTO_PREVIEW)
				&& data != null && data.getExtras() != null) {
			ArrayList<PhotoModel> selected = (ArrayList<PhotoModel>) data.getExtras().getSerializable("selected");
			if (selected != null) {
				// The returned list replaces the local one, so photos unchecked in a preview are
				// dropped here too.
				mSelectedPhotos = selected;
				for (PhotoModel photo : mSelectedPhotos) {
					photo.setChecked(true);
				}
				// Re-marks the current grid against the new selection, again by PhotoModel
				// equality.
				for (PhotoModel photo : mPhotos) {
					photo.setChecked(mSelectedPhotos.contains(photo));
				}
				mAdapter.notifyDataSetChanged();
				updateBtnCompleteText();
				if (resultCode == RESULT_OK) {
					goBack();
				}
			}
		}
	}

	/**
	 * 图片网格：每格一张正方形图片和一个选中框
	 */
	private class PhotoGvAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.gv_item_photo_selector, parent, false);
				// Cell height is a third of the screen width. For example, 1080 px gives 360 px,
				// which makes the cells about square in the three-column grid.
				int size = getResources().getDisplayMetrics().widthPixels / COLUMN_NUM;
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
				holder.cbxPhoto = (CheckBox) convertView.findViewById(R.id.cbx_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final PhotoModel photo = mPhotos.get(position);
			// The checked state and both listeners are set on every bind, because a recycled cell
			// may still carry another position's state and listeners.
			holder.cbxPhoto.setChecked(photo.isChecked());
			holder.cbxPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					// The CheckBox has already flipped itself when this runs. toggle's answer sets
					// it back when the cap refuses the pick.
					checkBox.setChecked(toggle(photo, checkBox.isChecked()));
				}
			});
			holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The album preview gets the album name, the tapped index, a copy of the
					// current selection and the outside count. Its answer arrives in
					// onActivityResult.
					Intent toAlbum = new Intent(mActivity, AlbumPreviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("album", mAlbumName);
					bundle.putInt("position", position);
					bundle.putInt("selectedNum", mSelectedNum);
					bundle.putSerializable("selected", new ArrayList<PhotoModel>(mSelectedPhotos));
					toAlbum.putExtras(bundle);
					startActivityForResult(toAlbum, REQUEST_ALBUM_PREVIEW);
				}
			});
			ImageLoader.getInstance().displayImage("file://" + photo.getOriginalPath(), holder.ivPhoto);
			return convertView;
		}
	}

	/**
	 * Holds a cell's views in its tag so that recycled cells skip findViewById.
	 */
	private class ViewHolder {
		ImageView ivPhoto;
		CheckBox cbxPhoto;
	}
}
