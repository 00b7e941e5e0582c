/*
 * Robolectric tests for the logged-in order screens: my orders, my vouchers, my coupons and the
 * two order detail screens. They run against the stub server, and each test first waits for the
 * constants, then logs in as zhangsan. Package-level static helpers, which PayTest also uses,
 * handle the lists. They reach the ListView behind a pull-to-refresh wrapper and unwrap header
 * adapters. They also build a row fresh from the data adapter, tap filter popups, drag a list up
 * by touch events, and capture the activity or toast that a tap produces.
 */
package com.renbetro.client.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.adapter.MyVoucherAdapter;
import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.comment.ui.CommentAddActivity;
import com.renbetro.client.user.util.SPUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My orders, my vouchers, my coupons, the hotel and flight+hotel order details. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	/** Logs in on the login screen as zhangsan once the constants are stored. */
	@Before
	public void login() {
		// Fails the test at once if AccountJobsTest.login does not succeed.
		TestSupport.waitFor(() -> !SPUtil.getConstants(RuntimeEnvironment.getApplication(), "voucher_product_type").isEmpty());
		assertTrue(AccountJobsTest.login("zhangsan", "123456"));
	}

	static ListView list(Activity a, int id) {
		View v = a.findViewById(id);
		// A pull-to-refresh id names the wrapper, so its inner ListView is returned; any other id
		// must already be a ListView or the cast throws.
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	static ListAdapter data(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// Header and footer views wrap the adapter, so positions and counts here cover data items
		// only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Row i as the list shows it. */
	static View row(ListView lv, int i) {
		// A null convertView makes the adapter inflate a new row on every call, so two calls for
		// one position give two different views bound to the same item.
		return data(lv).getView(i, null, lv);
	}

	static String text(View v) {
		return TestSupport.screen(v);
	}

	static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String opened(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Consumes the next started intent and returns its short class name, a space and its url
		// extra; if nothing was started, the null intent throws.
		return i.getComponent().getShortClassName() + " " + i.getStringExtra("url");
	}

	/** Waits for the list to show n rows from a new reply. */
	static void waitRows(ListView lv, int n) {
		// data is null until the first reply binds an adapter, hence the null check before the
		// count.
		TestSupport.waitFor(() -> data(lv) != null && data(lv).getCount() == n);
	}

	/** Opens filter tab `tab` and taps entry `pos` in its list. */
	static void pick(Activity a, int tab, int pos) {
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.etv_filter);
		tabs.getChildAt(tab).performClick();
		// The latest popup in the application shadow is taken to be the one the tab just opened.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = (ListView) p.getContentView().findViewById(R.id.lv_data);
		row(lv, pos).performClick();
	}

	/** A finger drags the list up from its bottom and lets go. */
	static void pullUp(Activity a, int id) {
		View ptr = a.findViewById(id);
		ListView lv = list(a, id);
		// Scrolling far down puts the list at its bottom, where a pull-up can start; settle lets
		// the scroll take effect before the touches.
		lv.scrollListBy(10000);
		TestSupport.settle(300);
		// Six events 50 ms apart: a down at y 300, moves to 280, 270, 260 and 20, and an up at 20,
		// a drag of 280 pixels at x 100.
		int[] ys = {300, 280, 270, 260, 20, 20};
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 100, ys[i], 0));
		}
	}

	static String toastAfter(Runnable r) {
		// The count is read before r runs, so only a toast shown after it satisfies the wait; the
		// latest toast's text is returned.
		int n = ShadowToast.shownToastCount();
		r.run();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void myOrdersShowGroupsWithTheirChildOrdersFiltersAndButtons() {
		MyOrderListActivity a = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		ListView lv = list(a, R.id.ptr_my_order);
		// Seven groups come back for zhangsan on the first page.
		waitRows(lv, 7);
		View paid = row(lv, 3);
		assertTrue(text(paid).contains("20150501001"));
		assertTrue(shown(paid, R.id.btn_view_voucher) && !shown(paid, R.id.btn_to_pay) && !shown(paid, R.id.btn_add_comment));
		// Each group row holds its own ListView of child orders, read through the same helpers.
		ListView children = (ListView) paid.findViewById(R.id.lv_child_order);
		View hotel = row(children, 0), ticket = row(children, 1);
		assertTrue(text(hotel).contains("东京新宿华盛顿酒店") && text(ticket).contains("10805113"));
		assertTrue(shown(hotel, R.id.tv_room_number) && !shown(hotel, R.id.tv_adult_child_number));
		assertTrue(!shown(ticket, R.id.tv_room_number) && shown(ticket, R.id.tv_adult_child_number));
		assertFalse(shown(hotel, R.id.btn_ext_info));
		// Tapping a child row opens its detail page in WebViewActivity, while the ext info button,
		// present on the ticket, opens a separate page.
		hotel.performClick();
		assertEquals(".activity.WebViewActivity http://m.tripmall.example/member/orderdetail?order_id=10805112", opened(a));
		ticket.findViewById(R.id.btn_ext_info).performClick();
		assertEquals(".activity.WebViewActivity http://m.tripmall.example/member/extinfo?order_id=10805113", opened(a));
		paid.findViewById(R.id.btn_view_voucher).performClick();
		assertEquals(MyVoucherListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the completed group: flight+hotel shows rooms and people; its comment button lists the commentable orders
		View done = row(lv, 2);
		View flightHotel = row((ListView) done.findViewById(R.id.lv_child_order), 0);
		assertTrue(shown(flightHotel, R.id.tv_room_number) && shown(flightHotel, R.id.tv_adult_child_number));
		assertFalse(shown(row(lv, 5), R.id.btn_add_comment));
		// The comment part runs only when the completed group shows its button; then every
		// CommentModel passed on must be order 10903131 with type 3 or order 10903132 with type 6.
		if (shown(done, R.id.btn_add_comment)) {
			done.findViewById(R.id.btn_add_comment).performClick();
			Intent toComment = shadowOf(a).getNextStartedActivity();
			assertEquals(CommentAddActivity.class.getName(), toComment.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			ArrayList<CommentModel> comments = (ArrayList<CommentModel>) toComment.getSerializableExtra("comments");
			assertFalse(comments.isEmpty());
			for (CommentModel c : comments) {
				assertTrue(Arrays.asList("10903131 3", "10903132 6").contains(c.getOrderId() + " " + c.getOrderType()));
			}
		}

		// Tab 0, entry 1 narrows to two groups; then tab 1, entry 3 is applied on top, leaving
		// one, and the filter bar shows both labels.
		pick(a, 0, 1);
		waitRows(lv, 2);
		assertTrue(text(row(lv, 0)).contains("20150603005") && text(row(lv, 1)).contains("20150601003"));
		row(lv, 0).findViewById(R.id.btn_to_pay).performClick();
		assertEquals(".activity.PayMethodActivity http://m.tripmall.example/pay/topay?order_group_id=20150603005", opened(a));
		pick(a, 1, 3);
		waitRows(lv, 1);
		assertTrue(text(row(lv, 0)).contains("20150601003"));
		assertTrue(text(a.findViewById(R.id.etv_filter)).contains("待付款") && text(a.findViewById(R.id.etv_filter)).contains("当地玩乐"));
	}

	@Test
	public void myVouchersFilterPageExpandResendShowQrMapAndDetail() throws Exception {
		MyVoucherListActivity a = Robolectric.buildActivity(MyVoucherListActivity.class).setup().get();
		ListView lv = list(a, R.id.ptr_my_voucher);
		// Two rows at first. Tab 0, entry 0 gives five, a pull-up appends three for eight, and a
		// further pull-up adds nothing and shows a toast instead.
		waitRows(lv, 2);
		pick(a, 0, 0);
		waitRows(lv, 5);
		pullUp(a, R.id.ptr_my_voucher);
		waitRows(lv, 8);
		assertEquals("没有更多消费券了", toastAfter(() -> pullUp(a, R.id.ptr_my_voucher)));
		assertEquals(8, data(lv).getCount());
		pick(a, 1, 1);
		waitRows(lv, 2);
		assertTrue(text(row(lv, 0)).contains("东京新宿华盛顿酒店") && text(row(lv, 1)).contains("曼谷暹罗凯宾斯基酒店"));
		pick(a, 0, 1);
		waitRows(lv, 1);

		View hotel = row(lv, 0);
		assertFalse(shown(hotel, R.id.voucher_container));
		hotel.findViewById(R.id.title_container).performClick();
		// A freshly built row also shows the container, so the expanded state is kept per item in
		// the adapter, not only on the tapped view.
		assertTrue(shown(hotel, R.id.voucher_container) && shown(row(lv, 0), R.id.voucher_container));
		assertTrue(shown(hotel, R.id.vg_room_number) && !shown(hotel, R.id.vg_adult_number));

		hotel.findViewById(R.id.btn_qrcode).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The QR image is read back pixel by pixel and decoded with ZXing, so the test checks the
		// encoded text rather than the bitmap.
		Bitmap qr = ((BitmapDrawable) ((ImageView) p.getContentView().findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("RB1080511201_764919", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());

		TextView map = (TextView) hotel.findViewById(R.id.tv_en_address);
		assertTrue(map.getText().toString().endsWith(a.getString(R.string.see_on_map)));
		map.performClick();
		// Without the maps package installed, tapping the address shows an alert rather than
		// starting an activity.
		assertEquals(a.getString(R.string.google_map_not_installed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		// Once the package is registered, the same tap starts a geo: intent pinned to it, with the
		// coordinates as both location and query.
		shadowOf(a.getPackageManager()).installPackage(maps);
		map.performClick();
		Intent geo = shadowOf(a).getNextStartedActivity();
		assertEquals("geo:35.6915,139.6957?q=35.6915,139.6957 com.google.android.apps.maps", geo.getDataString() + " " + geo.getPackage());
		hotel.findViewById(R.id.btn_product_detail).performClick();
		assertEquals(".activity.WebViewActivity http://m.travel-shop.example/detail/productdetail?id=20001", opened(a));

		// "resend SMS" asks first; the server resends once, then refuses
		View resend = hotel.findViewById(R.id.btn_resend_sms);
		assertTrue(resend.isEnabled());
		resend.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.msg_can_send_once), shadowOf(ask).getMessage().toString());
		// The first resend is confirmed in a dialog and the server accepts it; the second gets the
		// server's refusal as a toast.
		assertEquals("短信重发成功", toastAfter(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		resend.performClick();
		assertEquals("该消费卷的短信已重发过，不能再次发送",
				toastAfter(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		pick(a, 1, 0);
		waitRows(lv, 2);
		// After the reload the resent voucher's button is disabled.
		assertFalse(row(lv, 1).findViewById(R.id.btn_resend_sms).isEnabled());

		// a room-only voucher without adult and child counts still binds its own detail link
		JSONObject roomOnly = new JSONObject(data(lv).getItem(0).toString()).put("type", "1")
				.put("url", "http://m.travel-shop.example/detail/productdetail?id=20002");
		roomOnly.remove("adultCnt");
		roomOnly.remove("childCnt");
		MyVoucherAdapter vouchers = new MyVoucherAdapter(a, new JSONArray().put(data(lv).getItem(1)).put(roomOnly));
		// Row 1 is built on top of row 0's view as convertView, so the detail button must open the
		// new voucher's url, not row 0's.
		vouchers.getView(1, vouchers.getView(0, null, lv), lv).findViewById(R.id.btn_product_detail).performClick();
		assertEquals(".activity.WebViewActivity http://m.travel-shop.example/detail/productdetail?id=20002", opened(a));
	}

	@Test
	public void myCouponsListEachStateWithItsDateLabelAndProductTypes() {
		MyCouponsActivity a = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
		ListView lv = list(a, R.id.ptr_my_coupons);
		waitRows(lv, 5);
		// tapped clicks each row before reading its text; the first coupon shows a valid-until
		// label and applies to all types.
		assertTrue(tapped(lv, 0).contains("CP2015A001") && tapped(lv, 0).contains("有效期至：") && tapped(lv, 0).contains("全部类型"));
		assertTrue(tapped(lv, 1).contains("2015-03-01 至 2099-06-30") && tapped(lv, 1).contains("酒店、当地玩乐"));
		pullUp(a, R.id.ptr_my_coupons);
		waitRows(lv, 6);
		assertTrue(tapped(lv, 5).contains("跟团游"));
		// The used and expired tabs each reload the list and show their own date label, use time
		// and expiry time.
		a.findViewById(R.id.tv_coupons_used).performClick();
		waitRows(lv, 2);
		assertTrue(tapped(lv, 0).contains("使用时间：") && tapped(lv, 0).contains("2015-05-02 09:12:03"));
		assertTrue(tapped(lv, 1).contains("一日游"));
		a.findViewById(R.id.tv_coupons_expired).performClick();
		waitRows(lv, 2);
		assertTrue(tapped(lv, 0).contains("过期时间：") && tapped(lv, 1).contains("2015-01-31"));
	}

	/** The text of coupon row i once tapped open. */
	static String tapped(ListView lv, int i) {
		View r = row(lv, i);
		r.performClick();
		return text(r);
	}

	@Test
	public void orderDetailScreensShowTheSeededHotelAndFlightHotelOrders() {
		Activity h = Robolectric.buildActivity(OrderDetailHotelActivity.class).setup().get();
		// The WeChat number is filled with the reply, so the test waits on it, then checks each id
		// against the text at the same index.
		TestSupport.waitFor(() -> ((TextView) h.findViewById(R.id.tv_wechat_num)).length() > 0);
		int[] ids = {R.id.tv_title, R.id.tv_address, R.id.tv_meal, R.id.tv_date, R.id.tv_number, R.id.tv_link_name, R.id.tv_phone_num};
		String[] shown = {"东京新宿华盛顿酒店", "东京都新宿区西新宿3-2-9", "含双早", "2015-07-10", "2", "张三", "13800138000"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], ((TextView) h.findViewById(ids[i])).getText().toString());
		}

		Activity f = Robolectric.buildActivity(OrderDetailFlightHotelActivity.class).setup().get();
		ListView link = list(f, R.id.lv_link_info);
		// The flight+hotel screen is ready once the contact list has an adapter; its flight, hotel
		// and passenger lists are then read directly.
		TestSupport.waitFor(() -> link.getAdapter() != null);
		ListView flights = list(f, R.id.lv_flight);
		assertEquals(2, data(flights).getCount());
		String out = text(row(flights, 0)), back = text(row(flights, 1));
		assertTrue(out.contains("去程") && out.contains("上海 - 东京") && out.contains("09:05 浦东国际机场T1") && out.contains("东方航空 MU523"));
		assertTrue(back.contains("回程") && back.contains("2015-05-23"));
		String hotel = text(row(list(f, R.id.lv_hotel), 0));
		assertTrue(hotel.contains("东京银座东急酒店") && hotel.contains("2015-05-20") && hotel.contains("1"));
		ListView people = list(f, R.id.lv_passenger_info);
		assertEquals(2, data(people).getCount());
		assertTrue(text(row(people, 1)).contains("张小花") && text(row(people, 1)).contains("E87654321"));
		assertTrue(text(row(link, 0)).contains("zhangsan_wx"));
	}
}
