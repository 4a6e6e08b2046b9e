/*
 * Supplies bitmaps for a set of albums: map images queried from AlbumManager and resized to the
 * requested size, and title labels drawn through a TextView. It also converts between map
 * coordinates and the album's selected images. Lookups go through getAlbum, and an unknown id
 * gives null in getImage and getText. getSelectedImage and getImageUV lay out rects with
 * MapManager on the same 2048 by 1024 grid with margin 0.02, and both pair the i-th rect with the
 * i-th image whose state is SELECTED, so they agree on which rect belongs to which image.
 */
package com.valvanix.globusphotoviewer.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.valvanix.globusphotoviewer.R;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;
import com.valvanix.globusphotoviewer.data.manager.MapManager;
import com.valvanix.globusphotoviewer.interfaces.ImageProvider;

import java.util.ArrayList;

public class MapEx implements ImageProvider {

	public static final int NORMAL_DISTRIBUTION = 0;
	
	private Context context;
	private Handler handler;
	private ArrayList<AlbumEx> albums;
	private EasyTracker easyTracker;
	
	public MapEx(Context context, Handler handler, ArrayList<AlbumEx> album, EasyTracker easyTracker) {
		this.context = context;
		this.albums = album;
		this.handler = handler;
		this.easyTracker = easyTracker;
	}
	
	public MapEx(Context context, Handler handler, AlbumEx album, EasyTracker easyTracker) {
		this.context = context;
		this.albums = new ArrayList<AlbumEx>();
		this.handler = handler;
		this.easyTracker = easyTracker;
		albums.add(album);
	}
	
