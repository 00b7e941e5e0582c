/*
 * Checks how WebViewActivity routes links and handles back, and how WebViewPayActivity's back
 * button behaves. follow stands in for a link tap in the WebView. If the client's
 * shouldOverrideUrlLoading takes the URL, the test reads the started intent with next. Otherwise
 * it loads the page in place and marks the WebView as able to go back, which the shadow does not
 * track itself.
 */
package com.renbetro.client.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	private static final String SHOP = "http://m.travel-shop.example/";

	private static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	private static String screenOf(Intent i) {
		// Keeps only the simple class name: a name ending in .PayMethodActivity becomes
		// "PayMethodActivity".
		return i.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	/** Follows a link as the WebView does: the client may take it, else the page loads in place. */
	private static boolean follow(WebView wv, String url) {
		boolean taken = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		if (!taken) {
			wv.loadUrl(url);
			shadowOf(wv).setCanGoBack(true);
		}
		return taken;
	}

	@BeforeClass
	public static void startServer() {
		TestSupport.server();
	}

	@Test
	public void shopHomeLinksOpenTheirScreensAndBookingAfterLoginCarriesTheSessionToThePageHosts() {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		WebView wv = web.findViewById(R.id.wv_main);
		// Without a url extra the home page loads, with no trailing slash.
		assertEquals("http://m.travel-shop.example", shadowOf(wv).getLastLoadedUrl());

		assertTrue(follow(wv, "tel:400-820-1234"));
		Intent dial = next(web);
		assertEquals(Intent.ACTION_DIAL + " tel://400-820-1234", dial.getAction() + " " + dial.getDataString());
		String pay = SHOP + "pay/toPay?order_id=77";
		assertTrue(follow(wv, pay));
		Intent toPay = next(web);
		assertEquals("PayMethodActivity " + pay, screenOf(toPay) + " " + toPay.getStringExtra("url"));
		assertTrue(follow(wv, SHOP + "member/orderList"));
		Intent orders = next(web);
		assertEquals("MyOrderListActivity true", screenOf(orders) + " " + orders.getBooleanExtra("fromWeb", false));

		String book = SHOP + "corder/add?product_id=3001";
		// Booking while logged out is taken by the client and raises an alert; its positive button
		// leads to login.
		assertTrue(follow(wv, book));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The login screen is started from a posted task, so the main looper must run before next
		// can see it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = next(web);
		assertEquals("LoginActivity true", screenOf(login) + " " + login.getBooleanExtra("isFihishNow", false));
		assertTrue(AccountJobsTest.login(Robolectric.buildActivity(LoginActivity.class, login).setup().get(), "zhangsan", "123456"));
		// Once logged in, the booking link is no longer taken and loads in place.
		assertFalse("logged in, booking loads in place", follow(wv, book));
		assertEquals(book, shadowOf(wv).getLastLoadedUrl());
		// onPageStarted is where the session cookie is written; all three hosts must carry the
		// m_uid cookie afterwards.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, book, null);
		String session = "m_uid=" + web.getSharedPreferences("userinfo", 0).getString("m_uid", "?");
		for (String page : new String[] {book, "http://m.tripmall.example/member/orderdetail", "http://m.travelapp.example/"}) {
			assertTrue(page, CookieManager.getInstance().getCookie(page).contains(session));
		}

		assertTrue(follow(wv, SHOP));
		Intent main = next(web);
		// The shop root returns to MainActivity2 with only FLAG_ACTIVITY_CLEAR_TOP set, and the
		// web view screen finishes.
		assertEquals("MainActivity2 " + Intent.FLAG_ACTIVITY_CLEAR_TOP, screenOf(main) + " " + main.getFlags());
		assertTrue(web.isFinishing());
	}

	@Test
	public void backWalksLinksBackThenClosesAndThePayPageClosesWithFewerThanThreeBehind() {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", SHOP + "detail/productdetail?id=3001")).setup().get();
		WebView wv = web.findViewById(R.id.wv_main);
		assertFalse(follow(wv, SHOP + "product/productList?type_id=4"));
		assertFalse(follow(wv, SHOP + "detail/productdetail?id=3002"));
		// The back key and the left button each go back one page, so there are two goBack calls
		// and the screen stays open; the next back closes it.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		web.findViewById(R.id.ab_left).performClick();
		assertEquals(2, shadowOf(wv).getGoBackInvocations());
		assertFalse(web.isFinishing());
		web.findViewById(R.id.ab_left).performClick();
		assertTrue(web.isFinishing());

		WebViewPayActivity pay = Robolectric.buildActivity(WebViewPayActivity.class,
				new Intent().putExtra("url", SHOP + "pay/index?order_id=77")).setup().get();
		WebView payWv = pay.findViewById(R.id.wv_main);
		// Three pay steps are loaded in place; one back goes back a page, and the next closes the
		// pay screen.
		for (String step : new String[] {"pay/bank", "pay/card", "pay/confirm"}) {
			assertFalse(follow(payWv, SHOP + step));
		}
		pay.findViewById(R.id.ab_left).performClick();
		assertEquals(1, shadowOf(payWv).getGoBackInvocations());
		assertFalse(pay.isFinishing());
		pay.findViewById(R.id.ab_left).performClick();
		assertTrue("two pages behind: closes", pay.isFinishing());
	}
}
