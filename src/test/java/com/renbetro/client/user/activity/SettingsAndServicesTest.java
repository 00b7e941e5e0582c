/*
 * Covers the settings and about screens, the service phone dialog, sharing and map links in the
 * web view, push binding, the plain request helper and two dialogs. Tests that need a session log
 * in through AccountJobsTest.login, and the @After step clears the client's cookie store so no
 * test inherits another's login. Checks go mostly through Robolectric shadows: started intents,
 * toasts, dialogs and WebView state.
 */
package com.renbetro.client.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.network.CustomeStringRequest;
import com.renbetro.client.user.network.ResponseListener;
import com.renbetro.client.user.util.GoogleMapUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.TwoLevelListDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() {
		TestSupport.server();
	}

	@After
	public void logOut() {
		// Clearing mClient's cookies logs out, so a test that doesn't log in starts without a
		// session.
		RenbetroApplication.mClient.getCookieStore().clear();
	}

	/** Logs wangwu in through the login screen; its password and nickname are left as seeded. */
	private SharedPreferences login() {
		assertTrue(AccountJobsTest.login("wangwu", "wangwu88"));
		return app.getSharedPreferences("userinfo", 0);
	}

	private static void click(ListView list, int position) {
		// The position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void settingRowsOpenChangePasswordAndClearTheCachesButKeepSessionAndConstants() throws Exception {
		SharedPreferences session = login();
		// Waits for the revision preference, so the test can show that clearing the cache leaves
		// the stored constants alone.
		TestSupport.waitFor(() -> app.getSharedPreferences("revision", 0).contains("revision"));
		File cached = new File(app.getCacheDir(), "page.tmp");
		File webCache = new File(app.getApplicationInfo().dataDir, "app_webview/Cache/data_1");
		webCache.getParentFile().mkdirs();
		// External storage is marked mounted first; the external cache file below is created in
		// getExternalCacheDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File external = new File(app.getExternalCacheDir(), "image.tmp");
		// createNewFile returns true only if the file did not exist, so each of the three files is
		// new to this test.
		assertTrue(cached.createNewFile() && webCache.createNewFile() && external.createNewFile());

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView rows = setting.findViewById(R.id.lv_setting);
		assertTrue(TestSupport.screen(rows.getAdapter().getView(0, null, rows)).contains("\"v2.0.6\""));
		click(rows, 0);
		// The version row starts nothing.
		assertNull(shadowOf(setting).getNextStartedActivity());
		click(rows, 1);
		assertEquals(ChgPwdActivity.class, TestSupport.follow(setting).getClass());
		click(rows, 2);
		assertEquals(app.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
		// All three locations are emptied: the app cache, the WebView cache under the data dir,
		// and the external cache.
		assertFalse(cached.exists() || webCache.exists() || external.exists());
		// mWv is private, so reflection is the only way to reach the WebView and see that its
		// cache was cleared with disk files.
		java.lang.reflect.Field wv = SettingActivity.class.getDeclaredField("mWv");
		wv.setAccessible(true);
		assertTrue(shadowOf((WebView) wv.get(setting)).didClearCacheIncludeDiskFiles());
		// The session and the ticket preferences must survive the cache clear.
		assertTrue(session.contains("m_uid") && app.getSharedPreferences("ticket", 0).getAll().size() > 0);
	}

	@Test
	public void aboutShowsIndentedTextVersionContactRowsFooterAndSizedPictures() throws Exception {
		AboutRenbetroActivity about = Robolectric.buildActivity(AboutRenbetroActivity.class).setup().get();
		// The text is indented with full-width spaces.
		assertTrue(((TextView) about.findViewById(R.id.tv_about_renbetro)).getText().toString().startsWith("　　我们"));
		assertEquals(app.getString(R.string.app_name) + "v2.0.6",
				((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		ListView list = about.findViewById(R.id.lv_bottom);
		// Four contact rows plus the footer row at index 4.
		assertEquals(4 + 1, list.getAdapter().getCount());
		assertTrue(TestSupport.screen(list.getAdapter().getView(0, null, list)).contains("\"400-000-0000\""));
		assertTrue(TestSupport.screen(list.getAdapter().getView(4, null, list)).contains("版权所有"));
		int width = app.getResources().getDisplayMetrics().widthPixels;
		for (int id : new int[] {R.id.iv_1, R.id.iv_2}) {
			// Each picture spans the screen width at half its height: a width of 320 gives a
			// height of 160.
			assertEquals(width / 2, about.findViewById(id).getLayoutParams().height);
			assertEquals(width, about.findViewById(id).getLayoutParams().width);
		}
	}

	@Test
	public void servicePhoneDialogDialsANumberAndClosesByItsFooter() {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", "http://m.travel-shop.example/")).setup().get();
		// On a non-product page the right button opens the phone dialog, anchored to the bottom.
		web.findViewById(R.id.ab_right).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
		ListView phones = dialog.findViewById(R.id.lv_phone);
		ListAdapter rows = phones.getAdapter();
		// Rows 0 and 3 have null items: a header row and a footer row around the two numbers.
		assertEquals(Arrays.asList(null, "400-000-0000", "020-0000-0000", null),
				Arrays.asList(rows.getItem(0), rows.getItem(1), rows.getItem(2), rows.getItem(3)));
		click(phones, 0);
		assertTrue(dialog.isShowing());
		// A number row starts ACTION_DIAL with a tel: URI and dismisses the dialog; the header row
		// did neither.
		click(phones, 2);
		Intent dial = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:020-0000-0000", dial.getDataString());
		assertFalse(dialog.isShowing());

		web.findViewById(R.id.ab_right).performClick();
		dialog = ShadowDialog.getLatestDialog();
		phones = dialog.findViewById(R.id.lv_phone);
		// The footer's own view is clicked, not the list item; this closes the dialog without
		// dialling.
		phones.getAdapter().getView(3, null, phones).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(web).getNextStartedActivity());
	}

	@Test
	public void productPageIsSharedAndMapLinksOpenGoogleMapsOrOfferItsDownload() {
		String page = "http://m.travel-shop.example/detail/productdetail?id=1";
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", page)).setup().get();
		// On a product detail page the same button shares the page URL through a chooser instead.
		web.findViewById(R.id.ab_right).performClick();
		Intent chooser = shadowOf(web).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + send.getAction());
		assertEquals("Renbetro " + page, send.getStringExtra(Intent.EXTRA_TEXT));

		WebView wv = web.findViewById(R.id.wv_main);
		String map = "http://m.travel-shop.example/Map/Index?lat=22.3";
		// With Google Maps not installed, a map link is taken by the client and an alert offers
		// the download; its positive button opens the market page.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, map));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
		assertEquals("market://details?id=com.google.android.apps.maps",
				shadowOf(web).getNextStartedActivity().getDataString());

		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		// Once the package is installed, the same link opens in Maps, with the URL lower-cased.
		shadowOf(app.getPackageManager()).installPackage(maps);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, map);
		Intent open = shadowOf(web).getNextStartedActivity();
		assertEquals(maps.packageName + " " + map.toLowerCase(), open.getPackage() + " " + open.getDataString());
		// Coordinates become a geo URI whose query repeats them, lat then lng.
		GoogleMapUtil.toGoogleMap(web, 22.3, 114.1);
		assertEquals("geo:22.3,114.1?q=22.3,114.1", shadowOf(web).getNextStartedActivity().getDataString());
	}

	@Test
	public void aFailedBindKeepsTheIdsOnlyAndAClickedNotificationOpensTheInfoCenterAfterBinding() {
		SharedPreferences session = login();
		List<String> before = PushManager.listTags(app);
		// A bind result carrying error_code 30607 still stores the user and channel ids, but adds
		// no tags.
		app.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
				.putExtra("method", "method_bind").putExtra("user_id", "b-8").putExtra("channel_id", "c-8")
				.putExtra("error_code", 30607));
		TestSupport.waitFor(() -> "c-8".equals(RenbetroApplication.channelId));
		assertEquals("b-8 " + before, RenbetroApplication.bUserId + " " + PushManager.listTags(app));

		// A notification click starts MainActivity2. Starting it binds again with new ids, tags
		// the user's m_uid but not the nickname, and then opens the info center.
		app.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_CLICK).setPackage(app.getPackageName()));
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		TestSupport.waitFor(() -> !"c-8".equals(RenbetroApplication.channelId));
		assertFalse("b-8".equals(RenbetroApplication.bUserId) || RenbetroApplication.bUserId == null);
		assertTrue(PushManager.listTags(app).contains(session.getString("m_uid", "-")));
		assertFalse(PushManager.listTags(app).contains(session.getString("m_nickname", "-")));
		assertEquals(InfoCenterActivity.class, TestSupport.follow(main).getClass());
	}

	@Test
	public void plainRequestPostsParamsWithTheSavedCookiesAndReportsErrorsToTheSameListener() {
		login();
		// One listener serves both outcomes; got[0] holds the body and got[1] the error.
		Object[] got = new Object[2];
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(String body) {
				got[0] = body;
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				got[1] = error;
			}
		};
		// The constructor with params posts them with the saved session cookies; the reply echoes
		// the new nickname.
		new CustomeStringRequest(app, Collections.singletonMap("nickname", "王五"),
				"http://m.shop.example/member/appUpdateNickname", listener).sendRequest();
		TestSupport.waitFor(() -> got[0] != null);
		assertTrue((String) got[0], ((String) got[0]).matches(".*\"status\":200.*\"nickname\":\"王五\".*"));
		// The URL-only constructor reports a missing page through onErrorResponse on the same
		// listener.
		new CustomeStringRequest(app, "http://m.shop.example/member/noSuchPage", listener).sendRequest();
		TestSupport.waitFor(() -> got[1] != null);
		int threads = Thread.activeCount();
		// Repeated getInstance calls must not start threads, so every request shares one queue.
		for (int i = 0; i < 3; i++) {
			VolleyUtil.getInstance(app);
		}
		assertTrue("each screen's request reuses the queue's threads", Thread.activeCount() <= threads);
	}

	@Test
	public void twoLevelListDialogShowsTheAccountRowsTwiceAtTheTopAndChoosePicShowsItsGrid() {
		ChoosePicActivity choose = Robolectric.buildActivity(ChoosePicActivity.class).setup().get();
		GridView grid = choose.findViewById(R.id.gv_my_pic);
		assertTrue(grid.isShown() && grid.getNumColumns() == 3);
		// The dialog shows at the top, with both lists filled from the same account-title array.
		TwoLevelListDialog dialog = new TwoLevelListDialog(choose, 0);
		dialog.show();
		assertEquals(Gravity.TOP, dialog.getWindow().getAttributes().gravity);
		String[] rows = app.getResources().getStringArray(R.array.lv_title_my_account);
		for (int id : new int[] {R.id.lv_left, R.id.lv_right}) {
			ListView list = dialog.findViewById(id);
			assertEquals(rows.length, list.getAdapter().getCount());
			assertTrue(TestSupport.screen(list.getAdapter().getView(0, null, list)).contains(rows[0]));
		}
	}
}
