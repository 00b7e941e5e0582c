/*
 * Drives the product list screens (hotel, local, flight plus hotel, group tour) and the product
 * map under Robolectric, against a server started once for the class. Each test opens a screen
 * with intent extras through open and waits for the first page of rows. It then pulls up for the
 * next page and narrows the list through the filter bar's popups with pick, reading rows back
 * through titles. Before every test the constants must be stored and a fixed location saved,
 * because the distance labels and the map's own-location script are checked against it. Row clicks
 * are checked by the intent they start.
 */
package com.renbetro.client.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.adapter.AllProductAdapter;
import com.renbetro.client.user.adapter.HotelProductAdapter;
import com.renbetro.client.user.twolevelmenu.view.ExpandTabView;
import com.renbetro.client.user.util.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

	/**
	 * Passed as the des_city_id extra, so the hotel and local lists are scoped to one destination
	 * city.
	 */
	private static final String TOKYO = "10001470";
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() {
		// Runs once before any test of the class; every screen below loads its rows over the
		// network, so this must come first.
		TestSupport.server();
	}

	/** The constants arrive (as at app start) and the device stands in central Tokyo. */
	@Before
	public void constantsAndLocation() {
		// Polls until the day_available_type constant is non-empty in SPUtil's store, so no screen
		// is opened before the constants exist.
		TestSupport.waitFor(() -> !SPUtil.getConstants(app, "day_available_type").isEmpty());
		// Written with commit rather than apply, so the values are on disk before any activity
		// reads them; the 8.1km distance and the showMyLocation(35.6895,139.6917) call below both
		// come from these two strings.
		app.getSharedPreferences("location", 0).edit().putString("latitude", "35.6895")
				.putString("longitude", "139.6917").commit();
	}

	/**
	 * Extras are name/value pairs in order: open(X, "des_city_id", TOKYO) puts one string extra,
	 * and an odd count throws ArrayIndexOutOfBoundsException on extras[i + 1]. setup() runs
	 * create, start and resume before returning.
	 */
	private static <T extends Activity> T open(Class<T> type, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Titles of the rows the list now shows. */
	private static List<String> titles(Activity a, int list) {
		// Returns an empty list while the adapter is still null, so waitFor can poll this before
		// the first page arrives.
		ListView lv = OrderJobsTest.list(a, list);
		ListAdapter ad = OrderJobsTest.data(lv);
		List<String> out = new ArrayList<>();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			// Each row is inflated fresh (null convertView) and only its tv_title is read, so
			// recycled views never skew the result.
			out.add(((TextView) ad.getView(i, null, lv).findViewById(R.id.tv_title)).getText().toString());
		}
		return out;
	}

	/** Opens a tab of the filter bar and taps a row of its list (two rows: left, then right). */
	static void pick(ExpandTabView tabs, int tab, int... rows) {
		// Clicking a tab opens its popup, and the popup is then taken as the latest one the shadow
		// application saw, so the row clicks must follow straight after.
		tabs.getChildAt(tab).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// One row means the single lv_data list; two rows mean the left listView then the right
		// listView2. For example, pick(tabs, 1, 0, 1) taps left row 0, then right row 1.
		int[] ids = rows.length == 1 ? new int[]{R.id.lv_data} : new int[]{R.id.listView, R.id.listView2};
		for (int i = 0; i < rows.length; i++) {
			ListView lv = popup.findViewById(ids[i]);
			lv.getAdapter().getView(rows[i], null, lv).performClick();
		}
	}

	private static String tab(ExpandTabView tabs, int i) {
		// After a pick the tab's own text becomes the chosen option, which is how the tests
		// confirm the choice.
		return ((TextView) tabs.getChildAt(i)).getText().toString();
	}

	/**
	 * Only works for activities that implement OnRefreshListener2; it calls the load-more callback
	 * directly, as the pull gesture would.
	 */
	private static void pullUp(Activity a, int list) {
		((PullToRefreshBase.OnRefreshListener2) a).onPullUpToRefresh(a.findViewById(list));
	}

	private static Intent clickRow(Activity a, int list, int row) {
		ListView lv = OrderJobsTest.list(a, list);
		// Callers count rows without headers; adding the header count makes row 0 the first data
		// row even when the pull-to-refresh list adds a header.
		int pos = row + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		// Null if the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void hotelListFiltersByDateAndSortFromPageOnePagesAndOpensRowsAndThePhoneDialog() throws Exception {
		HotelProductActivity hotels = open(HotelProductActivity.class, "des_city_id", TOKYO);
		int list = R.id.ptr_hotel_product;
		// The first page has five rows.
		TestSupport.waitFor(() -> titles(hotels, list).size() == 5);
		// The first pull-up is made while that path fails. The pull-up after it must still append,
		// taking the list from 5 to 6, so the failed load must not block later pages.
		TestSupport.offline("/product/appproductListlable", () -> pullUp(hotels, list));
		pullUp(hotels, list);
		TestSupport.waitFor(() -> titles(hotels, list).size() == 6);
		assertTrue(titles(hotels, list).contains("东京台场日航酒店"));
		// a reused row of a hotel without a picture drops the last hotel's picture
		ListView rows = OrderJobsTest.list(hotels, list);
		JSONObject shown = (JSONObject) rows.getAdapter().getItem(1);
		// The adapter gets two rows: the hotel as shown, and a copy of it with an empty image.
		HotelProductAdapter pictures = new HotelProductAdapter(hotels,
				new JSONArray().put(shown).put(new JSONObject(shown.toString()).put("image", "")));
		View row = pictures.getView(0, null, rows);
		ImageView pic = row.findViewById(R.id.iv_product_pic);
		// Row 0's picture loads asynchronously; the wait ends once it is something other than the
		// error drawable.
		TestSupport.waitFor(() -> shadowOf(pic.getDrawable()).getCreatedFromResId() != R.drawable.image_load_error);
		// Row 1 reuses row 0's view as convertView; it must show image_load_error rather than keep
		// the previous hotel's picture.
		pictures.getView(1, row, rows);
		assertEquals(R.drawable.image_load_error, shadowOf(pic.getDrawable()).getCreatedFromResId());

		ExpandTabView tabs = hotels.findViewById(R.id.expandtab_view);
		// Choosing a sort option reloads from page one, so the list drops from 6 back to 5 rows.
		pick(tabs, 1, 1);
		TestSupport.waitFor(() -> titles(hotels, list).size() == 5);
		assertEquals("价格从低到高", tab(tabs, 1));
		assertEquals("东京上野站前商务酒店", titles(hotels, list).get(0));
		// The distance is computed from the location saved in the @Before step.
		assertEquals("8.1km", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.tv_distance)).getText());
		// The date tab's second option narrows the sorted list to three hotels, still in price
		// order.
		pick(tabs, 0, 1);
		TestSupport.waitFor(() -> titles(hotels, list).size() == 3);
		assertEquals("今天可订", tab(tabs, 0));
		assertEquals("[东京上野站前商务酒店, 东京池袋太阳城王子酒店, 东京新宿华盛顿酒店]", titles(hotels, list).toString());

		Intent detail = clickRow(hotels, list, 1);
		assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://m.travel-shop.example/detail/productdetail?id=20005", detail.getStringExtra("url"));
		// On the hotel list the right action-bar button opens the phone dialog instead of starting
		// a screen.
		hotels.findViewById(R.id.ab_right).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.lv_phone) != null);
	}

	/**
	 * NearbyTest.Recorder is installed so that NearbyTest.pageFinished can return the script URLs
	 * the map page is sent.
	 */
	@Test
	@Config(shadows = NearbyTest.Recorder.class)
	public void localListOfATypeAndCityPagesAndItsMapShowsTheLoadedProductsAndTheSavedLocation() throws Exception {
		LocalProductActivity local = open(LocalProductActivity.class, "product_type_id", "4", "title", "当地玩乐",
				"des_city_id", TOKYO);
		int list = R.id.ptr_local_product;
		// The title extra becomes the action-bar title.
		assertEquals("当地玩乐", ((TextView) local.findViewById(R.id.ab_title)).getText().toString());
		TestSupport.waitFor(() -> titles(local, list).size() == 5);
		ListView rows = OrderJobsTest.list(local, list);
		// The copy has no type_id. The adapter must still render such a row, with the same title.
		JSONObject untyped = new JSONObject(rows.getAdapter().getItem(1).toString());
		untyped.remove("type_id");
		View row = new AllProductAdapter(local, new JSONArray().put(untyped)).getView(0, null, rows);
		assertEquals(untyped.getString("title"), ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		pullUp(local, list);
		TestSupport.waitFor(() -> titles(local, list).size() == 6);
		((PullToRefreshBase.OnRefreshListener2) local).onPullDownToRefresh(local.findViewById(list));
		TestSupport.waitFor(() -> titles(local, list).size() == 5);
		assertEquals("http://m.travel-shop.example/detail/productdetail?id=20015",
				clickRow(local, list, 0).getStringExtra("url"));

		local.findViewById(R.id.ab_right).performClick();
		// The right action-bar button starts the map; follow builds the started activity.
		ProductMapActivity map = TestSupport.follow(local);
		List<String> js = NearbyTest.pageFinished(map);
		// The regex strips the showSellerLocation( ... ) wrapper, leaving the JSON array of
		// markers: one per row loaded, so 5 after the refresh.
		JSONArray markers = new JSONArray(js.get(0).replaceAll("^javascript:showSellerLocation\\((.*)\\)$", "$1"));
		assertEquals(5, markers.length());
		assertEquals("迪士尼一日", markers.getJSONObject(0).getString("title"));
		// The second script call carries the saved location, in latitude, longitude order.
		assertEquals("javascript:showMyLocation(35.6895,139.6917)", js.get(1));
	}

	@Test
	public void flightHotelFiltersBySortStartAndCountryThenCityPagesAndOpensRows() {
		FlightHotelProductActivity fh = open(FlightHotelProductActivity.class);
		int list = R.id.ptr_flight_hotel_product;
		ExpandTabView tabs = fh.findViewById(R.id.expandtab_view);
		// The tabs are built only after their data arrives, so the test waits for three tabs as
		// well as five rows.
		TestSupport.waitFor(() -> titles(fh, list).size() == 5 && tabs.getChildCount() == 3);
		pullUp(fh, list);
		// The second page adds two rows here, taking the list from 5 to 7.
		TestSupport.waitFor(() -> titles(fh, list).size() == 7);
		pick(tabs, 2, 1);
		TestSupport.waitFor(() -> titles(fh, list).size() == 5);
		assertEquals("上海-首尔 4天3晚 机票+明洞酒店", titles(fh, list).get(0));
		pick(tabs, 0, 2);
		TestSupport.waitFor(() -> titles(fh, list).size() == 3);
		assertEquals("上海", tab(tabs, 0));
		// A two-level pick: left row 0 on the left list, then row 1 on the right; it narrows the
		// list to a single product, and the tab shows the chosen right-hand entry.
		pick(tabs, 1, 0, 1);
		TestSupport.waitFor(() -> titles(fh, list).size() == 1);
		assertEquals("大阪", tab(tabs, 1));
		assertEquals("上海-大阪 4天3晚 机票+梅田酒店", titles(fh, list).get(0));
		assertEquals("http://m.travel-shop.example/detail/productdetail?id=20040", clickRow(fh, list, 0).getStringExtra("url"));
	}

	@Test
	public void groupToursFilterByStartSortAndCountryPageAndOpenRowsWithTheTitle() {
		TuanProductActivity tuan = open(TuanProductActivity.class);
		int list = R.id.ptr_tuan_product;
		ExpandTabView tabs = tuan.findViewById(R.id.etv_filter);
		TestSupport.waitFor(() -> titles(tuan, list).size() == 5 && tabs.getChildCount() == 3);
		// As in the hotel test, a failed pull-up must not stop the next one from loading page two.
		TestSupport.offline("/product/appproductlist", () -> pullUp(tuan, list));
		pullUp(tuan, list);
		TestSupport.waitFor(() -> titles(tuan, list).size() == 7);
		pick(tabs, 0, 1);
		TestSupport.waitFor(() -> titles(tuan, list).size() == 3);
		pick(tabs, 2, 1);
		// Sorting keeps the row count at 3, so the wait is on the first title instead.
		TestSupport.waitFor(() -> titles(tuan, list).get(0).equals("首尔4日自由行+半日跟团"));
		assertEquals("价格从低到高", tab(tabs, 2));
		pick(tabs, 1, 1);
		TestSupport.waitFor(() -> titles(tuan, list).size() == 1);
		assertEquals("日本", tab(tabs, 1));
		Intent detail = clickRow(tuan, list, 0);
		assertEquals("http://m.travel-shop.example/detail/productdetail?id=20044", detail.getStringExtra("url"));
		// Group-tour rows pass a fixed screen title alongside the detail URL.
		assertEquals("团购", detail.getStringExtra("title"));
	}

	@Test
	@Config(shadows = NearbyTest.Recorder.class)
	public void productMapMarksEveryProductGivenAndLeavesOutAnUnsavedLocation() {
		// With no saved location the map must not call showMyLocation at all.
		app.getSharedPreferences("location", 0).edit().clear().commit();
		ProductMapActivity map = open(ProductMapActivity.class, "products",
				"[{\"latitude\":\"0\",\"longitude\":\"0\",\"m_title\":\"接送\",\"url\":\"u\"}]");
		// The fields are renamed on the way to the page (latitude to lat, longitude to lng,
		// m_title to title); url passes through unchanged.
		assertEquals("[javascript:showSellerLocation([{\"lat\":\"0\",\"lng\":\"0\",\"title\":\"接送\",\"url\":\"u\"}])]",
				NearbyTest.pageFinished(map).toString());
		ProductMapActivity empty = open(ProductMapActivity.class, "products", "[]");
		// An empty product array sends no script call at all, not even an empty marker list.
		assertEquals("[]", NearbyTest.pageFinished(empty).toString());
	}
}
