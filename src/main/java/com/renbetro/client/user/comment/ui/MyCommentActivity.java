/*
 * Shows the user's own comments in a pull-to-refresh list that pages through a server list
 * endpoint. initView wires up the list, its adapter and an empty view, then requests page 1 with
 * the progress dialog shown. Pulling down resets mPage and replaces the data; pulling up advances
 * mPage and appends. getData posts the page number, and its callback either hands the returned
 * array to setLvData or, when a load-more fails, steps mPage back so the same page is requested
 * again. mJsonData and mPage are the state shared between these paths.
 */
package com.renbetro.client.user.comment.ui;

import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.BaseActivity;
import com.renbetro.client.user.comment.adapter.MyCommentAdapter;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.ToastUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的点评
 */
public class MyCommentActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener2 {

    /**
     * First page number the server expects; pull-down refresh resets mPage to it.
     */
    private static final int INTT_PAGE_NUM = 1;
    private PullToRefreshListView mPtrLvMyComment;
    /**
     * Rows currently shown; replaced on refresh and appended to on load-more, then passed to the
     * adapter.
     */
    private JSONArray mJsonData = new JSONArray();
    private MyCommentAdapter mAdapter;
    /**
     * Page last requested. It is advanced before a load-more request and rolled back on a non-200
     * status, an unparsable response or a network error.
     */
    private int mPage = INTT_PAGE_NUM;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_comment);
        // 标题部分
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.my_comment);

        mPtrLvMyComment = (PullToRefreshListView) findViewById(R.id.ptr_my_comment);

        // Initial load in refresh mode (replace the data) with the progress dialog shown.
        getData(true, true);

        mPtrLvMyComment.setOnRefreshListener(this);
        // BOTH enables pull-down refresh and pull-up load-more, which are dispatched to the two
        // OnRefreshListener2 callbacks below.
        mPtrLvMyComment.setMode(PullToRefreshBase.Mode.BOTH);

        mAdapter = new MyCommentAdapter(mActivity, mJsonData);

        mPtrLvMyComment.setAdapter(mAdapter);

        // 为列表设置空的view
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_common,
                mPtrLvMyComment, false);
        // The list shows this view whenever the adapter has no rows.
        mPtrLvMyComment.setEmptyView(emptyView);
    }

    /**
     * isCleanData selects replace versus append in setLvData, and also decides whether a failure
     * undoes the mPage increment made by onPullUpToRefresh.
     */
    private void getData(final boolean isCleanData, final boolean isShowDialog) {
        if (isShowDialog)
            mBDialog.show();
        Map<String, String> param = new HashMap<String, String>();
        param.put("page", "" + mPage);

        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.server.example/service/appCommentList", param,
                new VolleyUtil.StringRequestCallback() {
                    @Override
                    public void onDataGetCorrect(String response) {
                        // The refresh indicator and dialog are closed before the response is
                        // inspected, so they stop whatever the response holds.
                        mPtrLvMyComment.onRefreshComplete();
                        mBDialog.dismiss();
                        LogUtil.i(this, "我的点评列表 " + response);
                        if (response != null
                                && JsonUtil.isLegalJson(response)) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                if (jsonResponse.getInt("status") == 200) {
                                    setLvData(isCleanData, jsonResponse.getJSONArray("data"));
                                } else {
                                    // Undo the load-more increment. For example, a pull-up that
                                    // moved mPage from 1 to 2 and got an error status sets it back
                                    // to 1, so the next pull-up requests page 2 again. Refreshes
                                    // already use the first page, so nothing is undone for them.
                                    if (!isCleanData) mPage--;
                                    // The server's info message arrives URL-encoded and is decoded
                                    // before it is toasted.
                                    String info = URLDecoder.decode(jsonResponse
                                            .getString("info"));
                                    ToastUtil.showShortToast(mActivity, info);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (!isCleanData) mPage--;
                            ToastUtil.showShortToast(mActivity, R.string.get_data_error);
                        }
                    }

                    @Override
                    public void onNetworkError(VolleyError volleyError) {
                        if (!isCleanData) mPage--;
                        mBDialog.dismiss();
                        mPtrLvMyComment.onRefreshComplete();
                    }
                });
    }

    /**
     * 设置listview的数据
     *
     * @param isCleanData 判断是是否是刷新数据，true是刷新数据
     * @param data
     */
    private void setLvData(boolean isCleanData, JSONArray data) {
        // 如果是刷新数据，则替换内存中的数据，否则就将新数据放到后面
        if (isCleanData) {
            mJsonData = data;
            mAdapter.update(mJsonData);
        } else {
            // Objects are appended one at a time; an element that cannot be read as an object is
            // skipped after its stack trace is printed.
            for (int i = 0; i < data.length(); i++) {
                try {
                    mJsonData.put(data.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mAdapter.update(mJsonData);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ab_left:
                finish();
                break;
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Reset to the first page so the response replaces the rows rather than appending to them.
        mPage = INTT_PAGE_NUM;
        getData(true, false);
    }

    /**
     * 上拉加载
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Advance before the request; getData undoes this if the request fails.
        mPage++;
        getData(false, false);
    }

}
