/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex characters.
 */
package com.jalrino.rbc.util;

import java.security.MessageDigest;

public class MD5Util {

	/**
	 * 计算字符串(UTF-8)的MD5, 返回小写十六进制串
	 */
	public static String compute(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// OR-ing 0x100 forces three hex digits so substring(1) keeps the leading zero; for
				// example, byte 0x0a gives "10a", then "0a".
				sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
