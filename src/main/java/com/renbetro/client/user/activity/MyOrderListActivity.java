/*
 * Shows orders in a pull-to-refresh list filtered by order status and product type. initView
 * builds the two filter spinners, shows the loading dialog and posts the first request. Picking a
 * filter, pulling down, or resuming with the isFromCommentComplete extra stores the chosen values
 * in fields and posts again. Each successful response clears the current rows, then on status 200
 * installs a new adapter over the returned data array; tapping a row opens its h5_url in
 * WebViewActivity. The title-bar back button and the back key both go through goBack, which picks
 * the exit route from the fromWeb extra.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.JsonArrayBaseAdapter;
import com.renbetro.client.user.adapter.MyOrderAdapter;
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
 * 我的订单列表页
 */
public class MyOrderListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {
    private ExpandTabView mEtvFilter;
    private PullToRefreshListView mPtrMyOrder;
    /**
     * Created anew on each successful response and stays null until the first one, which is why
     * the response and click handlers check it before use.
     */
    private JsonArrayBaseAdapter mMyOrderAdapter;
    /**
     * Order status id sent as the status parameter; it starts at "1" and is replaced by the id of
     * the entry picked in the status spinner.
     */
    private String mStatus = "1";//订单状态筛选
    /**
     * Sent as producttype; "all" is also the id of the first entry in the product-type spinner, so
     * the default and that entry request the same data.
     */
    private String mProductType = "all";//商品类型筛选，默认为全部商品

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_order);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.my_order);
        mEtvFilter = (ExpandTabView)findViewById(R.id.etv_filter);
        mPtrMyOrder = (PullToRefreshListView)findViewById(R.id.ptr_my_order);
        // Inflated with the list as parent but not attached (false), so it gets layout params from
        // the list while setEmptyView decides where it goes; it appears whenever the adapter has
        // no rows, including after a failed load clears them.
        View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.empty_order, mPtrMyOrder, false);
        mPtrMyOrder.setEmptyView(emptyView);
        mPtrMyOrder.setOnRefreshListener(this);
        // Only pull-down is enabled, so the list never triggers the empty onPullUpToRefresh.
        mPtrMyOrder.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Filters are built before the first request; the request reads only mStatus and
        // mProductType, which keep their defaults until a spinner entry is picked.
        getFilter();
        // Both callbacks dismiss this dialog, whichever one arrives.
        mBDialog.show();
        getMyOrderListData(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when the launching intent carries isFromCommentComplete; the first load
        // already comes from initView, so a plain resume posts nothing.
        if (getIntent().getBooleanExtra("isFromCommentComplete", false)){
            getMyOrderListData(true);
        }
    }

    /***
     * 获取订单列表页数据
     */
    private void getMyOrderListData(final boolean isCleanData){
        final Map<String, String> params = new HashMap<String, String>();
        params.put("status", mStatus);
        params.put("producttype", mProductType);
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("https://m.travelmall.example/member/apporderListGroupLabel", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                if (mBDialog.isShowing()){
                    mBDialog.dismiss();
                }

                if (mPtrMyOrder.isRefreshing()){
                    mPtrMyOrder.onRefreshComplete();
                }
                LogUtil.i(this, "我的订单列表页数据response " + response);

                // Clearing the old adapter first means a non-200 or unreadable response leaves the
                // list empty and shows the empty view instead of keeping the previous rows.
                if (mMyOrderAdapter != null){
                    mMyOrderAdapter.setmJsonData(new JSONArray());
                    mMyOrderAdapter.notifyDataSetChanged();
                }

                if (response != null && JsonUtil.isLegalJson(response)){
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // 200 is the success code; any other value carries a URL-encoded message
                        // in info, which is decoded as UTF-8 and shown as a toast.
                        if (responseJson.getInt("status") == 200){
                            JSONArray orderData = responseJson.getJSONArray("data");
                            // A fresh adapter over the returned array replaces the old one instead
                            // of refilling it.
                            mMyOrderAdapter = new MyOrderAdapter(mActivity, orderData);
                            mPtrMyOrder.setAdapter(mMyOrderAdapter);
                            mMyOrderAdapter.notifyDataSetChanged();
                            // The row click handler is attached only after a successful load.
                            mPtrMyOrder.setOnItemClickListener(MyOrderListActivity.this);
                        } else {
                            String info = URLDecoder.decode(responseJson.getString("info"), "UTF8");
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null or malformed response shows a generic error toast.
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                LogUtil.i(this, "我的订单 " + volleyError);
                // On a network error the rows stay as they were, because the clearing step runs
                // only in the success callback.
                if (mPtrMyOrder.isRefreshing()){
                    mPtrMyOrder.onRefreshComplete();
                }

                if (mBDialog.isShowing()){
                    mBDialog.dismiss();
                }
            }
        });
    }

    /**
     * 初始化订单过滤器
     */
    private void getFilter(){
        ArrayList<View> viewArray = new ArrayList<View>();
        final ArrayList<FilterCommonBean> leftDataList = new ArrayList<FilterCommonBean>();
        final ArrayList<FilterCommonBean> rightDataList = new ArrayList<FilterCommonBean>();
        // The product-type list starts with an "all" entry ahead of the stored constants; the
        // status list has no such entry, so its first spinner row is the first stored constant.
        rightDataList.add(new FilterCommonBean("all", mActivity.getResources().getString(R.string.all_order)));

        // initSp fills leftDataList and builds the spinner over that same list, so leftPosition in
        // the listener indexes it directly; for example, position 0 is the first constant entry.
        final OneLevelSpinner spOrderStatus = initSp(SPUtil.getConstants(mActivity,"order"), leftDataList);
        spOrderStatus.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
            @Override
            public void getValue(String showText, int leftPosition) {
                // Closes the open dropdown, then shows the chosen name on tab 0, stores its id and
                // reloads with the new status.
                mEtvFilter.onPressBack();
                FilterCommonBean filterCommonBean = leftDataList.get(leftPosition);
                mEtvFilter.setTitle(filterCommonBean.getName(), 0);
                mStatus = filterCommonBean.getId();
                getMyOrderListData(true);
            }
        });

        final OneLevelSpinner spProductType = initSp(SPUtil.getConstants(mActivity,"order_product_type"), rightDataList);
        spProductType.setmOnSelectedListener(new OneLevelSpinner.OnSelectedListener() {
            @Override
            public void getValue(String showText, int leftPosition) {
                mEtvFilter.onPressBack();
                FilterCommonBean filterCommonBean = rightDataList.get(leftPosition);
                mEtvFilter.setTitle(filterCommonBean.getName(), 1);
                mProductType = filterCommonBean.getId();
                getMyOrderListData(true);
            }
        });
        // The order in which the spinners are added fixes the tab indexes: status is tab 0 and
        // product type is tab 1, matching the setTitle calls and the two titles below.
        viewArray.add(spOrderStatus);
        viewArray.add(spProductType);
        ArrayList<String> titleArray = new ArrayList<String>();
        titleArray.add(mActivity.getResources().getString(R.string.order_status));
        titleArray.add(mActivity.getResources().getString(R.string.all_order));
        mEtvFilter.setValue(titleArray, viewArray);

    }

    /**
     * 初始化过滤条件选择框
     * @param data
     * @param dataList
     * @return
     */
    private OneLevelSpinner initSp(LinkedHashMap<String, String> data, List<FilterCommonBean> dataList){
        // LinkedHashMap iteration follows insertion order, so spinner rows appear in the order the
        // constants were stored; keys become filter ids and values become display names.
        for (Map.Entry<String, String> e : data.entrySet()){
            dataList.add(new FilterCommonBean(e.getKey(), e.getValue()));
        }

        return new OneLevelSpinner(mActivity, dataList);
    }

    /**
     * 点击事件触发
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ab_left://点击标题栏的返回按钮
                goBack();
                break;

            default:
                break;
        }
    }

    /**
     * 返回
     */
    private void goBack() {
        //判断是否是从h5页面的h5协议跳转过来的这一情况
        if (getIntent() != null && getIntent().getBooleanExtra("fromWeb", false)){
            // When opened from a web page link, this starts the main screen with
            // FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above that screen if it is
            // already in the task, this one included, instead of stacking a new copy.
            Intent toMain = new Intent(mActivity, MainActivity2.class);
            toMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(toMain);
        } else {
            finish();
        }
    }

    /**
     * 响应返回键
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isGoBack = false;
        //点击返回键，返回
        if (keyCode == KeyEvent.KEYCODE_BACK){
            goBack();
            // Returning true marks the back key as handled, so the default back behaviour does not
            // also run; other keys go to the superclass.
            isGoBack = true;
        } else {
            isGoBack = super.onKeyDown(keyCode, event);
        }

        return isGoBack;
    }

    /**
     * 松开刷新
     * @param refreshView
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Always a full reload with the current filters; this list has no paging.
        getMyOrderListData(true);
    }

    /**
     * 上拉加载更多
     * @param refreshView
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    /**
     * 点击订单项触发
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mMyOrderAdapter != null){
            // Subtracting one turns the list's click position into an adapter index, so the row
            // reported as position 1 reads item 0.
            JSONObject order = (JSONObject)mMyOrderAdapter.getItem(position-1);
            try {
                // The value is unused, but getInt throws if producttype is missing or not a
                // number, and the catch then skips opening the page.
                order.getInt("producttype");
                Intent toLocalOrderDetail = new Intent(mActivity, WebViewActivity.class);
                toLocalOrderDetail.putExtra("url", order.getString("h5_url"));
                startActivity(toLocalOrderDetail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
