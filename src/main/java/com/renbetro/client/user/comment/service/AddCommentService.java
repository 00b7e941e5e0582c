/*
 * Runs on the IntentService worker thread and takes the serialized comment list from the intent.
 * It uploads every photo of every comment as its own multipart POST and stores the returned URLs
 * on the comment. It then sends all comments together in one form-encoded POST. Both kinds of
 * request go through post, which adds the cookie from ImageUploadUtil. A failed photo upload
 * leaves a null URL that is dropped when the form is built, so the comment is still sent without
 * that picture.
 */
package com.renbetro.client.user.comment.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.comment.util.ImageUploadUtil;
import com.renbetro.client.user.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  添加评论服务，运行在子线程中，完成图片上传和评论添加
 *
 */
public class AddCommentService extends IntentService {

	private static final String UPLOAD_IMAGE_URL = "http://m.server.example/service/appUploadImage";
	private static final String BOUNDARY = "renbetro-add-comment-boundary";

	public AddCommentService() {
		this("addComment");
	}

	public AddCommentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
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
			// Built per comment so the URLs line up, in order, with that comment's photos.
			ArrayList<String> imageUrls = new ArrayList<String>();
			if(comment.getPhotos() != null){
				for(PhotoModel photo : comment.getPhotos()){
					String imageUrl = uploadImage(photo);
					imageUrls.add(imageUrl);
				}
				// Comments without a photo list keep their existing photoUrls untouched.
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
		try {
			File file = new File(photo.getOriginalPath());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The body is the part header for field "pic" from ImageUploadUtil, then the raw file
			// bytes, then the closing boundary.
			body.write(ImageUploadUtil.getInstance().fileHeader(BOUNDARY, "pic", file));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			for (int len; (len = in.read(buffer)) != -1;) {
				body.write(buffer, 0, len);
			}
			in.close();
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			String result = post(UPLOAD_IMAGE_URL, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
			// The response is expected as JSON with the URL at data.url, and anything else lands
			// in the catch and yields null.
			return new JSONObject(result).getJSONObject("data").getString("url");
		} catch (IOException | JSONException e) {
			LogUtil.e(this, "图片上传失败 " + photo.getOriginalPath() + " " + e);
			return null;
		}
	}
	
	/**
	 * 请求添加评论
	 * 
	 * @param comments
	 */
	private void sendAddCommentRequest(ArrayList<CommentModel> comments) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < comments.size(); i++) {
				CommentModel comment = comments.get(i);
				// Keys come out as comments[0][level], comments[1][content] and so on, with one
				// set per comment.
				String prefix = "comments[" + i + "]";
				ArrayList<String> uploaded = new ArrayList<String>();
				for (String url : comment.getPhotoUrls() == null ? uploaded : comment.getPhotoUrls()) {
					if (url != null) { // 上传失败的图片没有url
						uploaded.add(url);
					}
				}
				// Example: the URLs a, null and b become "a,b".
				String urls = TextUtils.join(",", uploaded);
				String[][] fields = { { "product_id", comment.getProductId() }, { "order_id", comment.getOrderId() },
						{ "order_type", comment.getOrderType() }, { "level", "" + comment.getLevel() }, { "content", comment.getContent() },
						{ "is_anonymous", "" + comment.getIsAnonymous() }, { "pic_num", "0" }, { "pic_urls", urls } };
				for (String[] field : fields) {
					// Each key and value is URL-encoded and the pairs are joined by '&', with null
					// values sent as empty strings.
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(prefix + "[" + field[0] + "]", "UTF-8"))
							.append('=').append(URLEncoder.encode(field[1] == null ? "" : field[1], "UTF-8"));
				}
			}
			// The server reply is only logged, and nothing is reported back to the caller.
			LogUtil.i(this, "添加评论 " + post(ImageUploadUtil.ADD_COMMENT_URL, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8")));
		} catch (IOException e) {
			LogUtil.e(this, "添加评论失败 " + e);
		}
	}

	/** POSTs the body with the same cookie as the other requests and answers the response text. */
	private String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("Cookie", ImageUploadUtil.getInstance().getCookie(this));
			// Fixed-length mode sends a Content-Length for the whole byte array instead of using
			// chunked encoding.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// From status 400 up the error stream is read, so the error body comes back as text
			// instead of getInputStream throwing.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return in == null ? "" : ImageUploadUtil.getInstance().readString(in);
		} finally {
			conn.disconnect();
		}
	}
	
	
	
}
