/*
 * Holds process-wide state in static fields. onCreate sets the context and reads url and dKey from
 * the settings once; tKey, sid and size are set and read by other code through static accessors,
 * and the tests reset tKey and size between runs. All of these fields are null or 0 until set.
 * getTrafficNum builds a report map from the stored user, the mobile byte counters, the device
 * model, the current time, the subscriber id and the package name.
 */
package com.lorroza.cus.client.pub.util;

import android.app.Application;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CrashApplication extends Application {

	private static Context appContext;
	/**
	 * The server binds this url's host and port and serves pubpost.do under its path.
	 */
	private static String url;
	/**
	 * The server encrypts key-exchange answers under this dKey.
	 */
	private static String dKey;
	private static String tKey;
	private static String sid;
	private static double size;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		Properties settings = Config.getSettings(appContext);
		url = settings.getProperty("url");
		dKey = settings.getProperty("dKey");
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static String getUrl() {
		return url;
	}

	public static String getDKey() {
		return dKey;
	}

	public static String getTKey() {
		return tKey;
	}

	public static void setTKey(String tKey) {
		CrashApplication.tKey = tKey;
	}

	public static String getSid() {
		return sid;
	}

	public static void setSid(String sid) {
		CrashApplication.sid = sid;
	}

	public static double getSize() {
		return size;
	}

	public static void setSize(double size) {
		CrashApplication.size = size;
	}

	public static Map<String, Object> getTrafficNum() {
		Map<String, Object> map = new HashMap<String, Object>();
		// user is null when user_info holds no row.
		map.put("user", new DatabaseHelper(appContext).getUserInfo());
		// Received plus sent mobile bytes, boxed as a Double, so 1000 received and 500 sent show
		// as 1500.0 in JSON.
		map.put("size", Double.valueOf(TrafficStats.getMobileRxBytes()
				+ TrafficStats.getMobileTxBytes()));
		map.put("device", Build.MODEL);
		// Local time, e.g. 2026-12-18 09:05:00.
		map.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		map.put("imsi", ((TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId());
		map.put("appname", appContext.getPackageName());
		return map;
	}
}
