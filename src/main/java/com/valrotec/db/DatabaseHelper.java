/*
 * Keeps one row per message type in msg_db, keyed by the integer type, with a version string and a
 * text payload. A second insert for an existing type violates the primary key and returns -1, so
 * existing types must be changed through update. Increasing the schema version drops and recreates
 * the table.
 */
package com.valrotec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 消息库 msg_db：每种类型一行（type, version, string）
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TABLE = "msg";

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (type INTEGER PRIMARY KEY, version TEXT, string TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public Cursor getCursor(int type) {
		return getReadableDatabase().query(TABLE, null, "type=?",
				new String[] { String.valueOf(type) }, null, null, null);
	}

	public long insert(int type, String version, String string) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("version", version);
		values.put("string", string);
		return getWritableDatabase().insert(TABLE, null, values);
	}

	public int update(int type, String version, String string) {
		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("string", string);
		// Returns 0 when no row exists for the type, and nothing is stored in that case.
		return getWritableDatabase().update(TABLE, values, "type=?",
				new String[] { String.valueOf(type) });
	}

	public int delete(int type) {
		return getWritableDatabase().delete(TABLE, "type=?",
				new String[] { String.valueOf(type) });
	}
}
