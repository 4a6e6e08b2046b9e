/*
 * Stand-in for the device's media store (authority "media") under Robolectric: a small
 * SQLite-backed provider with one table per volume (external, internal) and media type
 * (images, audio), serving content://media/{external,internal}/{images,audio}/media[/ID]
 * and the files named by the rows' _data. Registered by the start and the tests.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

	private static final String[] VOLUMES = {"external", "internal"};
	private static final String[] TYPES = {"images", "audio"};
	private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "orientation",
			"date_added", "date_modified", "latitude", "longitude", "_size", "_display_name",
			"duration", "title", "mime_type", "is_pending", "description");

	private SQLiteOpenHelper helper;

	/** The table and the item id (-1 for the whole table) a URI names. */
	private static class Target {
		String type;
		String table;
		long id = -1;
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "media-standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String volume : VOLUMES) {
					for (String type : TYPES) {
						db.execSQL("CREATE TABLE " + volume + "_" + type + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ " _data TEXT, orientation INTEGER DEFAULT 0, date_added INTEGER,"
								+ " date_modified INTEGER, latitude REAL, longitude REAL, _size INTEGER,"
								+ " _display_name TEXT, duration INTEGER, title TEXT, mime_type TEXT,"
								+ " is_pending INTEGER DEFAULT 0, description TEXT)");
					}
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Parses .../{volume}/{type}/media[/id]; null for any other URI. */
	private static Target target(Uri uri) {
		// Only the images and audio tables of the external and internal volumes are parsed here,
		// unlike the device's media store, which also serves paths such as video/media and files.
		// Any other URI makes query, insert, update and delete throw IllegalArgumentException, and
		// makes getType return null.
		List<String> s = uri.getPathSegments();
		if (s.size() < 3 || s.size() > 4 || !Arrays.asList(VOLUMES).contains(s.get(0))
				|| !Arrays.asList(TYPES).contains(s.get(1)) || !"media".equals(s.get(2))) {
			return null;
		}
		Target t = new Target();
		t.type = s.get(1);
		t.table = s.get(0) + "_" + s.get(1);
		if (s.size() == 4) {
			try {
				t.id = Long.parseLong(s.get(3));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return t;
	}

	private static Target require(Uri uri) {
		Target t = target(uri);
		if (t == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return t;
	}

	/** The caller's selection, restricted to the item for an item URI. */
	private static String where(Target t, String selection) {
		if (t.id < 0) {
			return selection;
		}
		return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(Target t, String[] selectionArgs) {
		if (t.id < 0) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(t.id);
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	/** Only the keys that are columns of the store. */
	private static ContentValues known(ContentValues values) {
		ContentValues result = new ContentValues();
		if (values != null) {
			for (String key : values.keySet()) {
				if (COLUMNS.contains(key) && !"_id".equals(key)) {
					Object value = values.get(key);
					result.putObject(key, value);
				}
			}
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Target t = require(uri);
		Cursor cursor = helper.getReadableDatabase().query(t.table, projection, where(t, selection),
				whereArgs(t, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = require(uri);
		ContentValues row = known(values);
		// as on a device, the store stamps a new row itself (the caller may update it later)
		row.put("date_added", System.currentTimeMillis() / 1000);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = db.insert(t.table, null, row);
		if (id < 0) {
			return null;
		}
		if (row.getAsString("_data") == null) {
			String name = row.getAsString("_display_name");
			if (name == null || name.isEmpty()) {
				name = String.valueOf(id);
			}
			String dir = "images".equals(t.type) ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MUSIC;
			String ext = "images".equals(t.type) ? ".jpg" : "";
			File file = new File(new File(Environment.getExternalStorageDirectory(), dir), name + ext);
			if (file.exists() || taken(db, t.table, file.getPath())) {
				file = new File(file.getParentFile(), name + "_" + id + ext);
			}
			ContentValues data = new ContentValues();
			data.put("_data", file.getPath());
			db.update(t.table, data, "_id=?", new String[] {String.valueOf(id)});
		}
		Uri item = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(item, null);
		return item;
	}

	private static boolean taken(SQLiteDatabase db, String table, String path) {
		Cursor c = db.query(table, new String[] {"_id"}, "_data=?", new String[] {path}, null, null, null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = require(uri);
		ContentValues row = known(values);
		if (row.size() == 0) {
			return 0;
		}
		int count = helper.getWritableDatabase().update(t.table, row, where(t, selection),
				whereArgs(t, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = require(uri);
		int count = helper.getWritableDatabase().delete(t.table, where(t, selection),
				whereArgs(t, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		Target t = target(uri);
		if (t == null) {
			return null;
		}
		if (t.id < 0) {
			return "images".equals(t.type) ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/audio";
		}
		// An item always gets a fixed type from its media kind in this stub: "image/jpeg" for
		// images and "audio/x-wav" for audio. The row's mime_type column is not read, unlike the
		// device's media store, which reports the type stored for the item.
		return "images".equals(t.type) ? "image/jpeg" : "audio/x-wav";
	}

	/** Opens the item's file (_data); "w" creates it with its folders. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Target t = target(uri);
		if (t == null || t.id < 0) {
			throw new FileNotFoundException("No file for " + uri);
		}
		String path = null;
		Cursor c = helper.getReadableDatabase().query(t.table, new String[] {"_data"}, "_id=?",
				new String[] {String.valueOf(t.id)}, null, null, null);
		try {
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
		} finally {
			c.close();
		}
		if (path == null) {
			throw new FileNotFoundException("No item " + uri);
		}
		File file = new File(path);
		if (mode.contains("w")) {
			File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
		} else if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}
