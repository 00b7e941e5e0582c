/*
 * Shows a paged, filterable list of nearby products and keeps the device position up to date for
 * the query. Fixes from the GPS and network providers are saved as strings in the "location"
 * preferences, and getNearbyList reads them on every request along with the three filter values
 * and the page counter. initView builds the list and the filter bar and then loads page one.
 * Filter choices and pull-down reload from page one, pull-up appends the next page into mJsonData,
 * which the adapter shares, and tapping a row opens that product's url in WebViewActivity.
 */
package com.renbetro.client.user.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.NearbyListAdapter;
import com.renbetro.client.user.bean.FilterCommonBean;
import com.renbetro.client.user.twolevelmenu.view.ExpandTabView;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LocationUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.SPUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.OneLevelSpinner;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the refresh listener for both pull directions and as the click listener for product
 * rows.
 */
public class NearbyListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {
    private ExpandTabView mEtvFilter;
    private PullToRefreshListView mPtrNearbyProduct;

    /**
     * Replaced by a new array on every full reload. Pending page requests compare their captured
     * reference with this field, so its identity is how a reload is detected.
     */
    private JSONArray mJsonData = new JSONArray(); // 身边列表jsons数据
    private NearbyListAdapter mNearbyListAdapter;
    /**
     * Sent as day_available. Only the first filter spinner changes it.
     */
    private String mDayAvailable = "all"; // 上架日期，all为全部
    /**
     * Sent as lable_id. Only the second filter spinner changes it.
     */
    private String mProductType = "all"; // 产品类型
    /**
     * Sent as sort. Only the third spinner changes it, and that spinner's options all come from
     * stored constants.
     */
    private String mSort = "0"; // 排序

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    /**
     * Page number for the next request. It starts at 1, goes up before a pull-up and goes back
     * down when that page fails.
     */
    private int mPageCount = INIT_PAGE_NUM;
    private static final int INIT_PAGE_NUM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocationUtil.openGPSSettings(mActivity);

        // Keeps the shared "location" preferences current. getNearbyList here and
        // NearbyMapActivity both read latitude and longitude from that store.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LogUtil.i(this, "经纬度 " + location.getLatitude() + "," + location.getLongitude() + " ");
                SharedPreferences sp = getSharedPreferences("location", MODE_PRIVATE);
                if (sp != null) {
                    // Writes only when the latitude or longitude string differs from the stored
                    // one, so repeated identical fixes cause no commit. Example: with "30.1"
                    // stored, a fix at latitude 30.1 and the same longitude is skipped.
                    if (!("" + location.getLatitude()).equals(sp.getString("latitude", ""))
                            || !("" + location.getLongitude()).equals(sp.getString("longitude", ""))) {
                        sp.edit().putString("latitude", "" + location.getLatitude())
                                .putString("longitude", "" + location.getLongitude()).commit();
                    }
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        // Both providers are requested with zero minimum time and distance, so every fix is
        // delivered. A provider the device does not list is skipped.
        mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null) {
            List<String> providers = mLocationManager.getAllProviders();
            if (providers != null) {
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                }
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers again so that updates removed in onStop resume when the activity returns to
        // the foreground.
        if (mLocationManager != null) {
            List<String> providers = mLocationManager.getAllProviders();
            if (providers != null) {
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                }
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops fixes while the activity is not visible. onStart registers again.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_nearby_list);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbRight.setImageResource(R.drawable.map);
        mAbRight.setVisibility(View.VISIBLE);
        mAbTitle.setText(R.string.nearby);

        mEtvFilter = (ExpandTabView) findViewById(R.id.etv_filter);
        mPtrNearbyProduct = (PullToRefreshListView) findViewById(R.id.ptr_nearby_product);
        // BOTH turns on pull-down, which reloads from page one, and pull-up, which loads the next
        // page.
        mPtrNearbyProduct.setMode(PullToRefreshBase.Mode.BOTH);
        mPtrNearbyProduct.setOnRefreshListener(this);
        mPtrNearbyProduct.setOnItemClickListener(this);

        // 设置空数据视图
        View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.empty_common, mPtrNearbyProduct, false);
        // The list shows this view while the adapter holds no rows, including while the first page
        // is loading.
        mPtrNearbyProduct.setEmptyView(emptyView);

