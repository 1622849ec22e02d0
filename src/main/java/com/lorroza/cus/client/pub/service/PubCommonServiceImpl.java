/*
 * Sends client requests to one server endpoint and turns the encrypted replies into PubData or
 * PubDataList results. Public calls take a JSON string or a map, put the stored session id in
 * front, tag the map with an OPER.NAME operation code and pass it to post. post encrypts the map
 * with the session key and sends it through doPost. When no usable key is held, post first calls
 * relogin, which uses the fixed key to fetch a new sid and key and stores them in
 * CrashApplication. The Handler variants run the same calls on a new thread and deliver the result
 * as a Message.
 */
package com.lorroza.cus.client.pub.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorroza.cus.client.pub.entity.PubData;
import com.lorroza.cus.client.pub.entity.PubDataList;
import com.lorroza.cus.client.pub.entity.UserInfo;
import com.lorroza.cus.client.pub.ui.IActivityUI;
import com.lorroza.cus.client.pub.util.AESUtil;
import com.lorroza.cus.client.pub.util.Config;
import com.lorroza.cus.client.pub.util.ConfusionStrUtil;
import com.lorroza.cus.client.pub.util.CrashApplication;
import com.lorroza.cus.client.pub.util.DatabaseHelper;
import com.lorroza.cus.client.pub.util.DateStr;
import com.lorroza.cus.client.pub.util.JsonTool;
import com.lorroza.cus.client.pub.util.Log;
import com.lorroza.cus.client.pub.util.WqUtils;
import com.lorroza.cus.client.pub.util.XmlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.xmlpull.v1.XmlPullParserException;

public class PubCommonServiceImpl {

	/**
	 * Retry budgets shared by every post call on this instance. Each bad reply lowers one of them
	 * and nothing here restores them, so once a budget falls below zero that kind of retry stops.
	 */
	private int notJsonRetries = 3;
	private int badPaddingRetries = 3;
	
	private IActivityUI welcomeUi;

	private String TAG = "PubCommonServiceImpl";

	public PubCommonServiceImpl(IActivityUI welcomeUi) {
		this.welcomeUi = welcomeUi;
	}

