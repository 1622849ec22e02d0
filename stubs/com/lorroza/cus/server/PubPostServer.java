/*
 * Stand-in for the app's server (not part of this project): an HTTP server at the settings' url
 * that answers pubpost.do in the client's protocol, with the project's AESUtil, ConfusionStrUtil,
 * DateStr and JsonTool, keeping keys, sessions, rows and attachments in memory. Sign-in is a
 * plain stand-in: any non-empty userId gets a session.
 */
package com.lorroza.cus.server;

import com.lorroza.cus.client.pub.util.*;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.*;
import java.util.*;

public class PubPostServer {

	private final HttpServer server;
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Set<Object> sessions = new HashSet<Object>();
	/** rows by sqlKey, attachments by fileName */
	public final Map<Object, List<Map>> rows = new HashMap<Object, List<Map>>();
	public final Map<Object, byte[]> files = new HashMap<Object, byte[]>();

	public PubPostServer() throws IOException {
		URI url = URI.create(CrashApplication.getUrl());
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath() + "pubpost.do", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		try { // the form's one field: str=...
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			answer = answer(URLDecoder.decode(body.substring(4), "UTF-8")).getBytes("UTF-8");
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private String answer(String str) throws Exception {
		String dKey = CrashApplication.getDKey(), today = DateStr.yymmddStr(), date = null;
		Object chunk = null;
		if (str.startsWith("{")) { // attachment: {"A": request, "B": chunk}
			Map m = JsonTool.getMap4Json(str);
			str = (String) m.get("A");
			chunk = m.get("B");
		} else if (str.indexOf('|') < 0) { // key exchange: today's date under dKey
			try {
				date = AESUtil.decrypt(str, dKey);
			} catch (Exception e) {
			}
			if (!today.equals(date))
				return AESUtil.encrypt("{\"msgCode\":\"99\",\"content\":\"key exchange refused\"}", dKey);
			String sid = UUID.randomUUID().toString(), keyPart = UUID.randomUUID().toString().replace("-", "");
			keys.put(sid, keyPart + today.substring(5));
			return AESUtil.encrypt(ConfusionStrUtil.encryptionStrs(sid, keyPart), dKey);
		}
		List<String> l = ConfusionStrUtil.decryptionStr(str);
		String key = keys.get(l.get(0));
		if (key == null) // a sid not issued here: an answer that the client's key can't read
			return AESUtil.encrypt("[{}]", UUID.randomUUID().toString());
		Map req = JsonTool.getMap4Json(AESUtil.decrypt(l.get(1), key));
		return AESUtil.encrypt("[" + JsonTool.maptojson(reply(req, chunk)) + "]", key);
	}

	private Map reply(Map req, Object chunk) {
		int oper = (int) Double.parseDouble(String.valueOf(req.get("OPER.NAME")));
		Map rep = new HashMap();
		rep.put("code", "0");
		List<Map> list = rows.computeIfAbsent(req.get("sqlKey"), k -> new ArrayList<Map>());
		if (oper == 8 && !WqUtils.isNotEmpty((String) req.get("userId"))) {
			rep.put("code", "1");
			rep.put("msg", "userId is empty");
		} else if (oper == 8) {
			req.put("sessionId", UUID.randomUUID().toString());
			sessions.add(req.get("sessionId"));
			rep.put("data", req);
		} else if (!sessions.contains(req.get("sessionId"))) {
			rep.put("code", "-1");
			rep.put("msg", "session expired");
		} else if (oper == 2) {
			list.add(req);
		} else if (oper == 0) {
			rep.put("data", list.isEmpty() ? null : list.get(list.size() - 1));
		} else if (oper == 1) {
			rep.put("data", list);
			rep.put("page", list.size());
		} else if (oper == 9) {
			byte[] part = Base64.getDecoder().decode((String) chunk);
			byte[] file = files.getOrDefault(req.get("fileName"), new byte[0]);
			int start = Integer.parseInt((String) req.get("start"));
			file = Arrays.copyOf(file, Math.max(file.length, start + part.length));
			System.arraycopy(part, 0, file, start, part.length);
			files.put(req.get("fileName"), file);
		}
		return rep;
	}
}
