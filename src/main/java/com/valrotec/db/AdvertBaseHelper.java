/*
 * Stores advert images in one SQLite table. insert compresses a Bitmap to PNG bytes and saves it
 * with a name, a numeric type and an optional link, and queryByType returns the rows of one type.
 * Rows can be relinked by name, or deleted by type or by name and type together. Any schema
 * version increase drops the table, so all stored adverts are lost on upgrade.
 */
package com.valrotec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 广告库 advert_db：图片名称、PNG 图片、广告类型与链接
 */
public class AdvertBaseHelper extends SQLiteOpenHelper {

	private static final String TABLE = "advert";

	public AdvertBaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, bitmap BLOB, type INTEGER, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public Cursor queryByType(int type) {
		// Ordering by _id returns adverts in the order they were inserted; the caller must close
		// the cursor.
		return getReadableDatabase().query(TABLE, null, "type=?",
				new String[] { String.valueOf(type) }, null, null, "_id");
	}

	public long insert(String name, Bitmap bitmap, int type) {
		return insert(name, bitmap, type, null);
	}

	public long insert(String name, Bitmap bitmap, int type, String url) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 has no effect for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("bitmap", bos.toByteArray());
		values.put("type", type);
		values.put("url", url);
		return getWritableDatabase().insert(TABLE, null, values);
	}

	/** 更新图片链接 */
	public int update(String name, String link) {
		ContentValues values = new ContentValues();
		values.put("url", link);
		// Changes every row with that name, whatever its type, and returns the number of rows
		// changed.
		return getWritableDatabase().update(TABLE, values, "name=?",
				new String[] { name });
	}

	public int delete(int type) {
		return getWritableDatabase().delete(TABLE, "type=?",
				new String[] { String.valueOf(type) });
	}

	public int delete(String name, int type) {
		return getWritableDatabase().delete(TABLE, "name=? AND type=?",
				new String[] { name, String.valueOf(type) });
	}
}
