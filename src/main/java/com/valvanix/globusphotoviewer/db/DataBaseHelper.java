/*
 * Defines the app's SQLite database, named "data" at version 8, with four tables: albums, images,
 * music and maps. The public column names and content URIs here are shared with the data tasks,
 * which use them to build rows. getTableNameFromUri turns each URI back into its table name.
 * onCreate builds all four tables and onUpgrade only adds the image description column. Schema
 * errors are reported as an analytics event when a tracker was given, and shown to the user as a
 * Toast.
 */
package com.valvanix.globusphotoviewer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class DataBaseHelper extends SQLiteOpenHelper 
{
	private static final String DATABASE_NAME = "data";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions.
	 */
	private static final int DATABASE_VERSION = 8;

	/**
	 * May be null; error reporting then falls back to the Toast alone.
	 */
	private EasyTracker easyTracker = null;
	/**
	 * Kept only so the error handlers can show a Toast.
	 */
	private Context context;

	public DataBaseHelper(Context context, EasyTracker easyTracker) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.easyTracker = easyTracker;

	}

	/**
	 * Several names such as "_id", "date_created", "description", "name" and "data" are reused
	 * across tables; the prefix of each constant shows which table it belongs to.
	 */
	public static final String COLUMN_ALBUM_ID = "_id";
	public static final String COLUMN_ALBUM_DATE_CREATED = "date_created";
	public static final String COLUMN_ALBUM_DATE_MODIFIED = "date_modified";
	public static final String COLUMN_ALBUM_DATE_AUTOMATIC = "date_automatic";
	public static final String COLUMN_ALBUM_TITLE = "title";
	public static final String COLUMN_ALBUM_CREATED_BY = "created_by";
	public static final String COLUMN_ALBUM_DESCRIPTION = "description";
	public static final String COLUMN_ALBUM_PASSWORD = "pass";
	public static final String COLUMN_ALBUM_FB_ID = "facebook_id";
	/**
	 * Each of the four content URIs resolves to one table through getTableNameFromUri.
	 */
	public static final Uri CONTENT_URI_ALBUM = Uri
			.parse("content://com.valvanix.globusphotoviewer/album");

	public static final String COLUMN_IMAGE_ID = "_id";
	public static final String COLUMN_IMAGE_ID_ALBUM = "id_album";
	public static final String COLUMN_IMAGE_MEDIA_ID = "media_id";
	public static final String COLUMN_IMAGE_DATE_CREATED = "date_created";
	public static final String COLUMN_IMAGE_NAME = "name";
	public static final String COLUMN_IMAGE_ORIENTATION = "orientation";
	public static final String COLUMN_IMAGE_FB_ID = "facebook_id";

	public static final String COLUMN_IMAGE_INDEX = "index_in_list";
	public static final String COLUMN_IMAGE_LATITUDE = "latitude";
	public static final String COLUMN_IMAGE_LONGITUDE = "longitude";
	
	public static final String COLUMN_IMAGE_DESCRIPTION = "description";

	public static final Uri CONTENT_URI_IMAGES = Uri
			.parse("content://com.valvanix.globusphotoviewer/images");

	public static final String COLUMN_MUSIC_ID = "_id";
	public static final String COLUMN_MUSIC_ID_ALBUM = "id_album";
	public static final String COLUMN_MUSIC_MEDIA_ID = "media_id";
	public static final String COLUMN_MUSIC_DATA = "data";
	public static final String COLUMN_MUSIC_NAME = "name";
	public static final String COLUMN_MUSIC_DURATION = "duration";
	public static final String COLUMN_MUSIC_SIZE = "size";

	public static final Uri CONTENT_URI_MUSICS = Uri
			.parse("content://com.valvanix.globusphotoviewer/musics");
	
	public static final String COLUMN_MAP_ID = "_id";
	public static final String COLUMN_MAP_ID_ALBUM = "id_album";
	public static final String COLUMN_MAP_TYPE = "type";
	public static final String COLUMN_MAP_WIDTH = "width";
	public static final String COLUMN_MAP_HEIGHT = "height";	
	public static final String COLUMN_MAP_DATA = "data";

	public static final Uri CONTENT_URI_MAP = Uri.parse("content://com.valvanix.globusphotoviewer/map");

	// Database creation sql statement
	private static final String TABLE_ALBUM_CREATE = 
			""
			+ "CREATE TABLE tbl_album("
			+ "\t" + COLUMN_ALBUM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "\t" + COLUMN_ALBUM_DATE_CREATED + " INTEGER,"
			+ "\t" + COLUMN_ALBUM_DATE_MODIFIED + " INTEGER,"
			+ "\t" + COLUMN_ALBUM_DATE_AUTOMATIC + " INTEGER,"
			+ "\t" + COLUMN_ALBUM_TITLE + " TEXT,"
			+ "\t" + COLUMN_ALBUM_CREATED_BY + " TEXT,"
			+ "\t" + COLUMN_ALBUM_DESCRIPTION + " TEXT,"
			+ "\t" + COLUMN_ALBUM_PASSWORD + " TEXT,"
			+ "\t" + COLUMN_ALBUM_FB_ID + " INTEGER)";

	private static final String TABLE_ALBUM_DROP = "DROP TABLE tbl_album";

	/**
	 * Latitude and longitude are declared INTEGER; under SQLite type affinity a fractional value
	 * stored here is kept as REAL rather than truncated.
	 */
	private static final String TABLE_IMAGE_CREATE =
			""
			+ "CREATE TABLE tbl_image("
			+ "\t" + COLUMN_IMAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "\t" + COLUMN_IMAGE_ID_ALBUM + " INTEGER, "
			+ "\t" + COLUMN_IMAGE_MEDIA_ID + " INTEGER,"
			+ "\t" + COLUMN_IMAGE_DATE_CREATED + " INTEGER,"
			+ "\t" + COLUMN_IMAGE_NAME + " TEXT,"
			+ "\t" + COLUMN_IMAGE_ORIENTATION + " INTEGER, "
			+ "\t" + COLUMN_IMAGE_FB_ID + " INTEGER,"
			+ "\t" + COLUMN_IMAGE_INDEX + " INTEGER,"
			+ "\t" + COLUMN_IMAGE_LATITUDE + " INTEGER,"
			+ "\t" + COLUMN_IMAGE_LONGITUDE + " INTEGER,"
			+ "\t" + COLUMN_IMAGE_DESCRIPTION + " TEXT,"
			+ "\tFOREIGN KEY(" + COLUMN_IMAGE_ID_ALBUM + ") REFERENCES " 
			+ "tbl_album" + "(" + COLUMN_ALBUM_ID + "))";
	/**
	 * Adds the same description column that TABLE_IMAGE_CREATE already declares, so upgraded and
	 * freshly created image tables end up with the same columns.
	 */
	private static final String TABLE_IMAGE_ALTER_V8 = 
			"ALTER TABLE " + "tbl_image" + " ADD COLUMN " + COLUMN_IMAGE_DESCRIPTION + " TEXT";
	private static final String TABLE_IMAGE_DROP = "DROP TABLE tbl_image";

	private static final String TABLE_MUSIC_CREATE = 
			""
			+ "CREATE TABLE tbl_music("
			+ "\t" + COLUMN_MUSIC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "\t" + COLUMN_MUSIC_ID_ALBUM + " INTEGER, "
			+ "\t" + COLUMN_MUSIC_MEDIA_ID + " INTEGER,"
			+ "\t" + COLUMN_MUSIC_DATA + " TEXT,"
			+ "\t" + COLUMN_MUSIC_NAME + " TEXT,"
			+ "\t" + COLUMN_MUSIC_DURATION + " INTEGER, "
			+ "\t" + COLUMN_MUSIC_SIZE + " INTEGER, "
			+ "\tFOREIGN KEY(" + COLUMN_MUSIC_ID_ALBUM + ") REFERENCES " 
			+ "tbl_album" + "(" + COLUMN_ALBUM_ID + "))";

	private static final String TABLE_MUSIC_DROP = "DROP TABLE tbl_music";
	
	/**
	 * Unlike the image and music tables, the map table declares no foreign key to tbl_album; its
	 * data column holds BLOB bytes.
	 */
	private static final String TABLE_MAP_CREATE = 
			""
			+ "CREATE TABLE tbl_map("
			+ "\t" + COLUMN_MAP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "\t" + COLUMN_MAP_ID_ALBUM + " INTEGER,"		
			+ "\t" + COLUMN_MAP_TYPE + " INTEGER,"
			+ "\t" + COLUMN_MAP_WIDTH + " INTEGER,"
			+ "\t" + COLUMN_MAP_HEIGHT + " INTEGER,"
			+ "\t" + COLUMN_MAP_DATA + " BLOB)";

	private static final String TABLE_MAP_DROP = "DROP TABLE tbl_map";

	@Override
	public void onCreate(SQLiteDatabase database) 
	{
		// An exception stops the remaining statements, so tables after the failing one are not
		// created; the error is reported and not rethrown.
		try 
		{
			database.execSQL(TABLE_ALBUM_CREATE);
			database.execSQL(TABLE_IMAGE_CREATE);
			database.execSQL(TABLE_MUSIC_CREATE);
			database.execSQL(TABLE_MAP_CREATE);
		} catch (Exception ex) {
			if (easyTracker != null) {
			easyTracker
					.send(MapBuilder
							.createEvent("cat_error",
									this.getClass().getSimpleName(),
									"lab_db_on_create: " + ex.toString(), null)
							.build());
		}
		Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// The check looks only at newVersion, so any upgrade to version 8 or later runs the ALTER.
		// If the column already exists, SQLite raises an error, and it is caught and reported like
		// any other.
		if (newVersion >= 8) {
			try {
				db.execSQL(TABLE_IMAGE_ALTER_V8);
			} catch (Exception ex) {
				if (easyTracker != null) {
					easyTracker
							.send(MapBuilder
									.createEvent("cat_error",
											this.getClass().getSimpleName(),
											"lab_db_on_upgrade: "
													+ ex.toString(), null)
									.build());					
				}
				Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG)
						.show();
			}
		}
		

	}

	/**
	 * Compares by value, so an equal Uri built elsewhere (as a provider receives it) maps to its
	 * table; any other Uri returns null.
	 */
	public String getTableNameFromUri(Uri uri) {
		String tableName = null;
		if (CONTENT_URI_ALBUM.equals(uri))
			tableName = "tbl_album";
		else if (CONTENT_URI_IMAGES.equals(uri))
			tableName = "tbl_image";
		else if (CONTENT_URI_MUSICS.equals(uri))
			tableName = "tbl_music";
		else if (CONTENT_URI_MAP.equals(uri))
			tableName = "tbl_map";
		return tableName;
	}
}
