/*
 * Stores id-to-name constant tables sent by the server, one SharedPreferences file per table, and
 * reads them back in a stable order. saveValue clears the file, writes each id as a key with its
 * name as the value, and records the id order as a JSON array under KEY_ORDER. getConstants
 * follows that recorded order when it exists and otherwise sorts keys numerically. It never
 * returns the KEY_ORDER entry itself.
 */
package com.renbetro.client.user.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存服务器下发的常量（id -> 名称）。每个常量存成一个同名的 SharedPreferences 文件，
 * 每项一条 id -> 名称 的字符串，所以也能直接按 id 取名称（如 "ticket" 文件）。
 * SharedPreferences 不记顺序，因此另存一条 KEY_ORDER 记下 id 的先后。
 */
public class SPUtil {

    /**
     * 记录 id 顺序（json 数组）的键，读取时不作为常量项返回
     */
    private static final String KEY_ORDER = "sp_util_key_order";

    private SPUtil() {
    }

    /**
     * 保存 json 对象：键为 id，值为名称，按对象中的先后保存
     */
    public static void saveValue(Context context, String name, JSONObject value) {
        // The clear is part of the same edit, so ids the server dropped disappear on commit while
        // the new values are written.
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.clear();
        JSONArray order = new JSONArray();
        // On Android, JSONObject keeps insertion order, so the recorded order is the order the
        // server sent.
        Iterator<String> it = value.keys();
        while (it.hasNext()) {
            String key = it.next();
            editor.putString(key, value.optString(key));
            order.put(key);
        }
        editor.putString(KEY_ORDER, order.toString());
        // commit writes synchronously, and the clear, the entries and the order are applied
        // together.
        editor.commit();
    }

    /**
     * 保存 json 数组，元素为 {id, name}：id 为键，name 为值
     */
    public static void saveValue(Context context, String name, JSONArray value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.clear();
        JSONArray order = new JSONArray();
        for (int i = 0; i < value.length(); i++) {
            JSONObject item = value.optJSONObject(i);
            // For [{id:1,name:'A'},{id:2,name:'B'}] the file gets 1->A, 2->B and the order
            // ['1','2']. A duplicate id keeps the later name but appears twice in the order array.
            editor.putString(item.optString("id"), item.optString("name"));
            order.put(item.optString("id"));
        }
        editor.putString(KEY_ORDER, order.toString());
        editor.commit();
    }

    /**
     * 读出名为 name 的常量，id -> 名称，按保存时的顺序；
     * 不是 saveValue 写的文件（如 RenbetroApplication 自己写的 "order"）按 id 数字从小到大。
     * 没有保存过时返回空的 Map。
     */
    public static LinkedHashMap<String, String> getConstants(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        LinkedHashMap<String, String> constants = new LinkedHashMap<String, String>();

        List<String> keys = new ArrayList<String>();
        // A file without KEY_ORDER was written by something other than saveValue, and that selects
        // the sorted branch.
        String order = sp.getString(KEY_ORDER, null);
        if (order != null) {
            try {
                JSONArray orderArray = new JSONArray(order);
                for (int i = 0; i < orderArray.length(); i++) {
                    keys.add(orderArray.getString(i));
                }
            } catch (JSONException e) {
                // A malformed order array leaves only the ids read before the error, and the
                // result contains only those.
                e.printStackTrace();
            }
        } else {
            // all.keySet() has no KEY_ORDER here, because this branch runs only when that key is
            // absent.
            keys.addAll(all.keySet());
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // For keys 10, 2, b, a the result is 2, 10, a, b. Numbers compare as numbers,
                    // so 10 follows 2 instead of coming before it as it would in string order.
                    Long l = toNumber(lhs);
                    Long r = toNumber(rhs);
                    if (l != null && r != null) {
                        return l.compareTo(r);
                    }
                    // 数字 id 排在前面，其余按字符串
                    if (l != null) {
                        return -1;
                    }
                    if (r != null) {
                        return 1;
                    }
                    return lhs.compareTo(rhs);
                }
            });
        }

        for (String key : keys) {
            // containsKey drops ids that are listed in the order but missing from the file.
            // String.valueOf turns any non-string value into text.
            if (!KEY_ORDER.equals(key) && all.containsKey(key)) {
                constants.put(key, String.valueOf(all.get(key)));
            }
        }
        return constants;
    }

    private static Long toNumber(String str) {
        try {
            // Long.valueOf accepts a leading minus sign, so '-1' sorts as a number. Values beyond
            // the long range fall back to string order.
            return Long.valueOf(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
