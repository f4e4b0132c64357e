/*
 * Formats the current time and parses date strings returned by the database.
 */
package com.jalrino.rbc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 解析数据库返回的日期或日期时间串(yyyy-MM-dd[ HH:mm:ss[.S]])
	 */
	public static Date parserDate(String s) throws Exception {
		String v = s.trim();
		// Cutting to 19 characters drops a fractional part such as ".0"; any string then longer
		// than 10 characters is parsed with the time pattern.
		if (v.length() > 19) {
			v = v.substring(0, 19);
		}
		if (v.length() > 10) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v);
		}
		return new SimpleDateFormat("yyyy-MM-dd").parse(v);
	}
}
