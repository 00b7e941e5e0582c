/*
 * Drives the app from its launcher entry, the way a person would start it. The StubServer is
 * started before the application. The launcher activity named in the manifest is then built and
 * shown, and the main looper runs so delayed work can happen. The activity it started next is
 * built and printed as well, each screen as a text tree from TestSupport.screen.
 */
package com.renbetro.client.user;

import android.app.Activity;
import android.content.Intent;

import com.renbetro.client.user.application.RenbetroApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the stand-in server, builds the manifest's launcher activity
 * in Robolectric, lets it settle, follows it to the main screen and prints what each screen shows.
 * Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

	/** Before the application starts, so its constants request is answered. */
	@BeforeClass
	public static void startServer() {
		TestSupport.server();
	}

	@Test
	public void start() throws Exception {
		// The launcher is looked up in the manifest rather than named, so these steps follow
		// whatever activity is declared as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs create, start, resume and visible, so the first screen is laid out before
		// it is printed.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("=== " + launcher.getSimpleName() + " ===");
		System.out.println(TestSupport.screen(activity.getWindow().getDecorView()));
		// Looper time lets the launcher's delayed start of the next screen run. TestSupport.follow
		// fails if nothing was started.
		TestSupport.settle(4000);
		Activity main = TestSupport.follow(activity);
		TestSupport.settle(3000);
		System.out.println("=== " + main.getClass().getSimpleName() + " ===");
		System.out.println(TestSupport.screen(main.getWindow().getDecorView()));
		// Shows whether the application's constants were received from the StubServer.
		System.out.println("constants ready: " + RenbetroApplication.isConstantReaday);
	}
}
