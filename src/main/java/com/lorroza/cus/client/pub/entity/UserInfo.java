/*
 * Holds the signed-in user's session id, company id, user id and phone number. DatabaseHelper
 * stores and reads it as the one row of user_info, and the tests build it from the login answer's
 * data map.
 */
package com.lorroza.cus.client.pub.entity;

public class UserInfo {

	private String sessionId;
	private String compId;
	private String userId;
	private String telphone;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
}
