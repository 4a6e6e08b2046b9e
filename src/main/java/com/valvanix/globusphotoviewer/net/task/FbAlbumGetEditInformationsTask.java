/*
 * Background task that checks whether mAlbumId is among the albums held in fbAlbumsDummyClass,
 * then hands that holder to the activity's returnAlbumEditData. Progress values here are bare step
 * numbers on a bar whose maximum the constructor fixes at 4.
 */
package com.valvanix.globusphotoviewer.net.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.valvanix.globusphotoviewer.ActivityFacebookAlbumEdit;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.net.FacebookAgent;
import com.valvanix.globusphotoviewer.net.FacebookAlbum;
import com.valvanix.globusphotoviewer.net.dummy.FbAlbumsDummyClass;

import java.util.ArrayList;

public class FbAlbumGetEditInformationsTask extends AsyncTask<Integer, Integer, FbAlbumsDummyClass> {

	/**
	 * Built with the no-argument constructor, so the album list starts empty and both counters
	 * start at -1.
	 */
	FbAlbumsDummyClass fbAlbumsDummyClass = new FbAlbumsDummyClass();
	FacebookAlbum facebookAlbum = new FacebookAlbum();
	ActivityFacebookAlbumEdit	   mActivity;
	private ProgressDialog		   progDialog;
	FacebookAgent mFacebookAgent;
	long mAlbumId;
	ArrayList<ImageEx> mImages;

	public FbAlbumGetEditInformationsTask(ActivityFacebookAlbumEdit activity, FacebookAgent facebookAgent, long albumId, ArrayList<ImageEx> images) {
		mActivity = activity;
		progDialog = new ProgressDialog(activity);
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setMax(4);
		mFacebookAgent = facebookAgent;
		mAlbumId = albumId;
		mImages = images;
	}
	
	@Override
	protected FbAlbumsDummyClass doInBackground(Integer... params) {
		// Step 1 marks the start; when the album is found, the bar stays at 1 of 4 until the task
		// ends.
		publishProgress(1);

		// jump to the last step when the album is not among the known albums
		if(!facebookAlbum.compareAlbumsID(mAlbumId, fbAlbumsDummyClass.facebookAlbumsData)){
			publishProgress(4);
		}
		
		return fbAlbumsDummyClass;
	}
	
	@Override
	protected void onPreExecute() {
		if (!mActivity.isFinishing() && progDialog != null) {
			progDialog.setMessage("Progress...");
			progDialog.setTitle("Getting album information from Facebook");
			progDialog.setProgress(0);
			progDialog.setCancelable(false);
			progDialog.show();
		}
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (!mActivity.isFinishing() && progDialog != null) {
				// The single value is used directly as the step number, with no command code in
				// front of it.
				progDialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(FbAlbumsDummyClass fbAlbumsDummyClass) {
		super.onPostExecute(fbAlbumsDummyClass);
		try {
			if (progDialog != null && progDialog.isShowing()) {
				if (!mActivity.isFinishing()) {
					progDialog.dismiss();
				}
			}
		} catch (Exception e) { 
		}
		
		// The holder is passed on even when dismissing the dialog fails, because those exceptions
		// are swallowed.
		mActivity.returnAlbumEditData(fbAlbumsDummyClass);
	}
}
