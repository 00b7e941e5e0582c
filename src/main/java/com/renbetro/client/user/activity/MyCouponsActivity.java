/*
 * Lists the user's coupons for one of three states at a time, paged from a POST that sends status
 * and page. A tab click calls changeCouponsType, which resets the page and the data and installs a
 * fresh MyCouponsAdapter. Pulling down reloads page 1, and pulling up increments mPage and
 * appends. mJsonData holds everything shown: every reload replaces it with a new array, and each
 * load-more keeps the array it started from, so a reply arriving after a reload is dropped. When a
 * load-more fails, the page counter is stepped back so the next pull asks for the same page again.
 */
package com.renbetro.client.user.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.MyCouponsAdapter;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的优惠券页面：未使用、已使用、已过期三种状态
 */
public class MyCouponsActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2 {
    private TextView mTvNotUse;
    private TextView mTvUsed;
    private TextView mTvExpired;
    private PullToRefreshListView mPtrMyCoupons;
    private MyCouponsAdapter mCouponsAdapter;
    /**
     * 当前状态下已加载的所有优惠券
     */
    private JSONArray mJsonData = new JSONArray();
    /**
     * 当前显示的优惠券状态，默认未使用
     */
    private MyCouponsAdapter.CouponsType mCouponsType = MyCouponsAdapter.CouponsType.NOT_USE;
    /**
     * The next page to request. It starts at 1 and only onPullUpToRefresh increases it.
     */
    private int mPage = INIT_PAGE;//默认页
    private static final int INIT_PAGE = 1;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_coupons);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.my_coupons);

        mTvNotUse = (TextView) findViewById(R.id.tv_coupons_not_use);
        mTvUsed = (TextView) findViewById(R.id.tv_coupons_used);
        mTvExpired = (TextView) findViewById(R.id.tv_coupons_expired);
        mTvNotUse.setOnClickListener(this);
        mTvUsed.setOnClickListener(this);
        mTvExpired.setOnClickListener(this);

        mPtrMyCoupons = (PullToRefreshListView) findViewById(R.id.ptr_my_coupons);
        // BOTH enables pull-down to reload and pull-up to load more; these arrive through the two
        // OnRefreshListener2 callbacks.
        mPtrMyCoupons.setMode(PullToRefreshBase.Mode.BOTH);
        mPtrMyCoupons.setOnRefreshListener(this);
        View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.empty_common, mPtrMyCoupons, false);
        mPtrMyCoupons.setEmptyView(emptyView);

        // The default tab is styled before the first load. No adapter exists yet, so the first
        // successful reply creates it.
        selectTab(mTvNotUse);
        mBDialog.show();
        getCouponsList(true);
    }

    /**
     * 切换优惠券状态，从第一页重新加载
     */
    private void changeCouponsType(MyCouponsAdapter.CouponsType couponsType, TextView tab) {
        mCouponsType = couponsType;
        selectTab(tab);
        //状态不同日期标签不同，需要新的适配器
        mJsonData = new JSONArray();
        mCouponsAdapter = new MyCouponsAdapter(mActivity, mJsonData, mCouponsType);
        mPtrMyCoupons.setAdapter(mCouponsAdapter);
        mPage = INIT_PAGE;
        mBDialog.show();
        getCouponsList(true);
    }

    /**
     * 设置选中的tab样式
     */
    private void selectTab(TextView selected) {
        TextView[] tabs = {mTvNotUse, mTvUsed, mTvExpired};
        for (TextView tab : tabs) {
            if (tab == selected) {
                tab.setBackgroundResource(R.color.theme_green);
                tab.setTextColor(getResources().getColor(R.color.white));
            } else {
                tab.setBackgroundResource(R.drawable.tv_edge_line);
                tab.setTextColor(getResources().getColor(R.color.theme_green));
            }
            // setBackgroundResource 会重置padding，需要重新设置
            tab.setPadding(10, 20, 10, 20);
        }
    }

    /**
     * 状态参数：0 未使用，1 已使用，2 已过期
     */
    private String getStatus() {
        switch (mCouponsType) {
            case USED:
                return "1";
            case EXPIRED:
                return "2";
            case NOT_USE:
            default:
                return "0";
        }
    }

    /**
     * 获取优惠券列表
     * @param isCleanData 为true时重新加载(初始化、切换状态、下拉刷新)，否则追加到列表后面
     */
    private void getCouponsList(final boolean isCleanData) {
        // Captured before sending. Comparing it with mJsonData in the callbacks tells whether a
        // reload replaced the list while this request was in flight.
        final JSONArray shownList = mJsonData;
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", getStatus());
        // For example, after two pull-ups from a fresh list, this sends page 3.
        params.put("page", "" + mPage);
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("https://m.travelmall.example/member/appCouponListLabel", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                if (mBDialog.isShowing()) {
                    mBDialog.dismiss();
                }
                LogUtil.i(this, "优惠券列表response " + response);
                // The refresh header or footer is closed even when the reply is then discarded.
                if (mPtrMyCoupons.isRefreshing()) {
                    mPtrMyCoupons.onRefreshComplete();
                }
                // Reload replies are never dropped here, so when two reloads overlap, the later
                // reply to arrive wins. A dropped load-more also leaves mPage alone, because the
                // reload has already reset it.
                if (!isCleanData && shownList != mJsonData) return; // a newer reload replaced the list
                if (response != null && JsonUtil.isLegalJson(response)) {
                    if (isCleanData) {
                        // The list is replaced only once a legal reply has arrived, so a failed
                        // reload keeps the old rows on screen.
                        mJsonData = new JSONArray();
                    }
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getInt("status") == 200) {
                            // Each returned object is appended. An empty data array adds nothing,
                            // and mPage is not stepped back, so the next pull-up asks for the
                            // following page.
                            JSONArray data = jsonResponse.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                mJsonData.put(data.getJSONObject(i));
                            }
                        } else {
                            // A rejected load-more steps mPage back. For example, a pull-up that
                            // asked for page 4 leaves mPage at 3, so the next pull-up asks for
                            // page 4 again; reloads are already at page 1.
                            if (!isCleanData) mPage--;
                            String info = URLDecoder.decode(jsonResponse.getString("info"), "UTF8");
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The adapter is null only before the first successful reply, because
                    // changeCouponsType always sets one before loading.
                    if (mCouponsAdapter == null) {
                        mCouponsAdapter = new MyCouponsAdapter(mActivity, mJsonData, mCouponsType);
                        mPtrMyCoupons.setAdapter(mCouponsAdapter);
                    }
                    // This is needed because a reload puts a new array in mJsonData while the
                    // adapter still holds the previous one.
                    mCouponsAdapter.setmJsonData(mJsonData);
                    mCouponsAdapter.notifyDataSetChanged();//刷新列表
                } else {
                    if (!isCleanData) mPage--;
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                // mPage is stepped back only for a load-more whose list is still current. If a
                // reload replaced the list, mPage was already reset to 1 and must not drop to 0.
                if (!isCleanData && shownList == mJsonData) mPage--;
                if (mPtrMyCoupons.isRefreshing()) {
                    mPtrMyCoupons.onRefreshComplete();
                }
                if (mBDialog.isShowing()) {
                    mBDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab_left://点击标题栏的返回按钮
                finish();
                break;
            case R.id.tv_coupons_not_use:
                changeCouponsType(MyCouponsAdapter.CouponsType.NOT_USE, mTvNotUse);
                break;
            case R.id.tv_coupons_used:
                changeCouponsType(MyCouponsAdapter.CouponsType.USED, mTvUsed);
                break;
            case R.id.tv_coupons_expired:
                changeCouponsType(MyCouponsAdapter.CouponsType.EXPIRED, mTvExpired);
                break;
            default:
                break;
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resetting before the call makes the request ask for page 1.
        mPage = INIT_PAGE;
        getCouponsList(true);
    }

    /**
     * 上拉加载更多
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // mPage is incremented before the request so that it carries the next page. The failure
        // paths undo this.
        mPage++;
        getCouponsList(false);
    }
}
