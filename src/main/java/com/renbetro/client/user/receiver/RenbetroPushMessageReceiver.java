/*
 * Receives push-service callbacks and links the push identity to the logged-in user. onBind stores
 * the push user id and channel id in RenbetroApplication's static fields, where LoginTask later
 * reads them to register the device with the server. On a successful bind it also tags the device
 * with the m_uid cookie value from the shared HTTP client, the same tag LoginTask sets after
 * login, so the tag is set whichever of the two finishes first. Tapping a notification opens
 * MainActivity2, and the remaining callbacks only log or do nothing.
 */
package com.renbetro.client.user.receiver;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.renbetro.client.user.activity.MainActivity2;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class RenbetroPushMessageReceiver extends FrontiaPushMessageReceiver {

	public RenbetroPushMessageReceiver() {
	}

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {

		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		// The ids below are saved before errorCode is checked, so even a failed bind overwrites
		// the values LoginTask will send.
		LogUtil.i(this, responseString);
		// 保存baidu userId
		RenbetroApplication.bUserId = userId;
		// 保存channelId
		RenbetroApplication.channelId = channelId;

		if (errorCode == 0) {// 绑定成功
			LogUtil.i(this, "绑定成功");
			List<Cookie> cookies = RenbetroApplication.mClient.getCookieStore()
					.getCookies();
			for (Cookie c : cookies) {
				LogUtil.i(this, c.getName());
				// Only a cookie named m_uid becomes a tag; with no such cookie, as before login,
				// no tag is set here.
				if (c.getName().equals("m_uid")) {
					List<String> list = new ArrayList<String>();
					list.add(c.getValue());
					PushManager.setTags(context, list);
				}
			}
		}

	}

	/**
	 * delete tag 回调
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
		LogUtil.i(this, "onDelTags  errorCode " + errorCode + " successTags "
				+ successTags + " failedTags " + failTags);
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
	}

	/**
	 * 透传消息
	 */
	@Override
	public void onMessage(Context context, String message, String customContentString) {
	}

	/**
	 * 通知点击回调
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		LogUtil.i(this, "推送自定义消息" + customContentString);
		Intent toMain = new Intent(context, MainActivity2.class);
		// The extra names InfoCenter as the target for MainActivity2, and NEW_TASK is needed
		// because the context is a receiver's, not an activity's.
		toMain.putExtra("toActivity", "InfoCenter");
		toMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(toMain);
	}

	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
		LogUtil.i(this, "onSetTags被调用" + " errorCode " + errorCode + " successTags"
				+ successTags + " failedTags " + failTags + " requestId "
				+ requestId);
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
	}

}
