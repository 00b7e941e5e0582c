/*
 * Walks the city-browsing paths against the StubServer. These cover the home tab's web page and
 * the links it hands to app screens, and the destination tab's location-driven city list. They
 * also cover the more-cities and city index screens with their paged products, and the two-level
 * region menu. Gestures are built by hand from MotionEvents. waitFor is used for answers, while
 * until and settle are used where delayed work or animations must also run. Each tap's destination
 * is read from the next started intent.
 */
package com.renbetro.client.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.fragment.ProductTypeFragment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseCityTest {

	/**
	 * City id that both the location near Tokyo and the first city of more cities resolve to in
	 * these tests.
	 */
	private static final String TOKYO = "10001470";

	@BeforeClass
	public static void startServer() {
		TestSupport.server();
	}

	/**
	 * Takes one recorded start off the record; null means nothing was started since the last call.
	 */
	private static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	private static void assertCity(Intent i, String id, String name) {
		assertEquals(CityIndexActivity.class.getName(), i.getComponent().getClassName());
		// Joined so one assertion shows both extras when it fails.
		assertEquals(id + " " + name, i.getStringExtra("cityId") + " " + i.getStringExtra("cityName"));
	}

	/** Like waitFor, but lets delayed work and animations run too. */
	private static void until(BooleanSupplier condition) {
		// The condition is checked before each wait, so a condition that already holds returns at
		// once. Each round settles 100 ms, which runs delayed messages too.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean();) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			TestSupport.settle(100);
		}
	}

	/** Drags the view down by 400 px from its top, as a finger pulls to refresh. */
	private static void pullDown(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// Steps of 20 px from y 10 to 430 make 22 events: DOWN at 10, moves in between, and UP at
		// 430.
		for (int y = 10; y <= 430; y += 20) {
			int action = y == 10 ? MotionEvent.ACTION_DOWN : y == 430 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Event time grows with y, so the gesture is a steady drag. y is capped at 410, so the
			// last move and the UP share the final point 400 px below the start.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, action, 50, Math.min(y, 410), 0));
		}
	}

	/** Types per page of the product type pager, as its grids show them. */
	private static List<Integer> typePages(Activity a) {
		// One entry per ProductTypeFragment, in the fragment manager's order, holding its grid's
		// item count. [8, 1] reads as 8 types on the first page and 1 on the second.
		List<Integer> sizes = new ArrayList<>();
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (f instanceof ProductTypeFragment) {
				sizes.add(((GridView) f.getView().findViewById(R.id.gv_product_type)).getAdapter().getCount());
			}
		}
		return sizes;
	}

	@Test
	public void homeTabLoadsTheHomePageRoutesItsLinksAndReloadsWhenPulled() throws Exception {
		MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
		PullToRefreshWebView ptr = main.findViewById(R.id.ptr_wv_main);
		WebView wv = ptr.getRefreshableView();
		String home = "http://m.travelapp.example?hidenav=1&version=2";
		// The home page is loaded as soon as the main screen is built.
		assertEquals(home, shadowOf(wv).getLastLoadedUrl());
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// The home URL itself stays in the WebView.
		assertFalse(client.shouldOverrideUrlLoading(wv, home));
		String page;
		// Reads the same page from the server to collect the links it contains.
		try (java.util.Scanner in = new java.util.Scanner(new URL("http://m.travelapp.example/?hidenav=1&version=2").openStream(), "UTF-8")) {
			page = in.useDelimiter("\\A").next();
		}
		// Only single-quoted href values are collected.
		Matcher link = Pattern.compile("href='([^']+)'").matcher(page);
		List<String> opened = new ArrayList<>();
		while (link.find()) {
			// Every other link must be taken over by the app and start a screen.
			assertTrue(client.shouldOverrideUrlLoading(wv, link.group(1)));
			Intent i = next(main);
			// Keeps the simple class name, and adds (url) when the start carries the link itself
			// as its url extra.
			opened.add(i.getComponent().getShortClassName().replaceAll(".*\\.", "")
					+ (link.group(1).equals(i.getStringExtra("url")) ? "(url)" : ""));
		}
		// The LinkedHashSet keeps first-seen order and drops repeats. The nine links map to three
		// kinds of start, and only WebViewActivity receives the link.
		assertEquals("FlightHotelProductActivity TuanProductActivity WebViewActivity(url)", String.join(" ",
				new java.util.LinkedHashSet<>(opened)));
		assertEquals(9, opened.size());

		// a real WebView fills the view and takes touches; Robolectric's measures 0: its frame takes them here
		((View) wv.getParent()).setOnTouchListener((v, e) -> true);
		pullDown(ptr);
		// A full pull reloads the WebView exactly once.
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		// Reporting the page finished ends the refreshing state.
		client.onPageFinished(wv, home);
		assertFalse(ptr.isRefreshing());
	}

	@Test
	public void destinationsSendTheSavedLocationShowMyCityOpenCitiesAndGoToMyCityOnceVisible() {
		ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class).setup();
		MainActivity2 main = controller.get();
		LocationManager lm = main.getSystemService(LocationManager.class);
		// GPS is enabled before the tab opens, and the screen must register for updates on it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.tv_tab_destination).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PullToRefreshListView ptr = main.findViewById(R.id.lv_destination);
		ListView list = ptr.getRefreshableView();
		// no location yet: no city found, the header goes, the ad cities and "more cities" show
		TestSupport.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getHeaderViewsCount());
		// Only the rows between headers and footers are read: the ad cities in this order.
		assertEquals("东京 大阪 曼谷 首尔", String.join(" ", cityNames(list)));

		// the fix comes while another screen covers the main screen
		controller.pause();
		Location tokyo = new Location(LocationManager.GPS_PROVIDER);
		tokyo.setLatitude(35.66);
		tokyo.setLongitude(139.73);
		tokyo.setTime(System.currentTimeMillis());
		// Delivers a GPS location near Tokyo to the registered listeners while the screen is
		// paused.
		shadowOf(lm).simulateLocation(tokyo);
		// The city header returns once the location has been resolved to a city.
		TestSupport.waitFor(() -> list.getHeaderViewsCount() == 2);
		// The latitude is saved as text in the location preferences.
		assertEquals("35.66", main.getSharedPreferences("location", 0).getString("latitude", ""));
		// Position 1 is the city header, after the list's first header.
		View header = list.getAdapter().getView(1, null, list);
		assertTrue(TestSupport.screen(header).contains("\"东京\""));
		until(() -> RenbetroApplication.isConstantReaday);
		// Gives pending work half a second more, so any start to the user's city would already
		// have happened.
		TestSupport.settle(600);
		// No screen is opened while the main screen is paused, even though the city is known.
		assertNull("not while hidden", next(main));

		controller.resume();
		pullDown(ptr);
		// After resume and a pull, the city index for Tokyo must be started.
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertCity(next(main), TOKYO, "东京");
		pullDown(ptr);
		until(() -> !ptr.isRefreshing());
		TestSupport.settle(100);
		// A second pull refreshes again without opening the city a second time.
		assertNull("goes to the user's city only once", next(main));

		// The header opens the located city directly.
		header.performClick();
		assertCity(next(main), TOKYO, "东京");
		// Position 4 is two headers plus index 2 of the ad cities, which is 曼谷 in the order 东京 大阪
		// 曼谷 首尔.
		list.performItemClick(null, 2 + 2, 0);
		assertCity(next(main), "10001480", "曼谷");
		// The more-cities view is taken from adapter position count - 2.
		list.getAdapter().getView(list.getCount() - 2, null, list).findViewById(R.id.tv_more_city).performClick();
		assertEquals(MoreCityActivity.class.getName(), next(main).getComponent().getClassName());
		controller.pause().stop().destroy();
		// Destroying the screen must unregister every location listener.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withLocationOffTheGpsPromptShowsAndTheLastSavedLocationIsSentAndAnUnknownCityIsReported() {
		// Saves a location near Osaka before the screen is built; with location turned off, this
		// is the location the screen can use.
		RuntimeEnvironment.getApplication().getSharedPreferences("location", 0).edit()
				.putString("latitude", "34.70").putString("longitude", "135.50").commit();
		MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
		shadowOf(main.getSystemService(LocationManager.class)).setLocationEnabled(false);
		main.findViewById(R.id.tv_tab_destination).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Location being off makes the destination tab show the GPS prompt.
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.gps_not_open), shadowOf(gps).getMessage().toString());
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button leads to the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(main).getAction());
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.lv_destination)).getRefreshableView();
		TestSupport.waitFor(() -> list.getAdapter() != null);
		// The city header at position 1 names 大阪, from the saved coordinates.
		assertTrue(TestSupport.screen(list.getAdapter().getView(1, null, list)).contains("\"大阪\""));

		Robolectric.buildActivity(CityIndexActivity.class, new Intent().putExtra("cityId", "1")).setup();
		// A city id of 1 is unknown to the server, so the city screen reports 城市不存在.
		TestSupport.waitFor(() -> "城市不存在".equals(ShadowToast.getTextOfLatestToast()));

		// the first load of a city fails; pulling up still shows the next page
		CityIndexActivity[] city = new CityIndexActivity[1];
		// offline returns once the failed first product request has been handled.
		TestSupport.offline("/welcome/appJpzCityProductShow", () -> city[0] = Robolectric.buildActivity(
				CityIndexActivity.class, new Intent().putExtra("cityId", TOKYO)).setup().get());
		PullToRefreshListView ptr = city[0].findViewById(R.id.ptr_recommand_product);
		// Calling the pull-up handler directly asks for the next page.
		city[0].onPullUpToRefresh(ptr);
		ListView products = ptr.getRefreshableView();
		// getCount minus 2 leaves 5 products: the first load failed, yet the next page still fills
		// the list.
		TestSupport.waitFor(() -> products.getAdapter() != null && products.getCount() - 2 == 5);
	}

	private static List<String> cityNames(ListView list) {
		List<String> names = new ArrayList<>();
		// Skips headers and footers, so only city rows are read.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_city_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void moreCitiesOpenTheCityIndexWhichPagesTypesAndProductsAndOpensRowsAndNearby() throws Exception {
		MoreCityActivity more = Robolectric.buildActivity(MoreCityActivity.class).setup().get();
		ListView countries = more.findViewById(R.id.lv_more_city);
		TestSupport.waitFor(() -> countries.getAdapter() != null);
		View japan = countries.getAdapter().getView(0, null, countries);
		GridView cities = japan.findViewById(R.id.gv_more_city);
		// The first city of the first country's grid opens Tokyo's index.
		cities.getAdapter().getView(0, null, cities).performClick();
		CityIndexActivity city = TestSupport.follow(more);
		assertEquals("东京", ((TextView) city.findViewById(R.id.ab_title)).getText().toString());

		PullToRefreshListView ptr = city.findViewById(R.id.ptr_recommand_product);
		ListView list = ptr.getRefreshableView();
		// Waits until the list has an adapter and both type pages exist.
		TestSupport.waitFor(() -> list.getAdapter() != null && typePages(city).size() == 2);
		assertEquals("[8, 1]", typePages(city).toString());
		// The adapter count minus 3 is the product count, and the first page holds 5.
		assertEquals(5, list.getAdapter().getCount() - 3);
		// Position 1 carries the type pager and must not react to taps.
		assertFalse("the type pager's row opens nothing", list.getAdapter().isEnabled(1));
		// Each pull-up adds a page: 5 becomes 10, then 15, then 19, so the last page is 4 short.
		for (int total : new int[] {10, 15, 19}) {
			city.onPullUpToRefresh(ptr);
			TestSupport.waitFor(() -> list.getAdapter().getCount() - 3 == total);
		}
		city.onPullUpToRefresh(ptr);
		TestSupport.waitFor(() -> city.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
		// One more pull-up finds nothing, shows the no_more_data toast and leaves 19.
		assertEquals(19, list.getAdapter().getCount() - 3);
		pullDown(ptr);
		// Pulling down reloads from the first page, back to 5 products.
		TestSupport.waitFor(() -> list.getAdapter().getCount() - 3 == 5);

		// Products start at position 2, so 2 + 1 is the second product. Its item is a JSONObject
		// whose url goes to WebViewActivity.
		list.performItemClick(null, 2 + 1, 1);
		JSONObject second = (JSONObject) list.getAdapter().getItem(2 + 1);
		assertTrue(TestSupport.screen(list.getAdapter().getView(2 + 1, null, list)).contains(second.getString("title")));
		Intent web = next(city);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(second.getString("url"), web.getStringExtra("url"));
		city.findViewById(R.id.ab_nearby).performClick();
		// The nearby button passes the city id on as des_city_id.
		assertEquals(TOKYO, next(city).getStringExtra("des_city_id"));

		Fragment page = null;
		for (Fragment f : city.getFragmentManager().getFragments()) {
			// Keeps the first ProductTypeFragment in the fragment manager's order.
			page = page == null && f instanceof ProductTypeFragment ? f : page;
		}
		GridView types = page.getView().findViewById(R.id.gv_product_type);
		// The first type opens hotel products. The second opens local products with type id 4, its
		// title and the city id.
		types.getAdapter().getView(0, null, types).performClick();
		Intent hotel = next(city);
		assertEquals(HotelProductActivity.class.getName() + " " + TOKYO,
				hotel.getComponent().getClassName() + " " + hotel.getStringExtra("des_city_id"));
		types.getAdapter().getView(1, null, types).performClick();
		Intent local = next(city);
		assertEquals(LocalProductActivity.class.getName() + " 4 当地玩乐 " + TOKYO, local.getComponent().getClassName()
				+ " " + local.getStringExtra("product_type_id") + " " + local.getStringExtra("title") + " "
				+ local.getStringExtra("des_city_id"));
	}

	@Test
	public void twoLevelMenuPicksACityOfAnotherCountryAndTestGridPagesTheFixedCitysTypes() {
		TwoLevelMenuActivity menu = Robolectric.buildActivity(TwoLevelMenuActivity.class).setup().get();
		ViewGroup tabs = menu.findViewById(R.id.expandtab_view);
		// The menu adds its single 区域 tab once the region data has arrived.
		TestSupport.waitFor(() -> tabs.getChildCount() == 1);
		ToggleButton area = (ToggleButton) tabs.getChildAt(0);
		assertEquals("区域", area.getText().toString());
		area.performClick();
		// The tab opens a popup with countries on the left and the selected country's cities on
		// the right.
		View popup = shadowOf(menu.getApplication()).getLatestPopupWindow().getContentView();
		ListView left = popup.findViewById(R.id.listView);
		ListView right = popup.findViewById(R.id.listView2);
		assertEquals("日本 泰国 韩国", texts(left));
		assertEquals("东京 大阪", texts(right));
		// Tapping the second country refills the right list with its cities.
		left.getAdapter().getView(1, null, left).performClick();
		assertEquals("曼谷 普吉岛", texts(right));
		right.getAdapter().getView(1, null, right).performClick();
		// The toast the pick produces is compared exactly, including the leading full-width space.
		assertEquals("　1 1", ShadowToast.getTextOfLatestToast());
		// Picking closes the popup and unchecks the tab.
		assertFalse(area.isChecked() || shadowOf(menu.getApplication()).getLatestPopupWindow().isShowing());

		TestGridView grid = Robolectric.buildActivity(TestGridView.class).setup().get();
		// TestGridView shows the same two type pages, [8, 1], as the city index.
		TestSupport.waitFor(() -> typePages(grid).size() == 2);
		assertEquals("[8, 1]", typePages(grid).toString());
	}

	private static String texts(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_text)).getText().toString());
		}
		return String.join(" ", out);
	}
}
