/*
 * Turns the album's selected images into one database row each and stores them all with a single
 * bulkInsert on the images content URI. If a handler was supplied, it then posts an INSERT_IMAGES
 * message with STATE_DONE, so a listener learns both that the write finished and which album it
 * was for.
 */
package com.valvanix.globusphotoviewer.data.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import com.valvanix.globusphotoviewer.FileLog;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;
import com.valvanix.globusphotoviewer.db.DataBaseHelper;

import java.util.ArrayList;

public class AlbumInsertDataTask implements Runnable 
{
	/**
	 * Optional; when null the task writes rows but reports nothing.
	 */
	private Handler uiHandler = null;
	
	private AlbumEx album = null;
	private ContentResolver contentResolver;

	public AlbumInsertDataTask(ContentResolver contentResolver,
			Handler uiHandler, AlbumEx album) 
	{
		this.contentResolver = contentResolver;
		this.uiHandler = uiHandler;
		this.album = album;
	}

	@Override
	public void run() 
	{
		FileLog.addLog("AlbumInsertDataTask run beg");

		ArrayList<ContentValues> arrCv = new ArrayList<ContentValues>();
		// An album with no selected images produces an empty array, so bulkInsert is still called
		// but with zero rows.
		for (ImageEx image : album.images)
		{
			// only images in state 1 are stored
			if (image.state == ImageEx.SELECTED)
			{
				// The 7 is only an initial capacity hint; ten values are put and the map grows to
				// hold them.
				ContentValues cv = new ContentValues(7);
		        cv.put(DataBaseHelper.COLUMN_IMAGE_ID_ALBUM, album.id);
		        cv.put(DataBaseHelper.COLUMN_IMAGE_MEDIA_ID, image.id);
		        // Stored as milliseconds since the epoch, matching the INTEGER column type.
		        cv.put(DataBaseHelper.COLUMN_IMAGE_DATE_CREATED, image.date.getTime());
		        cv.put(DataBaseHelper.COLUMN_IMAGE_NAME, image.data);
		        cv.put(DataBaseHelper.COLUMN_IMAGE_ORIENTATION, image.orientation);
		        cv.put(DataBaseHelper.COLUMN_IMAGE_FB_ID, image.facebookId);
		        cv.put(DataBaseHelper.COLUMN_IMAGE_INDEX, image.index);
		        cv.put(DataBaseHelper.COLUMN_IMAGE_LATITUDE, image.latitude);
		        cv.put(DataBaseHelper.COLUMN_IMAGE_LONGITUDE, image.longitude);
		        cv.put(DataBaseHelper.COLUMN_IMAGE_DESCRIPTION, image.description);
		        
		        arrCv.add(cv);
			}
		}
		
		// Because the array is presized to the list length, toArray fills and returns this same
		// array.
		ContentValues[] rows = new ContentValues[arrCv.size()];
		rows = arrCv.toArray(rows);
		contentResolver.bulkInsert(DataBaseHelper.CONTENT_URI_IMAGES, rows);
		
		if (uiHandler != null)
		{							
			// arg2 is the album id; sent only after bulkInsert has returned.
			Message msg = uiHandler.obtainMessage(AlbumManager.INSERT_IMAGES, AlbumManager.STATE_DONE, album.id);
			uiHandler.sendMessage(msg);				
		}
		
		FileLog.addLog("AlbumInsertDataTask run end");	
	}
}
