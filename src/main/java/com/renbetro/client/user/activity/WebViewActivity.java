/*
 * Shows a web page in a WebView with JavaScript on, taking the start address from the "url" extra
 * or falling back to the site root. Certain links are routed to native screens instead of being
 * loaded. Links loaded normally are pushed onto mUrlStack, which the back icon and back key pop in
 * step with WebView.goBack, finishing once the stack is empty. Login cookies are synced before the
 * first load and at each page start, and a wait dialog covers each page load. onBack is the hook
 * subclasses override to change the back icon's behaviour.
 */
package com.renbetro.client.user.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbetro.client.user.R;
import com.renbetro.client.user.util.GoogleMapUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.LoginUtil;
import com.renbetro.client.user.util.MyPhoneUtil;
import com.renbetro.client.user.util.ShareUtil;
import com.renbetro.client.user.util.UMAnalyticsUtil;

import java.util.Stack;

/**
 * 显示网页.
 */
public class WebViewActivity extends BaseActivity {
	protected WebView mWv;
	// WebView 返回页面时，历史记录栈
	protected Stack<String> mUrlStack = new Stack<String>();
	protected String mUrl = "";

	/**
	 * Returns true when the package manager finds the maps app, and false on
	 * NameNotFoundException.
	 */
	private boolean isGoogleMapInstalled() {
		// 检测是否安装谷歌地图客户端
		try {
			mActivity.getPackageManager()
					.getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_webview);

		mWv = (WebView) findViewById(R.id.wv_main);

		mAbLeft.setImageResource(R.drawable.ab_back);
		mAbRight.setImageResource(R.drawable.phone);
		WebSettings settings = mWv.getSettings();
		settings.setJavaScriptEnabled(true); // 支持JavaScript

		// 同步登录用户的 Cookie 到 WebView 中
		LoginUtil.getInstance(mActivity).syncCookies();

		mWv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.i(this, "访问的url " + url);
				// Map links are lower-cased and handed to the maps app, or the user is offered a
				// download when the app is absent.
				if ((url != null) && (url.toLowerCase().contains("/map/index"))) {
					String mapUrl = url.toLowerCase();
					if (GoogleMapUtil.isGoogleMapInstalled(mActivity)) {
						GoogleMapUtil.toGoogleMap(mActivity, mapUrl);
					} else {
						GoogleMapUtil.showDownloadDialog(mActivity);
					}
				} else if ((url != null) && (url.startsWith("tel:"))) { // 判断以tel开头的url，点击即拨号。
					String phone = url.replace("tel:", "tel://").replace(" ", "");
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
					mActivity.startActivity(intent);
				} else if ("http://m.travel-shop.example/".equals(url)) {
					// The site root returns to the main screen instead: CLEAR_TOP removes
					// activities stacked above an existing main screen, and this page closes.
					Intent toMain = new Intent(mActivity, MainActivity2.class);
					toMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(toMain);
					WebViewActivity.this.finish();
				} else if (url != null && url.contains("corder/add") && !LoginUtil.getInstance(mActivity).isLogin()) {
					// Placing an order while logged out asks first. Confirming opens LoginActivity
					// with "isFihishNow" set, and in either case the link itself is not loaded.
					// Unlike the checks below, this substring match is case-sensitive.
					AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
							.setTitle(R.string.prompt)
							.setMessage(R.string.not_login_prompt)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 保存当前 WebView 的状态
									Intent toLogin = new Intent(mActivity, LoginActivity.class);
									Bundle webViewState = new Bundle();
									view.saveState(webViewState);
									toLogin.putExtra("isFihishNow",true);
									startActivity(toLogin);
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.show();
				} else if (url != null && url.toLowerCase().contains("pay/topay")) {
					// 去支付时，跳到支付页面
					Intent toPay = new Intent(mActivity, PayMethodActivity.class);
					toPay.putExtra("url", url);
					mActivity.startActivity(toPay);
				} else if (url != null && url.toLowerCase().contains("member/orderlist")) {
					// 去订单列表页面
					Intent toOrderList = new Intent(mActivity, MyOrderListActivity.class);
					toOrderList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					toOrderList.putExtra("fromWeb", true); // 标识从WebView来的订单列表
					mActivity.startActivity(toOrderList);
				} else {
					// Only links that fall through to here are recorded. The initial loadUrl is
					// never pushed, so on the first page the stack is empty and back closes the
					// activity. super returns false, letting the WebView load the link itself.
					mUrlStack.push(url);
					return super.shouldOverrideUrlLoading(view, url);
				}
				// Every handled branch returns true, so the WebView does not load that link.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each page start re-syncs cookies, logs an analytics event for the url and shows
				// the wait dialog that onPageFinished hides.
				LoginUtil.getInstance(mActivity).syncCookies(); //同步cookies
				UMAnalyticsUtil.CustomerEvent(mActivity, url);
				//开始加载网页时显示进度条
				mBDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				//关闭对话框
				UMAnalyticsUtil.CustomerEventSuccess(mActivity, url);
				if (mBDialog.isShowing()) {
					mBDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		if (getIntent() != null
				&& getIntent().getStringExtra("url") != null) {
			mUrl = getIntent().getStringExtra("url");
			// Product detail pages swap the right icon to share; onClick checks the same substring
			// to choose sharing over dialing.
			if (mUrl.contains("/detail/productdetail")) {
				mAbRight.setImageResource(R.drawable.share);
			}
			mWv.loadUrl(getIntent().getStringExtra("url"));
		}else {
			mWv.loadUrl("http://m.travel-shop.example");
		}
		mWv.setWebChromeClient(new WebChromeClient());
		mWv.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are handed to whatever app views the URL rather than being fetched
				// inside the WebView.
				Intent toDownload = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				WebViewActivity.this.startActivity(toDownload);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ab_left:
				onBack();
				break;
			case R.id.ab_right:
				if (mUrl.contains("/detail/productdetail")) {
					ShareUtil.share(mActivity);
				} else {
					MyPhoneUtil.dial(mActivity);
				}
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key mirrors onBack, but with an empty stack it falls to the default
		// handling instead of calling onBack, so subclass overrides of onBack do not apply to it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !mUrlStack.empty()) {
			mUrlStack.pop();
			mWv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回上一页面，可由子类重写
	 */
	protected void onBack() {
		if (mUrlStack.empty()) {
			finish();
		} else {
			mUrlStack.pop();
			mWv.goBack();
		}
	}

}
