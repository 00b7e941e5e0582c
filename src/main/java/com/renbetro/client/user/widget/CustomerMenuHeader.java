/*
 * Compound view that inflates the menu header layout into itself and exposes its icon view and
 * nickname view, so callers can set the picture and the name. Each of the three constructors runs
 * initView, so both views exist whether the header is built in code or from XML.
 */
package com.renbetro.client.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbetro.client.user.R;

public class CustomerMenuHeader extends LinearLayout {

    private ImageView mIvNickIcon;          //昵称的图标
    private TextView mTvNickName;        //昵称

    public ImageView getmIvNickIcon() {
        return mIvNickIcon;
    }

    /**
     * Replaces only the stored reference; the view already in the layout is neither removed nor
     * swapped.
     */
    public void setmIvNickIcon(ImageView mIvNickIcon) {
        this.mIvNickIcon = mIvNickIcon;
    }

    public TextView getmTvNickName() {
        return mTvNickName;
    }

    /**
     * Like setmIvNickIcon, this changes the reference only, not the displayed view.
     */
    public void setmTvNickName(TextView mTvNickName) {
        this.mTvNickName = mTvNickName;
    }

    public CustomerMenuHeader(Context context) {
        super(context);
        initView(context);
    }

    public CustomerMenuHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomerMenuHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        //加载布局文件
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as root attaches the layout's views as children, so the returned view is
        // this layout and findViewById searches its children.
        View view = inflater.inflate(R.layout.widget_custome_menu_header, CustomerMenuHeader.this);
        this.mIvNickIcon = (ImageView) view.findViewById(R.id.iv_nick_icon);
        this.mTvNickName = (TextView) view.findViewById(R.id.tv_nick_name);
    }

}
