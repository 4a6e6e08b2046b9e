/*
 * Starts the main activity the way the launcher does and checks its first screen: the first menu
 * child is visible, the second is gone, and the planets are the visible GLSphere meshes, read as
 * bitmap ids from what the renderer drew over ten frames on a 480 by 800 surface. One test
 * launches on empty media data, the other first stores an album through AlbumManager and waits for
 * its insert to finish.
 */
package com.valvanix.globusphotoviewer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;
import com.valvanix.globusphotoviewer.opengl.GLSphere;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import host.Host;

/** The start: the launcher comes up with its overview menu and the stored albums' planets. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private ArrayList<GLMesh> drawn;

	@Before
	public void setUp() {
		Host.setUpMedia();
	}

	/** Launches as the launcher does, plays the GL surface and returns the activity. */
	private ActivityGlobusPhotoViewer launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), ActivityGlobusPhotoViewer.class.getName());
		ActivityGlobusPhotoViewer activity = Robolectric.buildActivity(ActivityGlobusPhotoViewer.class, intent)
				.setup().get();
		GLRenderer renderer = activity.getRenderer();
		// The list is taken from the renderer before the surface size and frames, and planets()
		// reads it afterwards.
		drawn = Host.drawn(renderer);
		Host.surface(renderer, 480, 800);
		Host.frames(renderer, 10);
		return activity;
	}

	private ArrayList<Integer> planets() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (GLMesh mesh : drawn) {
			// Hidden spheres and all other mesh types are left out.
			if (mesh instanceof GLSphere && mesh.visible) {
				ids.add(mesh.getBitmapId());
			}
		}
		return ids;
	}

	@Test
	public void emptyDatabaseShowsOverviewMenuAndNoPlanet() {
		ActivityGlobusPhotoViewer activity = launch();

		ViewGroup menus = (ViewGroup) activity.findViewById(R.id.LL_M_menuListMain);
		assertEquals(View.VISIBLE, menus.getChildAt(0).getVisibility());
		assertEquals(View.GONE, menus.getChildAt(1).getVisibility());
		assertEquals(0, planets().size());
	}

	@Test
	public void storedAlbumShowsItsPlanet() {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous handler set the flag that the test then reads.
		final boolean[] stored = {false};
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The OR keeps the flag set once the insert has reported done, whatever messages
				// follow.
				stored[0] |= msg.what == AlbumManager.INSERT_IMAGES && msg.arg1 == AlbumManager.STATE_DONE;
			}
		};
		AlbumManager manager = new AlbumManager(app, handler, EasyTracker.getInstance(app));
		AlbumEx album = new AlbumEx();
		album.title = "Trip";
		album.images = ImageEx.getImagesFromMedia(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		for (ImageEx image : album.images) {
			// Each image from the media store is marked selected, so the album holds all of them.
			image.state = ImageEx.SELECTED;
		}
		manager.insertAlbum(album);
		// The insert reports to the handler asynchronously; this waits up to 60000 ms for the done
		// message.
		Host.idleUntil(() -> stored[0], 60000);

		launch();

		ArrayList<Integer> expected = new ArrayList<Integer>();
		// The album's id is read only after the insert is done, and it must be the single planet
		// drawn.
		expected.add(album.id);
		assertEquals(expected, planets());
	}
}
