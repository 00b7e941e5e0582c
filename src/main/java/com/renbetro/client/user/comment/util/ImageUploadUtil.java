/*
 * Builds and sends one multipart POST holding optional extra fields, then each comment's text
 * fields, then every photo file. The body is first assembled as an ordered list of byte arrays and
 * File objects. This makes its exact length known before streaming, so the connection can use
 * fixed-length mode and report progress per buffer. A single shared instance has one listener that
 * receives initUpload, progress and done calls. Setting a new listener redirects any upload that
 * is still running, because the worker reads the field each time.
 */
package com.renbetro.client.user.comment.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 上传评论和评论图片。
 * 每条评论的字段名为 comments[序号][字段]，所有图片都放在同一个文件字段（如 "pic"）下，
 * 按评论顺序排列，每条评论的图片数量由 comments[序号][pic_num] 给出。
 * 上传在子线程中进行，结果通过 OnUploadProcessListener 返回（回调也在子线程中）。
 */
public class ImageUploadUtil {

	/** 添加评论接口 */
	public static final String ADD_COMMENT_URL = "http://m.server.example/service/appAddComment";
	/** 请求没能完成（网络错误、文件读取失败等）时回调的 responseCode */
	private static final int UPLOAD_ERROR_CODE = -1;
	private static final int TIME_OUT = 20 * 1000;
	private static final String CHARSET = "UTF-8";
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";

	/**
	 * Created lazily by getInstance and never replaced.
	 */
	private static ImageUploadUtil uploadUtil;

	private OnUploadProcessListener onUploadProcessListener;

	private ImageUploadUtil() {
	}

