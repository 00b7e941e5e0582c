/*
 * Wraps android.util.Log so that a tag can be a string or any object, whose class name then
 * becomes the tag.
 */
package com.renbetro.client.user.util;

import android.util.Log;

/**
 * 日志工具：tag 可以是字符串，也可以是调用者自身（this），此时取其类名作为 tag。
 */
public class LogUtil {

    private LogUtil() {
    }

    public static void i(Object tag, String msg) {
        Log.i(getTag(tag), String.valueOf(msg));
    }

    public static void e(Object tag, String msg) {
        Log.e(getTag(tag), String.valueOf(msg));
    }

    /**
     * 字符串原样使用；其他对象用类名。匿名内部类的简单类名为空，这时用完整类名。
     */
    private static String getTag(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        // getSimpleName of an anonymous class is empty, so the full name, such as Outer$1, is used
        // instead. A null tag throws NullPointerException here.
        String name = tag.getClass().getSimpleName();
        if (name.length() == 0) {
            name = tag.getClass().getName();
        }
        return name;
    }
}
