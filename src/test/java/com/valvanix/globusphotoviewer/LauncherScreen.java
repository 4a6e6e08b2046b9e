package com.valvanix.globusphotoviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;
import com.valvanix.globusphotoviewer.db.DataBaseHelper;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;
import com.valvanix.globusphotoviewer.opengl.GLSphere;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Base of the tests that go through the launcher as the app runs it: albums stored as the app
 * stores them, the launcher started from the launcher intent on a 480x800 surface, taps and menu
 * clicks.
 */
abstract class LauncherScreen {

	final Application app = RuntimeEnvironment.getApplication();
	ActivityGlobusPhotoViewer activity;
	GLRenderer renderer;
	/** The meshes of the last frame drawn. */
	ArrayList<GLMesh> drawn;
	/** Event time of the touches. */
	long time;

	@Before
	public void setUpMedia() {
		Host.setUpMedia();
	}

	/**
	 * Texture loads run on threads of their own and read the album store; one still running when
	 * the next test starts can give that test this test's provider.
	 */
	@After
	public void awaitTextureLoads() {
		Host.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.isAlive() && t.getClass().getSimpleName().equals("TextureLoader")), 20000);
	}

	/** An album of the media store's photos, those with the given ids selected, and the first music. */
	AlbumEx album(String title, String password, int... photoIds) {
		AlbumEx album = new AlbumEx();
		album.title = title;
		album.description = "About " + title;
		album.setPassword(password);
		album.images = ImageEx.getImagesFromMedia(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		for (ImageEx image : album.images) {
			for (int photoId : photoIds) {
				if (image.id == photoId) {
					image.state = ImageEx.SELECTED;
				}
			}
		}
		album.musics.add(music(0));
		return album;
	}

	int store(String title, String password, int... photoIds) {
		return store(album(title, password, photoIds));
	}

	/** Stores an album as the app does; returns its id once its photos, music and map are stored. */
	int store(AlbumEx album) {
		AlbumManager manager = new AlbumManager(app, null, EasyTracker.getInstance(app));
		long photos = album.images.stream().filter(image -> image.state == ImageEx.SELECTED).count();
		final int id = manager.insertAlbum(album);
		Host.idleUntil(() -> stored(id, (int) photos), 30000);
		return id;
	}

	MusicEx music(int index) {
		return MusicEx.getMusicsFromMedia(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).get(index);
	}

	boolean stored(int id, int photos) {
		return count(DataBaseHelper.CONTENT_URI_IMAGES, "id_album", id) == photos
				&& count(DataBaseHelper.CONTENT_URI_MUSICS, "id_album", id) == 1
				&& count(DataBaseHelper.CONTENT_URI_MAP, "id_album", id) == 1;
	}

	int count(Uri uri, String column, Object value) {
		Cursor c = app.getContentResolver().query(uri, null, column == null ? null : column + "= ?",
				column == null ? null : new String[] {"" + value}, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	String value(Uri uri, String column, String key, int id) {
		Cursor c = app.getContentResolver().query(uri, new String[] {column}, key + "= ?", new String[] {"" + id}, null);
		String result = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return result;
	}

	void launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		activity = Robolectric.buildActivity(ActivityGlobusPhotoViewer.class, main).setup().get();
		renderer = activity.getRenderer();
		drawn = Host.drawn(renderer);
		Host.surface(renderer, 480, 800);
		Host.frames(renderer, 1);
	}

	GLSphere sphere(int albumId) {
		for (GLMesh mesh : drawn) {
			if (mesh instanceof GLSphere && mesh.getBitmapId() == albumId) {
				return (GLSphere) mesh;
			}
		}
		return null;
	}

	void touch(int action, float x, float y) {
		time += 10;
		MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
		activity.surfaceView.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** Inverts GLRenderer.onTouch's mapping for the 480x800 surface: 8 x 13.33 world units. */
	void tapWorld(float x, float y) {
		float px = (x / 8f + 0.5f) * 480;
		float py = (y / (80f / 6f) + 0.5f) * 800;
		touch(MotionEvent.ACTION_DOWN, px, py);
		touch(MotionEvent.ACTION_UP, px, py);
	}

	void tapPlanet(int albumId) {
		GLSphere sphere = sphere(albumId);
		tapWorld(sphere.x, sphere.y);
	}

	void openPlanet(int albumId) {
		tapPlanet(albumId);
		Host.frames(renderer, 70);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
