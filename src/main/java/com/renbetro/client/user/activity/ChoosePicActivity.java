/*
 * Sets up the picture-choosing layout and keeps a reference to its grid view; onClick takes no
 * action.
 */
package com.renbetro.client.user.activity;

import android.view.View;
import android.widget.GridView;

import com.renbetro.client.user.R;

public class ChoosePicActivity extends BaseActivity {
    private GridView mGvMyPic;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_choose_pic);
        mGvMyPic= (GridView) findViewById(R.id.gv_my_pic);
    }

    @Override
    public void onClick(View v) {

    }
}
