/*
 * Shows the details of one combined flight and hotel order. initView lays out four list views and
 * posts an order-detail request, and the server's answer comes back through onDataGetCorrect. On
 * status 200 that callback builds one adapter for each section from the response's "data" object:
 * flight routes, hotels, visitors and contact info. Each list gets its adapter and is then passed
 * to ViewHeightUtil.setListViewHeightBasedOnChildren. Only request code 0 is ever sent, and the
 * callbacks ignore the code.
 */
package com.renbetro.client.user.activity;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.FlightOrderAdapter;
import com.renbetro.client.user.adapter.HotelOrderAdapter;
import com.renbetro.client.user.adapter.LinkInfoOrderAdapter;
import com.renbetro.client.user.adapter.PassengerInfoOrderAdapter;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.ViewHeightUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results arrive through StringRequestCallback2, whose callbacks also carry the request code given
 * when the request was sent.
 */
public class OrderDetailFlightHotelActivity extends BaseActivity implements VolleyUtil.StringRequestCallback2{
    private ListView mLvFlight, mLvHotel ,mLvPassengerInfo,mLvLinkInfo;
    /**
     * These stay null until a successful response arrives, so the lists are empty until then.
     */
    private BaseAdapter mFlightAdapter,mHotelAdapter,mPassengerAdapter,mLinkInfoAdapter;

    @Override
    protected void initView() {
        // The layout is set first so that the findViewById calls below can resolve.
        setContentView(R.layout.activity_order_detail_flight_hotel);
        mAbLeft.setImageResource(R.drawable.ab_back);
        mLvFlight  = (ListView) findViewById(R.id.lv_flight);
        mLvHotel   = (ListView) findViewById(R.id.lv_hotel);
        mLvPassengerInfo   = (ListView) findViewById(R.id.lv_passenger_info);
        mLvLinkInfo   = (ListView) findViewById(R.id.lv_link_info);

        //请求订单数据
        Map<String ,String > params = new HashMap<String ,String >();
        // The order id and type are posted as form fields, and the reply is delivered to this
        // activity's onDataGetCorrect with request code 0.
        params.put("order_id","10903131");
        params.put("order_type","3");
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.tripmall.example/member/appOrderDetail",params,this,0);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow (ab_left) is handled, and it closes the screen; other clicks do
        // nothing.
        switch (v.getId()){
            case R.id.ab_left:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * On a network failure the screen keeps its empty lists and no message is shown.
     */
    @Override
    public void onNetworkError(VolleyError error,int requestCode) {

    }

    @Override
    public void onDataGetCorrect(String response,int requestCode) {
        LogUtil.i(this,"订单详情 机加酒 response "+response);
        // A null or non-JSON body skips parsing and shows the get_data_error toast.
        if(response!=null&&JsonUtil.isLegalJson(response)){
            try {
                JSONObject responseObject = new JSONObject(response);
                // Any status other than 200 falls through without a message and leaves every list
                // empty.
                if(responseObject.getInt("status")==200){
                    //获取数据
                    JSONObject jsonObject = responseObject.getJSONObject("data");
                    // org.json's getJSONArray throws JSONException when the key is missing or is
                    // not an array. That jumps to the catch below and skips every later section,
                    // so a missing "flightRoute" also leaves hotels, visitors and contact info
                    // unshown.
                    JSONArray flightJsonArray = jsonObject.getJSONArray("flightRoute");
                    //如果有航班信息
                    if(flightJsonArray!=null&&flightJsonArray.length()>0){
                        //设置适配器
                        mFlightAdapter = new FlightOrderAdapter(mActivity,flightJsonArray);
                        mLvFlight.setAdapter(mFlightAdapter);
                        mFlightAdapter.notifyDataSetChanged();
                        // Sizing runs after setAdapter so that ViewHeightUtil is given the list
                        // with its new adapter already attached.
                        ViewHeightUtil.setListViewHeightBasedOnChildren(mLvFlight);
                    }

                    // An empty hotel array leaves mHotelAdapter unset and the hotel list blank,
                    // while the sections after it still load.
                    JSONArray hotelJsonArray = jsonObject.getJSONArray("hotel");
                    if(hotelJsonArray!=null&&hotelJsonArray.length()>0){
                        //设置适配器
                        mHotelAdapter = new HotelOrderAdapter(mActivity,hotelJsonArray);
                        mLvHotel.setAdapter(mHotelAdapter);
                        mHotelAdapter.notifyDataSetChanged();
                        ViewHeightUtil.setListViewHeightBasedOnChildren(mLvHotel);
                    }

                    JSONArray passengerJsonArray = jsonObject.getJSONArray("visitor");
                    if(passengerJsonArray!=null&&passengerJsonArray.length()>0){
                        //设置适配器
                        mPassengerAdapter = new PassengerInfoOrderAdapter(mActivity,passengerJsonArray);
                        mLvPassengerInfo.setAdapter(mPassengerAdapter);
                        mPassengerAdapter.notifyDataSetChanged();
                        ViewHeightUtil.setListViewHeightBasedOnChildren(mLvPassengerInfo);
                    }
                    //联系方式 一定会有
                    JSONObject linkInfoJsonObject = jsonObject.getJSONObject("link_info");
                    // Contact info arrives as a single object rather than an array. It is wrapped
                    // in a one-element JSONArray so it can use the same array-based adapter, which
                    // means this list always shows exactly one row.
                    JSONArray linkInfoJsonArray = new JSONArray();
                    linkInfoJsonArray.put(linkInfoJsonObject);
                    mLinkInfoAdapter = new LinkInfoOrderAdapter(mActivity,linkInfoJsonArray);
                    mLvLinkInfo.setAdapter(mLinkInfoAdapter);
                    mLinkInfoAdapter.notifyDataSetChanged();
                    ViewHeightUtil.setListViewHeightBasedOnChildren(mLvLinkInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(mActivity,R.string.get_data_error,Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mActivity,R.string.get_data_error,Toast.LENGTH_SHORT).show();
        }
    }
}
