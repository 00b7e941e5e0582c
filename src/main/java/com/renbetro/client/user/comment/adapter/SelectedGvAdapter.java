/*
 * Backs a grid of the photos chosen for one comment, adding a trailing "add" cell while fewer than
 * PhotoSelectorActivity.MAX_PHOTO_NUM photos are chosen. Taps on either kind of cell go to the
 * PhotoAddClickListener with a flag saying which kind, and the adapter passes itself so the
 * listener can later push a new selection back through updateData. updateData keeps the adapter's
 * list and the CommentModel's photo list as the same object.
 */
package com.renbetro.client.user.comment.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renbetro.client.user.R;
import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.comment.ui.PhotoSelectorActivity;

import java.util.ArrayList;
import java.util.Random;

public class SelectedGvAdapter extends BaseAdapter {
	private Activity mActivity;
	/**
	 * Replaced by the constructor's list when that is not null, so the caller's list is shared by
	 * reference.
	 */
	private ArrayList<PhotoModel> mPhotos = new ArrayList<PhotoModel>();
	private PhotoAddClickListener photoAddClickListener;
	private CommentModel mCommentModel;
	
	public interface PhotoAddClickListener{
		void onPhotoAddClick(SelectedGvAdapter adapter,boolean isAdd);
	}
	
	public SelectedGvAdapter(Activity activity,ArrayList<PhotoModel> photos,PhotoAddClickListener listener,CommentModel commentModel){
		this.mActivity = activity;
		if(photos != null){
			mPhotos = photos;
		}
		this.photoAddClickListener = listener;
		this.mCommentModel = commentModel;
	}

	@Override
	public int getCount() {
		// one extra cell for the "add" button while fewer than 6 photos are selected
		int count = mPhotos.size() < PhotoSelectorActivity.MAX_PHOTO_NUM ? 1 : 0;
		if(mPhotos != null){
			return count + mPhotos.size();
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The add cell's position has no photo, so it answers the shared placeholder emptyPhoto.
		return mPhotos != null ? (position < mPhotos.size() ? mPhotos.get(position) : emptyPhoto) : null;
	}

	@Override
	public long getItemId(int position) { return position; }
	
	private PhotoModel emptyPhoto = new PhotoModel();

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The add cell is always the one right after the last photo.
		if(position == mPhotos.size() && mPhotos.size() < PhotoSelectorActivity.MAX_PHOTO_NUM){
			ImageView ivAddPhoto = null;
			if(convertView == null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.add_photo, parent, false);
				ivAddPhoto = (ImageView) convertView.findViewById(R.id.iv_add_photo);
				// Only the inner ImageView is returned as the row view, so recycled views are cast
				// straight back to ImageView below.
				convertView = ivAddPhoto;
			} else{
				ivAddPhoto = (ImageView) convertView;
			}
			
			ivAddPhoto.setImageResource(R.drawable.add_photo);
			ivAddPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					photoAddClickListener.onPhotoAddClick(SelectedGvAdapter.this, true);
				}
			});
		} else{
			ImageView ivPhoto = null;
			if(convertView == null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.gv_item_selected_photo, parent, false);
				ivPhoto = (ImageView) convertView.findViewById(R.id.iv_selected_photo);
				convertView = ivPhoto;
			} else{
				ivPhoto = (ImageView) convertView;
			}
			
			ivPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					photoAddClickListener.onPhotoAddClick(SelectedGvAdapter.this, false);
				}
			});
			
			final ImageView photoView = ivPhoto;
			// The load is posted with a random delay of 0 to 9 ms and reads mPhotos when it runs,
			// so the list must still hold this position then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ImageLoader.getInstance().displayImage("file://" + mPhotos.get(position).getOriginalPath(), photoView);
				}
			}, new Random().nextInt(10));
		}
		
		return convertView;
	}
	
	public void updateData(ArrayList<PhotoModel> photos){
		this.mPhotos = photos;
		mCommentModel.setPhotos(photos);
		this.notifyDataSetChanged();
	}

	public ArrayList<PhotoModel> getmPhotos() {
		return mPhotos;
	}

}
