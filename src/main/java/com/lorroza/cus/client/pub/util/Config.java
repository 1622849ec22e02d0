/*
 * Loads the app's settings from a properties asset and wraps a setting name as request fields.
 */
package com.lorroza.cus.client.pub.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 读取 assets/config.properties 中的设置
 */
public class Config {

	public static Properties getSettings(Context context) {
		Properties settings = new Properties();
		// A missing or unreadable asset is only printed, so the caller gets whatever was loaded,
		// empty if the open failed, and getProperty then returns null.
		try (InputStream in = context.getAssets().open("config.properties")) {
			settings.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return settings;
	}

	/**
	 * Every call reopens and reparses the asset; sqlType is null when name has no setting.
	 */
	public static Map<String, Object> getSqlInfo(Context context, String name) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sqlKey", name);
		map.put("sqlType", getSettings(context).getProperty(name));
		return map;
	}
}
