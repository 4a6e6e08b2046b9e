/*
 * Shows read-only details of an album handed in through the launching intent: title, creation and
 * modification dates, photo count, the first background music's name, whether it is linked to
 * Facebook, and a 512 by 256 map image. The album's images are loaded from its id before the album
 * is given to MapEx, which draws that image. The back button and the logo both close the screen
 * with RESULT_CANCELED. Analytics tracking starts in onStart and stops in onStop.
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.provider.MapEx;

import java.util.ArrayList;

public class ActivityAlbumInfo extends Activity implements OnClickListener {
	ImageView imageView;
	
	private EasyTracker easyTracker = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.albuminfo);
		
		easyTracker = EasyTracker.getInstance(this);
		
		// Set listeners
		Button bBack = (Button)findViewById(R.id.bAIBack);
		bBack.setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.IV_AI_logo);
		imageView.setOnClickListener(this);
		
		TextView tvCaption          = (TextView) findViewById(R.id.tvAICaption);
		TextView tvName             = (TextView) findViewById(R.id.tvAIName);
		TextView tvDateCreated      = (TextView) findViewById(R.id.tvAIDateCreated);
		TextView tvDateModified     = (TextView) findViewById(R.id.tvAIDateModified);
		TextView tvNumberOfPhotos   = (TextView) findViewById(R.id.tvAINumberOfPhotos);
		TextView tvBackgroundMusic  = (TextView) findViewById(R.id.tvAIBackgroundMusic);
		TextView tvDescription      = (TextView) findViewById(R.id.tvAIDescription);
		TextView tvSyncFacebook     = (TextView) findViewById(R.id.tvAISyncFacebook);
		
		AlbumEx album = getIntent().getParcelableExtra("album");
		ArrayList<MusicEx> musics = getIntent().getParcelableArrayListExtra("musics");
		// When the launching intent has no "nrOfPhotos" extra this defaults to -1, and the text
		// "-1" is what appears on screen.
		int nrOfPhotos = getIntent().getIntExtra("nrOfPhotos", -1);
		
		// This default text stays only when the music list is empty; otherwise just the first
		// entry's display name is shown and any others are ignored.
		String str = "No background music!";
		tvCaption.setText("Information about album \"" + album.title + "\"");
		tvName.setText(album.title);
		tvDateCreated.setText(album.dateCreated.toGMTString());
		tvDateModified.setText(album.dateModified.toGMTString());
		tvNumberOfPhotos.setText(nrOfPhotos+"");
		tvDescription.setText(album.description);
		// The launching intent must carry the "musics" list, because its size is read here with no
		// null check.
		if(musics.size() > 0){
			str = musics.get(0).display_name;
		}
		tvBackgroundMusic.setText(str);
		// Any facebookId above zero shows "Yes"; zero or a negative id shows "No".
		if(album.facebookId > 0){
			tvSyncFacebook.setText("Yes");
		}else{
			tvSyncFacebook.setText("No");
		}
		
		// The image list is filled in before the album is handed to MapEx on the next line.
		album.images = ImageEx.getImagesFromAlbum(this, album.id);
		MapEx map = new MapEx(this, null, album, easyTracker);
		
		ImageView iv = (ImageView) findViewById(R.id.ivAIImage);
		// Asks the map for a 512 by 256 bitmap for this album id.
		iv.setImageBitmap(map.getImage(album.id, 512, 256));
		iv.invalidate();		
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		// Both clickable views return the same cancelled result, with an empty intent.
		switch (v.getId()) {
		case R.id.bAIBack:
			setResult(RESULT_CANCELED, i);
			finish();
			break;
		case R.id.IV_AI_logo:
			setResult(RESULT_CANCELED, i);
			finish();
			break;
		}		
	}	

} // end class
