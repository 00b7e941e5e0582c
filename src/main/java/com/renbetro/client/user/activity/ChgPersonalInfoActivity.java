/*
 * Shows the user's profile (email, mobile, nickname and the name of the mobile area) fetched from
 * the member service, and opens the screens that change each of them. getPersonInfo posts an empty
 * request and fills the views from the reply's "data" object. It runs when the views are set up
 * and again on every onResume, so edits made in the nickname, email or mobile screens appear when
 * the user comes back. Area names come from the shared RenbetroApplication.mConstant table, not
 * from the reply.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.util.ImageViewHeightUtil;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.ToastUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChgPersonalInfoActivity extends BaseActivity {
    private ImageView mIvNickName;
    private Button mBtnChgEmail;
    private Button mBtnChgMobile;
    private ListView mLvChgPersonalInfo;
    private BaseAdapter mChgPersonalInfoAdapter;
    private TextView mTvEmail;
    private TextView mTvMobile;
    private TextView mTvNickname;
    private TextView mTvRegionName;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_chg_personal_info);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mAbTitle.setText(R.string.personal_info);

        mBtnChgEmail = (Button) findViewById(R.id.btn_chg_email);
        mBtnChgMobile = (Button) findViewById(R.id.btn_chg_mobile);

        mIvNickName = (ImageView) findViewById(R.id.iv_personal_info);
        ImageViewHeightUtil.setHeight(mActivity, mIvNickName, 2);
        mIvNickName.setOnClickListener(this);
        mBtnChgEmail.setOnClickListener(this);
        mBtnChgMobile.setOnClickListener(this);
        //邮箱
        mTvEmail = (TextView) findViewById(R.id.tv_email);
        mTvMobile = (TextView) findViewById(R.id.tv_mobile);
        mTvNickname = (TextView) findViewById(R.id.tv_nick_name);
        mTvRegionName = (TextView) findViewById(R.id.tv_region_name);
        getPersonInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching again here is what refreshes the labels after a child screen returns; the
        // values are never cached locally.
        getPersonInfo();
    }

    /**
     * All four fields are read before any view is touched, so a reply that lacks one of the keys
     * throws JSONException and leaves every label as it was. A reply whose status is not 200 is
     * ignored without any message; only a null or non-JSON body shows the get-data-error toast.
     */
    private void getPersonInfo() {
        Map<String, String> param = new HashMap<>();
        VolleyUtil mVolleyUtil = VolleyUtil.getInstance(mActivity);
        mVolleyUtil.sendStringRequestByPost("http://m.member-portal.example/member/appuserInfo", param, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {

                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int status = jsonResponse.getInt("status");
                        if (status == 200) {
                            JSONObject jsonObject = jsonResponse.getJSONObject("data");
                            String email = jsonObject.getString("email");
                            String mobile = jsonObject.getString("mobile");
                            String nickName = jsonObject.getString("nickname");
                            String mobileAreaCode = jsonObject.getString("mobile_area_code");
                            //手机号和邮箱
                            if (TextUtils.isEmpty(email)) {
                                mTvEmail.setText(R.string.bind_email);
                                mBtnChgEmail.setText(R.string.bind);
                            } else {
                                mTvEmail.setText(email);
                                mBtnChgEmail.setText(R.string.chg);
                            }
                            if (TextUtils.isEmpty(mobile)) {
                                mBtnChgMobile.setText(R.string.bind);
                                mTvMobile.setText(R.string.bind_mobile);
                            } else {
                                mBtnChgMobile.setText(R.string.chg);
                                mTvMobile.setText(mobile);
                            }
                            //昵称
                            mTvNickname.setText(nickName);

                            // If mConstant is null, the region label keeps its previous text. The
                            // lookup uses the reply's mobile_area_code string as the key inside
                            // the "moblieAreaCode" object and shows that entry's "name". A code
                            // missing from the table throws and is caught right here, so the
                            // fields already set above stay shown.
                            if (RenbetroApplication.mConstant != null) {
                                try {
                                    JSONObject moblieAreaCode = RenbetroApplication.mConstant.getJSONObject("moblieAreaCode");
                                    JSONObject region = moblieAreaCode.getJSONObject(mobileAreaCode);
                                    String name = region.getString("name");
                                    mTvRegionName.setText(name);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastUtil.showShortToast(mActivity, R.string.get_data_error);
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // One Intent variable serves every branch. Each branch starts its screen without waiting
        // for a result, and the refresh relies on onResume instead.
        Intent toChg;
        switch (v.getId()) {
            case R.id.ab_left:
                finish();
                break;
            case R.id.iv_personal_info:
                //修改昵称
                toChg = new Intent(mActivity, ChgNickNameActivity.class);
                startActivity(toChg);
                break;
            case R.id.btn_chg_email:
                toChg = new Intent(mActivity, ChgEmailActivity.class);
                startActivity(toChg);
                // 修改邮箱
                break;
            case R.id.btn_chg_mobile:
                // 修改手机号
                toChg = new Intent(mActivity, ChgMobileActivity.class);
                startActivity(toChg);
                break;
        }
    }
}
