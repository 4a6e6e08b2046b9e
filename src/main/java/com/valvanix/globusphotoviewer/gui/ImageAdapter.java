/*
 * Binds ImageEx items to either a ListView or a GridView in reverse order, so the last item in the
 * list comes first. It keeps the full list in all and the shown list in images. The shown list is
 * either the same object as all or a filtered copy of the selected items that setState builds.
 * Count, item, id and view lookups all go through images, while getData returns all. List rows are
 * filled by ListInflater. Grid cells are ImageViews made here with a micro thumbnail, rotated by
 * orientation and marked with a check icon when selected.
 */
package com.valvanix.globusphotoviewer.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvanix.globusphotoviewer.R;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.interfaces.Scalable;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter implements Scalable<ImageEx> {
	
	public static final int MODE_LIST = 1;
	public static final int MODE_GRID = 2;
	
	/**
	 * These filter states are accepted by the constructor and by setState.
	 */
	public static final int ALL = 0;
	public static final int SELECTED = 1;	
	
	private Context context;
	private float scale = 1f;
	private ArrayList<ImageEx> images;
	private ArrayList<ImageEx> all;	
	private ArrayList<ImageEx> selected;
	
	ListInflater listInflater = new ListInflater();
	
	public ImageAdapter(Context c, ArrayList<ImageEx> images, int state) {
		context = c;
		this.all = images;
		if(state == ALL){
			this.images = this.all;
		} else{
			// Any state other than ALL goes to setState, which filters only for SELECTED and shows
			// everything otherwise.
			setState(state);
		}
	
	}
	
	@Override
	public int getCount() {
		return images.size();
	}
	
	@Override
	public Object getItem(int position) {
		return images.get(getReversePosition(position));
	}
	
	@Override
	public long getItemId(int position) {       
		// The id is the index in the shown list, not in the full list.
		return getReversePosition(position);
	}
	
    private int getReversePosition(int position){
    	// With 5 shown images, position 0 maps to index 4 and position 4 maps to index 0.
    	return images.size()-position-1;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	   	   View v = null;
	   	   ImageView imageView;
	   	   
	   		// Which view is built depends on the parent type; for a parent that is neither a
	   		// ListView nor a GridView, null is returned.
	   		if(parent instanceof ListView){
	   			v = convertView;
			
	   			if (convertView == null) {
	   					v = ListInflater.inflate(context, R.layout.imagelistinflater);
		    	}
		    	listInflater.setPositionImagesList(images.get(getReversePosition(position)), scale, v, context);
	   		} else if (parent instanceof GridView){
	   			
		       	if (convertView == null) {
		   	    	   imageView = new ImageView(context);
		   	    	   // The cell size is fixed when the cell is created, so a recycled cell keeps
		   	    	   // the size from the scale at that time; at scale 0.5 a new cell is 75 by 75
		   	    	   // pixels.
		   	    	   imageView.setLayoutParams(new AbsListView.LayoutParams((int)(150f*scale), (int)(150f*scale)));
		   	    	   imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		   	    	   imageView.setPadding(5, 5, 5, 5);
		   	       } else {
		   	    	   imageView = (ImageView) convertView;
		   	       }
		       	
		       	imageView.setImageBitmap(getImageForImageView(images.get(getReversePosition(position))));

		       	v = imageView;
	   		}
	   		
		return v;
	}
	
    private Bitmap createOverlayBmp(Bitmap background, Bitmap foreground){
    	
    	// The result has the background's size and pixel config, and the background is drawn
    	// unpainted at the origin.
    	Bitmap newBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
    	Canvas canvas = new Canvas(newBitmap);
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	canvas.drawBitmap(background, 0, 0, null);
    	// The foreground sits in the bottom right corner, 3 pixels in from each edge: a 96 by 96
    	// background with a 24 by 24 icon puts the icon at (69, 69).
    	canvas.drawBitmap(foreground, background.getWidth()-foreground.getWidth()-3, 
    									background.getHeight()-foreground.getHeight()-3, paint);
    	
    	return newBitmap;
    }
	
	private Bitmap getImageForImageView(ImageEx image){
		
		Bitmap bmp = null;
		
		// A null image gets a blank 32 by 32 bitmap and no overlay.
		if (image==null){
			bmp =
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888); 
		} else {
			if (image.orientation != 0){
				// Any exception here leaves bmp null, so the overlay is skipped and the cell's
				// image is cleared.
				try{
					Bitmap srcBMP = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), image.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	    			if (srcBMP==null){
	    				srcBMP =
	    				Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888); 
	    			}
		    		Matrix m = new Matrix();
		    		m.reset();
		    		m.setRotate(image.orientation);
		    		
		    		bmp = Bitmap.createBitmap(srcBMP, 0, 0, srcBMP.getWidth(), srcBMP.getHeight(), m, false);
		    		
		    		srcBMP.recycle();
	    		}catch (Exception e) {}
			} else {
	    			try{
	    			bmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), image.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	    			if (bmp==null){
	    				bmp =
	    				Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888); 
	    			}
	    			}catch (Exception e) {}
	    			  }
	   	    	   
	   	    	   // Selected items get the check icon drawn over the thumbnail, when there is one.
	   	    	   if (image.state == ImageEx.SELECTED && bmp != null){
	   	    		Bitmap overlayIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_check);
	   	    		bmp = createOverlayBmp(bmp, overlayIcon);
	   	    	   }
		}
		return bmp;
	}
	

	@Override
	public ArrayList<ImageEx> getData(){
		// This is the full list even while the adapter shows only the selected items.
		return this.all;
	}
	
	@Override
	public void setScale(float scale){
	
	this.scale = scale;
	
	}
	
	
	public void setState(int state){
		
		if (state == SELECTED){
		
			// The filtered list is a snapshot, so items selected or deselected later are not
			// reflected until setState runs again.
			selected = new ArrayList<ImageEx>();
		
			for(ImageEx item: all){
				if (item.state == ImageEx.SELECTED){
					selected.add(item);
				}
			}
		
			this.images = selected;
		} else {
			this.images = all;
		}
	}
}
