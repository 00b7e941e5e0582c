/*
 * Checks whether a string parses as a JSON object or array, using JSONTokener to read only the
 * first value.
 */
package com.renbetro.client.user.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Json 相关工具
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * 判断字符串是否为合法的 json（对象或数组）。null、空串、普通文本或 html 页面都返回 false。
     */
    public static boolean isLegalJson(String json) {
        if (json == null) {
            return false;
        }
        try {
            // Only the first value is read, so '{}' passes, while plain text yields a String and
            // fails. Text after a complete first value is not examined.
            Object value = new JSONTokener(json).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }
}
