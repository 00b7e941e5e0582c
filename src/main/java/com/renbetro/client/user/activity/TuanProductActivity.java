/*
 * Shows a paged, filterable product list fetched over HTTP POST, and opens a tapped item's "url"
 * in WebViewActivity. initView starts two independent requests: getFilterType builds the three
 * filter tabs once its response arrives, and getProductList loads the first page. Pull-down and
 * every filter choice reset mPageCount to INIT_PAGE_NUM and reload with isCleanData true, which
 * swaps in a fresh mJsonData; pull-up increments mPageCount and appends. mPageCount and the three
 * filter strings are read when each request is built, so they must be set before getProductList is
 * called.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.TuanProductAdapter;
import com.renbetro.client.user.bean.FilterCommonBean;
import com.renbetro.client.user.twolevelmenu.view.ExpandTabView;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.OneLevelSpinner;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟团游列表 Activity
 */
public class TuanProductActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {

    // 初始页数
    private static final int INIT_PAGE_NUM = 1;

    // 列表
    private PullToRefreshListView mPtrTuan;
    // 列表适配器
    private TuanProductAdapter mTuanProductAdapter;

    // 页数
    private int mPageCount = INIT_PAGE_NUM;

    // 列表绑定数据，JSONArray
    private JSONArray mJsonData;

    // 出发地
    private String mStartCity = "0";
    // 排序类型
    private String mSortType = "0";
    // 目的地
    private String mDesCountry = "0";

