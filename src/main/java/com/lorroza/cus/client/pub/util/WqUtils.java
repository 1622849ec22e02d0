/*
 * Only null and zero length count as empty, so a single space passes.
 */
package com.lorroza.cus.client.pub.util;

public class WqUtils {

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
}
