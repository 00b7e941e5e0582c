/*
 * Receives the result the WeChat app returns after a payment. onCreate hands the launching intent
 * to the WeChat API object, which calls back onResp. A payment response is copied into a bundle
 * and sent as a broadcast to this package, and the screen then closes.
 */
package com.renbetro.client.user.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renbetro.client.user.util.LogUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付回调入口，把支付结果以广播转给 PayMethodActivity
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI mWXAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// Parses the incoming intent and calls this activity's onReq or onResp.
		mWXAPI.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		LogUtil.i(this, "微信支付结果 errCode " + resp.errCode);
		// Responses of other types send no broadcast.
		if (resp.getType() == PayResp.TYPE) {
			Bundle bundle = new Bundle();
			resp.toBundle(bundle);
			Intent payComplete = new Intent("com.renbetro.client.user.receiver.wxpaycomplete");
			// Limits delivery to receivers in this app's own package.
			payComplete.setPackage(getPackageName());
			payComplete.putExtras(bundle);
			sendBroadcast(payComplete);
		}
		// The screen closes whether or not the response was a payment.
		finish();
	}
}
