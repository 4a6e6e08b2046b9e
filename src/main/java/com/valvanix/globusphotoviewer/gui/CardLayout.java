/*
 * A card row for one local image: a thumbnail beside a text line that shows the file name and the
 * orientation. The constructor builds the image view and the name view and adds them to the
 * layout. Each call to setPosition fills these views from an ImageEx. It resizes the image only
 * when the scale changes, picks the thumbnail size from the scaled height, and rotates the
 * thumbnail when the orientation is nonzero.
 */
package com.valvanix.globusphotoviewer.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvanix.globusphotoviewer.data.ImageEx;

public class CardLayout extends LinearLayout {
	
	private int width = 100;
	private int height = 100;
	private Context context;
	
	private ImageView imageView;
	private TextView textView;
	private TextView dateView;
	
	private float scale = 1f;
	
	public CardLayout(Context context, float scale) {
		super(context);
		this.context = context;
		
		this.imageView = new ImageView(context);
		imageView.setPadding(2, 2, 2, 2);
		// The image view starts at 100 by 100 pixels, the size for scale 1.
		imageView.setLayoutParams(new LinearLayout.LayoutParams(height, width));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		
		this.textView = new TextView(context);
		textView.setFocusable(false);
	
		this.dateView = new TextView(context);	
		
		this.addView(imageView);
		this.addView(textView);		
	}
	
    public void setPosition(ImageEx image, float scale){
    	int kind;
    	
    	// The field starts at 1f and does not keep the constructor's scale, so the first call with
    	// any other scale resizes the view, while later calls at the same zoom skip the relayout.
    	if (scale != this.scale){
    		this.scale = scale;
    		imageView.setLayoutParams(new LinearLayout.LayoutParams((int)(height*scale), (int)(width*scale)));
    	}
    	
    	// For example, scale 1 gives 100 > 96, so MINI_KIND is used; scale 0.9 gives 90, so
    	// MICRO_KIND is used.
    	if(height*scale > 96) {
			kind = MediaStore.Images.Thumbnails.MINI_KIND;
		} else {
			kind = MediaStore.Images.Thumbnails.MICRO_KIND;
			}
    	
    	if (image.state == ImageEx.SELECTED){
    		textView.setTextColor(Color.RED);
    	} else {
    		  textView.setTextColor(Color.GRAY);
    		}
    	
    	// The state value itself is passed as the colour int.
    	textView.setBackgroundColor(image.state);
    	
    	Bitmap bmp;
    	
    	// Any nonzero orientation is turned by its value in degrees.
    	if (image.orientation != 0){
    		bmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), image.id, kind, null);
    		if (bmp==null){
    			// When the store returns no thumbnail, a blank 32 by 32 bitmap is rotated instead.
    			bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888); 
    		}
    		
    		Matrix m = new Matrix();
    		m.reset();
    		m.setRotate(image.orientation);
    		
    		Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
    		// Only the rotated copy is shown, so the source can be recycled once it has been
    		// copied.
    		bmp.recycle();
    		
    		imageView.setImageBitmap(rotated);
    		} else {
    			bmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), image.id, kind, null);
    			
    			imageView.setImageBitmap(bmp);
    			  }
    	
    	
    	String data = image.data;
    	// Only the part after the last slash is kept: "/sdcard/DCIM/a.jpg" gives "a.jpg", and a
    	// value with no slash stays whole.
    	String[] split = data.split("/");
    	data = split[split.length-1];
    	
    	textView.setText(data+" "+image.orientation);
    	dateView.setText(image.date.toGMTString());
    	
    }
    

}
