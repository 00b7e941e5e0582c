/*
 * Downloads an update package to renbetro.apk in a Renbetro folder on external storage, working on
 * the IntentService worker thread. A handler bound to the thread that built the service refreshes
 * a progress notification once a second. After downloadFile returns, onHandleIntent removes the
 * notification and broadcasts downloadComplete with the file path, but only when the byte count
 * matches the server's length. Swiping the notification away sends downloadCancel, whose receiver
 * asks the handler to stop the service; onDestroy then unregisters the receiver, disconnects and
 * stops the progress task.
 */
package com.renbetro.client.user.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.MainActivity2;
import com.renbetro.client.user.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载更新包的服务，完成在Activity销毁之后下载也能一直进行
 */
public class DownloadService extends IntentService {
	private static final String TAG = DownloadService.class.getSimpleName();
	private RemoteViews rViews;
	private int fileLength;
	private int downloadLength;
	private NotificationManager notificationManager;
	private Notification notification;
	private HttpURLConnection huc;
	private BroadcastReceiver receiver;

	/**
	 * Created with the service, so it runs on the thread that built the service rather than the
	 * worker; any message it receives stops the service.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.i(this, "得到消息");
			DownloadService.this.stopSelf();
		}
	};

	/**
	 * Reschedules itself every 1000 ms until onDestroy removes it. Example: 512000 of 2048000
	 * bytes gives 512000*100/2048000 = 25 percent; the long multiply keeps large byte counts from
	 * overflowing int before the division.
	 */
	private Runnable updateProgressTask = new Runnable() {
		@Override
		public void run() {
			// 设置进度条长度
			rViews.setProgressBar(R.id.download_pb, 100, (int) (downloadLength * 100L
					/ fileLength), false);
			notification.contentView = rViews;
			// 刷新在任务栏的显示
			notificationManager.notify(0, notification);
			// 重复执行的逻辑
			handler.postDelayed(updateProgressTask, 1000);
		}
	};

	// 构造函数，修改线程名字
	public DownloadService() {
		super("com.renbetro.client.user.DownloadService");
	}

	/**
	 * service开启后，会自动调用此方法，在这个方法中完成文件下载的过程
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The starting intent must carry a "url" extra.
		String downloadUrl = intent.getExtras().getString("url");

		File dirs = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Renbetro");
		if (!dirs.exists()) {
			dirs.mkdir();
		}
		File file = new File(dirs, "renbetro.apk");
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon, "版本更新",
				System.currentTimeMillis());
		Intent intentNotifi = new Intent(this, MainActivity2.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intentNotifi, 0);
		notification.contentIntent = pendingIntent;

		// 通过自定义广播关闭service
		IntentFilter intentFilter = new IntentFilter(
				"com.renbetro.client.user.downloadCancel");
		// IntentService runs onHandleIntent for each queued intent on the same instance, so the
		// receiver is registered only once and unregistered in onDestroy.
		if (receiver == null) {
			receiver = new CancelReceiver();
			registerReceiver(receiver, intentFilter);
		}

		// 创建通知栏删除的意图
		Intent deleteIntent = new Intent(
				"com.renbetro.client.user.downloadCancel");
		PendingIntent pendDeleteIntent = PendingIntent.getBroadcast(this, 1,
				deleteIntent, 0);
		// Dismissing the notification sends the same action the receiver listens for, which is how
		// the user cancels.
		notification.deleteIntent = pendDeleteIntent;
		rViews = new RemoteViews(this.getPackageName(), R.layout.download_pb);
		rViews.setProgressBar(R.id.download_pb, 100, 0, false);
		notification.contentView = rViews;
		notificationManager.notify(0, notification);
		downloadFile(downloadUrl, file);

		// 进行这一步代表更新结束，取消显示通知栏
		notificationManager.cancel(0);
		// If the length was unknown (-1) or the download stopped early, the counts differ and no
		// completion broadcast is sent; 2048000 of 2048000 sends it.
		if (fileLength == downloadLength) {
			Intent sendIntent = new Intent(
					"com.renbetro.client.user.downloadComplete");
			sendIntent.putExtra("downloadFile", file.getPath());
			this.sendBroadcast(sendIntent);
		}
	}

	/**
	 * 下载文件的方法
	 * 
	 * @param downloadUrl
	 *            下载文件的地址
	 * @param file
	 *            保存文件的地址
	 */
	private void downloadFile(String downloadUrl, File file) {
		// Each intent counts its own download; the length stays -1 until the server gives it.
		fileLength = -1;
		downloadLength = 0;
		FileOutputStream fos = null;
		try {
			// Opening the output creates or truncates the file; if the folder could not be made
			// this fails and the download is skipped.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "找不到保存下载文件的目录");
			e.printStackTrace();
			return;
		}

		InputStream ips = null;
		try {

			URL url = new URL(downloadUrl);

			huc = (HttpURLConnection) url.openConnection();
			huc.setRequestMethod("GET");
			huc.setReadTimeout(10000);
			huc.setConnectTimeout(3000);
			fileLength = huc.getContentLength();
			// 下载文件
			ips = huc.getInputStream();

			int responseCode = huc.getResponseCode();
			// 如果服务器返回的响应码是200，则说明服务器已经成功的的处理了请求，返回了我们需要的数据。则执行下载逻辑
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Progress updates start only after a 200 response.
				handler.post(updateProgressTask);
				int len;
				byte[] buffer = new byte[1024];
				// The progress task reads downloadLength on the handler's thread while this loop
				// updates it.
				while ((len = ips.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					// 得到下载了多大
					downloadLength += len;
				}
			} else {
				Log.e(TAG, "服务器返回码" + responseCode);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed whether the copy finished, failed or was cut off by a
			// disconnect.
			try {
				if (fos != null) {
					fos.close();
				}
				if (ips != null) {
					ips.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Runs when the service stops, after a cancel or once every queued intent is handled;
		// disconnecting huc ends a transfer the worker may still be reading.
		unregisterReceiver(receiver);
		if (huc != null) {
			huc.disconnect();
		}
		handler.removeCallbacks(updateProgressTask);
		super.onDestroy();
	}

	private class CancelReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i(this, "得到终止service 广播");
			// The message value is never inspected; any message makes the handler stop the
			// service.
			handler.sendEmptyMessage(1);
		}
	}

}
