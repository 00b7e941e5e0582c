/*
 * Collects an account and a password, checks that neither is empty, and passes them to LoginTask
 * as two form pairs named username and password. initView binds the views and sends clicks from
 * the login button and the recover-password text to onClick. onClick dispatches to login, to
 * RecoverPwdActivity, or to finish for the title-bar back icon set on mAbLeft. login starts the
 * task and returns at once, without waiting for any result.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.task.LoginTask;
import com.renbetro.client.user.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 登录页面，登录成功后由 LoginTask 关闭本页面
 */
public class LoginActivity extends BaseActivity {
    /**
     * 账号输入框
     */
    private EditText mEtAccount;
    /**
     * 密码输入框
     */
    private EditText mEtPwd;
    private Button mBtnLogin;
    /**
     * 找回密码
     */
    private TextView mTvRecoverPwd;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_login);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.login);

        mEtAccount = (EditText) findViewById(R.id.et_account);
        mEtPwd = (EditText) findViewById(R.id.et_pwd);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mTvRecoverPwd = (TextView) findViewById(R.id.tv_recover_pwd);
        mBtnLogin.setOnClickListener(this);
        mTvRecoverPwd.setOnClickListener(this);
    }

    /**
     * 登录
     */
    private void login() {
        // Concatenating with an empty string turns the Editable into a String. Nothing is trimmed,
        // so only a completely empty field is rejected, and spaces are sent as typed.
        String account = "" + mEtAccount.getText();
        String pwd = "" + mEtPwd.getText();
        // The account is checked before the password, so when both are empty only the account
        // toast appears and no request is made.
        if ("".equals(account)) {
            ToastUtil.showShortToast(mActivity, R.string.account_not_null);
            return;
        }
        if ("".equals(pwd)) {
            ToastUtil.showShortToast(mActivity, R.string.pwd_not_null);
            return;
        }
        // The keys are fixed strings sent as form fields, and LoginTask receives the whole list as
        // its single execute argument.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", account));
        params.add(new BasicNameValuePair("password", pwd));
        LoginTask loginTask = new LoginTask(mActivity);
        loginTask.execute(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab_left:
                finish();
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_recover_pwd://忘记密码
                Intent toRecoverPwd = new Intent(mActivity, RecoverPwdActivity.class);
                startActivity(toRecoverPwd);
                break;
            default:
                break;
        }
    }
}
