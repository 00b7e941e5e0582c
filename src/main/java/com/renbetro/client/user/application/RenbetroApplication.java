/*
 * Sets up process-wide state for the app: a shared Apache HTTP client, an HTML error fragment
 * sized to the screen density, and a table of server constants fetched once at startup. onCreate
 * logs the stored cookies, then posts a request with no parameters through VolleyUtil. On a
 * status-200 JSON reply it keeps the data object in mConstant, writes the order-status map and
 * several lists into SharedPreferences, clears app caches when the constant revision changes, and
 * only then sets isConstantReaday. Code reading these static fields sees null or false until that
 * callback succeeds.
 */
package com.renbetro.client.user.application;

import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.baidu.frontia.FrontiaApplication;
import com.renbetro.client.user.util.CacheManager;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.SPUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenbetroApplication extends FrontiaApplication {

	public static String bUserId;

	public static String channelId;

	/**
	 * 	多线程客户端管理
	 */
	public static DefaultHttpClient mClient = getThreadSafeClient();
	
	/**
	 * Holds the "data" object of the constants reply and stays null until the startup request
	 * returns status 200.
	 */
	public static JSONObject mConstant = null;
	
	/**
	 * 	错误页面数据
	 */
	public static String errorData;
	
	public static String orderGroupId = null;
	
	/**
	 * Set true only after every constant has been parsed and stored; any missing key throws before
	 * this assignment and leaves it false.
	 */
	public static boolean isConstantReaday = false;
	
	public static boolean isImageReaday = false;

	
	/**
	 * Builds a throwaway default client only to borrow its parameters and scheme registry, then
	 * builds a second client over a ThreadSafeClientConnManager with them, so the static mClient
	 * can pool connections across threads.
	 */
	public static DefaultHttpClient getThreadSafeClient() {

	    DefaultHttpClient client = new DefaultHttpClient();
	    ClientConnectionManager mgr = client.getConnectionManager();
	    HttpParams params = client.getParams();
	    client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
	            mgr.getSchemeRegistry()), params);
	    return client;

	}

	@Override
	public void onCreate() {
		super.onCreate();//这个要记得写
		
		// Converts 40dp to pixels for the error page's top margin; e.g. density 2.0 gives 40*2+0.5
		// = 80.5, and the float goes into the style as written, as "80.5px".
		final float scale = getResources().getDisplayMetrics().density;
		float offset = 40 * scale + 0.5f;
		// HTML shown in place of a page that failed to load; its reload link calls the showToast
		// method on the JavaScript bridge object named Android.
		errorData="<section style='display:block; margin-top:"+offset+"px' ><article class='info' style='height:3.2rem; margin:0 auto; width:7.4rem; display:block;'><span style='height:2.5rem; font:1.2rem/2rem Verdana,Geneva,sans-serif; color:#333;'>页面加载错误</span></article><article class='_btn' style='display:block; margin:1rem auto 4rem; height:4.2rem; margin:0 auto; width:7.4rem; text-align:center;'><a style='text-decoration:none; outline:none; height:1.5rem; text-align:center; color:#FFF; background:#64C8BC; display:inline-block; border-radius:3px; padding:0 0.5rem; min-width:4.8rem; font:0.65rem/1.5rem Verdana,Microsoft yahei,Geneva,sans-serif;' href='javascript:Android.showToast();'>重新加载</a></article></section>";

		// Only logs the cookies held by the shared client; nothing is sent or changed.
		List<Cookie> cookies = mClient.getCookieStore().getCookies();
		if (cookies.isEmpty()) {
			LogUtil.i(this, "cookie为空");
		} 
		for (Cookie c : cookies) {
			LogUtil.i(this, "cookie信息" + c.getName() + "：" + c.getValue());
		}    
		
		Map<String, String> params = new HashMap<String, String>();
		// Posts with an empty parameter map; network errors are ignored, so on that path the
		// constants stay unset and no flag is written.
		VolleyUtil.getInstance(this).sendStringRequestByPost("http://m.shop.example/service/getConst",
				params, new VolleyUtil.StringRequestCallback() {

					@Override
					public void onNetworkError(VolleyError volleyError) {
						
					}

					@Override
					public void onDataGetCorrect(String response) {
						LogUtil.i(this, "获取常量 response " + response);
						// A null or malformed body takes the else branch and records
						// ConstantsGetted=false; a well-formed reply with a non-200 status does
						// neither.
						if (response != null && JsonUtil.isLegalJson(response)) {
							try {
								JSONObject responseJson = new JSONObject(response);
								if (responseJson.getInt("status") == 200) {

									mConstant = responseJson.getJSONObject("data");
									
									// key and value are parallel arrays, so the i-th id maps to
									// the i-th name, e.g. key ["1","2"] with value ["A","B"]
									// stores 1→A and 2→B. Clearing first drops ids the server no
									// longer sends; if value is shorter, JSONException is thrown
									// before commit and nothing is written.
									JSONObject order = mConstant.getJSONObject("status").getJSONObject("order");
									JSONArray orderStatusId = order.getJSONArray("key");
									JSONArray orderStatusName = order.getJSONArray("value");
									SharedPreferences.Editor editor = getSharedPreferences("order", MODE_PRIVATE).edit();
									editor.clear();
									for (int i = 0; i < orderStatusId.length(); i++) {
										editor.putString(orderStatusId.getString(i), orderStatusName.getString(i));
									}
									editor.commit();
									
									JSONObject ticket = mConstant.getJSONObject("status").getJSONObject("ticket");
									// 将当前的数据缓存起来
									SPUtil.saveValue(RenbetroApplication.this, "ticket", ticket);

									JSONArray dayAvailable = mConstant.getJSONObject("status").getJSONArray("filter_date_type");
									SPUtil.saveValue(RenbetroApplication.this, "day_available", dayAvailable);
									
									JSONArray sortType = mConstant.getJSONObject("status").getJSONArray("sort_type");
									SPUtil.saveValue(RenbetroApplication.this, "sort_type", sortType);
									
									JSONArray nearbySortType = mConstant.getJSONObject("status").getJSONArray("nearby_sort_type");
									SPUtil.saveValue(RenbetroApplication.this, "nearby_sort_type", nearbySortType);
									
									JSONObject label = mConstant.getJSONObject("status").getJSONObject("sort_type_lable");
									JSONObject productType = label.getJSONObject("sort_type");
									SPUtil.saveValue(RenbetroApplication.this, "productType", productType);
									JSONObject orderProductType = label.getJSONObject("sort_type_order_list");
									SPUtil.saveValue(RenbetroApplication.this, "order_product_type", orderProductType);
									JSONObject voucherProductType = label.getJSONObject("sort_type_order_ticket");
									SPUtil.saveValue(RenbetroApplication.this, "voucher_product_type", voucherProductType);
									JSONObject nearbyProductType = label.getJSONObject("sort_type_order_nearby");
									SPUtil.saveValue(RenbetroApplication.this, "nearby_product_type", nearbyProductType);
									
									// The same filter_date_type array is stored a second time,
									// under day_available_type.
									JSONArray dayAvailableType = mConstant.getJSONObject("status").getJSONArray("filter_date_type");
									SPUtil.saveValue(RenbetroApplication.this, "day_available_type", dayAvailableType);
									
									
									// 这里检验常量的版本，如果常量的版本变化，则清除缓存
									long revision = mConstant.getLong("revision");
									SharedPreferences spRevision = getSharedPreferences("revision", MODE_PRIVATE);
									// -1 is the default when no revision was ever stored, so a
									// first run with any other revision also clears the cache; the
									// new revision is saved after the clear.
									if (spRevision.getLong("revision", -1) != revision) {
										CacheManager.cleanApplicationData(RenbetroApplication.this);
									}
									spRevision.edit().putLong("revision",
											revision).commit();

									isConstantReaday = true;
								}

							} catch (JSONException e) {
								// A missing or mistyped key ends up here: writes already made
								// stay, later ones are skipped, and isConstantReaday stays false.
								e.printStackTrace();
							}

						} else {
							LogUtil.i(this, "获取常量失败");
							SharedPreferences sp = getSharedPreferences("preferences", MODE_PRIVATE);
							sp.edit().putBoolean("ConstantsGetted", false)
									.commit();
						}
					}
				});
	}
}
