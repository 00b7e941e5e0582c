/*
 * Fetches countries with their cities by a POST with no parameters. On a status of 200 it gives
 * the data.descity array to MoreCityAdapter to fill the ListView. A loading dialog is shown in
 * initView before the request and is dismissed first in both callbacks. A non-200 status shows the
 * URL-decoded info text as a toast, and a null or malformed body shows get_data_error. The
 * title-bar back icon finishes the page.
 */
package com.renbetro.client.user.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.MoreCityAdapter;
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
 * 更多城市：按国家分组显示城市，点击城市进入城市首页(由 MoreCityGvAdapter 处理)
 */
public class MoreCityActivity extends BaseActivity {
    /**
     * 国家列表，每行包含该国家的城市GridView
     */
    private ListView mLvMoreCity;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_more_city);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.more_city);
        mLvMoreCity = (ListView) findViewById(R.id.lv_more_city);
        // The dialog is shown before the request starts, and each callback checks isShowing before
        // dismissing it, so either path closes it.
        mBDialog.show();
        getMoreCity();
    }

    /**
     * 获取国家及城市数据
     */
    private void getMoreCity() {
        Map<String, String> params = new HashMap<String, String>();
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.travel-shop.example/product/appflighthotelfiltertype", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                if (mBDialog.isShowing()) {
                    mBDialog.dismiss();
                }
                LogUtil.i(this, "更多城市response " + response);
                // JsonUtil.isLegalJson screens the body before parsing. A body that passes but
                // lacks status, data or descity throws JSONException, which is only printed, and
                // the list is left without an adapter.
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getInt("status") == 200) {
                            JSONArray descity = jsonResponse.getJSONObject("data").getJSONArray("descity");
                            mLvMoreCity.setAdapter(new MoreCityAdapter(mActivity, descity));
                        } else {
                            // The info text is URL-decoded as UTF-8 before it is shown.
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
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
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
            default:
                break;
        }
    }
}
