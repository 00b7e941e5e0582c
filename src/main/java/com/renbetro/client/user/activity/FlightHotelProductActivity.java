/*
 * Shows a paged, filterable list of flight-and-hotel products in a pull-to-refresh list, and opens
 * a tapped product's url in WebViewActivity. At start it posts two requests. One fetches the
 * filter options, which become the start-city, destination and sort dropdowns of the
 * ExpandTabView; the other fetches the first page of products. Every filter choice and every
 * pull-down resets mPageCount to 1 and reloads with isCleanData true, while a pull-up increments
 * mPageCount first and appends. All these paths share the selected filter ids, mPageCount and
 * mJsonData, and a reload swaps in a new mJsonData array so that late page results for the old
 * list can be recognized and dropped.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.FlightHotelProductAdapter;
import com.renbetro.client.user.bean.FilterCommonBean;
import com.renbetro.client.user.twolevelmenu.view.ExpandTabView;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.MyPhoneUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.OneLevelSpinner;
import com.renbetro.client.user.widget.TwoLevelSpinner;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for list taps, pull gestures and id-tagged requests; the id passed with
 * a request chooses the branch taken in onDataGetCorrect(String, int).
 */
public class FlightHotelProductActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, PullToRefreshBase.OnRefreshListener2, VolleyUtil.StringRequestCallback2 {
    private PullToRefreshListView mPtrFlightHotelProduct;
    private ListView mLvFlightHotelProduct;
    private FlightHotelProductAdapter mFlightHotelAdapter;
    private ExpandTabView expandTabView;
    private ArrayList<View> mViewArray = new ArrayList<>();
    private OneLevelSpinner mStartCitySpinner, mSortSpinner;
    private TwoLevelSpinner mDestinationSpinner;
    /**
     * Each selection holds the id of the chosen filter entry; until the user picks one it stays
     * empty and is sent as an empty string.
     */
    private String mSelectedStart = "", mSelectedDestCountry = "", mSelectedDestCity = "", mSelectedSort = "";
    /**
     * The page number of the last list request, starting at 1; pull-up raises it before
     * requesting, and failed page loads lower it back.
     */
    private int mPageCount = PAGE_INIT_VALUE;
    private static final int PAGE_INIT_VALUE = 1;
    /**
     * The rows the adapter shows; a clean reload replaces this array object rather than emptying
     * it, so its identity tells a page response whether its list is still current.
     */
    private JSONArray mJsonData = new JSONArray();

    @Override
    protected void initView() {
        setContentView(R.layout.activity_flight_hotel);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.flight_hotel);
        mAbRight.setImageResource(R.drawable.phone);

        mPtrFlightHotelProduct = (PullToRefreshListView) findViewById(R.id.ptr_flight_hotel_product);
        //PullToRefresh下拉刷新和上拉加载
        mPtrFlightHotelProduct.setMode(PullToRefreshBase.Mode.BOTH);
        mPtrFlightHotelProduct.setOnRefreshListener(this);

