/*
 * Null-or-blank tests, where whitespace-only strings such as "  " count as empty.
 */
package com.jalrino.rbc.util;

public class CheckUtil {

	/**
	 * 字符串是否为空(null或空白)
	 */
	public static boolean isNullString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * 对象是否为空(null或其字符串为空白)
	 */
	public static boolean isNullObject(Object o) {
		return o == null || isNullString(o.toString());
	}
}
