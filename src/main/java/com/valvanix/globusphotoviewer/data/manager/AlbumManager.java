/*
 * Runs its own looper thread so that album writes happen off the caller's thread and in the order
 * they were posted. insertAlbum writes the album row at once to get its id, then queues the music
 * rows, the map task and the data task on that thread. updateAlbum and deleteAlbum queue their
 * table rewrites on the same thread, so work posted for one album runs after earlier work.
 * queryAlbums and queryMap read synchronously on the calling thread. The queued map and data tasks
 * receive the uiHandler given to the constructor.
 */
package com.valvanix.globusphotoviewer.data.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.valvanix.globusphotoviewer.FileLog;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.data.task.AlbumInsertDataTask;
import com.valvanix.globusphotoviewer.data.task.AlbumInsertMapTask;
import com.valvanix.globusphotoviewer.db.DataBaseHelper;

import java.util.ArrayList;
import java.util.Date;

public class AlbumManager extends Thread
{
	/**
	 * Map height passed to each AlbumInsertMapTask, and also the threshold in queryMap that
	 * decides whether a map is read from the database or from the SD card.
	 */
	private static final int height = 1024;
	/**
	 * Fraction of a cell's side trimmed from each edge when the map tasks lay out images;
	 * MapManager turns it into pixels as padding * elementSize.
	 */
	public static final float padding = .02f;
	public static final int STATE_START = 0;
	public static final int STATE_DONE = 1;

	/**
	 * Message codes; PROGRESS is the what of the per-image messages MapManager sends while drawing
	 * a map.
	 */
	public static final int INSERT_MAP = 0;
	public static final int INSERT_IMAGES = 1;
	public static final int GET_MAP = 2;
	public static final int PROGRESS = 3;

	private EasyTracker easyTracker;
	private ContentResolver contentResolver;
	private Resources resources;
	/**
	 * Volatile so that the constructor's spin loop sees the value assigned on the looper thread.
	 */
	private volatile Handler handler;
	private Handler uiHandler;

	public AlbumManager(Context ctx,Handler uiHandler,EasyTracker easyTracker)
	{
		super();
		resources = ctx.getResources();
		contentResolver = ctx.getContentResolver();
		this.uiHandler = uiHandler;
		this.easyTracker = easyTracker;
		// The thread starts inside the constructor. handler is only assigned once run() executes
		// on that thread, and every posting method dereferences it, so wait for it here.
		start();
		while (handler == null)
		{
			Thread.yield();
		}
	}

	/**
	 * Looper.prepare must come before new Handler(), which binds to the current thread's looper;
	 * loop() then blocks and runs every posted runnable one at a time.
	 */
	public void run()
	{
		Looper.prepare();
		handler = new Handler();
		Looper.loop();
	}
	
	/**
	 * The album row is inserted on the caller's thread and album.id is set before anything is
	 * posted, so the music runnable and both tasks see the new id. The method returns before the
	 * queued work has run.
	 */
	public int insertAlbum(final AlbumEx album)
	{
		FileLog.addLog("insertAlbum beg");
		album.id = insertAlbumMeta(album);
		
		Runnable musicRunnable = new Runnable(){
			
			@Override
			public void run()
			{
				insertMusics(album.id,album.musics);
			}
		};
		
		handler.post(musicRunnable);
		handler.post(new AlbumInsertMapTask(resources,contentResolver,uiHandler,album,2048,height,padding,easyTracker));
		handler.post(new AlbumInsertDataTask(contentResolver,uiHandler,album));
		FileLog.addLog("insertAlbum end");
		return album.id;
	}

