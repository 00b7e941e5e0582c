/*
 * Feeds a list of named entries to a list view and tracks one selected row. A single click
 * listener shared by all rows reads the row's bound position from its holder, records it as
 * selected, redraws, and then tells the outer listener. setSelectedPositionNoNotify lets a caller
 * preselect a row without a redraw.
 */
package com.renbetro.client.user.twolevelmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.twolevelmenu.view.TwoLevelMenu;

import java.util.List;

/**
 * 二级菜单左右两列共用的适配器，每行显示一个 TwoLevelMenu.Country 的名称。
 * 选中行文字为主题色，并使用 selectedDrawable 作背景，其他行使用 normalDrawable；
 * 传 0 表示不另设背景，保留行布局的白色背景。
 */
public class TwoLevelMenuAdapter extends BaseAdapter {

    private Context mContext;
    private List<TwoLevelMenu.Country> mData;
    private int mSelectedDrawable;
    private int mNormalDrawable;
    /** 当前选中行，-1 表示没有选中行 */
    private int mSelectedPosition = -1;
    private OnItemClickListener mOnItemClickListener;

    /**
     * 所有行共用，行的 tag 为 ViewHolder，其中的 position 为该行当前绑定的位置
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reading the position from the holder, not from a captured variable, lets one
            // listener serve every recycled row.
            int position = ((ViewHolder) v.getTag()).position;
            mSelectedPosition = position;
            // The list is redrawn before the callback, so the listener already sees the new
            // highlight and may change the data and notify again.
            notifyDataSetChanged();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, position);
            }
        }
    };

    /**
     * data 按引用保存，调用方原地修改后调用 notifyDataSetChanged 刷新。
     */
    public TwoLevelMenuAdapter(Context context, List<TwoLevelMenu.Country> data, int selectedDrawable, int normalDrawable) {
        mContext = context;
        mData = data;
        mSelectedDrawable = selectedDrawable;
        mNormalDrawable = normalDrawable;
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list was given.
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_two_level_menu, parent, false);
            holder = new ViewHolder();
            holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 文字状态每次绑定都重新设置，复用的行不会保留旧的选中样式；选中行文字为主题色
        boolean isSelected = position == mSelectedPosition;
        holder.tvText.setSelected(isSelected);
        int background = isSelected ? mSelectedDrawable : mNormalDrawable;
        // 传入 0 时保留行布局自己的白色背景
        if (background != 0) {
            convertView.setBackgroundResource(background);
        }
        holder.tvText.setText(mData.get(position).getName());
        // Updated on every bind so that a recycled row reports its current position when clicked.
        holder.position = position;
        convertView.setOnClickListener(mOnClickListener);
        return convertView;
    }

    /**
     * 只改变选中位置，不刷新列表
     */
    public void setSelectedPositionNoNotify(int position) {
        // The highlight moves only after the caller notifies or the list next redraws.
        mSelectedPosition = position;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * 行点击监听，position 为被点击行在数据中的位置
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Row tag holding the text view and the position last bound to the row.
     */
    private class ViewHolder {
        TextView tvText;
        int position;
    }
}
