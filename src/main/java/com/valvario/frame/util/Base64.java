/*
 * Standard Base64 through java.util.Base64; encode returns bytes, and decode throws
 * IllegalArgumentException on invalid input.
 */
package com.valvario.frame.util;

/**
 * Base64编码, 交给 java.util.Base64
 */
public class Base64 {

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}

	public static byte[] encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encode(bytes);
	}
}
