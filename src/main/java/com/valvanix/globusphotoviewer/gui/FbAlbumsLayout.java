/*
 * A row view built in code that puts an album's bitmap and its name side by side. setPosition
 * resizes the image only when the scale differs from the last one it saw, then shows the album's
 * bitmap and name.
 */
package com.valvanix.globusphotoviewer.gui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvanix.globusphotoviewer.net.InternFacebookAlbum;

public class FbAlbumsLayout extends LinearLayout {
	
	private int width = 100;
	private int height = 100;	

	private ImageView imageView;
	private TextView textView;
	
	private float scale = 1f;
	
	public FbAlbumsLayout(Context context, float scale) {
		super(context);

		this.imageView = new ImageView(context);
		imageView.setPadding(2, 2, 2, 2);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(height, width));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		this.textView = new TextView(context);
		textView.setFocusable(false);
		
		this.addView(imageView);
		this.addView(textView);		
	}
	
    public void setPosition(InternFacebookAlbum album, float scale){
    	
    	// The stored scale starts at 1f whatever the constructor was given. For example, scale 1.5
    	// makes the image 150 by 150 pixels.
    	if (scale != this.scale){
    		this.scale = scale;
    		imageView.setLayoutParams(new LinearLayout.LayoutParams((int)(height*scale), (int)(width*scale)));
    	}
    	
    	imageView.setImageBitmap(album.bmp);
    	textView.setText(album.name);
    }

}
