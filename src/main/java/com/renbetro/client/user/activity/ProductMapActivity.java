/*
 * Puts products on a web-based map. initView reads the "products" intent extra, a JSON array
 * string, and rebuilds it as an array of lat, lng, title and url objects. It also restores the
 * coordinates saved under the "location" preferences. When the map page finishes loading,
 * onPageFinished passes both into the page by calling its showSellerLocation and showMyLocation
 * JavaScript functions. The page calls back through the "Android" bridge to open a product URL in
 * WebViewActivity.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.util.LocationUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.widget.CustomeLoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductMapActivity extends BaseActivity {

    private WebView mWvMap;
    private TextView mAbOtherMap;
    private Location mLocation;
    /**
     * Holds only products that had all four fields, and is sent to the page whole as JSON text.
     */
    JSONArray mProduct = new JSONArray();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.map);
        LocationUtil.openGPSSettings(mActivity);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_nearby_map);
        mWvMap = (WebView) findViewById(R.id.wv_map);
        //location
        mLocation = new Location(LocationManager.NETWORK_PROVIDER);
        //sp
        SharedPreferences sp = getSharedPreferences("location", MODE_PRIVATE);
        String lat = sp.getString("latitude","");
        String lng = sp.getString("longitude","");
        // Both saved strings must be non-empty; otherwise the location keeps its zero coordinates.
        if(!"".equals(lat) && !"".equals(lng)){
            mLocation.setLatitude(Double.valueOf(lat));
            mLocation.setLongitude(Double.valueOf(lng));
        }
        //获取传入的产品列表
        try {
            //先转换成新json数组
            JSONArray data = new JSONArray(getIntent().getStringExtra("products"));
            for(int i = 0 ; i< data.length(); i++){
                try {// 缺少字段的产品不上地图，其余照常
                    JSONObject json = new JSONObject();
                    // Renames the keys while keeping the values as strings. For example,
                    // {"latitude":"31.2","longitude":"121.4","m_title":"A","url":"u"} becomes
                    // {"lat":"31.2","lng":"121.4","title":"A","url":"u"}.
                    json.put("lat", data.getJSONObject(i).getString("latitude"));
                    json.put("lng",data.getJSONObject(i).getString("longitude"));
                    json.put("title",data.getJSONObject(i).getString("m_title"));
                    json.put("url",data.getJSONObject(i).getString("url"));
                    // Added only after all four fields were read, so a product missing any field
                    // is left out entirely.
                    mProduct.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //Webview
        mWvMap.getSettings().setJavaScriptEnabled(true);
        mWvMap.setWebViewClient(new WebViewClient(){
            //当Webview加载新的界面时，显示loading
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //设置dialog
                if (mBDialog == null) {
                    // Created on the first page load and reused for every later one.
                    mBDialog = new CustomeLoadingDialog(mActivity, mActivity.getResources().getString(R.string.is_sending_request));
                }
                mBDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.i(this,"地图json数组"+mProduct.toString());
                // The array is inlined as a JavaScript literal, for example
                // showSellerLocation([{"lat":"31.2",...}]). The call is skipped when no product
                // was kept.
                if(mProduct.length()>0)
                    mWvMap.loadUrl("javascript:showSellerLocation("+mProduct.toString()+")");
                // A zero in either coordinate counts as unknown, so a position lying exactly on
                // the equator or the prime meridian is not shown either.
                if (mLocation != null&& mLocation.getLatitude()!=0
                        && mLocation.getLongitude()!=0)
                    mWvMap.loadUrl("javascript:showMyLocation("+mLocation.getLatitude()+","+mLocation.getLongitude()+")");

                if(mBDialog!=null && mBDialog.isShowing())
                    mBDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                //显示没有网络
                view.loadUrl("javascript:document.body.innerHTML=\""+RenbetroApplication.errorData+"\"");
            }
        });
        mWvMap.setWebChromeClient(new WebChromeClient(){

        });

        // Added before loadUrl so the page can reach the bridge under the name "Android" from its
        // first load.
        mWvMap.addJavascriptInterface(new JsInterface(),"Android");
        mWvMap.loadUrl("https://m.tripmall.example/app/routemap.html");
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

    private  class JsInterface{
        @JavascriptInterface
        public void goToNearByDetailsFragment(String url){
            Intent toWeb = new Intent(mActivity,WebViewActivity.class);
            toWeb.putExtra("url",url);
            mActivity.startActivity(toWeb);
        }
    }
}
