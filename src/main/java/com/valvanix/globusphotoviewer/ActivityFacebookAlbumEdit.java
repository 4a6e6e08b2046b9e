/*
 * Lets the user add an app album's photos to the Facebook album linked to it, choosing to add only
 * the newest photos or all missing ones. onCreate runs showGui, getIntents and work directly when
 * a Facebook session is already open; otherwise facebookLogIn opens one and runs the same three
 * steps, after a permission check, once a /me request succeeds. The order matters: showGui binds
 * the views that getIntents writes to, and getIntents sets the albumId and images that work hands
 * to FacebookAlbum. returnAlbumEditData is where the counts from that request arrive, and it
 * unlocks the Post button. editAlbum ends the activity with RESULT_OK and the updated album.
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.valvanix.globusphotoviewer.net.dummy.FbAlbumsDummyClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ActivityFacebookAlbumEdit extends Activity implements View.OnClickListener{
	//Facebook
	FacebookAlbum facebookAlbum;
	/**
	 * Upload modes passed to FacebookAlbum.editFacebookAlbum; onClick starts from
	 * FB_MODE_UPLOAD_ALL and keeps it when neither radio button is checked.
	 */
	public static final int FB_MODE_UPLOAD_ALL  = 1;
	public static final int FB_MODE_UPLOAD_NEWEST = 2;
	public static final int FB_MODE_UPLOAD_NEWEST_PLUS_DELETED = 3;
	FbAlbumsDummyClass mFbAlbumsDummyClass;
	/**
	 * Set to true in work while the album data request is running, and set back to false in
	 * returnAlbumEditData or editAlbum.
	 */
	boolean communicationActive; 
	
	AlbumEx album;
    ArrayList<ImageEx> images;
    ArrayList<MusicEx> musics;
    int nrOfPhotos;
    long albumId;
    
    //Graphic interface
    Button bCancel;
    Button bPost;
    
    TextView tvAlbumName;
    TextView tvAlbumNrOfPhotos;
    TextView tvAlbumFacebookNrOfPhotos;
    TextView tvAlbumFacebookName;
    
    boolean validId;
    /**
     * Gates the Post button: it stays false until returnAlbumEditData receives valid counts, so
     * taps before that do nothing.
     */
    boolean editEnable; 
    
    RadioGroup rg;
    RadioButton radio_newest;
    RadioButton radio_missing;
	
    /**
     * Key under which onSaveInstanceState stores pendingPublishReauthorization.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private boolean pendingPublishReauthorization = false;
    /**
     * Permissions that updatePermissions requires; a missing entry triggers a new
     * publish-permission request.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream","user_photos");
    
    protected PowerManager.WakeLock mWakeLock;
    	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The wake lock made here is acquired in onStart and released in onStop, so it keeps the
		// screen bright while this activity is visible; keep the acquire and release paired.
		super.onCreate(savedInstanceState);
		//Force keyboard to not be shown by default!
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//wakelock
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebookedit);
		
		communicationActive = false;
		editEnable = false;
		
	    Session session = Session.getActiveSession();
		// Without an open session the GUI and data steps are deferred to the login callback, so
		// the views are not bound yet at this point.
		if(session == null || !session.isOpened()){
			facebookLogIn();
		} else{
			showGui();
			getIntents();
			work();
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
      // Releases the lock acquired in onStart; the two calls must stay paired.
      mWakeLock.release();
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	
	/**
	 * Builds FacebookAlbum from the images and albumId that getIntents set, so it must run after
	 * getIntents.
	 */
	public void work(){
		communicationActive = true;
		facebookAlbum = new FacebookAlbum (this,images,albumId);
    	facebookAlbum.reqFacebookAlbumsDataForEdit(albumId);
	}
	
	public void returnAlbumEditData(FbAlbumsDummyClass fbAlbumsDummyClass){
		// A nrOfNewest of -1 means the request returned no usable data, so the activity cancels
		// instead of showing counts.
		if(fbAlbumsDummyClass.nrOfNewest == -1){
			Toast.makeText(getBaseContext(), "No Info!\n\nPlease try again later.", Toast.LENGTH_LONG).show();
			Intent i = new Intent();
			setResult(RESULT_CANCELED,i);
			finish();
			return;
		}
		// The Facebook-side photo count is taken from the returned album data for this albumId.
		tvAlbumFacebookNrOfPhotos.setText(""+facebookAlbum.getNrOfPhotosInFbAlbum(albumId,fbAlbumsDummyClass.facebookAlbumsData));
		mFbAlbumsDummyClass = fbAlbumsDummyClass;
		
		// When nothing is newer and nothing is missing, there is nothing to upload: Post is
		// disabled and Cancel is relabelled Back.
		if(fbAlbumsDummyClass.nrOfNewest == 0 && fbAlbumsDummyClass.nrOfMissing == 0){
			radio_newest.setText("Add just newest;  None");
			radio_missing.setText("Add all missing;  None");
			bCancel.setText("Back");
			bPost.setEnabled(false);
		}else{
			radio_newest.setText("Add just newest;  "+fbAlbumsDummyClass.nrOfNewest + " photos.");
			radio_missing.setText("Add all missing;  "+fbAlbumsDummyClass.nrOfMissing+" photos.");
		}
		communicationActive = false;
		editEnable = true;
	}
	
	
	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.bFNPost:
			// Mode used when neither radio button is checked; editEnable must be true before any
			// mode is sent.
			int mode = FB_MODE_UPLOAD_ALL;
			if (editEnable == true ){
				int radioId = rg.getCheckedRadioButtonId();
				if(radioId == R.id.rFEAddNewest){
					mode = FB_MODE_UPLOAD_NEWEST;
				}
				else if (radioId == R.id.rFEAddMissing){
					mode = FB_MODE_UPLOAD_NEWEST_PLUS_DELETED;
				}
				facebookAlbum.editFacebookAlbum(mode,albumId);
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
	public void onResume() {
	    super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);		
	    // If the result contains Facebook result data, forward it for processing.
			if (data != null) {
		    // Only results that carry data are forwarded to the active session, such as those from
		    // the login or permission screens.
		    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);	    
	    outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}
	
	/**
	 * Replaces the album's images with the given list, stamps dateModified, and returns the album,
	 * images and musics to the caller as extras.
	 */
	public void editAlbum(ArrayList<ImageEx> images){
		communicationActive = false;
		Intent i = new Intent();
		album.images = images;
		
		album.dateModified = new Date();
        i.putExtra("album",album);		
        i.putExtra("images",album.images);
        i.putExtra("musics",album.musics);
		setResult(RESULT_OK,i);
		finish(); 
	}
	
	/**
	 * Binds the buttons, text views and radio group; getIntents and returnAlbumEditData write to
	 * these fields, so this must run first.
	 */
	public void showGui(){
		//buttons
		bCancel = (Button) findViewById(R.id.bFNCancel);
	    bCancel.setOnClickListener(this);
		bPost = (Button) findViewById(R.id.bFNPost);
	    bPost.setOnClickListener(this);
	    bPost.setVisibility(View.VISIBLE);

	    
		
	    //textviews
	    tvAlbumName = (TextView) findViewById(R.id.tvFEAlbumName);
	    tvAlbumNrOfPhotos = (TextView) findViewById(R.id.tvFEAlbumNrOfPhotos);
	    tvAlbumFacebookNrOfPhotos = (TextView) findViewById(R.id.tvFEAlbumFacebookNrOfPhotos);
	    
	    //Radiogroup
	    rg  = (RadioGroup) findViewById(R.id.rgFE);
	    radio_newest = (RadioButton) findViewById(R.id.rFEAddNewest);
	    radio_missing = (RadioButton) findViewById(R.id.rFEAddMissing);
	}
	
	/**
	 * Reads the album, images, musics and nrOfPhotos extras; albumId comes from album.facebookId,
	 * and nrOfPhotos shows -1 when its extra is absent.
	 */
	public void getIntents(){
		album = getIntent().getParcelableExtra("album");
        images = getIntent().getParcelableArrayListExtra("images");
        musics = getIntent().getParcelableArrayListExtra("musics");
        album.musics = musics;
        albumId = album.facebookId;
        nrOfPhotos = getIntent().getIntExtra("nrOfPhotos", -1);
        
        if(album!= null){
        	tvAlbumName.setText(album.title);
        	tvAlbumNrOfPhotos.setText(""+nrOfPhotos);
        }else{
        	Toast.makeText(getBaseContext(), "Error during album opening!", Toast.LENGTH_LONG).show();
        	finish(); 
        }
		
	}
	
	/**
	 * Opens a session with UI allowed; the callback acts only when both the session and the
	 * reported state are opened.
	 */
	public void facebookLogIn(){
		Session.openActiveSession(this, true, new Session.StatusCallback() {
		// callback when session changes state
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					if(state.isOpened()){
						// make request to the /me API
						Request.newMeRequest(session, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								// If the response is successful
								if (user != null) {
									FacebookRequestError err = response.getError();
									
									if(err != null ){
										Toast.makeText(getBaseContext(), "Facebook inaccessible at the moment! \n Please try later.", Toast.LENGTH_LONG).show();
										finish();
									}
									else{ 				
										updatePermissions();
										showGui();
										getIntents();
										work();
									}
								}else{
									showGui();
								}
							}
						}).executeAsync();
					}
				}
			}
		});
	}
	
	/**
	 * Returns true when every element of subset is in superset, and true for an empty subset; for
	 * example, a list lacking "user_photos" gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Sets the pending flag and requests publish permissions when the open session lacks any entry
	 * of PERMISSIONS; otherwise nothing happens.
	 */
	private void updatePermissions() {
        Session session = Session.getActiveSession();

        if (session != null && session.isOpened() && session.getState().equals(SessionState.OPENED)) {
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                return;
            }
        }
	}
	
	/**
	 * Closes the open session and clears its cached token; nothing happens without an open
	 * session.
	 */
	private void facebookLogOut(){
		Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
	        session.closeAndClearTokenInformation();
	    }
	}

}
