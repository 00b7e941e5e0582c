/*
 * Helpers shared by the Robolectric tests and AppMain. They start the StubServer, pump the main
 * looper while waiting for answers from other threads, and make one request path fail for a while.
 * They also build the activity that another one started and turn a view tree into readable text.
 * All waits run on the test thread and poll against real time, because network answers arrive on
 * other threads and are posted back to the main looper.
 */
package com.renbetro.client.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Shared waits and lookups for the tests and the start command; the stand-in server starts once per JVM. */
public final class TestSupport {

	private TestSupport() {
	}

	public static StubServer server() {
		return StubServer.startOnce();
	}

	/** Runs the main looper until the condition holds (Volley and AsyncTask answer on other threads). */
	public static void waitFor(BooleanSupplier condition) {
		// A condition still false after 15 seconds of real time fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 15000;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			// idle() runs only messages already due; settle is the helper that moves the clock
			// forward for delayed work.
			looper.idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The short sleep gives other threads time to answer and post back before the next
				// poll.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets pending work and delayed messages run for the given time. */
	public static void settle(long millis) {
		// Unlike waitFor, this has no condition and always takes the full time.
		long end = System.currentTimeMillis() + millis;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (System.currentTimeMillis() < end) {
			// Each round takes at least 20 ms of real time but advances the looper clock 50 ms, so
			// looper time can run up to about 2.5 times ahead. For 4000 ms that is at most about
			// 10 seconds of looper time.
			looper.idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the action while requests to the path fail, and returns once a failure has been answered. */
	public static void offline(String path, Runnable action) {
		AtomicInteger failed = new AtomicInteger();
		// StubServer.OFFLINE maps the path to the counter waited on below. The entry exists only
		// while this method runs.
		StubServer.OFFLINE.put(path, failed);
		try {
			action.run();
			// Waits until at least one failed request has been counted, then gives the app half a
			// second to handle the error.
			waitFor(() -> failed.get() > 0);
			settle(500);
		} finally {
			// Removing the entry in finally restores the path even when the action or the wait
			// throws, so later tests see it working.
			StubServer.OFFLINE.remove(path);
		}
	}

	/** Builds and shows the activity that the given activity started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		// Takes an intent off the shadow's record of started activities, so a second call does not
		// see it again.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("nothing was started from " + from.getClass().getSimpleName());
		}
		try {
			// The class comes from the intent, so the returned type is whatever was started. A
			// caller's T that does not match fails at the caller's assignment.
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, next);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The visible texts of a view tree, one per line, as a person reads the screen. */
	public static String screen(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, "", out);
		return out.toString();
	}

	private static void describe(View view, String indent, StringBuilder out) {
		// Invisible and gone views are skipped together with all their children, so the text
		// matches what is on screen.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		if (view.getId() != View.NO_ID) {
			// Ids without a resource entry name make the lookup throw; those views simply get no
			// id label.
			try {
				id = "#" + view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				id = "";
			}
		}
		String line = view.getClass().getSimpleName() + id;
		// Empty texts are left out, so blank fields add no quotes.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof WebView) {
			// A WebView shows no text, so its last loaded URL is printed for it.
			line += " url=" + shadowOf((WebView) view).getLastLoadedUrl();
		}
		out.append(indent).append(line).append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Each level adds two spaces of indent, so the output reads as a tree.
				describe(group.getChildAt(i), indent + "  ", out);
			}
		}
	}
}
