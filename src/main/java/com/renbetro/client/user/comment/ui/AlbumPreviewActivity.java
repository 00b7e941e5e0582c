/*
 * Pages through the photos of one album and lets the user tick them, keeping the ticked ones in
 * mSelectedPhoto. The intent supplies the start position, how many photos are already taken
 * elsewhere, and the album name. PhotoSelectorDomain answers through onPhotoLoaded, which marks
 * the photos already chosen and binds the pager. Back and complete both return the current
 * selection, with RESULT_CANCELED or RESULT_OK.
 */
package com.renbetro.client.user.comment.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.renbetro.client.user.R;
import com.renbetro.client.user.comment.domain.PhotoSelectorDomain;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.comment.util.CommonUtils;
import com.renbetro.client.user.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册内图片预览ｖｉｅｗｐａｇｅｒ
 * 
 */
public class AlbumPreviewActivity extends BasePhotoPreviewActivity implements PhotoSelectorActivity.OnLocalReccentListener{

	private PhotoSelectorDomain photoSelectorDomain;
	private ArrayList<PhotoModel> mSelectedPhoto = new ArrayList<PhotoModel>();
	/**
	 * Counts photos already chosen outside this screen, which also count against MAX_PHOTO_NUM.
	 */
	private int mSelectedNum = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photoSelectorDomain = new PhotoSelectorDomain(this.getApplicationContext());
		init(getIntent().getExtras());
	}

	protected void init(Bundle bundle) {
		if(bundle != null){
			current = bundle.getInt("position");
			mSelectedNum =  bundle.getInt("selectedNum",0);
			String albumName = bundle.getString("album");
			if(bundle.getSerializable("selected") != null){
				mSelectedPhoto = (ArrayList<PhotoModel>) bundle.getSerializable("selected");
			}
			// The name "最近照片" selects the recent-photos query instead of an album lookup.
			if(!CommonUtils.isNull(albumName) && albumName.equals("最近照片")){
				photoSelectorDomain.getReccent(this);
			} else{
				photoSelectorDomain.getAlbum(albumName, this);
			}
			
			updateBtnCompleteText();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back_app:
				goBack(RESULT_CANCELED);
				break;
			case R.id.btn_complete:
				goBack(RESULT_OK);
				break;
			case R.id.cbx_selected:
				final CheckBox checkBox = (CheckBox) v;
				// Example: if MAX_PHOTO_NUM is 6, selectedNum is 2 and 4 photos are ticked here, a
				// fifth tick is refused and the box is unticked again. Unticking is always
				// allowed.
				if(checkBox.isChecked() && mSelectedNum + mSelectedPhoto.size() >= PhotoSelectorActivity.MAX_PHOTO_NUM){
					ToastUtil.showShortToast(this, R.string.photo_num_not_right);	
					checkBox.setChecked(false);
				} else{
					photos.get(current).setChecked(checkBox.isChecked());
					if(checkBox.isChecked()){
						// 将选中的图片对象添加到选中的图片列表中
						if(!mSelectedPhoto.contains(photos.get(current))){
							mSelectedPhoto.add(photos.get(current));							
						}
					}else{
						// 从选中图片中移除该图片
						if(mSelectedPhoto.contains(photos.get(current))){
							mSelectedPhoto.remove(photos.get(current));
						}
					}
					
					updateBtnCompleteText();
				}
				break;
		}
	}

	private void goBack(int resultCode){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Both result codes carry the list, so the caller decides whether to use it.
		bundle.putSerializable("selected", mSelectedPhoto);
		intent.putExtras(bundle);
		setResult(resultCode, intent);
		finish();
	}

	@Override
	public void onPhotoLoaded(List<PhotoModel> photos) {
		// The cast assumes the domain hands over an ArrayList.
		this.photos = (ArrayList<PhotoModel>) photos;
		// 判断其中的图片是都需要去勾选，根据已经选择的图片判断
		for (PhotoModel photoModel : photos) {
			// Matching uses contains, so it depends on PhotoModel's equals.
			if(mSelectedPhoto != null && mSelectedPhoto.contains(photoModel)){
				photoModel.setChecked(true);
			}
		}
		
		updatePercentAndCbx();
		bindData();
	}

	@Override
	protected void updatePercentAndCbx() {
		// Shows a 1-based counter: for example, current 2 of 10 photos reads "3/10".
		tvPercent.setText(current+1 + "/" + photos.size());
		if(current >= 0 && current < photos.size()){
			mCbxSelected.setChecked(photos.get(current).isChecked());
		}
	}
	
	private void updateBtnCompleteText(){
		int remain = PhotoSelectorActivity.MAX_PHOTO_NUM - mSelectedNum;
		// Example: MAX_PHOTO_NUM 6, selectedNum 1 and 2 ticked photos give the suffix "(2/5)".
		mBtnComplete.setText(getText(R.string.complete) + "(" + mSelectedPhoto.size() + "/" + remain + ")");
	}
	
}
