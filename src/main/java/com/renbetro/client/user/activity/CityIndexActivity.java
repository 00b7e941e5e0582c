/*
 * Builds a city home screen with a paged header of product categories and a pull-to-refresh list
 * of recommended products. initView reads the city id and name from the launching intent and posts
 * one request, id 0, whose reply fills both the category pager and the product list. After that,
 * pull-down reloads page 1 and replaces the list, while pull-up asks for the next page and appends
 * to the same JSONArray that the adapter displays. mPageCount is shared by both gestures and is
 * stepped back when an append fails. Tapping a product opens its url in WebViewActivity, and the
 * action bar's back and nearby views finish the screen or open NearbyListActivity.
 */
package com.renbetro.client.user.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.viewpagerindicator.CirclePageIndicator;
import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.CityIndexRecommondProductAdapter;
import com.renbetro.client.user.bean.ProductType;
import com.renbetro.client.user.fragment.ProductTypeFragment;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.MyViewPager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市首页
 */
public class CityIndexActivity extends BaseActivity implements VolleyUtil.StringRequestCallback2, PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {


    private CirclePageIndicator mCpiProductType;
    private ViewPager mVpProductType;
    private JSONArray mProductTypeData;//产品分类，可以是数据
    private PullToRefreshListView mPtrRecommandProduct;//推荐产品可以下拉刷新
    private ListView mLvRecommondProduct;//下拉刷新里面的内置listview
    private JSONArray mProductData;//推荐产品的数据
    private CityIndexRecommondProductAdapter mPtrAdapter;//推荐产品的适配器
    /**
     * Starts at 1 and goes back to 1 on pull-down. It is raised before a pull-up request and
     * lowered again if that request fails, so it names the last page asked for.
     */
    private int mPageCount=INIT_PAGE_NUM;//当前页，分页
    private View mEmptyView; //空ListView该显示的view
    private View mHeader;  //listView的头部索引
    /**
     * Stays empty when the intent has no cityId extra, and is then sent as an empty city_id.
     */
    private String mCityId="";////目的地城市id
    private TextView mAbNearby;//附近

    private static final int INIT_PAGE_NUM=1;

    @Override
    protected void initView() {

        setContentView(R.layout.activity_city_index);

        mPtrRecommandProduct= (PullToRefreshListView) findViewById(R.id.ptr_recommand_product);
        mLvRecommondProduct=mPtrRecommandProduct.getRefreshableView(); //拿到内置的ListView

        //加载ListView的头部视图
        mHeader= LayoutInflater.from(mActivity).inflate(R.layout.header_city_index, mLvRecommondProduct, false);
        // The header is not attached to the list yet, so its views are looked up inside mHeader
        // rather than through the activity.
        mCpiProductType= (CirclePageIndicator) mHeader.findViewById(R.id.cpi_product_type);
        mVpProductType=(MyViewPager)mHeader.findViewById(R.id.vp_product_type);

        mEmptyView= LayoutInflater.from(mActivity).inflate(R.layout.empty_common, mPtrRecommandProduct, false);

        // BOTH lets pull-down and pull-up each call their own callback, onPullDownToRefresh or
        // onPullUpToRefresh.
        mPtrRecommandProduct.setMode(PullToRefreshBase.Mode.BOTH); //设置下拉刷新可以上拉或者下拉
        mPtrRecommandProduct.setOnRefreshListener(this);
        mPtrRecommandProduct.setOnItemClickListener(this);

        if (getIntent() != null && getIntent().getStringExtra("cityId") != null){
            mCityId=getIntent().getStringExtra("cityId");
        }

        if (getIntent() != null && getIntent().getStringExtra("cityName") != null){
            mAbTitle.setText(getIntent().getStringExtra("cityName"));
        }

        //设置参数请求数据
        Map<String,String> params=new HashMap<>();
        params.put("city_id",mCityId);

        // The dialog is dismissed in onDataGetCorrect or onNetworkError, whichever answers.
        mBDialog.show();
        // Request id 0 routes the reply to case 0 of onDataGetCorrect.
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.travel.example/welcome/appJpzCityProductShow", params, this, 0);  //请求接口获取数据

    }

