/*
 * Measures every adapter row and sets the ListView's height to their sum plus dividers and
 * vertical padding, so the list shows all rows inside a scrolling parent. Call it after the
 * adapter is set and again whenever the data changes, because nothing recomputes the height
 * automatically.
 */
package com.renbetro.client.user.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 嵌在 ScrollView 里的 ListView 只显示一行，按所有行的高度之和重新设置它的高度
 */
public class ViewHeightUtil {

    private ViewHeightUtil() {
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // 已经布局过时按 ListView 的实际宽度量，折行的文字才能算出真实高度
        int contentWidth = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
        int widthSpec = contentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new view per row, which these rows
            // need because they are only measured and never attached.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. Three rows of 100 with a 2-pixel divider and 10 pixels
        // of top and bottom padding give 300 + 4 + 20 = 324. An empty adapter gives just the
        // padding.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }
}
