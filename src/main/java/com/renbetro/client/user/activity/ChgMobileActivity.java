/*
 * Lets the user change the bound mobile number. initView fills a country spinner from the
 * moblieAreaCode object in RenbetroApplication.mConstant, sorted by numeric id. Choosing an entry
 * shows its dialling code in a read-only field and stores its id in mCountryCode, which both
 * requests send. The obtain button validates the inputs and asks the server to send a code,
 * starting a 120-second countdown on success. The save button posts the number, area id and typed
 * code. Both buttons go through onClick, and onDestroy cancels the countdown.
 */
package com.renbetro.client.user.activity;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
 * 修改绑定的手机号码
 *
 */
public class ChgMobileActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    private Spinner  mSpCountry;
    private EditText mEtRegionCode;
    private EditText mEtMobile;
    private Button   mBtnObtainCode;

    private Button   mBtnSave;
    private EditText mEtVerifyCode;

    /**
     * Holds the selected entry's id, not its dialling code; it stays empty until the spinner
     * reports a selection.
     */
    private String   mCountryCode = "";//手机所在国家地区的code值

    /**
     * Number of seconds the resend countdown lasts, and the value it resets to.
     */
    private static final int INIT_SECOND = 120;

    private Handler mHandler = new Handler();
    /**
     * Guards updateSecondTask: while this is false the runnable keeps rescheduling itself.
     */
    private boolean isCouldObtainCode = true;//判断验证码是否可以被获取
    private int mObstaonCodeSecond = INIT_SECOND;//重新获取验证码的时间

    @Override
    protected void initView() {
        setContentView(R.layout.activity_chg_mobile);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.chg_mobile);
        mSpCountry = (Spinner)findViewById(R.id.sp_country);
        mEtRegionCode = (EditText)findViewById(R.id.et_region_code);
        // The region code is filled only from the spinner, so the field is disabled for typing.
        mEtRegionCode.setEnabled(false);
        mEtMobile = (EditText)findViewById(R.id.et_mobile);
        mEtVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        mBtnSave = (Button)findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(this);
        mBtnObtainCode = (Button)findViewById(R.id.btn_obtail_code);
        mBtnObtainCode.setOnClickListener(this);

        // Without the shared constants the spinner stays empty and no region code is ever set, so
        // both buttons stop at the region check.
        if (RenbetroApplication.mConstant != null) {
            try {
                JSONObject countryCode = RenbetroApplication
                        .mConstant.getJSONObject("moblieAreaCode");
                List<CountryCodeBean> countryCodeList = new ArrayList<CountryCodeBean>();
                // Each key is an id that maps to an object with code and name fields. A missing
                // field throws JSONException and the spinner gets no adapter.
                Iterator<String> it = countryCode.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    CountryCodeBean countryCodeBean = new CountryCodeBean(key,
                            countryCode.getJSONObject(key).getString("code"),
                            countryCode.getJSONObject(key).getString("name"));
                    countryCodeList.add(countryCodeBean);
                }
                Collections.sort(countryCodeList, new Comparator<CountryCodeBean>() {
                    @Override
                    public int compare(CountryCodeBean lhs, CountryCodeBean rhs) {
                        // Ids are compared as integers, so 10 sorts after 9 rather than after 1 as
                        // it would in text order; every id must therefore parse as an integer.
                        return Integer.valueOf(lhs.getId()) - Integer.valueOf(rhs.getId());
                    }
                });
                mSpCountry.setAdapter(new CountryAdapter(mActivity, countryCodeList));
                // A Spinner selects its first entry once laid out and reports it through
                // onItemSelected, so a default region is set without user action.
                mSpCountry.setOnItemSelectedListener(this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Closes the screen; any pending countdown tick is cancelled in onDestroy.
            case R.id.ab_left:
                finish();
                break;
            case R.id.btn_obtail_code:
                // Checks run in order: region first, then a non-empty mobile, then digits only via
                // PatternUtil.isNumeric. The first failure shows its toast and returns.
                if (mEtRegionCode.getText() == null
                        || "".equals(mEtRegionCode.getText() + "")) {
                    Toast.makeText(mActivity, R.string.region_code_not_null,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mEtMobile.getText() == null
                        || "".equals(mEtMobile.getText() + "")) {
                    Toast.makeText(mActivity, R.string.mobile_not_null,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!PatternUtil.isNumeric(mEtMobile.getText() + "")){
                    Toast.makeText(mActivity, R.string.mobile_not_right,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                //弹出对话框
                mBDialog.show();
                // This step uses the shared mBDialog from BaseActivity, which onPause also
                // dismisses.
                String requestUrlCode = "https://m.shop.example/member/sendUpdateMobileVerifyCode";
                Map<String, String> paramsCode = new HashMap<String, String>();
                // Sends the selected entry's id under moblie_area_code, the same key and value
                // that the save request sends.
                paramsCode.put("moblie_area_code", mCountryCode + "");
                paramsCode.put("mobile", mEtMobile.getText() + "");
                VolleyUtil.getInstance(mActivity).sendStringRequestByPost(requestUrlCode,
                        paramsCode,
                        new VolleyUtil.StringRequestCallback() {
                            @Override
                            public void onDataGetCorrect(String response) {
                                if(mBDialog.isShowing()){
                                    mBDialog.dismiss();
                                }
                                LogUtil.i(this, "修改手机号请求验证码response " + response);
                                // An unusable body shows get_data_error. Status 200 starts the
                                // countdown; other statuses show the URL-decoded info text.
                                if (response == null || !JsonUtil.isLegalJson(response)) {
                                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    if (jsonResponse.getInt("status") == 200){
                                        Toast.makeText(mActivity, R.string.get_code_correct, Toast.LENGTH_SHORT).show();
                                        //改变按钮显示文字，并设置不可点击
                                        mBtnObtainCode.setText(mActivity.getText(R.string.re_obtain) + "(" + INIT_SECOND + ")");
                                        mBtnObtainCode.setEnabled(false);
                                        isCouldObtainCode = false;
                                        //开始计时
                                        mHandler.postDelayed(updateSecondTask,1000);

                                    }else{
                                        // The server's error text is URL-decoded before it is
                                        // shown.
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
                                if(mBDialog.isShowing()){
                                    mBDialog.dismiss();
                                }
                            }
                        });
                break;
            case R.id.btn_save:
                // Save uses its own dialog with the sending text. The dialog is created before
                // validation but shown only once all three fields pass.
                CustomeLoadingDialog dialog = new CustomeLoadingDialog(mActivity,
                        mActivity.getResources().getString(R.string.is_sending_request));
                if (mEtRegionCode.getText() == null
                        || "".equals(mEtRegionCode.getText() + "")){
                    Toast.makeText(mActivity, R.string.region_code_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mEtMobile.getText() == null
                        || "".equals(mEtMobile.getText() + "")){
                    Toast.makeText(mActivity, R.string.mobile_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The code is checked only for being empty, not against any format.
                if (mEtVerifyCode.getText() == null
                        || "".equals(mEtVerifyCode.getText() + "")){
                    Toast.makeText(mActivity, R.string.verify_code_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog appears only after all checks pass, so a rejected field leaves no
                // progress dialog on screen.
                dialog.show();
                String requestUrl = "https://m.shop.example/member/appUpdateMobile";
                Map<String, String> params = new HashMap<String, String>();
                params.put("moblie_area_code", mCountryCode + "");
                params.put("mobile", mEtMobile.getText() + "");
                // Every value is read from the fields at save time, so the number sent is whatever
                // is typed now.
                params.put("verify_code", mEtVerifyCode.getText() + "");
                VolleyUtil.getInstance(mActivity).sendStringRequestByPost(requestUrl,params,
                        new VolleyUtil.StringRequestCallback() {
                            @Override
                            public void onDataGetCorrect(String response) {
                                if(dialog.isShowing()){
                                    dialog.dismiss();
                                }
                                LogUtil.i(this, "修改手机号response " + response);
                                // An unusable body reports chg_mobile_failed.
                                if (response == null || !JsonUtil.isLegalJson(response)) {
                                    Toast.makeText(mActivity, R.string.chg_mobile_failed, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    // Success only shows a toast; the screen stays open.
                                    if (jsonResponse.getInt("status") == 200){
                                        Toast.makeText(mActivity, R.string.chg_success, Toast.LENGTH_SHORT).show();
                                    }else{
                                        // info arrives URL-encoded and is decoded as UTF-8. A
                                        // missing info field goes to the JSONException branch, so
                                        // no message appears.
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
                                // As with the code request, a failure just hides the dialog
                                // without a message.
                                if(dialog.isShowing()){
                                    dialog.dismiss();
                                }
                            }
                        });
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Takes the bean from the adapter rather than the view, so the region field shows its code
        // while mCountryCode keeps its id.
        CountryCodeBean countryCodeBean = (CountryCodeBean)parent.getAdapter().getItem(position);
        LogUtil.i(this, "id" + countryCodeBean.getId() + " code " +  countryCodeBean.getCode()
                + " name" + countryCodeBean.getName());
        if (countryCodeBean != null){
            mEtRegionCode.setText(countryCodeBean.getCode());
            mCountryCode = countryCodeBean.getId();
        }
    }

    /**
     * The previous code and id are left unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * 每隔一秒钟，更新一次秒数的时间
     */
    private Runnable updateSecondTask = new Runnable() {
        @Override
        public void run() {
            // Counts down one second per run and reposts itself. When the counter hits zero it
            // restores the button and the flag, so the next run sees the flag and stops. Starting
            // at 120, the label shows 119 through 1 before returning to the obtain text.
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
        // Cancels any pending tick so the runnable does not update the button after destruction.
        mHandler.removeCallbacks(updateSecondTask);
        super.onDestroy();
    }
}
