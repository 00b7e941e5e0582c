/*
 * Shows a screen of launcher buttons, each of which opens another screen of the app. initView
 * inflates activity_test, registers this activity as the click listener for every button and
 * changes the image of the inherited mAbLeft view. onClick then dispatches on the clicked view's
 * id: most ids start an explicit Intent for one target activity, ab_left closes this screen, and
 * btn shows a toast. getData is a separate setup path. It opens MainActivity2, switches the layout
 * to test_layout and shows the three ways of attaching a click listener: the activity itself, an
 * anonymous class, and the inner MyClickListener.
 */
package com.renbetro.client.user.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renbetro.client.user.R;

/**
 * TestActivity declares no interface of its own, so passing this to setOnClickListener compiles
 * only because BaseActivity or one of its ancestors implements View.OnClickListener.
 */
public class TestActivity extends BaseActivity {

    /**
     * Only these four buttons are kept as fields. Every other button is a local variable, because
     * after its listener is registered nothing refers to it again.
     */
    private Button mBtnCityIndex;
    private Button mBtnMoreCity;
    private Button mBtnOrderDetailFlightHotel;
    private Button mBtnFlightHotelProduct;


    @Override
    protected void initView() {
        // The layout must be set before any findViewById call; otherwise the lookups return null
        // and the following setOnClickListener calls throw NullPointerException.
        setContentView(R.layout.activity_test);

        // This button's listener is attached further down, together with the explanatory notes,
        // not right after the lookup.
        mBtnCityIndex = (Button) findViewById(R.id.btn_city_index);


        Button btnMyAccont = (Button) findViewById(R.id.btn_my_account);
        btnMyAccont.setOnClickListener(this);


        //1.只要是控件可以设置监听器的形式
        //2.通过对应的方法将对象作为参数传入  setOnClickListener(对象);
        //3.传入的对象对应的类一定实现接口 OnClickListener
        //并且要重写 OnClickListener里面的 onClick方法
        //4.监听器的对象必须是实现了OnClickListener 接口的对象, 然后对应的方法才能被动态调用
        mBtnCityIndex.setOnClickListener(this);


        mBtnMoreCity = (Button) findViewById(R.id.btn_more_city);
        mBtnMoreCity.setOnClickListener(this);

        mBtnOrderDetailFlightHotel = (Button) findViewById(R.id.btn_order_detail_flight_hotel);
        mBtnOrderDetailFlightHotel.setOnClickListener(this);
        //修改ab_left的图片
        mAbLeft.setImageResource(R.drawable.ab_back);

        mBtnFlightHotelProduct = (Button) findViewById(R.id.btn_flight_hotel_product);
        mBtnFlightHotelProduct.setOnClickListener(this);

        Button btnOrderDetailHotel = (Button) findViewById(R.id.btn_order_detail_hotel);
        btnOrderDetailHotel.setOnClickListener(this);

        Button btnTwoLevelMenu = (Button) findViewById(R.id.btn_two_level_menu);
        btnTwoLevelMenu.setOnClickListener(this);


        Button btnHotelProduct = (Button) findViewById(R.id.btn_hotel_product);
        btnHotelProduct.setOnClickListener(this);

        Button btnWelcome = (Button) findViewById(R.id.btn_welcome);
        btnWelcome.setOnClickListener(this);


        Button btnSetting = (Button) findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);


        Button btnMyOrderList = (Button) findViewById(R.id.btn_my_order_list);
        btnMyOrderList.setOnClickListener(this);


        Button btnVoucherList = (Button) findViewById(R.id.btn_voucher_list);
        btnVoucherList.setOnClickListener(this);

        Button btnChgPwd = (Button) findViewById(R.id.btn_chg_pwd);
        btnChgPwd.setOnClickListener(this);


        Button btnChgMobile = (Button) findViewById(R.id.btn_chg_mobile);
        btnChgMobile.setOnClickListener(this);


        Button btnChgEmail = (Button) findViewById(R.id.btn_chg_email);
        btnChgEmail.setOnClickListener(this);

        Button btnChgNickName = (Button) findViewById(R.id.btn_chg_nick_name);
        btnChgNickName.setOnClickListener(this);