	/**
	 * Linear scan that returns the first album with a matching id, or null.
	 */
	public AlbumEx getAlbum(int id) {
		
		AlbumEx result = null;
		
		for(AlbumEx item : albums){
			if (item.id == id){
				result = item;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public Bitmap getImage(int id, int width, int height) {
		
		AlbumEx album = this.getAlbum(id); 
		
		Bitmap result = null;
		
		if (album == null) {
			result = null;
		}else{
			// The handler gets GET_MAP with STATE_START as arg1 and the album id as arg2 before
			// the query, and STATE_DONE after it; the done message is sent even when the result is
			// null.
			if (this.handler != null){
				Message msg = handler.obtainMessage(AlbumManager.GET_MAP, AlbumManager.STATE_START, album.id);
				handler.sendMessage(msg);
			}
			
			AlbumManager manager = new AlbumManager(context, handler, easyTracker);
			result = manager.queryMap(id, width, height);
			
			if (result != null){
				// Rescales only on a size mismatch, filtering only when enlarging in at least one
				// dimension: 1024x512 to 2048x1024 is filtered, 4096x2048 to 2048x1024 is not.
				if (result.getWidth() != width || result.getHeight() != height) {
					
					boolean filter = false;
					
					if (result.getWidth() < width || result.getHeight() < height) {
						filter = true;
					}
					
					Bitmap bmp = null;
					try{
						bmp = Bitmap.createScaledBitmap(result, width, height, filter);
					}catch (OutOfMemoryError e){
						if (this.easyTracker != null){
							easyTracker.send(MapBuilder.createEvent("cat_error",
								    getClass().getSimpleName(), "lab_bitmap_out_of_memory_1", null).build());
						}
						bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher, null);
					}

					// The queried bitmap is recycled on both paths, since only bmp is returned.
					result.recycle();
					result = bmp;
				}
			}else{
				if (this.easyTracker != null){
					easyTracker.send(MapBuilder.createEvent("cat_error",
						    getClass().getSimpleName(), "lab_bitmap_null_1", null).build());
				}
			}
			
			if (this.handler != null){
				Message msg = handler.obtainMessage(AlbumManager.GET_MAP, AlbumManager.STATE_DONE, album.id);
				handler.sendMessage(msg);
			}
		}
		
		return result;
	}

	public Bitmap getText(int id, int width, int height, int gravity) {
		
		AlbumEx album = this.getAlbum(id); 
		Bitmap result = null;
		
		if (album != null){
			// The title is trimmed and drawn in 26 px bold, with the caller's gravity ORed with
			// vertical centring; measuring with EXACTLY makes the view exactly width by height.
			TextView tw = new TextView(this.context);
			tw.layout(0, 0, width, height);
			tw.setGravity(gravity | Gravity.CENTER_VERTICAL);
			tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
			tw.setText(album.title.trim());
			tw.setTypeface(null, Typeface.BOLD);

			int wms = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
			int hms = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
			tw.measure(wms, hms);
			tw.layout(0, 0, tw.getMeasuredWidth(), tw.getMeasuredHeight());

			tw.setDrawingCacheEnabled(true);
			tw.buildDrawingCache();

			// The bitmap is taken while the drawing cache is still enabled, before disabling
			// releases the view's cache.
			result = Bitmap.createBitmap(tw.getDrawingCache());
			tw.setDrawingCacheEnabled(false);
		}
		
		return result;
	}
	
	@Override
	public int[] getIds() {
		
		int[] result = new int[albums.size()];
		
		// Ids come out in list order; TextEx hands out these same ids.
		for(int i = 0 ; i < albums.size(); i++){
			result[i] = albums.get(i).id;
		}
		
		return result;
	}

	
	public boolean isAsync() {
		return true;
	}

	
	public ImageEx getSelectedImage(int albumID, float u, float v, int c[][]) {
		
    	float coefWidthHeight = 2;
		final int W = 512*4;
		final int H = (int)(W/coefWidthHeight);
		
    	MapManager mm = new MapManager(null, null, null);
    	AlbumEx album = this.getAlbum(albumID);
		// c is passed straight to getRects; albumID must name a held album, because album.images
		// is read below.
		ArrayList<Rect> rects = mm.getRects(this.getAlbum(albumID), W, H, 0.02f, c);
		
		// index of the rect under the map point
		if (u < 0) u+=1;
		// A negative u is shifted by one turn; u times 2H equals u times W, so both axes use the
		// same pixel grid, and u=0.25, v=0.5 gives (512, 512).
		int x = (int)(coefWidthHeight*u*H);
		int y = (int)(v*H);
		int ndx = -1;
		for(int i = 0 ; i < rects.size(); i++){
			Rect r = rects.get(i);
			// A null rect met before a match ends the search with null.
			if (r == null) return null;
			
			if (r.contains(x, y)) {
				ndx = i;
				break;
			}
		}
		
		// map the rect index to the image among those with state 1
		int rectIndex = 0;
		ImageEx result = null;
		for(int j = 0; j < album.images.size(); j++) {
			ImageEx image = album.images.get(j);
			if (image.state == ImageEx.SELECTED) {
				// If no rect matched, ndx stays -1 and never equals rectIndex, so the result is
				// null.
				if (ndx == rectIndex) {
					result = image;
					break;
				}
				rectIndex++;
			}
		}
		
		return result;
	}

	public PointF getImageUV(int albumID, long imageID) {
		
    	float coefWidthHeight = 2;
		final int W = 512*4;
		final int H = (int)(W/coefWidthHeight);
		
    	MapManager mm = new MapManager(null, null, null);
    	AlbumEx album = this.getAlbum(albumID);
		ArrayList<Rect> rects = mm.getRects(this.getAlbum(albumID), W, H, 0.02f, null);
		
		// rects are laid out only for images with state 1
		int rectIndex = 0;
		for(int i = 0; i < album.images.size(); i++) {
			ImageEx image = album.images.get(i);
			if (image.state == ImageEx.SELECTED) {
				if (image.id == imageID) {
					Rect r = rects.get(rectIndex);
					// The centre is normalised by W and H, so a rect centred at (1024, 256) gives
					// (0.5, 0.25); an imageID not among the SELECTED images falls through to null.
					return new PointF(r.exactCenterX()/W, r.exactCenterY()/H);
				}
				rectIndex++;
			}
		}
		
		return null;
	}
}
