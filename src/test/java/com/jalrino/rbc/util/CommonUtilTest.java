/*
 * Checks that negative inputs get the 负 prefix in both money and plain-number conversion.
 */
package com.jalrino.rbc.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonUtilTest {

	@Test
	public void negativeAmountsAndNumbers() {
		assertEquals("负壹拾贰元叁角肆分", CommonUtil.convertMoneyToLarge("-12.34"));
		assertEquals("负壹万零壹拾", CommonUtil.convertNumToLarge("-10010"));
	}
}