    // 二级菜单
    private ExpandTabView mEtvFilter;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_tuan_product);
        mAbTitle.setText(R.string.tuan_product);
        mAbLeft.setImageResource(R.drawable.ab_back);
        // 初始化下拉列表
        mPtrTuan = (PullToRefreshListView)findViewById(R.id.ptr_tuan_product);
        mPtrTuan.setOnItemClickListener(this);

        // BOTH enables pull-down, handled by onPullDownToRefresh, and pull-up, handled by
        // onPullUpToRefresh; both reach this activity through the listener set next.
        mPtrTuan.setMode(PullToRefreshBase.Mode.BOTH);
        mPtrTuan.setOnRefreshListener(this);
        // 获取下拉框
        getFilterType();

        // 等待框
        mBDialog.show();
        // 获取数据
        getProductList(true);
    }

    /**
     * 获取产品列表
     * @param isCleanData 清除数据
     */
    private void getProductList(final boolean isCleanData) {
        // Captures the list array as it was at call time. A clean reload always assigns a new
        // JSONArray, so the callbacks compare this snapshot with mJsonData to tell whether a
        // reload replaced the list while this request was in flight.
        final JSONArray shownList = mJsonData;
        // The filter values start as "0" and the page is sent as text, e.g. mPageCount 3 gives
        // "3"; type_id is the same for every request.
        Map<String, String> params = new HashMap<String, String>();
        // 产品类型
        params.put("type_id", "14");
        // 出发地
        LogUtil.i(this, "出发地 " + mStartCity);
        params.put("cityid", mStartCity);
        // 目的地
        params.put("descountryid", mDesCountry);
        // 页数
        params.put("page", "" + mPageCount);
        // 排序方式
        params.put("sort", mSortType);

        // Both callbacks end the pull-to-refresh animation and hide the wait dialog before any
        // parsing, so a bad response does not leave the list stuck refreshing.
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.travel-shop.example/product/appproductlist", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                if (mBDialog.isShowing()) {
                    mBDialog.dismiss();
                }
                LogUtil.i(this, "跟团游列表页数据 response " + response);
                mPtrTuan.onRefreshComplete();
                // Drops a stale load-more response. If a pull-down or filter change ran in
                // between, appending this older page to the new array would mix results from
                // different queries. mPageCount is left alone because the reload already reset it.
                if (!isCleanData && shownList != mJsonData) return; // a newer reload replaced the list
                // 清除数据
                if (isCleanData) {
                    // The clean path empties the list before parsing, so the shown items disappear
                    // even if this response turns out to be an error. If the adapter already
                    // exists, it is pointed at the new empty array and redrawn.
                    mJsonData = null;
                    mJsonData = new JSONArray();

                    if (mTuanProductAdapter != null) {
                        mTuanProductAdapter.setmJsonData(mJsonData);
                        mTuanProductAdapter.notifyDataSetChanged();
                    }
                }
                // 设置数据及其适配器
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // Only status 200 appends rows. A 200 with an empty data array changes
                        // nothing beyond the clearing above, and a missing "data" key ends in the
                        // JSONException handler.
                        if (responseJson.getInt("status") == 200) {
                            JSONArray data = responseJson.getJSONArray("data");
                            // 有数据
                            if (data != null && data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    mJsonData.put(data.getJSONObject(i));
                                }
                                // 列表适配器
                                if (mTuanProductAdapter == null) {
                                    mTuanProductAdapter = new TuanProductAdapter(mActivity, mJsonData);
                                    mPtrTuan.setAdapter(mTuanProductAdapter);
                                }
                                mTuanProductAdapter.setmJsonData(mJsonData);
                                mTuanProductAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Undoes the increment made by onPullUpToRefresh so the next pull-up
                            // asks for the same page again. For example, if page 3 fails,
                            // mPageCount returns to 2 and the retry requests 3 again. A clean load
                            // keeps its reset value.
                            if (!isCleanData) mPageCount--;
                            // 后台设置的错误信息
                            String info = URLDecoder.decode(responseJson.getString("info"), "UTF8");
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Same rollback when the body is null or not valid JSON, followed by a generic
                    // error message.
                    if (!isCleanData) mPageCount--;
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                // Rolls back only for a load-more whose array is still current. If a reload
                // replaced the array, mPageCount was already reset to INIT_PAGE_NUM (1), and
                // decrementing would push it to 0.
                if (!isCleanData && shownList == mJsonData) mPageCount--;
                mPtrTuan.onRefreshComplete();
                if (mBDialog.isShowing()) {
                    mBDialog.dismiss();
                }
            }
        });
    }

    /**
     * 顶部 tab 初始化
     * @param data json 数据
     */
    private void initExpandTabView(JSONObject data) {
        // The tab view is looked up only when filter data arrives, so mEtvFilter stays null until
        // then; the spinner listeners that use it exist only from this point on.
        mEtvFilter = (ExpandTabView) findViewById(R.id.etv_filter);
        initTabViewItem(data);
    }

    /**
     * 二级菜单的item，【数据】
     * @param data json 数据
     */
    private void initTabViewItem(JSONObject data) {
        // Any JSONException, such as a missing "city", "descountry" or "sorttype" key, skips
        // setValue at the end and leaves the filter bar unpopulated.
        try {
            // 出发城市
            JSONArray startCity = data.getJSONArray("city");
            final List<FilterCommonBean> startCityList = new ArrayList<FilterCommonBean>();
            for (int i = 0; i < startCity.length(); i++) {
                JSONObject item = startCity.getJSONObject(i);
                // City and destination entries are objects: "id" becomes the request parameter and
                // "name" is the shown text.
                startCityList.add(new FilterCommonBean(item.getString("id"), item.getString("name")));
            }
            OneLevelSpinner spStartCity = new OneLevelSpinner(mActivity, startCityList);
            spStartCity.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
                @Override
                public void getValue(String showText, int leftPosition) {
                    // 关闭Tab
                    mEtvFilter.onPressBack();
                    // Each selection restarts from the first page and reloads with clearing, so
                    // results for the new filter are never appended to results of the old one.
                    mPageCount = INIT_PAGE_NUM;
                    mStartCity = startCityList.get(leftPosition).getId();
                    // Title index 0 matches spStartCity's position in viewArray below. The indices
                    // 0, 1 and 2 used by the three listeners must stay in step with that order.
                    mEtvFilter.setTitle(startCityList.get(leftPosition).getName(), 0);
                    getProductList(true);
                }
            });

            // 目的地
            JSONArray desCountry = data.getJSONArray("descountry");
            final List<FilterCommonBean> desCountryList = new ArrayList<FilterCommonBean>();
            for (int i = 0; i < desCountry.length(); i++) {
                JSONObject item = desCountry.getJSONObject(i);
                desCountryList.add(new FilterCommonBean(item.getString("id"), item.getString("name")));
            }
            OneLevelSpinner spDesCountry = new OneLevelSpinner(mActivity, desCountryList);
            spDesCountry.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
                @Override
                public void getValue(String showText, int leftPosition) {
                    // 关闭Tab
                    mEtvFilter.onPressBack();
                    mPageCount = INIT_PAGE_NUM;
                    mDesCountry = desCountryList.get(leftPosition).getId();
                    mEtvFilter.setTitle(desCountryList.get(leftPosition).getName(), 1);
                    getProductList(true);
                }
            });

            // 排序
            final JSONArray sortType = data.getJSONArray("sorttype");
            final List<FilterCommonBean> sortTypeList = new ArrayList<FilterCommonBean>();
            for (int i = 0; i < sortType.length(); i++) {
                // Sort options are plain strings, so the id sent as "sort" is the option's index
                // as text; for example, the third option sends "2".
                sortTypeList.add(new FilterCommonBean(i + "", sortType.getString(i)));
            }
            OneLevelSpinner spSortType = new OneLevelSpinner(mActivity, sortTypeList);
            // 排序设置
            spSortType.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
                @Override
                public void getValue(String showText, int leftPosition) {
                    // 关闭Tab
                    mEtvFilter.onPressBack();
                    mPageCount = INIT_PAGE_NUM;
                    mSortType = sortTypeList.get(leftPosition).getId();
                    mEtvFilter.setTitle(sortTypeList.get(leftPosition).getName(), 2);
                    getProductList(true);
                }
            });

            ArrayList<View> viewArray = new ArrayList<View>();
            // 设置三种筛选项
            viewArray.add(0, spStartCity);
            viewArray.add(1, spDesCountry);
            viewArray.add(2, spSortType);
            ArrayList<String> titleArray = new ArrayList<String>();
            // 三个 title
            titleArray.add(getResources().getString(R.string.start));
            titleArray.add(getResources().getString(R.string.destination));
            titleArray.add(getResources().getString(R.string.default_sort));

            // viewArray and titleArray are index-aligned: tab i shows titleArray[i] and opens
            // viewArray[i].
            mEtvFilter.setValue(titleArray, viewArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 跟团游列表页获取顶部选择项
     */
    private void getFilterType() {
        Map<String, String> param = new HashMap<String, String>();
        // The request carries no parameters, so the returned options do not reflect any current
        // selection.
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.travel-shop.example/product/appteamtourfiltertype", param, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                LogUtil.i(this, "跟团游筛选条件response " + response);
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // On status 200 the data object goes to initExpandTabView; otherwise the
                        // server's URL-decoded message is shown.
                        if (jsonResponse.getInt("status") == 200) {
                            initExpandTabView(jsonResponse.getJSONObject("data"));
                        } else {
                            String info = URLDecoder.decode(jsonResponse.getString("info"), "UTF8");
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mActivity, R.string.tuan_filter_get_error, Toast.LENGTH_SHORT).show();
                }
            }

            // Network failures are ignored: there is no message and no retry, the filter bar stays
            // empty, and the list still loads with the "0" defaults.
            @Override
            public void onNetworkError(VolleyError volleyError) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back icon is handled, and it closes the activity.
        switch (v.getId()) {
            case R.id.ab_left:
                finish();
                break;
        }
    }

    /**
     * 下拉刷新
     * @param refreshView
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Restarts at the first page; the clean load replaces the whole list.
        mPageCount = INIT_PAGE_NUM;
        getProductList(true);
    }

    /**
     * 上拉加载更多
     * @param refreshView
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Advances before requesting; getProductList decrements again if that page fails.
        mPageCount++;
        getProductList(false);
    }

    /**
     * item 点击事件
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Before the first non-empty page the adapter is null, and taps are ignored.
        if (mTuanProductAdapter != null) {
            // Subtracts one to turn the list's row position into an adapter index, as the list
            // counts one row ahead of the first item. The item's "url" opens in WebViewActivity
            // under this list's title; an item without "url" opens nothing.
            JSONObject item = (JSONObject) mTuanProductAdapter.getItem(position - 1);
            try {
                String url = item.getString("url");
                Intent toWebView = new Intent(mActivity, WebViewActivity.class);
                toWebView.putExtra("url", url);
                toWebView.putExtra("title", mActivity.getResources().getString(R.string.tuan_product));
                startActivity(toWebView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
