/*
 * Closes from the back icon unless at least three in-page navigations are recorded, in which case
 * it steps back one page.
 */
package com.renbetro.client.user.activity;

/**
 * 重写了onBack()：历史记录少于3条时直接关闭页面
 */
public class WebViewPayActivity extends WebViewActivity {

    @Override
    protected void onBack() {
        if (mUrlStack.empty()) {
            finish();
        } else if (mUrlStack.size() >= 3) {
            mUrlStack.pop();
            mWv.goBack();
        } else {
            finish();
        }
    }

}
