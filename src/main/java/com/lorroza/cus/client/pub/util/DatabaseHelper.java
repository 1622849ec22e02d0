/*
 * Keeps the signed-in user in the SQLite file pub.db as a one-row table. saveUserInfo replaces any
 * row already there, and getUserInfo reads the first row back into a UserInfo, or returns null
 * when the table is empty. The table is created on first open at schema version 1.
 */
package com.lorroza.cus.client.pub.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorroza.cus.client.pub.entity.UserInfo;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "pub.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table user_info (sessionId text, compId text, userId text, telphone text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public UserInfo getUserInfo() {
		// A null column list returns all columns in create-table order, so indexes 0 to 3 match
		// sessionId, compId, userId and telphone.
		Cursor c = getReadableDatabase().query("user_info", null, null, null, null, null, null);
		try {
			if (!c.moveToFirst())
				return null;
			UserInfo ui = new UserInfo();
			ui.setSessionId(c.getString(0));
			ui.setCompId(c.getString(1));
			ui.setUserId(c.getString(2));
			ui.setTelphone(c.getString(3));
			return ui;
		} finally {
			// The finally block closes the cursor on both the early null return and the normal
			// path.
			c.close();
		}
	}

	/**
	 * ui must not be null.
	 */
	public void saveUserInfo(UserInfo ui) {
		SQLiteDatabase db = getWritableDatabase();
		// Deleting first keeps at most one row, so getUserInfo's first row is the latest save.
		db.delete("user_info", null, null);
		ContentValues values = new ContentValues();
		values.put("sessionId", ui.getSessionId());
		values.put("compId", ui.getCompId());
		values.put("userId", ui.getUserId());
		values.put("telphone", ui.getTelphone());
		db.insert("user_info", null, values);
	}
}
