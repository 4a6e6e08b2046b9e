package com.valvanix.globusphotoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.db.DataBaseHelper;
import com.valvanix.globusphotoviewer.net.FacebookAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import host.Host;

/**
 * Facebook upload, update and download as the launcher runs them: the album menu's Facebook
 * button starts the new or the update screen, the overview menu's download button the download
 * screen; each is answered by the in-process Graph API and its result goes back to the launcher,
 * which stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends LauncherScreen {
	private static final long WAIT = 20000;
	/** The screen the launcher started last. */
	private ShadowActivity.IntentForResult started;

	@Before
	public void setUp() {
		Session.setActiveSession(null);
	}

	@Test
	public void newAlbumUploadsItsPhotosAndIsSavedWithTheirIdsThenHasNothingNew() throws Exception {
		int id = store("Trip", null, 1, 5);
		launch();
		openPlanet(id);
		ActivityFacebookAlbumNew screen = start(R.id.bMFacebook, 3, ActivityFacebookAlbumNew.class);
		// signs in first when no session is open
		Host.idleUntil(() -> screen.album != null, WAIT);
		assertEquals("Trip", text(screen, R.id.tvFNAlbumName));
		assertEquals("2", text(screen, R.id.tvFNAlbumNrOfPhotos));
		AlbumEx album = post(screen);

		// exactly the album's photos are on Facebook, each with its id in the album
		JSONArray photos = graph(album.facebookId + "/photos").getJSONArray("data");
		ArrayList<Long> uploaded = new ArrayList<Long>();
		for (int i = 0; i < photos.length(); i++) {
			uploaded.add(photos.getJSONObject(i).getLong("id"));
		}
		uploaded.sort(null);
		assertEquals(uploaded, fbIds(album.images));
		// the portrait photo goes up turned by its orientation
		String picture = graph("" + find(album.images, 5).facebookId).getString("picture");
		Bitmap portrait = BitmapFactory.decodeStream(new URL(picture).openStream());
		assertEquals(480, portrait.getWidth());
		assertEquals(640, portrait.getHeight());

		// Now on Facebook, the album goes to the update screen, which has nothing to post.
		ActivityFacebookAlbumEdit edit = edit();
		assertEquals("Add just newest;  None", text(edit, R.id.rFEAddNewest));
		assertFalse(edit.findViewById(R.id.bFNPost).isEnabled());
		assertEquals("Back", text(edit, R.id.bFNCancel));
	}

	@Test
	public void agentPostWithNoOpenSessionOpensANewOneForPublishing() {
		FacebookAgent agent = FacebookAgent.getFacebookAgent(Robolectric.buildActivity(Activity.class).setup().get(), null);
		agent.post("me/feed", new Bundle(), HttpMethod.POST);
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
	}

	@Test
	public void updateCountsNewestAndMissingAndPostsByTheChosenMode() throws Exception {
		// On Facebook the album holds photos 1 and 5; on the device also 2 to 4, where 2 has an id
		// that is none of the album's photos there.
		long[] fb = upload("Trip", 1, 5);
		AlbumEx local = album("Trip", null, 1, 2, 3, 4, 5);
		local.facebookId = fb[0];
		find(local.images, 1).facebookId = fb[1];
		find(local.images, 5).facebookId = fb[2];
		find(local.images, 2).facebookId = fb[0];
		int id = store(local);
		launch();
		openPlanet(id);

		ActivityFacebookAlbumEdit screen = edit();
		assertEquals("2", text(screen, R.id.tvFEAlbumFacebookNrOfPhotos));
		assertEquals("Add just newest;  2 photos.", text(screen, R.id.rFEAddNewest));
		assertEquals("Add all missing;  3 photos.", text(screen, R.id.rFEAddMissing));
		screen.findViewById(R.id.rFEAddNewest).performClick();
		AlbumEx album = post(screen);
		assertEquals(4, graph(fb[0] + "/photos").getJSONArray("data").length());
		assertEquals(fb[0], find(album.images, 2).facebookId);
		assertTrue(find(album.images, 3).facebookId > 0 && find(album.images, 4).facebookId > 0);

		screen = edit();
		assertEquals("Add just newest;  0 photos.", text(screen, R.id.rFEAddNewest));
		assertEquals("Add all missing;  1 photos.", text(screen, R.id.rFEAddMissing));
		// with no newest photo, Post by that mode uploads nothing and the album comes back as it was
		screen.findViewById(R.id.rFEAddNewest).performClick();
		post(screen);
		assertEquals(4, graph(fb[0] + "/photos").getJSONArray("data").length());

		screen = edit();
		screen.findViewById(R.id.rFEAddMissing).performClick();
		album = post(screen);
		JSONArray photos = graph(fb[0] + "/photos").getJSONArray("data");
		assertEquals(5, photos.length());
		assertEquals(find(album.images, 2).facebookId, photos.getJSONObject(4).getLong("id"));
	}

	@Test
	public void downloadListsAlbumsWithPhotosAndAddsTheChosenOneAsAPlanet() throws Exception {
		long[] fb = upload("Trip", 3, 5);
		upload("Empty");
		upload("Rome", 4);
		launch();
		ActivityFacebookAlbumDownload screen = start(R.id.bMFacebookDownload, 4, ActivityFacebookAlbumDownload.class);
		Host.idleUntil(() -> screen.fbAlbums.size() > 0 && !screen.communicationActive, WAIT);
		ListView list = (ListView) screen.findViewById(R.id.fbAlbumsList);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Trip", ((TextView) row.findViewById(R.id.TV_FALI_name)).getText().toString());
		assertEquals("Photos: 2", ((TextView) row.findViewById(R.id.TV_FALI_nrofphotos)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.TV_FALI_date)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d, \\d\\d:\\d\\d:\\d\\d"));
		// the cover is the first photo uploaded (london, 640x480), not the portrait
		Bitmap cover = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.IV_FALI_imageIcon)).getDrawable()).getBitmap();
		assertEquals(640, cover.getWidth());

		shadowOf(list).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Back closes the progress dialog; a tap on another album meanwhile changes nothing
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(list).performItemClick(1);
		AlbumEx album = back(screen);
		assertEquals("Trip", album.title);
		assertEquals(fb[0], album.facebookId);
		// both photos are new in the media store (ids 7 and 8, in upload order) and only they are
		// selected, with their Facebook ids
		assertEquals(8, album.images.size());
		for (ImageEx image : album.images) {
			assertEquals(image.id > 6, image.state == ImageEx.SELECTED);
			assertTrue(image.id < 7 || new File(image.data).length() > 0);
		}
		assertEquals(fb[1], find(album.images, 7).facebookId);
		assertEquals(fb[2], find(album.images, 8).facebookId);
		Host.frames(renderer, 1);
		assertTrue(sphere(album.id).visible);
	}

	/** Clicks a launcher menu button: the Facebook screen it starts, with the intent it starts it with. */
	private <T extends Activity> T start(int button, int request, Class<T> screen) {
		click(button);
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, EditorFlow.parcelled(started.intent)).setup().get();
	}

	/** The update screen from the album menu, once it has the counts. */
	private ActivityFacebookAlbumEdit edit() {
		ActivityFacebookAlbumEdit screen = start(R.id.bMFacebook, 3, ActivityFacebookAlbumEdit.class);
		Host.idleUntil(() -> screen.editEnable, WAIT);
		return screen;
	}

	/** Posts and hands the result to the launcher: the album returned, now the open planet's. */
	private AlbumEx post(Activity screen) {
		screen.findViewById(R.id.bFNPost).performClick();
		AlbumEx album = back(screen);
		assertSame(album, activity.solarSystem.getActivePlanet().getAlbum());
		return album;
	}

	/** Hands the finished screen's result to the launcher; returns its album once stored with its ids. */
	private AlbumEx back(Activity screen) {
		Host.idleUntil(screen::isFinishing, WAIT);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent data = EditorFlow.parcelled(shadowOf(screen).getResultIntent());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
		AlbumEx album = data.getParcelableExtra("album");
		Host.idleUntil(() -> fbIds(album).equals(stored(album.id)), WAIT);
		return album;
	}

	/** The album's Facebook id and, sorted, those of its selected photos. */
	private static String fbIds(AlbumEx album) {
		return album.facebookId + " " + fbIds(album.images);
	}

	private static ArrayList<Long> fbIds(ArrayList<ImageEx> images) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ImageEx image : images) {
			if (image.state == ImageEx.SELECTED) {
				ids.add(image.facebookId);
			}
		}
		ids.sort(null);
		return ids;
	}

	/** The same, as the album store holds them for the album with this id. */
	private String stored(int id) {
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor c = app.getContentResolver().query(DataBaseHelper.CONTENT_URI_IMAGES, new String[] {"facebook_id"},
				"id_album= ?", new String[] {"" + id}, null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		ids.sort(null);
		return value(DataBaseHelper.CONTENT_URI_ALBUM, "facebook_id", "_id", id) + " " + ids;
	}

	private static ImageEx find(ArrayList<ImageEx> images, int id) {
		for (ImageEx image : images) {
			if (image.id == id) {
				return image;
			}
		}
		throw new AssertionError("no image " + id);
	}

	/** An album the signed-in user put on Facebook with these media photos: its id, then theirs. */
	private static long[] upload(String name, int... photoIds) throws Exception {
		Session.openActiveSession(Robolectric.buildActivity(Activity.class).setup().get(), false, null);
		Bundle params = new Bundle();
		params.putString("name", name);
		long[] ids = new long[photoIds.length + 1];
		ids[0] = graph("me/albums", params, HttpMethod.POST).getLong("id");
		for (int i = 0; i < photoIds.length; i++) {
			params = new Bundle();
			params.putByteArray("source", Files.readAllBytes(new File(Host.path(Host.PHOTOS[photoIds[i] - 1])).toPath()));
			ids[i + 1] = graph(ids[0] + "/photos", params, HttpMethod.POST).getLong("id");
		}
		return ids;
	}

	private static JSONObject graph(String path) {
		return graph(path, null, null);
	}

	/** Asks the Graph API as the app's requests do. */
	private static JSONObject graph(String path, Bundle params, HttpMethod method) {
		final JSONObject[] answer = new JSONObject[1];
		new Request(Session.getActiveSession(), path, params, method,
				response -> answer[0] = response.getGraphObject().getInnerJSONObject()).executeAsync();
		Host.idleUntil(() -> answer[0] != null, WAIT);
		return answer[0];
	}
}