        // This first request runs before the filter bar exists, so it uses the defaults all, all
        // and 0.
        getNearbyList(true);
        getFilter();
    }

    /**
     * Builds the date, type and sort drop-downs for the tab bar. Each spinner's choice is read
     * back by index from the list it was built with, stored in the matching field and followed by
     * a full reload.
     */
    private void getFilter() {
        ArrayList<View> viewArray = new ArrayList<View>();

        // 设置可选项目
        final ArrayList<FilterCommonBean> leftDataList = new ArrayList<>();
        // Index 0 of the date and type lists is a fixed "all" entry, so their stored options start
        // at index 1. The sort list gets no such entry.
        leftDataList.add(new FilterCommonBean("all", mActivity.getResources().getString(R.string.all_date)));
        final ArrayList<FilterCommonBean> middleDataList = new ArrayList<>();
        middleDataList.add(new FilterCommonBean("all", mActivity.getResources().getString(R.string.all_type)));
        final ArrayList<FilterCommonBean> rightDataList = new ArrayList<>();

        // initSp appends the stored constants to leftDataList in the map's iteration order, so
        // spinner position i is leftDataList.get(i).
        OneLevelSpinner spDayAvailable = initSp(SPUtil.getConstants(mActivity, "day_available"), leftDataList);
        spDayAvailable.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
            @Override
            public void getValue(String showText, int leftPosition) {
                mEtvFilter.onPressBack(); // 收起下拉菜单

                FilterCommonBean filterCommonBean = leftDataList.get(leftPosition);
                // 设置显示标题
                mEtvFilter.setTitle(filterCommonBean.getName(), 0);
                // 发送请求，显示数据
                mDayAvailable = filterCommonBean.getId();
                // Passing true resets paging, because pages fetched under the old filter no longer
                // apply.
                getNearbyList(true);
            }
        });
        OneLevelSpinner spProductType = initSp(SPUtil.getConstants(mActivity, "nearby_product_type"), middleDataList);
        spProductType.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
            @Override
            public void getValue(String showText, int leftPosition) {
                mEtvFilter.onPressBack(); // 收起下拉菜单

                FilterCommonBean filterCommonBean = middleDataList.get(leftPosition);
                // 设置显示标题
                mEtvFilter.setTitle(filterCommonBean.getName(), 1);
                // 发送请求，显示数据
                mProductType = filterCommonBean.getId();
                getNearbyList(true);
            }
        });
        OneLevelSpinner spSortType = initSp(SPUtil.getConstants(mActivity, "nearby_sort_type"), rightDataList);
        spSortType.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
            @Override
            public void getValue(String showText, int leftPosition) {
                mEtvFilter.onPressBack(); // 收起下拉菜单

                FilterCommonBean filterCommonBean = rightDataList.get(leftPosition);
                // 设置显示标题
                mEtvFilter.setTitle(filterCommonBean.getName(), 2);
                // 发送请求，显示数据
                mSort = filterCommonBean.getId();
                getNearbyList(true);
            }
        });

        // The order of these views must match titleArray and the tab indexes 0, 1 and 2 passed to
        // setTitle.
        viewArray.add(spDayAvailable);
        viewArray.add(spProductType);
        viewArray.add(spSortType);

        ArrayList<String> titleArray = new ArrayList<>();
        titleArray.add(mActivity.getResources().getString(R.string.all_date));
        titleArray.add(mActivity.getResources().getString(R.string.all_type));
        titleArray.add(mActivity.getResources().getString(R.string.sort));

        mEtvFilter.setValue(titleArray, viewArray);
    }
    // 设置Spinner的可选项目
    private OneLevelSpinner initSp(LinkedHashMap<String, String> data, final List<FilterCommonBean> dataList) {
        // Fills the caller's list in place. The listener closures keep that same list, so it must
        // not be replaced afterwards.
        for (Map.Entry<String, String> e : data.entrySet())
            dataList.add(new FilterCommonBean(e.getKey(), e.getValue()));

        return new OneLevelSpinner(mActivity, dataList);
    }


    /**
     * Requests one page and appends its items to mJsonData. With isCleanData true it first resets
     * to page 1 and puts an empty array on screen at once. With false it keeps the current rows
     * and fetches page mPageCount.
     */
    private void getNearbyList(final boolean isCleanData) {
        // Captured before any reset. The callbacks compare it with mJsonData to tell whether a
        // later full reload has replaced the list.
        final JSONArray shownList = mJsonData;
        // 显示加载框
        mBDialog.show();
        // 每次刷新列表清空之前请求的json数据，并从第一页开始请求
        if (isCleanData) {
            mPageCount = INIT_PAGE_NUM;
            mJsonData = null;
            mJsonData = new JSONArray();
            // The adapter is created on the first full load and reused after that. Each new array
            // reaches it through setmJsonData.
            if (mNearbyListAdapter == null) {
                mNearbyListAdapter = new NearbyListAdapter(mActivity, mJsonData);
                mPtrNearbyProduct.setAdapter(mNearbyListAdapter);
            }
            mNearbyListAdapter.setmJsonData(mJsonData);
            mNearbyListAdapter.notifyDataSetChanged();
        }

        Map<String, String> params = new HashMap<>();
        params.put("lable_id", mProductType); // 标签id
        params.put("day_available", mDayAvailable);
        params.put("page",  "" + mPageCount);
        params.put("sort", mSort);
        // 获取经纬度
        SharedPreferences sp = getSharedPreferences("location", MODE_PRIVATE);
        // These are empty strings until a location fix has been stored.
        params.put("latitude", sp.getString("latitude", ""));
        params.put("longitude", sp.getString("longitude", ""));
        // des_city_id is forwarded only when the launching intent supplies it. The map screen is
        // given the same extra.
        if (getIntent() != null && getIntent().getStringExtra("des_city_id") != null)
            params.put("des_city_id", getIntent().getStringExtra("des_city_id"));

        // 获取数据
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("https://m.tripshop.example/product/appProductListLableNearBy", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                // The dialog and the refresh indicator are closed before the stale check, so a
                // response that is dropped still clears the loading state.
                if (mBDialog.isShowing())
                    mBDialog.dismiss();
                if (mPtrNearbyProduct.isRefreshing())
                    mPtrNearbyProduct.onRefreshComplete();

                LogUtil.i(this, "身边列表页 response " + response);
                // Example: a pull-up asks for page 3, then a filter change triggers a reload. When
                // page 3 arrives, shownList is still the old array, so that page is discarded.
                if (!isCleanData && shownList != mJsonData) return; // a newer reload replaced the list
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getInt("status") == 200) {
                            JSONArray jsonData = jsonResponse.getJSONArray("data");
                            // Items are appended, never replaced, so page 2 rows land after the
                            // page 1 rows.
                            for (int i = 0; i < jsonData.length(); i++) {
                                mJsonData.put(jsonData.getJSONObject(i));
                            }
                            mNearbyListAdapter.setmJsonData(mJsonData);

                            mNearbyListAdapter.notifyDataSetChanged();
                        } else {
                            // Rolling back after a failed append makes the next pull-up ask for
                            // the same page. If page 3 fails, the counter returns to 2 and the
                            // next pull-up requests 3 again.
                            if (!isCleanData) mPageCount--;
                            // The server message is URL-decoded as UTF-8 before it is shown.
                            String info = URLDecoder.decode(jsonResponse.getString("info"), "UTF8");
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!isCleanData) mPageCount--;
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                // Rolls back only for an append whose list is still current. A full reload needs
                // no rollback because it always starts again at page 1.
                if (!isCleanData && shownList == mJsonData) mPageCount--;
                if (mPtrNearbyProduct.isRefreshing())
                    mPtrNearbyProduct.onRefreshComplete();
                if (mBDialog.isShowing())
                    mBDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The back icon finishes the activity. The map icon opens NearbyMapActivity and passes on
        // the same city extra.
        switch (v.getId()) {
            case R.id.ab_left:
                finish();
                break;
            // 切换到地图模式
            case R.id.ab_right:
                Intent toMap = new Intent(mActivity, NearbyMapActivity.class);
                if (getIntent() != null && getIntent().getStringExtra("des_city_id") != null)
                    toMap.putExtra("des_city_id", getIntent().getStringExtra("des_city_id"));
                startActivity(toMap);
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        mPageCount = INIT_PAGE_NUM;
        getNearbyList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Incremented before the request, so page 2 follows page 1. getNearbyList rolls it back if
        // that page fails.
        mPageCount++;
        getNearbyList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pull-to-refresh list counts its header row ahead of the adapter items, so the row
        // position is one higher than the adapter index.
        JSONObject product = (JSONObject) mNearbyListAdapter.getItem(position - 1);
        try {
            // Rows with an empty url do nothing on tap. A missing url key throws, and the
            // exception is only logged.
            if (product.getString("url") != null && !"".equals(product.getString("url"))) {
                String url = product.getString("url");
                Intent toWeb = new Intent(mActivity, WebViewActivity.class);
                toWeb.putExtra("url", url);
                startActivity(toWeb);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
