/*
 * Gives today's date as year-month-day text in the device's time zone.
 */
package com.lorroza.cus.client.pub.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateStr {

	// 如 2026-12-18
	public static String yymmddStr() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
