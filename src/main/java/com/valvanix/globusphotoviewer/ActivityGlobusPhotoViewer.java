package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;
import com.valvanix.globusphotoviewer.handlers.DbHandler;
import com.valvanix.globusphotoviewer.opengl.GLLight;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;
import com.valvanix.globusphotoviewer.sound.SoundSystem;

import java.util.ArrayList;

/**
 * The launcher: shows the stored albums as planets and holds the two menus of LL_M_menuListMain,
 * the overview menu (child 0) and the album menu (child 1). The screens it starts return their
 * albums here, where they are stored and shown.
 */
public class ActivityGlobusPhotoViewer extends Activity implements View.OnClickListener
{
	/** Values of the "newEdit" extra for ActivityNewEditAlbum. */
	public static final int ALBUM_NEW = 1;
	public static final int ALBUM_EDIT = 2;

	/** Request codes. 8 is the photo viewer's, started by PlanetManager. */
	private static final int REQUEST_ALBUM_NEW = 1;
	private static final int REQUEST_ALBUM_EDIT = 2;
	private static final int REQUEST_FACEBOOK = 3;
	private static final int REQUEST_FACEBOOK_DOWNLOAD = 4;
	static final int REQUEST_IMAGE_SWITCHER = 8;

	/** The editor's "deleteAlbum" value for a confirmed delete. */
	static final int DELETE_ALBUM = 4;

	GLSurfaceView surfaceView;
	GLRenderer renderer;
	DbHandler dbHandler;
	AlbumManager albumManager;
	/** The same list SolarSystem and its MapEx work on, so albumAdd / albumRemove change it. */
	ArrayList<AlbumEx> albums;
	SoundSystem soundSystem;
	Dialogs dialogs;
	SolarSystem solarSystem;
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleGestureDetector;
	GestureDetector tapDetector;

	private EasyTracker easyTracker = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		easyTracker = EasyTracker.getInstance(this);

		renderer = new GLRenderer();
		renderer.setLight(new GLLight());
		dbHandler = new DbHandler(this);
		albumManager = new AlbumManager(this, dbHandler, easyTracker);
		albums = albumManager.queryAlbums(this);
		soundSystem = new SoundSystem(this);
		dialogs = new Dialogs(this);
		solarSystem = new SolarSystem(albums, renderer, this, dbHandler, this, soundSystem, dialogs, easyTracker);

		surfaceView = (GLSurfaceView) findViewById(R.id.GLSV_M_surface);
		surfaceView.setRenderer(renderer);

