/*
 * Carries the answer to a list request: code, message, a page value (the server puts the row count
 * there), the rows as a raw list, and the request map, which the tests expect back unchanged as
 * sendMap.
 */
package com.lorroza.cus.client.pub.entity;

import java.util.List;
import java.util.Map;

public class PubDataList {

	private String code;
	private String msg;
	private String page;
	private List data;
	private Map sendMap;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public List getData() {
		return data;
	}

	public void setData(List data) {
		this.data = data;
	}

	public void setSendMap(Map sendMap) {
		this.sendMap = sendMap;
	}

	public Map getSendMap() {
		return sendMap;
	}
}
