/*
 * Shows the signed-in user's messages in a list, loaded from the server each time the screen
 * resumes. onCreate sends a user who is not logged in to LoginActivity without finishing this
 * screen, so coming back from login resumes here and onResume then loads. getInfo posts the stored
 * user id with request id 0, and the result arrives in onDataGetCorrect or onNetworkError, which
 * both dismiss the loading dialog getInfo created.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.InfoAdapter;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.LoginUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.CustomeLoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoCenterActivity extends BaseActivity implements VolleyUtil.StringRequestCallback2 {
    private ListView mLvInfo;
    private ViewGroup mVpNoneInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LoginUtil.getInstance(mActivity).isLogin()) {
            Intent toLogin = new Intent(mActivity, LoginActivity.class);
            startActivity(toLogin);
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_info_center);
        mLvInfo = (ListView) findViewById(R.id.lv_info);
        mVpNoneInfo = (ViewGroup) findViewById(R.id.vp_none_info);
        // ListView.setEmptyView only toggles visibility, so the empty view is added to the list's
        // parent to be displayed at all.
        View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.empty_common, mLvInfo, false);
        ((ViewGroup) mLvInfo.getParent()).addView(emptyView);
        mLvInfo.setEmptyView(emptyView);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded so no request is sent while logged out; it runs on every resume, so messages
        // reload after returning from other screens.
        if (LoginUtil.getInstance(mActivity).isLogin()) {
            getInfo();
        }
    }

    private void getInfo() {
        // A new dialog is built on each call and replaces mBDialog, which the callbacks dismiss.
        mBDialog = new CustomeLoadingDialog(mActivity, mActivity.getResources().getString(R.string.is_sending_request));
        mBDialog.show();
        Map<String, String> params = new HashMap<>();
        SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        // An empty string is sent when no m_uid is stored.
        params.put("user_id", sp.getString("m_uid", ""));
        //加密后的uid
        LogUtil.i(this, "加密后的用户id" + sp.getString("m_uid", ""));
        params.put("source", "1");
        // Request id 0 is matched by the switch in onDataGetCorrect; responses with other ids are
        // ignored there.
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.tripshop.example/service/appMessageCenter", params, this, 0);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        mAbLeft.setImageResource(R.drawable.ab_back);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ab_left:
                goBack();
                break;
        }
    }

    private void goBack() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key goes through goBack like the action-bar button and is reported as handled;
        // other keys fall to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onDataGetCorrect(String response, int id) {
        switch (id) {
            case 0:
                mBDialog.dismiss();
                LogUtil.i(this, "消息中心 response " + response);
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getInt("status") == 200) {
                            JSONArray data = jsonResponse.getJSONArray("data");
                            // A fresh adapter is built for every successful response, replacing
                            // the old list; the placeholder group is hidden and the list shown.
                            BaseAdapter adapter = new InfoAdapter(mActivity, data);
                            mLvInfo.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            mVpNoneInfo.setVisibility(View.GONE);
                            mLvInfo.setVisibility(View.VISIBLE);

                        } else {
                            // A non-200 status leaves the previous list as it is and shows the
                            // decoded server message.
                            String info = URLDecoder.decode(jsonResponse.getString("info"), "UTF8");
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onNetworkError(VolleyError volleyError, int id) {
        // A network failure only closes the dialog; the list keeps whatever it showed before.
        mBDialog.dismiss();
    }
}
