/*
 * Reports two custom analytics events through MobclickAgent, one when a page starts loading and
 * one when it finishes. Each event carries the url as its only attribute.
 */
package com.renbetro.client.user.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟统计的自定义事件：记录 WebView 中打开的页面
 */
public class UMAnalyticsUtil {

    /**
     * 开始加载页面
     */
    private static final String EVENT_PAGE_START = "page_start";

    /**
     * 页面加载完成
     */
    private static final String EVENT_PAGE_FINISHED = "page_finished";

    private UMAnalyticsUtil() {
    }

    /**
     * 开始加载 url 时统计一次
     */
    public static void CustomerEvent(Context context, String url) {
        MobclickAgent.onEvent(context, EVENT_PAGE_START, urlMap(url));
    }

    /**
     * url 加载完成时统计一次
     */
    public static void CustomerEventSuccess(Context context, String url) {
        MobclickAgent.onEvent(context, EVENT_PAGE_FINISHED, urlMap(url));
    }

    /**
     * Builds a one-entry attribute map keyed 'url'. HashMap accepts null, so a null url is passed
     * through as the value.
     */
    private static Map<String, String> urlMap(String url) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        return map;
    }
}
