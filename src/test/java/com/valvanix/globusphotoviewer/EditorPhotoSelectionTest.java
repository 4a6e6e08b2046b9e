/*
 * Drives each way of filling a new album from the editor's Add photos dialog through the
 * EditorFlow helpers: a new-album editor is built, a dialog item is clicked, the started intent is
 * parcelled into the picker activity, the picker's result goes back to the editor, and the saved
 * album's marked file names are compared. Every test starts from the media set that
 * Host.setUpMedia lays down, so row positions and media ids are fixed. The location and random
 * modes start nothing straight from the dialog, so their tests expect choose to return null.
 */
package com.valvanix.globusphotoviewer;

import static com.valvanix.globusphotoviewer.EditorFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.maps.MapView;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The six ways of selecting photos, each from the editor's Add photos dialog. The picker lists
 * show the newest photo first: 0 cat, 1 portrait, 2 rome, 3 london, 4 paris2, 5 paris1.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorPhotoSelectionTest {

	@Before
	public void setUp() {
		// Runs before every test, so each one sees the media set described in the class comment,
		// including the thumbnail test's orientation update.
		Host.setUpMedia();
	}

	@Test
	public void individualTapsToggle_selectedFilterShowsThem_okReturnsThem() {
		ActivityNewEditAlbum editor = newAlbum();
		Intent started = choose(editor, 0);
		ActivityImagePicker picker = open(ActivityImagePicker.class, started);
		ListView list = picker.findViewById(R.id.sdcardList);
		assertEquals(6, list.getCount());
		// Rows 2, 4 and 0 are rome, paris2 and cat; the second tap on row 0 unmarks cat again,
		// which leaves two photos.
		tapRow(list, 2);
		tapRow(list, 4);
		tapRow(list, 0);
		tapRow(list, 0);

		// The Selected filter narrows the list to the marked rows only, so the count drops from 6
		// to 2.
		click(picker, R.id.radioSelected);
		assertEquals(2, list.getCount());
		// Both sides are sets, so the test does not depend on the order of the filtered rows.
		assertEquals(names("rome.jpg", "paris2.jpg"), names(name(list, 0), name(list, 1)));

		click(picker, R.id.bSelectOK);
		back(editor, started, picker);
		assertEquals(names("rome.jpg", "paris2.jpg"), savedPhotos(editor));
	}

	@Test
	public void byDateSelectsTheDays_aReversedIntervalSelectsNone() {
		// DatePicker months are zero-based, so 4 is May; the interval from the 1st to the 10th
		// holds paris1, paris2 and london.
		assertEquals(names("paris1.jpg", "paris2.jpg", "london.jpg"), byDate(1, 10));
		assertEquals("3 photos selected!", ShadowToast.getTextOfLatestToast());

		// A from-date after the to-date is reported in a toast, and the album is saved with
		// nothing marked.
		assertEquals(names(), byDate(10, 1));
		assertEquals("Date interval is unvalid!", ShadowToast.getTextOfLatestToast());
	}

	private Set<String> byDate(int fromDay, int toDay) {
		ActivityNewEditAlbum editor = newAlbum();
		Intent started = choose(editor, 1);
		ActivityDatePicker picker = open(ActivityDatePicker.class, started);
		((DatePicker) picker.findViewById(R.id.dpAlbumFrom)).updateDate(2024, 4, fromDay);
		((DatePicker) picker.findViewById(R.id.dpAlbumTo)).updateDate(2024, 4, toDay);
		click(picker, R.id.bDpOk);
		back(editor, started, picker);
		return savedPhotos(editor);
	}

	@Test
	public void byRangeTakesThePhotosBetweenTheTwoTapped_inEitherOrder() {
		// Rows 3 (london) and 5 (paris1) enclose row 4 (paris2); both tap orders must give the
		// same three photos.
		for (int[] taps : new int[][] {{3, 5}, {5, 3}}) {
			ActivityNewEditAlbum editor = newAlbum();
			Intent started = choose(editor, 2);
			// The range mode puts a firstLast extra of 7 into the picker intent.
			assertEquals(7, started.getIntExtra("firstLast", -1));
			ActivityImagePicker picker = open(ActivityImagePicker.class, started);
			ListView list = picker.findViewById(R.id.sdcardList);
			tapRow(list, taps[0]);
			tapRow(list, taps[1]);
			click(picker, R.id.bSelectOK);
			back(editor, started, picker);
			assertEquals(names("paris1.jpg", "paris2.jpg", "london.jpg"), savedPhotos(editor));
		}
	}

	@Test
	public void byLocationSelectsTheLocatedPhotosInsideTheRing() {
		ActivityNewEditAlbum editor = newAlbum();
		// no Wi-Fi configured: the editor asks first, and the user says yes
		assertNull(choose(editor, 3));
		assertEquals("For showing maps, you need to be online!", shadowOf(dialog()).getTitle().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		Intent started = started(editor);
		ActivityGoogleMapsPicker picker = open(ActivityGoogleMapsPicker.class, started);
		final MapView map = picker.findViewById(R.id.LP_MV_map);
		// Waits up to 5 s until the map carries two overlays, the point at which the pushpins are
		// placed and the first count toast is shown.
		Host.idleUntil(() -> map.getOverlays().size() == 2, 5000);
		// centred on paris1 with the spinner's 50 km
		assertEquals("Selected: 2 photos", ShadowToast.getTextOfLatestToast());

		Spinner spinner = picker.findViewById(R.id.LP_SP_spinner);
		// Spinner position 10 opens a dialog for a typed radius; 1200 takes in four photos.
		spinner.setSelection(10);
		idle();
		((EditText) dialog().findViewById(R.id.DMRS_ET_radius)).setText("1200");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Selected: 4 photos", ShadowToast.getTextOfLatestToast());

		spinner.setSelection(5);
		idle();
		assertEquals("Selected: 2 photos", ShadowToast.getTextOfLatestToast());

		// a frame as the device draws it; the first tap after that zoom change only ends the zoom
		// (CustomItemizedOverlay), the next one just below london moves the centre there
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// Pixels per degree of longitude at this zoom level: 256-pixel tiles at level 0, doubled
		// at each level, over 360 degrees. At zoom 3 this is 256 * 8 / 360, about 5.69.
		float ppd = 256f * (1 << map.getZoomLevel()) / 360f;
		// The map is centred on paris1, so london's point lies (london longitude minus paris
		// longitude) * ppd from the centre; screen y grows downwards, so the more northern london
		// is subtracted, and the +2 places the tap just below it.
		float x = map.getWidth() / 2f + (-0.1278f - 2.3522f) * ppd;
		float y = map.getHeight() / 2f - (51.5074f - 48.8566f) * ppd + 2;
		tap(map, x, y);
		tap(map, x, y);
		// With the centre moved to london and the radius from spinner position 5, only london
		// falls inside.
		assertEquals("Selected: 1 photos", ShadowToast.getTextOfLatestToast());

		click(picker, R.id.LP_B_ok);
		back(editor, started, picker);
		assertEquals(names("london.jpg"), savedPhotos(editor));
	}

	@Test
	public void byLocationOkBeforeThePushpinsAreReadyLeavesTheSelectionAsItWas() throws Exception {
		ActivityNewEditAlbum editor = newAlbum();
		choose(editor, 3);
		button(DialogInterface.BUTTON_POSITIVE);
		Intent started = started(editor);
		// another background task still runs, so the pushpin task waits behind it
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		ActivityGoogleMapsPicker picker = open(ActivityGoogleMapsPicker.class, started);
		// OK is pressed while the pushpin task is still queued.
		click(picker, R.id.LP_B_ok);
		// Releases the blocked task only after OK, so nothing could have been selected first.
		busy.countDown();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		back(editor, started, picker);
		// The result is RESULT_OK, yet the saved album has no marked photos.
		assertEquals(names(), savedPhotos(editor));
	}

	/**
	 * Down and up share the start time t and the same point, so the map receives them as one tap.
	 */
	private static void tap(MapView map, float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void byFolderSelectsEveryPhotoOfThePickedPhotosFolder() {
		ActivityNewEditAlbum editor = newAlbum();
		Intent started = choose(editor, 4);
		// The folder mode starts a chooser that wraps a pick of image content.
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent pick = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		// Answers the chooser directly with media id 2, paris2, standing in for the picked photo.
		back(editor, started, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		assertEquals("4 photos selected!", ShadowToast.getTextOfLatestToast());
		Intent saved = save(editor);
		assertEquals(names("paris1.jpg", "paris2.jpg", "london.jpg", "rome.jpg"),
				marked(saved.getParcelableArrayListExtra("images")));
		// Besides the four photos of that folder, the saved album also comes back titled Trip.
		assertEquals("Trip", ((AlbumEx) saved.getParcelableExtra("album")).title);
	}

	@Test
	public void byFolderOfAPhotoTheStoreNoLongerListsSelectsNothing() {
		ActivityNewEditAlbum editor = newAlbum();
		Intent started = choose(editor, 4);
		back(editor, started, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/99")));
		assertEquals("0 photos selected!", ShadowToast.getTextOfLatestToast());
		assertEquals(names(), savedPhotos(editor));
	}

	@Test
	public void thumbnailsAreTurnedByThePhotosOrientation_inListAndGrid() {
		// cat.jpg (640x480, the first row) taken upside down
		ContentValues turned = new ContentValues();
		// Media id 6 is cat, the first list row; an orientation of 180 keeps it landscape.
		turned.put(MediaStore.Images.Media.ORIENTATION, 180);
		RuntimeEnvironment.getApplication().getContentResolver().update(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 6), turned, null, null);
		ActivityImagePicker picker = open(ActivityImagePicker.class, choose(newAlbum(), 0));
		ListView list = picker.findViewById(R.id.sdcardList);
		// The list row's icon must stay wider than tall after the 180-degree turn.
		assertLandscape(list.getAdapter().getView(0, null, list).findViewById(R.id.IV_ILI_imageIcon));
		// Switches the picker to its grid, whose first cell must be turned the same way.
		click(picker, R.id.imageViewListGrid);
		GridView grid = picker.findViewById(R.id.gridviewList);
		assertLandscape(grid.getAdapter().getView(0, null, grid));
	}

	private static void assertLandscape(View icon) {
		Bitmap bmp = ((BitmapDrawable) ((ImageView) icon).getDrawable()).getBitmap();
		// The failure message shows the bitmap's width and height.
		assertTrue(bmp.getWidth() + "x" + bmp.getHeight(), bmp.getWidth() > bmp.getHeight());
	}

	@Test
	public void randomTakesAnAlbumOf42OrFewerWhole() {
		ActivityNewEditAlbum editor = newAlbum();
		// Random mode starts no activity; with six photos, fewer than 42, every one is selected.
		assertNull(choose(editor, 5));
		assertEquals("6 photos selected!", ShadowToast.getTextOfLatestToast());
		assertEquals(6, savedPhotos(editor).size());
	}

	private static String name(ListView list, int position) {
		// Keeps the text after the last slash; a path with no slash comes back whole, since
		// lastIndexOf gives -1.
		String data = ((ImageEx) list.getItemAtPosition(position)).data;
		return data.substring(data.lastIndexOf('/') + 1);
	}
}
