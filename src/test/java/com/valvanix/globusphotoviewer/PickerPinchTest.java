/*
 * Opens the image picker on a new album and drives its list with hand-built touch events: a
 * two-finger pinch must grow each row's icon width from 100 to 150 without marking any row, and a
 * later single tap must mark exactly one. The touch helper keeps one down time across a gesture
 * and idles the main looper after each event, so posted work runs before the next assertion.
 */
package com.valvanix.globusphotoviewer;

import static com.valvanix.globusphotoviewer.EditorFlow.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.valvanix.globusphotoviewer.data.ImageEx;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A pinch on the picker's list (a ListViewEx) scales its rows; a tap still picks a row. */
@RunWith(RobolectricTestRunner.class)
public class PickerPinchTest {

	private long downTime;

	@Before
	public void setUp() {
		Host.setUpMedia();
	}

	@Test
	public void pinchScalesTheRowsAndPicksNothing_aTapStillPicksARow() {
		ActivityImagePicker picker = open(ActivityImagePicker.class, choose(newAlbum(), 0));
		ListView list = picker.findViewById(R.id.sdcardList);
		assertEquals(100, iconWidth(list));

		// two fingers 200 px apart, then 280 (the pinch starts), then 420: 1.5 times
		touch(list, MotionEvent.ACTION_DOWN, 40);
		// The pointer index shifted into the action says that the second finger, index 1, is the
		// one going down.
		touch(list, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 240);
		touch(list, MotionEvent.ACTION_MOVE, 0, 280);
		touch(list, MotionEvent.ACTION_MOVE, -70, 350);
		// Index 1 lifts while index 0 stays at -70, so the pinch ends on one finger before the
		// final up.
		touch(list, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -70, 350);
		touch(list, MotionEvent.ACTION_UP, -70);
		assertEquals(150, iconWidth(list));
		// The pinch's own down and up must not count as a tap on a row.
		assertEquals(0, marked(picker).size());

		touch(list, MotionEvent.ACTION_DOWN, 40);
		touch(list, MotionEvent.ACTION_UP, 40);
		// A full second of main looper time lets the tap's posted work finish before the marked
		// rows are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, marked(picker).size());
		assertEquals(1, ((ImageEx) list.getItemAtPosition(0)).state);
	}

	private static int iconWidth(ListView list) {
		// Reads the first laid-out row, so the list must have at least one child.
		return list.getChildAt(0).findViewById(R.id.IV_ILI_imageIcon).getLayoutParams().width;
	}

	private static java.util.Set<String> marked(ActivityImagePicker picker) {
		return EditorFlow.marked(((com.valvanix.globusphotoviewer.gui.ImageAdapter)
				((ListView) picker.findViewById(R.id.sdcardList)).getAdapter()).getData());
	}

	/** One touch event at y 50 with a finger at each x, then 100 ms of the main looper. */
	private void touch(ListView list, int action, float... xs) {
		long t = SystemClock.uptimeMillis();
		// Only a down starts a gesture; later events reuse its time, so every event of one gesture
		// shares a down time.
		if (action == MotionEvent.ACTION_DOWN)
			downTime = t;
		float[] xy = new float[2 * xs.length];
		for (int i = 0; i < xs.length; i++) {
			xy[2 * i] = xs[i];
			xy[2 * i + 1] = 50;
		}
		// The event time is downTime plus the elapsed offset, as the event helper adds them.
		MotionEvent e = Touches.event(downTime, t - downTime, action, xy);
		list.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
