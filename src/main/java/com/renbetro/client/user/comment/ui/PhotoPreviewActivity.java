/*
 * Pages through photos in a preview screen, letting the user tick or untick each one, and returns
 * the resulting selection to the caller. init reads the photo list, the start position and the
 * count already chosen elsewhere from the launch extras, seeds the selection with every photo
 * passed in, then updates the counter, checkbox and button text and calls bindData. Each checkbox
 * click updates the photo's checked flag and mSelectedPhotos under a combined limit of
 * PhotoSelectorActivity.MAX_PHOTO_NUM. Back and complete both return mSelectedPhotos and differ
 * only in result code.
 */
package com.renbetro.client.user.comment.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.renbetro.client.user.R;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoPreviewActivity extends BasePhotoPreviewActivity implements
        PhotoSelectorActivity.OnLocalReccentListener {

    /**
     * 已选的图片数量
     */
    private int mSelectedNum = 0;

    /**
     * 最终选择的图片
     */
    private ArrayList<PhotoModel> mSelectedPhotos = new ArrayList<PhotoModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init(getIntent().getExtras());
    }

    @Override
    protected void updatePercentAndCbx() {
        // Shows a 1-based position, so current 0 of 5 photos reads 1/5; the checkbox is synced
        // only when current is a valid index.
        tvPercent.setText((current + 1) + "/" + photos.size());
        if (current >= 0 && current < photos.size()) {
            mCbxSelected.setChecked(photos.get(current).isChecked());
        }
    }

    protected void init(Bundle bundle) {
        if (bundle != null) {
            photos = (ArrayList<PhotoModel>) bundle
                    .getSerializable("photos");
            // Every photo passed in starts out selected, whatever its checked flag says.
            mSelectedPhotos.addAll(photos);
            current = bundle.getInt("position", 0);
            mSelectedNum = bundle.getInt("selectedNum", 0);

            updatePercentAndCbx();
            updateBtnCompleteText();
            bindData();
        }
    }

    @Override
    public void onPhotoLoaded(List<PhotoModel> photos) {
        // The cast requires the loaded list to be an ArrayList; the current selection is left
        // unchanged.
        this.photos = (ArrayList<PhotoModel>) photos;
        updatePercentAndCbx();
        bindData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back_app: // 返回
                goBack(Activity.RESULT_CANCELED);
                break;
            case R.id.btn_complete: // 完成
                goBack(Activity.RESULT_OK);
                break;
            case R.id.cbx_selected: // 是否选中
                CheckBox cbxSelected = (CheckBox) view;
                boolean isChecked = cbxSelected.isChecked();
                // isChecked already holds the box's new state, so a refused tick is reverted. With
                // a limit of 9 and mSelectedNum 3: with 5 selected, 5+3+1 = 9 is allowed; with 6
                // selected, the total of 10 exceeds the limit and the tick is refused.
                if (isChecked && (mSelectedPhotos.size() + mSelectedNum + 1) > PhotoSelectorActivity.MAX_PHOTO_NUM) {
                    ToastUtil.showShortToast(this, R.string.photo_num_not_right);
                    cbxSelected.setChecked(false);
                    return;
                }
                photos.get(current).setChecked(isChecked);
                if (isChecked) {
                    // contains and remove keep the list free of duplicates and rely on
                    // PhotoModel's equals.
                    if (!mSelectedPhotos.contains(photos.get(current))) {
                        mSelectedPhotos.add(photos.get(current));
                    }
                } else {
                    if (mSelectedPhotos.contains(photos.get(current))) {
                        mSelectedPhotos.remove(photos.get(current));
                    }
                }
                updateBtnCompleteText();
                break;
            default:
                break;
        }
    }

    /**
     * The selection goes back under the key "selected" for both result codes, so callers tell
     * cancel from complete only by the code.
     */
    private void goBack(int code) {
        Intent back = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected", mSelectedPhotos);
        back.putExtras(bundle);
        setResult(code, back);
        finish();
    }

    private void updateBtnCompleteText() {
        // Slots left after the photos chosen elsewhere. With a limit of 9, mSelectedNum 3 and 2
        // photos selected here, the button shows the complete label followed by (2/6).
        int remainPicNum = PhotoSelectorActivity.MAX_PHOTO_NUM - mSelectedNum;
        mBtnComplete.setText(getText(R.string.complete) + "(" + mSelectedPhotos.size() + "/" + remainPicNum + ")");
    }
}
