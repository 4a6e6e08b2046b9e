/*
 * Map overlay of photo pushpins whose items sit in a private list. GoogleMapGeneratePushpinsTask
 * fills that list through addOverlay, giving each item an index into the image list as its title
 * and a file name as its snippet. Tapping a pin decodes that image from MediaStore and shows it in
 * a dialog. Tapping bare map passes the GeoPoint to the activity. draw and both onTap methods
 * share zoomInProgress, so the first tap after a zoom change is swallowed instead of acted on.
 */
package com.valvanix.globusphotoviewer.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.valvanix.globusphotoviewer.ActivityGoogleMapsPicker;
import com.valvanix.globusphotoviewer.R;
import com.valvanix.globusphotoviewer.data.ImageEx;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    /**
     * createItem and size read this list, and addOverlay calls populate after each add so
     * ItemizedOverlay rebuilds its item cache.
     */
    private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
    /**
     * draw sets this on a zoom change, and the next item or map tap clears it instead of acting.
     */
    private boolean zoomInProgress = false;
    /**
     * Starting at -1 makes the first draw count as a zoom change, so the very first tap is
     * consumed.
     */
    private int oldZoom = -1;
    private ActivityGoogleMapsPicker mActivity;
    /**
     * loadImage indexes this list with the number parsed from an item title. It stays null until
     * setImages is called.
     */
    private ArrayList<ImageEx> images;
    @Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		int zoomLevel = mapView.getZoomLevel();
		
		if (zoomLevel!=oldZoom) { 
		    oldZoom = zoomLevel; 
		    zoomInProgress = true; 
		}
		super.draw(canvas, mapView, shadow);
	}
	
	
	/**
	 * Both onTap paths dereference mActivity, which only this constructor sets.
	 */
	public CustomItemizedOverlay(Drawable defaultMarker, ActivityGoogleMapsPicker activity) {
	  this(defaultMarker);
	  mActivity = activity;
	}
	
	
	public void setImages(ArrayList<ImageEx> images){
		this.images = images;
	}
    /**
     * boundCenterBottom anchors the marker's bottom-center point on the item's GeoPoint.
     */
    public CustomItemizedOverlay(Drawable defaultMarker) {
      super(boundCenterBottom(defaultMarker));
    }
      
	@Override
	protected OverlayItem createItem(int i) {
	  return(mapOverlays.get(i));
	}
	  
	@Override
	public int size() {
	  return(mapOverlays.size());
	}

	/**
	 * Always returns true, so the tap is consumed even when it only clears zoomInProgress.
	 */
	@Override
	protected boolean onTap(int i) {
		OverlayItem item = mapOverlays.get(i);
	    if (item != null) {
	    	if(!zoomInProgress) { 
		    	int id = -1;
		    	try {
		    		// A title of "5" gives id 5, and loadImage then uses images.get(5). A
		    		// non-numeric title leaves id at -1, which produces the launcher icon.
		    		id = Integer.valueOf(item.getTitle());
		    	} catch (Exception e) {}
		    	showDialogForPhoto(item.getSnippet(), id, mActivity.getBaseContext());
	    	} else { 
	    		zoomInProgress = false; 
	    	} 
	    }
	    return true;
	}
	
	/**
	 * super.onTap returns false when no item was hit, and only then is the point handed to the
	 * activity. Returning true keeps the map from handling the tap further.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) { 
		if (!super.onTap(p, mapView)) {
			if(!zoomInProgress) 
				mActivity.setSourcePoint(p); 
			else 
				zoomInProgress=false;
		}
		return true;
	}

	public void addOverlay(OverlayItem overlay) {
	  mapOverlays.add(overlay);
	  populate();
	}
	
	/**
	 * The dialog title is the item's snippet. The layout is inflated with the activity's
	 * DMP_LL_layout as parent, and Back only cancels the dialog.
	 */
	private void showDialogForPhoto(String filepath, int id, Context context) {
        AlertDialog.Builder builder;
        AlertDialog alert;
        builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(true); 
        builder.setTitle(filepath);
         
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialogmapphoto,
          (ViewGroup) mActivity.findViewById(R.id.DMP_LL_layout));
        
        ImageView iv = (ImageView) layout.findViewById(R.id.DMP_IV_image);
        
        iv.setImageBitmap(loadImage(id, context, images));
        iv.invalidate();
        
        builder.setView(layout);
        builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
            }
        });
        alert = builder.create();
        alert.show();
        
    }
	
	/**
	 * inSampleSize 4 decodes at a quarter of each side, so a 4000x3000 photo becomes 1000x750. Any
	 * decode or stream exception falls back to the launcher icon at the same sampling.
	 */
	public Bitmap loadImage(int id, Context context, ArrayList<ImageEx> images) {

		Bitmap bmps;
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inSampleSize = 4;
		
		if (id < 0) {
			bmps = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_launcher, bmpOptions);
		} else {
			// The content URI is the external images URI with the image's MediaStore id appended
			// as a path segment.
			Uri uri = Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + images.get(id).id);
			InputStream in;
	    	try {
	    	    in = context.getContentResolver().openInputStream(uri);
	    	    Bitmap bmp = BitmapFactory.decodeStream(in, null, bmpOptions);
	    	    in.close();
	    	    Matrix matrix = new Matrix();
	            matrix.reset();
	            // The rotation comes from the stored orientation in degrees. With 90, a 1000x750
	            // decode becomes a 750x1000 bitmap, filtered because the last argument is true.
	            matrix.postRotate(images.get(id).orientation);
	    	    bmps = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	    	} catch (FileNotFoundException ex) {
	    		bmps = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_launcher, bmpOptions);
	    	} catch (Exception ex) {
	    		bmps = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_launcher, bmpOptions);
	    	}
		}

		return bmps;
	}
}
