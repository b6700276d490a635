/*
 * Creates the SQLite table that stores messages the first time the database is opened. Its column
 * names come from the Message constants, and rec_id is the integer primary key.
 */
package com.selvonia.message.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 处理消息SQL
 */
public class MessageInfoService extends SQLiteOpenHelper {

	protected static final String TABLE_NAME = "t_message";
	private static final int VERSION = 1;

	public MessageInfoService(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append(TABLE_NAME).append(" (");
		sql.append(Message.REC_ID).append(" integer primary key,");
		sql.append(Message.MESSAGE_TITLE).append(" varchar,");
		sql.append(Message.MESSAGE_CONTENT).append(" varchar,");
		sql.append(Message.MESSAGE_DATE).append(" varchar,");
		sql.append(Message.USER_ID).append(" varchar)");
		// IF NOT EXISTS makes the statement do nothing when the table already exists.
		db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