	public static ImageUploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new ImageUploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * 上传评论和图片
	 * 
	 * @param comments 要发表的评论
	 * @param requestURL 上传地址，为空时用添加评论接口
	 * @param fileKey 图片的字段名
	 * @param params 额外的文本字段，放在评论字段前面
	 * @param context 用来读取登录信息（Cookie）
	 */
	public void uploadFile(final ArrayList<CommentModel> comments, String requestURL, final String fileKey,
			final Map<String, String> params, Context context) {
		// Blank or whitespace-only addresses fall back to the comment endpoint.
		final String url = CommonUtils.isNull(requestURL) ? ADD_COMMENT_URL : requestURL;
		// Read on the calling thread before the worker starts, so the worker never touches the
		// context.
		final String cookie = getCookie(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				toUploadFile(comments, url, fileKey, params, cookie);
			}
		}).start();
	}

	private void toUploadFile(ArrayList<CommentModel> comments, String requestURL, String fileKey,
			Map<String, String> params, String cookie) {
		// A random UUID as the boundary makes a clash with field values or image bytes unlikely.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			// 先把请求体分成若干段：文本部分是 byte[]，图片部分是 File，这样可以先算出总长度
			List<Object> parts = new ArrayList<Object>();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					parts.add(textPart(boundary, entry.getKey(), entry.getValue()));
				}
			}
			// Example: two comments with 2 and 1 photos give pic_num 2 and 1 here, followed below
			// by three file parts under fileKey in that order. The counts are what map the file
			// parts back to their comments.
			for (int i = 0; i < comments.size(); i++) {
				CommentModel comment = comments.get(i);
				String prefix = "comments[" + i + "]";
				ArrayList<PhotoModel> photos = comment.getPhotos();
				parts.add(textPart(boundary, prefix + "[product_id]", comment.getProductId()));
				parts.add(textPart(boundary, prefix + "[order_id]", comment.getOrderId()));
				parts.add(textPart(boundary, prefix + "[order_type]", comment.getOrderType()));
				parts.add(textPart(boundary, prefix + "[level]", "" + comment.getLevel()));
				parts.add(textPart(boundary, prefix + "[content]", comment.getContent()));
				parts.add(textPart(boundary, prefix + "[is_anonymous]", "" + comment.getIsAnonymous()));
				parts.add(textPart(boundary, prefix + "[pic_num]", "" + (photos == null ? 0 : photos.size())));
			}
			// fileSize counts image bytes only, the same bytes the progress loop counts, so
			// uploadSize ends equal to fileSize.
			long fileSize = 0;
			for (CommentModel comment : comments) {
				if (comment.getPhotos() == null) {
					continue;
				}
				for (PhotoModel photo : comment.getPhotos()) {
					File file = new File(photo.getOriginalPath());
					parts.add(fileHeader(boundary, fileKey, file));
					parts.add(file);
					// Each file part needs its own trailing CRLF before the next boundary.
					parts.add(LINE_END.getBytes(CHARSET));
					fileSize += file.length();
				}
			}
			// This part must stay last, because it ends the body.
			parts.add((PREFIX + boundary + PREFIX + LINE_END).getBytes(CHARSET));

			long contentLength = 0;
			for (Object part : parts) {
				// Only byte[] and File ever go into parts, so this cast always matches. The sum
				// must equal the bytes written later exactly, or fixed-length mode fails the
				// write, and a file that changes size in between ends in the IOException path.
				contentLength += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
			}

			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setRequestProperty("Cookie", cookie);
			conn.setFixedLengthStreamingMode(contentLength);

			if (onUploadProcessListener != null) {
				// Called before the output stream is opened, so a listener can set up its progress
				// display before the first onUploadProcess.
				onUploadProcessListener.initUpload((int) fileSize);
			}

			OutputStream out = conn.getOutputStream();
			int uploadSize = 0;
			byte[] buffer = new byte[8 * 1024];
			for (Object part : parts) {
				if (part instanceof File) {
					// A missing file throws FileNotFoundException here, which is reported as -1
					// like any other IOException. Its length was counted as 0 above.
					InputStream in = new FileInputStream((File) part);
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						uploadSize += len;
						if (onUploadProcessListener != null) {
							onUploadProcessListener.onUploadProcess(uploadSize);
						}
					}
					in.close();
				} else {
					out.write((byte[]) part);
				}
			}
			out.flush();
			out.close();

			int responseCode = conn.getResponseCode();
			// Status 400 and above is read from the error stream. That stream can be null, in
			// which case the result is an empty string.
			InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String result = in == null ? "" : readString(in);
			LogUtil.i(this, "添加评论 " + responseCode + " " + result);
			sendMessage(responseCode, result);
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException, including a timeout after TIME_OUT ms, ends in onUploadDone with -1
			// and the exception message.
			sendMessage(UPLOAD_ERROR_CODE, "上传失败：" + e.getMessage());
		} finally {
			if (conn != null) {
				// Runs on success and failure alike and releases the connection.
				conn.disconnect();
			}
		}
	}

	/**
	 * Builds one text field as a boundary line, a disposition with the field name, a UTF-8 text
	 * type, a blank line, then the value and CRLF. A null value is sent as an empty field.
	 */
	private byte[] textPart(String boundary, String name, String value) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX).append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_END);
		sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
		sb.append(LINE_END);
		sb.append(value == null ? "" : value).append(LINE_END);
		return sb.toString().getBytes(CHARSET);
	}

	public byte[] fileHeader(String boundary, String fileKey, File file) throws IOException {
		// The type is guessed from the file name's extension only, and unknown names fall back to
		// application/octet-stream. There is no trailing CRLF here because the file bytes follow
		// directly.
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX).append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"")
				.append(file.getName()).append("\"").append(LINE_END);
		sb.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType)
				.append(LINE_END);
		sb.append(LINE_END);
		return sb.toString().getBytes(CHARSET);
	}

	public String readString(InputStream in) throws IOException {
		// Reads to the end of the stream, closes it, then decodes the bytes as UTF-8.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		in.close();
		return bos.toString(CHARSET);
	}

	/**
	 * 与其他接口相同的 Cookie：登录信息（userinfo）的每一项，加上 source 和 app_version
	 */
	public String getCookie(Context context) {
		SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		StringBuilder sb = new StringBuilder();
		// Every stored userinfo entry becomes key=value; whatever its type. For example, entries
		// a=1 and b=x give a=1;b=x; ahead of source and app_version, which use built-in defaults
		// when they are absent.
		for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue()).append(";");
		}
		SharedPreferences source = context.getSharedPreferences("source", Context.MODE_PRIVATE);
		sb.append("source=" + source.getString("source", "android_renbetro") + ";");
		sb.append("app_version=" + source.getString("app_version", "2.0.6") + ";");
		return sb.toString();
	}

	private void sendMessage(int responseCode, String message) {
		// Without a listener, results are dropped silently.
		if (onUploadProcessListener != null) {
			onUploadProcessListener.onUploadDone(responseCode, message);
		}
	}

	/**
	 * 上传过程的监听
	 */
	public interface OnUploadProcessListener {
		/**
		 * 上传结束
		 * 
		 * @param responseCode 服务器的 HTTP 状态码，请求没能完成时为 -1
		 * @param message 服务器返回的内容，请求没能完成时为错误说明
		 */
		void onUploadDone(int responseCode, String message);

		/**
		 * 上传中
		 * 
		 * @param uploadSize 已上传的图片字节数
		 */
		void onUploadProcess(int uploadSize);

		/**
		 * 准备上传
		 * 
		 * @param fileSize 图片的总字节数
		 */
		void initUpload(int fileSize);
	}
}
