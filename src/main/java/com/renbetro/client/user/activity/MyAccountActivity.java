/*
 * Shows the account menu: a header with the nickname, and a list whose rows open the order,
 * voucher, coupon, comment, score, message, personal info, settings and about pages. Every entry
 * point checks LoginUtil first and sends a logged-out user to LoginActivity instead. onCreate does
 * the same check, so opening this page while logged out puts the login page on top of it. onResume
 * rereads the login state each time, so a user returning after login sees the header filled from
 * the userinfo preferences.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.comment.ui.MyCommentActivity;
import com.renbetro.client.user.comment.ui.MyScoreActivity;
import com.renbetro.client.user.util.LoginUtil;
import com.renbetro.client.user.widget.CustomerMenuHeader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 我的账户
 */
public class MyAccountActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * 显示昵称的头部
     */
    private CustomerMenuHeader mCmhMyAccount;
    /**
     * 我的账户菜单，行的顺序与 lv_title_my_account 一致
     */
    private ListView mLvMyAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs after super.onCreate. This activity is not finished, so it stays beneath
        // LoginActivity, and its onResume runs again when the login page closes.
        if (!LoginUtil.getInstance(mActivity).isLogin()) {
            toLogin();
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_account);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.my_account);

        mCmhMyAccount = (CustomerMenuHeader) findViewById(R.id.cmh_my_account);
        mCmhMyAccount.setOnClickListener(this);
        mLvMyAccount = (ListView) findViewById(R.id.lv_my_account);
        // Row text comes from lv_title_my_account, and onItemClick maps positions to pages by
        // index. Reordering the array without changing the switch would open the wrong pages.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.lv_title_my_account));
        mLvMyAccount.setAdapter(adapter);
        mLvMyAccount.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //登录后返回本页面时刷新昵称
        if (LoginUtil.getInstance(mActivity).isLogin()) {
            SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
            // With the empty default, a logged-in user with no saved nickname gets an empty
            // header.
            String nickName = sp.getString("m_nickname", "");
            try {
                // cookie中的昵称经过URL编码
                nickName = URLDecoder.decode(nickName, "UTF8");
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, the raw, still-encoded value is shown.
                e.printStackTrace();
            }
            mCmhMyAccount.getmTvNickName().setText(nickName);
        } else {
            mCmhMyAccount.getmTvNickName().setText(R.string.not_login_click);
        }
    }

    private void toLogin() {
        Intent toLogin = new Intent(mActivity, LoginActivity.class);
        startActivity(toLogin);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab_left:
                finish();
                break;
            case R.id.cmh_my_account:
                // Tapping the header does nothing once the user is logged in.
                if (!LoginUtil.getInstance(mActivity).isLogin()) {
                    toLogin();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //未登录时先去登录
        if (!LoginUtil.getInstance(mActivity).isLogin()) {
            toLogin();
            return;
        }
        Intent intent = null;
        // Position 0 is the first entry of lv_title_my_account. Any position past 8 leaves intent
        // null, and nothing is started.
        switch (position) {
            case 0://我的订单
                intent = new Intent(mActivity, MyOrderListActivity.class);
                break;
            case 1://我的电子券
                intent = new Intent(mActivity, MyVoucherListActivity.class);
                break;
            case 2://我的优惠券
                intent = new Intent(mActivity, MyCouponsActivity.class);
                break;
            case 3://我的点评
                intent = new Intent(mActivity, MyCommentActivity.class);
                break;
            case 4://我的积分
                intent = new Intent(mActivity, MyScoreActivity.class);
                break;
            case 5://消息中心
                intent = new Intent(mActivity, InfoCenterActivity.class);
                break;
            case 6://个人信息
                intent = new Intent(mActivity, ChgPersonalInfoActivity.class);
                break;
            case 7://设置
                intent = new Intent(mActivity, SettingActivity.class);
                break;
            case 8://关于
                intent = new Intent(mActivity, AboutRenbetroActivity.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
