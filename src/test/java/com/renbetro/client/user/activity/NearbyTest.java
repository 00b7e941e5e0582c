/*
 * Robolectric tests that drive the nearby product list and the nearby map against the stub server
 * that TestSupport starts. A shadow of WebView copies every URL given to loadUrl into a static
 * list. pageFinished clears that list, calls the map's WebViewClient by hand and returns exactly
 * the javascript: calls the map made in reply. Location updates reach the app through the shadow
 * LocationManager. The tests check the saved place in the "location" SharedPreferences, and also
 * write it there to plant one. Every test first waits until the nearby_product_type constants are
 * stored.
 */
package com.renbetro.client.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.twolevelmenu.view.ExpandTabView;
import com.renbetro.client.user.util.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NearbyTest.Recorder.class)
public class NearbyTest {

	/**
	 * Passed as the des_city_id extra to open either screen for one city; the third test leaves it
	 * out, so the screens fall back to the saved place.
	 */
	private static final String TOKYO = "10001470";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app stores latitude and longitude here as strings, so tests compare text such as
	 * "35.7115" rather than doubles.
	 */
	private final SharedPreferences location = app.getSharedPreferences("location", 0);

	/** Keeps every URL and javascript: call a WebView was given, in order. */
	@Implements(WebView.class)
	public static class Recorder extends ShadowWebView {
		/**
		 * Static, so it outlives each WebView and is shared by all tests in the class; callers
		 * clear it before the step whose calls they want to see.
		 */
		static final List<String> urls = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			// Calling the normal shadow as well keeps its last loaded URL, which pageFinished
			// passes back to the client.
			super.loadUrl(url);
		}
	}

	/** Lets the map page finish loading, as the WebView would; returns the JavaScript then run. */
	static List<String> pageFinished(Activity map) {
		WebView wv = map.findViewById(R.id.wv_map);
		// Cleared first so the returned list holds only the calls that onPageFinished caused.
		Recorder.urls.clear();
		// Robolectric never finishes a page load on its own, so the client's callback is run
		// directly with the URL last loaded.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		// A copy, so a later clear does not empty the list the caller holds.
		return new ArrayList<>(Recorder.urls);
	}

	@BeforeClass
	public static void startServer() {
		TestSupport.server();
	}

	@Before
	public void constants() {
		// Blocks each test until the app has fetched and stored the constants; an empty result
		// means they have not arrived yet.
		TestSupport.waitFor(() -> !SPUtil.getConstants(app, "nearby_product_type").isEmpty());
	}

	private static ShadowLocationManager locations() {
		// Through this shadow a test can push a location to listeners as if a provider had
		// reported it.
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE));
	}

	private static Location at(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Stamped with the current wall and elapsed time, so each simulated location is newer than
		// the one before.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private static String first(Activity a) {
		PullToRefreshListView ptr = a.findViewById(R.id.ptr_nearby_product);
		// The list view counts two extra positions for the pull-to-refresh header and footer, so
		// index 1 is the first product; with a count of 2 or less there is no product and an empty
		// string is returned.
		return ptr.getRefreshableView().getCount() <= 2 ? "" : ((TextView) ptr.getRefreshableView().getAdapter()
				.getView(1, null, ptr.getRefreshableView()).findViewById(R.id.tv_title)).getText().toString();
	}

	private static int count(Activity a) {
		// Subtracts the same two non-product positions, so a list with no products gives 0; e.g. a
		// view count of 7 means five products.
		return ((PullToRefreshListView) a.findViewById(R.id.ptr_nearby_product)).getRefreshableView().getCount() - 2;
	}

	@Test
	public void nearbyListSavesLocationUpdatesFiltersByTypeSortAndDatePagesAndOpensTheMap() throws Exception {
		Intent open = new Intent(app, NearbyListActivity.class).putExtra("des_city_id", TOKYO);
		NearbyListActivity list = Robolectric.buildActivity(NearbyListActivity.class, open).setup().get();
		TestSupport.waitFor(() -> first(list).equals("东京新宿华盛顿酒店"));
		// The list's listener saves this GPS location; the test waits on the latitude string, then
		// checks the longitude.
		locations().simulateLocation(at(LocationManager.GPS_PROVIDER, 35.7115, 139.7957));
		TestSupport.waitFor(() -> location.getString("latitude", "").equals("35.7115"));
		assertEquals("139.7957", location.getString("longitude", ""));
		((PullToRefreshBase.OnRefreshListener2) list).onPullDownToRefresh(list.findViewById(R.id.ptr_nearby_product));
		TestSupport.waitFor(() -> first(list).equals("东京浅草雷门温泉旅馆"));

		ExpandTabView tabs = list.findViewById(R.id.etv_filter);
		// Tab 1, entry 2 selects a product type; afterwards the tab's text is the chosen label.
		ProductListTest.pick(tabs, 1, 2);
		TestSupport.waitFor(() -> first(list).equals("东京和服体验（浅草）"));
		assertEquals("当地玩乐", ((TextView) tabs.getChildAt(1)).getText().toString());
		// Five products on the first page; pulling up appends the next page, so the count grows to
		// six rather than being replaced.
		assertEquals(5, count(list));
		((PullToRefreshBase.OnRefreshListener2) list).onPullUpToRefresh(list.findViewById(R.id.ptr_nearby_product));
		TestSupport.waitFor(() -> count(list) == 6);
		// Each further pick reloads from the first page instead of appending, so the count drops
		// back to 5 and then to 1.
		ProductListTest.pick(tabs, 2, 2);
		TestSupport.waitFor(() -> first(list).equals("东京夜游屋形船晚宴"));
		assertEquals(5, count(list));
		ProductListTest.pick(tabs, 0, 1);
		TestSupport.waitFor(() -> first(list).equals("东京晴空塔展望台门票"));
		assertEquals(1, count(list));

		list.findViewById(R.id.ab_right).performClick();
		NearbyMapActivity map = TestSupport.follow(list);
		WebView wv = map.findViewById(R.id.wv_map);
		// The map replaces the plain WebViewClient only later, so the test waits for that change;
		// running the callback earlier would reach a client that sends nothing.
		TestSupport.waitFor(() -> shadowOf(wv).getWebViewClient().getClass() != WebViewClient.class);
		List<String> js = pageFinished(map);
		// Two calls in order: the seller markers as a JSON array, then the user's position taken
		// from the saved location.
		assertEquals(2, js.size());
		assertEquals(17, markers(js).length());
		assertTrue(!js.get(0).contains("\"0\""));
		assertEquals("javascript:showMyLocation(35.7115,139.7957)", js.get(1));
	}

	private static JSONArray markers(List<String> js) throws Exception {
		// Strips the showSellerLocation( ... ) wrapper with an anchored regex and parses the
		// argument; a call of any other shape is left whole and fails to parse.
		return new JSONArray(js.get(0).replaceAll("^javascript:showSellerLocation\\((.*)\\)$", "$1"));
	}

	@Test
	public void nearbyMapHearsLocationUpdatesItselfAndRedrawsForTheNewPlace() throws Exception {
		Intent open = new Intent(app, NearbyMapActivity.class).putExtra("des_city_id", TOKYO);
		NearbyMapActivity map = Robolectric.buildActivity(NearbyMapActivity.class, open).setup().get();
		WebView wv = map.findViewById(R.id.wv_map);
		// a fix before any place is saved is let pass (it used to crash reading the empty place)
		fix(35.7115, 139.7957);
		// No WebView callback is awaited here, so settle just gives any reaction time to run
		// before checking that the client is still the plain class.
		TestSupport.settle(300);
		assertEquals(WebViewClient.class, shadowOf(wv).getWebViewClient().getClass());

		// the nearby list saved a place; the map's own listener hears the next fix and asks for it
		for (double[] at : new double[][]{{35.6895, 139.6917}, {34.6937, 135.5023}}) {
			// commit writes synchronously, so the place is stored before the location update
			// arrives.
			location.edit().putString("latitude", "" + at[0]).putString("longitude", "" + at[1]).commit();
			Recorder.urls.clear();
			fix(at[0], at[1]);
			// The map reloads its page after hearing the update; only then is the page finished by
			// hand.
			TestSupport.waitFor(() -> Recorder.urls.contains("https://m.tripshop.example/app/routemap.html"));
			List<String> js = pageFinished(map);
			assertEquals("the new answer replaces the old markers", 17, markers(js).length());
			// The numbers come back as the saved strings, e.g. showMyLocation(34.6937,135.5023) on
			// the second pass.
			assertEquals("javascript:showMyLocation(" + at[0] + "," + at[1] + ")", js.get(1));
		}
	}

	@Test
	public void withoutACityTheNearbyListAndMapKeepToPlacesWithinReachNearestFirst() throws Exception {
		// Without a city the list works from this saved place; the stub server answers with four
		// products.
		location.edit().putString("latitude", "34.6937").putString("longitude", "135.5023").commit();
		NearbyListActivity list = Robolectric.buildActivity(NearbyListActivity.class).setup().get();
		TestSupport.waitFor(() -> count(list) == 4);
		assertEquals("大阪梅田阪急酒店", first(list));
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.ptr_nearby_product)).getRefreshableView();
		// Row 1 of the header-wrapped list is the first product, with its distance text in km.
		assertEquals("1.2km", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_distance)).getText());
		((PullToRefreshBase.OnRefreshListener2) list).onPullUpToRefresh(list.findViewById(R.id.ptr_nearby_product));
		// A pull-up shows a progress dialog at once; the test then waits until the dialog has
		// closed before counting.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("past the last page the list stays", 4, count(list));

		list.findViewById(R.id.ab_right).performClick();
		NearbyMapActivity map = TestSupport.follow(list);
		WebView wv = map.findViewById(R.id.wv_map);
		TestSupport.waitFor(() -> shadowOf(wv).getWebViewClient().getClass() != WebViewClient.class);
		// The map opened from this list asks for the same place and draws four sellers.
		assertEquals(4, markers(pageFinished(map)).length());
	}

	/** A network fix, a minute after the last (the map asks for one a minute at most). */
	private static void fix(double lat, double lng) {
		// Advancing the main looper by 61 seconds also runs any tasks due in that span before the
		// location is pushed.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		locations().simulateLocation(at(LocationManager.NETWORK_PROVIDER, lat, lng));
	}
}
