/*
 * Background task that turns each image with a nonzero latitude or longitude into an OverlayItem
 * on the given CustomItemizedOverlay. The item's title is the image's list index and its snippet
 * is the last path segment. A horizontal progress dialog opens in onPreExecute. doInBackground
 * drives the dialog through (command, value) pairs that onProgressUpdate decodes. onPostExecute
 * dismisses the dialog and passes the overlay to the activity.
 */
package com.valvanix.globusphotoviewer.map.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.valvanix.globusphotoviewer.ActivityGoogleMapsPicker;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.map.CustomItemizedOverlay;

import java.util.ArrayList;

public class GoogleMapGeneratePushpinsTask extends AsyncTask<Integer, Integer, CustomItemizedOverlay> {
	
	/**
	 * Each progress update is a pair: the first value selects SET_INDETERMINED, SET_MAX or
	 * SET_PROGRESS, and the second is its argument. TRUE and FALSE carry a boolean through the
	 * Integer channel.
	 */
	private static final int TRUE = 1;
	private static final int FALSE = 0;
	private static final int SET_INDETERMINED = 0;
	private static final int SET_MAX = 1;
	private static final int SET_PROGRESS = 2;
	private ProgressDialog progDialog;
	private ActivityGoogleMapsPicker mActivity;
	private CustomItemizedOverlay mItemizedOverlay;
	private ArrayList<ImageEx> mImages;
	
	public GoogleMapGeneratePushpinsTask(ActivityGoogleMapsPicker activity, CustomItemizedOverlay itemizedOverlay, ArrayList<ImageEx> images) {
		mActivity = activity;
		progDialog = new ProgressDialog(activity);
		mItemizedOverlay = itemizedOverlay;
		mImages = images;
	}
	
	@Override
	protected CustomItemizedOverlay doInBackground(Integer... params) {
		// If either the list or the overlay is null, no items are added and the overlay is
		// returned unchanged.
		if(mImages != null && mItemizedOverlay != null)
		{
			// Switches the bar out of the indeterminate mode set in onPreExecute before the max is
			// set.
			publishProgress(SET_INDETERMINED, FALSE);
	        publishProgress(SET_MAX, mImages.size());
			for(int i = 0; i < mImages.size(); i++)
			{
				ImageEx image = mImages.get(i);
		        // A point at exactly 0,0 counts as no location, so such an image gets no pin.
		        if((image.latitude != 0 || image.longitude != 0))
		        {
		        	GeoPoint p = new GeoPoint(image.latitude, image.longitude);
			            		
			        // A path of "/sdcard/DCIM/a.jpg" yields the snippet "a.jpg".
			        String[] separated = image.data.split("/");
			        String dataString=separated[separated.length-1];
			        // The title is the index into the full list rather than a pin count, so
			        // CustomItemizedOverlay.loadImage can look up the same image.
			        OverlayItem overlayitem = new OverlayItem(p, i+"", dataString);
			        mItemizedOverlay.addOverlay(overlayitem);
			        
			        // Progress is only published for located images while max is the full size.
			        // With 10 images where the last located one is index 7, the bar ends at 7 of
			        // 10.
			        publishProgress(SET_PROGRESS, i);
		        }
			}
		}
		return mItemizedOverlay;
	}
	
	@Override
	protected void onPreExecute() {
		if(!mActivity.isFinishing()){
			if(progDialog != null){
				progDialog.setMessage("Generating in progress...");
				progDialog.setTitle("Generating markers on map");
				progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progDialog.setProgress(0);
				progDialog.setCancelable(false);
				progDialog.show();
				// Indeterminate mode is set after show and cleared by the first published update.
				progDialog.setIndeterminate(true);
			} 
		}
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values)  {
		super.onProgressUpdate(values);
		if(!mActivity.isFinishing())
		{
			if(progDialog != null)
			{
				switch (values[0]) {
				case SET_INDETERMINED:
					if(values[1] == TRUE)
						progDialog.setIndeterminate(true);
					else
						progDialog.setIndeterminate(false);
					break;
				case SET_MAX:
					progDialog.setMax(values[1]);
					break;
				case SET_PROGRESS:
					progDialog.setProgress(values[1]);
					break;
				default:
					break;
				}
			}
		}
	}
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(CustomItemizedOverlay result) {
		super.onPostExecute(result);
		// The dialog is dismissed only while it is showing and the activity is not finishing.
		if(progDialog != null && progDialog.isShowing())
			if(!mActivity.isFinishing())
			{
				progDialog.dismiss();	
			}	
		// Called in every case, including with a null overlay when none was given.
		mActivity.onPushpinsGenerationFinish(result);
	}
}
