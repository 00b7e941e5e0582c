/*
 * Lets the user choose how to pay for an order group and follows up on a WeChat payment. onCreate
 * reads order_group_id from the "url" extra and keeps it both in mOrderGroupId and in the
 * application-wide RenbetroApplication.orderGroupId. It then fetches the order summary and the
 * payment options, which fill two lists. Tapping an option either opens a web payment page with
 * the order id appended, or, for WeChat, fetches prepay parameters and hands a PayReq to the
 * WeChat SDK. A broadcast with the wxpaycomplete action makes the receiver query the server with
 * the shared id, clear it, and then open a result page or show a failure dialog.
 */
package com.renbetro.client.user.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.OrderInfoAdapter;
import com.renbetro.client.user.adapter.PayMethodAdapter;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.PatternUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.CustomeLoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps on the payment-method list; the listener is attached only after the options load
 * successfully.
 */
public class PayMethodActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    private ListView mLvPayMethod,mLvOrderInfo;
    /**
     * WeChat SDK handle, created and registered in onCreate and used by weixinPay to send the
     * payment request.
     */
    private IWXAPI mWXAPI;
    /**
     * Held in a field because the pay-result callbacks, which run later, dismiss it.
     */
    private Dialog mDialog;
    /**
     * Appended to the web payment URLs in onItemClick. It stays null when the extra has no
     * order_group_id.
     */
    private String mOrderGroupId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an Intent carrying a "url" extra. PatternUtil splits that URL's query
        // parameters into a name-to-value map.
        if(getIntent()!=null && getIntent().getStringExtra("url")!=null){
            Map<String ,String> params = PatternUtil.getUrlPramNameAndValue(getIntent().getStringExtra("url"));
            if(params.get("order_group_id")!=null){
                //设置全局变量订单id用于支付结果查询
                RenbetroApplication.orderGroupId = params.get("order_group_id");
                mOrderGroupId = params.get("order_group_id");
                getOrderAndPayInfo(params.get("order_group_id"));
            }else {
                // Cleared so that a later pay-result broadcast does not query with an id left over
                // from an earlier order.
                RenbetroApplication.orderGroupId = null;
                Toast.makeText(mActivity, R.string.get_order_info_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mActivity, R.string.get_order_info_failed, Toast.LENGTH_SHORT).show();
        }
        //注册支付结果广播接收者
        registerReceiver(payResultReceiver,new IntentFilter("com.renbetro.client.user.receiver.wxpaycomplete"));
        //注册到微信
        mWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // Registers the app id on the same handle that weixinPay later uses for sendReq.
        mWXAPI.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_pay_method);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mLvPayMethod = (ListView) findViewById(R.id.lv_pay_method);
        mLvOrderInfo = (ListView) findViewById(R.id.lv_order_info);
    }

    /**
     * Shows a loading dialog while it posts for the order summary and the payment options. The id
     * travels in the query string, so the POST body map is empty. On status 200, the "orderinfo"
     * and "url" arrays inside "data" feed the two list adapters.
     */
    private void getOrderAndPayInfo(String orderGroupID){
        final Dialog dialog = new CustomeLoadingDialog(mActivity);
        dialog.show();
        Map<String ,String > param = new HashMap<String ,String >();
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.tripmall.example/pay/payurl?order_group_id="+orderGroupID, param, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                LogUtil.i(this,"获取订单信息和支付方式信息response "+response);
                dialog.dismiss();
                if(response!=null&&JsonUtil.isLegalJson(response)){
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        if (responseObject.getInt("status")==200) {
                            //设置adapter
                            mLvOrderInfo.setAdapter(new OrderInfoAdapter(mActivity,responseObject.getJSONObject("data").getJSONArray("orderinfo")));
                            mLvPayMethod.setAdapter(new PayMethodAdapter(mActivity,responseObject.getJSONObject("data").getJSONArray("url")));
                            // The click listener is attached only here, so the payment list does
                            // nothing when tapped until the options have loaded.
                            mLvPayMethod.setOnItemClickListener(PayMethodActivity.this);
                        } else {
                            //提示错误消息
                            String info = URLDecoder.decode(responseObject.getString("info"),"UTF8");
                            Toast.makeText(PayMethodActivity.this.mActivity, info,Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged. The dialog has already been dismissed
                        // above, so the screen stays with empty lists.
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mActivity,R.string.get_data_error,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError error) {
                // Only dismisses the loading dialog; no message is shown.
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ab_left:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Without it, the destroyed activity would stay
        // registered as a receiver.
        unregisterReceiver(payResultReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position){
            case 0://支付宝
                String zhifubaoUrl = (String) view.findViewById(R.id.tv_title).getTag();
                Intent toZhifubao = new Intent(mActivity,WebViewPayActivity.class);
                // The id is appended with no separator. For example, a tag ending in
                // "?order_group_id=" with id "123" gives "?order_group_id=123".
                toZhifubao.putExtra("url",zhifubaoUrl+mOrderGroupId);
                startActivity(toZhifubao);
                break;
            case 1://微信支付
                String url = (String) view.findViewById(R.id.tv_title).getTag();
                // A row without a tag shows get_pay_info_failed instead of asking for prepay data.
                if(url!=null){
                    weixinPay(url);
                } else {
                    Toast.makeText(mActivity,R.string.get_pay_info_failed,Toast.LENGTH_SHORT).show();
                }
                break;
            // Positions 2 and 3 behave the same way: they open WebViewActivity, not the
            // WebViewPayActivity used for position 0.
            case 2:
            {
                String payUrl = (String) view.findViewById(R.id.tv_title).getTag();
                Intent toPay = new Intent(mActivity,WebViewActivity.class);
                toPay.putExtra("url", payUrl+ mOrderGroupId);
                startActivity(toPay);
                break;
            }
            case 3:
            {
                String payUrl = (String) view.findViewById(R.id.tv_title).getTag();
                Intent toPay = new Intent(mActivity,WebViewActivity.class);
                toPay.putExtra("url", payUrl + mOrderGroupId);
                startActivity(toPay);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs when the wxpaycomplete broadcast arrives. It shows a query dialog and posts to
     * queryWechatOrder with RenbetroApplication.orderGroupId in the query string. Both the success
     * and the network-error paths clear that global id before handling the result.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new PayResp(intent.getExtras());
            // Stored in mDialog so that the inner callbacks can dismiss it.
            mDialog = new CustomeLoadingDialog(PayMethodActivity.this,getText(R.string.is_query_pay_result)+"");
            mDialog.show();
            Map<String ,String > params = new HashMap<String ,String >();
            VolleyUtil.getInstance(PayMethodActivity.this).sendStringRequestByPost("http://m.tripmall.example/pay/queryWechatOrder/?order_group_id="+ RenbetroApplication.orderGroupId, params, new VolleyUtil.StringRequestCallback() {
                @Override
                public void onDataGetCorrect(String response) {
                    RenbetroApplication.orderGroupId = null;
                    mDialog.dismiss();
                    if(response!=null&&JsonUtil.isLegalJson(response)){
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // Status 200 opens the result page; any other status shows the
                            // pay_failed dialog.
                            if(responseObject.getInt("status")==200){
                                onResponseSuccess(responseObject);
                            } else {
                                onResponseFailed();
                            }
                        } catch (JSONException e) {
                            // A parse error is only logged, so neither the result page nor the
                            // failure dialog appears.
                            e.printStackTrace();
                        }
                    } else {
                        // A malformed body shows the query-failed toast and then the failure
                        // dialog as well.
                        Toast.makeText(PayMethodActivity.this,R.string.is_query_pay_result_failed,Toast.LENGTH_SHORT).show();
                        onResponseFailed();
                    }
                }

                @Override
                public void onNetworkError(VolleyError error) {
                    RenbetroApplication.orderGroupId = null;
                    mDialog.dismiss();
                    onResponseFailed();
                    //支付失败
                }
            });
        }
    };

    /**
     * Posts to the WeChat row's tagged URL to get prepay data. On retcode 0 it builds a PayReq and
     * passes it to mWXAPI.sendReq. No loading dialog is shown for this request.
     */
    private  void weixinPay(final String url){
        Map<String ,String > param = new HashMap<String ,String >();
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost(url, param,new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                LogUtil.i(this,"获取prepayid response+"+response);
                if(response!=null&&JsonUtil.isLegalJson(response)){
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // Success here means retcode 0, unlike the status 200 checked on the other
                        // endpoints.
                        if (responseObject.getInt("retcode")==0) {
                            PayReq req = new PayReq();
                            // appId and partnerId are constants. The prepay id, nonce, timestamp,
                            // package and sign are copied unchanged from the response.
                            req.appId			= "YOUR_WECHAT_APP_ID";
                            req.partnerId		= "YOUR_WECHAT_PARTNER_ID";
                            req.prepayId		= responseObject.getString("prepayid");
                            req.nonceStr		= responseObject.getString("noncestr");
                            req.timeStamp		= responseObject.getString("timestamp");
                            req.packageValue	= responseObject.getString("package");
                            req.sign			= responseObject.getString("sign");
                            req.extData			= "app data";
                            Toast.makeText(PayMethodActivity.this, "正常调起支付", Toast.LENGTH_SHORT).show();
                            mWXAPI.sendReq(req);
                        } else {
                            //提示错误消息
                            String info = URLDecoder.decode(responseObject.getString("retmsg"),"UTF8")+" "+responseObject.getInt("retcode");
                            Toast.makeText(PayMethodActivity.this.mActivity, info,Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(PayMethodActivity.this.mActivity,R.string.pay_failed,Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure here shows nothing, and no payment is started.
            @Override
            public void onNetworkError(VolleyError error) {

            }
        });
    }

    /**
     * Opens WebViewActivity with the query response's "info" string as its URL and records a
     * "pay_success" Umeng event. If "info" is missing, the exception is caught, no event is
     * recorded, and the page still opens without a url extra.
     */
    private void onResponseSuccess(JSONObject object){
        Intent toWebView = new Intent(PayMethodActivity.this, WebViewActivity.class);
        try {
            toWebView.putExtra("url", object.getString("info"));
            MobclickAgent.onEvent(mActivity, "pay_success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(toWebView);
    }

    /**
     * Shows a prompt carrying the pay_failed message, whose OK button only closes it.
     */
    private void onResponseFailed() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.prompt)
                .setMessage(R.string.pay_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }
}
