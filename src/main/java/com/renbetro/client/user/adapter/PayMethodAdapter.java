/*
 * Lists payment methods whose data array holds plain address strings, not JSON objects. Row i
 * shows entry i of pay_method_titles, and the address at index i is stored as the tag of that
 * row's title view. getItem is overridden to return the string, so getView can place it on the
 * view for the click handler to read.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbetro.client.user.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 支付方式列表。数据是服务器返回的支付地址数组，顺序固定：0 支付宝，1 微信支付，2、3 网页支付；
 * 行的名称按同样的顺序取自 pay_method_titles。每行 tv_title 的 tag 就是该行的支付地址，
 * PayMethodActivity 点击时从 tag 读取。
 */
public class PayMethodAdapter extends JsonArrayBaseAdapter {

    private String[] mTitles;

    public PayMethodAdapter(Activity activity, JSONArray jsonData) {
        super(activity, jsonData);
        // getView indexes this array by position. The resource must have at least as many entries
        // as the server array, or mTitles[position] throws ArrayIndexOutOfBoundsException.
        mTitles = activity.getResources().getStringArray(R.array.pay_method_titles);
    }

    /**
     * 数组元素是地址字符串，不是 JSONObject，所以返回该行的地址
     */
    @Override
    public Object getItem(int position) {
        if (mJsonData != null) {
            try {
                return mJsonData.getString(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null when the array is absent or the element at this position cannot be read as a
        // string. A null tag is then set on the title view.
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvTitle;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_pay_method, parent, false);
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            // The row's own tag holds the TextView directly rather than a holder, because only one
            // view needs binding. The TextView's tag is used separately for the address.
            convertView.setTag(tvTitle);
        } else {
            tvTitle = (TextView) convertView.getTag();
        }
        tvTitle.setText(mTitles[position]);
        // 每次绑定都重新设置，复用的行不会带着别的支付方式的地址
        tvTitle.setTag(getItem(position));
        return convertView;
    }
}
