/*
 * Keeps one user-entered name in a single-table SQLite database. setName deletes every row before
 * inserting the new one, so getName returns a cursor over zero or one NAME values.
 */
package com.galsadex.cPhoneTool.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//保存用户输入的便携热点名称
public class MyAdb extends SQLiteOpenHelper {
	private static final String DB_NAME = "cPhone.db";
	private static final String TABLE = "hotspot";
	private static final String NAME = "NAME";

	public MyAdb(Context context) {
		// Schema version 1; onUpgrade does nothing, so the table keeps its layout on a version
		// change.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The stored name in column NAME; no row until one is set. */
	public Cursor getName() {
		// The caller owns the returned cursor and must close it.
		return getReadableDatabase().query(TABLE, new String[] { NAME }, null, null, null, null, null);
	}

	/** Stores the name, replacing the last one. */
	public void setName(String name) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, null, null);
		ContentValues values = new ContentValues();
		values.put(NAME, name);
		db.insert(TABLE, null, values);
	}
}
