/*
 * Shares one Gson instance, which can be reused across threads, for turning objects into JSON and
 * back. The tests round-trip a map through obj2JSON and getObject4JsonString to build a UserInfo.
 */
package com.lorroza.cus.client.pub.util;

import com.google.gson.Gson;

import java.util.Map;

/**
 * JSON 转换 (Gson; 数字解析为 Double)
 */
@SuppressWarnings("rawtypes")
public class JsonTool {

	private static final Gson gson = new Gson();

	public static String obj2JSON(Object obj) {
		return gson.toJson(obj);
	}

	public static Map getMap4Json(String json) {
		// Malformed JSON throws JsonSyntaxException.
		return gson.fromJson(json, Map.class);
	}

	public static Object getObject4JsonString(String json, Class clazz) {
		return gson.fromJson(json, clazz);
	}

	public static String maptojson(Map map) {
		return gson.toJson(map);
	}
}
