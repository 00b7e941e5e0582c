/*
 * Robolectric tests for paying an order group: the pay screen is opened from my orders or built
 * with a url extra, and each pay method is tapped to check the screen and url it opens. WeChat pay
 * is completed by building WXPayEntryActivity from the intent that the pay screen starts. Before
 * that, the stub server's Orders is either marked paid or left unpaid. The pay screen then moves
 * on to the result page or shows a failure alert. The list, row, text and toast helpers come from
 * OrderJobsTest.
 */
package com.renbetro.client.user.activity;

import static com.renbetro.client.user.activity.OrderJobsTest.list;
import static com.renbetro.client.user.activity.OrderJobsTest.row;
import static com.renbetro.client.user.activity.OrderJobsTest.text;
import static com.renbetro.client.user.activity.OrderJobsTest.toastAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.wxapi.WXPayEntryActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Orders;

/** Paying an order group from my orders. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	private static final String MALL = "http://m.tripmall.example";

	@BeforeClass
	public static void startServer() throws Exception {
		// Uses the same stub server start as OrderJobsTest.
		OrderJobsTest.startServer();
	}

	/** Taps pay method row i; returns the screen and url it opened. */
	static String choose(PayMethodActivity a, int i) {
		ListView methods = list(a, R.id.lv_pay_method);
		// Position and id are both i, as a real tap on row i would pass.
		methods.performItemClick(row(methods, i), i, i);
		return OrderJobsTest.opened(a);
	}

	/** Taps WeChat pay and lets the SDK answer; returns its callback entry, not yet shown. */
	static Intent wechat(PayMethodActivity a) {
		ListView methods = list(a, R.id.lv_pay_method);
		methods.performItemClick(row(methods, 1), 1, 1);
		// The WeChat start arrives after an asynchronous step, so the test waits until an activity
		// is queued; peek leaves it for getNextStartedActivity to take.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent entry = shadowOf(a).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), entry.getComponent().getClassName());
		return entry;
	}

	static PayMethodActivity payScreen(String url) {
		PayMethodActivity a = Robolectric.buildActivity(PayMethodActivity.class, new Intent().putExtra("url", url)).setup().get();
		// The screen is ready once the pay method list has an adapter.
		TestSupport.waitFor(() -> list(a, R.id.lv_pay_method).getAdapter() != null);
		return a;
	}

	@Test
	public void payingFromMyOrdersListsTheOrderOpensEachMethodAndWechatEndsOnTheResultPage() {
		TestSupport.waitFor(() -> RenbetroApplication.mConstant != null);
		assertTrue(AccountJobsTest.login("lisi", "lisi2015"));
		MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		ListView groups = list(orders, R.id.ptr_my_order);
		TestSupport.waitFor(() -> groups.getAdapter() != null && OrderJobsTest.data(groups) != null);
		row(groups, 0).findViewById(R.id.btn_to_pay).performClick();
		PayMethodActivity a = TestSupport.follow(orders);
		TestSupport.waitFor(() -> list(a, R.id.lv_pay_method).getAdapter() != null);
		// After the screen loads, the group id is held in a static field of RenbetroApplication.
		assertEquals("20150605007", RenbetroApplication.orderGroupId);
		String info = text(row(list(a, R.id.lv_order_info), 0));
		assertTrue(info.contains("大阪难波瑞士南海酒店") && info.contains("￥880"));
		String[] titles = a.getResources().getStringArray(R.array.pay_method_titles);
		for (int i = 0; i < 4; i++) {
			assertTrue(text(row(list(a, R.id.lv_pay_method), i)).contains(titles[i]));
		}
		// Rows 0, 2 and 3 open pay pages directly; row 1 is WeChat and is tested below.
		assertEquals(".activity.WebViewPayActivity " + MALL + "/pay/alipay?order_group_id=20150605007", choose(a, 0));
		assertEquals(".activity.WebViewActivity " + MALL + "/pay/unionpay?order_group_id=20150605007", choose(a, 2));
		assertEquals(".activity.WebViewActivity " + MALL + "/pay/creditcard?order_group_id=20150605007", choose(a, 3));

		Intent entry = wechat(a);
		// Marked paid before the callback runs, so the server reports the group paid and the pay
		// screen continues to the result page.
		Orders.markPaid("20150605007");
		Robolectric.buildActivity(WXPayEntryActivity.class, entry).setup();
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		WebViewActivity result = TestSupport.follow(a);
		WebView wv = (WebView) result.findViewById(R.id.wv_main);
		assertEquals(MALL + "/pay/result?order_group_id=20150605007", shadowOf(wv).getLastLoadedUrl());
		ListView methods = list(a, R.id.lv_pay_method);
		// Tapping WeChat again after payment is refused, and the server's message and code appear
		// in a toast.
		assertEquals("该订单待出行，无需支付 -3", toastAfter(() -> methods.performItemClick(row(methods, 1), 1, 1)));

		// the result page's link to my orders, then back, leads to the main screen
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, MALL + "/member/orderlist");
		MyOrderListActivity fromWeb = TestSupport.follow(result);
		fromWeb.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent main = shadowOf(fromWeb).getNextStartedActivity();
		assertEquals(MainActivity2.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void unpaidWechatAnswerShowsPayFailedAndAUrlWithoutGroupIdIsRefused() {
		TestSupport.waitFor(() -> RenbetroApplication.mConstant != null);
		assertTrue(AccountJobsTest.login("zhangsan", "123456"));
		PayMethodActivity a = payScreen(MALL + "/pay/topay?order_group_id=20150603005");
		assertEquals(1, OrderJobsTest.data(list(a, R.id.lv_order_info)).getCount());
		Intent entry = wechat(a);
		Activity callback = Robolectric.buildActivity(WXPayEntryActivity.class, entry).setup().get();
		// The callback activity finishes itself at once, and with the order unpaid the pay screen
		// shows the pay_failed alert and starts nothing.
		assertTrue(callback.isFinishing());
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(a.getString(R.string.pay_failed)));
		assertNull(shadowOf(a).getNextStartedActivity());

		// A url carrying id rather than order_group_id gets the get_order_info_failed toast.
		String refused = toastAfter(() -> Robolectric.buildActivity(PayMethodActivity.class,
				new Intent().putExtra("url", MALL + "/pay/topay?id=20150603005")).setup());
		assertEquals(a.getString(R.string.get_order_info_failed), refused);
	}
}
