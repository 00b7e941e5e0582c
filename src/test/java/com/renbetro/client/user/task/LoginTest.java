/*
 * Robolectric tests that log in through the login screen and through QuickLoginTask against the
 * stubserver accounts module, then check the session left behind. Each test opens LoginActivity
 * and sends the push service's bind broadcast itself. It then waits until the app has stored the
 * push user id, so the login that follows can report that binding. assertLoggedIn checks that the
 * screen closed, that the userinfo and cookie preferences hold the session, that the uid became a
 * push tag and that the server recorded the binding.
 */
package com.renbetro.client.user.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.baidu.android.pushservice.PushManager;
import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.activity.LoginActivity;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.util.LoginUtil;

import java.net.URLDecoder;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private LoginActivity screen;

	/**
	 * Runs before and after every test, so a cookie from one login can never make the next test
	 * start logged in.
	 */
	@Before
	@After
	public void noSession() {
		TestSupport.server();
		RenbetroApplication.mClient.getCookieStore().clear();
	}

	/** Opens the login screen after the push service bound the device with the given id. */
	private void open(String pushId) {
		screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The channel id is "ch-" plus the push id, which assertLoggedIn later expects the server
		// to have stored.
		screen.sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(screen.getPackageName())
				.putExtra("method", "method_bind").putExtra("user_id", pushId).putExtra("channel_id", "ch-" + pushId));
		// The broadcast is not handled at once, so wait until the app has taken the push id before
		// anything logs in.
		TestSupport.waitFor(() -> pushId.equals(RenbetroApplication.bUserId));
	}

	private void type(String account, String password) {
		((EditText) screen.findViewById(R.id.et_account)).setText(account);
		((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
	}

	private SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE.
		return screen.getSharedPreferences(name, 0);
	}

	/** The session of a finished login: saved cookies, push tag and the binding the server recorded. */
	private void assertLoggedIn(String userId, String pushId, String domain) throws Exception {
		// A successful login finishes the activity, so waiting on that also means the reply was
		// handled before the preferences are read.
		TestSupport.waitFor(() -> screen.isFinishing());
		String uid = prefs("userinfo").getString("m_uid", "");
		assertTrue(LoginUtil.getInstance(screen).isLogin());
		// The cookie preferences keep the whole cookie, for zhangsan
		// "m_uid=<uid>;domain=m.shop.example".
		assertEquals("m_uid=" + uid + ";domain=" + domain, prefs("cookie").getString("m_uid", ""));
		assertEquals(Accounts.user(userId).nickname, URLDecoder.decode(prefs("userinfo").getString("m_nickname", ""), "UTF8"));
		assertTrue(PushManager.listTags(screen).contains(URLDecoder.decode(uid, "UTF8")));
		// The binding reaches the server in a separate request, so it is polled rather than
		// asserted at once.
		TestSupport.waitFor(() -> pushId.equals(Accounts.user(userId).bUserId));
		assertEquals("ch-" + pushId, Accounts.user(userId).channelId);
	}

	@Test
	public void loginScreenLogsInASeededAccountAndCloses() throws Exception {
		open("push-zs");
		type("zhangsan", "123456");
		assertLoggedIn("1001", "push-zs", "m.shop.example");
	}

	@Test
	public void refusedLoginsShowWhyAndAWrongPasswordClearsTheSavedSession() {
		open("push-none");
		type("", "123456");
		// The server answers empty fields with a different message, so these toasts come from the
		// app's own checks.
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
		type("wangwu", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		// Plants an old session in both preferences so the test can see the refused login wipe it.
		prefs("userinfo").edit().putString("m_uid", "old").commit();
		prefs("cookie").edit().putString("m_uid", "m_uid=old;domain=m.shop.example").commit();
		// wangwu must exist on the server, because an unknown account gets the not-found message
		// and only a wrong password gives the text asserted below.
		type("wangwu", "wrong-pwd");
		TestSupport.waitFor(() -> prefs("userinfo").getAll().isEmpty());

		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs("cookie").getAll().isEmpty());
		assertFalse(LoginUtil.getInstance(screen).isLogin());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void quickLoginDoesTheSameAgainstItsOwnServer() throws Exception {
		open("push-ls");
		new QuickLoginTask(screen).execute(Arrays.asList(new BasicNameValuePair("username", "lisi"),
				new BasicNameValuePair("password", "lisi2015")));
		assertLoggedIn("1002", "push-ls", "m.travelapp.example");
	}
}
