/*
 * Drives ActivityNewEditAlbum under Robolectric against the sample media of Host.setUpMedia (six
 * photos, two tracks), pressing its buttons and dialog buttons through EditorFlow's helpers and
 * checking toasts, button labels and the result intent that Save or Delete leaves. A picked track
 * reaches the editor through the picker's result; a stored album is opened by inserting its row
 * into the provider first and passing its id. WithAlbumArt swaps the media store so that reading
 * album art opens real files whose descriptors can be checked afterwards.
 */
package com.valvanix.globusphotoviewer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.valvanix.globusphotoviewer.EditorFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.db.DataBaseHelper;

import host.Host;
import host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/** Music, password, trip album and the editor's Save, Cancel and Delete. */
@RunWith(RobolectricTestRunner.class)
public class EditorAlbumTest {

	/**
	 * The editor and the music picker read the media store, so it is filled before each test.
	 */
	@Before
	public void setUp() {
		Host.setUpMedia();
	}

	@Test
	public void musicPickerReturnsTheTappedTrack_cancelClearsTheMusic() {
		ActivityNewEditAlbum editor = newAlbum();
		click(editor, R.id.bAddMusic);
		Intent started = started(editor);
		ActivityMusicPicker picker = open(ActivityMusicPicker.class, started);
		ListView list = picker.findViewById(R.id.sdcardListMusic);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("song_two.wav", ((TextView) row.findViewById(R.id.TV_MLI_name)).getText().toString());
		// Row 1 is the second track: 3723000 ms is 3723 s, that is 1 h 2 min 3 s, shown as 1:2:3.
		assertEquals("1:2:3", ((TextView) row.findViewById(R.id.TV_MLI_duration)).getText().toString());
		tapRow(list, 1);
		back(editor, started, picker);

		// the editor hands its track to the picker, whose Cancel then clears the album's music
		click(editor, R.id.bAddMusic);
		started = started(editor);
		assertEquals("song_two.wav", ((MusicEx) started.getParcelableExtra("music")).display_name);
		picker = open(ActivityMusicPicker.class, started);
		click(picker, R.id.bSelectCancel);
		back(editor, started, picker);
		ArrayList<MusicEx> musics = save(editor).getParcelableArrayListExtra("musics");
		// The picker's Cancel came back as no music, so Save returns an empty list rather than the
		// earlier track.
		assertTrue(musics.isEmpty());
	}

	@Test
	public void musicRowsCloseTheAlbumArtTheyRead() {
		WithAlbumArt.opened.clear();
		// Registered under the same authority, this provider replaces the one setUpMedia set up.
		Robolectric.setupContentProvider(WithAlbumArt.class, "media");
		ActivityNewEditAlbum editor = newAlbum();
		click(editor, R.id.bAddMusic);
		open(ActivityMusicPicker.class, started(editor));
		// One album-art read per track, two tracks; each descriptor must have been closed after
		// use.
		assertEquals(2, WithAlbumArt.opened.size());
		for (ParcelFileDescriptor art : WithAlbumArt.opened)
			assertFalse(art.getFileDescriptor().valid());
	}

