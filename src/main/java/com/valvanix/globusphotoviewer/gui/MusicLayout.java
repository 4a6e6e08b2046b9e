/*
 * A one-text row for a music track, built in code, with the file name on the first line and the
 * duration on the second. The text size follows the scale passed to setPosition.
 */
package com.valvanix.globusphotoviewer.gui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvanix.globusphotoviewer.data.MusicEx;

import java.util.concurrent.TimeUnit;

public class MusicLayout extends LinearLayout {
	
	private TextView textView;
	private static final float TEXT_SIZE = 8f;
	private float scale = 1f;
	
	public MusicLayout(Context context) {
		super(context);
		
		this.textView = new TextView(context);
		textView.setFocusable(false);
		textView.setPadding(2, 2, 2, 10);
		// The text starts at size 16; the first setPosition call with a scale other than 1
		// switches it to 8 times the scale.
		textView.setTextSize(16);
		
		this.addView(textView);
	}
	
	public void setPosition(int position, MusicEx music, float scale){
		
		if (this.scale != scale){
			// The unclamped scale is stored, and only the size uses the 0.2 floor: scale 0.1 gives
			// size 1.6.
			this.scale = scale;
			if (scale < 0.2f){
				scale = 0.2f;
			}
			textView.setTextSize(TEXT_SIZE*scale);
		}
		
		String data = music.data;
    	String[] split = data.split("/");
    	data = split[split.length-1];
    	
    	long dur = music.duration;
    	
    	String time;
		
    	if (dur > 60*60*(long)1000) {
    		
    		time = String.format("%d:%d:%d", 
    			    TimeUnit.MILLISECONDS.toSeconds(dur)/3600,
    			    TimeUnit.MILLISECONDS.toSeconds(dur)/60 % 60,
    			    TimeUnit.MILLISECONDS.toSeconds(dur) % 60
    			);
    		
    	} else {
    		// Seconds are not zero padded here: 125 s gives "2:5".
    		time = String.format("%d:%d", 
    			    TimeUnit.MILLISECONDS.toSeconds(dur)/60,
    			    TimeUnit.MILLISECONDS.toSeconds(dur) % 60
    			);
    	}
    	
    	textView.setText(data+"\n"+time);
		
	}
	
	

}
