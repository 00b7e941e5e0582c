// Stand-in for the WeChat SDK (WeChat and its pay service can't be had here). WeChat is a billing
// service: this stand-in never pays. sendReq answers every pay request unpaid (ERR_COMM) through
// the app's <package>.wxapi.WXPayEntryActivity, as WeChat calls back its entry activity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!(req instanceof PayReq)) {
					// Anything but a pay request gives false here, while the WeChat SDK hands
					// other requests, such as sharing, on to WeChat.
					return false;
				}
				PayResp resp = new PayResp();
				resp.errCode = BaseResp.ErrCode.ERR_COMM;
				resp.errStr = "unpaid";
				resp.prepayId = ((PayReq) req).prepayId;
				resp.extData = ((PayReq) req).extData;
				resp.transaction = req.transaction;
				Bundle bundle = new Bundle();
				resp.toBundle(bundle);
				Intent entry = new Intent();
				entry.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
				entry.putExtras(bundle);
				entry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(entry);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle extras = intent.getExtras();
				if (extras == null || extras.getInt("_wxapi_command_type", 0) != PayResp.TYPE) {
					return false;
				}
				handler.onResp(new PayResp(extras));
				return true;
			}
		};
	}
}
