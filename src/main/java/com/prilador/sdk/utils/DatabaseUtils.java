/*
 * Stores download Records in a single SQLite table and reads them back by id. Each static call
 * opens a fresh helper on the application context and closes it with try-with-resources, so no
 * helper or cursor outlives the call. insertRecord writes by column name, but getRecord reads by
 * position, so the schema, COLUMNS and the cursor indices must stay in step.
 */
package com.prilador.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's database: one table of download records. */
public class DatabaseUtils extends SQLiteOpenHelper {
	/**
	 * getRecord reads the cursor by index in this order, so index 0 is id and index 10 is size;
	 * adding a column means changing the schema, this array and those indices together.
	 */
	private static final String[] COLUMNS = {"id", "url", "title", "start_tracks", "package_name",
			"download_success_tracks", "install_success_tracks", "app_active_tracks", "version", "info", "size"};

	private DatabaseUtils(Context context) {
		// The application context keeps the helper from holding an Activity; onUpgrade is empty,
		// so raising the version alone changes no tables.
		super(context.getApplicationContext(), "prilador_sdk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT assigns id on insert, and that value is what insertRecord returns.
		db.execSQL("CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT,"
				+ " start_tracks TEXT, package_name TEXT, download_success_tracks TEXT,"
				+ " install_success_tracks TEXT, app_active_tracks TEXT, version TEXT, info TEXT, size INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores the record and returns its id, or -1 when it could not be stored. */
	public static long insertRecord(Context context, Record record) {
		// id is not put, so SQLite assigns it; a Record's own id field is ignored here.
		ContentValues values = new ContentValues();
		values.put("url", record.getUrl());
		values.put("title", record.getTitle());
		values.put("start_tracks", record.getStartTracks());
		values.put("package_name", record.getPackageName());
		values.put("download_success_tracks", record.getDownloadSuccessTracks());
		values.put("install_success_tracks", record.getInstallSuccessTracks());
		values.put("app_active_tracks", record.getAppActiveTracks());
		values.put("version", record.getVersion());
		values.put("info", record.getInfo());
		values.put("size", record.getSize());
		try (DatabaseUtils helper = new DatabaseUtils(context)) {
			// SQLiteDatabase.insert reports failure by returning -1 rather than throwing.
			return helper.getWritableDatabase().insert("record", null, values);
		}
	}

	/** The record with this id, or null. */
	public static Record getRecord(Context context, long id) {
		try (DatabaseUtils helper = new DatabaseUtils(context);
				Cursor c = helper.getReadableDatabase().query("record", COLUMNS, "id = ?",
						new String[] {String.valueOf(id)}, null, null, null)) {
			// No matching row, for example the -1 of a failed insert, yields null.
			if (!c.moveToFirst()) {
				return null;
			}
			Record record = new Record();
			record.setId(c.getLong(0));
			record.setUrl(c.getString(1));
			record.setTitle(c.getString(2));
			record.setStartTracks(c.getString(3));
			record.setPackageName(c.getString(4));
			record.setDownloadSuccessTracks(c.getString(5));
			record.setInstallSuccessTracks(c.getString(6));
			record.setAppActiveTracks(c.getString(7));
			record.setVersion(c.getString(8));
			record.setInfo(c.getString(9));
			// size is the only column read as a long besides id.
			record.setSize(c.getLong(10));
			return record;
		}
	}
}
