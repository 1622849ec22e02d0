/*
 * Callback through which the service asks the screen to log in again.
 */
package com.lorroza.cus.client.pub.ui;

public interface IActivityUI {

	// 会话过期(返回码 -1)
	void reLogin();
}