	/**
	 * The map task is posted before the rewrite runnable, and AlbumInsertDataTask runs last, after
	 * the album's old image and music rows have been deleted.
	 */
	public void updateAlbum(final AlbumEx album)
	{
		FileLog.addLog("updateAlbum beg");
		Runnable afterUpdateRunnable = new Runnable(){

			@Override
			public void run()
			{
				FileLog.addLog("updateAlbum run beg");
				deleteImages(album.id);
				deleteMusics(album.id);
				insertMusics(album.id,album.musics);

				// Seven columns; date_created is left out so the row keeps its original creation
				// time.
				ContentValues cv = new ContentValues(7);
				cv.put("title",album.title);
				cv.put("created_by",album.owner);
				cv.put("description",album.description);
				cv.put("pass",album.getPassword());
				cv.put("facebook_id",album.facebookId);
				cv.put("date_modified",new Date().getTime());
				cv.put("date_automatic",album.dateAutomatic.getTime());
				FileLog.addLog("updateAlbum contentResolver.update");
				contentResolver.update(DataBaseHelper.CONTENT_URI_ALBUM,cv,"_id= ?",new String[] { "" + album.id });
				FileLog.addLog("updateAlbum run end");
			}

		};

		handler.post(new AlbumInsertMapTask(resources,contentResolver,uiHandler,album,2048,height,padding,easyTracker));
		handler.post(afterUpdateRunnable);
		handler.post(new AlbumInsertDataTask(contentResolver,uiHandler,album));
		FileLog.addLog("updateAlbum end");
	}

	/**
	 * The album row is removed at once, so an immediate queryAlbums no longer lists it; its image,
	 * music and map rows and the SD copy are removed later on the looper thread.
	 */
	public void deleteAlbum(final AlbumEx album)
	{
		FileLog.addLog("deleteAlbum beg");
		contentResolver.delete(DataBaseHelper.CONTENT_URI_ALBUM,"_id= ?",new String[] { "" + album.id });
		
		Runnable deleteRunnable = new Runnable(){

			@Override
			public void run()
			{
				deleteImages(album.id);
				deleteMusics(album.id);
				deleteMaps(album.id);
				AlbumInsertMapTask.deleteFromSD(album.id);
			}
			
		};
		
		handler.post(deleteRunnable);
		FileLog.addLog("deleteAlbum end");
	}

	/**
	 * Returns an empty list when the cursor is null or has no rows, and sends an analytics event
	 * first if a tracker is set. Otherwise one AlbumEx is built per row with null images and
	 * musics, and a second pass fills both lists for each album.
	 */
	public ArrayList<AlbumEx> queryAlbums(Context ctx)
	{
		FileLog.addLog("queryAlbums beg");
		ArrayList<AlbumEx> result = new ArrayList<AlbumEx>();
		String[] projection = new String[] { "_id","title","created_by","description","pass","facebook_id","date_created","date_modified","date_automatic" };
		Cursor c = contentResolver.query(DataBaseHelper.CONTENT_URI_ALBUM,projection,null,null,null);
		if(c == null)
		{
			if(easyTracker != null)
			{
				easyTracker.send(MapBuilder.createEvent("cat_error",getClass().getSimpleName(),"lab_cursor_null_1",null).build());
			}
		} else
		{
			if(c.getCount() < 1)
			{
				if(easyTracker != null)
				{
					easyTracker.send(MapBuilder.createEvent("cat_error",getClass().getSimpleName(),"lab_cursor_zero_1",null).build());
				}
				c.close();
			} else
			{
				c.moveToFirst();
				do
				{
					// getColumnIndexOrThrow throws IllegalArgumentException if the provider omits
					// a projected column.
					int idIndex = c.getColumnIndexOrThrow("_id");
					int titleIndex = c.getColumnIndexOrThrow("title");
					int ownerIndex = c.getColumnIndexOrThrow("created_by");
					int descriptionIndex = c.getColumnIndexOrThrow("description");
					int passwordIndex = c.getColumnIndexOrThrow("pass");
					int facebookIdIndex = c.getColumnIndexOrThrow("facebook_id");
					int dateCreatedIndex = c.getColumnIndexOrThrow("date_created");
					int dateModifiedIndex = c.getColumnIndexOrThrow("date_modified");
					int dateAutomaticIndex = c.getColumnIndexOrThrow("date_automatic");
					// The three dates are stored as epoch milliseconds and rebuilt here with new
					// Date(long).
					result.add(new AlbumEx(c.getInt(idIndex),c.getString(titleIndex),c.getString(ownerIndex),c.getString(descriptionIndex),c.getString(passwordIndex),c.getLong(facebookIdIndex),new Date(c.getLong(dateCreatedIndex)),new Date(c.getLong(dateModifiedIndex)),new Date(c.getLong(dateAutomaticIndex)),null,null));
				} while(c.moveToNext());

				for(AlbumEx album:result)
				{
					album.images = ImageEx.getImagesFromAlbum(ctx,album.id);
					album.musics = MusicEx.getMusicsFromAlbum(ctx,album.id);
				}
				c.close();
				FileLog.addLog("queryAlbums end");
			}
		}
		return result;
	}
	
