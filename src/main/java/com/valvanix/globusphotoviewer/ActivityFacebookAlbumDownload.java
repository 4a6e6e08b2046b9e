/*
 * Lists the user's Facebook albums once a session is open, logging in first if needed. Tapping an
 * album and confirming the dialog requests that album's photos. createAlbumFromFbAlbum then builds
 * an AlbumEx from the device's media images inside a date range, tags each one with a Facebook
 * photo id where mobileid matches, and returns the album, images and musics with RESULT_OK.
 * communicationActive blocks list taps while a request or the dialog is pending. A bright-screen
 * wake lock is held between onStart and onStop.
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.gui.FbAlbumsAdapter;
import com.valvanix.globusphotoviewer.gui.ListViewEx;
import com.valvanix.globusphotoviewer.net.FacebookAlbum;
import com.valvanix.globusphotoviewer.net.InternFacebookAlbum;
import com.valvanix.globusphotoviewer.net.InternFacebookPhoto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ActivityFacebookAlbumDownload extends Activity implements OnClickListener {
	protected PowerManager.WakeLock mWakeLock;
	/**
	 * This list backs the adapter and is replaced as a whole by updateFbAlbumsData.
	 */
	ArrayList<InternFacebookAlbum> fbAlbums = new ArrayList<InternFacebookAlbum>();
	FbAlbumsAdapter fbAlbumsAdapter;
	FacebookAlbum facebookAlbum;
	InternFacebookAlbum fbAlbum;
	ListViewEx fbAlbumsList;
	Button bBack;
	AlbumEx albumEx;
	
	/**
	 * Set true by work and by an item tap. Cleared by updateFbAlbumsData, updateFbAlbumsList and
	 * the dialog's Cancel button, but not by YES.
	 */
	boolean communicationActive;
	
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Set true when updatePermissions requests new permissions, and written out under
	 * PENDING_PUBLISH_KEY in onSaveInstanceState.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * All of these must already be granted; if any one is missing, updatePermissions asks for the
	 * whole list again.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions","publish_stream","user_photos");
	
	private EasyTracker easyTracker = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		PowerManager powManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on while the screen is visible. It is acquired in onStart and released
        // in onStop, so the two must stay paired.
        mWakeLock = powManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		
		setContentView(R.layout.facebookdownload);
		
		easyTracker = EasyTracker.getInstance(this);
		
		communicationActive = false;
		
		// showGui must run before the item listener below is attached, since it is what looks up
		// fbAlbumsList.
		showGui();

		// An already open session goes straight to the albums request; otherwise the login
		// callback calls work after the user request succeeds.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			work();
		}else{
			facebookLogIn();
		}
		
		fbAlbumsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// createAlbumFromFbAlbum later reads the title, description and id from this
				// field, so a tap during a download must leave it alone.
				if(!communicationActive){
					fbAlbum = (InternFacebookAlbum)fbAlbumsList.getItemAtPosition(position);
					communicationActive = true;
					showDialogForAlbumDownload(fbAlbum);
				}
			}
		});
		
		easyTracker = EasyTracker.getInstance(this);
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   mWakeLock.acquire();
	   EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	   // Released before super.onStop, which keeps it paired with the acquire in onStart.
	   mWakeLock.release();
	   super.onStop();
	   EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the active Facebook session so a login or permission screen can
		// complete; a result with null data is not forwarded.
		if(data != null){
			Session session = Session.getActiveSession();
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}
	
	/**
	 * The facebookAlbum created here is also used by the dialog's YES button, so work has to run
	 * before any album download is confirmed.
	 */
	public void work(){
		facebookAlbum = new FacebookAlbum(this);
		communicationActive = true;
		facebookAlbum.reqFacebookAlbumsData(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		switch(v.getId()){
		
			case R.id.bFDBack:
				setResult(RESULT_CANCELED, i);
				finish();
			break;
		}		
	}
	
	/**
	 * Replaces the album list, rebuilds the adapter, clears the busy flag and sends an analytics
	 * event with the number of albums.
	 */
	public void updateFbAlbumsData(ArrayList<InternFacebookAlbum> fbAlbums){
		this.fbAlbums = fbAlbums;
		updateFbAlbumsList();
		
		communicationActive = false;
		if (easyTracker != null) {
		  easyTracker.send(MapBuilder.createEvent("cat_info", this.getClass().getSimpleName(), "lab_fb_albums_size: "+fbAlbums.size(), null).build());
		}
	}
	
	public void updateFbAlbumsList(){
		// A new adapter is built on every update, and the list view is looked up again, rather
		// than changing the old adapter's data.
		fbAlbumsAdapter = new FbAlbumsAdapter(this,fbAlbums);
		fbAlbumsList = (ListViewEx)findViewById(R.id.fbAlbumsList);
		fbAlbumsList.setAdapter(fbAlbumsAdapter);
		fbAlbumsList.invalidateViews();
		
		communicationActive = false;
	}
	
	/**
	 * dFrom and dTo are millisecond bounds, and photos are the Facebook entries used to match ids.
	 * Every external-storage image is loaded and sorted by date. Title, description and id come
	 * from the fbAlbum stored at tap time, and the title falls back to "Facebook album" when the
	 * name is null or empty.
	 */
	public void createAlbumFromFbAlbum(long dFrom, long dTo, ArrayList<InternFacebookPhoto> photos){
		albumEx = new AlbumEx();
		
		ArrayList<ImageEx> images = ImageEx.getImagesFromMedia(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Collections.sort(images, ImageEx.dateComparator);
		albumEx.images = images;
		
		albumEx.dateCreated = new Date();
		if(fbAlbum.name != null && !fbAlbum.name.isEmpty()){
			albumEx.title = fbAlbum.name;
		}else{ 
			albumEx.title = "Facebook album";
		}
		albumEx.owner = "me";
		albumEx.description = fbAlbum.description;
		albumEx.facebookId = fbAlbum.id;
		
		// Counts only the images newly marked selected inside the range.
		int nrof = selectImagesFromDate(dFrom, dTo, photos);
		
		if (easyTracker != null) {
		  easyTracker.send(MapBuilder.createEvent("cat_info", this.getClass().getSimpleName(), "lab_fb_album_photos_nrof: "+nrof, null).build());
		}
		
		Intent i = new Intent();
		albumEx.dateModified = new Date();
		i.putExtra("album", albumEx);
		i.putExtra("images", albumEx.images);
		i.putExtra("musics", albumEx.musics);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Both bounds are inclusive: with dFrom = 1000 and dTo = 2000, an image dated 2000 is selected
	 * and one dated 2001 is not. Images already SELECTED are skipped and not counted. The method
	 * returns 0 when albumEx is null or has no images.
	 */
	private int selectImagesFromDate( long dFrom, long dTo, ArrayList<InternFacebookPhoto> photos ){
		int nrof = 0;
		
		if(albumEx == null || albumEx.images.size() < 1) return nrof;
		for(ImageEx img: albumEx.images){
			long d = img.date.getTime(); 
			if(d >= dFrom && d <=dTo){
				if(img.state != ImageEx.SELECTED){
					img.state = ImageEx.SELECTED;
					for(InternFacebookPhoto photo : photos){
						// Only the first photo with a matching mobileid is used because of the
						// break; a selected image with no match keeps its existing facebookId.
						if(photo.mobileid == img.id){
							img.facebookId = Long.valueOf(photo.id);
							break;
						}
					}
					nrof++;
				}
			}
		}
		
		return nrof;
	}
	
	public void showGui(){
		fbAlbumsAdapter = new FbAlbumsAdapter(this,fbAlbums);
		fbAlbumsList = (ListViewEx)findViewById(R.id.fbAlbumsList);
		fbAlbumsList.setAdapter(fbAlbumsAdapter);
		fbAlbumsList.invalidateViews();
		
		bBack = (Button)findViewById(R.id.bFDBack);
		bBack.setOnClickListener(this);
	}
	
	/**
	 * The dialog cannot be dismissed without a button. Cancel clears the busy flag, while YES
	 * leaves it set and requests the photos for this album's id.
	 */
	private void showDialogForAlbumDownload(final InternFacebookAlbum fbAlbum){
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("Download Facebook album...");
			builder.setMessage("Are you sure you want to download selected album? \nThis may takes several minutes!");
			
			builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					communicationActive = false;
				}
			});
			 
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					facebookAlbum.reqFacebookAlbumPhotosData(fbAlbum.id);
				}
			});
			 
			AlertDialog alert = builder.create();
			alert.show();
	}
	
	/**
	 * Opens a session that may show the login UI, then requests the current user. A request error
	 * shows a toast and closes the screen. Success checks permissions and then starts the albums
	 * request. A null user does nothing.
	 */
	public void facebookLogIn(){
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			  @Override
			  public void call(Session session, SessionState state, Exception exception) {
				  if (session.isOpened() && state.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									FacebookRequestError error = response.getError();
									if(error != null){
										Toast.makeText(getBaseContext(), "Facebook inaccessible at the moment! \n Please try later.", Toast.LENGTH_LONG).show();
										finish();
									}else{
										updatePermissions();
										work();
									}
								}
							}
					}).executeAsync();
				  }
			  }
		});
	}
	
	  /**
	   * Returns true only when every string in subset is in superset; an empty subset gives true.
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

	        // Runs only for a session in the plain OPENED state; other open states skip the
	        // permission check.
	        if (session != null && session.isOpened() && session.getState().equals(SessionState.OPENED)) {
	            List<String> permissions = session.getPermissions();
	            if (!isSubsetOf(PERMISSIONS, permissions)) {
	                pendingPublishReauthorization = true;
	                Session.NewPermissionsRequest newPermissionsRequest = new Session
	                        .NewPermissionsRequest(this, PERMISSIONS);
	                session.requestNewPublishPermissions(newPermissionsRequest);
	            }
	        }
	    }
	  
	  /**
	   * Closes the active session and clears its token only if it is open; otherwise it does
	   * nothing.
	   */
	  private void facebookLogOut() {
			Session session = Session.getActiveSession();

			if (session != null && session.isOpened()) {
				session.closeAndClearTokenInformation();
			}
	  }
	
} // end class
