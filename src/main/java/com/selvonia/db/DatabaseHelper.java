/*
 * Creates the SQLite database named transport with two tables, t_records and t_finder_info, on
 * first install. An upgrade whose target version is exactly 2 adds t_finder_info to an older
 * database.
 */
package com.selvonia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context,int version){
		super(context,"transport",null,version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only id carries a declared type; SQLite accepts the other columns untyped, so each
		// column stores whatever value type is inserted.
		String sql = "create table t_records (id integer primary key autoincrement, user_id, "
				+ "service_type, param1, param2, param3, param4, param5, param6, param7, param8, param9)"; 
		db.execSQL(sql);
		
		String sql2 = "create table t_finder_info (id integer primary key autoincrement, user_id, finder_type, "
				+ "title, releaseDate, price, content1, content2, telephone, rec_id)"; 
		db.execSQL(sql2);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if ( newVersion == 2 ) {
			String sql2 = "create table t_finder_info (id integer primary key autoincrement, user_id, finder_type, "
					+ "title, releaseDate, price, content1, content2, telephone, rec_id)"; 
			db.execSQL(sql2);
		}
	}
}
