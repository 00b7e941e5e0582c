/*
 * Sends blocking form POST requests with Apache HttpClient and returns the body as a string, or
 * null on any failure. The overload without a client uses the application-wide client, so cookies
 * set at login travel with every request. The other overload lets a caller supply its own client
 * and CookieStore. Because execute blocks, calls must run off the main thread.
 */
package com.renbetro.client.user.util;

import android.content.Context;

import com.renbetro.client.user.application.RenbetroApplication;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 用 HttpClient 同步发送表单请求，须在子线程（如 AsyncTask.doInBackground）中调用。
 */
public class HttpUtil {

    private static HttpUtil httpUtil;

    private HttpUtil() {
    }

    /**
     * Synchronized so that two threads cannot both see null and create separate instances.
     */
    public static synchronized HttpUtil getInstance(Context context) {
        if (httpUtil == null) {
            httpUtil = new HttpUtil();
        }
        return httpUtil;
    }

    /**
     * 用全局共享的客户端（RenbetroApplication.mClient）发送，登录后的 cookie 会一并带上。
     */
    public String sendRequestByPost(String url, List<NameValuePair> params) {
        return sendRequestByPost(RenbetroApplication.mClient, url, params);
    }

    /**
     * 以 UTF-8 编码的表单 POST 到 url，用传入的客户端发送（服务器返回的 cookie 留在该客户端的
     * CookieStore 中）。返回 200 时的响应正文，其他状态码或任何异常都返回 null。
     */
    public String sendRequestByPost(DefaultHttpClient client, String url, List<NameValuePair> params) {
        try {
            HttpPost post = new HttpPost(url);
            // The form is encoded as UTF-8, so non-ASCII parameter values are percent-encoded from
            // their UTF-8 bytes.
            post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // The body is decoded as UTF-8 whatever charset the response declares. A 200
                // without an entity also returns null.
                return entity != null ? EntityUtils.toString(entity, HTTP.UTF_8) : null;
            }
            LogUtil.i(this, "请求失败 " + url + " 状态码 " + statusCode);
            // 读完响应体，连接才会还给连接池
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (Exception e) {
            // Catching Exception turns network errors, timeouts and decoding failures alike into a
            // null result for the caller.
            LogUtil.e(this, "请求异常 " + url + " " + e);
        }
        return null;
    }
}