		gestureDetector = new GestureDetector(this, solarSystem);
		scaleGestureDetector = new ScaleGestureDetector(this, solarSystem);
		// A tap goes to the renderer, which passes it to the mesh under it.
		tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return renderer.onTouch(e.getX(), e.getY());
			}
		});
		surfaceView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				scaleGestureDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				tapDetector.onTouchEvent(event);
				return true;
			}
		});

		findViewById(R.id.bMNewAlbum).setOnClickListener(this);
		findViewById(R.id.bMFacebookDownload).setOnClickListener(this);
		findViewById(R.id.bMEdit).setOnClickListener(this);
		findViewById(R.id.bMInfo).setOnClickListener(this);
		findViewById(R.id.bMFacebook).setOnClickListener(this);
		findViewById(R.id.bMBack).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		surfaceView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		surfaceView.onResume();
	}

	@Override
	public void onDestroy()
	{
		soundSystem.endMusic();
		super.onDestroy();
	}

	public GLRenderer getRenderer()
	{
		return renderer;
	}

	/**
	 * Back closes an open planet; on the overview it leaves as usual.
	 */
	@Override
	public void onBackPressed()
	{
		if (solarSystem.getState() == PlanetManager.ONE)
			solarSystem.startBackAnimation();
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.bMNewAlbum:
			{
				Intent i = new Intent(this, ActivityNewEditAlbum.class);
				i.putExtra("newEdit", ALBUM_NEW);
				startActivityForResult(i, REQUEST_ALBUM_NEW);
			}
			break;

		case R.id.bMFacebookDownload:
			startActivityForResult(new Intent(this, ActivityFacebookAlbumDownload.class), REQUEST_FACEBOOK_DOWNLOAD);
			break;

		case R.id.bMEdit:
			startEditAlbum(solarSystem.getActiveId());
			break;

		case R.id.bMInfo:
			{
				AlbumEx album = getAlbum(solarSystem.getActiveId());
				if (album != null)
				{
					Intent i = new Intent(this, ActivityAlbumInfo.class);
					i.putExtra("album", album);
					i.putExtra("musics", album.musics);
					i.putExtra("nrOfPhotos", getNrOfPhotos(album));
					startActivity(i);
				}
			}
			break;

		case R.id.bMFacebook:
			{
				AlbumEx album = getAlbum(solarSystem.getActiveId());
				if (album != null)
				{
					// An album already on Facebook is updated there, any other one is created.
					Intent i;
					if (album.facebookId > 0)
						i = new Intent(this, ActivityFacebookAlbumEdit.class);
					else
						i = new Intent(this, ActivityFacebookAlbumNew.class);
					i.putExtra("album", album);
					i.putExtra("images", album.images);
					i.putExtra("musics", album.musics);
					i.putExtra("nrOfPhotos", getNrOfPhotos(album));
					startActivityForResult(i, REQUEST_FACEBOOK);
				}
			}
			break;

		case R.id.bMBack:
			if (solarSystem.getState() == PlanetManager.ONE)
				solarSystem.startBackAnimation();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		FileLog.addLog("AGPV onActivityResult beg");

		if (resultCode == Activity.RESULT_OK && intent != null)
		{
			switch (requestCode)
			{
			case REQUEST_ALBUM_NEW:
			case REQUEST_FACEBOOK_DOWNLOAD:
				{
					AlbumEx album = getAlbumFromIntent(intent);
					// insertAlbum sets the album's id, which albumAdd needs for the planet.
					albumManager.insertAlbum(album);
					solarSystem.albumAdd(album);
				}
				break;

			case REQUEST_ALBUM_EDIT:
				if (intent.getIntExtra("deleteAlbum", -1) == DELETE_ALBUM)
				{
					AlbumEx returned = intent.getParcelableExtra("album");
					deleteAlbum(returned.id);
				}
				else
				{
					saveAlbum(getAlbumFromIntent(intent));
				}
				break;

			case REQUEST_FACEBOOK:
				saveAlbum(getAlbumFromIntent(intent));
				break;

			case REQUEST_IMAGE_SWITCHER:
				{
					int albumId = intent.getIntExtra("albumId", -1);
					if (intent.getBooleanExtra("commentsChanged", false))
					{
						AlbumEx album = getAlbum(albumId);
						if (album != null)
						{
							ArrayList<ImageEx> images = intent.getParcelableArrayListExtra("images");
							album.images = images;
							albumManager.updateAlbum(album);
						}
					}
					if (intent.getBooleanExtra("needToEdit", false))
						startEditAlbum(albumId);
				}
				break;
			}
		}
		FileLog.addLog("AGPV onActivityResult end");
	}

	private void startEditAlbum(int albumId)
	{
		Intent i = new Intent(this, ActivityNewEditAlbum.class);
		i.putExtra("newEdit", ALBUM_EDIT);
		i.putExtra("albumID", albumId);
		startActivityForResult(i, REQUEST_ALBUM_EDIT);
	}

	/**
	 * The album's parcel carries neither list, so they come in their own extras.
	 */
	private AlbumEx getAlbumFromIntent(Intent intent)
	{
		AlbumEx album = intent.getParcelableExtra("album");
		ArrayList<ImageEx> images = intent.getParcelableArrayListExtra("images");
		ArrayList<MusicEx> musics = intent.getParcelableArrayListExtra("musics");
		album.images = images;
		album.musics = musics;
		return album;
	}

	/**
	 * Stores an edited album and gives it to its planet in place of the list's old object.
	 */
	private void saveAlbum(AlbumEx album)
	{
		albumManager.updateAlbum(album);
		int index = getAlbumIndex(album.id);
		if (index >= 0)
			solarSystem.albumUpdate(index, album);
	}

	/**
	 * PlanetManager finds the planet by the list's own AlbumEx object, not by id. The music of the
	 * open planet ends and the overview menu comes back, as after the back animation.
	 */
	private void deleteAlbum(int albumId)
	{
		AlbumEx album = getAlbum(albumId);
		if (album != null)
		{
			albumManager.deleteAlbum(album);
			solarSystem.albumRemove(album);
		}
		soundSystem.endMusic();

		LinearLayout ll = (LinearLayout) findViewById(R.id.LL_M_menuListMain);
		ll.getChildAt(1).setVisibility(View.GONE);
		ll.getChildAt(0).setVisibility(View.VISIBLE);
	}

	/**
	 * Returns -1 when no album in the list has this id.
	 */
	private int getAlbumIndex(int albumId)
	{
		for (int i = 0; i < albums.size(); i++)
		{
			if (albums.get(i).id == albumId)
				return i;
		}
		return -1;
	}

	private AlbumEx getAlbum(int albumId)
	{
		int index = getAlbumIndex(albumId);
		return index >= 0 ? albums.get(index) : null;
	}

	private int getNrOfPhotos(AlbumEx album)
	{
		int nrOfPhotos = 0;
		for (ImageEx image : album.images)
		{
			if (image.state == ImageEx.SELECTED)
				nrOfPhotos++;
		}
		return nrOfPhotos;
	}
}
