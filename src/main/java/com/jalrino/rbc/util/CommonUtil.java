/*
 * Formats money amounts with thousands separators and two decimals, and writes amounts and whole
 * numbers in Chinese uppercase numerals. Both uppercase methods use toLarge, which writes each
 * nonzero digit with its place unit inside a four-digit group, inserts one 零 for a run of zeros,
 * and adds a group unit when that group holds a nonzero digit.
 */
package com.jalrino.rbc.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CommonUtil {

	private static final String[] DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };

	private static final String[] UNITS = { "", "拾", "佰", "仟" };

	private static final String[] GROUPS = { "", "万", "亿", "万亿" };

	/**
	 * 金额加千分位, 保留两位小数: 1234.5 -> 1,234.50
	 */
	public static String delimMoney(String value) {
		return new DecimalFormat("#,##0.00").format(new BigDecimal(value.trim()));
	}

	/**
	 * 金额转中文大写: 1234.5 -> 壹仟贰佰叁拾肆元伍角整
	 */
	public static String convertMoneyToLarge(String value) {
		// Rounds to cents half up, so "12.345" becomes 12.35; a negative amount recurses on its
		// absolute value behind a 负 prefix.
		BigDecimal money = new BigDecimal(value.trim()).setScale(2, BigDecimal.ROUND_HALF_UP);
		if (money.signum() < 0) {
			return "负" + convertMoneyToLarge(money.negate().toString());
		}
		long yuan = money.longValue();
		// Splits the amount, so 1234.50 gives yuan 1234, cents 50, jiao 5 and fen 0.
		int cents = money.subtract(new BigDecimal(yuan)).movePointRight(2).intValue();
		int jiao = cents / 10;
		int fen = cents % 10;
		StringBuffer sb = new StringBuffer();
		// The yuan part is written when it is nonzero or when the whole amount is zero ("0" gives
		// 零元整); 0.05 skips it and becomes 伍分.
		if (yuan > 0 || cents == 0) {
			sb.append(toLarge(yuan)).append("元");
		}
		if (jiao > 0) {
			sb.append(DIGITS[jiao]).append("角");
		} else if (yuan > 0 && fen > 0) {
			sb.append(DIGITS[0]);
		}
		if (fen > 0) {
			sb.append(DIGITS[fen]).append("分");
		} else {
			sb.append("整");
		}
		return sb.toString();
	}

	/**
	 * 数字转中文大写: 10010 -> 壹万零壹拾
	 */
	public static String convertNumToLarge(String value) {
		// longValue drops any fraction, so "12.9" is converted as 12.
		long n = new BigDecimal(value.trim()).longValue();
		return n < 0 ? "负" + toLarge(-n) : toLarge(n);
	}

	private static String toLarge(long n) {
		if (n == 0) {
			return DIGITS[0];
		}
		String s = String.valueOf(n);
		int len = s.length();
		StringBuffer sb = new StringBuffer();
		boolean zero = false;
		for (int i = 0; i < len; i++) {
			int d = s.charAt(i) - '0';
			// pos is the power of ten of the digit; pos % 4 picks the unit within a group and pos
			// / 4 picks the group unit.
			int pos = len - 1 - i;
			if (d == 0) {
				zero = true;
			} else {
				if (zero) {
					sb.append(DIGITS[0]);
				}
				zero = false;
				sb.append(DIGITS[d]).append(UNITS[pos % 4]);
			}
			// 每四位一节, 节内有非零数字时加节单位
			if (pos % 4 == 0 && pos > 0 && Long.parseLong(s.substring(Math.max(0, i - 3), i + 1)) != 0) {
				sb.append(GROUPS[pos / 4]);
			}
		}
		return sb.toString();
	}
}
