/*
 * Checks DownloadService. Given a url extra, the service saves the file as Renbetro/renbetro.apk
 * on external storage, shows a progress notification, and announces the saved path with the
 * downloadComplete broadcast. A download that cannot connect, cannot save, or is cancelled stops
 * the service without that broadcast. download registers the receiver that records announced paths
 * in completed before starting the service, so the tests assert on completed.
 */
package com.renbetro.client.user.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> completed = new ArrayList<>();

	private ServiceController<DownloadService> download(String url) {
		// The receiver is registered before the service starts, so no announcement can be missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				completed.add(intent.getStringExtra("downloadFile"));
			}
		}, new IntentFilter("com.renbetro.client.user.downloadComplete"));
		return Robolectric.buildService(DownloadService.class, new Intent().putExtra("url", url)).create()
				.startCommand(0, 1);
	}

	@BeforeClass
	public static void server() {
		TestSupport.server();
	}

	@Test
	public void updateIsWrittenUnderRenbetroAndAnnouncedWhenComplete() {
		ServiceController<DownloadService> service = download("http://m.travelapp.example/download/renbetro.apk");
		// A second start command, with id 2, downloads the same url again, so two announcements
		// are expected.
		service.startCommand(0, 2);
		TestSupport.waitFor(() -> completed.size() == 2);
		File apk = new File(Environment.getExternalStorageDirectory(), "Renbetro/renbetro.apk");
		assertEquals(apk.getPath(), completed.get(1));
		// The whole body, 65536 bytes, is on disk.
		assertEquals(65536, apk.length());
		service.destroy();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			// Once destroyed, the service leaves no receiver for the cancel broadcast registered.
			assertFalse(w.getIntentFilter().hasAction("com.renbetro.client.user.downloadCancel"));
		}
	}

	@Test
	public void unreachableOrCancelledDownloadsEndUnannouncedAndTheCancelStopsTheService() throws Exception {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		int closed;
		try (ServerSocket none = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The port is bound and then released, so a connection to it afterwards is refused.
			closed = none.getLocalPort();
		}
		ServiceController<DownloadService> service = download("http://127.0.0.1:" + closed + "/a.apk");
		TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		File blocked = new File(Environment.getExternalStorageDirectory(), "Renbetro/renbetro.apk");
		blocked.delete();
		// A directory at the apk's path leaves the download nowhere to write.
		assertTrue(blocked.mkdirs());
		ServiceController<DownloadService> unsaved = download("http://m.travelapp.example/download/renbetro.apk");
		TestSupport.waitFor(() -> shadowOf(unsaved.get()).isStoppedBySelf());
		unsaved.destroy();
		// The directory is removed so that the next download can write the file.
		assertTrue(blocked.delete());
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ServiceController<DownloadService> held = download("http://127.0.0.1:" + slow.getLocalPort() + "/a.apk");
			try (Socket client = slow.accept()) {
				OutputStream out = client.getOutputStream();
				// The header promises 4096 bytes but only 1024 are sent, which keeps the download
				// in progress.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n".getBytes());
				out.write(new byte[1024]);
				out.flush();
				File apk = new File(Environment.getExternalStorageDirectory(), "Renbetro/renbetro.apk");
				// The partial body is already on disk while the download is still running.
				TestSupport.waitFor(() -> apk.length() == 1024);
				// Notification 0 is the progress notification drawn with the download_pb layout.
				Notification progress = shadowOf(notifications).getNotification(0);
				assertEquals(R.layout.download_pb, progress.contentView.getLayoutId());
				app.sendBroadcast(new Intent("com.renbetro.client.user.downloadCancel"));
				TestSupport.waitFor(() -> shadowOf(held.get()).isStoppedBySelf());
			}
			// The system destroys the stopped service. The connection is closed above first: the JVM's
			// disconnect() from another thread waits for the read timeout, where Android's aborts the read.
			held.destroy();
			// The progress notification is removed once the service is destroyed.
			TestSupport.waitFor(() -> shadowOf(notifications).getNotification(0) == null);
		}
		// No download in this test was announced.
		assertTrue(completed.isEmpty());
	}
}
