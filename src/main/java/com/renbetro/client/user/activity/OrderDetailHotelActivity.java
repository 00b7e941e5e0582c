/*
 * Shows a hotel order's details in eight text fields. initView binds the TextViews by id and posts
 * an order-detail request, then onDataGetCorrect copies the matching values from the response's
 * "data" object into them. mTvIds, mTvs and mJsonKeys are parallel arrays, so index i pairs a view
 * id, its bound view and the JSON key it displays.
 */
package com.renbetro.client.user.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailHotelActivity extends BaseActivity implements VolleyUtil.StringRequestCallback2{
    /**
     * The order must match mJsonKeys. For example, index 3 is tv_date, which is filled from
     * "checkin_date".
     */
    private int[] mTvIds = {R.id.tv_title,R.id.tv_address,R.id.tv_meal,R.id.tv_date,R.id.tv_number,R.id.tv_link_name,R.id.tv_phone_num,R.id.tv_wechat_num};
    /**
     * Sized from mTvIds so both arrays always have the same length; the views are bound in
     * initView.
     */
    private TextView[] mTvs = new TextView[mTvIds.length];
    /**
     * The fill loop walks this array and indexes mTvs with the same i, so this array must never be
     * longer than mTvIds.
     */
    private String[] mJsonKeys = {"title","address","meal","checkin_date","cnt","link_name","link_mobile","link_wechat"};
    @Override
    protected void initView() {
        setContentView(R.layout.activity_order_detail_hotel);
        mAbLeft.setImageResource(R.drawable.ab_back);
        for(int i =0 ; i< mTvIds.length ; i++){
            mTvs[i] = (TextView) findViewById(mTvIds[i]);
        }
        //执行获取数据
        Map<String ,String > params = new HashMap<String ,String >();
        // The order id and type are posted as form fields, and the reply comes back with request
        // code 0.
        params.put("order_id","10805112");
        params.put("order_type","1");
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.tripmall.example/member/appOrderDetail",params,this,0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ab_left:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetworkError(VolleyError error, int requestCode) {

    }

    @Override
    public void onDataGetCorrect(String response, int requestCode) {
        LogUtil.i(this,"订单详情 酒店 response "+response);
        if(response!=null&&JsonUtil.isLegalJson(response)){
            try {
                JSONObject responseObject = new JSONObject(response);
                // A non-200 status leaves the text views unchanged and shows no message.
                if(responseObject.getInt("status") == 200){
                    JSONObject data = responseObject.getJSONObject("data");
                    for ( int i = 0; i<mJsonKeys.length;i++){
                        // getString throws when a key is missing, which ends the loop at that
                        // index. Earlier fields keep their new text and later ones stay as laid
                        // out. Unlike a malformed body, this case is only logged and shows no
                        // toast.
                        mTvs[i].setText(data.getString(mJsonKeys[i]));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mActivity,R.string.get_data_error,Toast.LENGTH_SHORT).show();
        }
    }
}
