/*
 * Shows the app's about page: an indented description, the installed version name, a list backed
 * by AboutyouayouAdapter with an inflated footer, and two images sized through
 * ImageViewHeightUtil. The back arrow in the shared action bar closes the page.
 */
package com.renbetro.client.user.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.AboutyouayouAdapter;
import com.renbetro.client.user.util.ImageViewHeightUtil;

/**
 * 关于应用界面
 *
 */
public class AboutRenbetroActivity extends BaseActivity {

    private ListView mLvBottom;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_about_renbetro);

        TextView tvAboutyouayou = (TextView)findViewById(R.id.tv_about_renbetro);
        // Prefixes two ideographic spaces so the paragraph gets a CJK-style first-line indent.
        tvAboutyouayou.setText("　　" + tvAboutyouayou.getText());

        TextView tvVersion = (TextView)findViewById(R.id.tv_version);
        PackageInfo packInfo = null;
        try {
            packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, the version view keeps whatever text the layout gives it.
        if (packInfo != null) {
            String versionName = packInfo.versionName;
            // Shows the app name, then "v", then the version name; a version name of 1.0 gives the
            // app name followed by v1.0.
            tvVersion.setText(mActivity.getResources().getString(R.string.app_name)
                    + "v" + versionName);
        }

        mAbLeft.setImageResource(R.drawable.ab_back);
        mLvBottom = (ListView)findViewById(R.id.lv_bottom);
        View footer = LayoutInflater.from(mActivity).inflate(
                R.layout.footer_about_renbetro, mLvBottom, false);
        // The footer is added before setAdapter, which older platform versions require for footer
        // views.
        mLvBottom.addFooterView(footer);
        mLvBottom.setAdapter(new AboutyouayouAdapter(mActivity));

        ImageView iv1 = (ImageView)findViewById(R.id.iv_1);
        ImageView iv2 = (ImageView)findViewById(R.id.iv_2);
        ImageViewHeightUtil.setHeight2(mActivity,iv1);
        ImageViewHeightUtil.setHeight2(mActivity,iv2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ab_left:
                finish();
                break;
        }
    }
}
