/*
 * Reads image paths and album names from the MediaStore image table. Each request runs on a new
 * background thread, and results are handed back by posting to a Handler on the main looper, so
 * the listeners run on the UI thread. Both photo queries go through loadPhotos and differ only in
 * their selection, and every query sorts by date added, newest first. Because each call starts its
 * own thread, overlapping calls may finish in any order.
 */
package com.renbetro.client.user.comment.domain;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.comment.ui.PhotoSelectorActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 从设备的媒体库（MediaStore.Images.Media）读取本地图片。
 * 查询在子线程中进行，结果通过监听器在主线程返回。
 */
public class PhotoSelectorDomain {

	/** 新加入的图片排在前面 */
	private static final String SORT_ORDER = MediaStore.Images.Media.DATE_ADDED + " DESC";

	private ContentResolver mResolver;
	/**
	 * Bound to the main looper, so posted results reach the UI thread whichever thread created
	 * this object.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public PhotoSelectorDomain(Context context) {
		mResolver = context.getContentResolver();
	}

	/**
	 * 最近照片：设备上的全部图片，最新的在前
	 */
	public void getReccent(PhotoSelectorActivity.OnLocalReccentListener listener) {
		// Null selection and arguments apply no filter, so the query returns every image row.
		loadPhotos(null, null, listener);
	}

	/**
	 * 某个相册（bucket）中的图片，最新的在前
	 * 
	 * @param name 相册名（BUCKET_DISPLAY_NAME）
	 */
	public void getAlbum(String name, PhotoSelectorActivity.OnLocalReccentListener listener) {
		// The album name is passed as a selection argument rather than concatenated, so a name
		// containing a quote still matches exactly.
		loadPhotos(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { name }, listener);
	}

	/**
	 * 相册列表：第一项是“最近照片”，其后是各个相册名，按相册中最新图片的时间排序
	 */
	public void getAlbums(final PhotoSelectorActivity.OnLocalAlbumListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// LinkedHashSet drops repeated album names and keeps the order in which each is
				// first seen. Since rows arrive newest first, each album is placed where its
				// newest image falls. For example, rows Camera, Screenshots, Camera give [Camera,
				// Screenshots].
				LinkedHashSet<String> names = new LinkedHashSet<String>();
				Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null, SORT_ORDER);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String name = cursor.getString(0);
						// Images without an album name are skipped rather than added as a null
						// entry.
						if (name != null) {
							names.add(name);
						}
					}
					cursor.close();
				}
				final List<String> albums = new ArrayList<String>();
				// The recent-photos entry always comes first, so the list is never empty, even
				// when the device has no images.
				albums.add(PhotoSelectorActivity.RECCENT_PHOTO);
				albums.addAll(names);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onAlbumLoaded(albums);
					}
				});
			}
		}).start();
	}

	private void loadPhotos(final String selection, final String[] selectionArgs,
			final PhotoSelectorActivity.OnLocalReccentListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<PhotoModel> photos = new ArrayList<PhotoModel>();
				Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, SORT_ORDER);
				// A null cursor leaves the list empty, and the listener is still called with that
				// empty list.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Only the DATA column was requested, so index 0 is the file path.
						photos.add(new PhotoModel(cursor.getString(0)));
					}
					cursor.close();
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPhotoLoaded(photos);
					}
				});
			}
		}).start();
	}
}
