/*
 * Fetches a city's product types from a server and shows them as pages of up to eight items in a
 * view pager with a circle indicator. initView sets the layout and sends a POST request through
 * VolleyUtil. On a status of 200, the response callback stores the product_type array in
 * mProductTypeData and attaches a new CirclePageIndicatorAdapter. The adapter's getItem slices
 * that shared array into eight-item pages. Each page's items go to a ProductTypeFragment as a list
 * of ProductType objects.
 */
package com.renbetro.client.user.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.viewpagerindicator.CirclePageIndicator;
import com.renbetro.client.user.R;
import com.renbetro.client.user.bean.ProductType;
import com.renbetro.client.user.fragment.ProductTypeFragment;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestGridView extends BaseActivity {

    private ListView mLvRecommondProduct;
    private MyViewPager mVpProductType;
    private CirclePageIndicator mCpiProductType;
    /**
     * This field is written by the response callback and read by the adapter's getItem. It stays
     * null until a successful response arrives, which is why the adapter is only created inside
     * that callback.
     */
    private JSONArray mProductTypeData;
    private GridView mGvTest;


    @Override
    protected void initView() {

        // The views below are looked up in this layout, so header_city_index must contain both
        // vp_product_type and cpi_product_type.
        setContentView(R.layout.header_city_index);
        mVpProductType = (MyViewPager) findViewById(R.id.vp_product_type);
        mCpiProductType = (CirclePageIndicator) findViewById(R.id.cpi_product_type);



        String mCityId = "10001470";
        String url = "http://m.travelapp.example/welcome/appJpzCityProductShow";
        Map<String, String> params = new HashMap<>();
        params.put("city_id", mCityId);
        // The request runs asynchronously and initView returns before any data exists. Until
        // onDataGetCorrect runs, the pager has no adapter.
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost(url, params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String response) {
                LogUtil.i(this, "城市首页 第 + response " + response);

                // A null or malformed body skips parsing and shows the same error toast as a
                // status other than 200.
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);

                        // If the status field is missing, getInt throws JSONException. That is
                        // caught below and only printed, so no toast appears in that case.
                        int status = jsonResponse.getInt("status");
                        if (status == 200) {

                            JSONObject jsonData = jsonResponse.getJSONObject("data");
                            mProductTypeData = jsonData.getJSONArray("product_type");

                            //设置ViewPager的适配器
                            CirclePageIndicatorAdapter adapter =
                                    new CirclePageIndicatorAdapter(getFragmentManager(), mProductTypeData);
                            mVpProductType.setAdapter(adapter);
                            mCpiProductType.setViewPager(mVpProductType);
                            // This call makes the indicator redraw its dots for the page count of
                            // the newly attached adapter.
                            mCpiProductType.notifyDataSetChanged();



                        } else {
                            Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onNetworkError(VolleyError error) {

            }
        });

    }



    @Override
    public void onClick(View v) {

    }


    class CirclePageIndicatorAdapter extends FragmentPagerAdapter {

        private int pageCount;
        private JSONArray jsonArray;

        public CirclePageIndicatorAdapter(FragmentManager fm, JSONArray jsonArray) {
            super(fm);
            this.jsonArray = jsonArray;
            //adapter,页码
            if (jsonArray != null) {
                // The page count is the item count divided by eight, rounded up. For example, 16
                // items give 16 / 8 = 2 pages, and 17 items give 17 / 8 + 1 = 3 pages. A null
                // array gives 0 pages.
                if (jsonArray.length() % 8 == 0) {
                    //如果可以被8 整除
                    pageCount = jsonArray.length() / 8;
                } else {
                    pageCount = jsonArray.length() / 8 + 1;
                }
            } else {
                pageCount = 0;
            }
        }

        @Override
        public Fragment getItem(int position) {
            //Bundle 传递
            Fragment fragment = new ProductTypeFragment();
            Bundle bundle = new Bundle();
            JSONArray data = new JSONArray();
            //需要规定jsonArray 截取的位置


            ArrayList<ProductType> list = new ArrayList<ProductType>();

            //截取的位置规则 : position*8,(position+1)*8
            //不能超过 总数
            //额外的条件,i < mProductTypeData.length()
            for (int i = position * 8; i < (position + 1) * 8 && i < mProductTypeData.length(); i++) {
                //第n页的数据position,
                try {
                    // Page position covers indices position*8 up to but not including
                    // (position+1)*8, capped at the array length. With 17 items, page 2 gets only
                    // index 16. The loop reads the activity's mProductTypeData, not this adapter's
                    // jsonArray; initView passes the same array to both.
                    JSONObject productType = mProductTypeData.getJSONObject(i);
                    // If an entry lacks id, name or image, getString throws before add runs. That
                    // entry is skipped and the loop continues, so the page shows fewer items.
                    list.add(new ProductType(productType.getString("id"),
                            productType.getString("name"),
                            productType.getString("image")));

                    data.put(mProductTypeData.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // ProductTypeFragment receives its items under the key args, and
            // putParcelableArrayList requires ProductType to be Parcelable.
            bundle.putParcelableArrayList("args", list);
            fragment.setArguments(bundle);
            return fragment;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page returns this same fixed title.
            return "标题";
        }


        @Override
        public int getCount() {
            // pageCount is fixed when the adapter is constructed. Showing new data therefore needs
            // a new adapter, which is what each successful response in initView creates.
            return pageCount;
        }
    }
}
