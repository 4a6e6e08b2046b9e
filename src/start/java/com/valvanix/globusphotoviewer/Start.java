package com.valvanix.globusphotoviewer;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;
import com.valvanix.globusphotoviewer.opengl.GLSphere;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import host.Host;

/**
 * The app's start under Robolectric, as its launch does it: the device's sample media, the
 * launcher activity from the launcher intent, the GL surface's calls into the renderer. Prints
 * what the screen shows (planets with their album titles, visible menu buttons) and writes a
 * picture of the window to target/start-screen.png.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * Optional -Dstart.exampleAlbums=N first stores N example albums (TestPurposesClass.createAlbum).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.setUpMedia();
		createExampleAlbums(app, Integer.getInteger("start.exampleAlbums", 0));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
		if (launchers.isEmpty()) {
			throw new AssertionError("no launcher activity in the manifest");
		}
		launch.setClassName(app, launchers.get(0).activityInfo.name);
		ActivityGlobusPhotoViewer activity = Robolectric
				.buildActivity(ActivityGlobusPhotoViewer.class, launch).setup().get();

		// the GL surface's part: Robolectric's GLSurfaceView never calls the renderer
		GLRenderer renderer = activity.getRenderer();
		ArrayList<GLMesh> drawn = Host.drawn(renderer);
		Host.surface(renderer, 480, 800);
		Host.frames(renderer, 20);

		System.out.println("Start: " + launchers.get(0).activityInfo.name + " (" + activity.albums.size()
				+ " stored albums)");
		int planets = 0;
		for (GLMesh mesh : drawn) {
			if (mesh instanceof GLSphere && mesh.visible) {
				planets++;
				System.out.println("  planet: " + title(activity, mesh.getBitmapId()));
			}
		}
		if (planets == 0) {
			System.out.println("  planets: none");
		}
		ViewGroup menus = (ViewGroup) activity.findViewById(R.id.LL_M_menuListMain);
		StringBuilder buttons = new StringBuilder();
		for (int i = 0; i < menus.getChildCount(); i++) {
			if (menus.getChildAt(i).getVisibility() == View.VISIBLE) {
				texts(menus.getChildAt(i), buttons);
			}
		}
		System.out.println("  menu:" + buttons);

		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File png = new File(System.getProperty("buildDir", new File("target").getAbsolutePath()),
				"start-screen.png");
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screen: " + png.getAbsolutePath() + " (" + screen.getWidth() + "x"
				+ screen.getHeight() + ")");
	}

	/** Stores n albums the way TestPurposesClass does, and waits until they are stored. */
	private static void createExampleAlbums(Application app, final int n) {
		if (n <= 0) {
			return;
		}
		final int[] stored = {0};
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// AlbumInsertDataTask, the last step of insertAlbum, reports INSERT_IMAGES done
				if (msg.what == AlbumManager.INSERT_IMAGES && msg.arg1 == AlbumManager.STATE_DONE) {
					stored[0]++;
				}
			}
		};
		TestPurposesClass examples = new TestPurposesClass(app, handler, EasyTracker.getInstance(app));
		for (int i = 0; i < n; i++) {
			examples.createAlbum();
		}
		Host.idleUntil(() -> stored[0] == n, 120000);
	}

	private static String title(ActivityGlobusPhotoViewer activity, int albumId) {
		for (AlbumEx album : activity.albums) {
			if (album.id == albumId) {
				return album.title;
			}
		}
		return "album " + albumId;
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Button) {
			out.append(" [").append(((Button) view).getText()).append("]");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}
}
