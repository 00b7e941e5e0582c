/*
 * Shows a list of messages, each row with a read/unread icon, a title line and a collapsible body.
 * getView inflates a new row on every call and keeps the expand state in the message JSONObject
 * itself under "android_hide_content", so a row built again after scrolling is open or closed as
 * the user left it. A click toggles the body. If the message was unread when the row was bound,
 * the click also posts its "id" as msg_id through VolleyUtil, and a reply with "status" 200 marks
 * the object read and swaps the icon. These writes change the shared array in place.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:消息适配器
 */
public class InfoAdapter extends BaseAdapter {
    private Activity mActivity;
    private JSONArray mJsonData;

    public InfoAdapter(Activity activity, JSONArray jsonData) {
        mActivity = activity;
        mJsonData = jsonData;
    }

    @Override
    public int getCount() {
        return mJsonData != null ? mJsonData.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (mJsonData != null) {
            try {
                return mJsonData.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused: every call inflates a fresh row, and the holder below is only
        // a local grouping, never set as a tag.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_info, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.ivInfoPic = (ImageView) view.findViewById(R.id.iv_info_pic);
        holder.tvInfo = (TextView) view.findViewById(R.id.tv_info);
        holder.tvContent = (TextView) view.findViewById(R.id.tv_info_content);
        holder.ivMore = (ImageView) view.findViewById(R.id.iv_more_pic);
        try {
            final JSONObject info = mJsonData.getJSONObject(position);
            // The first bind of a message defaults it to collapsed; later binds keep the value a
            // click stored.
            if (!info.has("android_hide_content")) {
                info.put("android_hide_content", true);
            }
            // The click handler uses this captured value, not the current "is_read" in info. A
            // successful reply therefore changes only what the next bind of this message sees.
            final boolean is_read = "1".equals(info.getString("is_read"));
            if (is_read) {
                holder.ivInfoPic.setImageResource(R.drawable.message_readed);
            } else {
                holder.ivInfoPic.setImageResource(R.drawable.message_unread);
            }
            holder.tvContent.setText(info.getString("message"));
            // The stored flag sets the initial state. true hides the body and shows the right
            // arrow; false shows the body with the down arrow.
            if (info.getBoolean("android_hide_content")) {

                holder.ivMore.setImageResource(R.drawable.indicator_right_green);
                holder.tvContent.setVisibility(View.GONE);
            } else {
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.ivMore.setImageResource(R.drawable.indicator_bottom_green);
            }
            holder.tvInfo.setText(info.getString("message"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The views are looked up from the clicked row, because the holder exists only
                    // inside getView. Each row has its own listener, so these are always that
                    // row's views.
                    TextView tvContent = (TextView) v.findViewById(R.id.tv_info_content);
                    ImageView ivMore = (ImageView) v.findViewById(R.id.iv_more_pic);
                    final ImageView ivInfoPic = (ImageView) v.findViewById(R.id.iv_info_pic);

                    // The toggle follows the current visibility, and the new state is written back
                    // to info so it outlives this row view.
                    if (tvContent.getVisibility() == View.VISIBLE) {
                        tvContent.setVisibility(View.GONE);
                        ivMore.setImageResource(R.drawable.indicator_right_green);
                        try {
                            info.put("android_hide_content", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        ivMore.setImageResource(R.drawable.indicator_bottom_green);
                        // fade_in runs only when expanding; collapsing is immediate.
                        Animation animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);
                        tvContent.setAnimation(animation);
                        tvContent.setVisibility(View.VISIBLE);
                        try {
                            info.put("android_hide_content", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
//                    消息阅读
                    if (!is_read) {
                        // If "id" is missing, the exception is printed and the request is still
                        // sent, with an empty parameter map.
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            params.put("msg_id", info.getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        VolleyUtil volleyUtil = VolleyUtil.getInstance(mActivity);
                        volleyUtil.sendStringRequestByPost("http://m.travelapp.example/service/appReadMessage", params, new VolleyUtil.StringRequestCallback() {
                            @Override
                            public void onDataGetCorrect(String result) {
                                LogUtil.i(this, "消息阅读response" + result);
                                // Only a non-null body that JsonUtil.isLegalJson accepts is
                                // parsed; anything else leaves the message unread.
                                if (result != null && JsonUtil.isLegalJson(result)) {
                                    try {
                                        JSONObject json = new JSONObject(result) ;
                                        // Only a status of 200 counts as read. ivInfoPic was
                                        // captured from the clicked row, so the icon changes on
                                        // that row.
                                        if (json.getInt("status") == 200) {
                                            info.put("is_read", "1");
                                            ivInfoPic.setImageResource(R.drawable.message_readed);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // A network error gives no feedback and leaves is_read false, so the
                            // next click sends the request again.
                            @Override
                            public void onNetworkError(VolleyError error) {
                            }
                        });
                    }
                }
            });

        } catch (
                JSONException e
                )

        {
            // A binding error, e.g. a missing "is_read" or "message", leaves the row partly filled
            // and with no click listener, because setOnClickListener is the last step in the try.
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Local grouping of the row's views for one getView call.
     */
    private class ViewHolder {
        ImageView ivInfoPic;
        TextView tvInfo;
        TextView tvContent;
        ImageView ivMore;
    }
}
