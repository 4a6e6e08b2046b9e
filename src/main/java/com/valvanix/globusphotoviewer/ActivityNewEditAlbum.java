/*
 * Lets the user build a new photo album or edit an existing one, then hands the result back to the
 * caller through setResult. onCreate loads every media-store image (external plus internal) into
 * the shared albumEx object; when editing, it merges them with the album's own images, music and
 * database row. Each button, dialog and started picker then marks images as SELECTED, or edits
 * password, music and the automatic-creation start date, on that same object. setIndexes renumbers
 * the selected images after each bulk selection. Save returns the album with its image and music
 * lists under RESULT_OK, delete returns RESULT_OK plus a delete flag, and cancel or the logo
 * returns RESULT_CANCELED.
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.db.DataBaseHelper;
import com.valvanix.globusphotoviewer.net.Network;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ActivityNewEditAlbum extends Activity implements View.OnClickListener
{
	/**
	 * Working album shared by every click handler, dialog callback and onActivityResult branch;
	 * onCreate builds it, and Save and Delete put it into the result intent.
	 */
	AlbumEx		albumEx;
	String		albumName;
	EditText	etName;
	EditText	etDescription;
	
	Button		bAddPassword;
	Button		bAutomaticAlbumCreation;	
	
	/**
	 * Last date built by the automatic-creation dialog: the start of the picked day when starting,
	 * or 23:59:59 of it when stopping.
	 */
	Date		date;
	/**
	 * Mode read from the "newEdit" extra: ALBUM_NEW, ALBUM_EDIT, or -1 when the extra is absent.
	 */
	int			newEdit;
	
	/**
	 * One generator reused by getRandomNumber, so every random pick draws from the same sequence.
	 */
	final Random myRandom = new Random();
	
	/**
	 * Used by the location option to check Wi-Fi and 3G before the map picker starts.
	 */
	Network network;
	
	ImageView	imageView;
	
	/** EasyTracker for Google Analytics. */	
	private EasyTracker easyTracker = null;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);	    	  
	    
	    // Keeps the keyboard hidden when the screen opens, so the name field does not bring it up
	    // at once.
	    getWindow().setSoftInputMode(
	    		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	    
	    
	    // Window features must be requested before setContentView, so this call has to stay ahead
	    // of the next line.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    setContentView(R.layout.neweditalbum);	    
    
	    network = new Network(getBaseContext());	    
	    easyTracker = EasyTracker.getInstance(this);
	    // Every button is routed to the single onClick below, which switches on the view id.
	    Button bDeleteAlbum = (Button) findViewById(R.id.bDeleteAlbum);
	    bDeleteAlbum.setOnClickListener(this);
	    
	    Button bAddPhotos = (Button) findViewById(R.id.bAddPhotos);
	    bAddPhotos.setOnClickListener(this);
	    
	    Button bAddMusic = (Button) findViewById(R.id.bAddMusic);
	    bAddMusic.setOnClickListener(this);

	    Button bSave = (Button) findViewById(R.id.bSave);
	    bSave.setOnClickListener(this);
	    
	    Button bCancel = (Button) findViewById(R.id.bCancel);
	    bCancel.setOnClickListener(this);
	    
	    bAddPassword = (Button) findViewById(R.id.bAddPassword);
	    bAddPassword.setOnClickListener(this);
	    
	    bAutomaticAlbumCreation = (Button) findViewById(R.id.bAutomaticAlbumCreation);
	    bAutomaticAlbumCreation.setOnClickListener(this);
	    
	    TextView tvCaption = (TextView) findViewById(R.id.tvCaption);
	    
	    etName = (EditText) findViewById(R.id.etName);
	    etDescription = (EditText) findViewById(R.id.etDescription);
	    
	    imageView = (ImageView)findViewById(R.id.IV_NEA_logo);
	    imageView.setOnClickListener(this);	    
	    
	    // ALBUM_NEW creates a new album and ALBUM_EDIT edits the one given by albumID. The album
	    // object is built only in these two branches.
	    newEdit = getIntent().getIntExtra("newEdit", -1);	    
	    switch(newEdit)
	    {
	    case ActivityGlobusPhotoViewer.ALBUM_NEW:
	    	FileLog.addLog("ActivityGlobusPhotoViewer.ALBUM_NEW");
	    	// A new album has nothing to delete, so the button is removed from the layout.
	    	bDeleteAlbum.setVisibility(View.GONE);
    		bAddPassword.setText("Add password");
    		bAutomaticAlbumCreation.setText("Create trip album");
    		tvCaption.setText("Create new album");
	    	// A new album starts with every image from both storage volumes, sorted with
	    	// ImageEx.dateComparator, and dateCreated is set to now; marking photos happens later
	    	// through the selection helpers.
	    	albumEx = new AlbumEx();
	    	// Sorted details of images for photo set to new album
	    	ArrayList<ImageEx> images = ImageEx.getImagesFromMedia(this, 
	    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    	images.addAll(ImageEx.getImagesFromMedia(this, 
	    			MediaStore.Images.Media.INTERNAL_CONTENT_URI));
			Collections.sort(images, ImageEx.dateComparator);
			albumEx.images = images;
			albumEx.dateCreated = new Date();
	    	break;
	    	
	    case ActivityGlobusPhotoViewer.ALBUM_EDIT:
	    	FileLog.addLog("ActivityGlobusPhotoViewer.ALBUM_EDIT");
	   		bAddPhotos.setText("Add/remove photos");
	   		
			// The same id selects the album's images, its music and its row in the album table.
			int albumID = getIntent().getIntExtra("albumID", -1);			

			String projection[] = new String[] 
				{"_id", "title", 
					"created_by", "description",
					"pass", "facebook_id",
					"date_created", "date_modified",
					"date_automatic"
				};
			ArrayList<ImageEx> album = ImageEx.getImagesFromAlbum(this, albumID);
			
			// Get all images from the media store
	    	ArrayList<ImageEx> store = ImageEx.getImagesFromMedia(this, 
	    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    	store.addAll(ImageEx.getImagesFromMedia(this, 
	    			MediaStore.Images.Media.INTERNAL_CONTENT_URI));
			
			// Combine 2 lists
			ArrayList<ImageEx> merged = ImageEx.mergeList(album, store);
				  
			ArrayList<MusicEx> music = MusicEx.getMusicsFromAlbum(this, albumID);
			
			// Looks up the album row by primary key; "" + albumID turns the id into the string
			// that selectionArgs needs.
			Cursor c = getContentResolver().query(DataBaseHelper.CONTENT_URI_ALBUM,
				projection,
				BaseColumns._ID + "= ?",
				new String[] {"" + albumID},
				null
			);
				
			// Exactly one row is expected; any other count ends the activity as cancelled.
			if(c.getCount() == 1)
			{
				c.moveToFirst();
				int idIndex 			= c.getColumnIndexOrThrow("_id");
				int titleIndex 			= c.getColumnIndexOrThrow("title");
				int ownerIndex 			= c.getColumnIndexOrThrow("created_by");
				int descriptionIndex 	= c.getColumnIndexOrThrow("description");
				int passwordIndex 		= c.getColumnIndexOrThrow("pass");
				int facebookIdIndex 	= c.getColumnIndexOrThrow("facebook_id");
				int dateCreatedIndex 	= c.getColumnIndexOrThrow("date_created");
				int dateModifiedIndex 	= c.getColumnIndexOrThrow("date_modified");
				int dateAutomaticIndex 	= c.getColumnIndexOrThrow("date_automatic");
				
				// The date columns hold epoch milliseconds and are wrapped in Date, and
				// facebook_id is read as a long.
				albumEx = new AlbumEx (
					c.getInt(idIndex),
					c.getString(titleIndex),
					c.getString(ownerIndex),
					c.getString(descriptionIndex),
					c.getString(passwordIndex),
					c.getLong(facebookIdIndex),
					new Date(c.getLong(dateCreatedIndex)),
					new Date(c.getLong(dateModifiedIndex)),
					new Date(c.getLong(dateAutomaticIndex)),
					merged,
					music
				);	
				
				c.close();	
				
				// The label follows whether a password is stored, and onClick uses the same test
				// to choose the add or the edit dialog.
				if (albumEx.getPassword() == null)
					bAddPassword.setText("Add password");
				else
					bAddPassword.setText("Edit password");
				
				if ((albumEx.musics != null) && (albumEx.musics.size() > 0))
					bAddMusic.setText("Add/remove music");
				
				if (albumEx.checkAutomaticCreation())
				{
					bAutomaticAlbumCreation.setText("Create trip album - STOP");
					// Mode 0 only counts the not yet selected images dated from dateAutomatic up
					// to now. For example, three such newer photos give 3, and the dialog then
					// asks whether to add them; mode 1 in that dialog does the marking.
					int nrof = selectImagesFromDate(0, albumEx.dateAutomatic.getTime(), (new Date()).getTime());
					if (nrof > 0)
						showDialogForAutomaticUpdate(nrof);
				}
				else
				{
					bAutomaticAlbumCreation.setText("Create trip album");
				}				
			}
			else
			{
				// Closing, cancelling and returning here keeps the name and description lines at
				// the end of onCreate from running without an album.
				c.close();
				Toast.makeText(this, "Album does not exist!", Toast.LENGTH_LONG).show();
				this.setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			break;
	    }
	    
	    etName.setText(albumEx.title);
	    etDescription.setText(albumEx.description);

    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics counts the screen as visible between
		// the two calls.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
    @Override
    public void onClick(View v)
    {
    	// The text fields are copied into albumEx on every click, before the switch, so Save,
    	// Delete and the pickers all see the latest name and description.
    	albumEx.title = etName.getText().toString();
    	albumEx.description = etDescription.getText().toString();
    	
    	Intent i = new Intent();
    	
    	switch (v.getId())
    	{
    	// Tapping the logo leaves the screen the same way Cancel does.
    	case R.id.IV_NEA_logo:
    		setResult(Activity.RESULT_CANCELED, i);
		  	finish();
    		break;
    	
    	case R.id.bAddPhotos:
 			FileLog.addLog("R.id.bAddPhotos");
 			showDialogForImagesSelection();
    		break;
    		
    	case R.id.bAutomaticAlbumCreation:
    		showDialogForDatePicker(albumEx.checkAutomaticCreation());
    		break;
    	
    	case R.id.bAddPassword:
    		if (albumEx.getPassword() == null)    			
    			showDialogForPassword(false);	// Add password dialog
    		else
    			showDialogForPassword(true);	// Edit password dialog
    		break;
    		
    	case R.id.bAddMusic:
    		// The current first music item is passed so the picker can start from it. Request code
    		// 10 routes the answer back to the music branches of onActivityResult.
    		Intent i1 = new Intent(this, ActivityMusicPicker.class);
    		if(albumEx.musics.size() > 0)
    			i1.putExtra("music", albumEx.musics.get(0));
    		startActivityForResult(i1, 10);
    		break;
    	
    	case R.id.bDeleteAlbum:
    		showDialogForDeleteAlbum();
    		break;
    	
    	case R.id.bSave:
     		FileLog.addLog("R.id.bSave beg");
   			// dateModified is stamped now, and the images and musics are passed as separate extras
   			// next to the album object.
   			i = new Intent();
    		albumEx.dateModified = new Date();
    		i.putExtra("album", albumEx);
    		i.putExtra("images", albumEx.images);
    		i.putExtra("musics", albumEx.musics);
    		
    		setResult(Activity.RESULT_OK, i);
      		FileLog.addLog("R.id.bSave end");
    		finish();
    		break;
    	
    	case R.id.bCancel:    		
     		FileLog.addLog("R.id.bCancel beg");
    		// i is still the empty intent created before the switch.
    		setResult(Activity.RESULT_CANCELED, i);
      		FileLog.addLog("R.id.bCancel end");
    		finish();
    		break;
    	}
    }
    
    
    /**
     * Called after the started activities (image picker, date picker, map, music picker, folder pick)
     * return; applies their results to the album.
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		// Request codes: 1 individual, 6 by date, 7 by range, 9 map, 10 music, 11 folder; each
		// matches the code passed to startActivityForResult in this class.
		FileLog.addLog("ANEA onActivityResult beg");
        
		// When no result intent comes back, nothing is applied, whatever the result code.
		if (intent != null)
        {
	        if (resultCode == Activity.RESULT_OK)
	        {
		        switch (requestCode)
		        {
		        case 1:	// individual image selection
			        {
			        	// Individual selection replaces the whole image list with the list the
			        	// picker returns.
			        	ArrayList<ImageEx> imageExList = intent.getParcelableArrayListExtra("imageEx");
			    		albumEx.images = imageExList;		    		
			        }
		        	break;
		        	
		        case 2:
			        {
			        	ArrayList<ImageEx> imageExList = intent.getParcelableArrayListExtra("imageEx");
			    		albumEx.images = imageExList;		    		
			        }
		        	break;
		        	
		        case 6:	// selection by date
		        	{
		        		// Both bounds are epoch milliseconds and inclusive. If the extras are
		        		// missing, both default to 0, so only images dated exactly at epoch 0
		        		// could match.
		        		long dFrom = intent.getLongExtra("dateFrom", 0);		      
		        		long dTo = intent.getLongExtra("dateTo", 0);
		        		int nrof = selectImagesFromDate(1, dFrom, dTo);	
		        		Toast.makeText(getBaseContext(), nrof + " photos selected!", Toast.LENGTH_LONG).show();
		        	}
		        	break;
		        	
		        case 9:	// selection on map
		        	{
		        		ArrayList<ImageEx> imageExList =
		        				intent.getParcelableArrayListExtra("imageEx");
		    			albumEx.images = imageExList;
		        	}
		        	break;
		        	
		        case 7:	// selection by range
		        	{
		        		long dFrom = intent.getLongExtra("posFirst", -1);		      
		        		long dTo = intent.getLongExtra("posLast", -1);
		        		int nrof = selectImagesFromDate(1, dFrom, dTo);	
		        		Toast.makeText(getBaseContext(), nrof + " photos selected!", Toast.LENGTH_LONG).show();
		        	}
		        	break;
		        	
		        case 11:	// selection by folder
		        	{
		        		Uri uri = intent.getData();
		        		// The URI is of one picked image; selectImagesFromFolder works out its
		        		// folder and selects every image there.
		        		int nrof = selectImagesFromFolder(uri);	
		        		Toast.makeText(getBaseContext(), nrof + " photos selected!", Toast.LENGTH_LONG).show();
		        	}
		        	break;
		        	
		        case 10:	// music picker
		        	{
		        		MusicEx musicEx = intent.getParcelableExtra("musicEx");
		        		// New music goes to index 0, so the newest pick is the one sent back to
		        		// the picker on the next bAddMusic click.
		        		albumEx.musics.add(0, musicEx);        		
		        	}

		        	break;
		        }
	        }
	        else
	        {
		        switch (requestCode)
		        {
		        case 10:	// music picker
		        	{
		        		// A non-OK answer from the music picker that carries an intent empties the
		        		// music list.
		        		albumEx.musics = new ArrayList<MusicEx>();
		        	}

		        	break;
		        }
	        }
	        
			FileLog.addLog("ANEA onActivityResult end");
        }
    }
	
	/**
	 * Resolves the picked URI to a file path and strips the file name to get its folder. It lists
	 * the image files there, maps each one to a media-store id through getImageContentUri, and
	 * marks the matching entries of albumEx.images SELECTED. It returns the number of files
	 * matched, and 0 for a null URI or a path that cannot be resolved.
	 */
	private int selectImagesFromFolder(Uri folderUri)
	{
		int retNr = 0;
		
		if (folderUri != null) 
		{			
			String fullFilePath = this.getRealPathFromURI(folderUri);
			// An unresolvable path is reported as an analytics error event, and nothing is
			// selected.
			if (fullFilePath == null) 
			{
				if (easyTracker != null)
					easyTracker.send(MapBuilder
						.createEvent("cat_error", this.getClass().getSimpleName(), "lab_filepath_null", null).build());
			}
			else
			{
				List<File> fileList = new ArrayList<File>();			
				String s;
				 
				// Example: "/sdcard/DCIM/Trip/a.jpg" splits into [..., "DCIM", "Trip", "a.jpg"].
				// Removing "a.jpg" leaves the folder path "/sdcard/DCIM/Trip/", and the folder
				// name is "Trip".
				String[] split = fullFilePath.split("/");
				if ((split != null) && (split.length >= 1))
				{
					String filePath = fullFilePath.replace(split[split.length - 1], "");					
					if (split.length > 1)
					{
						String folderName = split[split.length - 2];	
						// Set new album name to folder name
						if (etName.getText().toString().length() < 1)
						{
							// Only fills an empty name field, so a name the user already typed is
							// kept.
							etName.setText(folderName);
							etName.invalidate();
						}
					}
			 
					File files = new File(filePath);
					if (files != null)
					{
						// listFiles gives null when the path is not a readable directory, and then
						// nothing is selected.
						File[] list = files.listFiles();
						if (list != null)
						{
							for (File f : list)
							{
								// Lowercasing with a fixed locale makes ".JPG" match as well; the
								// test is a substring check on the whole name.
								s = f.getName().toLowerCase(Locale.ENGLISH);
								if (s.contains(".jpg")) fileList.add(f);
								if (s.contains(".jpeg")) fileList.add(f);
								if (s.contains(".png")) fileList.add(f);
								if (s.contains(".bmp")) fileList.add(f);
							}
							 
							for (File f : fileList)
							{
								try
								{
									// getImageContentUri may insert a new media-store row for a
									// file that is not indexed yet; such an id simply matches no
									// image already in the list.
									Uri uri = getImageContentUri(this.getBaseContext(), f);
									if (uri != null)
									{
										// The last path segment of the content URI is the media
										// id, e.g. ".../images/media/1234" gives 1234, which is
										// compared with ImageEx.id.
										String[] splitt = uri.toString().split("/");
										if ((splitt != null) && (splitt.length >= 1))
										{
											try
											{
												int mediaID = Integer.parseInt(splitt[splitt.length - 1]);
												// Stops at the first image with that id, so each
												// file is counted at most once.
												for (ImageEx image : albumEx.images)
												{
													if (image.id == mediaID)
													{
														image.state = ImageEx.SELECTED;
														retNr ++;
														break;
													}
												}
											} 
											catch (NumberFormatException e)
											{
												// not a media id, skip this file
											}
										}
									}
								}
								catch (NullPointerException e)
								{
									// skip this file
								}
							}
							// Renumbers the selected images so their index values run 0, 1, 2...
							// in list order.
							setIndexes(albumEx.images);
						}
					}
				}			 
			}
		}
		return retNr;
	}
	
	/**
	 * Mode 1 marks the matching images SELECTED, and any other mode only counts them. Both bounds
	 * are inclusive epoch milliseconds, and images already selected are skipped, so the count
	 * covers only new matches. Example: range 10..20 with images dated 5, 10 and 20, where 20 is
	 * already selected, gives 1. Returns 0 when albumEx is null or has no images.
	 */
	private int selectImagesFromDate(int mode, long dFrom, long dTo)
	{
		int nrof = 0;
		if ((albumEx != null) && (albumEx.images.size() >= 1))
		{
			for(ImageEx image : albumEx.images)
			{
				long date = image.date.getTime();
				if (	(date >= dFrom)
						&& (date <= dTo 
				)
				&& image.state != ImageEx.SELECTED)
				{
					if (mode == 1)
						image.state = ImageEx.SELECTED;	// mark selected
					nrof ++;
				}
			}
			// Runs even in counting mode, where no state has changed.
			setIndexes(albumEx.images);			
		}
		return nrof;
	}
	
	/**
	 * Selects nrOfImages images at random from albumEx.images, or all of them when the album holds
	 * no more than nrOfImages, and returns the number of selections made.
	 */
	private int selectImagesRandom(int nrOfImages)
	{
		int nrof = 0;
		if (albumEx != null)
		{
			int nrOfInAlbum = albumEx.images.size();
			if (nrOfInAlbum >= 1)
			{
				// Only the first nrOfImages - 1 slots are preset to -1. The last slot keeps 0, and
				// uniqueRandomValue never compares that slot.
				int[] rndArray = new int[nrOfImages];
				int val;
				boolean valueOk;

				for(int k = 0; k < nrOfImages - 1; k ++)
					rndArray[k] = -1;
				
				// Example with 42 requested: an album of 42 images gives 42 > 41, so all 42 are
				// selected; an album of 43 goes on to the random branch.
				if (nrOfImages > nrOfInAlbum - 1)
				{
					for(ImageEx image : albumEx.images)
					{
						image.state = ImageEx.SELECTED;
						nrof ++;
					}				
				}
				else
				{
					for(int i = 0; i < nrOfImages; i ++)	// create nrOfImages numbers that are uniq!
					{
						// Picks always fall in 0..nrOfInAlbum-1, the valid positions in the list.
						val = getRandomNumber(0, nrOfInAlbum - 1);	
						valueOk = false;
						for (int ii = 0; ii < 100; ii++)	// give max 100 tries to uniq value!
						{
							// Unfilled slots still hold -1, which no index equals, so only earlier
							// picks count as clashes.
							if(uniqueRandomValue(nrOfImages, rndArray, val))
							{				
								rndArray[i] = val;
								valueOk = true;
								break;
							}
							else
							{
								val = getRandomNumber(0, nrOfInAlbum - 1);
							}
						}	
						
						if(!valueOk)
							rndArray[i] = val;	// add it - value may not be uniq!				
					}
					
					// nrof counts picks, so an index drawn twice is counted twice though only one
					// image changes state.
					for(int j = 0; j < nrOfImages; j ++)
					{
						albumEx.images.get(rndArray[j]).state = ImageEx.SELECTED;
						nrof ++;
					}				
				}
				setIndexes(albumEx.images);				
			}		
		}
		return nrof;
	}
	
	/**
	 * number the selected images consecutively
	 */
	private void setIndexes(ArrayList<ImageEx> images)
	{
		// Example: states [SELECTED, other, SELECTED] get index 0 and 1 on the first and third
		// images, while the middle image keeps its old index.
		int index = 0;
		ImageEx image;
		
		for (int i = 0; i < images.size(); i++)
		{
			image = images.get(i);
			if (image.state == ImageEx.SELECTED)
			{
				image.index = index;
				index ++;
			}
		}
	}
	
	/**
	 * check that "val" is not among the first "len - 1" values of "array"
	 */
	private boolean uniqueRandomValue(int len, int[] array, int val)
	{
		// Returns false at the first equal slot; the bound len - 1 leaves the last slot out of
		// every check.
		for(int i = 0; i < len - 1; i ++)
		{
			if (array[i] == val)
			{	
				return false;
			}
		}
		return true;
	}
	
	/**
	 * get random integer value from "min" to "max"
	 */
	private int getRandomNumber(int min, int max)
	{
	      // nextFloat gives r in [0, 1). Scaling r by (1 + 1/(max - min)) spreads it over the
	      // whole range, and the clamp keeps the result at max or below. Example with min 0 and
	      // max 9: r = 0.95 becomes about 1.056, 9 * 1.056 = 9.5 truncates to 9, and r = 0.5 gives
	      // 5.
	      float rndValue = myRandom.nextFloat();
	      rndValue = rndValue + (rndValue/(max - min));
	      int temp = min + (int)((max - min) * rndValue);
	      if(temp > max) temp = max;
	      return temp;
	}
	
    /**
     * Resolves a content URI to a file path through the DATA column. When the provider returns no
     * cursor, the URI's own path is used; a cursor with no row or no DATA column gives null.
     */
    private String getRealPathFromURI(Uri contentURI) {
        // Sorting by DATA does not matter for the single row this method reads.
        String[] projection = {MediaStore.Images.Media.DATA};
 
        Cursor cursor = getContentResolver().query(contentURI, projection, null, null, MediaStore.Images.Media.DATA);
        String path;
        if (cursor == null) 
        {
        	path = contentURI.getPath();
        } 
        else 
        {
            // moveToFirst is false on an empty cursor and getColumnIndex gives -1 for a missing
            // column; either one makes the path null.
            boolean hasRow = cursor.moveToFirst();
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            path = (hasRow && dataIndex >= 0) ? cursor.getString(dataIndex) : null;
            cursor.close();
        }
        return path;
    }
    
    /**
     * Finds the external media-store row whose DATA equals the file's absolute path and returns
     * its content URI. With no such row but an existing file, it inserts a row holding just the
     * path and returns the URI from insert. Otherwise it returns null, and the cursor is closed on
     * every branch.
     */
    public Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Uri uri = null;
        Cursor cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            if(cursor != null)
            	cursor.close();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
        	if(cursor != null)
        		cursor.close();
        }
        return uri;
    }
	
    /**
     * The item position picks a switch case, and each picker is started with the request code that
     * onActivityResult switches on.
     */
    private void showDialogForImagesSelection() {
    	final CharSequence[] items = {"Individual select", "By date", "By range", 
    			"By location", "By folder", "Random"};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// Not cancelable, so the back key cannot dismiss it; only an item or the Cancel button
    	// closes it.
    	builder.setCancelable(false);
    	builder.setTitle("Choose photos selection type...");
    	builder.setItems(items, new DialogInterface.OnClickListener() 
    	{
            public void onClick(DialogInterface dialog, int item) 
            {
                switch (item)
                {
	                case 0:
	                	{
	    					FileLog.addLog("Individual select");
	                		Intent i = new Intent(getBaseContext(), ActivityImagePicker.class);
	                		i.putExtra("images", albumEx.images);
			        		startActivityForResult(i, 1);
	                	}
	                	break;
	                	
	                case 1:
	                	{
	    					FileLog.addLog("By date");
	                		Intent i = new Intent(getBaseContext(), ActivityDatePicker.class);
			        		startActivityForResult(i, 6);
	                	}
	                	break;
	                	
	                case 2:
	                	{
	    					FileLog.addLog("By range");
	                		Intent i = new Intent(getBaseContext(), ActivityImagePicker.class);
	                		i.putExtra("images", albumEx.images);
	                		// The image picker is started again, this time with the extra
	                		// "firstLast" and request code 7, whose answer goes to the range
	                		// branch of onActivityResult.
	                		i.putExtra("firstLast", 7);
			        		startActivityForResult(i, 7);
	                	}
	                	break;
	                	
	                case 3:
	                	{
	    					FileLog.addLog("By location");
	            			// The map picker needs a connection, so without Wi-Fi the user is
	            			// asked first.
	            			if (!network.isWiFiOn())
	            				showDialogForWiFiConnect();
	            			else
	            				startLocationActivity();
	                	}
	                	break;
	                	
	                case 4:
	                	{
	    					FileLog.addLog("By folder");
				    		Intent i = new Intent();
				    		i.setType("image/*");
				    		i.setAction(Intent.ACTION_PICK);
				    		
				    		try
				    		{
					    		startActivityForResult(Intent.createChooser(i, "Select image in folder to create album..."), 
					    				11);
				    		}
				    		catch (ActivityNotFoundException e)
				    		{
				    			Toast.makeText(getApplicationContext(), "Sorry, this option is not supported by your phone.", Toast.LENGTH_LONG).show();	
				    			if (easyTracker != null)
				    				easyTracker.send(MapBuilder
					    					.createEvent("cat_error", ActivityNewEditAlbum.this.getClass().getSimpleName(), "lab_folder_pick_error", null).build());
				    		}
	                	}
	                	break;
		        			
	                case 5:
	                	{
	    					FileLog.addLog("Random");
		        			// Asks for 42 random photos; an album of 42 or fewer gets all of its
		        			// photos selected.
		        			int nrof = selectImagesRandom(42);
		        			Toast.makeText(getBaseContext(), nrof + " photos selected!", Toast.LENGTH_LONG).show();
	                	}
	                	break;
                }
            }
    	});
        
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			dialog.cancel();
    		}
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * editPassword chooses between the add and the edit variants; only the edit variant gets a
     * Remove button.
     */
    private void showDialogForPassword(final boolean editPassword)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
    	builder.setTitle("Enter album password...");
    	LayoutInflater inflate = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	final View layout = inflate.inflate(R.layout.albumpassword, (ViewGroup) findViewById(R.id.adAlbumPassword));
    	
    	final EditText password1 = (EditText) layout.findViewById(R.id.etAPPassword1);
    	final EditText password2 = (EditText) layout.findViewById(R.id.etAPPassword2);

    	builder.setView(layout);
    	
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			// Cancelling an add leaves the album with no password, while cancelling an edit
    			// keeps the old one.
    			if (!editPassword)
    				albumEx.setPassword(null);
    			dialog.cancel();
    		}
    	});
 
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			String password = password1.getText().toString();
    			String password2String = password2.getText().toString();
    			
    			// The password is stored only when both entries are equal; two empty fields are
    			// equal, so an empty string is then stored.
    			if (password.equals(password2String))
    			{
    				Toast.makeText(getBaseContext(), password1.getText().toString(), Toast.LENGTH_LONG).show();
    				albumEx.setPassword(password);
    			}
    			else
    				Toast.makeText(getBaseContext(), "Passwords does not match!", Toast.LENGTH_LONG).show();
    		}            
    	});
    	
    	if (editPassword)
    	{
    		builder.setNeutralButton("Remove", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				albumEx.setPassword(null);
    				// After removal, the button offers to add a password again, matching the null
    				// test in onClick.
    				bAddPassword.setText("Add Password");
    				dialog.cancel();
    			}
    		});
    	}
        
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    private void showDialogForDeleteAlbum()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
    	builder.setTitle("Delete album...");
    	builder.setMessage("Are you sure you want to DELETE album?");

    	// NO does nothing beyond closing the dialog.
    	builder.setNegativeButton("NO", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    		}
    	});
 
    	builder.setPositiveButton("YES", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
				Intent i = new Intent();
				i.putExtra("album", albumEx);
				// A delete is returned as RESULT_OK with the extra "deleteAlbum" set to DELETE_ALBUM
				// next to the album.
				i.putExtra("deleteAlbum", ActivityGlobusPhotoViewer.DELETE_ALBUM);
				setResult(Activity.RESULT_OK, i);
				finish();
    		}            
    	});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * inProgress is true when automatic creation is running, so OK stops it; otherwise OK starts
     * it from the picked day.
     */
    private void showDialogForDatePicker(final boolean inProgress)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
    	
    	if (inProgress)
    		builder.setTitle("Select STOP date...");
    	else
    		builder.setTitle("Select START date...");
    	
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	final View layout = inflater.inflate(R.layout.albumdatepicker, (ViewGroup) findViewById(R.id.adAutomaticAlbumCreation));
    	
    	final DatePicker dp = (DatePicker) layout.findViewById(R.id.dpAutomaticAlbumCreation);
    	builder.setView(layout);
    	

    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			// Cancelling a start writes Date(0) to dateAutomatic, while cancelling a stop
    			// leaves the start date in place.
    			if (!inProgress)
    				albumEx.dateAutomatic = new Date(0);
    			dialog.cancel();
    		}
    	});
 
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			if (inProgress)
    			{
    				// The Date constructor counts years from 1900 and months from 0, matching
    				// DatePicker's month. 23:59:59 makes the whole chosen day part of the range.
    				date = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth(), 23, 59, 59);
    				int nrof = selectImagesFromDate(1, albumEx.dateAutomatic.getTime(), date.getTime());
    				// Date(0) is the value this activity writes whenever automatic creation ends
    				// or is not started.
    				albumEx.dateAutomatic = new Date(0);
    				Toast.makeText(getBaseContext(), "Automatic album creation stopped! \n" + nrof + " new photos added!", Toast.LENGTH_LONG).show();
    			}
    			else
    			{
    				// Midnight, so photos from the very start of the picked day are included
    				// later.
    				date = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth(), 0, 0, 0);
    				albumEx.dateAutomatic = date;
    				Toast.makeText(getBaseContext(), "Automatic album creation started!", Toast.LENGTH_LONG).show();
    			}
    		}            
    	});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Shown from onCreate when an edited album has unselected photos dated after its
     * automatic-creation start.
     */
    private void showDialogForAutomaticUpdate(int nrOfPhotos)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
    	builder.setTitle("Auto creating album...");
    	builder.setMessage("Do you want to add " + nrOfPhotos + " newest photos?");

    	builder.setNegativeButton("NO", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			dialog.cancel();
    		}
    	});
 
    	builder.setPositiveButton("YES", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
				// Uses the same range as the count in onCreate, from dateAutomatic to now, but in
				// mode 1 it marks the photos.
				int nrof = selectImagesFromDate(1, albumEx.dateAutomatic.getTime(), (new Date()).getTime());
				Toast.makeText(getBaseContext(), nrof +" newest photos added!", Toast.LENGTH_LONG).show();
    		}            
    	});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    private void showDialogForWiFiConnect()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
    	builder.setTitle("For showing maps, you need to be online!");

    	// On 3G the user may open the map over mobile data (NO) or ask for Wi-Fi first (YES).
    	// Without 3G, NO and Cancel both do nothing.
    	if (network.is3GOn())
    	{
    		builder.setMessage("Warning! \n\nYour active connection is 3G.\nWould you like to connect to WiFi?");

    		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				startLocationActivity();
    			}
    		});
 
    		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				// The map picker starts as soon as checkAndSetNetworkState returns.
    				network.checkAndSetNetworkState();
    				startLocationActivity();
    			}            
    		});

    		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    			}
    		});
    	}
    	else
    	{
    		builder.setMessage("Would you like to connect to WiFi?");

    		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    			}
    		});
 
    		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				network.checkAndSetNetworkState();
    				startLocationActivity();
    			}            
    		});

    		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    			}
    		});
    	}
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Sends the full image list; the result under request code 9 replaces albumEx.images.
     */
    private void startLocationActivity()
    {
		Intent i = new Intent(getBaseContext(), ActivityGoogleMapsPicker.class);
    	i.putExtra("images", albumEx.images);
		startActivityForResult(i, 9);  	
    }
    
	/**
	 * Only the default view state is saved; on recreation, onCreate rebuilds albumEx from the
	 * intent extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
