/*
 * Hosts the home page in a pull-to-refresh WebView: a pull-down reloads the page, and every
 * finished load ends the spinner. Cookies are synced before the first load and again at the start
 * of every page, and each page start is logged as an analytics event carrying its URL. Only the
 * home URL itself loads in this view. Product-list links for two type ids open native screens, and
 * every other link opens in a separate web view activity.
 */
package com.renbetro.client.user.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.FlightHotelProductActivity;
import com.renbetro.client.user.activity.TuanProductActivity;
import com.renbetro.client.user.activity.WebViewActivity;
import com.renbetro.client.user.util.LoginUtil;
import com.renbetro.client.user.util.UMAnalyticsUtil;

/**
 * 首页
 */
public class MainFragment extends BaseFragment {

    private PullToRefreshWebView mPtrWv;
    private WebView mWv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.ptr_webview, container, false);
        mPtrWv = (PullToRefreshWebView) view.findViewById(R.id.ptr_wv_main);
        mPtrWv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPtrWv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<WebView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<WebView> webViewPullToRefreshBase) {
                // mWv is assigned just after this listener is set, before any pull can happen.
                mWv.reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<WebView> webViewPullToRefreshBase) {

            }
        });
        mWv = mPtrWv.getRefreshableView();
        // 当加载的网页需要重新判定屏幕尺寸时（为了让video可以正常显示等），必须要设置WebSettings
        WebSettings settings = mWv.getSettings();
        // JavaScript and a wide viewport let the page's own viewport settings decide how it fits
        // the screen.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        mWv.setWebViewClient(new WebViewClient() {

            /**
             * 在这个方法中截获Url实现跳转
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Only an exact match on the home URL stays here; returning false lets the WebView
                // load it itself.
                if(url.equals("http://m.travelapp.example?hidenav=1&version=2")) {
                    return false;
                } else if(url.contains("/product/productList?type_id=3&version=2")) {

                    Intent toFlightHotel = new Intent(mActivity, FlightHotelProductActivity.class);
                    startActivity(toFlightHotel);

                } else if(url.contains("/product/productList?type_id=14&version=2")){
                    Intent toTuan = new Intent(mActivity, TuanProductActivity.class);
                    startActivity(toTuan);
                } else {
                    Intent toWebView = new Intent(mActivity, WebViewActivity.class);
                    toWebView.putExtra("url", url);
                    startActivity(toWebView);
                }

                // Returning true marks every other URL as handled, so this view stays on its
                // current page.
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                // 同步一次cookie
                LoginUtil.getInstance(mActivity).syncCookies();
                // Every page start, including redirects and reloads, is logged as an event keyed
                // by its URL.
                UMAnalyticsUtil.CustomerEvent(mActivity, url);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Loads not started by a pull are not refreshing, so this step is skipped for
                // them.
                if(mPtrWv.isRefreshing()) {
                    mPtrWv.onRefreshComplete();
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

            }
        });
        // The sync runs before the first load, because onPageStarted fires only once that load
        // begins.
        LoginUtil.getInstance(mActivity).syncCookies();
        mWv.loadUrl("http://m.travelapp.example?hidenav=1&version=2");
        return view;
    }
}
