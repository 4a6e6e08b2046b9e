/*
 * Helpers that inflate row layouts and fill them for three kinds of row: local images, Facebook
 * albums and music tracks. The adapters call the static inflate when they have no recycled view,
 * then call the matching setPosition method on every bind. Each setPosition method looks up its
 * child views by id inside the row it is given, so the row must come from the layout that defines
 * those ids. Icon sizes are derived on each call from a base of 100 pixels times the scale.
 */
package com.valvanix.globusphotoviewer.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvanix.globusphotoviewer.R;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.net.InternFacebookAlbum;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

class ListInflater {
	
	/**
	 * These are the base icon sizes in pixels at scale 1; album rows add 20 to each side.
	 */
	private int width = 100;
	private int height = 100;	
	
	public static View inflate(Context c, int fileName){
		
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   	
		// With a null parent, the layout params of the inflated root are not applied.
		return inflater.inflate(fileName, null);
	}
	
	public void setPositionImagesList(ImageEx image, float scale, View v, Context context){
		
    	ImageView imageView = (ImageView) v.findViewById(R.id.IV_ILI_imageIcon);
    	imageView.setPadding(2, 2, 2, 2);
    	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

    	TextView textName = (TextView) v.findViewById(R.id.TV_ILI_name);
    	TextView textDate = (TextView) v.findViewById(R.id.TV_ILI_date);
    	
    	// The size is reset on every bind, unlike the layout classes, which resize only when the
    	// scale changes.
    	imageView.setLayoutParams(new LinearLayout.LayoutParams((int)(height*scale), (int)(width*scale)));
    	int kind;
    	
    	// Scales above 0.96 request MINI_KIND thumbnails; scales at or below it request
    	// MICRO_KIND.
    	if(height*scale > 96) {
			kind = MediaStore.Images.Thumbnails.MINI_KIND;
		} else {
			kind = MediaStore.Images.Thumbnails.MICRO_KIND;
			}
    	
    	if (image.state == ImageEx.SELECTED){
			textName.setTextColor(Color.RED);
		} else {
			  textName.setTextColor(Color.GRAY);
			}	
    	
    	if(image.orientation != 0){
    		// Any exception leaves the image view holding whatever bitmap it had before, which for
    		// a recycled row is the previous image.
    		try{
    		Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), image.id, kind, null);
    		if (bmp==null){
    			bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888); 
    		}
    		Matrix m = new Matrix();
    		m.reset();
    		m.setRotate(image.orientation);

    		Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
    		bmp.recycle();

    		imageView.setImageBitmap(rotated);
    		} catch (Exception e){}
    		} else {
    			try{
    			Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), image.id, kind, null);
    			if (bmp==null){
    				bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888); 
    			}
    			imageView.setImageBitmap(bmp);
    			} catch (Exception e){}

    			}
    	
    	String data = image.data;
    	String[] split = data.split("/");
    	data = split[split.length-1];
    	
    	textName.setText(data);
    	textDate.setText(image.date.toGMTString());
		
	}
	
	public void setPositionFbAlbumsList(InternFacebookAlbum album, float scale, View v){
		
		ImageView imageView = (ImageView) v.findViewById(R.id.IV_FALI_imageIcon);
		imageView.setPadding(2, 2, 2, 2);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		TextView textName = (TextView) v.findViewById(R.id.TV_FALI_name);
		TextView textDate = (TextView) v.findViewById(R.id.TV_FALI_date);
		TextView textNrOf = (TextView) v.findViewById(R.id.TV_FALI_nrofphotos);
		
		// Album icons are 20 pixels larger per side: 120 by 120 at scale 1.
		imageView.setLayoutParams(new LinearLayout.LayoutParams((int)((height+20)*scale), (int)((width+20)*scale)));

		imageView.setImageBitmap(album.bmp);
		
		String data = album.date;
		// A value of the form date "T" time "+" offset drops the offset and becomes "date, time";
		// a value without "+" keeps its whole text with "T" replaced.
		String[] split = data.split("\\+");
		data = split[0].replace("T", ", ");
		
		textName.setText(album.name);
		textDate.setText(data);
		textNrOf.setText("Photos: "+album.count);
	}
	
	public void setPositionMusicsList(MusicEx music, float scale, View v, Context context){
		
		ImageView imageView = (ImageView) v.findViewById(R.id.IV_MLI_imageIcon);
		imageView.setPadding(2, 2, 2, 2);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		TextView textName = (TextView) v.findViewById(R.id.TV_MLI_name);
		TextView textDuration = (TextView) v.findViewById(R.id.TV_MLI_duration);
		
		imageView.setLayoutParams(new LinearLayout.LayoutParams((int)(height*scale), (int)(width*scale)));
		
		if (music.state == MusicEx.SELECTED){
			textName.setTextColor(Color.RED);
		} else {
			  textName.setTextColor(Color.GRAY);
			}
		
		// The artwork is read from the media provider's album art path for this track id.
		Uri sArtworkUri = Uri.parse("content://media/external/audio/media/"+music.id+"/albumart");

		ParcelFileDescriptor pfd = null;
				
		// When there is no artwork, the error is logged, pfd stays null and the launcher icon is
		// shown.
		try {
			pfd = context.getContentResolver().openFileDescriptor(sArtworkUri, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalStateException e){
			e.printStackTrace();
		}

		Bitmap bitmap = null;

		if (pfd != null) {
			FileDescriptor fd = pfd.getFileDescriptor();
			try {
				if (fd!=null){
					bitmap = BitmapFactory.decodeFileDescriptor(fd);
					} else {
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, null);
					}
			} catch (OutOfMemoryError error) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, null);
				}
			try {
				// The descriptor is closed after decoding whichever branch ran.
				pfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap != null) {imageView.setImageBitmap(bitmap);}
				} else {
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, null);
					if (bitmap != null) {imageView.setImageBitmap(bitmap);}

					}   	
		
    	String data = music.data;
    	String[] split = data.split("/");
    	data = split[split.length-1];
    	
    	long dur = music.duration;
    	
    	String time;
		
    	// Only durations over one hour use hours:minutes:seconds, without zero padding: 3,725,000
    	// ms is 3725 s, which gives "1:2:5". Otherwise the format is minutes:seconds: 125,000 ms
    	// gives "2:05", and exactly 3,600,000 ms gives "60:00".
    	if (dur > 60*60*(long)1000) {
    		
    		time = String.format("%d:%d:%d", 
    			    TimeUnit.MILLISECONDS.toSeconds(dur)/3600,
    			    TimeUnit.MILLISECONDS.toSeconds(dur)/60 % 60,
    			    TimeUnit.MILLISECONDS.toSeconds(dur) % 60
    			);
    		
    	} else {
    		time = String.format("%d:%02d", 
    			    TimeUnit.MILLISECONDS.toSeconds(dur)/60,
    			    TimeUnit.MILLISECONDS.toSeconds(dur) % 60
    			);
    	}
    	
    	textName.setText(data+"");
    	textDuration.setText(time+"");
		
	}
}
