/*
 * Lets the user change the account email in two requests. obtainVerifyCode checks the typed
 * address and posts it to request a code. saveNewEmail then posts the stored address together with
 * the typed code. mStrEmail links the two steps, so save sends the address read when the obtain
 * button was last pressed, not what the field holds at save time. After a code is sent, a
 * Handler-driven runnable counts the obtain button down from 120 seconds and re-enables it at
 * zero. onDestroy removes that runnable.
 */
package com.renbetro.client.user.activity;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.util.DialogUtil;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.PatternUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改邮箱
 *
 */
public class ChgEmailActivity extends BaseActivity {

    private EditText mEtEmail;
    private Button   mBtnObtainCode;

    private Button   mBtnSave;
    private EditText mEtVerifyCode;

    private String mStrEmail;
    private String mStrCode;

    /**
     * Length of the resend countdown in seconds, and the value the counter is reset to.
     */
    private static final int INIT_SECOND = 120;

    private Handler mHandler = new Handler();
    /**
     * False while a countdown runs; updateSecondTask stops rescheduling itself once this is true
     * again.
     */
    private boolean isCouldObtainCode = true;//判断验证码是否可以被获取
    private int mObstaonCodeSecond = INIT_SECOND;//重新获取验证码的时间

    @Override
    protected void initView() {
        setContentView(R.layout.activity_chg_email);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.chg_email);
        mEtEmail = (EditText)findViewById(R.id.et_email);
        mBtnObtainCode = (Button)findViewById(R.id.btn_obtail_code);
        mEtVerifyCode = (EditText)findViewById(R.id.et_verify_code);
        mBtnSave = (Button)findViewById(R.id.btn_save);
        mBtnObtainCode.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_obtail_code://获取验证码
                obtainVerifyCode();
                break;
            case R.id.btn_save://保存
                saveNewEmail();
                break;
            case R.id.ab_left:
                finish();
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void obtainVerifyCode() {
        // Appending to an empty string turns the Editable into a String; the value is kept for
        // saveNewEmail.
        mStrEmail = mEtEmail.getText() + "";
        if (mStrEmail == null || "".equalsIgnoreCase(mStrEmail)){
            Toast.makeText(mActivity, R.string.email_not_null, Toast.LENGTH_SHORT).show();
            return;
        }
        // The format check runs only after the empty check, so each case gets its own message.
        if (!PatternUtil.email(mStrEmail)){
            Toast.makeText(mActivity, R.string.email_not_right, Toast.LENGTH_SHORT).show();
            return;
        }
        //发送请求
        DialogUtil.getInstance(mActivity,R.string.is_sending_request).showDialog();
        String URL_REQUEST = "https://m.shop.example/member/sendUpdateEmailVerifyCode";
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", mStrEmail);
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost(URL_REQUEST, params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                DialogUtil.getInstance(mActivity).dismissDialog();
                LogUtil.i(this, "修改邮箱获取验证码response " + response);
                // A null or non-JSON body counts as a failure. Status 200 means the code was sent;
                // any other status shows the server's info text.
                if (response == null || !JsonUtil.isLegalJson(response)) {
                    Toast.makeText(mActivity, R.string.get_verify_code_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.getInt("status") == 200){
                        Toast.makeText(mActivity, R.string.get_email_code_correct, Toast.LENGTH_SHORT).show();
                        //改变按钮显示文字，并设置不可点击
                        mBtnObtainCode.setText(mActivity.getText(R.string.re_obtain) + "(" + INIT_SECOND + ")");
                        mBtnObtainCode.setEnabled(false);
                        isCouldObtainCode = false;
                        //开始计时
                        mHandler.postDelayed(updateSecondTask,1000);

                    }else{
                        // The info field arrives URL-encoded, so it is decoded as UTF-8 before
                        // display. A missing field lands in the JSONException branch and nothing
                        // is shown.
                        String info = URLDecoder.decode(jsonResponse.getString("info"),"UTF8");
                        Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                // A network error only dismisses the progress dialog and reports failure; the
                // countdown is not started, so the user can retry at once.
                DialogUtil.getInstance(mActivity).dismissDialog();
                Toast.makeText(mActivity, R.string.get_verify_code_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * 保存新邮箱
     */
    private void saveNewEmail() {
        // Only the code is checked here; the email comes from the last obtainVerifyCode call
        // rather than from the field.
        mStrCode = mEtVerifyCode.getText() + "";
        if (mStrCode == null || "".equalsIgnoreCase(mStrCode)){
            Toast.makeText(mActivity, R.string.verify_code_not_null, Toast.LENGTH_SHORT).show();
            return;
        }
        //发送请求
        DialogUtil.getInstance(mActivity, R.string.is_sending_request).showDialog();
        String URL_REQUEST = "https://m.shop.example/member/appUpdateEmail";
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", mStrEmail);
        params.put("verify_code", mStrCode);
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost(URL_REQUEST, params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                DialogUtil.getInstance(mActivity).dismissDialog();
                LogUtil.i(this, "修改邮箱保存response " + response);
                // Save reports chg_email_failed both for an unusable body and for a network error.
                if (response == null || !JsonUtil.isLegalJson(response)) {
                    Toast.makeText(mActivity, R.string.chg_email_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // On success only a toast is shown; the screen stays open.
                    if (jsonResponse.getInt("status") == 200){
                        Toast.makeText(mActivity, R.string.chgemail_success, Toast.LENGTH_SHORT).show();
                    }else{
                        String info = URLDecoder.decode(jsonResponse.getString("info"),"UTF8");
                        LogUtil.i(this, info);
                        Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                DialogUtil.getInstance(mActivity).dismissDialog();
                Toast.makeText(mActivity, R.string.chg_email_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * 每隔一秒钟，更新一次秒数的时间
     */
    private Runnable updateSecondTask = new Runnable() {
        @Override
        public void run() {
            // Each run decrements the counter and reposts itself. At zero it restores the button
            // and sets the flag, so the repost made in that same run finds the flag true and does
            // nothing, which ends the loop. Starting from 120, the button shows 119 down to 1 and
            // then returns to the obtain text.
            if (!isCouldObtainCode) {
                mObstaonCodeSecond--;
                mBtnObtainCode.setText(mActivity.getText(R.string.re_obtain) + "(" + mObstaonCodeSecond + ")");
                if (mObstaonCodeSecond == 0) {
                    isCouldObtainCode = true;
                    mObstaonCodeSecond = INIT_SECOND;
                    mBtnObtainCode.setText(mActivity.getText(R.string.obtain_cdde));
                    mBtnObtainCode.setEnabled(true);
                }
                //延时一秒钟执行本命令
                mHandler.postDelayed(updateSecondTask, 1000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops it from touching the button after the activity is
        // gone.
        mHandler.removeCallbacks(updateSecondTask);
        super.onDestroy();
    }
}
