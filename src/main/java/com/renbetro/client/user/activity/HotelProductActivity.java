/*
 * Shows a paged, pull-to-refresh product list fetched with a fixed label id, filtered by day
 * availability and sort order chosen from two spinners in a tab bar. Each filter choice and each
 * pull-down resets the page to 1 and calls getProductList(true), which replaces the shared
 * mJsonData. A pull-up raises the page and calls getProductList(false), which appends.
 * mDayAvailable, mSortType and mPageCount are read when a request is built, so they must be set
 * before getProductList is called. Tapping a row opens that product's url in WebViewActivity.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.HotelProductAdapter;
import com.renbetro.client.user.bean.FilterCommonBean;
import com.renbetro.client.user.twolevelmenu.view.ExpandTabView;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.MyPhoneUtil;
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
 * 酒店商品列表
 */
public class HotelProductActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {

    private ExpandTabView mEtvFilter;
    private PullToRefreshListView mPtrHotelProduct;
    private HotelProductAdapter mHotelProductAdapter;
    //页数
    private int mPageCount = INIT_PAGE_NUM;
    /**
     * First page number; pull-down and both filter listeners reset mPageCount to this before
     * reloading.
     */
    private static final int INIT_PAGE_NUM = 1;
    //日期筛选 all为全部
    private String mDayAvailable = "all";
    //排序 0默认
    private String mSortType = "0";

    /**
     * Rows shown by the adapter. A reload swaps in a new array instance instead of clearing this
     * one, and getProductList compares references to tell whether an append still belongs to the
     * current list.
     */
    private JSONArray mJsonData = new JSONArray();

