/*
 * Exercises the account screens against the StubServer. Each test logs in through LoginActivity
 * and builds one account screen. It then types into the fields, clicks, reads the toast the click
 * leads to, and checks the Accounts records the server keeps. Those records are shared across
 * tests, so every test that changes one puts the old value back in finally.
 */
package com.renbetro.client.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.bean.CountryCodeBean;
import com.renbetro.client.user.comment.ui.MyCommentActivity;
import com.renbetro.client.user.comment.ui.MyScoreActivity;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;

/** My account, personal info, nickname, password, email, mobile, messages. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/** Before the first application starts, so its constants request is answered. */
	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Clicks the view and waits for the toast it leads to; returns the toast's text. */
	static String click(Activity a, int id) {
		// Counting toasts before the click lets the wait see a new toast even when its text equals
		// the previous one.
		int n = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		// The toast may only appear after a server answer is posted back. A click that shows no
		// toast fails by time-out after 15 seconds.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in on the login screen; true when it succeeded (the screen closes). */
	static boolean login(LoginActivity a, String name, String pwd) {
		type(a, R.id.et_account, name);
		type(a, R.id.et_pwd, pwd);
		click(a, R.id.btn_login);
		// Only a finished login screen counts as success. A refused login leaves the screen open,
		// and click has already waited for its error toast.
		return a.isFinishing();
	}

	static boolean login(String name, String pwd) {
		// Builds a fresh login screen for each call, so several logins in one test share no screen
		// state.
		return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), name, pwd);
	}

	static <T extends Activity> T screen(Class<T> type) {
		// Waits until RenbetroApplication.mConstant is set before building the screen.
		TestSupport.waitFor(() -> RenbetroApplication.mConstant != null);
		return Robolectric.buildActivity(type).setup().get();
	}

	static String started(Activity a) {
		// Takes the next recorded start and returns its class name. If nothing was started the
		// lookup throws, failing the test.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static void select(Activity a, int position) {
		((Spinner) a.findViewById(R.id.sp_country)).setSelection(position);
		// Runs the looper so the screen reacts to the new spinner selection before the test reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myAccountLeadsToLoginThenShowsTheNicknameAndOpensEachRow() {
		// Kept as a controller so the same screen can be paused and resumed after logging in.
		ActivityController<MyAccountActivity> c = Robolectric.buildActivity(MyAccountActivity.class).setup();
		MyAccountActivity a = c.get();
		assertTrue(TestSupport.screen(a.getWindow().getDecorView()).contains("未登录，点击登录"));
		// With no one logged in, the screen starts LoginActivity without a tap; follow builds it
		// so the login can run there.
		assertTrue(login(TestSupport.follow(a), "lisi", "lisi2015"));
		// Pausing and resuming brings the screen back as if returning from the login screen, and
		// the nickname must then show.
		c.pause().resume();
		assertTrue(TestSupport.screen(a.getWindow().getDecorView()).contains(Accounts.user("1002").nickname));
		// Row i of lv_my_account must open rows[i], so this array follows the list's order.
		Class<?>[] rows = {MyOrderListActivity.class, MyVoucherListActivity.class, MyCouponsActivity.class,
				MyCommentActivity.class, MyScoreActivity.class, InfoCenterActivity.class,
				ChgPersonalInfoActivity.class, SettingActivity.class, AboutRenbetroActivity.class};
		ListView lv = (ListView) a.findViewById(R.id.lv_my_account);
		for (int i = 0; i < rows.length; i++) {
			// performItemClick with a null view still reaches the item click listener with
			// position i.
			lv.performItemClick(null, i, i);
			assertEquals(rows[i].getName(), started(a));
		}
	}

	@Test
	public void personalInfoShowsTheAccountAndOpensTheChangeScreens() {
		assertTrue(login("lisi", "lisi2015"));
		ChgPersonalInfoActivity a = screen(ChgPersonalInfoActivity.class);
		// The account details arrive from the server after the screen is built; a filled mobile
		// field shows they are in.
		TestSupport.waitFor(() -> text(a, R.id.tv_mobile).length() > 0);
		assertEquals(Accounts.user("1002").nickname, text(a, R.id.tv_nick_name));
		assertEquals("91234567", text(a, R.id.tv_mobile));
		assertEquals("修改", text(a, R.id.btn_chg_mobile));
		assertEquals("中国香港", text(a, R.id.tv_region_name));
		assertEquals("未绑定邮箱", text(a, R.id.tv_email));
		// With no email bound, the button reads 绑定 rather than 修改.
		assertEquals("绑定", text(a, R.id.btn_chg_email));
		int[] ids = {R.id.iv_personal_info, R.id.btn_chg_email, R.id.btn_chg_mobile};
		Class<?>[] opened = {ChgNickNameActivity.class, ChgEmailActivity.class, ChgMobileActivity.class};
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(opened[i].getName(), started(a));
		}
	}

	@Test
	public void nicknameIsSavedOnTheServerAndShownOnMyAccount() {
		assertTrue(login("wangwu", "wangwu88"));
		try {
			ChgNickNameActivity a = screen(ChgNickNameActivity.class);
			// The first click is refused for the empty field. The next name contains a space, a
			// plus and a percent sign, and the check below proves the server stored them
			// unchanged.
			assertEquals("昵称不能为空", click(a, R.id.btn_save));
			type(a, R.id.et_nick_name, "王五 +100%");
			assertEquals("昵称修改成功", click(a, R.id.btn_save));
			assertEquals("王五 +100%", Accounts.user("1003").nickname);
			MyAccountActivity my = screen(MyAccountActivity.class);
			assertTrue(TestSupport.screen(my.getWindow().getDecorView()).contains("王五 +100%"));
		} finally {
			// Restores the shared record, so later tests still see 王五.
			Accounts.user("1003").nickname = "王五";
		}
	}

	@Test
	public void passwordChangeChecksTheFormThenTheOldPassword() {
		assertTrue(login("wangwu", "wangwu88"));
		try {
			ChgPwdActivity a = screen(ChgPwdActivity.class);
			// Counts dialogs before the form. Only the wrong-old-password row, which reaches the
			// server, may add one, and it must add exactly one.
			int dialogs = ShadowDialog.getShownDialogs().size();
			// Each row is old password, new, repeat, and the expected toast. Lengths 5 and 17 sit
			// just outside the accepted 6 to 16, and the last row succeeds.
			String[][] refused = {{"", "", "", "密码不能为空"}, {"wangwu88", "12345", "12345", "密码长度应为6-16位"},
					{"wangwu88", "12345678901234567", "12345678901234567", "密码长度应为6-16位"},
					{"wangwu88", "abcdef", "abcdeg", "两次输入的密码不一致"}, {"wrong1", "newpw123", "newpw123", "原密码错误"},
					{"wangwu88", "newpw123", "newpw123", "密码修改成功"}};
			for (String[] r : refused) {
				type(a, R.id.et_oldpwd, r[0]);
				type(a, R.id.et_newpwd1, r[1]);
				type(a, R.id.et_newpwd2, r[2]);
				assertEquals(r[3], click(a, R.id.btn_ok));
				if (r[0].equals("wrong1")) {
					assertEquals(dialogs, ShadowDialog.getShownDialogs().size() - 1);
					// A wrong old password leaves the stored password unchanged.
					assertEquals("wangwu88", Accounts.user("1003").password);
				}
			}
			// After the change, the old password no longer logs in and the new one does.
			assertFalse(login("wangwu", "wangwu88"));
			assertTrue(login("wangwu", "newpw123"));
		} finally {
			Accounts.user("1003").password = "wangwu88";
		}
	}

	@Test
	public void emailChangeChecksTheAddressCountsDownAndNeedsTheRightCode() {
		assertTrue(login("lisi", "lisi2015"));
		try {
			ChgEmailActivity a = screen(ChgEmailActivity.class);
			// The same button triggers the code request and shows the countdown.
			TextView btn = (TextView) a.findViewById(R.id.btn_obtail_code);
			assertEquals("邮箱不能为空", click(a, R.id.btn_obtail_code));
			type(a, R.id.et_email, "lisi@mail");
			assertEquals("邮箱格式不正确", click(a, R.id.btn_obtail_code));
			type(a, R.id.et_email, "zhangsan@mail.example");
			assertEquals("该邮箱已被其他账号绑定", click(a, R.id.btn_obtail_code));
			// An address bound to another account is refused and starts no countdown, so the
			// button stays enabled.
			assertTrue(btn.isEnabled());
			type(a, R.id.et_email, "lisi@mail.example");
			assertEquals("验证码已发送到您的邮箱，请注意查收", click(a, R.id.btn_obtail_code));
			// A sent code starts a 120-second countdown in the button text; one second of looper
			// time later it reads 119.
			assertEquals("重新获取(120)", btn.getText().toString());
			assertFalse(btn.isEnabled());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals("重新获取(119)", btn.getText().toString());
			// At 101 seconds the countdown is still running.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
			assertFalse(btn.isEnabled());
			// each tick also lets a drawing frame (about 15 ms here) pass, so allow a few seconds more
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
			assertEquals("获取验证码", btn.getText().toString());
			assertTrue(btn.isEnabled());
			// Accounts.lastCode reads the code the server issued for this address; appending a
			// digit makes it wrong.
			String code = Accounts.lastCode("lisi@mail.example");
			type(a, R.id.et_verify_code, code + "1");
			assertEquals("验证码错误或已失效", click(a, R.id.btn_save));
			type(a, R.id.et_verify_code, code);
			assertEquals("邮箱修改成功", click(a, R.id.btn_save));
			assertEquals("lisi@mail.example", Accounts.user("1002").email);
		} finally {
			// Unbinding again keeps personalInfoShowsTheAccountAndOpensTheChangeScreens seeing
			// 未绑定邮箱 for the same user.
			Accounts.user("1002").email = "";
		}
	}

	@Test
	public void mobileChangeOffersTheRegionsInOrderAndBindsTheCodeToTheRegion() {
		assertTrue(login("wangwu", "wangwu88"));
		try {
			ChgMobileActivity a = screen(ChgMobileActivity.class);
			Spinner sp = (Spinner) a.findViewById(R.id.sp_country);
			StringBuilder keys = new StringBuilder();
			for (int i = 0; i < sp.getCount(); i++) {
				keys.append(((CountryCodeBean) sp.getItemAtPosition(i)).getId()).append(',');
			}
			// Region ids must come in exactly this order.
			assertEquals("1,2,3,4,5,6,7,8,9,10,11,", keys.toString());
			// Position 4 holds id 5, whose dialing prefix +81 fills the region code field.
			select(a, 4);
			assertEquals("+81", text(a, R.id.et_region_code));
			type(a, R.id.et_mobile, "0901a");
			// A letter in the number gives the format error.
			assertEquals("手机号格式不正确", click(a, R.id.btn_obtail_code));
			type(a, R.id.et_mobile, "13800138000");
			assertEquals("该手机号已被其他账号绑定", click(a, R.id.btn_obtail_code));
			type(a, R.id.et_mobile, "09012345678");
			assertEquals("验证码已发送，请注意查收短信", click(a, R.id.btn_obtail_code));
			assertFalse(a.findViewById(R.id.btn_obtail_code).isEnabled());
			type(a, R.id.et_verify_code, Accounts.lastCode("09012345678"));
			// Switching to the first region keeps the typed code but changes the region, so saving
			// is refused.
			select(a, 0);
			assertEquals("验证码错误或已失效", click(a, R.id.btn_save));
			select(a, 4);
			// Back on the region the code was sent for, saving succeeds.
			assertEquals("修改成功", click(a, R.id.btn_save));
			assertEquals("09012345678", Accounts.user("1003").mobile);
			// The stored area code is the region id 5, not the dialing prefix.
			assertEquals("5", Accounts.user("1003").mobileAreaCode);
		} finally {
			Accounts.user("1003").mobile = "";
			Accounts.user("1003").mobileAreaCode = "";
		}
	}

	@Test
	public void messagesNeedLoginThenATapExpandsAndMarksReadOnTheServer() {
		// Kept as a controller so the message list can be reloaded by pausing and resuming.
		ActivityController<InfoCenterActivity> c = Robolectric.buildActivity(InfoCenterActivity.class).setup();
		InfoCenterActivity a = c.get();
		// With no one logged in, this screen also starts LoginActivity on its own.
		assertTrue(login(TestSupport.follow(a), "lisi", "lisi2015"));
		c.pause().resume();
		ListView lv = (ListView) a.findViewById(R.id.lv_info);
		// Waits until the list is visible and has a laid-out row, which happens once the server's
		// messages arrive.
		TestSupport.waitFor(() -> lv.getVisibility() == View.VISIBLE && lv.getChildCount() > 0);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getChildAt(0);
		assertEquals("欢迎加入，绑定邮箱后可用邮箱找回密码。", ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
		assertEquals(R.drawable.message_unread, icon(row));
		// A tap expands the row's content at once. The read icon only changes after the server
		// answers.
		row.performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_info_content).getVisibility());
		TestSupport.waitFor(() -> icon(row) == R.drawable.message_readed);
		// A new adapter after resume shows the list was loaded again, and its read icon shows the
		// server kept the read state.
		Object old = lv.getAdapter();
		c.pause().resume();
		TestSupport.waitFor(() -> lv.getAdapter() != old && lv.getChildCount() > 0);
		assertEquals(R.drawable.message_readed, icon(lv.getChildAt(0)));

		// A second user with no messages gets the 暂无数据 text instead of rows.
		assertTrue(login("wangwu", "wangwu88"));
		InfoCenterActivity none = Robolectric.buildActivity(InfoCenterActivity.class).setup().get();
		ListView empty = (ListView) none.findViewById(R.id.lv_info);
		TestSupport.waitFor(() -> empty.getAdapter() != null);
		assertTrue(TestSupport.screen(none.findViewById(android.R.id.content)).contains("\"暂无数据\""));
	}

	static int icon(View row) {
		// Compares the drawable resource the ImageView was given, read from Robolectric's shadow.
		return shadowOf(((ImageView) row.findViewById(R.id.iv_info_pic)).getDrawable()).getCreatedFromResId();
	}
}
