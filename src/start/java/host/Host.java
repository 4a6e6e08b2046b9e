/*
 * The host's part for the start and the tests under Robolectric: sample media in the media
 * store stand-in, and the GL surface's calls into the renderer.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.valvanix.globusphotoviewer.interfaces.OnDrawListener;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

public final class Host {

	/** Sample photos (ids 1..6 in this order), relative to external storage. */
	public static final String[] PHOTOS = {
			"DCIM/Trip/paris1.jpg",
			"DCIM/Trip/paris2.jpg",
			"DCIM/Trip/london.jpg",
			"DCIM/Trip/rome.jpg",
			"Pictures/Home/portrait.jpg",
			"Pictures/Home/cat.jpg"};
	/** date_added of the photos, in seconds. */
	public static final long[] DATES = {
			seconds("2024-05-01T10:00:00Z"),
			seconds("2024-05-02T10:00:00Z"),
			seconds("2024-05-10T10:00:00Z"),
			seconds("2024-06-01T10:00:00Z"),
			seconds("2024-06-15T10:00:00Z"),
			seconds("2024-07-01T10:00:00Z")};
	/** Places of the photos; 0,0 is no location. */
	public static final double[] LATITUDES = {48.8566, 48.8606, 51.5074, 41.9028, 0, 0};
	public static final double[] LONGITUDES = {2.3522, 2.3376, -0.1278, 12.4964, 0, 0};
	public static final int[] ORIENTATIONS = {0, 0, 0, 0, 90, 0};

	/** Sample music (ids 1..2 in this order), relative to external storage. */
	public static final String[] MUSIC = {"Music/song_one.wav", "Music/song_two.wav"};
	/** Durations of the music in ms (as the store lists them and MediaPlayer reports them). */
	public static final int[] MUSIC_DURATIONS = {125000, 3723000};

	/** No-op GL10 for the renderer calls. */
	public static final GL10 GL = NoOpGL10.create();

	/** Folder of the sample files, relative to the project (surefire's working dir). */
	private static final String SAMPLES = "stubs/media";

	private Host() {
	}

	private static long seconds(String instant) {
		return Instant.parse(instant).getEpochSecond();
	}

	/** Registers the media store stand-in and fills it with the sample photos and music. */
	public static void setUpMedia() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		for (int i = 0; i < PHOTOS.length; i++) {
			File file = copy(PHOTOS[i]);
			ContentValues values = row(file, "image/jpeg");
			Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			values = new ContentValues();
			values.put(MediaStore.Images.Media.DATE_ADDED, DATES[i]);
			values.put(MediaStore.Images.Media.LATITUDE, LATITUDES[i]);
			values.put(MediaStore.Images.Media.LONGITUDE, LONGITUDES[i]);
			values.put(MediaStore.Images.Media.ORIENTATION, ORIENTATIONS[i]);
			cr.update(uri, values, null, null);
			Assert.assertEquals(i + 1, ContentUris.parseId(uri));
		}
		for (int i = 0; i < MUSIC.length; i++) {
			File file = copy(MUSIC[i]);
			ContentValues values = row(file, "audio/x-wav");
			values.put(MediaStore.Audio.Media.DURATION, MUSIC_DURATIONS[i]);
			Uri uri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			Assert.assertEquals(i + 1, ContentUris.parseId(uri));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
					new ShadowMediaPlayer.MediaInfo(MUSIC_DURATIONS[i], 0));
		}
	}

	private static File copy(String relative) {
		File target = new File(path(relative));
		File source = new File(SAMPLES, target.getName());
		try {
			target.getParentFile().mkdirs();
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException("cannot copy " + source.getAbsolutePath(), e);
		}
		return target;
	}

	private static ContentValues row(File file, String mimeType) {
		String name = file.getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
		return values;
	}

	/** Absolute path under external storage. */
	public static String path(String relative) {
		return new File(Environment.getExternalStorageDirectory(), relative).getPath();
	}

	/** The surface's first calls: onSurfaceCreated, then onSurfaceChanged to width x height. */
	public static void surface(GLRenderer r, int width, int height) {
		r.onSurfaceCreated(GL, null);
		r.onSurfaceChanged(GL, width, height);
		idle();
	}

	/** The meshes the renderer draws, as of its last frame: what the screen shows. */
	public static ArrayList<GLMesh> drawn(GLRenderer r) {
		final ArrayList<GLMesh> drawn = new ArrayList<GLMesh>();
		r.addOnDrawListener(new OnDrawListener() {
			@Override
			public void onDraw(ArrayList<GLMesh> meshes, long timeDiff) {
				drawn.clear();
				drawn.addAll(meshes);
			}

			@Override
			public void onSurfaceChanged(RectF glViewport) {
			}
		});
		return drawn;
	}

	/** n frames, idling the main looper after each. */
	public static void frames(GLRenderer r, int n) {
		for (int i = 0; i < n; i++) {
			r.onDrawFrame(GL);
			idle();
		}
	}

	/** Idles the main looper and sleeps briefly until done; fails on timeout. */
	public static void idleUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				Assert.fail("not done within " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Assert.fail("interrupted");
			}
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
