/*
 * Lists vouchers page by page in a pull-to-refresh list filtered by status and product type.
 * Pulling down or picking a filter resets mPage to 1 and posts a clean load, which swaps in an
 * empty mJsonData before appending results. Pulling up increments mPage and appends the next page
 * to the same array. The adapter is created once and pointed at mJsonData after every change. Each
 * request remembers which array was shown when it was sent, so a load-more reply that arrives
 * after a clean reload is dropped, and a failed load-more steps mPage back so the same page is
 * requested again.
 */
package com.renbetro.client.user.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.JsonArrayBaseAdapter;
import com.renbetro.client.user.adapter.MyVoucherAdapter;
import com.renbetro.client.user.bean.FilterCommonBean;
import com.renbetro.client.user.twolevelmenu.view.ExpandTabView;
import com.renbetro.client.user.util.JsonUtil;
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
 * 我的消费券页面
 */
public class MyVoucherListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2 {
    private ExpandTabView mEtvFilter;
    private PullToRefreshListView mPtrMyVoucher;
    private JsonArrayBaseAdapter mVoucherAdapter;
    /**
     * The array the adapter shows; a clean load replaces it with a new instance, which is also how
     * in-flight load-more requests detect that they are stale.
     */
    private JSONArray mJsonData = new JSONArray();
    private String mStatus = "0";//状态id
    private String mTypeId = "all";//商品类型id，默认为所有商品
    /**
     * Page number sent with each request; it is advanced before a load-more request and moved back
     * if that request fails.
     */
    private int mPage = INIT_PAGE;//默认页
    private static final int INIT_PAGE = 1;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_voucher_list);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.my_voucher);
        mEtvFilter = (ExpandTabView)findViewById(R.id.etv_filter);
        mPtrMyVoucher = (PullToRefreshListView)findViewById(R.id.ptr_my_voucher);
        // BOTH enables pull-down for a reload and pull-up for the next page.
        mPtrMyVoucher.setMode(PullToRefreshBase.Mode.BOTH);
        mPtrMyVoucher.setOnRefreshListener(this);
        View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.empty_voucher, mPtrMyVoucher, false);
        mPtrMyVoucher.setEmptyView(emptyView);
        // The request is posted before the filters are built, which works because it reads only
        // the default mStatus and mTypeId.
        mBDialog.show();
        getVoucherList(true);
        getFilter();
    }

    /**
     * 初始化消费券列表筛选器
     */
    private void getFilter(){
        //初始化筛选组件
        ArrayList<View> viewArray = new ArrayList<View>();
        final ArrayList<FilterCommonBean> leftDataList = new ArrayList<FilterCommonBean>();
        // Both lists start with an "all" entry ahead of the stored constants, so spinner position
        // 0 picks that entry and later positions map to the constants in insertion order.
        leftDataList.add(new FilterCommonBean("all", mActivity.getResources().getString(R.string.voucher_status)));
        final ArrayList<FilterCommonBean> rightDataList = new ArrayList<FilterCommonBean>();
        rightDataList.add(new FilterCommonBean("all", mActivity.getResources().getString(R.string.all_voucher)));

        final OneLevelSpinner spVoucherStatus = initSp(SPUtil.getConstants(mActivity,"ticket"), leftDataList);
        spVoucherStatus.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
            @Override
            public void getValue(String showText, int leftPosition) {
                mEtvFilter.onPressBack();
                FilterCommonBean filterCommonBean = leftDataList.get(leftPosition);
                mEtvFilter.setTitle(filterCommonBean.getName(), 0);
                mStatus = filterCommonBean.getId();//保存筛选出的状态
                // Resetting the page makes the clean load ask for page 1 under the new filter.
                mPage = INIT_PAGE;
                getVoucherList(true);
            }
        });

        final OneLevelSpinner spProductType = initSp(SPUtil.getConstants(mActivity,"voucher_product_type"), rightDataList);
        spProductType.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
            @Override
            public void getValue(String showText, int leftPosition) {
                mEtvFilter.onPressBack();
                FilterCommonBean filterCommonBean = rightDataList.get(leftPosition);
                mEtvFilter.setTitle(filterCommonBean.getName(), 1);
                mTypeId = filterCommonBean.getId();//保存筛选出的typeId
                mPage = INIT_PAGE;
                getVoucherList(true);
            }
        });
        // The status spinner is tab 0 and product type is tab 1, matching the setTitle indexes and
        // the title order below.
        viewArray.add(spVoucherStatus);
        viewArray.add(spProductType);
        ArrayList<String> titleArray = new ArrayList<String>();
        titleArray.add(mActivity.getResources().getString(R.string.voucher_status));
        titleArray.add(mActivity.getResources().getString(R.string.all_voucher));
        mEtvFilter.setValue(titleArray, viewArray);
    }

    /**
     * 初始化过滤条件选择框
     * @param data
     * @param dataList
     * @return
     */
    private OneLevelSpinner initSp(LinkedHashMap<String, String> data, List<FilterCommonBean> dataList){
        for (Map.Entry<String, String> e : data.entrySet()){
            dataList.add(new FilterCommonBean(e.getKey(), e.getValue()));
        }

        return new OneLevelSpinner(mActivity, dataList);
    }

    /***
     * 获取消费券列表数据
     */
    private void getVoucherList(final boolean isCleanData){
        // Captured at send time; the callbacks compare it with the current mJsonData to tell
        // whether a clean load has replaced the list since this request went out.
        final JSONArray shownList = mJsonData;
        final Map<String, String> params = new HashMap<String, String>();
        params.put("status", mStatus);
        params.put("type_id", mTypeId);
        // Sent as text, e.g. "3" for the third page.
        params.put("page", "" + mPage);
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("https://m.travelmall.example/member/appTicketListLabel", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                if (mBDialog.isShowing()){
                    mBDialog.dismiss();
                }
                LogUtil.i(this,"消费券列表response " + response);

                if (mPtrMyVoucher.isRefreshing()){
                    mPtrMyVoucher.onRefreshComplete();
                }
                if (!isCleanData && shownList != mJsonData) return; // a newer reload replaced the list

                if (response != null && JsonUtil.isLegalJson(response)){
                    // The list is emptied before the body is parsed, so even a non-200 reply to a
                    // refresh leaves an empty list.
                    if (isCleanData) {//处于初始化或下拉刷新状态,不需要加载更多，需要重新加载数据
                        mJsonData = null;//加载之前先释放之前的jsonData
                        mJsonData = new JSONArray();
                        // The adapter is created on the first load and reused afterwards through
                        // setmJsonData.
                        if (mVoucherAdapter == null) {
                            mVoucherAdapter = new MyVoucherAdapter(mActivity, mJsonData);
                            mPtrMyVoucher.setAdapter(mVoucherAdapter);
                        }
                        mVoucherAdapter.setmJsonData(mJsonData);
                        mVoucherAdapter.notifyDataSetChanged();//刷新列表
                    }
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getInt("status") == 200){
                            JSONArray data = jsonResponse.getJSONArray("data");
                            // Each returned item is appended, so on load-more page 2 follows page
                            // 1 in the same array; an empty data array leaves the list unchanged.
                            for (int i = 0; i < data.length(); i++){
                                mJsonData.put(data.getJSONObject(i));
                            }
                            if (mVoucherAdapter == null) {
                                mVoucherAdapter = new MyVoucherAdapter(mActivity, mJsonData);
                                mPtrMyVoucher.setAdapter(mVoucherAdapter);
                            }
                            mVoucherAdapter.setmJsonData(mJsonData);
                            mVoucherAdapter.notifyDataSetChanged();//刷新列表
                        } else {
                            // A failed load-more undoes its increment: mPage went from 2 to 3 for
                            // the request and returns to 2, so the next pull-up asks for page 3
                            // again.
                            if (!isCleanData) mPage--;
                            String info = URLDecoder.decode(jsonResponse.getString("info"), "UTF8");
                            //把返回消息中的“卷”替换为“券”
                            if (info != null && info.contains(mActivity.getResources().getString(R.string.juan))){
                                info = info.replace(mActivity.getResources().getString(R.string.juan), mActivity.getResources().getString(R.string.quan));
                            }
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Same page rollback for a null or malformed reply to a load-more.
                    if (!isCleanData) mPage--;
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                // Rolls back only when the list is still the one this request was sent for; after
                // a clean reload mPage was already reset to 1 and must not drop to 0.
                if (!isCleanData && shownList == mJsonData) mPage--;
                if (mPtrMyVoucher.isRefreshing()){
                    mPtrMyVoucher.onRefreshComplete();
                }
                if (mBDialog.isShowing()){
                    mBDialog.dismiss();
                }
            }
        });
    }

    /**
     * 点击事件触发
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ab_left://点击标题栏的返回按钮
                // The title-bar back button only finishes this screen, with no other routing.
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * 松开刷新
     * @param refreshView
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // The page is reset before the clean load so that later pull-ups continue from page 2.
        mPage = INIT_PAGE;
        getVoucherList(true);
    }

    /**
     * 上拉加载更多
     * @param refreshView
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Incremented before sending; the callbacks undo it if the request fails.
        mPage++;
        getVoucherList(false);
    }
}
