/*
 * Lets the signed-in user change the nickname: the save button checks the field, posts it through
 * the shared VolleyUtil instance, and the callback reports the server's answer in a toast. On a
 * 200 status the new name is also written to the "userinfo" preferences, so code that reads
 * "m_nickname" sees it without a new login. The action-bar back image just closes the screen.
 */
package com.renbetro.client.user.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.ToastUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改昵称类
 */
public class ChgNickNameActivity extends BaseActivity {
    private EditText mEtNickName;
    private Button mBtnSave;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_chg_nick_name);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.chg_nick_name);

        mEtNickName = (EditText) findViewById(R.id.et_nick_name);
        mBtnSave = (Button) findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ab_left:
                finish();
                break;
            case R.id.btn_save:
                //保存
                String newNickName = "" + mEtNickName.getText();
                if (!"".equals(newNickName)) {
                    Map<String, String> params = new HashMap<>();
                    params.put("nickname", newNickName);
                    VolleyUtil volleyUtil_save = VolleyUtil.getInstance(mActivity);
                    volleyUtil_save.sendStringRequestByPost("http://m.member-portal.example/member/appUpdateNickname", params, new VolleyUtil.StringRequestCallback() {
                        @Override
                        public void onDataGetCorrect(String response) {
                            LogUtil.i(this, "修改昵称response " + response);
                            // A null body or text that JsonUtil rejects counts as failure and
                            // shows the generic failure toast. A well-formed reply without
                            // "status" or "info" throws JSONException, which is only printed, so
                            // the user then sees no message.
                            if (response != null && JsonUtil.isLegalJson(response)) {
                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    int status = jsonResponse.getInt("status");
                                    if (status == 200) {
                                        Toast.makeText(mActivity, R.string.chg_nick_name_success, Toast.LENGTH_SHORT).show();
                                        //将昵称变化同步保存到本地（与登录 cookie 一样经过 URL 编码）
                                        SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
                                        if (sp != null) {
                                            // The field is read again here, when the reply
                                            // arrives, and is URL-encoded before storing, so "a b"
                                            // is stored as "a+b"; code reading "m_nickname" must
                                            // URL-decode it. commit() writes synchronously on the
                                            // UI thread.
                                            sp.edit().putString("m_nickname", URLEncoder.encode("" + mEtNickName.getText(), "UTF8")).commit();
                                        }
                                    } else {
                                        String errorInfo = jsonResponse.getString("info");
                                        // The server's error text arrives URL-encoded; decoding
                                        // turns "+" and "%20" back into spaces before the toast
                                        // shows it.
                                        errorInfo = URLDecoder.decode(errorInfo, "UTF8");
                                        Toast.makeText(mActivity, errorInfo, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ToastUtil.showShortToast(mActivity, R.string.chg_nick_name_failed);
                            }
                        }

                        @Override
                        public void onNetworkError(VolleyError volleyError) {

                        }
                    });
                } else {
                    ToastUtil.showShortToast(mActivity, R.string.nick_name_null);
                }
                break;
        }
    }
}