	/** The media store of a device whose tracks have album art (a sample photo). */
	public static class WithAlbumArt extends MediaStoreStandIn {
		static final ArrayList<ParcelFileDescriptor> opened = new ArrayList<ParcelFileDescriptor>();

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (!uri.getPath().endsWith("/albumart"))
				return super.openFile(uri, mode);
			ParcelFileDescriptor art = ParcelFileDescriptor.open(new File(Host.path(Host.PHOTOS[0])),
					ParcelFileDescriptor.MODE_READ_ONLY);
			// Kept so the test can check every descriptor the picker opened.
			opened.add(art);
			return art;
		}
	}

	@Test
	public void passwordIsSetOnlyWhenBothFieldsMatch_removeClearsIt_cancelKeepsIt() {
		ActivityNewEditAlbum editor = newAlbum();
		password(editor, "one", "two", BUTTON_POSITIVE);
		// Mismatched fields give this toast and set no password.
		assertEquals("Passwords does not match!", ShadowToast.getTextOfLatestToast());
		assertNull(album(save(editor)).getPassword());

		editor = newAlbum();
		password(editor, "secret", "secret", BUTTON_POSITIVE);
		AlbumEx album = album(save(editor));
		assertTrue(album.checkPassword("secret"));
		assertFalse(album.checkPassword("other"));

		editor = newAlbum();
		password(editor, "secret", "secret", BUTTON_POSITIVE);
		// The neutral button removes the password and puts the label back to Add Password.
		password(editor, "", "", BUTTON_NEUTRAL);
		assertEquals("Add Password", ((Button) editor.findViewById(R.id.bAddPassword)).getText().toString());
		assertNull(album(save(editor)).getPassword());

		editor = newAlbum();
		password(editor, "secret", "secret", BUTTON_POSITIVE);
		// The negative button closes the dialog and keeps the earlier password.
		password(editor, "", "", BUTTON_NEGATIVE);
		album = album(save(editor));
		assertTrue(album.checkPassword("secret"));
		assertFalse(album.checkPassword("other"));
	}

	private static void password(Activity editor, String p1, String p2, int button) {
		click(editor, R.id.bAddPassword);
		((EditText) dialog().findViewById(R.id.etAPPassword1)).setText(p1);
		((EditText) dialog().findViewById(R.id.etAPPassword2)).setText(p2);
		button(button);
	}

	@Test
	public void tripStartAndStopSelectThePhotosTakenBetween() {
		ActivityNewEditAlbum editor = newAlbum();
		// DatePicker months count from 0, so 4, 2 is 2 May 2024 and 5, 1 is 1 June 2024; of the
		// sample photos paris2 (2 May), london (10 May) and rome (1 June) fall in that span, while
		// paris1 (1 May) does not.
		trip(editor, "Select START date...", 4, 2);
		trip(editor, "Select STOP date...", 5, 1);
		assertEquals("Automatic album creation stopped! \n3 new photos added!",
				ShadowToast.getTextOfLatestToast());
		Intent saved = save(editor);
		assertEquals(names("paris2.jpg", "london.jpg", "rome.jpg"),
				marked(saved.getParcelableArrayListExtra("images")));
		// Stopping the trip ends automatic creation on the saved album.
		assertFalse(album(saved).checkAutomaticCreation());
	}

	private static void trip(Activity editor, String title, int month, int day) {
		click(editor, R.id.bAutomaticAlbumCreation);
		assertEquals(title, shadowOf(dialog()).getTitle().toString());
		((DatePicker) dialog().findViewById(R.id.dpAutomaticAlbumCreation)).updateDate(2024, month, day);
		button(BUTTON_POSITIVE);
	}

	@Test
	public void saveReturnsAlbumImagesAndMusics_cancelReturnsNothing() {
		ActivityNewEditAlbum editor = newAlbum();
		((EditText) editor.findViewById(R.id.etName)).setText("Holiday");
		((EditText) editor.findViewById(R.id.etDescription)).setText("Sea");
		Intent saved = save(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("Holiday", album(saved).title);
		assertEquals("Sea", album(saved).description);
		assertEquals(6, saved.getParcelableArrayListExtra("images").size());
		assertTrue(saved.getParcelableArrayListExtra("musics").isEmpty());

		editor = newAlbum();
		click(editor, R.id.bCancel);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		// Cancel still sets a result intent, but one without extras.
		assertNull(shadowOf(editor).getResultIntent().getExtras());
	}

	@Test
	public void deleteReturnsDeleteAlbum4AfterItsConfirmation() {
		int id = stored(0L);
		ActivityNewEditAlbum editor = edit(id);
		assertEquals("Stored", ((EditText) editor.findViewById(R.id.etName)).getText().toString());

		click(editor, R.id.bDeleteAlbum);
		// Declining the confirmation leaves the editor open.
		button(BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());

		click(editor, R.id.bDeleteAlbum);
		button(BUTTON_POSITIVE);
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result carries deleteAlbum 4 and the album being deleted.
		assertEquals(4, result.getIntExtra("deleteAlbum", 0));
		assertEquals(id, album(result).id);
	}

	@Test
	public void tripAlbumInProgressOffersItsNewestPhotosWhenEdited() {
		// The deprecated Date constructor takes years after 1900 and months from 0, so this is 5
		// May 2024 in local time; london (10 May), rome, portrait and cat were added later, which
		// makes the four newest photos offered.
		ActivityNewEditAlbum editor = edit(stored(new java.util.Date(2024 - 1900, 4, 5).getTime()));
		assertEquals("Create trip album - STOP", ((Button) editor.findViewById(R.id.bAutomaticAlbumCreation)).getText().toString());
		assertEquals("Do you want to add 4 newest photos?", shadowOf(dialog()).getMessage().toString());
		button(BUTTON_POSITIVE);
		assertEquals(names("london.jpg", "rome.jpg", "portrait.jpg", "cat.jpg"), savedPhotos(editor));
	}

	/** An album row stored as the app stores it, with no photos; returns its id. */
	private static int stored(long dateAutomatic) {
		ContentValues cv = new ContentValues();
		cv.put("title", "Stored");
		cv.put("date_automatic", dateAutomatic);
		// The provider's insert URI ends with the new row's id.
		return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DataBaseHelper.CONTENT_URI_ALBUM, cv).getLastPathSegment());
	}

	/** The editor as the launcher opens it on a stored album. */
	private static ActivityNewEditAlbum edit(int id) {
		// newEdit 2 with albumID is the intent that opens the editor on a stored album.
		return editor(new Intent().putExtra("newEdit", 2).putExtra("albumID", id));
	}

	private static AlbumEx album(Intent result) {
		return result.getParcelableExtra("album");
	}
}
