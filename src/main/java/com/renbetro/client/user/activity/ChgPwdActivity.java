/*
 * Changes the account password: the OK button checks the three fields, posts the old and new
 * password, and shows a loading dialog until a reply or a network error arrives. Outcomes are
 * reported in toasts, and the screen stays open after success.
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
import com.renbetro.client.user.widget.CustomeLoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码类
 */
public class ChgPwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEtOldPwd;
    private EditText mEtNewPwd1;
    private EditText mEtNewPwd2;
    private Button mBtnOk;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_chg_pwd);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.chg_pwd);
        mEtOldPwd = (EditText) findViewById(R.id.et_oldpwd);
        mEtNewPwd1 = (EditText) findViewById(R.id.et_newpwd1);
        mEtNewPwd2 = (EditText) findViewById(R.id.et_newpwd2);
        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ab_left:
                finish();
                break;
            case R.id.btn_ok:
                // The checks run in a fixed order, and each failure shows its own toast. First all
                // three fields must be non-blank after trimming, then the new password must be 6
                // to 16 characters long, then both new entries must match exactly. The length
                // check uses the untrimmed text, so "  abcd" (six characters, two of them leading
                // spaces) passes. The old password is never checked locally against anything.
                if (!"".equals(mEtNewPwd1.getText().toString().trim()) && !"".equals(mEtNewPwd2.getText().toString().trim()) && !"".equals(mEtOldPwd.getText().toString().trim())) {
                    if(mEtNewPwd1.getText().toString().length()<=16&&mEtNewPwd1.getText().toString().length()>=6){
                        if (mEtNewPwd1.getText().toString().equals(mEtNewPwd2.getText().toString())){
                            //修改密码
                            Map<String,String> params=new HashMap<>();
                            // Values are sent untrimmed, exactly as typed, which matches what the
                            // length and equality checks saw.
                            params.put("oldpassword",""+mEtOldPwd.getText());
                            params.put("password",""+ mEtNewPwd1.getText());
                            // The dialog is final so that both callbacks can reach it. It must be
                            // closed on every path a request can end on, so each callback first
                            // dismisses it, and only while isShowing still reports it as up.
                            final CustomeLoadingDialog dialog=new CustomeLoadingDialog(mActivity,mActivity.getResources().getString(R.string.is_sending_request));
                            dialog.show();
                            VolleyUtil volleyUtil_chgPwd=VolleyUtil.getInstance(mActivity);
                            volleyUtil_chgPwd.sendStringRequestByPost("https://m.member-portal.example/member/appUpdatePassword", params, new VolleyUtil.StringRequestCallback() {
                                @Override
                                public void onDataGetCorrect(String response) {
                                    if(dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                    LogUtil.i(this, "修改密码response " + response);
                                    // A null or non-JSON body shows the generic failure toast. A
                                    // status of 200 means success; any other status shows the
                                    // server's "info" text after URL-decoding, so "%20" becomes a
                                    // space. Parse errors are only printed, so the user then sees
                                    // no message.
                                    if(response!=null&&JsonUtil.isLegalJson(response)){
                                        try {
                                            JSONObject jsonResponse=new JSONObject(response);
                                            int status=jsonResponse.getInt("status");
                                            if(status==200){
                                                Toast.makeText(mActivity,R.string.chg_pwd_success,Toast.LENGTH_SHORT).show();
                                            }else{
                                                String errorInfo=jsonResponse.getString("info");
                                                errorInfo= URLDecoder.decode(errorInfo,"UTF8");
                                                Toast.makeText(mActivity,errorInfo,Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(mActivity,R.string.che_pwd_failed,Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onNetworkError(VolleyError volleyError) {
                                    // A network error closes the dialog but shows no message, and
                                    // the fields keep their contents for another try.
                                    if(dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                        } else {//密码两次输入不一致
                            Toast.makeText(mActivity,R.string.pwd_not_identical,Toast.LENGTH_SHORT).show();
                        }
                    } else {//密码太长或者太短
                        Toast.makeText(mActivity,R.string.pwd_length_not_correct,Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //密码不能为空
                    Toast.makeText(mActivity,R.string.pwd_not_null,Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
