/*
 * Base for the app's screens: onCreate stores the activity reference, builds a shared loading
 * dialog, installs the custom action bar and then calls the subclass's initView. Resume and pause
 * report to Umeng analytics, and pause also hides the shared dialog. This class registers itself
 * as the listener for both action bar icons, so each subclass handles those clicks in its own
 * onClick.
 */
package com.renbetro.client.user.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.renbetro.client.user.R;
import com.renbetro.client.user.widget.CustomeLoadingDialog;

import org.json.JSONObject;

/**
 * 抽取一些公共的操作，抽取一些共用方法
 *
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener{

    /**
     * Holds this activity; subclasses use it as the Context for toasts, dialogs and resources.
     */
    protected Activity mActivity;
    protected ActionBar mActionBar;
    protected ImageView mAbLeft;
    protected ImageView mAbRight;
    protected TextView mAbTitle;
    protected CustomeLoadingDialog mBDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mBDialog = new CustomeLoadingDialog(mActivity);
        //初始化ActionBar
        initActionBar();
        // Runs after initActionBar so that subclasses can use mAbLeft and mAbTitle inside
        // initView.
        initView();
    }

    /**
     * 初始化界面操作，相当于onCreate中setContentView下面的代码提取出来
     */
    protected abstract void initView();
    /**
     * 初始化ActioBar
     */
    protected void initActionBar(){
        mActionBar = getActionBar();
        if (mActionBar != null){
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(R.layout.common_action_bar);
        }
        mAbLeft = (ImageView)findViewById(R.id.ab_left);
        mAbRight = (ImageView)findViewById(R.id.ab_right);
        mAbTitle = (TextView)findViewById(R.id.ab_title);
        // Listeners are attached only when both icons were found; the title view gets no listener.
        if (mAbLeft != null && mAbRight != null){
            mAbLeft.setOnClickListener(this);
            mAbRight.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //设置Activity跳转时候的动画效果
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        MobclickAgent.onResume(mActivity);
    }

    /**
     * Builds a JSON string with mac and device_id keys. device_id falls back to the MAC address
     * when the telephony ID is empty, and then to ANDROID_ID. Any exception, such as a missing
     * permission, is printed and the method returns null.
     */
    public static String getDeviceInfo(Context context) {
        try{
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            if( TextUtils.isEmpty(device_id) ){
                device_id = mac;
            }
            if(TextUtils.isEmpty(device_id)){
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID );
            }
            json.put("device_id", device_id);
            return json.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mActivity);
        // Closes the shared loading dialog so it is not left showing once the screen leaves the
        // foreground.
        if(mBDialog.isShowing()){
            mBDialog.dismiss();
        }

    }


}
