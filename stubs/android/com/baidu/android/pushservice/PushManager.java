// Stand-in for Baidu's push service client (the push service can't be had here).
// It keeps the device's tags in memory and answers through the app's push receiver, as the
// service does, with a broadcast to this package.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PushManager {

	private static final Set<String> TAGS = new LinkedHashSet<String>();

	/** Binds this device to the push service; the service answers with its user and channel ids. */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent("com.baidu.android.pushservice.action.RECEIVE");
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		intent.putExtra("app_id", apiKey);
		intent.putExtra("user_id", UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString());
		intent.putExtra("channel_id", Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits())));
		context.sendBroadcast(intent);
	}

	public static void setTags(Context context, List<String> tags) {
		synchronized (TAGS) {
			TAGS.addAll(tags);
		}
		Intent intent = new Intent("com.baidu.android.pushservice.action.RECEIVE");
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_set_tags");
		intent.putStringArrayListExtra("tags", new ArrayList<String>(tags));
		context.sendBroadcast(intent);
	}

	/** The tags this device carries, as the push service would list them. */
	public static List<String> listTags(Context context) {
		// Returns the tags straight from memory; Baidu's listTags returns nothing and reports the
		// tags through the receiver's onListTags.
		synchronized (TAGS) {
			return new ArrayList<String>(TAGS);
		}
	}
}
