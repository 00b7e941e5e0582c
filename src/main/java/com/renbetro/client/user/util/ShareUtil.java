/*
 * Shares the current screen's 'url' extra as plain text through the system chooser, prefixed with
 * the app name.
 */
package com.renbetro.client.user.util;

import android.app.Activity;
import android.content.Intent;

import com.renbetro.client.user.R;

/**
 * 分享当前页面
 */
public class ShareUtil {

    private ShareUtil() {
    }

    /**
     * 把 activity 打开的页面（Intent 中的 "url"）以文字形式分享给其他应用
     */
    public static void share(Activity activity) {
        String url = activity.getIntent().getStringExtra("url");
        String title = activity.getResources().getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Without a url the text is just the app name; otherwise it is the app name, a space, then
        // the url.
        intent.putExtra(Intent.EXTRA_TEXT, url == null ? title : title + " " + url);
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_to)));
    }
}
