/*
 * Walks password recovery end to end. The login screen's link opens RecoverPwdActivity, and a code
 * is requested by mobile or by email. The code the stub server last issued is read back through
 * Accounts.lastCode, and checkAndSet submits it and sets the new password on SetPwdActivity. Each
 * recovery test proves the change by logging in with the old and new passwords. It then restores
 * the seeded password in finally, because the accounts are server state shared across tests.
 */
package com.renbetro.client.user.activity;

import static com.renbetro.client.user.activity.AccountJobsTest.click;
import static com.renbetro.client.user.activity.AccountJobsTest.login;
import static com.renbetro.client.user.activity.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.application.RenbetroApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Accounts;

/** Password recovery by mobile and by email, then a new password. */
@RunWith(RobolectricTestRunner.class)
public class RecoverPwdTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Uses AccountJobsTest's setup, so the seeded accounts the logins below rely on exist.
		AccountJobsTest.startServer();
	}

	/** The recovery screen as the login screen's "forgot password" opens it. */
	private static RecoverPwdActivity recoverScreen() {
		// The login screen is opened only once RenbetroApplication.mConstant is set.
		TestSupport.waitFor(() -> RenbetroApplication.mConstant != null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_recover_pwd).performClick();
		return TestSupport.follow(login);
	}

	/** Checks the code (RecoverPwdActivity closes), then sets the new password on SetPwdActivity. */
	private static void checkAndSet(RecoverPwdActivity a, String code, String pwd) {
		type(a, R.id.et_verify_code, code);
		assertEquals("验证成功", click(a, R.id.btn_save));
		assertTrue(a.isFinishing());
		SetPwdActivity set = TestSupport.follow(a);
		type(set, R.id.et_newpwd1, pwd);
		type(set, R.id.et_newpwd2, pwd);
		assertEquals("密码重置成功", click(set, R.id.btn_ok));
		assertTrue(set.isFinishing());
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void byMobileTheCheckedCodeLetsANewPasswordBeSet() {
		try {
			RecoverPwdActivity a = recoverScreen();
			assertEquals(View.VISIBLE, shown(a, R.id.container_content_mobile1));
			assertEquals(View.GONE, shown(a, R.id.container_content_email));
			// Region row 1 gives the +852 code, which goes with the 8-digit number below.
			AccountJobsTest.select(a, 1);
			assertEquals("+852", AccountJobsTest.text(a, R.id.et_region_code));
			type(a, R.id.et_mobile, "91234567");
			assertEquals("验证码已发送", click(a, R.id.btn_obtail_code));
			// After a send, the button stays disabled until a tab switch or the countdown gives it
			// back.
			assertFalse(a.findViewById(R.id.btn_obtail_code).isEnabled());
			String code = Accounts.lastCode("91234567");
			// A wrong code (the real one with a digit appended) is rejected, and the screen stays
			// open so the right code can be entered.
			type(a, R.id.et_verify_code, code + "1");
			assertEquals("验证码错误或已失效", click(a, R.id.btn_save));
			checkAndSet(a, code, "lisiNew1");
			assertFalse(login("lisi", "lisi2015"));
			assertTrue(login("lisi", "lisiNew1"));
		} finally {
			// Runs even when an assertion fails, so other tests that log in with the seeded
			// password keep working.
			Accounts.user("1002").password = "lisi2015";
		}
	}

	@Test
	public void byEmailTheTabSwitchesTheFieldsAndTheCodeSetsTheNewPassword() {
		try {
			RecoverPwdActivity a = recoverScreen();
			a.findViewById(R.id.tv_email_recover).performClick();
			assertEquals(View.VISIBLE, shown(a, R.id.container_content_email));
			assertEquals(View.GONE, shown(a, R.id.container_content_mobile1));
			assertEquals(View.GONE, shown(a, R.id.container_content_mobile2));
			type(a, R.id.et_email, "nobody@mail.example");
			// An unregistered email gets its own message and no code.
			assertEquals("该邮箱未注册", click(a, R.id.btn_obtail_code));
			type(a, R.id.et_email, "wangwu@mail.example");
			assertEquals("验证码已发送", click(a, R.id.btn_obtail_code));
			// switching tabs clears the code field and gives the button back at once
			a.findViewById(R.id.tv_mobile_recover).performClick();
			assertTrue(a.findViewById(R.id.btn_obtail_code).isEnabled());
			assertEquals(View.VISIBLE, shown(a, R.id.container_content_mobile2));
			// The test goes back to the email tab before checking, because the code was issued for
			// the email address.
			a.findViewById(R.id.tv_email_recover).performClick();
			checkAndSet(a, Accounts.lastCode("wangwu@mail.example"), "wangwuNew");
			assertFalse(login("wangwu", "wangwu88"));
			assertTrue(login("wangwu", "wangwuNew"));
		} finally {
			Accounts.user("1003").password = "wangwu88";
		}
	}

	@Test
	public void setPasswordChecksTheFormAndTheServerWantsACheckedMobileFirst() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SetPwdActivity.class)
				.putExtra("isMobile", true).putExtra("mobile", "91234567");
		SetPwdActivity a = Robolectric.buildActivity(SetPwdActivity.class, i).setup().get();
		// Each case gives two field values and the expected message: empty, five characters (below
		// the 6 to 16 range), mismatched, and a valid pair that the server refuses because no
		// mobile was checked in this session.
		String[][] cases = {{"", "", "密码不能为空"}, {"12345", "12345", "密码长度应为6-16位"},
				{"abcdef", "abcdeg", "两次输入的密码不一致"}, {"hacked1", "hacked1", "请先验证手机号"}};
		for (String[] c : cases) {
			type(a, R.id.et_newpwd1, c[0]);
			type(a, R.id.et_newpwd2, c[1]);
			assertEquals(c[2], click(a, R.id.btn_ok));
		}
		// None of the attempts may have changed the stored password.
		assertEquals("lisi2015", Accounts.user("1002").password);
	}
}
