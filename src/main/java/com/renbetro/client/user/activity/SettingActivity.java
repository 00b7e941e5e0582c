/*
 * Shows the settings list and acts on taps by position. Row 1 opens the change-password screen,
 * row 2 clears the app's stored data and the WebView cache, and other rows do nothing.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.SettingAdapter;
import com.renbetro.client.user.util.CacheManager;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * 设置listview
     */
    private ListView mLvSetting;

    /**
     * Created on the first cache clear and then reused, since clearCache is called on a WebView
     * instance.
     */
    private WebView mWv;

    @Override
    protected void initView() {

        setContentView(R.layout.activity_setting);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mLvSetting = (ListView) findViewById(R.id.lv_setting);
        final SettingAdapter settingAdapter = new SettingAdapter(mActivity);
        mLvSetting.setAdapter(settingAdapter);
        mLvSetting.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ab_left:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // These positions must match the row order the SettingAdapter produces; a row added above
        // them would shift these cases.
        switch (position) {

            case 1:
                Intent toChgPwd = new Intent(mActivity, ChgPwdActivity.class);
                startActivity(toChgPwd);
                break;
            case 2:
                CacheManager.cleanApplicationData(mActivity);
                if (mWv == null) {
                    mWv = new WebView(mActivity);
                }
                // Passing true also deletes cached files on disk, not only the in-memory cache.
                mWv.clearCache(true);
                Toast.makeText(mActivity, R.string.clear_cache_success, Toast.LENGTH_SHORT).show();

                break;
        }
    }
}