    @Override
    protected void initActionBar() {
        // The custom action bar view must be set before the lookups below so that findViewById can
        // reach ab_left, ab_nearby and ab_title.
        mActionBar=getActionBar();
        if (mActionBar != null){
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(R.layout.city_index_action_bar);
        }

        mAbLeft=(ImageView) findViewById(R.id.ab_left);
        mAbNearby= (TextView) findViewById(R.id.ab_nearby);
        mAbTitle=(TextView)findViewById(R.id.ab_title);

        if (mAbLeft != null && mAbNearby !=null){
            // Both clicks go to onClick, which tells them apart by view id.
            mAbLeft.setOnClickListener(this);
            mAbNearby.setOnClickListener(this);
        }
        mAbLeft.setImageResource(R.drawable.ab_back);
    }

    @Override
    public void onDataGetCorrect(String response, int id) {
        // Dismissed first so the dialog closes whatever the outcome below.
        mBDialog.dismiss();
        switch (id){
            case 0:
                LogUtil.i(this, "城市首页 第 +" + id + " response " + response);
                if (response != null && JsonUtil.isLegalJson(response)) {
                    try {
                        JSONObject res=new JSONObject(response);
                        // Only status 200 fills the screen. Any other status shows the server's
                        // URL-decoded info text.
                        if (res.getInt("status")==200){
                            JSONObject data=res.getJSONObject("data");
                            mProductTypeData=data.getJSONArray("product_type");
                            CirclePageIndicatorAdapter adapter=new CirclePageIndicatorAdapter(getFragmentManager(),mProductTypeData);
                            mVpProductType.setAdapter(adapter);
                            // The indicator is bound after the pager has its adapter so it can
                            // read the page count.
                            mCpiProductType.setViewPager(mVpProductType);

                            //插入推荐产品头
                            mLvRecommondProduct.addHeaderView(mHeader, null, false);

                            mProductData=data.getJSONArray("product");
                            // The adapter wraps mProductData itself, and getDataList later appends
                            // into or replaces that array.
                            mPtrAdapter=new CityIndexRecommondProductAdapter(mActivity,mProductData);
                            mPtrRecommandProduct.setAdapter(mPtrAdapter);
                            mPtrAdapter.notifyDataSetChanged();
                            LogUtil.i(this, "城市首页分类data " + mProductTypeData);
                        }else {
                            // If decoding throws UnsupportedEncodingException, the exception is
                            // only printed and no toast appears.
                            String info = URLDecoder.decode(res.getString("info"),"UTF8");
                            Toast.makeText(mActivity,info,Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // A missing key or wrong type in the reply ends up here and shows the
                        // generic error toast.
                        e.printStackTrace();
                        Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }


    }

    /**
     * Ends any refresh animation and closes the dialog without showing a message.
     */
    @Override
    public void onNetworkError(VolleyError volleyError, int id) {
        //网络错误处理
        mPtrRecommandProduct.onRefreshComplete();
        mBDialog.dismiss();

    }

    /**
     * Resets to page 1 and tells getDataList to throw away the rows it already holds.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        //向下拉刷新

        mPageCount =INIT_PAGE_NUM;
        getDataList(true);
    }

    /**
     * The count is raised before the request, so the first pull-up after the initial load asks for
     * page 2.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        //向上拉刷新
        mPageCount++;
        getDataList(false);

    }

    /**
     * 下拉刷新，上拉刷新联网获取数据
     *
     * @param isCleanData 是否清空以前的数据集
     */

    private void getDataList(final boolean isCleanData) {
        Map<String, String> params = new HashMap<>();
        params.put("city_id",mCityId);
        // The page number is sent as a decimal string.
        params.put("nowpage", mPageCount + "");

        // Uses its own callback rather than this activity, so replies here never reach the id
        // switch in onDataGetCorrect.
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.travel.example/welcome/ajaxcityproduct", params, new VolleyUtil.StringRequestCallback() {
            @Override
            public void onDataGetCorrect(String dataJson) {

                // Stops the refresh animation before the reply is examined, so it ends on every
                // outcome.
                if (mPtrRecommandProduct.isRefreshing()) {
                    mPtrRecommandProduct.onRefreshComplete();
                }

                // The list is also reset when no adapter exists yet, which happens if the initial
                // request never filled one. Then a new adapter is created and attached here.
                if (isCleanData || mPtrAdapter == null) {
                    mProductData = null;
                    mProductData=new JSONArray();
                    if (mPtrAdapter==null){
                        mPtrAdapter=new CityIndexRecommondProductAdapter(mActivity,mProductData);
                        mPtrRecommandProduct.setAdapter(mPtrAdapter);
                    }
                    mPtrAdapter.setmJsonData(mProductData);
                    mPtrAdapter.notifyDataSetChanged();
                }
                LogUtil.i(this, "城市首页response " + dataJson);
                if (dataJson != null && JsonUtil.isLegalJson(dataJson)) {
                    try {
                        JSONObject res = new JSONObject(dataJson);
                        // Status 200 appends each returned object to the shared array and
                        // refreshes the adapter.
                        if (res.getInt("status") == 200) {
                            JSONArray data = res.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                mProductData.put(data.getJSONObject(i));
                            }
                            mPtrAdapter.setmJsonData(mProductData);
                            mPtrAdapter.notifyDataSetChanged();
                        } else if (res.getInt("status") == 201){
                            Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        } else {
                            // Only a pull-up rolls back. For example, a pull-up from page 2 sets
                            // 3, and a failure here returns it to 2 so the next pull-up asks for 3
                            // again.
                            if (!isCleanData) mPageCount--;
                            String info = URLDecoder.decode(res.getString("info"), "UTF8");
                            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!isCleanData) mPageCount--;
                    Toast.makeText(mActivity, R.string.get_data_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetworkError(VolleyError volleyError) {
                // Same rollback as above, for a request that never got a reply.
                if (!isCleanData) mPageCount--;
                if (mPtrRecommandProduct.isRefreshing()) {
                    mPtrRecommandProduct.onRefreshComplete();
                }
            }
        });


    }

    /**
     * The position counts every header view. With one header, tapping the first product gives
     * position 1, which maps to adapter item 0.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        //ListView的每一条的点击事件
        JSONObject jsonItem = (JSONObject) mPtrAdapter.getItem(position - mLvRecommondProduct.getHeaderViewsCount());

        try {
            // An item without a url throws a JSONException, which is printed, and no page opens.
            String url =jsonItem.getString("url");
            Intent toWeb=new Intent(mActivity,WebViewActivity.class);
            toWeb.putExtra("url",url);
            startActivity(toWeb);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ab_left:

                finish();

            break;
            case R.id.ab_nearby:   //点击附近，跳到NearbyListActivity

                Intent toNearbyList =new Intent(mActivity,NearbyListActivity.class);
                // Hands the current city id on under the key des_city_id.
                toNearbyList.putExtra("des_city_id",mCityId);
                startActivity(toNearbyList);

                break;
            default:
                break;
        }
    }


    /**
     * Splits the category array into pages of eight, and each page becomes a ProductTypeFragment.
     */
    class CirclePageIndicatorAdapter extends  FragmentPagerAdapter{

        private JSONArray jsonArray;
        private  int pageCount;

        public CirclePageIndicatorAdapter(FragmentManager fm, JSONArray jsonArray) {
            super(fm);

            this.jsonArray=jsonArray;

            if (jsonArray !=null){
                // This is a ceiling division. 16 categories make 2 pages, 17 make 3, and a null
                // array makes 0.
                if (jsonArray.length()%8==0){
                    pageCount=jsonArray.length()/8;
                }else {
                    pageCount=jsonArray.length()/8+1;
                }
            }else {
                pageCount=0;
            }


        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment =new ProductTypeFragment();
            Bundle bundle=new Bundle();
            JSONArray data=new JSONArray();
            ArrayList<ProductType> list =new ArrayList<>();

            // Reads the activity's mProductTypeData, not the jsonArray held by this adapter. With
            // 17 entries, position 2 covers index 16 only.
            for (int i=position*8;i<(position+1)*8&&i<mProductTypeData.length();i++){
                try {
                    JSONObject obj=mProductTypeData.getJSONObject(i);
                    // An entry missing id, name or image is skipped by the catch below, so its
                    // page shows fewer than eight.
                    ProductType productType =new ProductType(obj.getString("id"),obj.getString("name"),obj.getString("image"));
                    list.add(productType);

                    data.put(mProductTypeData.getJSONObject(i));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The fragment receives the category list under the key args, together with the city
            // id.
            bundle.putParcelableArrayList("args",list);
            //把目的地城市id传给分类页面
            bundle.putString("des_city_id",mCityId);

            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page returns the same fixed title.
            return "标题";
        }

        @Override
        public int getCount() {
            // Fixed when the adapter is built, so a later change to mProductTypeData does not
            // change the page count.
            return pageCount;
        }
    }
}
