package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.net.FacebookAlbum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Creates a Facebook album for the album passed in and uploads its selected photos. It returns the
 * album, with its Facebook id and its photos' ids, plus its images and musics under RESULT_OK.
 */
public class ActivityFacebookAlbumNew extends Activity implements View.OnClickListener{
	//Facebook
	FacebookAlbum facebookAlbum;
	
	AlbumEx album;
	ArrayList<ImageEx> images;
	ArrayList<MusicEx> musics;
	int nrOfPhotos;
	
	//Graphic interface
	Button bCancel;
	Button bPost;
	
	TextView tvAlbumName;
	TextView tvAlbumNrOfPhotos;
	
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream","user_photos");
	
	protected PowerManager.WakeLock mWakeLock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The wake lock made here is acquired in onStart and released in onStop, so it keeps the
		// screen bright while this activity is visible.
		super.onCreate(savedInstanceState);
		
		//wakelock
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebooknew);
		
		// With no open session, the GUI and intent data are set up from the login callback.
		Session session = Session.getActiveSession();
		if(session == null || !session.isOpened()){
			facebookLogIn();
		} else{
			showGui();
			getIntents();
		}
	}
	
	//Google analytics
	@Override
	public void onStart() {
		super.onStart();
		mWakeLock.acquire();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		mWakeLock.release();
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.bFNPost:
			// The album is read only after a successful login, so Post does nothing before.
			if(album != null){
				facebookAlbum = new FacebookAlbum(this, images);
				facebookAlbum.createFacebookAlbum(album.title, album.description);
			}
			break;
		case R.id.bFNCancel:
			setResult(RESULT_CANCELED,i);
			finish(); 
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from the Facebook login and permission screens go to the active session.
		if (data != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	/**
	 * Called by FacebookAlbum when the uploads end. Ends the activity with RESULT_OK and returns the
	 * album with these images and this Facebook id, stamped with the current time, plus its images
	 * and musics as extras.
	 */
	public void newAlbum(ArrayList<ImageEx> images, long albumFbId){
		Intent i = new Intent();
		album.images = images;
		album.facebookId = albumFbId;
		
		album.dateModified = new Date();
		i.putExtra("album",album);
		i.putExtra("images",album.images);
		i.putExtra("musics",album.musics);
		setResult(RESULT_OK,i);
		finish(); 
	}
	
	public void showGui(){
		//buttons
		bCancel = (Button) findViewById(R.id.bFNCancel);
		bCancel.setOnClickListener(this);
		bPost = (Button) findViewById(R.id.bFNPost);
		bPost.setOnClickListener(this);
		
		//textviews
		tvAlbumName = (TextView) findViewById(R.id.tvFNAlbumName);
		tvAlbumNrOfPhotos = (TextView) findViewById(R.id.tvFNAlbumNrOfPhotos);
	}
	
	public void getIntents(){
		album = getIntent().getParcelableExtra("album");
		images = getIntent().getParcelableArrayListExtra("images");
		musics = getIntent().getParcelableArrayListExtra("musics");
		// -1 when the caller passes no photo count.
		nrOfPhotos = getIntent().getIntExtra("nrOfPhotos", -1);
		
		if(album != null){
			album.musics = musics;
			tvAlbumName.setText(album.title);
			tvAlbumNrOfPhotos.setText(""+nrOfPhotos);
		}else{
			Toast.makeText(getBaseContext(), "Error during album opening!", Toast.LENGTH_LONG).show();
			finish(); 
		}
	}
	
	public void facebookLogIn(){
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			// callback when session changes state
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// /me is requested only when both the session and the reported state are open.
				if (session.isOpened() && state.isOpened()) {
					// make request to the /me API
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								FacebookRequestError err = response.getError();
								
								// A failed /me request ends the activity.
								if(err != null ){
									Toast.makeText(getBaseContext(), "Facebook inaccessible at the moment! \n Please try later.", Toast.LENGTH_LONG).show();
									finish();
								}
								else{
									// Permissions are asked for before anything is posted.
									updatePermissions();
									showGui();
									getIntents();
								}
							}else{
								// With no user, only the GUI is shown and no album is read, so
								// Post does nothing.
								showGui();
							}
						}
					}).executeAsync();
				}
			}
		});
	}
	
	/**
	 * An empty subset always counts as contained.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	private void updatePermissions() {
		Session session = Session.getActiveSession();
		
		// New publish permissions are requested only when at least one of PERMISSIONS is missing.
		if (session != null && session.isOpened() && session.getState().equals(SessionState.OPENED)) {
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}
		}
	}
}