    @Override
    protected void initView() {
        setContentView(R.layout.activity_hotel_product);

        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbRight.setImageResource(R.drawable.phone);
        mAbTitle.setText(R.string.hotel);

        mEtvFilter = (ExpandTabView) findViewById(R.id.expandtab_view);
        mPtrHotelProduct = (PullToRefreshListView) findViewById(R.id.ptr_hotel_product);

        // Starts with an "all" entry, so spinner position 0 always means no day filter and the
        // stored constants follow from position 1.
        List<FilterCommonBean> dayAvailableTypeList = new ArrayList<>();

        dayAvailableTypeList.add(new FilterCommonBean("all", mActivity.getResources().getString(R.string.all_date)));

        // initSp appends the stored constants after that entry; the listener below indexes this
        // same list by leftPosition, so spinner rows and list entries must stay in step.
        final OneLevelSpinner spDayAvailable = initSp(SPUtil.getConstants(mActivity, "day_available_type"),
                dayAvailableTypeList);

        spDayAvailable.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
            @Override
            public void getValue(String showText, int leftPosition) {
                // Closes the open dropdown, stores the chosen id, resets paging and shows the
                // chosen name on tab 0 before reloading with the new filter.
                mEtvFilter.onPressBack();
                mDayAvailable = dayAvailableTypeList.get(leftPosition).getId();
                mPageCount = INIT_PAGE_NUM;
                mEtvFilter.setTitle(dayAvailableTypeList.get(leftPosition).getName(), 0);
                getProductList(true);
            }
        });

        // Unlike the day list, this one has no fixed first entry; every row comes from the stored
        // sort_type constants.
        List<FilterCommonBean> sortTypeList = new ArrayList<>();

        final OneLevelSpinner spSortType = initSp(SPUtil.getConstants(mActivity, "sort_type"), sortTypeList);

        spSortType.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
            @Override
            public void getValue(String showText, int leftPosition) {
                mEtvFilter.onPressBack();
                mPageCount = INIT_PAGE_NUM;
                mSortType = sortTypeList.get(leftPosition).getId();
                mEtvFilter.setTitle(sortTypeList.get(leftPosition).getName(), 1);
                getProductList(true);
            }
        });

        // Views and titles are matched by index: index 0 is the day filter and index 1 the sort
        // filter, the same indexes the listeners pass to setTitle.
        ArrayList<View> viewArray = new ArrayList<>();

        viewArray.add(0, spDayAvailable);
        viewArray.add(1, spSortType);

        ArrayList<String> titleArray = new ArrayList<>();
        titleArray.add(getResources().getString(R.string.all_date));
        titleArray.add(getResources().getString(R.string.default_sort));

        mEtvFilter.setValue(titleArray, viewArray);

        View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.empty_common, mPtrHotelProduct, false);
        mPtrHotelProduct.setEmptyView(emptyView);

        // BOTH enables pull-down (reload from page 1) and pull-up (next page), which reach the two
        // OnRefreshListener2 methods below.
        mPtrHotelProduct.setMode(PullToRefreshBase.Mode.BOTH);
        mPtrHotelProduct.setOnRefreshListener(this);

        mPtrHotelProduct.setOnItemClickListener(this);

        // The dialog is shown only here, for the first load; the callbacks dismiss it only if it
        // is still showing, so later refreshes rely on the list's own indicator.
        mBDialog.show();
        getProductList(true);
    }

    /**
     * Copies each key/value pair into dataList as id/name in the map's iteration order, which for
     * a LinkedHashMap is insertion order, then builds a spinner over that list.
     */
    private OneLevelSpinner initSp(LinkedHashMap<String, String> data, List<FilterCommonBean> dataList) {
        for (Map.Entry<String, String> e : data.entrySet()) {
            dataList.add(new FilterCommonBean(e.getKey(), e.getValue()));
        }

        return new OneLevelSpinner(mActivity, dataList);
    }

    /**
     * Posts the current filters and page; isCleanData true means the response replaces the list,
     * false means it is appended as the next page.
     */
    private void getProductList(boolean isCleanData) {
        // Remembers which list instance this request was made for, so the callbacks can spot that
        // a reload has since replaced it.
        final JSONArray shownList = mJsonData;
        Map<String, String> params = new HashMap<>();
        params.put("lable_id", "1");
        params.put("day_available", mDayAvailable);
        params.put("page", mPageCount + "");
        params.put("sort", mSortType);
        // Coordinates default to empty strings when nothing has been saved under "location".
        SharedPreferences sp = getSharedPreferences("location", MODE_PRIVATE);
        params.put("latitude", sp.getString("latitude", ""));
        params.put("longitude", sp.getString("longitude", ""));

        // The destination city is sent only when the launching intent carries one.
        if (getIntent() != null && getIntent().getStringExtra("des_city_id") != null) {
            params.put("des_city_id", getIntent().getStringExtra("des_city_id"));
        }

        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("https://m.tripshop.example/product/appproductListlable", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                if (mBDialog.isShowing()) {
                    mBDialog.dismiss();
                }

                LogUtil.i(this, "酒店订单列表页数据 response " + response);

                mPtrHotelProduct.onRefreshComplete();
                // Drops a late append: if a reload's response already swapped in a new mJsonData,
                // this page's rows would be mixed into the new list. For example, page 3 is
                // pending, the user pulls down, page 1 arrives first; page 3 is then ignored.
                if (!isCleanData && shownList != mJsonData) return; // a newer reload replaced the list
                if (isCleanData) {
                    // Hands the new array to an existing adapter before any rows are added, so the
                    // list empties even if this response then turns out to be bad.
                    mJsonData = null;
                    mJsonData = new JSONArray();
                    if (mHotelProductAdapter != null) {
                        mHotelProductAdapter.setmJsonData(mJsonData);
                        mHotelProductAdapter.notifyDataSetChanged();
                    }
                }
                if (response != null && JsonUtil.isLegalJson(response)) {

                    try {
                        JSONObject responseJson = new JSONObject(response);
                        if (responseJson.getInt("status") == 200) {
                            //数据全部返回成功，可以进行下一步操作
                            JSONArray data = responseJson.getJSONArray("data");

                            // An empty page adds nothing and leaves the page count as it is.
                            if (data != null && data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    mJsonData.put(data.getJSONObject(i));
                                }

                                // The adapter is created on the first non-empty page and kept; it
                                // holds mJsonData itself, so the put calls above show after
                                // notifyDataSetChanged.
                                if (mHotelProductAdapter == null) {
                                    mHotelProductAdapter = new HotelProductAdapter(mActivity, mJsonData);
                                    mPtrHotelProduct.setAdapter(mHotelProductAdapter);
                                }

                                mHotelProductAdapter.notifyDataSetChanged();
                            }

                        } else {
                            // A rejected append rolls the page back, so the next pull-up asks for
                            // the same page again; e.g. page 2 failing returns mPageCount to 1.
                            if (!isCleanData) mPageCount--;
                            // The server message is URL-decoded as UTF-8 before it is shown.
                            String info = URLDecoder.decode(responseJson.getString("info"), "UTF8");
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
                // The page is given back only for an append still tied to the current list; after
                // a reload swap, the count belongs to the new list and is left alone.
                if (!isCleanData && shownList == mJsonData) mPageCount--;
                mPtrHotelProduct.onRefreshComplete();
                if (mBDialog.isShowing()) {
                    mBDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab_left:
                finish();
                break;
            case R.id.ab_right:
                MyPhoneUtil.dial(mActivity);

                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        mPageCount = INIT_PAGE_NUM;
        getProductList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Raised before the request; the callbacks lower it again if that page fails.
        mPageCount++;
        getProductList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mHotelProductAdapter != null) {
            // The list position is shifted down by one before indexing the adapter, so position 1
            // maps to item 0.
            JSONObject item = (JSONObject) mHotelProductAdapter.getItem(position - 1);
            try {
                // A row without url throws JSONException, which is logged and opens nothing.
                String url = item.getString("url");

                Intent toWebView = new Intent(mActivity, WebViewActivity.class);

                toWebView.putExtra("url", url);

                startActivity(toWebView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
