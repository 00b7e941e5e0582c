/*
 * Collects a new password twice and submits it to finish a recovery begun in RecoverPwdActivity.
 * The launching intent's isMobile extra picks the endpoint and which identity extras go with the
 * password: the mobile number, or the email with verify_string. The shared mBDialog is shown for
 * the request and dismissed in both callbacks, and a 200 status closes the screen.
 */
package com.renbetro.client.user.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置新密码界面
 */
public class SetPwdActivity extends BaseActivity {

    /**
     * 密码输入框
     */
    private EditText mEtPwd1;
    /**
     * 密码确认输入框
     */
    private EditText mEtPwd2;
    /**
     * 确定按钮
     */
    private Button mBtnSave;

    @Override
    protected void initView() {

        setContentView(R.layout.activity_set_pwd);
        mAbTitle.setText(R.string.set_pwd);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mEtPwd1 = (EditText) findViewById(R.id.et_newpwd1);
        mEtPwd2 = (EditText) findViewById(R.id.et_newpwd2);
        mBtnSave = (Button) findViewById(R.id.btn_ok);
        mBtnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_ok:
                // Concatenating with "" turns each Editable into a String, so the checks below
                // compare plain text.
                String pwd1 = "" + mEtPwd1.getText();
                String pwd2 = "" + mEtPwd2.getText();
                if (pwd1 == null || "".equals(pwd1) || pwd2 == null || "".equals(pwd2)) {
                    Toast.makeText(mActivity, R.string.pwd_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Length is counted in chars on the first field only, and the equality check after
                // it makes the second field match too. For example, 5 chars is rejected, 6 to 16
                // pass, and 17 is rejected.
                if (mEtPwd1.getText().toString().length() > 16 || mEtPwd1.getText().toString().length() < 6) {
                    Toast.makeText(mActivity, R.string.pwd_length_not_correct, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!pwd1.equals(pwd2)) {
                    Toast.makeText(mActivity, R.string.pwd_not_identical, Toast.LENGTH_SHORT).show();
                    return;
                }

                Map<String, String> params = new HashMap<String, String>();
                // Without the extra this defaults to false, so the email endpoint is used.
                boolean isMobile = getIntent().getBooleanExtra("isMobile", false);
                String url = null;
                if (isMobile) {
                    url = "https://m.passport-service.example/passport/appMobileRetrievePasswordSetPasswordSecond";
                    // Mobile recovery sends only the number with the password; no code is included
                    // for this endpoint.
                    params.put("mobile", getIntent().getStringExtra("mobile"));
                } else {
                    url = "https://m.passport-service.example/passport/appRetrievePasswordByEmailResultSecond";
                    params.put("email", getIntent().getStringExtra("email"));
                    params.put("verify_string", getIntent().getStringExtra("verify_string"));
                }
                // The password is sent as typed, with no trimming.
                params.put("password", "" + mEtPwd1.getText());
                // Shown just before the request; both callbacks dismiss it.
                mBDialog.show();
                VolleyUtil.getInstance(mActivity).sendStringRequestByPost(url, params, new VolleyUtil.StringRequestCallback() {
                    @Override
                    public void onDataGetCorrect(String response) {

                        mBDialog.dismiss();
                        LogUtil.i(this, "找回密码设置密码response" + response);
                        if (response == null || !JsonUtil.isLegalJson(response)) {
                            Toast.makeText(mActivity, R.string.reset_pwd_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.getInt("status") == 200) {
                                Toast.makeText(mActivity, R.string.reset_pwd_success, Toast.LENGTH_SHORT).show();
                                // RecoverPwdActivity already finished itself when it opened this
                                // screen, so closing here returns to whatever screen opened the
                                // recovery form.
                                finish();

                            } else {
                                String info = URLDecoder.decode(jsonResponse.getString("info"), "UTF8");
                                Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unlike RecoverPwdActivity, a malformed response here also shows the
                            // failure toast.
                            Toast.makeText(mActivity, R.string.reset_pwd_failed, Toast.LENGTH_SHORT).show();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNetworkError(VolleyError volleyError) {

                        // A network error only hides the dialog and leaves the typed passwords in
                        // place for another try.
                        mBDialog.dismiss();

                    }
                });
                break;
            case R.id.ab_left:
                finish();
        }
    }
}