        Button btnNearbyMap = (Button) findViewById(R.id.btn_nearby_map);
        btnNearbyMap.setOnClickListener(this);


        Button btnMyCoupons = (Button) findViewById(R.id.btn_my_coupons);
        btnMyCoupons.setOnClickListener(this);


        Button btnLocalProductList = (Button) findViewById(R.id.btn_localproduct_list);
        btnLocalProductList.setOnClickListener(this);



        Button btnTestGridview = (Button) findViewById(R.id.btn_test_gridview);
        btnTestGridview.setOnClickListener(this);


        Button btnInfoCenter = (Button) findViewById(R.id.btn_info_center);
        btnInfoCenter.setOnClickListener(this);


        Button btnNearbyList = (Button) findViewById(R.id.btn_nearby_list);
        btnNearbyList.setOnClickListener(this);


        Button btnChgPersonalInfo = (Button) findViewById(R.id.btn_chg_personal_info);
        btnChgPersonalInfo.setOnClickListener(this);


        Button btnWebView = (Button) findViewById(R.id.btn_wv);
        btnWebView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids with no matching case fall through the switch and do nothing. Adding a button
        // therefore needs two steps: register it in initView and add a case here.
        switch (v.getId()){
            //5.重写 OnClickListener里面的 onClick方法
            case R.id.btn_city_index:
                // Each case builds an explicit Intent, using mActivity as the context and naming
                // the target class directly, so no intent filter is involved.
                Intent toCityIndex = new Intent(mActivity, CityIndexActivity.class);
                startActivity(toCityIndex);
                break;
            case R.id.btn_my_account:
                //先创建一个Intent进行跳转
                Intent toMyAccount = new Intent(mActivity, MyAccountActivity.class);
                //启动显式意图,通过startActivity()被系统调用
                // 系统需要注册对应的Activity文件
                startActivity(toMyAccount);
                break;
            case R.id.btn_more_city:
                Intent toMoreCity= new Intent(mActivity, MoreCityActivity.class);
                startActivity(toMoreCity);

                break;
            case R.id.btn_order_detail_flight_hotel:
                Intent toOrderDetail = new Intent(mActivity, OrderDetailFlightHotelActivity.class);
                startActivity(toOrderDetail);
                break;
            case R.id.btn_order_detail_hotel:
                Intent toHotelOrderDetail = new Intent(mActivity, OrderDetailHotelActivity.class);
                startActivity(toHotelOrderDetail);
                break;
            case R.id.btn_flight_hotel_product:
                Intent toFlightHotelProduct = new Intent(mActivity, FlightHotelProductActivity.class);
                startActivity(toFlightHotelProduct);
                break;
            case R.id.btn_hotel_product:
                Intent toHotelProduct = new Intent(mActivity, HotelProductActivity.class);
                startActivity(toHotelProduct);
                break;
            case R.id.btn_two_level_menu:
                Intent toTwoLevelMenu = new Intent(mActivity, TwoLevelMenuActivity.class);
                startActivity(toTwoLevelMenu);
                break;
            case R.id.btn_welcome:
                Intent toWelcome = new Intent(mActivity, WelcomeActivity.class);
                startActivity(toWelcome);
                break;
            case R.id.btn_setting:
                Intent toSetting = new Intent(mActivity, SettingActivity.class);
                startActivity(toSetting);
                break;
            case R.id.btn_my_order_list:
                Intent toMyOrderList = new Intent(mActivity, MyOrderListActivity.class);
                startActivity(toMyOrderList);
                break;
            case R.id.btn_voucher_list:
                Intent toVoucherList = new Intent(mActivity, MyVoucherListActivity.class);
                startActivity(toVoucherList);
                break;
            case R.id.btn_chg_pwd:
                Intent toChgPwd = new Intent(mActivity, ChgPwdActivity.class);
                startActivity(toChgPwd);
                break;
            case R.id.btn_chg_mobile:
                Intent toChgMobile = new Intent(mActivity, ChgMobileActivity.class);
                startActivity(toChgMobile);
                break;
            case R.id.btn_chg_email:
                Intent toChgEmail = new Intent(mActivity, ChgEmailActivity.class);
                startActivity(toChgEmail);
                break;
            case R.id.btn_chg_nick_name:
                Intent toChgNickName= new Intent(mActivity, ChgNickNameActivity.class);
                startActivity(toChgNickName);
                break;
            case R.id.btn_nearby_map:
                Intent toNearbyMap= new Intent(mActivity, NearbyMapActivity.class);
                startActivity(toNearbyMap);
                break;
            case R.id.btn_my_coupons:
                Intent toMyCouponse= new Intent(mActivity, MyCouponsActivity.class);
                startActivity(toMyCouponse);
                break;

            case R.id.btn_localproduct_list:
                Intent toLocalProductList= new Intent(mActivity, LocalProductActivity.class);
                startActivity(toLocalProductList);
                break;
            case R.id.btn_info_center:
                Intent toInfoCenter= new Intent(mActivity, InfoCenterActivity.class);
                startActivity(toInfoCenter);
                break;
            case R.id.btn_test_gridview:
                // The target is the TestGridView activity in this package, which loads product
                // types into a paged view.
                Intent toTestGridView= new Intent(mActivity, TestGridView.class);
                startActivity(toTestGridView);
                break;
            case R.id.btn_nearby_list: //附近列表
                Intent toNearbyList = new Intent(mActivity, NearbyListActivity.class);
                startActivity(toNearbyList);
                break;
            case R.id.btn_chg_personal_info: //个人设置
                Intent toChgPersonalInfo = new Intent(mActivity, ChgPersonalInfoActivity.class);
                startActivity(toChgPersonalInfo);
                break;
            case R.id.btn_wv:
                Intent toWv = new Intent(mActivity, WebViewActivity.class);
                startActivity(toWv);
                break;
            // This id belongs to test_layout, the layout that getData switches in, not to
            // activity_test.
            case R.id.btn:
                Toast.makeText(mActivity, "button onclick", Toast.LENGTH_LONG).show();
                break;
            case R.id.ab_left: //设置为关闭当前页面
                // finish removes this activity from the back stack, so the user returns to
                // whichever screen launched it.
                finish();
                break;
        }
    }

    /**
     * getData starts MainActivity2 first and then replaces this activity's content with
     * test_layout. The new setContentView discards the view tree built in initView, so the four
     * button fields from initView end up pointing at views that are no longer shown.
     */
    private void getData() {
        //创建意图
        Intent toMain = new Intent(mActivity, MainActivity2.class);
        //启动
        startActivity(toMain);
        setContentView(R.layout.test_layout);
        Button btn = (Button) findViewById(R.id.btn);

        // The first of three listeners attached to the same button: this routes clicks to the
        // activity's onClick, whose btn case shows a toast.
        btn.setOnClickListener(this);

        //1.点击事件本质就是监听器
        //2.匿名内部类方式
        // 将实现接口的匿名内部类的对象,传入到对应的方法,
        // 1)按照调用指定的方法,需要穿入一个类对象,那么现在只需要传入一个对象即可 new OnClickListener(){}
        // 2)但是,必须要保证创建出这个对象的类实现了OnClickListener(因为方法中规定了这个参数的类型就是OnClikListener)
        //    那么就不创建类了,在匿名内部类
        //    从new 开始到 大括号结束 会创建一个类,同时会创建该类的对象
        //    并且它的方式是实现了 OnClickListener
        //    new OnClickLister(){}
        //    【关键】初次看到这样的写法一定要记住,这就是匿名内部类的声明
        //    【new 关键字+类型-表示继承关系of-不能有构造函数并且不能再扩展了,final修饰】+{初始化块,方法}
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        //3.内部类
        //1)现有(新建)一个类
        //2) 这个类必须标识为实现了 OnClickListener
        //3) 创建MyClickListener的实例
        btn.setOnClickListener(new MyClickListener());
    }


    //1.创建内部类
    //2.需要实现OnClickListener 接口
    private class MyClickListener implements View.OnClickListener {

        /**
         * The body is empty, so a click routed to this listener has no visible effect.
         */
        @Override
        public void onClick(View v) {
        }
    }

}
