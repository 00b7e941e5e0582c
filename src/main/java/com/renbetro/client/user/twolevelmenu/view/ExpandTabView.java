/*
 * Builds a horizontal row of toggle tabs, each paired by index with a filter view wrapped in a
 * shaded container. One PopupWindow is shared by all tabs: opening a tab swaps that tab's
 * container into it, sizes it to reach the screen bottom, and drops it below the row.
 * mSelectPosition names the open tab. onDismiss is the single place that hides that view, unchecks
 * its tab and clears the index, whichever way the popup closed.
 */
package com.renbetro.client.user.twolevelmenu.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.renbetro.client.user.R;

import java.util.ArrayList;

/**
 * 筛选标签栏。每个标签是一个 ToggleButton，选中时在标签栏下方的 PopupWindow 中显示对应的筛选视图，
 * 再次点击、点击筛选视图外的阴影区域、按返回键或调用 onPressBack 时收起。
 * 传入的筛选视图必须实现 ViewBaseAction，显示时调用 show，收起时调用 hide。
 */
public class ExpandTabView extends LinearLayout implements View.OnClickListener, PopupWindow.OnDismissListener {

    private Context mContext;
    /** 标签按钮，下标与筛选视图一致 */
    private ArrayList<ToggleButton> mToggleButtons = new ArrayList<ToggleButton>();
    /** 包着筛选视图的容器，容器其余部分是半透明阴影 */
    private ArrayList<RelativeLayout> mContainers = new ArrayList<RelativeLayout>();
    /** 调用方传入的筛选视图 */
    private ArrayList<View> mViews = new ArrayList<View>();
    private PopupWindow mPopupWindow;
    /** 当前打开的标签，-1 表示没有打开的标签 */
    private int mSelectPosition = -1;

    public ExpandTabView(Context context) {
        super(context);
        init(context);
    }

    public ExpandTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * 设置标签文字和对应的筛选视图，两个列表按下标一一对应，长度必须相同。
     */
    public void setValue(ArrayList<String> textArray, ArrayList<View> viewArray) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The loop runs over the views, so textArray needs at least as many entries. Calling this
        // again appends more tabs instead of replacing them.
        for (int i = 0; i < viewArray.size(); i++) {
            View view = viewArray.get(i);
            RelativeLayout container = new RelativeLayout(mContext);
            container.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            container.setBackgroundColor(mContext.getResources().getColor(R.color.expand_tab_shade));
            // 点击筛选视图以外的阴影区域时收起
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressBack();
                }
            });
            mContainers.add(container);
            mViews.add(view);

            ToggleButton tButton = (ToggleButton) inflater.inflate(R.layout.list_item_expand_tab, this, false);
            setButtonText(tButton, textArray.get(i));
            // The tag is the tab's index, which onClick uses to find the matching container and
            // view.
            tButton.setTag(i);
            tButton.setOnClickListener(this);
            addView(tButton);
            mToggleButtons.add(tButton);
        }
    }

    /**
     * 设置第 position 个标签显示的文字，例如选中的筛选项名称
     */
    public void setTitle(String text, int position) {
        // position must be an index that was given to setValue.
        setButtonText(mToggleButtons.get(position), text);
    }

    /**
     * 收起当前打开的筛选视图并取消标签的选中状态，没有打开的视图时什么也不做
     */
    public void onPressBack() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            // 标签状态在 onDismiss 中复位
            mPopupWindow.dismiss();
        }
    }

    /**
     * ToggleButton 切换状态时会用 textOn/textOff 覆盖文字，所以三者一起设置
     */
    private void setButtonText(ToggleButton tButton, String text) {
        tButton.setTextOn(text);
        tButton.setTextOff(text);
        tButton.setText(text);
    }

    @Override
    public void onClick(View v) {
        // ToggleButton 在回调前已经切换了选中状态
        ToggleButton tButton = (ToggleButton) v;
        int position = (Integer) tButton.getTag();
        // Checked means a closed tab is being opened. Unchecked means the open tab was clicked
        // again.
        if (tButton.isChecked()) {
            showPopup(position);
        } else {
            onPressBack();
        }
    }

    private void showPopup(int position) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            // Dismissing first runs onDismiss for the old tab, which hides its view and unchecks
            // its button. That is why mSelectPosition is set only after this step.
            mPopupWindow.dismiss();
        }
        mSelectPosition = position;
        // Forces the new tab's checked state to match the popup that is about to show.
        mToggleButtons.get(position).setChecked(true);

        RelativeLayout container = mContainers.get(position);
        if (mPopupWindow == null) {
            // Focusable, so the popup takes key events and the back key can close it.
            mPopupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);
            // 有背景时返回键和外部点击才能收起弹窗
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(this);
        } else {
            // Later openings reuse the window and only swap in this tab's container; the dismiss
            // listener stays set.
            mPopupWindow.setContentView(container);
        }
        // 弹窗从标签栏下边缘铺到屏幕底部
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Example: a 1920 px screen with the bar's top at 300 and a bar 120 px tall gives 1920 -
        // 300 - 120 = 1500 px.
        int height = mContext.getResources().getDisplayMetrics().heightPixels - location[1] - getHeight();
        mPopupWindow.setHeight(height);

        ((ViewBaseAction) mViews.get(position)).show();
        mPopupWindow.showAsDropDown(this, 0, 0);
    }

    @Override
    public void onDismiss() {
        // Skips the reset when no tab is recorded as open.
        if (mSelectPosition != -1) {
            ((ViewBaseAction) mViews.get(mSelectPosition)).hide();
            mToggleButtons.get(mSelectPosition).setChecked(false);
            mSelectPosition = -1;
        }
    }
}
