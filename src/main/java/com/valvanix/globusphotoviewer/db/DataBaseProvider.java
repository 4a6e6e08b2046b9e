package com.valvanix.globusphotoviewer.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Serves the tables of DataBaseHelper under content://com.valvanix.globusphotoviewer/{album,
 * images, musics, map}. Selections and their arguments are passed to SQLite as the caller gives
 * them.
 */
public class DataBaseProvider extends ContentProvider {

	private DataBaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DataBaseHelper(getContext(), EasyTracker.getInstance(getContext()));
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(dbHelper.getTableNameFromUri(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Returns the uri with the new row id appended; AlbumManager reads the id from its last segment.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = db.insert(dbHelper.getTableNameFromUri(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Inserts all rows in one transaction and returns how many were inserted.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = dbHelper.getTableNameFromUri(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				if (db.insert(table, null, cv) != -1) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(dbHelper.getTableNameFromUri(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete(dbHelper.getTableNameFromUri(uri), selection, selectionArgs);
	}
}
