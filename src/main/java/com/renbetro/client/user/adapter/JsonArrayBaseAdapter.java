/*
 * Base for adapters whose rows come from a JSONArray. It holds the activity and the array, treats
 * a null array as zero rows, and returns the element's JSONObject from getItem, or null when the
 * array is null or the element is not an object. The position serves as the id, and getView is
 * left to subclasses.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class JsonArrayBaseAdapter extends BaseAdapter {
    protected Activity mActivity;
    protected JSONArray mJsonData;

    /**
     * Swaps the array without calling notifyDataSetChanged, so callers must call it for the list
     * to redraw with the new rows.
     */
    public void setmJsonData(JSONArray mJsonData) {
        this.mJsonData = mJsonData;
    }

    public JsonArrayBaseAdapter(Activity activity, JSONArray jsonData) {
        this.mActivity = activity;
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
}