        mLvFlightHotelProduct = mPtrFlightHotelProduct.getRefreshableView();//Adapter设置见回调
        View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.empty_common, mLvFlightHotelProduct, false);
        mLvFlightHotelProduct.setEmptyView(emptyView);

        Map<String, String> params = new HashMap();
        // The filter request is tagged with id 1, so its result is handled by case 1 of
        // onDataGetCorrect(String, int).
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.travel-shop.example/product/appflighthotelfiltertype", params,
                this, 1);
        // The dialog is dismissed only in the product-list callbacks below, not when the filter
        // response arrives.
        mBDialog.show();

        // The first page goes out at once, without waiting for the filter options, so it carries
        // the empty filter ids.
        getListData(true);
    }

    private void getListData(final boolean isCleanData) {
        // Captures the list this request was made for; for example, if a pull-up asks for page 2
        // against array A and a filter change then installs array B, the page-2 response sees A !=
        // B and is discarded.
        final JSONArray shownList = mJsonData;
        Map<String, String> params = new HashMap();
        params.put("cityid", mSelectedStart);
        params.put("descountryid", mSelectedDestCountry);
        params.put("descityid", mSelectedDestCity);
        // Sends the page already adjusted by the caller, so onPullUpToRefresh has raised it before
        // this runs.
        params.put("page", mPageCount + "");//int型直接用"" + int
        params.put("sort", mSelectedSort);
        params.put("type_id", "3");
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.travel-shop.example/product/appproductlist", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                // The dialog and refresh header are closed before any check, so even a discarded
                // or failed response ends the loading state.
                if (mBDialog.isShowing()) mBDialog.dismiss();
                if (mPtrFlightHotelProduct.isRefreshing()) mPtrFlightHotelProduct.onRefreshComplete();
                LogUtil.i(this, "机加酒数据response " + response);
                if (!isCleanData && shownList != mJsonData) return; // a newer reload replaced the list
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        if (isCleanData) {//重新刷新数据
                            // A new array instead of clearing the old one, which is what makes
                            // shownList differ for page requests still in flight.
                            mJsonData = null;
                            mJsonData = new JSONArray();
                            // The adapter is pointed at the empty array straight away, so the old
                            // rows disappear even when the status is not 200 or the data is empty.
                            if (mFlightHotelAdapter != null) {
                                mFlightHotelAdapter.setmJsonData(mJsonData);
                                mFlightHotelAdapter.notifyDataSetChanged();
                            }
                        }
                        if (responseJson.getInt("status") == 200) {
                            JSONArray data = responseJson.getJSONArray("data");
                            if (data != null && data.length() > 0) {
                                // Appends after any rows already held, so page 2 follows page 1 in
                                // the same array.
                                for (int i = 0; i < data.length(); i++)
                                    mJsonData.put(data.getJSONObject(i));//本地循环，无网络请求
                                // The first successful response creates and attaches the adapter;
                                // later ones only hand it the current array.
                                if (mFlightHotelAdapter == null) {
                                    mFlightHotelAdapter = new FlightHotelProductAdapter(mActivity, mJsonData);
                                    mPtrFlightHotelProduct.setAdapter(mFlightHotelAdapter);
                                } else mFlightHotelAdapter.setmJsonData(mJsonData);
                                mFlightHotelAdapter.notifyDataSetChanged();
                                // The item listener is attached only once rows exist, so taps
                                // before the first successful load do nothing.
                                mPtrFlightHotelProduct.setOnItemClickListener(FlightHotelProductActivity.this);
                            }
                        } else {
                            // Undoes the pull-up increment so the next pull-up asks for the same
                            // page again; clean reloads already sit at page 1 and are left alone.
                            if (!isCleanData) mPageCount--;
                            // The server message is URL-decoded as UTF-8 before being shown; an
                            // encoding failure is caught below and then no toast appears.
                            String info = URLDecoder.decode(responseJson.getString("info"), "UTF8");
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // An unusable response also rolls back a pull-up page, for example from 4 back
                    // to 3.
                    if (!isCleanData) mPageCount--;
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                // The page is rolled back only for a pull-up whose list is still shown; if a
                // reload has replaced the list, mPageCount was already reset to 1 and must not
                // drop to 0.
                if (!isCleanData && shownList == mJsonData) mPageCount--;
                if (mBDialog.isShowing()) mBDialog.dismiss();
                if (mPtrFlightHotelProduct.isRefreshing()) mPtrFlightHotelProduct.onRefreshComplete();
            }
        });
    }

    @Override//点击
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ab_left:
                finish();
                break;
            case R.id.ab_right:
                // The right action-bar icon, set to a phone image in initView, starts a call
                // through MyPhoneUtil.
                MyPhoneUtil.dial(mActivity);
                break;
        }
    }

    @Override//条目点击
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts one row ahead of the adapter's items, so 1 is subtracted: the first
        // product arrives as position 1 and reads adapter index 0.
        JSONObject item = (JSONObject) mFlightHotelAdapter.getItem(position - 1);
        try {
            // A row without a url key throws JSONException, which is caught below, so no page
            // opens.
            String url = item.getString("url");
            if (url != null) {
                Intent toProductDetail = new Intent(mActivity, WebViewActivity.class);
                toProductDetail.putExtra("url", url);
                startActivity(toProductDetail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override//条目选择
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override//下拉刷新
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down always restarts at page 1 with a clean reload, whatever page was reached.
        mPageCount = PAGE_INIT_VALUE;
        getListData(true);
    }

    @Override//上拉刷新
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // For example, page 3 becomes 4 before the request; the callbacks bring it back to 3 if
        // the load fails.
        mPageCount++;
        getListData(false);
    }

    @Override
    public void onDataGetCorrect(String response, int id) {
        switch (id) {
            // Wraps the response's data array directly in a new adapter, leaving mJsonData and
            // mPageCount untouched; an empty array only shows the no-more-data toast.
            case 0:
                LogUtil.i(this, "机加酒数据response " + response);
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        if (responseJson.getInt("status") == 200) {
                            JSONArray data = responseJson.getJSONArray("data");
                            if (data != null && data.length() > 0) {
                                mFlightHotelAdapter = new FlightHotelProductAdapter(mActivity, data);
                                mPtrFlightHotelProduct.setAdapter(mFlightHotelAdapter);
                                mFlightHotelAdapter.notifyDataSetChanged();
                            } else Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                LogUtil.i(this, "机加酒筛选response " + response);
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        if (responseJson.getInt("status") == 200) {

                            // descity holds one entry per destination country, each with its list
                            // of cities; its shape is mirrored by LeftData.
                            JSONArray desCity = responseJson.getJSONObject("data").getJSONArray("descity");
                            expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);

                            Gson gson = new Gson();
                            Type typeToken = new TypeToken<ArrayList<LeftData>>() {
                            }.getType();
                            // The JSONArray is turned back into JSON text by string concatenation
                            // so Gson can map it onto LeftData objects by field name.
                            final List<LeftData> mLeftRawDataList = gson.fromJson(desCity + "", typeToken);//二级菜单数据

                            final List<FilterCommonBean> mLeftDataList = new ArrayList<>();//左侧一级数据，FilterCommonBean不带Children
                            final SparseArray<LinkedList<FilterCommonBean>> mChildren = new SparseArray<>();//右侧二级数据
                            for (int i = 0; i < mLeftRawDataList.size(); i++) {
                                LeftData leftData = mLeftRawDataList.get(i);
                                //左侧
                                mLeftDataList.add(new FilterCommonBean(leftData.getCountry_id(), leftData.getCountry_name()));
                                //右侧
                                LinkedList<FilterCommonBean> cityInfo = new LinkedList<>();
                                for (int j = 0; j < leftData.getCity_info().size(); j++) {
                                    LeftData.CityInfo rightData = leftData.getCity_info().get(j);
                                    cityInfo.add(new FilterCommonBean(rightData.getCity_id(), rightData.getCity_name()));
                                }

                                // Cities are keyed by the country's index in mLeftDataList, so one
                                // leftPosition from the spinner finds both the country and its
                                // city list.
                                mChildren.put(i, cityInfo);//mChildren从0开始。对应leftPosition
                            }
                            mDestinationSpinner = new TwoLevelSpinner(this, mLeftDataList, mChildren);

                            final List<FilterCommonBean> sortList = new ArrayList<>();
                            JSONArray sortType = responseJson.getJSONObject("data").getJSONArray("sorttype");
                            for (int i = 0; i < sortType.length(); i++)
                                sortList.add(new FilterCommonBean(i + "", sortType.getString(i)));
                            mSortSpinner = new OneLevelSpinner(mActivity, sortList);

                            final List<FilterCommonBean> startList = new ArrayList<>();
                            JSONArray start = responseJson.getJSONObject("data").getJSONArray("city");
                            for (int i = 0; i < start.length(); i++)
                                startList.add(new FilterCommonBean(start.getJSONObject(i).getString("id"), start.getJSONObject(i).getString("name")));
                            mStartCitySpinner = new OneLevelSpinner(mActivity, startList);

                            // The order of views here must match the tab labels below and the
                            // title indices 0, 1 and 2 used in the listeners.
                            mViewArray.add(mStartCitySpinner);//筛选，整视图内容
                            mViewArray.add(mDestinationSpinner);
                            mViewArray.add(mSortSpinner);
                            ArrayList<String> mTextArray = new ArrayList<>();//筛选，标签文字
                            mTextArray.add(mActivity.getResources().getString(R.string.start));
                            mTextArray.add("区域");
                            mTextArray.add("排序");
                            // The tab bar is filled only after all three spinners exist; a non-200
                            // status or a JSON error leaves it empty.
                            expandTabView.setValue(mTextArray, mViewArray);//筛选标签文字与视图整合

                            mStartCitySpinner.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
                                @Override
                                public void getValue(String showText, int leftPosition) {
                                    // Each selection closes the open dropdown, stores the chosen
                                    // id, shows its name on tab 0, and reloads from page 1.
                                    expandTabView.onPressBack();
                                    mSelectedStart = startList.get(leftPosition).getId();
                                    mPageCount = PAGE_INIT_VALUE;
                                    expandTabView.setTitle(startList.get(leftPosition).getName(), 0);//筛选状态回显 左0，右1，排序2
                                    getListData(true);
                                }
                            });

                            mDestinationSpinner.setmOnSelectedListener(new TwoLevelSpinner.OnSelectedListener() {
                                @Override
                                public void getValue(String showText, int leftPosition, int rightPosition) {
                                    expandTabView.onPressBack();
                                    mLeftDataList.get(leftPosition).getName();

                                    mSelectedDestCountry = mLeftDataList.get(leftPosition).getId();
                                    // The destination filter sends both the country id and the
                                    // chosen city id, looked up by the same leftPosition used for
                                    // the country.
                                    mSelectedDestCity = mChildren.get(leftPosition).get(rightPosition).getId();

                                    String rightname = mChildren.get(leftPosition).get(rightPosition).getName();
                                    // The destination tab shows the city name only, not the
                                    // country name.
                                    expandTabView.setTitle(rightname, 1);
                                    mPageCount = PAGE_INIT_VALUE;
                                    getListData(true);
                                }
                            });

                            mSortSpinner.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
                                @Override
                                public void getValue(String showText, int leftPosition) {
                                    expandTabView.onPressBack();
                                    // The stored value is the index-based id built above, not the
                                    // label text.
                                    mSelectedSort = sortList.get(leftPosition).getId();
                                    expandTabView.setTitle(sortList.get(leftPosition).getName(), 2);
                                    mPageCount = PAGE_INIT_VALUE;
                                    getListData(true);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Failures of id-tagged requests, such as the filter request, are ignored here, so no message
     * is shown and the tab bar stays empty.
     */
    @Override
    public void onNetworkError(VolleyError volleyError, int id) {

    }

    /**
     * Gson target for one descity entry: a country's id and name plus its cities, filled by
     * matching the JSON keys country_id, country_name and city_info to these field names.
     */
    private class LeftData {
        private String country_id;
        private String country_name;
        private List<CityInfo> city_info;

        public String getCountry_id() {
            return country_id;
        }

        public void setCountry_id(String country_id) {
            this.country_id = country_id;
        }

        public String getCountry_name() {
            return country_name;
        }

        public void setCountry_name(String country_name) {
            this.country_name = country_name;
        }

        public List<CityInfo> getCity_info() {
            return city_info;
        }

        public void setCity_info(List<CityInfo> city_info) {
            this.city_info = city_info;
        }

        /**
         * One city of a country, filled from the city_id and city_name keys of a city_info
         * element.
         */
        private class CityInfo {
            private String city_id;
            private String city_name;

            public String getCity_id() {
                return city_id;
            }

            public void setCity_id(String city_id) {
                this.city_id = city_id;
            }

            public String getCity_name() {
                return city_name;
            }

            public void setCity_name(String city_name) {
                this.city_name = city_name;
            }
        }
    }
}
