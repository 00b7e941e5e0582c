/*
 * Shows nearby products as markers on a web map page and opens a product page when the page calls
 * back. initView loads the page and, if coordinates are already saved in the "location"
 * preferences, fetches products at once. Network location updates trigger another fetch when the
 * position differs. getData reduces each product to lat, lng, title, price and url in mProduct and
 * then posts to mHandler, which installs a WebViewClient and the script bridge and reloads the
 * page. When that load finishes, the client passes mProduct and the current position to the page's
 * script functions.
 */
package com.renbetro.client.user.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LocationUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.CustomeLoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyMapActivity extends BaseActivity {
    private WebView mWvMap;
    /**
     * The position sent to the server and drawn as the user's marker. initView seeds it from saved
     * preferences and MyLocationListener replaces it.
     */
    private Location mLocation;
    private TextView mAbOtherMap;
    /**
     * Kept so that onDestroy can unregister the same instance getLocation registered.
     */
    private MyLocationListener mLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.nearby);
        LocationUtil.openGPSSettings(mActivity);
        // Starts network updates. When initView found saved coordinates, the first fetch does not
        // wait for these updates.
        getLocation();
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_nearby_map);

        // 设置webView
        mWvMap = (WebView) findViewById(R.id.wv_map);
        // JavaScript is required for the injected showSellerLocation and showMyLocation calls and
        // for the Android bridge.
        mWvMap.getSettings().setJavaScriptEnabled(true);
        // This first load carries no data. mHandler loads the page again once products arrive.
        mWvMap.loadUrl("https://m.tripshop.example/app/routemap.html");
        mWvMap.setWebViewClient(new WebViewClient());
        mWvMap.setWebChromeClient(new WebChromeClient());

        // Created even when no coordinates are saved, and its latitude and longitude stay 0 until
        // they are set.
        mLocation = new Location(LocationManager.NETWORK_PROVIDER);
        SharedPreferences sp = getSharedPreferences("location", MODE_PRIVATE);
        String lat = sp.getString("latitude", "");
        String lng = sp.getString("longitude", "");
        // Both strings must be non-empty, because Double.valueOf throws on an empty string.
        if (!"".equals(lat) && !"".equals(lng)) {
            mLocation.setLatitude(Double.valueOf(lat));
            mLocation.setLongitude(Double.valueOf(lng));
            getData(mLocation);
        }
    }

    @Override
    protected void initActionBar() {
        // Replaces the action bar with a custom layout whose right element is a TextView, held in
        // mAbOtherMap rather than mAbRight.
        mActionBar = getActionBar();

        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(R.layout.nearby_map_action_bar);
        }

        mAbLeft = (ImageView) findViewById(R.id.ab_left);
        mAbOtherMap = (TextView) findViewById(R.id.ab_right);
        mAbTitle = (TextView) findViewById(R.id.ab_title);
        // Click listeners are attached only when both views were found.
        if (mAbLeft != null && mAbOtherMap !=null) {
            mAbLeft.setOnClickListener(this);
            mAbOtherMap.setOnClickListener(this);
        }

        // 设置自定义View内容
        mAbLeft.setImageResource(R.drawable.ab_back);
    }

    /**
     * Registers a MyLocationListener for network fixes and keeps it in mLocationListener for
     * onDestroy.
     */
    private void getLocation() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        // 设置查找条件
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); // 设置高精度
        criteria.setAltitudeRequired(false); // 不需要获取海拔
        criteria.setBearingRequired(false); // 不需要获取方位
        criteria.setCostAllowed(true); // 允许有费用
        criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗

        // 使用网络定位
        String provider = LocationManager.NETWORK_PROVIDER;

        // 60秒进行一次定位，移动超过100米才重新定位
        locationManager.requestLocationUpdates
                (provider, 60000, 100, mLocationListener = new MyLocationListener());
    }

    /**
     * Unregisters the listener from getLocation so that no fixes arrive after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * Marker data built by getData as objects with lat, lng, title, price and url. It is rebuilt
     * on every successful response.
     */
    JSONArray mProduct = new JSONArray();
    /**
     * Runs each time getData has new markers. It installs a client that passes the data after the
     * page finishes loading, adds the bridge, and then reloads so that this happens.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.i(this, "Handler 得到经纬度数" + mProduct.length());
            mWvMap.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // Created here when missing, because the loading dialog may not exist yet.
                    if (mBDialog == null)
                        mBDialog = new CustomeLoadingDialog(mActivity, mActivity.getResources().getString(R.string.is_sending_request));
                    mBDialog.show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    LogUtil.i(this, "地图json数组" + mProduct.toString());
                    // mProduct.toString() gives a JSON array literal, which is passed directly as
                    // the script argument.
                    mWvMap.loadUrl("javascript:showSellerLocation(" + mProduct.toString() + ")");
                    if (mLocation != null) {
                        // The current position is passed as two numeric arguments.
                        mWvMap.loadUrl("javascript:showMyLocation(" + mLocation.getLatitude() + "," + mLocation.getLongitude() + ")");
                    }
                    if (mBDialog != null && mBDialog.isShowing())
                        mBDialog.dismiss();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // On a load error, the page body is replaced with the application's errorData
                    // text.
                    view.loadUrl("javascript:document.body.innerHTML=\"" + RenbetroApplication.errorData + "\"");
                }
            });

            // Exposes JsInterface to page scripts under the name Android. It is added again on
            // every message.
            mWvMap.addJavascriptInterface(new JsInterface(), "Android");
            mWvMap.loadUrl("https://m.tripshop.example/app/routemap.html");
            super.handleMessage(msg);
        }
    };

    /**
     * Posts a first-page query for all types, dates and sorts, with coordinates and an optional
     * city id.
     */
    private void getData(Location location) {
        Map<String, String> params = new HashMap<>();
        params.put("type_id", "all"); // 产品类型id，默认所有
        params.put("day_available", "all"); // 上架日期，默认所有
        params.put("page", "1"); // 页面，默认第一页
        params.put("sort", "all"); // 排序，默认所有
        // A null location falls back to the saved coordinates. If none are saved, the request is
        // sent without latitude and longitude.
        if (location != null) {
            LogUtil.i(this, "上次已知位置 " + location.getLatitude() + " " + location.getLongitude());
            params.put("latitude",  "" + location.getLatitude());
            params.put("longitude",  "" + location.getLongitude());
        } else { // 获取保存的经纬度
            String latitude = getSharedPreferences("location", MODE_PRIVATE).getString("latitude", "");
            String longitude = getSharedPreferences("location", MODE_PRIVATE).getString("longitude", "");
            if (!"".equals(latitude) && !"".equals(longitude)) {
                params.put("latitude", latitude);
                params.put("longitude", longitude);
            }

        }
        if (getIntent().getStringExtra("des_city_id") != null)
            params.put("des_city_id", getIntent().getStringExtra("des_city_id"));

        // 获取产品数据
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("https://m.tripshop.example/product/appNearbyMap", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                // 加载响应信息
                LogUtil.i(this, "身边地图response " + response);
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getInt("status") == 200) {
                            JSONArray products = jsonResponse.getJSONArray("data");
                            // A new array is built for each response, so markers from an earlier
                            // position are not kept.
                            mProduct = new JSONArray();
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject product = products.getJSONObject(i);
                                JSONObject mapProduct = new JSONObject();
                                mapProduct.put("lat", product.getString("latitude"));
                                mapProduct.put("lng", product.getString("longitude"));
                                mapProduct.put("title", product.getString("title"));
                                mapProduct.put("price", product.getString("price"));
                                mapProduct.put("url", product.getString("url"));
                                // Products whose latitude or longitude string is exactly "0" are
                                // left off the map, while a value such as "0.0" still passes.
                                // After the loop, mHandler receives the message that redraws the
                                // page.
                                if (!"0".equals(mapProduct.getString("lat")) && !"0".equals(mapProduct.getString("lng")))
                                    mProduct.put(mapProduct);
                            }
                            // 通知开始设置地图上的点
                            mHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mActivity, R.string.get_data_error , Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(mActivity, R.string.get_data_error , Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back icon has a case here, so taps on the right TextView end without any
        // action.
        switch (v.getId()) {
            case R.id.ab_left:
                finish();
                break;
        }
    }

    // js调用java方法的约定
    private class JsInterface {
        /**
         * Page script calls this as Android.goToNearByDetailsFragment(url), which opens that url
         * in WebViewActivity.
         */
        @JavascriptInterface
        public void goToNearByDetailsFragment(String url) {
            Intent intent = new Intent(mActivity, WebViewActivity.class);
            intent.putExtra("url", url);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Receives network fixes at most every 60 seconds or after 100 metres of movement, as
     * requested in getLocation.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            SharedPreferences sp = getSharedPreferences("location", MODE_PRIVATE);
            String lat = sp.getString("latitude", "");
            String lng = sp.getString("longitude", "");
            // Acts only when saved coordinates exist and mLocation differs from them. The new fix
            // then becomes mLocation and getData fetches markers for it. This listener never
            // writes the preferences itself.
            if (!"".equals(lat) && !"".equals(lng))
                if (mLocation.getLatitude() != Double.valueOf(lat) || mLocation.getLongitude()!= Double.valueOf(lng)) {
                    mLocation = location;
                    getData(mLocation);
                }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
