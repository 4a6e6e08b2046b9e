package com.valvanix.globusphotoviewer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;

import com.valvanix.globusphotoviewer.data.ImageEx;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/** The editor as the app starts it, and the round trip to the activities it starts. */
final class EditorFlow {

	private EditorFlow() {
	}

	static ActivityNewEditAlbum editor(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityNewEditAlbum.class)
				.putExtras(extras);
		return Robolectric.buildActivity(ActivityNewEditAlbum.class, i).setup().get();
	}

	static ActivityNewEditAlbum newAlbum() {
		return editor(new Intent().putExtra("newEdit", 1));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** The intent the activity started last, or null. */
	static Intent started(Activity a) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		return r == null ? null : r.intent;
	}

	/** Add photos, then item i of the selection dialog; returns the intent it started. */
	static Intent choose(Activity editor, int item) {
		click(editor, R.id.bAddPhotos);
		shadowOf(dialog()).clickOnItem(item);
		idle();
		return started(editor);
	}

	/** An intent as another activity gets it: written to a parcel and read back. */
	static Intent parcelled(Intent in) {
		Parcel p = Parcel.obtain();
		in.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent out = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return out;
	}

	static <T extends Activity> T open(Class<T> cls, Intent started) {
		assertNotNull("nothing started", started);
		return Robolectric.buildActivity(cls, parcelled(started)).setup().get();
	}

	/** Hands a finished picker's result back to the editor. */
	static void back(Activity editor, Intent started, Activity picker) {
		Intent data = shadowOf(picker).getResultIntent();
		shadowOf(editor).receiveResult(started, shadowOf(picker).getResultCode(),
				data == null ? null : parcelled(data));
		idle();
	}

	static void back(Activity editor, Intent started, int code, Intent data) {
		shadowOf(editor).receiveResult(started, code, data);
		idle();
	}

	static Intent save(Activity editor) {
		click(editor, R.id.bSave);
		return shadowOf(editor).getResultIntent();
	}

	/** File names of the marked photos in a list. */
	static Set<String> marked(ArrayList<ImageEx> images) {
		Set<String> names = new TreeSet<String>();
		for (ImageEx image : images)
			if (image.state == ImageEx.SELECTED)
				names.add(image.data.substring(image.data.lastIndexOf('/') + 1));
		return names;
	}

	/** File names of the photos the saved album marks. */
	static Set<String> savedPhotos(Activity editor) {
		ArrayList<ImageEx> images = save(editor).getParcelableArrayListExtra("images");
		return marked(images);
	}

	static Set<String> names(String... names) {
		return new TreeSet<String>(java.util.Arrays.asList(names));
	}

	/** A tap on a list row. */
	static void tapRow(ListView list, int position) {
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		idle();
	}
}
