package com.renbetro.client.user.network;

import com.android.volley.Response;

/**
 * 服务器访问结果的接口 主要是监听请求的结果。里面的方法在主线程里面执行。
 */
public interface ResponseListener extends Response.Listener<String>,
		Response.ErrorListener {
}
