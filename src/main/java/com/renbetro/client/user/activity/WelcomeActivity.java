/*
 * Shows the welcome layout without the action bar, then after DELAY_MILLIS runs toMainTask on
 * mHandler. toMainTask opens MainActivity2 and finishes this activity, so the back key does not
 * return here.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.renbetro.client.user.R;

/**
 * 欢迎页面（启动页），停留片刻后进入首页
 */
public class WelcomeActivity extends BaseActivity {
    /**
     * 欢迎页停留的时间(毫秒)
     */
    private static final long DELAY_MILLIS = 2000;

    private Handler mHandler = new Handler();

    @Override
    protected void initView() {
        setContentView(R.layout.activity_welcome);
        //欢迎页不显示标题栏
        if (mActionBar != null) {
            mActionBar.hide();
        }
        mHandler.postDelayed(toMainTask, DELAY_MILLIS);
    }

    /**
     * 跳转到首页并关闭欢迎页
     */
    private Runnable toMainTask = new Runnable() {
        @Override
        public void run() {
            Intent toMain = new Intent(mActivity, MainActivity2.class);
            startActivity(toMain);
            finish();
        }
    };

    @Override
    public void onClick(View v) {
    }
}
