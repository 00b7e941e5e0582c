/*
 * Feeds a grid of photo URLs, held as strings in a JSONArray, into ImageView cells loaded by
 * Universal Image Loader. Each getView builds display options and a loader configuration and
 * initialises the ImageLoader singleton with them. It then records the cell's URL in its
 * ViewHolder and starts an asynchronous load. The load's callback fills the cell only if the cell
 * still belongs to that URL.
 */
package com.renbetro.client.user.comment.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renbetro.client.user.R;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentPhotoGvAdapter extends BaseAdapter{
	
	private Activity mActivity;
	private JSONArray mJsonData;
	
	public CommentPhotoGvAdapter(Activity activity, JSONArray jsonData) {
		mActivity = activity;
		mJsonData = jsonData;
	}

	@Override
	public int getCount() {
		// A null array counts as zero photos, so the grid is simply empty.
		return mJsonData != null? mJsonData.length(): 0;
	}

	@Override
	public Object getItem(int position) {
		if (mJsonData != null) {
			try {
				// An out-of-range position throws JSONException, which is logged, and null is
				// returned as the item.
				return mJsonData.getString(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_comment_photo, parent, false);
			// The inflated layout root is itself the ImageView, so no child lookup is needed.
			holder.ivPic = (ImageView) convertView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The options show a fallback picture for empty URIs and failures, wait one second before
		// each load, cache on disk, and decode to RGB_565, which uses 2 bytes per pixel instead of
		// 4.
		try {
			
			//创建DisplayImageOptions   
			DisplayImageOptions options = new DisplayImageOptions.Builder()  
				                    .showImageForEmptyUri(R.drawable.ic_picture_loadfailed)  
				                    .showImageOnFail(R.drawable.ic_picture_loadfailed)  
				                    .resetViewBeforeLoading(false)  
				                    .delayBeforeLoading(1000)  
				                    .cacheOnDisc(true)  
				                    .bitmapConfig(Bitmap.Config.RGB_565)  
				                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)  
				                    .build();  
				  
			// Create global configuration and initialize ImageLoader with this configuration  
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity).threadPoolSize(5)  
				                    .defaultDisplayImageOptions(options)  
				                    .denyCacheImageMultipleSizesInMemory()  
				                    .discCacheSize(50 * 1024 * 1024)  
				                    .writeDebugLogs()  
				                    .build();  
			// The loader gets five threads and a 50 MB disk cache, i.e. 50*1024*1024 = 52,428,800
			// bytes.
			ImageLoader.getInstance().init(config);  
			
			final ViewHolder holder1 = holder;
			// Stored before the load starts. If a recycled cell is rebound to a new URL, the older
			// callback's URL check fails and its bitmap is dropped.
			holder.url = mJsonData.getString(position);
			ImageLoader.getInstance().loadImage(mJsonData.getString(position), options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (imageUri.equals(holder1.url)) // the cell may show another photo by now
						holder1.ivPic.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if (imageUri.equals(holder1.url))
						holder1.ivPic.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_picture_loadfailed));
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	private class ViewHolder {
		ImageView ivPic;
		String url;
	}
}
