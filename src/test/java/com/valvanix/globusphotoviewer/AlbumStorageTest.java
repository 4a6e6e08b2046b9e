/*
 * Exercises the album content provider through the app's ContentResolver, Password.md5 with
 * AlbumEx's password checks, and TestPurposesClass.createAlbum on the sample media. The provider
 * test builds URIs by hand and counts rows with query, checking ids, counts and selections as a
 * client sees them; the example-album test polls with Host.idleUntil because its photo and map
 * rows appear only after the main looper runs.
 */
package com.valvanix.globusphotoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.security.Password;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The album store: the content provider behind DataBaseHelper, password hashing and the example
 * albums of TestPurposesClass.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumStorageTest {

	// Built anew, as a provider receives them, not the DataBaseHelper constants.
	private static final String BASE = "content://com.valvanix.globusphotoviewer/";
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void providerInsertsBulkInsertsUpdatesAndDeletesWithTheCallersSelection() {
		Uri albums = Uri.parse(BASE + "album");
		Uri first = cr.insert(albums, values("title", "A"));
		Uri second = cr.insert(albums, values("title", "B"));
		// A new table starts its ids at 1, and the returned URI appends the id to the table's URI.
		assertEquals(BASE + "album/1", first.toString());
		assertEquals(2, ContentUris.parseId(second));

		Uri images = Uri.parse(BASE + "images");
		ContentValues[] rows = {values("id_album", 1), values("id_album", 1), values("id_album", 2)};
		assertEquals(3, cr.bulkInsert(images, rows));
		// Rows were put with id_album 1, 1 and 2, so the selection matches two.
		assertEquals(2, count(images, "id_album= ?", "1"));
		for (String table : new String[] {"musics", "map"}) {
			// Each table numbers its rows on its own, so musics and map also start at 1.
			assertEquals(1, ContentUris.parseId(cr.insert(Uri.parse(BASE + table), values("id_album", 1))));
		}

		// Only row 1 is renamed; B keeps its title, as the next two counts show.
		assertEquals(1, cr.update(albums, values("title", "A2"), "_id= ?", new String[] {"1"}));
		assertEquals(1, count(albums, "title= ?", "A2"));
		assertEquals(1, count(albums, "title= ?", "B"));

		// Deleting album 1's two images leaves just album 2's, counted with no selection.
		assertEquals(2, cr.delete(images, "id_album= ?", new String[] {"1"}));
		assertEquals(1, count(images, null));
	}

	@Test
	public void md5GivesLowerCaseHexOfUtf8AndNullForNoPassword() {
		assertEquals("9098b617171e5464c43a69093fed6963", Password.md5("abc"));
		// A non-ASCII character shows that the UTF-8 bytes are hashed.
		assertEquals("849a5b3f87fd2576d25163d89659c143", Password.md5("\u00e4"));
		assertNull(Password.md5(null));

		AlbumEx album = new AlbumEx();
		album.setPassword("secret");
		assertTrue(album.checkPassword("secret"));
		assertFalse(album.checkPassword("Secret"));
		album.setPassword(null);
		assertNull(album.getPassword());
		// With the hash removed, any text passes the check.
		assertTrue(album.checkPassword("anything"));
	}

	@Test
	public void testPurposesClassStoresAnExampleAlbum() {
		Host.setUpMedia();
		final AlbumEx album = new TestPurposesClass(RuntimeEnvironment.getApplication(), null,
				EasyTracker.getInstance(RuntimeEnvironment.getApplication())).createAlbum();
		// Six photos are fewer than the 42 asked for, so all of them are taken.
		Host.idleUntil(() -> count(Uri.parse(BASE + "images"), "id_album= ?", "" + album.id) == 6
				&& count(Uri.parse(BASE + "map"), "id_album= ?", "" + album.id) == 1, 30000);
		assertEquals(1, count(Uri.parse(BASE + "album"), "title= ?", "Example"));
	}

	private static ContentValues values(String key, Object value) {
		ContentValues cv = new ContentValues();
		// Every value is stored as its string form, so id_album 1 goes in as "1", matching the
		// string selection args.
		cv.put(key, value.toString());
		return cv;
	}

	private int count(Uri uri, String selection, String... args) {
		// No args becomes null, so a null selection counts the whole table.
		Cursor c = cr.query(uri, null, selection, args.length == 0 ? null : args, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
