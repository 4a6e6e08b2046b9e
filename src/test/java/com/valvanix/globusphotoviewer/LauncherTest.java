/*
 * Drives the launcher activity end to end under Robolectric: each test stores albums through the
 * LauncherScreen helpers, launches, renders frames through Host, then acts with taps, drags,
 * pinches and menu clicks and checks planet state, menu, started intents, stored rows and media
 * players. Screens the launcher starts are built as their own activities from the captured
 * intents, and their result codes and intents are passed back with receiveResult, so the
 * launcher's result handling runs as after a real return. Each MediaPlayer created during a test
 * is collected by a create listener. The touch clock in time only grows, so event times stay
 * ordered across helpers.
 */
package com.valvanix.globusphotoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.db.DataBaseHelper;
import com.valvanix.globusphotoviewer.interfaces.ImageProvider;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLSphere;
import com.valvanix.globusphotoviewer.provider.MapEx;
import com.valvanix.globusphotoviewer.sound.SoundSystem;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher as the app runs it: stored albums as planets, taps, gestures, the album menu and the
 * results of the screens it starts. The GL surface's part is played with Host's no-op GL10 on a
 * 480x800 portrait surface, where the view spans x -4..4 and y -6.67..6.67.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends LauncherScreen {

	/**
	 * Filled in creation order by the create listener set in setUp; playing reads the last element
	 * as the newest player, and the sound test indexes it directly.
	 */
	private final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/** The intent of the editor started last. */
	private Intent lastStarted;

	@Before
	public void setUp() {
		// The listener is static on ShadowMediaPlayer, so it is installed per test and cleared in
		// tearDown, keeping players created after this test out of this list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		ShadowMediaPlayer.setCreateListener(null);
	}

	@Test
	public void overviewShowsAPlanetPerStoredAlbumAndBackLeaves() {
		// Paris is stored before Home, and the assertions below expect activity.albums in that
		// same order.
		int paris = store("Paris", null, 1, 2);
		int home = store("Home", "secret", 5, 6);
		launch();

		assertEquals("Paris", activity.albums.get(0).title);
		assertEquals("Home", activity.albums.get(1).title);
		// Each album has a visible sphere and one visible title label, the portrait one.
		for (int id : new int[] {paris, home}) {
			assertTrue(sphere(id).visible);
			int labels = 0;
			for (GLMesh mesh : drawn) {
				if (!(mesh instanceof GLSphere) && mesh.getBitmapId() == id && mesh.visible) {
					labels++;
				}
			}
			assertEquals(1, labels);
		}
		assertMenu(0);

		// A drag scrolls the arc: the planets move along it.
		float y = sphere(paris).y;
		// A drag of 200 pixels upward in two steps of 100; the 1000 ms added before UP makes the
		// release come a full second after the last move.
		touch(MotionEvent.ACTION_DOWN, 240, 600);
		touch(MotionEvent.ACTION_MOVE, 240, 500);
		touch(MotionEvent.ACTION_MOVE, 240, 400);
		time += 1000;
		touch(MotionEvent.ACTION_UP, 240, 400);
		// Only checks that the sphere moved by more than 0.01 world units, not in which direction.
		assertNotEquals(y, sphere(paris).y, 0.01f);
		assertEquals(PlanetManager.SYSTEM, activity.solarSystem.getState());

		// With no planet open, back finishes the activity; with one open it returns to SYSTEM
		// instead, as the drag test shows.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapOnPlanetOpensItWithMenuMusicAndInfoAndBackgroundTapClosesIt() {
		int paris = store("Paris", null, 1, 2);
		int home = store("Home", null, 5);
		launch();

		// openPlanet renders 70 frames after the tap, so state, active id and visibility are read
		// once the opening has run its frames.
		openPlanet(paris);
		assertEquals(PlanetManager.ONE, activity.solarSystem.getState());
		assertEquals(paris, activity.solarSystem.getActiveId());
		assertFalse(sphere(home).visible);
		assertMenu(1);
		// album() gives every stored album the first media-store track, so the newest player must
		// be playing Host.MUSIC[0].
		MediaPlayer player = playing(Host.MUSIC[0]);

		click(R.id.bMInfo);
		// Info is started without a result, so it is read with getNextStartedActivity rather than
		// the for-result variant.
		Intent info = shadowOf(activity).getNextStartedActivity();
		Activity infoScreen = Robolectric.buildActivity(ActivityAlbumInfo.class, info).setup().get();
		assertEquals("Paris", text(infoScreen, R.id.tvAIName));
		assertEquals("About Paris", text(infoScreen, R.id.tvAIDescription));
		// Photos 1 and 2 were selected when storing, hence the count "2".
		assertEquals("2", text(infoScreen, R.id.tvAINumberOfPhotos));
		assertEquals("song_one.wav", text(infoScreen, R.id.tvAIBackgroundMusic));
		assertEquals("No", text(infoScreen, R.id.tvAISyncFacebook));

		// A tap beside the planet hits the background: back to the overview, music off.
		tapWorld(-3.8f, -6.5f);
		// After 50 frames the overview is back, and the player must be in END, meaning it was
		// released rather than only paused.
		Host.frames(renderer, 50);
		assertEquals(PlanetManager.SYSTEM, activity.solarSystem.getState());
		assertTrue(sphere(home).visible);
		assertMenu(0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void passwordAlbumOpensOnlyWithTheRightPassword() {
		int home = store("Home", "secret", 5, 6);
		launch();

		// The first tap shows the password dialog; a wrong entry gives a toast, and 70 frames
		// later the launcher is still in SYSTEM with the overview menu.
		tapPlanet(home);
		password("wrong", false);
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		Host.frames(renderer, 70);
		assertEquals(PlanetManager.SYSTEM, activity.solarSystem.getState());
		assertMenu(0);

		tapPlanet(home);
		// The second tap's dialog is closed with its negative button, entering nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		// From the third tap on the dialog asks the user to check the password.
		tapPlanet(home);
		// password first checks whether the dialog message contains "check your password": false
		// on the first tap, true here.
		password("secret", true);
		Host.frames(renderer, 70);
		assertEquals(PlanetManager.ONE, activity.solarSystem.getState());
		assertMenu(1);
		playing(Host.MUSIC[0]);
	}

	@Test
	public void newAlbumFromTheEditorIsStoredAndGetsAPlanetAndCancelStoresNothing() {
		// No album is stored, so the launcher starts with an empty list.
		launch();

		click(R.id.bMNewAlbum);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Activity editor = Robolectric.buildActivity(ActivityNewEditAlbum.class, started.intent).setup().get();
		editor.findViewById(R.id.bCancel).performClick();
		// Cancel leaves a result on the editor; after passing it back, count with a null column
		// queries every album row and must find none.
		shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(0, count(DataBaseHelper.CONTENT_URI_ALBUM, null, -1));
		assertTrue(activity.albums.isEmpty());

		click(R.id.bMNewAlbum);
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ActivityGlobusPhotoViewer.ALBUM_NEW, started.intent.getIntExtra("newEdit", -1));
		editor = Robolectric.buildActivity(ActivityNewEditAlbum.class, started.intent).setup().get();
		((EditText) editor.findViewById(R.id.etName)).setText("Trip");
		// Random selection takes all six photos; the music picker's result gives the music.
		editor.findViewById(R.id.bAddPhotos).performClick();
		// clickOnItem(5) picks the sixth item of the dialog that bAddPhotos opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		editor.findViewById(R.id.bAddMusic).performClick();
		Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The picker never runs; its result is faked with music(1), the second media-store track,
		// whose path must later be the stored music.
		shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("musicEx", music(1)));
		editor.findViewById(R.id.bSave).performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		// The album list grows as soon as the result arrives, but the rows are written off the
		// main thread, so stored is polled for six image rows, one music row and one map row.
		assertEquals(1, activity.albums.size());
		final int id = activity.albums.get(0).id;
		Host.idleUntil(() -> stored(id, 6), 30000);
		assertEquals("Trip", value(DataBaseHelper.CONTENT_URI_ALBUM, "title", "_id", id));
		assertEquals(Host.path(Host.MUSIC[1]), value(DataBaseHelper.CONTENT_URI_MUSICS, "data", "id_album", id));
		// mapFile builds the path GPV/GPV_<id>.dat under external storage.
		assertTrue(mapFile(id).exists());
		Host.frames(renderer, 1);
		assertTrue(sphere(id).visible);
	}

	@Test
	public void editChangesStoredTitleAndPlanetAndDeleteRemovesBoth() {
		final int id = store("Paris", null, 1, 2);
		launch();
		openPlanet(id);
		MediaPlayer player = playing(Host.MUSIC[0]);

		// startEditor clicks bMEdit, checks the edit extras and keeps the intent so returnFrom can
		// pass the editor's result back.
		Activity editor = startEditor(id);
		((EditText) editor.findViewById(R.id.etName)).setText("Paris 2024");
		editor.findViewById(R.id.bSave).performClick();
		returnFrom(editor);
		// The title and the child rows are awaited separately; stored(id, 2) confirms the image
		// rows still match the two selected photos.
		Host.idleUntil(() -> "Paris 2024".equals(value(DataBaseHelper.CONTENT_URI_ALBUM, "title", "_id", id)), 20000);
		Host.idleUntil(() -> stored(id, 2), 20000);
		AlbumEx album = activity.solarSystem.getActivePlanet().getAlbum();
		assertEquals("Paris 2024", album.title);
		// assertSame requires the open planet's album and the list entry to be one object, so the
		// edit changed it in place.
		assertSame(album, activity.albums.get(0));

		editor = startEditor(id);
		editor.findViewById(R.id.bDeleteAlbum).performClick();
		// Deleting asks for confirmation; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		returnFrom(editor);
		// All three child tables are polled down to zero before the album table and map file are
		// checked.
		Host.idleUntil(() -> count(DataBaseHelper.CONTENT_URI_IMAGES, "id_album", id) == 0
				&& count(DataBaseHelper.CONTENT_URI_MUSICS, "id_album", id) == 0
				&& count(DataBaseHelper.CONTENT_URI_MAP, "id_album", id) == 0, 20000);
		assertEquals(0, count(DataBaseHelper.CONTENT_URI_ALBUM, null, -1));
		assertFalse(mapFile(id).exists());
		Host.frames(renderer, 1);
		// The album's sphere is gone from the drawn meshes, so sphere returns null.
		assertNull(sphere(id));
		assertTrue(activity.albums.isEmpty());
		assertEquals(PlanetManager.SYSTEM, activity.solarSystem.getState());
		assertMenu(0);
		// Deleting the open album also released its music player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void tapOnPhotoOpensViewerAndItsResultIsSaved() {
		final int id = store("Rome", null, 1, 3, 4);
		launch();
		openPlanet(id);

		// Aims at the centre of the photo nearest the sphere's front, inverting GLSphere.getUV.
		GLSphere sphere = sphere(id);
		AlbumEx album = activity.albums.get(0);
		MapEx mapEx = new MapEx(activity, null, activity.albums, null);
		ImageEx target = null;
		// Any wrapped offset lies within 0.5 of zero, so starting du at 1 makes the first image
		// the target unless a nearer one follows.
		float du = 1;
		for (ImageEx image : album.images) {
			PointF uv = mapEx.getImageUV(id, image.id);
			// Wraps the U difference into -0.5..0.5 of a turn, also for negative remainders: uv.x
			// 0.9 and rotation 0.1 give 0.8, then (0.8 + 1.5) % 1 - 0.5 = -0.2; uv.x 0.1 and
			// rotation 0.9 give -0.8, then 0.7 - 0.5 = 0.2.
			float d = ((uv.x - sphere.getRotationU()) % 1 + 1.5f) % 1 - 0.5f;
			if (Math.abs(d) < Math.abs(du)) {
				du = d;
				target = image;
			}
		}
		PointF uv = mapEx.getImageUV(id, target.id);
		// The V offset becomes a height: an offset v - rotV - 0.5 of 0 gives y 0, and offsets of
		// ±0.5 give sin(±π/2) = ±1.
		double y = Math.sin((uv.y - sphere.getRotationV() - 0.5) * Math.PI);
		// du as a fraction of a turn times 2π, shrunk by sqrt(1 - y²), goes through sin; with y 0
		// and du 0.1 that is sin(0.2π) ≈ 0.59.
		double x = Math.sin(du * 2 * Math.PI * Math.sqrt(1 - y * y));
		// The unit-sphere offsets are scaled by the sphere's sx and sy and added to its centre in
		// world units.
		tapWorld(sphere.x + (float) x * sphere.sx, sphere.y + (float) y * sphere.sy);

		ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
		// The viewer must be started for result with request code 8 and carry the aimed image and
		// the album id.
		assertEquals(8, viewer.requestCode);
		assertEquals(ActivityImageSwitcher.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(target.id, ((ImageEx) viewer.intent.getParcelableExtra("image")).id);
		assertEquals(id, viewer.intent.getIntExtra("albumId", -1));

		// The viewer returns changed comments and asks for the editor.
		ArrayList<ImageEx> images = new ArrayList<ImageEx>();
		for (ImageEx i : album.images) {
			// Each image is copied field by field, with only the target's description changed.
			String description = i.id == target.id ? "Colosseum" : i.description;
			images.add(new ImageEx(i.id, i.data, i.date, i.orientation, i.state, i.facebookId, i.index, i.latitude, i.longitude, description));
		}
		Intent result = new Intent().putExtra("albumId", id).putExtra("images", images)
				.putExtra("commentsChanged", true).putExtra("needToEdit", true);
		shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, result);
		// The save runs off the main thread, so the new description is polled for.
		Host.idleUntil(() -> count(DataBaseHelper.CONTENT_URI_IMAGES, "description", "Colosseum") == 1, 20000);
		// Still three rows: the comment change does not add images.
		assertEquals(3, count(DataBaseHelper.CONTENT_URI_IMAGES, "id_album", id));
		// needToEdit makes the launcher open the editor for the same album next.
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ActivityGlobusPhotoViewer.ALBUM_EDIT, edit.getIntExtra("newEdit", -1));
		assertEquals(id, edit.getIntExtra("albumID", -1));
	}

	@Test
	public void dragTurnsTheOpenPlanetOnceAndFlingKeepsTurningUntilItStops() throws Exception {
		int id = store("Paris", null, 1, 2);
		launch();
		openPlanet(id);
		GLSphere sphere = sphere(id);

		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_MOVE, 300, 400);
		float u = sphere.getRotationU();
		// Java evaluates arguments left to right, so the old u is compared with the new value,
		// which is then kept for the next assertion.
		assertNotEquals(u, u = frame(sphere), 1e-6f);
		assertEquals(u, frame(sphere), 1e-6f);
		// Two seconds pass before UP, so the release comes long after the last move.
		time += 2000;
		touch(MotionEvent.ACTION_UP, 300, 400);
		// A drag is no tap: no photo viewer, the planet stays open.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(PlanetManager.ONE, activity.solarSystem.getState());

		// Three 60-pixel moves and UP, each 10 ms apart, make a fast swipe; the sphere must still
		// turn on frames after UP and be still after 300 more.
		touch(MotionEvent.ACTION_DOWN, 100, 400);
		touch(MotionEvent.ACTION_MOVE, 160, 400);
		touch(MotionEvent.ACTION_MOVE, 220, 400);
		touch(MotionEvent.ACTION_UP, 280, 400);
		u = sphere.getRotationU();
		assertNotEquals(u, u = frame(sphere), 1e-6f);
		assertNotEquals(u, frame(sphere), 1e-6f);
		Host.frames(renderer, 300);
		u = frame(sphere);
		assertEquals(u, frame(sphere), 1e-6f);

		// With a planet open, back closes it without finishing the activity.
		activity.onBackPressed();
		Host.frames(renderer, 50);
		assertEquals(PlanetManager.SYSTEM, activity.solarSystem.getState());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pinchZoomsTheOpenPlanetBetweenOneAndTwenty() {
		int id = store("Paris", null, 1);
		launch();
		openPlanet(id);
		Planet planet = activity.solarSystem.getActivePlanet();
		float scale = planet.getScale();
		// pinch(100, 400) spreads the fingers from 100 to 400 pixels apart; four such pinches
		// reach the cap of 20 and six reverse ones the floor of 1, matched exactly with delta 0.
		pinch(100, 400);
		assertTrue(planet.getScale() > scale);
		for (int i = 0; i < 3; i++) {
			pinch(100, 400);
		}
		assertEquals(20f, planet.getScale(), 0f);
		for (int i = 0; i < 6; i++) {
			pinch(400, 100);
		}
		assertEquals(1f, planet.getScale(), 0f);
	}

	@Test
	public void openPlanetGetsItsMapTwiceAsWideAsHighOnAClosedSphereFrameAfterFrame() {
		int id = store("Paris", null, 1, 2);
		launch();
		GLSphere sphere = sphere(id);
		final MapEx maps = new MapEx(activity, null, activity.albums, null);
		final List<Point> asked = Collections.synchronizedList(new ArrayList<Point>());
		// Replaces the sphere's image provider with one that passes every call to a MapEx but
		// records each size asked for.
		sphere.setImageProvider(new ImageProvider() {
			public boolean isAsync() {
				return maps.isAsync();
			}

			public Bitmap getImage(int imageId, int width, int height) {
				asked.add(new Point(width, height));
				return maps.getImage(imageId, width, height);
			}

			public int[] getIds() {
				return maps.getIds();
			}
		});
		openPlanet(id);
		Host.idleUntil(() -> !asked.isEmpty(), 20000);
		// The first request must be 2048x1024, twice as wide as high.
		assertEquals(new Point(2048, 1024), asked.get(0));

		// Every vertex the sphere draws lies on its unit sphere, and none of its frames binds a
		// colour array: it has no colour per vertex.
		final FloatBuffer[] vertices = new FloatBuffer[1];
		final ArrayList<Double> distances = new ArrayList<Double>();
		final int[] colourArrays = {0};
		// The proxy keeps the last vertex buffer, counts glColorPointer calls, and for each index
		// drawn takes the distance of that vertex's three floats from the origin; every call then
		// goes on to Host.GL.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glVertexPointer")) {
				vertices[0] = (FloatBuffer) args[3];
			} else if (method.getName().equals("glColorPointer")) {
				colourArrays[0]++;
			} else if (method.getName().equals("glDrawElements")) {
				ShortBuffer indices = (ShortBuffer) args[3];
				for (int i = 0; i < (Integer) args[1]; i++) {
					int v = indices.get(i) * 3;
					distances.add(Math.sqrt(Math.pow(vertices[0].get(v), 2) + Math.pow(vertices[0].get(v + 1), 2) + Math.pow(vertices[0].get(v + 2), 2)));
				}
			}
			return method.invoke(Host.GL, args);
		});
		// Two draws, so a second frame is checked as well as the first.
		sphere.draw(gl);
		sphere.draw(gl);
		assertEquals(1, Collections.min(distances), 1e-5);
		assertEquals(1, Collections.max(distances), 1e-5);
		assertEquals(0, colourArrays[0]);
	}

	@Test
	public void soundSystemReplacesMusicAndSkipsWhatCannotPlay() {
		SoundSystem sound = new SoundSystem(app);
		sound.playMusic(Host.path(Host.MUSIC[0]));
		sound.playMusic(Host.path(Host.MUSIC[1]));
		// The second playMusic releases the first player and starts a new, looping one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(players.get(1).isPlaying());
		assertTrue(players.get(1).isLooping());

		// A missing file still creates a player; it ends in END and the previous one is released
		// too.
		sound.playMusic(Host.path("Music/missing.wav"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
		sound.playMusic(null);
		// playMusic(null) creates no player, so the count stays at three.
		assertEquals(3, players.size());
		sound.endMusic();
	}

	// --- the app's parts as the launcher joins them ---

	private File mapFile(int id) {
		return new File(Environment.getExternalStorageDirectory(), "GPV/GPV_" + id + ".dat");
	}

	/** Two fingers on the surface, the second going from span 'from' to 'to' below the first. */
	private void pinch(int from, int to) {
		// All events of one gesture share the down time; the 1000 ms step keeps gestures apart.
		long down = time += 1000;
		surfaceEvent(down, MotionEvent.ACTION_DOWN, 240, 200);
		// The pointer index shift marks the second finger as pointer 1, placed 'from' pixels below
		// the first at x 240.
		surfaceEvent(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 240, 200, 240, 200 + from);
		for (int i = 1; i <= 10; i++) {
			// Ten integer steps from 'from' to 'to': from 100 to 400, step 1 puts the second
			// finger at 200 + 100 + 30 = 330.
			surfaceEvent(down, MotionEvent.ACTION_MOVE, 240, 200, 240, 200 + from + (to - from) * i / 10);
		}
		surfaceEvent(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 240, 200, 240, 200 + to);
		surfaceEvent(down, MotionEvent.ACTION_UP, 240, 200);
	}

	private void surfaceEvent(long down, int action, float... xy) {
		time += 10;
		MotionEvent event = Touches.event(down, time - down, action, xy);
		activity.surfaceView.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** One frame after a pause, so the spin has elapsed time to work with; returns the U offset. */
	private float frame(GLSphere sphere) throws InterruptedException {
		Thread.sleep(30);
		Host.frames(renderer, 1);
		return sphere.getRotationU();
	}

	private void password(String text, boolean checkingMessage) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null", so a dialog without a message reads as
		// false.
		assertEquals(checkingMessage, String.valueOf(shadowOf(dialog).getMessage()).contains("check your password"));
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Activity startEditor(int albumId) {
		click(R.id.bMEdit);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ActivityGlobusPhotoViewer.ALBUM_EDIT, started.intent.getIntExtra("newEdit", -1));
		assertEquals(albumId, started.intent.getIntExtra("albumID", -1));
		// Kept so returnFrom can name the intent the editor's result answers.
		lastStarted = started.intent;
		return Robolectric.buildActivity(ActivityNewEditAlbum.class, started.intent).setup().get();
	}

	private void returnFrom(Activity editor) {
		shadowOf(activity).receiveResult(lastStarted, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	private MediaPlayer playing(String music) {
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		// The player's data source must be the path of the given music, compared as a DataSource.
		assertEquals(DataSource.toDataSource(Host.path(music)), shadowOf(player).getDataSource());
		return player;
	}

	private void assertMenu(int shown) {
		// The first two children of the menu alternate: index 0 for the overview, 1 for an open
		// album; the other must be GONE, so shown must be 0 or 1.
		LinearLayout menu = (LinearLayout) activity.findViewById(R.id.LL_M_menuListMain);
		assertEquals(View.VISIBLE, menu.getChildAt(shown).getVisibility());
		assertEquals(View.GONE, menu.getChildAt(1 - shown).getVisibility());
	}
}
