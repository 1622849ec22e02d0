/*
 * Forwards debug messages to the platform log under the given tag.
 */
package com.lorroza.cus.client.pub.util;

public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
