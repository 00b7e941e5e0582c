/*
 * Holds one static text check, in which whitespace-only strings count as empty, like null.
 */
package com.renbetro.client.user.comment.util;

/**
 * 评论模块的通用方法
 */
public class CommonUtils {

	/**
	 * 字符串是否为空：null 或去掉首尾空白后长度为0
	 */
	public static boolean isNull(String text) {
		return text == null || text.trim().length() == 0;
	}
}
