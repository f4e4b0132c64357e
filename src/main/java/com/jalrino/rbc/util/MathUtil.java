/*
 * Parses trimmed integers, so " 42 " gives 42; null or non-numeric input gives the default, which
 * is 0 in the one-argument form.
 */
package com.jalrino.rbc.util;

public class MathUtil {

	public static int toInt(String s) {
		return toInt(s, 0);
	}

	/**
	 * 字符串转整数, 不是数字时返回缺省值
	 */
	public static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
