/*
 * Drives ActivityImageSwitcher the way a device does: setUp loads the media photos and marks all
 * but one as selected, start puts them into the viewer intent with the starting photo, a row
 * length of 3 and album id 7, and each test then feeds touches through the activity's window,
 * clicks menu items and dialog buttons, and reads the result intent the viewer leaves. Every
 * gesture helper advances a shared event clock and idles the main looper, so posted work has run
 * before the next assertion. Some tests recreate the activity through the kept controller to check
 * what survives a rotation.
 */
package com.valvanix.globusphotoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvanix.globusphotoviewer.data.ImageEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import host.Host;

/** The photo viewer, started as PlanetManager starts it on a tap on a planet's photo. */
@RunWith(RobolectricTestRunner.class)
public class ImageSwitcherTest {
	/**
	 * The list that start passes to the viewer; a test can change the selection states before
	 * calling start.
	 */
	private ArrayList<ImageEx> photos;
	/**
	 * Kept so that recreate can rebuild the activity as a rotation does.
	 */
	private ActivityController<ActivityImageSwitcher> controller;
	private ActivityImageSwitcher activity;
	// Event times far ahead of the paused looper's clock, so no long press ever comes due.
	private long time = 10_000_000;

	@Before
	public void setUp() {
		Host.setUpMedia();
		// Sorted by path the media ids are 3 london, 1 paris1, 2 paris2, 4 rome, 6 cat, 5 portrait.
		// cat is not selected, so the viewer shows 3 1 2 4 5.
		photos = ImageEx.getImagesFromMedia(RuntimeEnvironment.getApplication(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		for (ImageEx image : photos) {
			// Media id 6, cat, is left unselected, so the viewer skips it.
			image.state = image.id == 6 ? ImageEx.NONE : ImageEx.SELECTED;
		}
	}

	private void start(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityImageSwitcher.class);
		intent.putExtra("images", photos);
		// The starting photo is looked up by media id in the same list the viewer receives.
		intent.putExtra("image", photo(photos, id));
		intent.putExtra("rowLength", 3);
		intent.putExtra("albumId", 7);
		// setup takes the activity through create, start and resume before the test touches it.
		controller = Robolectric.buildActivity(ActivityImageSwitcher.class, intent).setup();
		activity = controller.get();
		idle();
	}

	private static ImageEx photo(ArrayList<ImageEx> images, int id) {
		for (ImageEx image : images) {
			if (image.id == id) {
				return image;
			}
		}
		// Gives null when no photo has this id.
		return null;
	}

	private int shownId() {
		// counter is an index into the viewer's own list; this maps it to the media id the tests
		// reason in.
		return activity.images.get(activity.counter).id;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One finger from (x0, y0) to (x1, y1), through the window as a device delivers it. */
	private void swipe(float x0, float y0, float x1, float y1) {
		// Each gesture starts 1000 ms after the last, and its own events are only 0 to 100 ms
		// apart.
		long t = time += 1000;
		// A down, a single move straight to the end point, then an up there; the gap between start
		// and end decides the swipe's direction.
		activity.dispatchTouchEvent(Touches.event(t, 0, MotionEvent.ACTION_DOWN, x0, y0));
		activity.dispatchTouchEvent(Touches.event(t, 50, MotionEvent.ACTION_MOVE, x1, y1));
		activity.dispatchTouchEvent(Touches.event(t, 100, MotionEvent.ACTION_UP, x1, y1));
		idle();
	}

	private void tap() {
		long t = time += 1000;
		// Down and up at the same point 50 ms apart, with no move in between.
		activity.dispatchTouchEvent(Touches.event(t, 0, MotionEvent.ACTION_DOWN, 160, 235));
		activity.dispatchTouchEvent(Touches.event(t, 50, MotionEvent.ACTION_UP, 160, 235));
		idle();
	}

	/** Two fingers, the first held at (160, 15), the second below it going from span 'from' to 'to' in
	 * steps of about 40 px. */
	private void pinch(int from, int to) {
		long t = time += 1000;
		// k is the offset in milliseconds after t, raised by 10 for each event so they stay in
		// order.
		int k = 0;
		activity.dispatchTouchEvent(Touches.event(t, k, MotionEvent.ACTION_DOWN, 160, 15));
		// The pointer index 1 is shifted into the action bits, so this down belongs to the second
		// finger, placed 'from' pixels below the first.
		activity.dispatchTouchEvent(Touches.event(t, k += 10, MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 15, 160, 15 + from));
		// Uses n = |to - from| / 40 steps with the span interpolated linearly; pinch(60, 300)
		// gives n = 6 and spans 100, 140, ..., 300. Below 40 px, n is 0 and the second finger does
		// not move.
		for (int i = 1, n = Math.abs(to - from) / 40; i <= n; i++) {
			int s = from + (to - from) * i / n;
			activity.dispatchTouchEvent(Touches.event(t, k += 10, MotionEvent.ACTION_MOVE, 160, 15, 160, 15 + s));
		}
		activity.dispatchTouchEvent(Touches.event(t, k += 10, MotionEvent.ACTION_POINTER_UP
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 15, 160, 15 + to));
		// Uses k + 10 rather than k += 10 because no event follows.
		activity.dispatchTouchEvent(Touches.event(t, k + 10, MotionEvent.ACTION_UP, 160, 15));
		idle();
	}

	private Intent back() {
		activity.onBackPressed();
		idle();
		// Stays null when Back shows a dialog instead of finishing.
		return shadowOf(activity).getResultIntent();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** Files this process holds open (Linux). */
	private static int openFiles() {
		// Counts the entries of /proc/self/fd, one per open descriptor, so it only works on Linux.
		return new File("/proc/self/fd").list().length;
	}

	private View content() {
		// The first child of the content frame is the view the activity set; the zoom view takes
		// its place.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void swipesMoveThroughTheSelectedPhotosAndWrap() {
		start(1);
		// Baseline taken once the first photo is already shown, so only the streams of later
		// photos count.
		int files = openFiles();
		swipe(250, 235, 150, 235); // left: next
		assertEquals(2, shownId());
		swipe(150, 235, 250, 235); // right: previous
		assertEquals(1, shownId());
		swipe(150, 235, 250, 235);
		// In the order 3 1 2 4 5, id 1 sits at index 1, so going back from it reaches index 0,
		// which is id 3.
		assertEquals(3, shownId());
		swipe(150, 235, 250, 235); // wraps to the last selected photo, not to the unselected cat
		assertEquals(5, shownId());
		// portrait.jpg (640x480, orientation 90) is shown turned upright
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.iSwitcher.getCurrentView()).getDrawable();
		assertEquals(480, shown.getBitmap().getWidth());
		assertEquals(640, shown.getBitmap().getHeight());
		swipe(250, 235, 150, 235); // left from the last wraps to the first
		assertEquals(3, shownId());
		swipe(160, 300, 160, 200); // up: one row of 3 on, 0 -> 3
		assertEquals(4, shownId());
		swipe(160, 300, 160, 200); // 3 + 3 wraps over 5 photos to 1
		assertEquals(1, shownId());
		swipe(160, 200, 160, 300); // down: 1 - 3 wraps to 3
		assertEquals(4, shownId());
		swipe(160, 200, 190, 230); // within 10% of the width: stays
		assertEquals(4, shownId());
		assertTrue(openFiles() - files < 4); // each photo shown closes the two streams it read

		Intent result = back();
		assertTrue(activity.isFinishing());
		// The result names the photo shown last and the album id given at start.
		assertEquals(4, result.getIntExtra("imageId", 0));
		assertEquals(7, result.getIntExtra("albumId", 0));
		assertFalse(result.getBooleanExtra("needToEdit", true));
		assertFalse(result.getBooleanExtra("commentsChanged", true));
		// All six photos come back, the unselected cat included.
		assertEquals(6, result.<ImageEx>getParcelableArrayListExtra("images").size());
	}

	@Test
	public void verticalSwipesWrapInAnAlbumShorterThanARow() {
		// Only two photos are selected, fewer than the row length of 3.
		for (ImageEx image : photos) {
			image.state = image.id == 1 || image.id == 2 ? ImageEx.SELECTED : ImageEx.NONE;
		}
		start(1);
		swipe(160, 300, 160, 200); // up: 0 + 3 wraps over 2 photos to 1
		assertEquals(2, shownId());
		swipe(160, 300, 160, 200); // 1 + 3 wraps to 0
		assertEquals(1, shownId());
		swipe(160, 200, 160, 300); // down: 0 - 3 wraps to 1
		assertEquals(2, shownId());
	}

	@Test
	public void slideshowAdvancesEveryThreeSecondsAcrossARotationAndATapStopsIt() throws Exception {
		start(5);
		// Wall-clock start, used to bound when the first slide step happens.
		long started = System.currentTimeMillis();
		activity.findViewById(R.id.IV_IS_slideshow).performClick();
		idle();
		// the slideshow carries over a rotation
		ActivityImageSwitcher old = activity;
		// Rebuilds the activity as a rotation does; old is kept to check that its slideshow stops.
		controller.recreate();
		activity = controller.get();
		idle();
		assertEquals(5, shownId());
		// The slideshow button stays hidden while the slideshow runs.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.IV_IS_slideshow).getVisibility());

		// no zoom while the slideshow runs
		pinch(60, 300);
		assertFalse(activity.zoomInProgress);
		// The switcher view is still in the layout, so the pinch did not open the zoom view.
		assertNotNull(activity.findViewById(R.id.ImageSwitcher01));

		Host.idleUntil(() -> shownId() == 3, 3000); // from the last photo to the first
		long first = System.currentTimeMillis();
		// The first step from photo 5 comes in under 2.5 s, and the next one more than 2.5 s after
		// it, which brackets the three-second period.
		assertTrue(first - started < 2500);
		Host.idleUntil(() -> shownId() == 1, 5000);
		assertTrue(System.currentTimeMillis() - first > 2500);
		// Index 4 is photo 5, the old screen's starting photo, so its counter did not move after
		// the rotation.
		assertEquals(4, old.counter); // the old screen's slideshow stopped with it

		tap();
		// The tap clears the timer and shows the slideshow button again without leaving.
		assertNull(activity.timer);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.IV_IS_slideshow).getVisibility());
		assertFalse(activity.isFinishing());
		tap(); // without a slideshow a tap leaves the viewer
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("imageId", 0));
	}

	@Test
	public void commentsAreAddedEditedAndDeletedAndReturned() {
		start(1);
		TextView comment = activity.findViewById(R.id.TV_IS_comment);
		assertEquals(View.INVISIBLE, comment.getVisibility());
		activity.findViewById(R.id.IV_IS_comment).performClick();
		AlertDialog dialog = dialog();
		assertEquals("Add photo description...", shadowOf(dialog).getTitle().toString());
		// A photo with no description offers no Delete button.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility()); // no Delete
		((EditText) dialog.findViewById(R.id.ET_IC_description)).setText("Eiffel");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, comment.getVisibility());
		assertEquals("Eiffel", comment.getText().toString());

		comment.performClick(); // the comment itself opens the editor
		dialog = dialog();
		assertEquals("Edit photo description...", shadowOf(dialog).getTitle().toString());
		EditText text = dialog.findViewById(R.id.ET_IC_description);
		assertEquals("Eiffel", text.getText().toString());
		text.setText(""); // an empty entry keeps the description
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Eiffel", comment.getText().toString());
		comment.performClick();
		dialog = dialog();
		((EditText) dialog.findViewById(R.id.ET_IC_description)).setText("Tower");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Tower", comment.getText().toString());

		swipe(250, 235, 150, 235); // paris2 has no comment
		assertEquals(View.INVISIBLE, comment.getVisibility());
		activity.findViewById(R.id.IV_IS_comment).performClick();
		dialog = dialog();
		((EditText) dialog.findViewById(R.id.ET_IC_description)).setText("Louvre");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		comment.performClick();
		// Delete in the edit dialog clears paris2's description and hides the comment.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL); // Delete
		assertEquals(View.INVISIBLE, comment.getVisibility());

		Intent result = back();
		assertTrue(result.getBooleanExtra("commentsChanged", false));
		ArrayList<ImageEx> images = result.getParcelableArrayListExtra("images");
		assertEquals("Tower", photo(images, 1).description);
		// A deleted description comes back as an empty string, not as null.
		assertEquals("", photo(images, 2).description);
	}

	private String field(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowNameDateFormatSizeAndPlace() {
		start(1);
		shadowOf(activity).clickMenuItem(0);
		AlertDialog dialog = dialog();
		assertEquals(" paris1.jpg", field(dialog, R.id.TV_II_imageName));
		assertEquals(" 1 May 2024 10:00:00 GMT", field(dialog, R.id.TV_II_dateCreated));
		assertEquals(" JPG", field(dialog, R.id.TV_II_format));
		// Size is the file length divided by 1000 in integer division, followed by kb.
		assertEquals(" " + new File(Host.path("DCIM/Trip/paris1.jpg")).length() / 1000 + " kb",
				field(dialog, R.id.TV_II_size));
		assertEquals(" 48.8566", field(dialog, R.id.TV_II_latitude));
		assertEquals(" 2.3522", field(dialog, R.id.TV_II_longitude));
		click(dialog, DialogInterface.BUTTON_NEGATIVE);

		swipe(150, 235, 250, 235);
		// From index 1 the first swipe goes to index 0, and the second wraps to index 4, portrait.
		swipe(150, 235, 250, 235); // portrait.jpg has no place
		shadowOf(activity).clickMenuItem(0);
		dialog = dialog();
		assertEquals(" portrait.jpg", field(dialog, R.id.TV_II_imageName));
		assertEquals(" No info!", field(dialog, R.id.TV_II_latitude));
		assertEquals(" No info!", field(dialog, R.id.TV_II_longitude));
	}

	@Test
	public void permanentDeleteRemovesTheFileAndLeavingOffersToEditTheAlbum() {
		File file = new File(Host.path("DCIM/Trip/paris1.jpg"));
		start(1);
		shadowOf(activity).clickMenuItem(1);
		// Negative in the confirmation leaves the file in place.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(file.exists());
		shadowOf(activity).clickMenuItem(1);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());

		// After a permanent delete, Back shows the Missing photos dialog instead of finishing.
		activity.onBackPressed();
		idle();
		AlertDialog dialog = dialog();
		assertEquals("Missing photos!", shadowOf(dialog).getTitle().toString());
		assertFalse(activity.isFinishing());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent result = shadowOf(activity).getResultIntent();
		// The positive answer returns with needToEdit set and with the photo last shown.
		assertTrue(result.getBooleanExtra("needToEdit", false));
		assertEquals(1, result.getIntExtra("imageId", 0));
	}

	@Test
	public void shareSendsThePhotoThroughAChooser() {
		start(2);
		shadowOf(activity).clickMenuItem(2);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared stream is the content URI of media id 2, the photo on screen.
		assertEquals(Uri.parse("content://media/external/images/media/2"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Where the zoom view draws its picture, in view pixels. */
	private static RectF picture(ImageView view) {
		// Maps the drawable's own bounds through the image matrix to get its drawn rectangle.
		RectF r = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
		view.getImageMatrix().mapRect(r);
		return r;
	}

	@Test
	public void pinchOpensTheZoomViewAndPinchingBackToOneReturnsToTheSwitcher() {
		start(1);
		View switcherRoot = content();
		// Spreading the fingers from 60 to 300 px swaps the switcher for the zoom view.
		pinch(60, 300);
		assertTrue(activity.zoomInProgress);
		assertTrue(content() instanceof TouchImageView);
		TouchImageView zoom = (TouchImageView) content();
		idle();
		RectF zoomed = picture(zoom);
		assertTrue(zoomed.width() > zoom.getWidth());

		// A long drag to the right pans the zoomed picture instead of switching photos, and its
		// left edge is held at the view's left.
		swipe(160, 235, 1000, 235); // pans, held inside the view
		assertEquals(1, shownId());
		assertEquals(0, picture(zoom).left, 0.01f);
		assertTrue(picture(zoom).right > zoom.getWidth());

		// Pinching back in returns the switcher root that was saved earlier, the very same
		// instance, and swipes switch photos again.
		pinch(440, 200);
		assertFalse(activity.zoomInProgress);
		assertSame(switcherRoot, content());
		swipe(250, 235, 150, 235);
		assertEquals(2, shownId());
	}

	@Test
	public void rotationKeepsThePhotoTheEditsAndTheDeletions() {
		start(1);
		activity.findViewById(R.id.IV_IS_comment).performClick();
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.ET_IC_description)).setText("Eiffel");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		swipe(250, 235, 150, 235);
		shadowOf(activity).clickMenuItem(1);
		// Deletes paris2, the photo shown after the swipe.
		click(dialog(), DialogInterface.BUTTON_POSITIVE); // deletes paris2

		controller.recreate();
		activity = controller.get();
		idle();
		// After the rebuild the viewer still shows id 2 even though its file is gone.
		assertEquals(2, shownId());
		swipe(150, 235, 250, 235);
		assertEquals("Eiffel", ((TextView) activity.findViewById(R.id.TV_IS_comment)).getText().toString());

		activity.onBackPressed();
		idle();
		// Answering no to Missing photos leaves needToEdit false, while the comment edit still
		// sets commentsChanged.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE); // Missing photos: NO
		Intent result = shadowOf(activity).getResultIntent();
		assertFalse(result.getBooleanExtra("needToEdit", true));
		assertTrue(result.getBooleanExtra("commentsChanged", false));
		assertEquals("Eiffel", photo(result.<ImageEx>getParcelableArrayListExtra("images"), 1).description);
	}
}
