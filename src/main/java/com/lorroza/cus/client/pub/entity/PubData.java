/*
 * Carries the answer to a single-record request: a code string (the tests read "0" as success,
 * "-1" as an expired session), a message, a page value and the record itself as a raw map.
 */
package com.lorroza.cus.client.pub.entity;

import java.util.Map;

public class PubData {

	private String code;
	private String msg;
	private String page;
	private Map data;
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

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public Map getData() {
		return data;
	}

	public void setData(Map data) {
		this.data = data;
	}

	public void setSendMap(Map sendMap) {
		this.sendMap = sendMap;
	}
}
