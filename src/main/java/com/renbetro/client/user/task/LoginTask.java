/*
 * Logs in on a background thread by posting form pairs to a login URL through the application's
 * shared HTTP client, with a progress dialog shown around the call. On status 200 the client's
 * cookies are copied into the "cookie" and "userinfo" preferences, the device is tagged for push
 * with m_uid, and SendTagTask posts that id with the stored push ids. The screen then either opens
 * MainActivity2 or finishes. Any other status wipes stored and WebView cookies and shows the
 * server's message.
 */
package com.renbetro.client.user.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.MainActivity2;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.util.DialogUtil;
import com.renbetro.client.user.util.HttpUtil;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录请求
 */
public class LoginTask extends AsyncTask<List<NameValuePair>, Void, String> {
	private Context mContext;
	private DefaultHttpClient mClient;
	private DialogUtil mDialog;
	private String mLoginUrl = "https://m.shop.example/passport/doLoginForApp";
	private boolean isFromRegister = false;

	/**
	 * Uses the default login URL, and on success finishes the calling activity.
	 */
	public LoginTask(Context context) {
		mContext = context;
		this.mClient = RenbetroApplication.mClient;
		mDialog = DialogUtil.getInstance(mContext, R.string.is_logining);
	}

	/**
	 * Same as the first constructor, but posts to the given URL.
	 */
	public LoginTask(Context context, String loginUrl) {// 第一次登录后 跳转登录 url
		mContext = context;
		this.mClient = RenbetroApplication.mClient;
		mDialog = DialogUtil.getInstance(mContext, R.string.is_logining);
		this.mLoginUrl = loginUrl;
	}

	/**
	 * When isFromRegister is true, success opens MainActivity2 instead of finishing the caller.
	 */
	public LoginTask(Context context, boolean isFromRegister) {
		mContext = context;
		this.mClient = RenbetroApplication.mClient;
		mDialog = DialogUtil.getInstance(mContext, R.string.is_logining);
		this.isFromRegister = isFromRegister;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mDialog.showDialog();
	}

	@Override
	protected String doInBackground(List<NameValuePair>... params) {
		// The shared client is read again at run time, and onPostExecute reads the cookies from
		// this same client; execute must be given one list of pairs.
		mClient = RenbetroApplication.mClient;
		String result = HttpUtil.getInstance(mContext).sendRequestByPost(
				mClient, mLoginUrl, params[0]);
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject responseJson;
		mDialog.dismissDialog();
		try {
			LogUtil.i(this, "登录结果 " + result);
			// A null or non-JSON reply shows the generic failure toast; JSON without a status
			// field throws and is only printed.
			if (result != null && JsonUtil.isLegalJson(result)) {
				responseJson = new JSONObject(result);
				SharedPreferences spCookie = mContext.getSharedPreferences("cookie",
						Context.MODE_PRIVATE);
				SharedPreferences spUserInfo = mContext.getSharedPreferences(
						"userinfo", Context.MODE_PRIVATE);
				int status = responseJson.getInt("status");
				if (status == 200) {
					String domain = "";
					SharedPreferences.Editor cookieEditor = spCookie.edit();
					SharedPreferences.Editor userInfoEditor = spUserInfo.edit();
					List<Cookie> cookies = mClient.getCookieStore().getCookies();
					for (Cookie c : cookies) {
						// "cookie" keeps each cookie as "name=value;domain=d" while "userinfo"
						// keeps the bare value, which CustomeStringRequest sends as its Cookie
						// header; m_uid=5 on domain d stores "m_uid=5;domain=d" and "5".
						cookieEditor.putString(c.getName(), c.getName() + "="
								+ c.getValue() + ";domain=" + c.getDomain());
						userInfoEditor.putString(c.getName(), c.getValue());
						// domain ends up as the last cookie's domain; with no cookies it stays
						// empty and the default domain is used.
						domain = c.getDomain();
					}
					// date1 records the login time in milliseconds.
					cookieEditor.putString("date1", System.currentTimeMillis() + "");
					domain = "".equals(domain) ? "shop.example" : domain;
					cookieEditor.putString("source",
							"source=android_renbetro;domain=" + domain);
					userInfoEditor.putString("source", "android_renbetro");

					// Committed before m_uid is read back below, so the value just saved is found;
					// without an m_uid cookie "0" is used.
					cookieEditor.commit();
					userInfoEditor.commit();
					Toast.makeText(mContext, R.string.login_success,
							Toast.LENGTH_SHORT).show();

					// 绑定百度push服务
					String m_uid = URLDecoder.decode(
							spUserInfo.getString("m_uid", "0"), "UTF8");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					NameValuePair user_id = new BasicNameValuePair("user_id",
							m_uid);
					// bUserId and channelId hold whatever the push receiver's onBind last stored.
					NameValuePair bUserId = new BasicNameValuePair(
							"b_user_id", RenbetroApplication.bUserId);
					NameValuePair channelId = new BasicNameValuePair(
							"channel_id", RenbetroApplication.channelId);
					NameValuePair source = new BasicNameValuePair("source", "1");
					NameValuePair login_status = new BasicNameValuePair(
							"login_status", "1");
					params.add(user_id);
					params.add(bUserId);
					params.add(channelId);
					params.add(source);
					params.add(login_status);
					List<String> list = new ArrayList<String>();
					list.add(m_uid);
					PushManager.setTags(mContext, list);
					SendTagTask sendTagTask = new SendTagTask();
					sendTagTask.execute(params);

					// In the other branch mContext must be an Activity, since it is cast in order
					// to finish it.
					if (isFromRegister) {
						Intent toMain = new Intent(mContext,
								MainActivity2.class);
						toMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(toMain);
					} else {
						((Activity) mContext).finish();
					}
				} else {
					// Failure clears both preference files, the shared client's cookies and the
					// WebView cookies, so no earlier session survives; createInstance has to run
					// before getInstance.
					spCookie.edit().clear().commit();
					spUserInfo.edit().clear().commit();
					RenbetroApplication.mClient.getCookieStore().clear();
					CookieSyncManager.createInstance(mContext);
					CookieSyncManager.getInstance().startSync();
					CookieManager.getInstance().removeSessionCookie();
					CookieManager.getInstance().removeAllCookie();
					CookieSyncManager.getInstance().sync();
					CookieSyncManager.getInstance().stopSync();
					// The info text is URL-decoded as UTF-8 before it is shown.
					String info = responseJson.getString("info");
					Toast.makeText(mContext,
							URLDecoder.decode(info, "UTF8"), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(mContext, R.string.login_failed,
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	// 绑定二级用户信息
	private class SendTagTask extends AsyncTask<List<NameValuePair>, Void, String> {
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			// Uses the HttpUtil overload without a client argument; the outcome is only logged,
			// and status 200 counts as success.
			String result = HttpUtil.getInstance(mContext).sendRequestByPost(
					"http://www.shop.example/svc_mobile/appInsertBaiduUser",
					params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			LogUtil.i(this, "设置tag result" + result);
			try {
				if (result != null && JsonUtil.isLegalJson(result)) {
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.getInt("status") == 200) {
						LogUtil.i(this, "设置tag成功");
					} else {
						LogUtil.i(this, "设置tag失败");
					}
				} else {
					LogUtil.i(this, "设置tag失败");
				}

			} catch (JSONException e) {
				LogUtil.i(this, "设置tag失败");
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