	/**
	 * The height parameter shadows the field, which is why the comparison names
	 * AlbumManager.height. For example, 512 reads the album's blob from the map table and 1024
	 * reads from the SD card. The result is null when no map row exists, and BitmapFactory also
	 * gives null for undecodable bytes.
	 */
	public Bitmap queryMap(int albumId,int width,int height)
	{
		Bitmap result = null;
		// small maps are stored in the database, large ones on the SD card
		if(height < AlbumManager.height)
		{
			String[] projection = new String[] {"data"};
			
			Cursor c = contentResolver.query(DataBaseHelper.CONTENT_URI_MAP,projection,"id_album= ?",new String[] {"" + albumId},null);
	
			if(c.getCount() < 1)
			{
				if(easyTracker != null)
				{
					easyTracker.send(MapBuilder.createEvent("cat_error",getClass().getSimpleName(),"lab_cursor_zero_2",null).build());
				}
				c.close();
			} else
			{
				c.moveToFirst();
	
				int idData = c.getColumnIndexOrThrow("data");
				byte[] data = c.getBlob(idData);
				result = BitmapFactory.decodeByteArray(data,0,data.length);
				c.close();
			}
		} else
		{
			result = AlbumInsertMapTask.getFromSD(albumId);
		}

		return result;
	}

	/**
	 * The new id is parsed from the last segment of the Uri the provider returns, so a Uri ending
	 * in 42 gives 42. date_created and date_modified both take the current time.
	 */
	private int insertAlbumMeta(AlbumEx album)
	{
		FileLog.addLog("insertAlbumMeta beg");
		ContentValues cv = new ContentValues(8);

		cv.put("title",album.title);
		cv.put("created_by",album.owner);
		cv.put("description",album.description);
		cv.put("pass",album.getPassword());
		cv.put("facebook_id",album.facebookId);
		cv.put("date_created",new Date().getTime());
		cv.put("date_modified",new Date().getTime());
		cv.put("date_automatic",album.dateAutomatic.getTime());

		Uri uri = contentResolver.insert(DataBaseHelper.CONTENT_URI_ALBUM,cv);
		FileLog.addLog("insertAlbumMeta end");
		return Integer.parseInt(uri.getLastPathSegment());
	}
	
	/**
	 * One ContentValues is reused for every insert: id_album is set once and the other five keys
	 * are overwritten each pass. An empty list inserts nothing, and a null list throws
	 * NullPointerException in the for-each.
	 */
	private void insertMusics(int albumId,ArrayList<MusicEx> musics)
	{
		FileLog.addLog("insertMusics beg");
		ContentValues cv = new ContentValues(5);
		cv.put("id_album",albumId);

		for(MusicEx music:musics)
		{
			cv.put("media_id",music.id);
			cv.put("data",music.data);
			cv.put("name",music.display_name);
			cv.put("duration",music.duration);
			cv.put("size",music.size);
			contentResolver.insert(DataBaseHelper.CONTENT_URI_MUSICS,cv);
		}
		FileLog.addLog("insertMusics end");
	}
	
	/**
	 * Deletes every image row whose id_album matches; the music and map variants below do the same
	 * for their tables.
	 */
	private void deleteImages(int albumId)
	{
		FileLog.addLog("deleteImages beg");
		contentResolver.delete(DataBaseHelper.CONTENT_URI_IMAGES,"id_album= ?",new String[] {"" + albumId});
		FileLog.addLog("deleteImages end");
	}
	
	private void deleteMusics(int albumId)
	{
		FileLog.addLog("deleteMusics beg");
		contentResolver.delete(DataBaseHelper.CONTENT_URI_MUSICS,"id_album= ?",new String[] {"" + albumId});
		FileLog.addLog("deleteMusics end");
	}
	
	private void deleteMaps(int albumId)
	{
		FileLog.addLog("deleteMaps beg");
		contentResolver.delete(DataBaseHelper.CONTENT_URI_MAP,"id_album= ?",new String[] {"" + albumId});
		FileLog.addLog("deleteMaps end");
	}
}
