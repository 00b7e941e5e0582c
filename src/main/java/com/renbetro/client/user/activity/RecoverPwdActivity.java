/*
 * Lets a user start password recovery either by mobile number or by email, and switches between
 * the two forms with a pair of tabs. The tab handlers set isMobileRecover, which decides which
 * fields onClick checks and which endpoint getVerifyCode or recover posts to. A successful code
 * request disables the obtain button and starts a once-per-second countdown on mHandler.
 * mUpdateObtainButtonTask drives that countdown, and initReObtainCodeParams ends it; the countdown
 * itself, the tabs and onDestroy all rely on that reset. When recover gets a 200 status, it passes
 * the mobile or email details to SetPwdActivity and closes this screen.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.CountryAdapter;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.bean.CountryCodeBean;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.PatternUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.CustomeLoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class RecoverPwdActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    /**
     * 界面由邮箱找回或者手机找回
     */
    private boolean isMobileRecover = true;
    /**
     * 邮箱输入框
     */
    private EditText mEtEmail;
    /**
     * 手机找回密码输入框容器,默认显示
     */
    private ViewGroup mVgMobileContentContainer1;
    /**
     * 手机找回密码输入框容器,默认显示
     */
    private ViewGroup mVgMobileContentContainer2;
    /**
     * 手机找回密码tab
     */
    private TextView mTvMobileRecover;

    /**
     * 邮箱找回密码tab
     */
    private TextView mTvEmailRecover;

    /**
     * 邮箱找回密码输入框容器
     */
    private ViewGroup mVgEmailContentContainer;
    /**
     * 获取验证码按钮
     */
    private Button mBtnObtainCode;

    /**
     * 确定按钮
     */
    private Button mBtnSave;
    /**
     * 国家列表
     */
    private Spinner mSpCountry;
    /**
     * 区号输入框
     */
    private EditText mEtRegionCode;
    /**
     * 手机输入框
     */
    private EditText mEtMobile;
    /**
     * 密码输入框
     */
    private EditText mEtPwd;
    /**
     * 选择的国家id
     */
    private String mCountryCode = "";

    /**
     * 正在重新获取验证码剩余的秒
     */
    private int mReObtainSecond = INIT_SECOND;
    /**
     * 是否能够重新获取验证码
     */
    private boolean isCouldReObtsail = false;
    /**
     * 验证码输入框
     */
    private EditText mEtVerifyCode;
    /**
     * 重置时间常量
     */
    private static final int INIT_SECOND = 120;

    /**
     * Created during construction on the main thread, so queued ticks run there and may touch the
     * button directly. Every post and removal of the countdown task goes through this one
     * instance.
     */
    private Handler mHandler = new Handler();

    /**
     * 重置获取验证码的参数以及提示
     */
    private void initReObtainCodeParams() {

        // Setting this flag to true is also what stops the countdown, because the task below only
        // re-posts itself while the flag is false. A tick already queued is dropped, so a new
        // countdown never runs beside it.
        mHandler.removeCallbacks(mUpdateObtainButtonTask);
        // Only a successful code request in getVerifyCode clears this flag again.
        isCouldReObtsail = true;
        mReObtainSecond = INIT_SECOND;
        // Re-enables the button that getVerifyCode disabled, so the user can ask for a new code.
        mBtnObtainCode.setEnabled(true);
        mBtnObtainCode.setText(mActivity.getText(R.string.obtain_cdde));
    }

    /**
     * 不能重新获取验证码时, 每1S更新一次获取验证码倒计时时间
     */
    private Runnable mUpdateObtainButtonTask = new Runnable() {
        @Override
        public void run() {
            if (!isCouldReObtsail) {
                // The first tick runs one second after a successful request and turns 120 into
                // 119. After 120 ticks the count reaches 0, and the label shows (0) only until the
                // reset below replaces it.
                mReObtainSecond--;
                mBtnObtainCode.setText(mActivity.getText(R.string.re_obtain) + "(" + mReObtainSecond + ")");
                if (mReObtainSecond == 0) {
                    // The reset sets the flag, so the tick posted right after this call runs once
                    // more and returns without doing anything.
                    initReObtainCodeParams();
                }
                // Every tick is posted through mHandler, so removing its callbacks ends the chain.
                mHandler.postDelayed(mUpdateObtainButtonTask, 1000);
            }
        }
    };

    @Override
    protected void initView() {

        // The layout must be set before any findViewById call, or each lookup returns null.
        setContentView(R.layout.activity_recover_pwd);
        mTvEmailRecover = (TextView) findViewById(R.id.tv_email_recover);
        mTvMobileRecover = (TextView) findViewById(R.id.tv_mobile_recover);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mVgMobileContentContainer1 = (ViewGroup) findViewById(R.id.container_content_mobile1);
        mVgMobileContentContainer2 = (ViewGroup) findViewById(R.id.container_content_mobile2);
        mVgEmailContentContainer = (ViewGroup) findViewById(R.id.container_content_email);
        mTvEmailRecover.setOnClickListener(this);
        mTvMobileRecover.setOnClickListener(this);
        mEtEmail = (EditText) findViewById(R.id.et_email);
        mSpCountry = (Spinner) findViewById(R.id.sp_country);
        mEtRegionCode = (EditText) findViewById(R.id.et_region_code);
        // The region code is shown read-only and is only filled from the country chosen in the
        // spinner.
        mEtRegionCode.setEnabled(false);
        mEtMobile = (EditText) findViewById(R.id.et_mobile);
        mBtnSave = (Button) findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(this);
        mBtnObtainCode = (Button) findViewById(R.id.btn_obtail_code);
        mBtnObtainCode.setOnClickListener(this);
        mEtPwd = (EditText) findViewById(R.id.et_password);
        mTvEmailRecover = (TextView) findViewById(R.id.tv_email_recover);
        mTvMobileRecover = (TextView) findViewById(R.id.tv_mobile_recover);
        mEtVerifyCode = (EditText) findViewById(R.id.et_verify_code);

        // Without the shared constants object the spinner gets no adapter, so no country is
        // selected. The region code then stays empty, and both submit paths in mobile mode stop at
        // the region check.
        if (RenbetroApplication.mConstant != null) {
            try {
                // Each key of this object is a country id, and its value holds a dialling code and
                // a display name. A missing field throws JSONException, which leaves the spinner
                // without entries.
                JSONObject countryCode = RenbetroApplication.mConstant.getJSONObject("moblieAreaCode");
                List<CountryCodeBean> countryCodeList = new ArrayList<CountryCodeBean>();
                Iterator<String> it = countryCode.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    CountryCodeBean countryCodeBean = new CountryCodeBean(key, countryCode.getJSONObject(key).getString("code"), countryCode.getJSONObject(key).getString("name"));
                    countryCodeList.add(countryCodeBean);
                }
                Collections.sort(countryCodeList, new Comparator<CountryCodeBean>() {
                    @Override
                    public int compare(CountryCodeBean lhs, CountryCodeBean rhs) {
                        // Orders by numeric id rather than by text. For example, ids "2" and "10"
                        // compare as 2 - 10 = -8, so "2" comes first, where string order would put
                        // "10" first.
                        return Integer.valueOf(lhs.getId()) - Integer.valueOf(rhs.getId());
                    }
                });
                mSpCountry.setAdapter(new CountryAdapter(mActivity, countryCodeList));

                // The listener is attached after the adapter. The spinner reports its first
                // selection once it is laid out, which fills the region code and mCountryCode with
                // the lowest-id country.
                mSpCountry.setOnItemSelectedListener(this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Each mode checks its fields in order and stops at the first failure with a toast, so
            // no request is sent with an empty value.
            case R.id.btn_obtail_code:
                if (isMobileRecover) {
                    if (mEtRegionCode.getText() == null || "".equals("" + mEtRegionCode.getText())) {
                        Toast.makeText(mActivity, R.string.region_code_not_null, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mEtMobile.getText() == null || "".equals("" + mEtMobile.getText())) {
                        Toast.makeText(mActivity, R.string.mobile_not_null, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    // Sends the selected country's id key, not the dialling code shown in the
                    // read-only field.
                    params.put("moblie_area_code", "" + mCountryCode);
                    params.put("mobile", "" + mEtMobile.getText());
                    getVerifyCode("https://m.passport-service.example/passport/sendMobileRetrievePasswordVerifyCode", params);

                } else {
                    if (mEtEmail.getText() == null || "".equals("" + mEtEmail.getText())) {
                        Toast.makeText(mActivity, R.string.email_not_null, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Unlike the save path, this path also checks the email's format.
                    if (!PatternUtil.email("" + mEtEmail.getText())) {
                        Toast.makeText(mActivity, R.string.email_not_right, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", "" + mEtEmail.getText());
                    getVerifyCode("https://m.passport-service.example/passport/appRetrievePasswordByEmail", params);

                }
                break;
            case R.id.btn_save:
                if (isMobileRecover) {
                    if (mEtRegionCode.getText() == null || "".equals("" + mEtRegionCode.getText())) {
                        Toast.makeText(mActivity, R.string.region_code_not_null, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mEtMobile.getText() == null || "".equals("" + mEtMobile.getText())) {
                        Toast.makeText(mActivity, R.string.mobile_not_null, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The entered code is only checked for being non-empty; whether it matches is
                    // left to the server's status reply.
                    if (mEtVerifyCode.getText() == null || "".equals("" + mEtVerifyCode.getText())) {
                        Toast.makeText(mActivity, R.string.verify_code_not_null, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("moblie_area_code", "" + mCountryCode);
                    params.put("mobile", "" + mEtMobile.getText());
                    params.put("verifycode", "" + mEtVerifyCode.getText());
                    // The last argument tells recover which identity to pass on to SetPwdActivity.
                    recover("https://m.passport-service.example/passport/appCheckMobileRetrievePassword", params, true);

                } else {
                    if (mEtEmail.getText() == null || "".equals("" + mEtEmail.getText())) {
                        Toast.makeText(mActivity, R.string.email_not_null, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mEtVerifyCode.getText() == null || "".equals("" + mEtVerifyCode.getText())) {
                        Toast.makeText(mActivity, R.string.verify_code_not_null, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", "" + mEtEmail.getText());
                    // In email mode the entered code travels under the key verify_string, the same
                    // key SetPwdActivity later sends back.
                    params.put("verify_string", "" + mEtVerifyCode.getText());
                    recover("https://m.passport-service.example/passport/appRetrievePasswordByEmailVerifyInfoSecond", params, false);

                }
                break;
            case R.id.ab_left:
                finish();
                break;
            case R.id.tv_mobile_recover:
                isMobileRecover = true;
                mTvEmailRecover.setBackgroundResource(R.drawable.tv_edge_line);
                mTvMobileRecover.setBackgroundResource(R.color.theme_green);
                // Setting a background resource can replace a view's padding, so both tabs get
                // their padding set again after the backgrounds change.
                mTvEmailRecover.setPadding(10, 20, 10, 20);
                mTvMobileRecover.setPadding(10, 20, 10, 20);
                mVgEmailContentContainer.setVisibility(View.GONE);
                mVgMobileContentContainer1.setVisibility(View.VISIBLE);
                mVgMobileContentContainer2.setVisibility(View.VISIBLE);
                // Switching modes clears any entered code and resets the obtain button, so a
                // countdown started in one mode never blocks requesting a code in the other.
                mEtVerifyCode.setText("");
                initReObtainCodeParams();
                break;
            case R.id.tv_email_recover:
                // Mirrors the mobile tab, with the two tabs' looks and the containers' visibility
                // swapped.
                isMobileRecover = false;
                mTvMobileRecover.setBackgroundResource(R.drawable.tv_edge_line);
                mTvEmailRecover.setBackgroundResource(R.color.theme_green);
                mTvEmailRecover.setPadding(10, 20, 10, 20);
                mTvMobileRecover.setPadding(10, 20, 10, 20);
                mVgEmailContentContainer.setVisibility(View.VISIBLE);
                mVgMobileContentContainer1.setVisibility(View.GONE);
                mVgMobileContentContainer2.setVisibility(View.GONE);
                mEtVerifyCode.setText("");
                initReObtainCodeParams();
                break;
            default:
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode(String url, Map<String, String> params) {

        // A new dialog is made for each request, and both callbacks dismiss it after checking
        // isShowing.
        final CustomeLoadingDialog dialog = new CustomeLoadingDialog(mActivity);
        dialog.show();
        // This callback type also receives a request id. The call passes 0, and the callbacks
        // never read the id.
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost(url, params, new VolleyUtil.StringRequestCallback2() {
            @Override
            public void onDataGetCorrect(String response, int id) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                LogUtil.i(this, "找回密码获取验证码response " + response);
                // A null or non-JSON body counts as a failed request and leaves the button and
                // countdown untouched.
                if (response == null || !JsonUtil.isLegalJson(response)) {
                    Toast.makeText(mActivity, R.string.obtain_code_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Any status other than 200 shows the server's info text. A missing status or
                    // info key lands in the JSONException branch, which only prints the trace.
                    if (jsonResponse.getInt("status") == 200) {
                        Toast.makeText(mActivity, R.string.obtain_code_success, Toast.LENGTH_SHORT).show();
                        isCouldReObtsail = false;
                        mBtnObtainCode.setEnabled(false);
                        // The button stays disabled until the countdown resets it.
                        mBtnObtainCode.setText(mActivity.getText(R.string.re_obtain) + "(" + INIT_SECOND + ")");
                        // The first tick comes one second later, matching the (120) label set just
                        // above.
                        mHandler.postDelayed(mUpdateObtainButtonTask, 1000);
                    } else {
                        // The info text arrives URL-encoded, for example a space as %20 or +, and
                        // is decoded as UTF-8 before display.
                        String error = URLDecoder.decode(jsonResponse.getString("info"), "UTF8");
                        Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError, int id) {

                // A network failure only closes the dialog; no message is shown and the button
                // stays as it was.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        }, 0);
    }

    /**
     * 找回密码第一步
     */
    private void recover(String url, Map<String, String> params, final boolean isMobile) {

        final CustomeLoadingDialog dialog = new CustomeLoadingDialog(mActivity);
        dialog.show();
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost(url, params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                LogUtil.i(this, "找回密码设置密码response " + response);
                if (response == null || !JsonUtil.isLegalJson(response)) {
                    Toast.makeText(mActivity, R.string.obtain_code_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Only a 200 status moves the flow on. The mobile case passes just the number,
                    // while the email case also passes the entered code, because SetPwdActivity
                    // sends verify_string back only for email.
                    if (jsonResponse.getInt("status") == 200) {
                        Toast.makeText(mActivity, R.string.verify_success, Toast.LENGTH_SHORT).show();
                        Intent toSetPwd = new Intent(mActivity, SetPwdActivity.class);
                        toSetPwd.putExtra("isMobile", isMobile);
                        if (isMobile) {
                            toSetPwd.putExtra("mobile", "" + mEtMobile.getText());
                        } else {
                            toSetPwd.putExtra("email", "" + mEtEmail.getText());
                            toSetPwd.putExtra("verify_string", "" + mEtVerifyCode.getText());
                        }
                        startActivity(toSetPwd);
                        // Because this screen closes itself, going back from the new-password
                        // screen skips the recovery form.
                        finish();
                    } else {
                        String error = URLDecoder.decode(jsonResponse.getString("info"), "UTF8");
                        Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNetworkError(VolleyError volleyError) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at the chosen position is one of the CountryCodeBean objects built in
        // initView.
        CountryCodeBean countryCodeBean = (CountryCodeBean) parent.getAdapter().getItem(position);
        LogUtil.i(this, "id" + countryCodeBean.getId() + " code " + countryCodeBean.getCode() + " name" + countryCodeBean.getName());
        if (countryCodeBean != null) {
            // The shown dialling code and the id sent to the server are set together, which keeps
            // the two in step.
            mEtRegionCode.setText(countryCodeBean.getCode());
            mCountryCode = countryCodeBean.getId();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick, so the task never touches the button after the activity is
        // destroyed.
        mHandler.removeCallbacks(mUpdateObtainButtonTask);
        super.onDestroy();
    }
}
