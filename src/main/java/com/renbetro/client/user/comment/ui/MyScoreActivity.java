/*
 * Shows the user's score records in a pull-to-refresh list under an inflated header. initView
 * builds the list and header and makes one request with the dialog shown. The callback checks the
 * status and passes the data array to bindData, which creates the adapter on the first successful
 * response and on later ones either replaces or appends rows. Non-200 responses toast the decoded
 * server info, and unparsable responses toast a generic error. The pull callbacks and onClick have
 * empty bodies, so this class starts no further loads.
 */
package com.renbetro.client.user.comment.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.BaseActivity;
import com.renbetro.client.user.comment.adapter.MyScoreAdapter;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.ToastUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的评分
 */
public class MyScoreActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener2 {

    private PullToRefreshListView mPtrLvMyScore;
    private MyScoreAdapter mAdapter;
    private TextView mTvScore;
    private TextView mTvColdScore;
    /**
     * Backing array for append mode; refresh mode replaces it with the new array and hands that
     * array to the adapter.
     */
    private JSONArray mJsonData = new JSONArray();

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_score);

        mPtrLvMyScore = (PullToRefreshListView) findViewById(R.id.ptr_my_score);
        mPtrLvMyScore.setOnRefreshListener(this);
        // The header is added to the inner ListView that the pull-to-refresh wrapper holds, not to
        // the wrapper itself.
        ListView realListview = mPtrLvMyScore.getRefreshableView();

        View headerView = LayoutInflater.from(mActivity).inflate(R.layout.header_my_score,
                realListview, false);
        realListview.addHeaderView(headerView);

        // The parameters are ordered (isShowDialog, isCleanData), the reverse of
        // MyCommentActivity.getData; this call shows the dialog and asks for replace mode.
        getData(true, true);

    }

    private void getData(final boolean isShowDialog, final boolean isCleanData) {
        if (isShowDialog)
            mBDialog.show();
        // The request body is empty, so no page number is sent.
        Map<String, String> params = new HashMap<String, String>();
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost(
                "http://m.server.example", params, new VolleyUtil.StringRequestCallback() {

                    @Override
                    public void onDataGetCorrect(String response) {
                        // Dismissed only when this call showed the dialog and it is still on
                        // screen.
                        if (isShowDialog && mBDialog.isShowing()) {
                            mBDialog.dismiss();
                        }
                        if (response != null
                                && JsonUtil.isLegalJson(response)) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                if (jsonResponse.getInt("status") == 200) {
                                    bindData(jsonResponse.getJSONArray("data"),
                                            isCleanData);
                                } else {
                                    String info = URLDecoder.decode(jsonResponse.getString("info"));
                                    ToastUtil.showShortToast(mActivity, info);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {

                            ToastUtil.showShortToast(mActivity, R.string.get_data_error);
                        }
                    }

                    @Override
                    public void onNetworkError(VolleyError volleyError) {
                        if (isShowDialog)
                            mBDialog.dismiss();
                    }

                });
    }

    private void bindData(JSONArray jsonData, boolean isCleanData) {
        // The adapter is created from the first array received, so the isCleanData flag only
        // matters from the second successful response onward.
        if (mAdapter == null) {
            mAdapter = new MyScoreAdapter(mActivity, jsonData);
            mPtrLvMyScore.setAdapter(mAdapter);
        } else {
            if (isCleanData) {
                mJsonData = jsonData;
                mAdapter.setmJsonData(mJsonData);
            } else {
                // Append each object from the new page, then notify the adapter of the change
                // instead of giving it a new array.
                for (int i = 0; i < jsonData.length(); i++) {
                    try {
                        mJsonData.put(jsonData.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }
}
