/*
 * Reports login state from stored user info and copies stored login cookies into the WebView
 * CookieManager. The cookie preferences hold 'name=value;domain=...' strings. syncCookies parses
 * each entry's domain and sets the full string for that domain, then sets only the name=value part
 * for each WEB_HOSTS entry. Both methods read preferences written elsewhere, so they reflect the
 * last login or its clearing.
 */
package com.renbetro.client.user.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Map;

/**
 * 登录状态。登录成功后 LoginTask/QuickLoginTask 把服务器返回的 cookie 保存在两个文件里：
 * "cookie"：cookie 名 -> "名=值;domain=域名"（另有 "date1" 登录时间，"source"）；
 * "userinfo"：cookie 名 -> 值，其中 "m_uid" 是用户 id。登录失败时两者都被清空。
 */
public class LoginUtil {

    /**
     * App 内 WebView 打开的页面所在的商城域名。保存的 cookie 是整个商城的（VolleyUtil 向每个域名都发送），
     * 登录接口却不带 Domain，所以也为这些域名各设一份
     */
    private static final String[] WEB_HOSTS = {"m.travelapp.example", "m.travel-shop.example",
            "m.tripmall.example", "m.tripshop.example"};

    private static LoginUtil loginUtil;

    private Context mContext;

    private LoginUtil(Context context) {
        mContext = context;
    }

    public static LoginUtil getInstance(Context context) {
        // A cached instance is reused only for the very same Context object; any other Context
        // replaces it.
        if (loginUtil == null || loginUtil.mContext != context) {
            loginUtil = new LoginUtil(context);
        }
        return loginUtil;
    }

    /**
     * 保存有用户 id（m_uid）即为已登录
     */
    public boolean isLogin() {
        SharedPreferences sp = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // Only m_uid is checked, and an empty or missing value means logged out.
        return !TextUtils.isEmpty(sp.getString("m_uid", ""));
    }

    /**
     * 把保存的 cookie 同步到 WebView 的 CookieManager，每条按自身的 domain 设置，并（只取 名=值）设到 WEB_HOSTS。
     */
    public void syncCookies() {
        // createInstance has to come before CookieSyncManager.getInstance. The sync at the end
        // pushes the in-memory cookies to storage.
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        SharedPreferences sp = mContext.getSharedPreferences("cookie", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            String cookie = String.valueOf(e.getValue());
            String domain = getDomain(cookie);
            // 没有 domain 的（如 "date1" 登录时间）不是 cookie
            if (domain == null) {
                continue;
            }
            cookieManager.setCookie("http://" + domain, cookie);
            for (String host : WEB_HOSTS) {
                // split(";")[0] keeps only name=value, so 'sid=abc;domain=.x.com' becomes
                // 'sid=abc' and each host receives it as a host-only cookie.
                cookieManager.setCookie("http://" + host, cookie.split(";")[0]);
            }
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 从 "名=值;domain=域名" 中取出域名（去掉开头的点）
     */
    private String getDomain(String cookie) {
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("domain=")) {
                String domain = part.substring("domain=".length());
                if (domain.startsWith(".")) {
                    domain = domain.substring(1);
                }
                // 'domain=' with nothing after it counts as no domain, so syncCookies skips that
                // entry.
                return TextUtils.isEmpty(domain) ? null : domain;
            }
        }
        return null;
    }
}
