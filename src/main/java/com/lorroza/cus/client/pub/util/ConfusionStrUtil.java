/*
 * Packs a session id and a payload into one string and splits them apart again; the server reads
 * the sid to choose the key that decrypts the payload.
 */
package com.lorroza.cus.client.pub.util;

import java.util.ArrayList;
import java.util.List;

/**
 * "sid长度|" 后 sid 与内容逐字交错. '|' 不是 Base64 字符, 服务器以此区分密钥交换.
 */
public class ConfusionStrUtil {

	public static String encryptionStrs(String sid, String content) {
		// Example: sid "ab" and content "xyz" give "2|axbyz"; once one string runs out, the
		// other's remaining characters follow in order.
		StringBuilder sb = new StringBuilder().append(sid.length()).append('|');
		for (int i = 0; i < Math.max(sid.length(), content.length()); i++) {
			if (i < sid.length())
				sb.append(sid.charAt(i));
			if (i < content.length())
				sb.append(content.charAt(i));
		}
		return sb.toString();
	}

	public static List<String> decryptionStr(String str) {
		int bar = str.indexOf('|');
		// A string with no '|' gives bar -1, and substring throws.
		int sidLength = Integer.parseInt(str.substring(0, bar));
		// For "2|axbyz": 7 - 1 - 1 - 2 = 3.
		int contentLength = str.length() - bar - 1 - sidLength;
		StringBuilder sid = new StringBuilder();
		StringBuilder content = new StringBuilder();
		for (int i = bar + 1; i < str.length(); i++) {
			// A character goes to sid while sid is not full and either has no more characters than
			// content or content is full, which mirrors the encoder: "2|axbyz" gives a, x, b, y, z
			// in turn to sid, content, sid, content, content.
			if (sid.length() < sidLength && (sid.length() == content.length()
					|| content.length() == contentLength))
				sid.append(str.charAt(i));
			else
				content.append(str.charAt(i));
		}
		List<String> l = new ArrayList<String>();
		l.add(sid.toString());
		l.add(content.toString());
		return l;
	}
}
