/*
 * Builds a map picture for an album, but only when its selected image ids differ from the ones
 * already stored for it. In that case it keeps the full-size JPEG on external storage and puts a
 * small JPEG thumbnail into the map table. run posts INSERT_MAP STATE_START first. It then either
 * rebuilds the map (delete the old row, create, save, scale, compress, insert) or posts a PROGRESS
 * of 100/100, and ends with INSERT_MAP STATE_DONE. The static getFromSD and deleteFromSD use the
 * same directory and file name pattern as saveToSD, so a file written here can be read or removed
 * later by album id alone.
 */
package com.valvanix.globusphotoviewer.data.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.FileLog;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;
import com.valvanix.globusphotoviewer.data.manager.MapManager;
import com.valvanix.globusphotoviewer.db.DataBaseHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AlbumInsertMapTask implements Runnable 
{
	/**
	 * Subdirectory under the external storage root; the per-album file name fills in the id, for
	 * example album 42 becomes GPV_42.dat even though it holds JPEG data.
	 */
	private static final String strDir = "GPV";
	private static final String strFileFormat = "GPV_%d.dat";
	/**
	 * Paired with a fixed width of 512 in run, so each stored thumbnail is 512x256 whatever the
	 * map size.
	 */
	private static final int thumbheight = 256;
	
	private Handler uiHandler = null;
	
	private AlbumEx album = null;
	private int width;
	private int height;
	private float padding;
	private ContentResolver contentResolver;
	private Resources resources;
	private MapManager mapManager;

	/**
	 * Writes the bitmap as a quality-100 JPEG to GPV/GPV_<albumId>.dat. It does nothing when the
	 * storage root is not writable or the directory cannot be made, and an IOException is only
	 * printed, so the caller cannot tell whether a file was written.
	 */
	public void saveToSD(Bitmap bitmap, long albumId)
	{
		try 
		{
		    File root = Environment.getExternalStorageDirectory();
		    if (root.canWrite())
		    {
		        File dir = new File(root,strDir);
		        // Creates the directory on the first save and reuses it afterwards.
		        if (dir.exists() || dir.mkdirs())
		        {
		        	File file = new File(dir, String.format(strFileFormat, albumId));
			        FileOutputStream out =new FileOutputStream(file);
			        BufferedOutputStream bos = new BufferedOutputStream(out);
			    
			        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			        bos.close();
		        }
		    }		    
		} 
		catch (IOException e) 
		{
		    e.printStackTrace();
		}
	}
	
	/**
	 * Silently does nothing when storage is not writable or the directory is absent; the result of
	 * delete is not checked.
	 */
	public static void deleteFromSD(long albumId)
	{
		File root = Environment.getExternalStorageDirectory();
		if (root.canWrite())
		{
			File dir = new File(root, strDir);
			if (dir.exists())
			{
				File file = new File(dir, String.format(strFileFormat, albumId));
				file.delete();
			}
		}
	}
	
	/**
	 * Returns null when storage is not readable, when the directory is missing, when decodeFile
	 * cannot decode the file, or when decoding runs out of memory.
	 */
	public static Bitmap getFromSD(int albumId)
	{
		Bitmap bitmap = null;
		File root = Environment.getExternalStorageDirectory();
		if (root.canRead())
		{
			File dir = new File(root, strDir);
			if (dir.exists())
			{
				File file = new File(dir, String.format(strFileFormat, albumId));
				try
				{
					bitmap = BitmapFactory.decodeFile(file.getPath());
				}	
				catch(java.lang.OutOfMemoryError ex)
				{}			
			}
		}
		return bitmap;
	}
	
	public AlbumInsertMapTask(Resources resources, ContentResolver contentResolver,
			Handler uiHandler, AlbumEx album, int width, int height, 
			float padding, EasyTracker easyTracker) 
	{
		this.resources = resources;
		this.contentResolver = contentResolver;
		this.uiHandler = uiHandler;
		this.album = album;
		this.width = width;
		this.height = height;
		this.padding = padding;
		// The map renderer gets the same resolver and handler that this task uses.
		mapManager = new MapManager(contentResolver, uiHandler, easyTracker);
	}
	
	/**
	 * Treats the selected image ids and the values ImageEx.getImageIndexesFromAlbum returns as
	 * unordered lists. For example, selected {5, 3} against stored {3, 5} sorts both to [3, 5] and
	 * gives true, while stored {3} differs in length and gives false.
	 */
	public boolean compareAlbumWithDb(ContentResolver contentResolver, AlbumEx album)
	{
		int[] imgsDb = ImageEx.getImageIndexesFromAlbum(contentResolver, album.id);
		
		// First pass only counts, so the array below is sized exactly to the selected images.
		int index = 0;
		for (int i = 0; i < album.images.size(); ++i)
		{
			if (album.images.get(i).state == ImageEx.SELECTED)
				++index;
		}
		int[] imgs = new int[index];
		index = 0;
		for (int i = 0; i < album.images.size(); ++i)
		{
			if (album.images.get(i).state == ImageEx.SELECTED)
				imgs[index++] = album.images.get(i).id;
		}		
		
		boolean result = true;
		
		if (imgs.length != imgsDb.length)
			result = false;
		else
		{
			// Sorting makes the comparison ignore order while still counting duplicates.
			Arrays.sort(imgsDb);
			Arrays.sort(imgs);
			result = Arrays.equals(imgsDb, imgs);
		}
		return result;		
	}

	@Override
	public void run() 
	{
		FileLog.addLog("AlbumInsertMapTask run beg");

		if (uiHandler != null)
		{							
			// STATE_START marks the start and STATE_DONE the end of this task; arg2 carries the
			// album id.
			Message msg = uiHandler.obtainMessage(AlbumManager.INSERT_MAP, AlbumManager.STATE_START, album.id);
			uiHandler.sendMessage(msg);				
		}
		
		if (!compareAlbumWithDb(contentResolver, album))
		{
			FileLog.addLog("compareAlbumWithDb beg");
			
			// Removes any earlier map row for this album, so the insert below does not leave an
			// old thumbnail beside the new one.
			contentResolver.delete(DataBaseHelper.CONTENT_URI_MAP, 
					DataBaseHelper.COLUMN_MAP_ID_ALBUM + "= ?", new String[] { "" + album.id });
			
			Bitmap bitmap = mapManager.createMap(resources, album, width, height, padding, null);
			
			// Must happen before recycle below, which makes the bitmap unusable.
			saveToSD(bitmap, album.id);
			
			// The thumbnail is scaled to a fixed 512x256, so its shape only matches the map when
			// width is twice height.
			Bitmap bitmapTmb = Bitmap.createScaledBitmap(bitmap, 512, thumbheight, true);
			
			ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
			bitmapTmb.compress(Bitmap.CompressFormat.JPEG, 80, stream2);
			byte[] byteArrayTmb = stream2.toByteArray();
			
			// Both bitmaps are recycled only after their bytes have been written out.
			bitmap.recycle();
			bitmapTmb.recycle();

			ContentValues cv = new ContentValues(5);
	        cv.put(DataBaseHelper.COLUMN_MAP_ID_ALBUM, album.id);
	        // The width and height stored are those of the full map, not of the 512x256 thumbnail
	        // in the data column.
	        cv.put(DataBaseHelper.COLUMN_MAP_TYPE, 0);
	        cv.put(DataBaseHelper.COLUMN_MAP_WIDTH, width);
	        cv.put(DataBaseHelper.COLUMN_MAP_HEIGHT, height);
	        cv.put(DataBaseHelper.COLUMN_MAP_DATA, byteArrayTmb);
	        
	        contentResolver.insert(DataBaseHelper.CONTENT_URI_MAP, cv);
	        
			FileLog.addLog("compareAlbumWithDb end");	
		}			
		else if (uiHandler != null)
		{
			// On the unchanged path the listener still receives a full 100/100 progress, because
			// nothing had to be rebuilt.
			Message msg = uiHandler.obtainMessage(AlbumManager.PROGRESS, 100, 100);
			uiHandler.sendMessage(msg);		
		}
		
		if (uiHandler != null)
		{							
			// Sent on both paths, so every STATE_START is followed by a STATE_DONE for the same
			// album id.
			Message msg = uiHandler.obtainMessage(AlbumManager.INSERT_MAP, AlbumManager.STATE_DONE, album.id);
			uiHandler.sendMessage(msg);				
		}
		
		FileLog.addLog("AlbumInsertMapTask run end");	
	}
}
