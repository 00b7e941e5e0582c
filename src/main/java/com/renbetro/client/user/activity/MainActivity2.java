/*
 * Hosts two tabs in the single container fl_main_content. MainFragment is added at start, and
 * DestinationFragment is added only on the first visit to its tab; after that, switching only
 * hides and shows the two fragments, so each keeps its state. Tab clicks and the title-bar right
 * icon all arrive through onClick. initView also starts Baidu push binding and, when the launching
 * intent carries toActivity set to InfoCenter, opens InfoCenterActivity on top. The static
 * isVisible flag follows onResume and onPause so that other code can check whether this screen is
 * in the foreground.
 */
package com.renbetro.client.user.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.renbetro.client.user.R;
import com.renbetro.client.user.fragment.DestinationFragment;
import com.renbetro.client.user.fragment.MainFragment;

/**
 * 首页：“首页”和“目的地”两个tab，标题栏右侧进入我的账户
 */
public class MainActivity2 extends BaseActivity {
    /**
     * 首页是否处于前台，DestinationFragment 只在首页可见时跳转到用户所在城市
     */
    public static boolean isVisible = false;

    private TextView mTvTabMain;
    private TextView mTvTabDestination;
    private Fragment mMainFragment;
    /**
     * 第一次切换到目的地tab时才创建
     */
    private Fragment mDestinationFragment;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_main2);
        // INVISIBLE, unlike GONE, keeps the icon's space in the title bar. onClick has no case for
        // ab_left, so nothing happens for it.
        mAbLeft.setVisibility(View.INVISIBLE);
        mAbRight.setImageResource(R.drawable.ab_my_account);
        mAbTitle.setText(R.string.app_name);

        mTvTabMain = (TextView) findViewById(R.id.tv_tab_main);
        mTvTabDestination = (TextView) findViewById(R.id.tv_tab_destination);
        mTvTabMain.setOnClickListener(this);
        mTvTabDestination.setOnClickListener(this);

        mMainFragment = new MainFragment();
        // Only the main fragment is added here. showMain and showDestination both rely on
        // mMainFragment already being in the fragment manager.
        getFragmentManager().beginTransaction().add(R.id.fl_main_content, mMainFragment).commit();
        selectTab(mTvTabMain, mTvTabDestination);

        //绑定百度推送，结果在 RenbetroPushMessageReceiver.onBind 中
        PushManager.startWork(getApplicationContext(), 0, "YOUR_BAIDU_API_KEY");

        // Only the intent that created the activity is checked here.
        toActivity(getIntent());
    }

    /**
     * 根据 toActivity 参数跳转，推送通知点击后为 "InfoCenter"，进入消息中心
     */
    private void toActivity(Intent intent) {
        // equals is called on the literal, so a missing extra or a null intent simply skips the
        // jump.
        if (intent != null && "InfoCenter".equals(intent.getStringExtra("toActivity"))) {
            Intent toInfoCenter = new Intent(mActivity, InfoCenterActivity.class);
            startActivity(toInfoCenter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set after super.onResume and cleared in onPause, so it is true only while
        // this activity is resumed.
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    /**
     * 显示首页tab
     */
    private void showMain() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // This stays null until the destination tab has been opened once, so there may be nothing
        // to hide.
        if (mDestinationFragment != null) {
            transaction.hide(mDestinationFragment);
        }
        transaction.show(mMainFragment).commit();
        selectTab(mTvTabMain, mTvTabDestination);
    }

    /**
     * 显示目的地tab
     */
    private void showDestination() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.hide(mMainFragment);
        // On the first visit the fragment is added instead of shown, in the same transaction that
        // hides the main fragment, so the two are never visible together.
        if (mDestinationFragment == null) {
            mDestinationFragment = new DestinationFragment();
            transaction.add(R.id.fl_main_content, mDestinationFragment);
        } else {
            transaction.show(mDestinationFragment);
        }
        transaction.commit();
        selectTab(mTvTabDestination, mTvTabMain);
    }

    /**
     * 切换tab的选中样式
     */
    private void selectTab(TextView selected, TextView other) {
        selected.setBackgroundResource(R.color.theme_green);
        selected.setTextColor(getResources().getColor(R.color.white));
        other.setBackgroundResource(R.drawable.tv_edge_line);
        other.setTextColor(getResources().getColor(R.color.theme_green));
        // setBackgroundResource 会重置padding，需要重新设置
        selected.setPadding(10, 20, 10, 20);
        other.setPadding(10, 20, 10, 20);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab_right://我的账户
                Intent toMyAccount = new Intent(mActivity, MyAccountActivity.class);
                startActivity(toMyAccount);
                break;
            case R.id.tv_tab_main:
                showMain();
                break;
            case R.id.tv_tab_destination:
                showDestination();
                break;
            default:
                break;
        }
    }
}
