/*
 * Shows a pull-to-refresh list of destination cities fetched from the server, with an optional
 * header for the user's own city and a footer linking to more cities. When the view is built it
 * picks a location provider and sends the last known fix to the server, or coordinates saved
 * earlier if there is no fix. It then keeps listening for new fixes, each of which is saved and
 * sent again. When the server reports a city for the user, the header is filled in, and on the
 * first such response the fragment opens that city's index once the application's constants are
 * ready and the main activity is visible. Item, header and footer taps open the matching city or
 * city-list screen.
 */
package com.renbetro.client.user.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.CityIndexActivity;
import com.renbetro.client.user.activity.MainActivity2;
import com.renbetro.client.user.activity.MoreCityActivity;
import com.renbetro.client.user.adapter.DestinationAdapter;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.util.ImageUtil;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LocationUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Message code the handler uses to open the city index; only toCityIndexTask sends it, after
     * its readiness checks pass.
     */
    private static final int CONSTANTS_READAY = 1;

    private ImageView mIvLocation;
    private TextView mTvLocation;
    private PullToRefreshListView mPtrLvDestination;
    private ListView mLvDestination;
    private View mHeader;
    /**
     * Cleared after the first automatic jump to the city index, so later location updates or
     * pull-down refreshes never reopen it; only the handler reads and clears it.
     */
    private boolean isFirstStart = true;
    /**
     * Set from the server's mycity object, either when a response reports a city or when the
     * header is tapped; the handler reads this and mCurrentCityName.
     */
    private String mCurrentCityId;
    private String mCurrentCityName;
    /**
     * Kept so onDestroyView can unregister it; stays null when getLocation found no enabled
     * provider.
     */
    private MyLocationListener mLocationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so it happens before getLocation asks for a provider.
        LocationUtil.openGPSSettings(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 跳转到目的地城市首页
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CONSTANTS_READAY:
                    LogUtil.i(this, "目的地城市id "+mCurrentCityId+" 城市Name "+mCurrentCityName);
                    // Opens the city index only on the first pass and only if both the id and the
                    // name are non-empty; otherwise the message is dropped without effect.
                    if(isFirstStart && !TextUtils.isEmpty(mCurrentCityId) && !TextUtils.isEmpty(mCurrentCityName)) {
                        isFirstStart = false;
                        Intent toCityIndex = new Intent(mActivity, CityIndexActivity.class);
                        toCityIndex.putExtra("cityId", mCurrentCityId);
                        toCityIndex.putExtra("cityName", mCurrentCityName);
                        // The message can arrive after the fragment has been detached;
                        // Fragment.startActivity throws when the fragment is not attached, so the
                        // start is skipped then.
                        if(getActivity() != null) {
                            startActivity(toCityIndex);
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    };
    /**
     * The parameters are not read; the task uses the fields that the caller set just before this
     * call.
     */
    private void toCityIndex(String currentCityId, String currentCityName) {
        handler.post(toCityIndexTask);
    }
    /**
     * Reposts itself every 500 ms until the application flags its constants as ready. It then
     * sends the message only if the main activity is visible; if the activity is hidden at that
     * moment the task ends without retrying, so no jump happens.
     */
    private Runnable toCityIndexTask = new Runnable() {
        @Override
        public void run() {
            if (!RenbetroApplication.isConstantReaday) {
                handler.postDelayed(toCityIndexTask, 500);
            } else {
                if (MainActivity2.isVisible) {
                    Message message = handler.obtainMessage();
                    message.what = CONSTANTS_READAY;
                    handler.sendMessage(message);
                }
            }
        }
    };

    /**
     * 获取手机位置
     */
    private void getLocation() {
        String serviceName = Context.LOCATION_SERVICE; // 定位
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(serviceName);
        // Asks for the best enabled provider with fine accuracy and low power, with altitude and
        // bearing not needed and cost allowed; passing true to getBestProvider limits the choice
        // to enabled providers.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
        String provider = locationManager.getBestProvider(criteria, true);
        // With a provider, the cached fix is sent right away and updates are then requested at
        // most every five minutes, with no minimum distance. The cached fix may be null, which
        // sends the request down the saved-coordinates path. With no provider, only the saved
        // coordinates are tried.
        if (provider != null) {
            Location location = locationManager.getLastKnownLocation(provider);
            // 手机定位，目的地首页列表展示此处定义
            getDestCityInfo(location);
            locationManager.requestLocationUpdates(provider, 1000 * 60 * 5, 0, mLocationListener = new MyLocationListener());
        } else {
            getDestCityInfo(null);
        }
    }
    /**
     * Each new fix is stored as text in the location preferences before it is sent, so a later
     * request without a fix still has coordinates to send.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            LogUtil.i(this, "得到经纬度 "+location.getLatitude()+" "+location.getLongitude());
            // 保存本地位置经纬度
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("location", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("latitude", location.getLatitude() + "");
            editor.putString("longitude", location.getLongitude() + "");
            // commit writes synchronously, so the values are stored before the request below
            // starts.
            editor.commit();
            getDestCityInfo(location);
        }

        /**
         * The remaining callbacks are required by LocationListener and do nothing here.
         */
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    /**
     * 获取目的地城市信息
     *
     * @param location
     */
    private void getDestCityInfo(final Location location) {
        String url = "https://m.travelapp.example/welcome/appdescity";
        Map<String, String> params = new HashMap<String, String>();
        // Sends x as the latitude and y as the longitude. Without a fix, the last saved pair is
        // used, and if either value was never saved the request goes out with no coordinates at
        // all.
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            LogUtil.i(this, "纬度：" + latitude + "经度" + longitude);
            params.put("x", location.getLatitude() + "");
            params.put("y", location.getLongitude() + "");
            LogUtil.i(this, "上一次已知位置 " + latitude + " " + longitude);
        } else {
            LogUtil.i(this, "无法获取地理信息");
            // An empty string is the default for a missing key, so the check below means that no
            // value was ever saved.
            String latitude = mActivity.getSharedPreferences("location", Context.MODE_PRIVATE).getString("latitude", "");
            String longitude = mActivity.getSharedPreferences("location", Context.MODE_PRIVATE).getString("longitude", "");
            if (!"".equals(latitude) && !"".equals(longitude)) {
                params.put("x", latitude);
                params.put("y", longitude);
                LogUtil.i("", "本地保存位置" + latitude + "　" + longitude);
            }
        }

        // This callback can update the list many times over the fragment's life: once for the
        // cached fix, once per location update and once per pull-down.
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost(url, params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String s) {
                // Ends the pull-down spinner on success and on error alike; for requests not
                // started by a pull, isRefreshing is false and nothing happens.
                if(mPtrLvDestination != null && mPtrLvDestination.isRefreshing()) {
                    mPtrLvDestination.onRefreshComplete();
                }
                LogUtil.i(this, "首页目的地列表response " + s);
                // Only a status of 200 updates the list. Any other status shows the server's info
                // text as a toast, and text that is not legal JSON shows a generic error.
                if (s != null && JsonUtil.isLegalJson(s)) {
                    try {
                        final JSONObject responseJson = new JSONObject(s);
                        if (responseJson.getInt("status") == 200) {

                            // 去往用户目的地城市
                            if ("1".equals(responseJson.getJSONObject("data").getString("is_have_city"))) {
                                // PullToRefreshListView 自己也有一个头部，头部数不会为 0：先移除 mHeader 再加上
                                mLvDestination.removeHeaderView(mHeader);
                                mLvDestination.addHeaderView(mHeader);
                                // Loads the city image into the header, passing the same error
                                // drawable for both fallback images.
                                ImageUtil.getInstance(mActivity).getImage(mIvLocation, responseJson.getJSONObject("data")
                                        .getJSONObject("mycity").getString("image"), R.drawable.image_load_error, R.drawable.image_load_error);
                                final TextView tvCityName = (TextView) mHeader.findViewById(R.id.tv_city_name);
                                String cityName = responseJson.getJSONObject("data").getJSONObject("mycity").getString("name");
                                tvCityName.setText(cityName);

                                // The listener keeps this response's JSON, so a tap opens the city
                                // from the latest response and also overwrites the current city
                                // fields.
                                mHeader.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            mCurrentCityId = responseJson.getJSONObject("data").getJSONObject("mycity").getString("id");
                                            mCurrentCityName = responseJson.getJSONObject("data").getJSONObject("mycity").getString("name");
                                            Intent toCityIndex = new Intent(mActivity, CityIndexActivity.class);
                                            toCityIndex.putExtra("cityId", mCurrentCityId);
                                            toCityIndex.putExtra("cityName", mCurrentCityName);
                                            mActivity.startActivity(toCityIndex);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            } else {
                                // The pull-to-refresh header is always counted, so this check
                                // passes even when mHeader was already removed; removeHeaderView
                                // then finds nothing to remove.
                                if (mLvDestination.getHeaderViewsCount() > 0) {
                                    mLvDestination.removeHeaderView(mHeader);
                                }
                            }

                            JSONArray data = responseJson.getJSONObject("data").getJSONArray("ad_list_descity");
                            // A footer is inflated on every response but added only while the list
                            // has none, so only the first one is ever attached and its listener is
                            // the one that works.
                            View footView = LayoutInflater.from(mActivity).inflate(R.layout.footer_destination,
                                    mLvDestination, false);
                            TextView tvMoreCity = (TextView) footView.findViewById(R.id.tv_more_city);
                            tvMoreCity.setOnClickListener(DestinationFragment.this);
                            if (mLvDestination.getFooterViewsCount() == 0) {
                                mLvDestination.addFooterView(footView);
                            }

                            // Each successful response replaces the adapter with a new one built
                            // on the raw ad_list_descity array.
                            BaseAdapter adapter = new DestinationAdapter(mActivity, data);
                            mLvDestination.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                            mLvDestination.setOnItemClickListener(DestinationFragment.this);

                            // 去往用户目的地城市
                            if ("1".equals(responseJson.getJSONObject("data").getString("is_have_city"))) {
                                // This runs on every response that reports a city, but the handler
                                // opens the city only while isFirstStart is still true.
                                mCurrentCityId = responseJson.getJSONObject("data").getJSONObject("mycity").getString("id");
                                mCurrentCityName = responseJson.getJSONObject("data").getJSONObject("mycity").getString("name");
                                toCityIndex(mCurrentCityId, mCurrentCityName);
                            }

                        } else {
                            // The info text arrives URL-encoded and is decoded with the charset
                            // name UTF8; an unsupported name lands in the second catch.
                            String info = URLDecoder.decode(responseJson.getString("info"), "UTF8");
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A missing key stops the update at that point, and the error is only
                        // logged.
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                if(mPtrLvDestination != null && mPtrLvDestination.isRefreshing()) {
                    mPtrLvDestination.onRefreshComplete();
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list, header and image sizes are set up before getLocation, because the response
        // callbacks use mLvDestination, mHeader and mIvLocation.
        View view = inflater.inflate(R.layout.fragment_destination, container, false);
        mPtrLvDestination = (PullToRefreshListView) view.findViewById(R.id.lv_destination);
        mPtrLvDestination.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPtrLvDestination.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // A pull-down passes no fix, so it uses the saved coordinates rather than waiting
                // for a new location.
                getDestCityInfo(null);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {

            }
        });
        // Header and footer views go on this inner ListView, not on the pull-to-refresh wrapper.
        mLvDestination = mPtrLvDestination.getRefreshableView();

        mHeader = inflater.inflate(R.layout.header_destination, mLvDestination, false);
        // The header is added here so the first response can remove it and add it again; it stays
        // visible until a response reports no city.
        mLvDestination.addHeaderView(mHeader);

        // Sizes the header image to the full screen width and half that height; for example, a
        // width of 1080 pixels gives 1080 by 540.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = (int) (width/2f);
        mIvLocation = (ImageView) mHeader.findViewById(R.id.iv_location);
        // The cast requires the image's parent in header_destination to be a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIvLocation.getLayoutParams();
        params.width = width;
        params.height = height;
        mIvLocation.setLayoutParams(params);

        mTvLocation = (TextView) mHeader.findViewById(R.id.tv_location);
        getLocation();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops location updates when the view goes away, so onLocationChanged no longer resends
        // requests that would update a destroyed list.
        if (mLocationListener != null) {
            ((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_more_city:
                Intent toMoreCity = new Intent(mActivity, MoreCityActivity.class);
                startActivity(toMoreCity);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Header and footer rows were added without data, so they give null here and are skipped.
        // The cast expects DestinationAdapter to return a JSONObject for each list row.
        JSONObject jsonItem = (JSONObject) adapterView.getItemAtPosition(i);
        if (jsonItem != null) {
            try {
                String cityId = jsonItem.getString("city_id");
                String cityName = jsonItem.getString("city_name");
                Intent toCityIndex = new Intent(mActivity, CityIndexActivity.class);
                // Stores the chosen city id in its own preferences file, overwriting any earlier
                // choice, before the city index opens.
                SharedPreferences sp = mActivity.getSharedPreferences("city_id", Context.MODE_PRIVATE);
                if(sp != null) {
                    sp.edit().putString("city_id", cityId).commit();
                }
                toCityIndex.putExtra("cityId", cityId);
                toCityIndex.putExtra("cityName", cityName);
                startActivity(toCityIndex);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }
}
