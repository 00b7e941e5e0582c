/*
 * Validates email addresses and digit-only strings with precompiled regular expressions, and
 * splits a URL's query into a decoded name-to-value map.
 */
package com.renbetro.client.user.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 格式校验与 url 参数解析
 */
public class PatternUtil {

    private static final Pattern EMAIL = Pattern
            .compile("^[A-Za-z0-9_.+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

    private static final Pattern NUMERIC = Pattern.compile("^[0-9]+$");

    private PatternUtil() {
    }

    /**
     * 是否为合法的邮箱地址
     */
    public static boolean email(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    /**
     * 是否全部由数字组成（空串不算）
     */
    public static boolean isNumeric(String str) {
        // The + quantifier makes the empty string fail; signs, decimal points and spaces also
        // fail.
        return str != null && NUMERIC.matcher(str).matches();
    }

    /**
     * 取出 url 中 ? 之后的参数，返回 参数名 -> 参数值（已按 UTF-8 解码）。
     * 没有参数时返回空 Map。
     */
    public static Map<String, String> getUrlPramNameAndValue(String url) {
        Map<String, String> params = new HashMap<String, String>();
        if (url == null) {
            return params;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        // Everything after the first '?' is split on '&'. For 'p?a=1&&b' the empty piece is
        // skipped and b maps to an empty string, giving {a=1, b=}.
        for (String pair : url.substring(start + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Only the first '=' splits, so 'k=a=b' maps k to 'a=b'. A repeated name keeps its
            // last value.
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String str) {
        try {
            // URLDecoder also turns '+' into a space. UTF-8 is always supported, so the catch only
            // satisfies the checked exception.
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }
}
