/*
 * Turns a map into JSON text through JsonTool's shared Gson.
 */
package com.lorroza.cus.client.pub.util;

import java.util.Map;

public class XmlUtil {

	@SuppressWarnings("rawtypes")
	public static String obj2JSON(Map map) {
		return JsonTool.obj2JSON(map);
	}
}
