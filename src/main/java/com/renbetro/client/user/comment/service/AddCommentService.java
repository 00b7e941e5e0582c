package com.renbetro.client.user.comment.service;

import android.app.IntentService;
import android.content.Intent;

import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.util.LogUtil;

import java.util.ArrayList;

/**
 *  添加评论服务，运行在子线程中，完成图片上传和评论添加
 *
 */
public class AddCommentService extends IntentService {

	/**
	 * The system creates the service through this no-arg constructor; the name labels the worker
	 * thread.
	 */
	public AddCommentService() {
		this("addComment");
	}

	public AddCommentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The "comments" extra must be a serializable ArrayList of CommentModel. A missing extra
		// gives null, and the loop in addComment throws.
		ArrayList<CommentModel> comments = (ArrayList<CommentModel>) intent.getSerializableExtra("comments");
		
		LogUtil.i(this, "评论列表 " + comments);
		// 添加评论
		addComment(comments);
	}

	/**
	 * 添加评论方法，先上传图片，获得图片的url，保存到评论中，再添加评论
	 * 
	 * @param comments
	 */
	private void addComment(ArrayList<CommentModel> comments){
		// 上传图片
		for (CommentModel comment : comments) {
			// Each comment gets a fresh URL list, in the same order as its photos. Comments
			// without photos keep their photo URLs unchanged.
			ArrayList<String> imageUrls = new ArrayList<String>();
			if(comment.getPhotos() != null){
				for(PhotoModel photo : comment.getPhotos()){
					String imageUrl = uploadImage(photo);
					imageUrls.add(imageUrl);
				}
				comment.setPhotoUrls(imageUrls);
			}
		}
		// 请求添加评论接口
		sendAddCommentRequest(comments);
	}

	/**
	 * 上传图片
	 * 
	 * @param photo
	 */
	private String uploadImage(PhotoModel photo) {
		return null;
	}
	
	/**
	 * 请求添加评论
	 * 
	 * @param comments
	 */
	private void sendAddCommentRequest(ArrayList<CommentModel> comments) {
	}
	
	
	
}
