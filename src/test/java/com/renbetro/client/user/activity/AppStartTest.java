/*
 * Checks that the app's entry points lead to their screens. The launcher's welcome screen hands
 * over to MainActivity2, whose tabs and account button are exercised. Every button on TestActivity
 * must also open the activity it is paired with. This class does not start the StubServer itself,
 * so it checks navigation, not loaded content.
 */
package com.renbetro.client.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.fragment.DestinationFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherLeadsToTheMainScreenWithItsTwoTabs() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.renbetro.client.user");
		// The manifest must name WelcomeActivity as the launcher of this package.
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		// Three seconds of looper time lets the welcome screen's delayed hand-over run; the screen
		// then finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(welcome.isFinishing());

		MainActivity2 main = TestSupport.follow(welcome);
		shadowOf(Looper.getMainLooper()).idle();
		// RenbetroApplication.channelId must be set once the main screen is up.
		assertNotNull("the push service bound", RenbetroApplication.channelId);
		assertEquals("首页", ((TextView) main.findViewById(R.id.tv_tab_main)).getText().toString());
		main.findViewById(R.id.tv_tab_destination).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The loop below then checks that a DestinationFragment is visible, not only that some
		// fragment fills fl_main_content.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fl_main_content) != null);
		boolean destinationShown = false;
		for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
			destinationShown |= f instanceof DestinationFragment && f.isVisible();
		}
		assertTrue(destinationShown);
		// ab_right on the action bar opens the account screen.
		main.findViewById(R.id.ab_right).performClick();
		assertEquals(MyAccountActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachButtonOfTheDeveloperScreenOpensItsScreen() {
		// Each pair is a button id on TestActivity and the activity it must start; one
		// TestActivity instance serves the whole table.
		Object[][] buttons = {
				{R.id.btn_city_index, CityIndexActivity.class}, {R.id.btn_my_account, MyAccountActivity.class},
				{R.id.btn_more_city, MoreCityActivity.class},
				{R.id.btn_order_detail_flight_hotel, OrderDetailFlightHotelActivity.class},
				{R.id.btn_order_detail_hotel, OrderDetailHotelActivity.class},
				{R.id.btn_flight_hotel_product, FlightHotelProductActivity.class},
				{R.id.btn_hotel_product, HotelProductActivity.class}, {R.id.btn_two_level_menu, TwoLevelMenuActivity.class},
				{R.id.btn_welcome, WelcomeActivity.class}, {R.id.btn_setting, SettingActivity.class},
				{R.id.btn_my_order_list, MyOrderListActivity.class}, {R.id.btn_voucher_list, MyVoucherListActivity.class},
				{R.id.btn_chg_pwd, ChgPwdActivity.class}, {R.id.btn_chg_mobile, ChgMobileActivity.class},
				{R.id.btn_chg_email, ChgEmailActivity.class}, {R.id.btn_chg_nick_name, ChgNickNameActivity.class},
				{R.id.btn_nearby_map, NearbyMapActivity.class}, {R.id.btn_my_coupons, MyCouponsActivity.class},
				{R.id.btn_localproduct_list, LocalProductActivity.class}, {R.id.btn_info_center, InfoCenterActivity.class},
				{R.id.btn_test_gridview, TestGridView.class}, {R.id.btn_nearby_list, NearbyListActivity.class},
				{R.id.btn_chg_personal_info, ChgPersonalInfoActivity.class}, {R.id.btn_wv, WebViewActivity.class}};
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		for (Object[] button : buttons) {
			test.findViewById((Integer) button[0]).performClick();
			// follow takes this button's start off the record and builds the opened screen. A
			// button that starts nothing fails here.
			Activity opened = TestSupport.follow(test);
			assertEquals(button[1], opened.getClass());
			// Lets the opened screen's posted work run before the next button, so a failure shows
			// up at the button that caused it.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