	/**
	 * With no UI set, a "-1" list reply does not trigger reLogin.
	 */
	public PubCommonServiceImpl() {

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private PubData post(Map<String, Object> reqxml) {
		try {
			PubData p = null;
			Object data = null;
			Map<String, Object> sendxml = reqxml;
			// Only operation "9" carries an attachment under VEDIO. It is kept out of the
			// encrypted part and sent beside the cipher text instead.
			if("9".equals(reqxml.get("OPER.NAME")))
			{
				data = reqxml.get("VEDIO");
				// 重试时 reqxml 仍要带着附件
				sendxml = new HashMap<String, Object>(reqxml);
				sendxml.remove("VEDIO");
			}
			// 获得key
			String tempkey = CrashApplication.getTKey();
			// A missing key, or one of exactly 49 characters, forces relogin before sending.
			// relogin returns "0" on success and "90" after an exception; any other text is a
			// server message, reported here as code "98".
			if (!WqUtils.isNotEmpty(tempkey)
					|| (tempkey != null && tempkey.length() == 49)) {
				String r = relogin();
				if ("90".equals(r)) {
					p = new PubData();
					p.setCode("90");
					p.setMsg("客户端异常!");
					return p;
				} else if (!"0".equals(r)) {
					// 转登录异常
					p = new PubData();
					p.setCode("98");
					p.setMsg(r);
					return p;
				} else {
					tempkey = CrashApplication.getTKey();
				}
			}
			// The JSON is AES-encrypted with the session key and then mixed with the sid. With an
			// attachment, the result is wrapped as {"A": cipher, "B": attachment}.
			String content = AESUtil.encrypt(JsonTool.obj2JSON(sendxml), tempkey);
			content = ConfusionStrUtil.encryptionStrs(CrashApplication.getSid(),
					content);
			if(data != null)
			{
				Map<String, Object> tmap = new HashMap<String, Object>();
				tmap.put("A", content);
				tmap.put("B", data);
				content = JsonTool.obj2JSON(tmap);
			}
				
			
			// 获得相应后的报文
			String repxml = doPost(content);
			if (repxml != null) {
				try {
					// The key is read again at this point, so it may be the one relogin just
					// stored.
					repxml = AESUtil.decrypt(repxml, CrashApplication.getTKey());
					// A reply counts as JSON only if it starts with { and ends with }, or starts
					// with [ and ends with ]. Once notJsonRetries is used up, the text goes on to
					// parsing anyway.
					if ((!repxml.startsWith("{") || !repxml.endsWith("}")) && (!repxml.startsWith("[") || !repxml.endsWith("]"))){
						// 不是JSON报文时清空key重试
						notJsonRetries--;
						if (notJsonRetries >= 0) {
							CrashApplication.setTKey("");
							return post(reqxml);
						}
					}
				} catch (BadPaddingException e) {
					// When the padding budget is used up, the reply text that failed to decrypt is
					// read as JSON for msgCode and content.
					badPaddingRetries--;
					if (badPaddingRetries >= 0) {
						CrashApplication.setTKey("");
						return post(reqxml);
					} else {
						Map<String, Object> map = JsonTool.getMap4Json(repxml);
						p = new PubData();
						p.setCode(String.valueOf(map.get("msgCode")));
						p.setMsg(String.valueOf(map.get("content")));
						p.setData(null);
						return p;
					}
				}
				Log.d(TAG, "返回的报文xml=" + repxml);

				// Drops the first and last characters of the reply before it is parsed into an
				// object.
				repxml = repxml.substring(1, repxml.length() - 1);
				// Only the string "1" matches here. The list reply is repacked into a PubData
				// whose data map holds the rows under "list", and loadDataList unpacks them later.
				if ("1".equals(reqxml.get("OPER.NAME"))) {// 查询集合
					PubDataList plist = (PubDataList) JsonTool.getObject4JsonString(repxml,
							PubDataList.class);
					p = new PubData();
					if (plist != null) {
						p.setCode(plist.getCode());
						p.setPage(plist.getPage());
						p.setMsg(plist.getMsg());
						Map data1 = new HashMap();
						data1.put("list", plist.getData());
						p.setData(data1);
					}
				} else {
					p = (PubData) JsonTool.getObject4JsonString(repxml, PubData.class);
				}
			}
			return p;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 重新登录
	 */
	private String relogin() {
		String ret = null;
		try {
			// The request body is today's date string encrypted with the fixed DKey, and the reply
			// is decrypted with the same key.
			String content = DateStr.yymmddStr();
			String dsKey = CrashApplication.getDKey();
			content = AESUtil.encrypt(content, dsKey);
			ret = content;
			String repxml = doPost(content);
			if (repxml != null) {
				Log.d(TAG, "返回的报文xml=" + repxml);
				repxml = AESUtil.decrypt(repxml, CrashApplication.getDKey());
				if (repxml.startsWith("{") && repxml.endsWith("}")) {// 返回的是错误信息
					Map<?, ?> map = JsonTool.getMap4Json(repxml);
					ret = String.valueOf(map.get("content"));
				} else {// 返回的是解码后的动态key
					// The decoded list holds the sid at index 0 and the key base at index 1. The
					// key is completed with the date string from index 5 onward.
					List<String> l = ConfusionStrUtil.decryptionStr(repxml);
					CrashApplication.setSid(l.get(0));
					String tkey = l.get(1);
					tkey += DateStr.yymmddStr().substring(5);
					CrashApplication.setTKey(tkey);
					ret = "0";
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			ret = "90";
		} catch (Exception e) {
			e.printStackTrace();
			ret = "90";
		}
		return ret;
	}

	/**
	 * 发送请求获取，返回相应报文
	 */
	@SuppressWarnings("deprecation")
	private String doPost(String content) {
		// Gives an empty string, never null, when the status is not 200 or an IOException occurs.
		// Lines are joined with no separators, and the connect timeout is 50000 ms.
		StringBuffer sb = new StringBuffer();
		String url = CrashApplication.getUrl();
		PostMethod post = new PostMethod(url + "pubpost.do");
		post
				.setRequestHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
		post.addParameter("str", content);
		HttpClient httpClient = new HttpClient();
		try {
			// 设置连接超时
			httpClient.getHttpConnectionManager().getParams()
					.setConnectionTimeout(50000);
			int statusCode = httpClient.executeMethod(post);
			if (statusCode == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(post.getResponseBodyAsStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return sb.toString();
	}

	@SuppressWarnings("rawtypes")
	public void loadDataList(final Map req, final Handler handler,
			final int what) {
		// Runs on a new thread. A null result becomes an empty PubDataList, so the handler always
		// gets an object. The request map is attached so the receiver can tell which request
		// answered, and what is copied into both what and arg1.
		new Thread() {
			@Override
			public void run() {
				PubDataList p = loadDataList(req);
				if (p == null) {
					p = new PubDataList();
				}
				p.setSendMap(req);
				Message msg = handler.obtainMessage();
				msg.obj = p;
				msg.what = what;
				msg.arg1 = what;
				handler.sendMessage(msg);
			}

		}.start();
	}

	@SuppressWarnings("rawtypes")
	public void loadDataList(final Map req, final String sqlConfig,
			final Handler handler, final int what) {
		// Unlike the variant above, the result is sent as returned, with no request map and with
		// arg1 left unset.
		new Thread() {
			@Override
			public void run() {
				PubDataList p = loadDataList(req, sqlConfig);
				Message msg = handler.obtainMessage();
				msg.obj = p;
				msg.what = what;
				handler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressWarnings("rawtypes")
	public void loadData(final Map req, final Handler handler, final int what) {
		// Same delivery as the list variant: an empty PubData replaces null and carries the
		// request map.
		new Thread() {
			@Override
			public void run() {
				PubData p = loadData(req);
				if (p == null) {
					p = new PubData();
				}
				p.setSendMap(req);
				Message msg = handler.obtainMessage();
				msg.obj = p;
				msg.what = what;
				msg.arg1 = what;
				handler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressWarnings("rawtypes")
	public void loadData(final Map req, final String sqlConfig,
			final Handler handler, final int what) {
		// The result can be null here when post fails.
		new Thread() {
			@Override
			public void run() {
				PubData p = loadData(req, sqlConfig);
				Message msg = handler.obtainMessage();
				msg.obj = p;
				msg.what = what;
				handler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * Never returns null, and the code is "01" when post failed. A "-1" code in a reply that
	 * includes a list asks the UI, if one is set, to log in again.
	 */
	public PubDataList loadDataList(String reqxml) {
		Log.d(TAG, "请求的报文reqxml=" + reqxml);
		reqxml = addSessionId(reqxml);
		@SuppressWarnings("unchecked")
		Map<String, Object> map1 = JsonTool.getMap4Json(reqxml);
		map1.put("OPER.NAME", "1");
		PubData pd = post(map1);
		PubDataList plist = new PubDataList();
		if (pd != null) {
			plist.setCode(pd.getCode());
			plist.setPage(pd.getPage());
			if (pd.getData() != null && pd.getData().containsKey("list")) {
				
				if ("-1".equals(pd.getCode())) {
					if(welcomeUi!=null)
					welcomeUi.reLogin();
				}
				plist.setData((List) pd.getData().get("list"));
			}
		} else {
			plist.setCode("01");
		}
		return plist;
	}

	/**
	 * Adds the session id, which updateInfoAttachment_MD5 does not do on its own.
	 */
	public String updateInfoAttachment(String reqxml) {
		Log.d(TAG, "请求的报文reqxml=" + reqxml);
		return updateInfoAttachment_MD5(addSessionId(reqxml));
	}

	@SuppressWarnings("rawtypes")
	public String updateInfoAttachment_MD5(String reqxml) {
		Map<String, Object> reqxmlMap = JsonTool.getMap4Json(reqxml);
		reqxmlMap.put("OPER.NAME", "9");
		reqxmlMap.put("start", "" + (int) Double.parseDouble(String.valueOf(reqxmlMap.get("start"))));
		PubData pd =post(reqxmlMap);
		return pd == null ? "01" : pd.getCode();
	}

	@SuppressWarnings("unchecked")
	public PubData updateData(String reqxml) {
		Log.d(TAG, "请求的报文reqxml=" + reqxml);
		reqxml = addSessionId(reqxml);
		@SuppressWarnings("rawtypes")
		Map<String, Object> map1 = JsonTool.getMap4Json(reqxml);
		// updateData, loadData and login put the numeric codes 2, 0 and 8. post's string checks
		// for "1" and "9" therefore never match them.
		map1.put("OPER.NAME", 2);
		return post(map1);
	}

	public PubData loadData(String reqxml) {
		Log.d(TAG, "请求的报文reqxml=" + reqxml);
		reqxml = addSessionId(reqxml);
		@SuppressWarnings("unchecked")
		Map<String, Object> map1 = JsonTool.getMap4Json(reqxml);
		map1.put("OPER.NAME", 0);
		return post(map1);
	}

	@SuppressWarnings("unchecked")
	public PubDataList loadDataList(Map map, String sqlConfig) {
		// The SQL settings for sqlConfig are merged into the caller's own map, replacing any keys
		// of the same name.
		if (map == null)
			map = new HashMap();
		map.putAll(Config.getSqlInfo(CrashApplication.getAppContext(),
				sqlConfig));
		return loadDataList(XmlUtil.obj2JSON(map));
	}

	@SuppressWarnings("unchecked")
	public PubData loadData(Map map, String sqlConfig) {
		if (map == null)
			map = new HashMap();
		map.putAll(Config.getSqlInfo(CrashApplication.getAppContext(),
				sqlConfig));
		return loadData(XmlUtil.obj2JSON(map));
	}

	public PubDataList loadDataList(Map map) {
		return loadDataList(XmlUtil.obj2JSON(map));
	}

	/**
	 * The result is sent unchanged, null included, with what and arg1 both set.
	 */
	public void login(final Map req, final Handler handler, final int what) {
		new Thread() {
			public void run() {
				PubData p = login(req);
				Message msg = handler.obtainMessage();
				msg.obj = p;
				msg.what = what;
				msg.arg1 = what;
				handler.sendMessage(msg);
			}
		}.start();
	}

	public PubData login(Map map) {
		return login(XmlUtil.obj2JSON(map));
	}

	public PubData login(String reqxml) {
		Log.d(TAG, "请求的报文reqxml=" + reqxml);
		reqxml = addSessionId(reqxml);
		@SuppressWarnings("unchecked")
		Map<String, Object> map1 = JsonTool.getMap4Json(reqxml);
		map1.put("OPER.NAME", 8);
		return post(map1);
	}

	public PubData loadData(Map map) {
		return loadData(XmlUtil.obj2JSON(map));
	}

	/**
	 * Example: {"a":1} with session id abc becomes {"sessionId":"abc","a":1}. Null or text of two
	 * characters or fewer, such as {}, gives just {"sessionId":"abc"}. With no stored user info,
	 * the id is written as the text null.
	 */
	private String addSessionId(String xml) {
		DatabaseHelper dh = new DatabaseHelper(CrashApplication.getAppContext());
		String tempxml = "{\"sessionId\":\""
				+ (dh != null && dh.getUserInfo() != null ? dh.getUserInfo()
						.getSessionId() : null) + "\"";
		if (xml != null && xml.length() > 2) {
			tempxml += "," + xml.substring(1);
		} else {
			tempxml += "}";// 理论上xml不可能为NULL
		}
		return tempxml;
	}

	public void sendTrafficNumThread() {
		new Thread() {
			public void run() {
				// Gives this worker thread its own Looper before the upload runs.
				Looper.prepare();
				sendTrafficNum();
			}
		}.start();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sendTrafficNum() {
		Map<String, Object> map = CrashApplication.getTrafficNum();
		UserInfo ui = (UserInfo) map.get("user");
		if (ui != null) {
			// Uploads when nothing has been sent yet (stored size 0) or when usage has grown by
			// more than 512000 since the last upload. With 1000000 stored and 1600000 now, the
			// difference of 600000 triggers an upload, and 1600000 becomes the stored size. The
			// map's "size" must be a Double.
			if(CrashApplication.getSize() == 0 || (Double) map.get("size")
					- CrashApplication.getSize() > 512000)// 0.5M 上传一次
			{
				Map<String, Object> sm = new HashMap<String, Object>();
				sm.put("IN_FLOW_VALUE", String.valueOf(map.get("size")));
				sm.put("IN_COMPANY_ID", ui.getCompId());
				sm.put("IN_EMPLOYEE_ID", ui.getUserId());
				sm.put("IN_TEL", ui.getTelphone());
				sm.put("IN_PHONE_TYPE", map.get("device"));
				sm.put("IN_TIME", map.get("time"));
				sm.put("IN_IMSI", map.get("imsi"));
				sm.put("IN_APP_NAME", map.get("appname"));
				sm.put("sqlType", "proc");
				sm.put("sqlKey", "sql_flow_info_upload_client");
				String sl = JsonTool.maptojson(sm);
				// Clearing sm does not affect the request, since sl was already built from it.
				sm.clear();
				updateData(sl);
				CrashApplication.setSize((Double) map.get("size"));
			}
		}
	}

}
