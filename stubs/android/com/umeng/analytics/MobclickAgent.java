// Stand-in for Umeng analytics (the analytics service can't be had here).
// It records the page and event calls in memory and sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	private static final List<String> EVENTS = new ArrayList<String>();

	public static synchronized void onResume(Context context) {
		EVENTS.add("resume " + context.getClass().getSimpleName());
	}

	public static synchronized void onPause(Context context) {
		EVENTS.add("pause " + context.getClass().getSimpleName());
	}

	public static synchronized void onEvent(Context context, String eventId) {
		EVENTS.add(eventId);
	}

	public static synchronized void onEvent(Context context, String eventId, Map<String, String> map) {
		EVENTS.add(eventId + " " + map);
	}
}
