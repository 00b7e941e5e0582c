/*
 * Sends form-encoded POST requests through one Volley queue that every instance shares, and passes
 * both the success and the error callback of a single ResponseListener. The first request to be
 * constructed creates the queue, and sendRequest only enqueues. Each time Volley asks for headers,
 * every entry of the "userinfo" preferences is written into one Cookie header, so values saved
 * there at login go out with later requests.
 */
package com.renbetro.client.user.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 封装的一个简单的网络post请求
 */
public class CustomeStringRequest extends StringRequest {
	// 需要post的数据
	protected Map<String, String> params = null;
	// 请求队列，所有请求共用一个
	private static RequestQueue mQueue = null;
	private int cmd = 0;

	private Context mContext;

	public CustomeStringRequest(Context mContext, Map<String, String> params,
			String url, ResponseListener listener) {
		super(Method.POST, url, listener, listener);
		this.params = params;
		if (mContext == null) {
			// A context is required because getHeaders later reads preferences through it.
			throw new IllegalArgumentException("context not null");
		} else {
			this.mContext = mContext;
			if (mQueue == null) {
				// The shared queue is built from the application context, so it is not tied to the
				// first caller's context.
				mQueue = Volley.newRequestQueue(mContext.getApplicationContext());
			}
		}
	}

	public CustomeStringRequest(Context mContext, String url,
			ResponseListener listener) {
		// With no map, getParams returns null, so Volley sends no form body.
		this(mContext, null, url, listener);
	}

	/**
	 * 发送请求的方法
	 */
	public void sendRequest() {
		mQueue.add(this);
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		SharedPreferences sp = mContext.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		Map<String, String> cookie = (Map<String, String>) sp.getAll();

		Map<String, String> headers = super.getHeaders();
		// A fresh map is made when the parent gives none, so the put below always has a writable
		// map.
		if (headers == null || headers.equals(Collections.emptyMap())) {
			headers = new HashMap<String, String>();
		}
		// Example: entries m_uid=5 and source=android_renbetro become
		// "m_uid=5;source=android_renbetro;", in whatever order the map yields them.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : cookie.entrySet()) {
			sb.append(e.getKey());
			sb.append("=");
			sb.append(e.getValue());
			sb.append(";");
		}
		// Any Cookie header already present is replaced, not merged.
		if (headers.get("Cookie") != null) {
			headers.remove("Cookie");
		}
		headers.put("Cookie", sb.toString());
		return headers;
	}

}
