package com.valvanix.globusphotoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import host.Host;

/**
 * Facebook (jobs 11-13): a new album uploaded, an uploaded album updated, an album downloaded,
 * each screen started with the extras the album menu or the overview menu passes and answered by
 * the in-process Graph API.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private static final long WAIT = 20000;
	private AlbumManager albumManager;

	@Before
	public void setUp() {
		Session.setActiveSession(null);
		Host.setUpMedia();
		albumManager = new AlbumManager(RuntimeEnvironment.getApplication(), null, null);
	}

	@Test
	public void newAlbumUploadsTheSelectedPhotosAndIsStoredWithTheirIds() throws Exception {
		ActivityFacebookAlbumNew screen = startNew(album("Trip", 1, 5));
		assertEquals("Trip", ((TextView) screen.findViewById(R.id.tvFNAlbumName)).getText().toString());
		assertEquals("2", ((TextView) screen.findViewById(R.id.tvFNAlbumNrOfPhotos)).getText().toString());
		AlbumEx album = post(screen);

		assertTrue(album.facebookId > 0);
		JSONArray photos = graph(album.facebookId + "/photos").getJSONArray("data");
		assertEquals(2, photos.length());
		Set<String> uploaded = new HashSet<String>();
		for (int i = 0; i < photos.length(); i++) {
			uploaded.add(photos.getJSONObject(i).getString("id"));
		}
		for (ImageEx image : album.images) {
			assertEquals(image.id == 1 || image.id == 5, uploaded.contains("" + image.facebookId));
			assertEquals(image.state == 0, image.facebookId == -1);
		}
		// the portrait photo goes up turned by its orientation
		Bitmap portrait = picture(graph("" + find(album.images, 5).facebookId).getString("picture"));
		assertEquals(480, portrait.getWidth());
		assertEquals(640, portrait.getHeight());

		AlbumEx stored = store(album);
		assertEquals(album.facebookId, stored.facebookId);
		assertEquals(fbIds(selected(album)), fbIds(stored.images));
	}

	@Test
	public void cancelCreatesNothing() throws Exception {
		ActivityFacebookAlbumNew screen = startNew(album("Trip", 1));
		screen.findViewById(R.id.bFNCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals(0, graph("me/albums").getJSONArray("data").length());
	}

	@Test
	public void updateCountsNewestAndMissingAndPostsByTheChosenMode() throws Exception {
		AlbumEx album = store(post(startNew(album("Trip", 1, 2, 5))));
		// photos 3 and 4 are added on the device; photo 2 is gone from the Facebook album (its id is
		// none of the album's photos there)
		ArrayList<ImageEx> media = album("", 3, 4).images;
		album.images.add(find(media, 3));
		album.images.add(find(media, 4));
		find(album.images, 2).facebookId = album.facebookId;

		ActivityFacebookAlbumEdit screen = startEdit(album);
		assertTrue(screen.findViewById(R.id.bFNPost).isEnabled());
		assertEquals("3", ((TextView) screen.findViewById(R.id.tvFEAlbumFacebookNrOfPhotos)).getText().toString());
		assertEquals("Add just newest;  2 photos.", radio(screen, R.id.rFEAddNewest).getText().toString());
		assertEquals("Add all missing;  3 photos.", radio(screen, R.id.rFEAddMissing).getText().toString());
		radio(screen, R.id.rFEAddNewest).performClick();
		album = postEdit(screen);
		assertEquals(5, graph(album.facebookId + "/photos").getJSONArray("data").length());
		assertEquals(album.facebookId, find(album.images, 2).facebookId);
		assertTrue(find(album.images, 3).facebookId > 0 && find(album.images, 4).facebookId > 0);

		screen = startEdit(album);
		assertEquals("Add just newest;  0 photos.", radio(screen, R.id.rFEAddNewest).getText().toString());
		assertEquals("Add all missing;  1 photos.", radio(screen, R.id.rFEAddMissing).getText().toString());
		radio(screen, R.id.rFEAddMissing).performClick();
		final AlbumEx updated = postEdit(screen);
		JSONArray photos = graph(updated.facebookId + "/photos").getJSONArray("data");
		assertEquals(6, photos.length());
		assertEquals("" + find(updated.images, 2).facebookId, photos.getJSONObject(5).getString("id"));

		albumManager.updateAlbum(updated);
		Host.idleUntil(() -> fbIds(stored(updated.id).images).equals(fbIds(updated.images)), WAIT);
	}

	@Test
	public void updateWithNothingNewOrOfAnAlbumNotOnFacebookPostsNothing() throws Exception {
		AlbumEx album = post(startNew(album("Trip", 1)));
		ActivityFacebookAlbumEdit screen = startEdit(album);
		assertEquals("Add just newest;  None", radio(screen, R.id.rFEAddNewest).getText().toString());
		assertFalse(screen.findViewById(R.id.bFNPost).isEnabled());
		assertEquals("Back", ((TextView) screen.findViewById(R.id.bFNCancel)).getText().toString());

		// a photo's id is no album of the user: no counts come and Post stays inert
		long albumFbId = album.facebookId;
		album.facebookId = find(album.images, 1).facebookId;
		ActivityFacebookAlbumEdit other = Robolectric.buildActivity(ActivityFacebookAlbumEdit.class, intent(ActivityFacebookAlbumEdit.class, album)).setup().get();
		Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT);
		other.findViewById(R.id.bFNPost).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(other.editEnable || other.isFinishing());
		assertEquals(1, graph(albumFbId + "/photos").getJSONArray("data").length());
	}

	@Test
	public void downloadListsAlbumsWithPhotosAndStoresTheChosenOneSelected() throws Exception {
		AlbumEx uploaded = post(startNew(album("Trip", 3, 5)));
		post(startNew(album("Empty")));

		ActivityFacebookAlbumDownload screen = Robolectric.buildActivity(ActivityFacebookAlbumDownload.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityFacebookAlbumDownload.class)).setup().get();
		Host.idleUntil(() -> screen.fbAlbums.size() > 0 && !screen.communicationActive, WAIT);
		ListView list = (ListView) screen.findViewById(R.id.fbAlbumsList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Trip", ((TextView) row.findViewById(R.id.TV_FALI_name)).getText().toString());
		assertEquals("Photos: 2", ((TextView) row.findViewById(R.id.TV_FALI_nrofphotos)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.TV_FALI_date)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d, \\d\\d:\\d\\d:\\d\\d"));
		// the cover is the first photo uploaded (london, 640x480), not the portrait
		Bitmap cover = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.IV_FALI_imageIcon)).getDrawable()).getBitmap();
		assertEquals(640, cover.getWidth());

		shadowOf(list).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(screen::isFinishing, WAIT);
		AlbumEx album = result(screen);
		assertEquals("Trip", album.title);
		assertEquals(uploaded.facebookId, album.facebookId);
		// both photos are new in the media store (ids 7 and 8, in upload order), selected, with
		// their Facebook ids
		assertEquals(8, album.images.size());
		ArrayList<ImageEx> selected = selected(album);
		assertEquals(Arrays.asList(7, 8), ids(selected));
		assertEquals(find(uploaded.images, 3).facebookId, find(album.images, 7).facebookId);
		assertEquals(find(uploaded.images, 5).facebookId, find(album.images, 8).facebookId);
		for (ImageEx image : selected) {
			assertTrue(new File(image.data).length() > 0);
		}

		AlbumEx stored = store(album);
		assertEquals(uploaded.facebookId, stored.facebookId);
		assertEquals(fbIds(selected), fbIds(stored.images));
	}

	/** The media store's photos, those with the given ids selected, as the editor leaves them. */
	private static AlbumEx album(String title, int... selected) {
		AlbumEx album = new AlbumEx();
		album.title = title;
		album.description = "by test";
		album.images = ImageEx.getImagesFromMedia(RuntimeEnvironment.getApplication(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		add(album, selected);
		return album;
	}

	private static void add(AlbumEx album, int... ids) {
		for (int id : ids) {
			find(album.images, id).state = ImageEx.SELECTED;
		}
	}

	private static ImageEx find(ArrayList<ImageEx> images, int id) {
		for (ImageEx image : images) {
			if (image.id == id) {
				return image;
			}
		}
		throw new AssertionError("no image " + id);
	}

	private static ArrayList<ImageEx> selected(AlbumEx album) {
		ArrayList<ImageEx> selected = new ArrayList<ImageEx>();
		for (ImageEx image : album.images) {
			if (image.state == ImageEx.SELECTED) {
				selected.add(image);
			}
		}
		return selected;
	}

	private static ArrayList<Integer> ids(ArrayList<ImageEx> images) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (ImageEx image : images) {
			ids.add(image.id);
		}
		ids.sort(null);
		return ids;
	}

	private static ArrayList<Long> fbIds(ArrayList<ImageEx> images) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ImageEx image : images) {
			ids.add(image.facebookId);
		}
		ids.sort(null);
		return ids;
	}

	/** The intent the album menu starts the Facebook screens with. */
	private static Intent intent(Class<?> screen, AlbumEx album) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
		i.putExtra("album", album);
		i.putExtra("images", album.images);
		i.putExtra("musics", new ArrayList<MusicEx>());
		i.putExtra("nrOfPhotos", selected(album).size());
		return i;
	}

	private static ActivityFacebookAlbumNew startNew(AlbumEx album) {
		ActivityFacebookAlbumNew screen = Robolectric.buildActivity(ActivityFacebookAlbumNew.class, intent(ActivityFacebookAlbumNew.class, album)).setup().get();
		// signs in first when no session is open
		Host.idleUntil(() -> screen.album != null, WAIT);
		return screen;
	}

	private static AlbumEx post(ActivityFacebookAlbumNew screen) {
		screen.findViewById(R.id.bFNPost).performClick();
		Host.idleUntil(screen::isFinishing, WAIT);
		return result(screen);
	}

	private static ActivityFacebookAlbumEdit startEdit(AlbumEx album) {
		ActivityFacebookAlbumEdit screen = Robolectric.buildActivity(ActivityFacebookAlbumEdit.class, intent(ActivityFacebookAlbumEdit.class, album)).setup().get();
		Host.idleUntil(() -> screen.editEnable, WAIT);
		return screen;
	}

	private static AlbumEx postEdit(ActivityFacebookAlbumEdit screen) {
		screen.findViewById(R.id.bFNPost).performClick();
		Host.idleUntil(screen::isFinishing, WAIT);
		return result(screen);
	}

	private static RadioButton radio(Activity screen, int id) {
		return (RadioButton) screen.findViewById(id);
	}

	/** The album a screen returned, as the overview reads it back. */
	private static AlbumEx result(Activity screen) {
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent data = shadowOf(screen).getResultIntent();
		AlbumEx album = (AlbumEx) data.getParcelableExtra("album");
		album.images = data.getParcelableArrayListExtra("images");
		album.musics = data.getParcelableArrayListExtra("musics");
		return album;
	}

	/** Asks the Graph API as the app's requests do. */
	private static JSONObject graph(String path) {
		final JSONObject[] answer = new JSONObject[1];
		new Request(Session.getActiveSession(), path, null, null, new Request.Callback() {
			@Override
			public void onCompleted(com.facebook.Response response) {
				answer[0] = response.getGraphObject().getInnerJSONObject();
			}
		}).executeAsync();
		Host.idleUntil(() -> answer[0] != null, WAIT);
		return answer[0];
	}

	private static Bitmap picture(String url) throws Exception {
		return BitmapFactory.decodeStream(new URL(url).openStream());
	}

	/** Stores a new album as the overview does and reads it back once its photos are stored. */
	private AlbumEx store(AlbumEx album) {
		int id = albumManager.insertAlbum(album);
		Host.idleUntil(() -> stored(id).images.size() == selected(album).size(), WAIT);
		return stored(id);
	}

	private AlbumEx stored(int id) {
		for (AlbumEx album : albumManager.queryAlbums(RuntimeEnvironment.getApplication())) {
			if (album.id == id) {
				return album;
			}
		}
		throw new AssertionError("no album " + id);
	}
}
