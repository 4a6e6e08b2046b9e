/*
 * Background task that fetches the cover bitmap for each album from its photoSource and stores it
 * in that album's bmp field, working in place on the list given to the constructor. Progress is
 * sent as command and value pairs to a horizontal dialog. After the dialog is dismissed, the
 * filled list goes to the activity's updateFbAlbumsData.
 */
package com.valvanix.globusphotoviewer.net.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.valvanix.globusphotoviewer.ActivityFacebookAlbumDownload;
import com.valvanix.globusphotoviewer.net.FacebookAlbum;
import com.valvanix.globusphotoviewer.net.InternFacebookAlbum;

import java.util.ArrayList;

public class FbAlbumsListTask extends AsyncTask<Integer, Integer, ArrayList<InternFacebookAlbum>> {
	private static final int	   SET_INDETERMINED	= 0;
	private static final int	   SET_MAX			= 1;
	private static final int	   SET_PROGRESS		= 2;

	private static final int	   TRUE				= 1;
	private static final int	   FALSE			= 0;

	ActivityFacebookAlbumDownload	   mActivity;
	FacebookAlbum				   facebookAlbum;
	ArrayList<InternFacebookAlbum> mFacebookAlbumsData;
	
	private ProgressDialog		   progDialog;

	public FbAlbumsListTask(ActivityFacebookAlbumDownload activity, FacebookAlbum facebookAlbum, ArrayList<InternFacebookAlbum> facebookAlbumsData) {
		mActivity = activity;
		this.facebookAlbum = facebookAlbum;
		mFacebookAlbumsData = facebookAlbumsData;
		progDialog = new ProgressDialog(activity);
	}

	@Override
	protected ArrayList<InternFacebookAlbum> doInBackground(Integer... params) {
		// A null album source, a null list or an empty list skips all downloads and returns the
		// list unchanged.
		if (facebookAlbum == null || mFacebookAlbumsData == null || mFacebookAlbumsData.size() == 0) {
			return mFacebookAlbumsData;
		} else {
			publishProgress(SET_INDETERMINED, FALSE);
			publishProgress(SET_MAX, mFacebookAlbumsData.size());
			int i = 0;
			for(InternFacebookAlbum al : mFacebookAlbumsData){
				// bmp takes whatever getFacebookAlbumPhoto returns, null included, and the loop
				// moves on either way.
				al.bmp = facebookAlbum.getFacebookAlbumPhoto(al.photoSource);
				++i;
				publishProgress(SET_PROGRESS, i);
				// Logs each completed step at info level under the tag GPA.
				Log.i("GPA", "doInBackground" + i);
			}
			return mFacebookAlbumsData;
		}
	}

	@Override
	protected void onPreExecute() {
		if (!mActivity.isFinishing() && progDialog != null) {
			progDialog.setMessage("Downloadig in progress...");
			progDialog.setTitle("Creating a list of Facebook albums");
			progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progDialog.setProgress(0);
			progDialog.setCancelable(false);
			progDialog.show();
			// The bar spins until doInBackground sends SET_INDETERMINED with FALSE; with an empty
			// list that message is never sent, so the dialog stays indeterminate until it is
			// dismissed.
			progDialog.setIndeterminate(true);
		}
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (!mActivity.isFinishing() && progDialog != null) {
			switch (values[0]) {
			case SET_INDETERMINED:
				progDialog.setIndeterminate((values[1] == TRUE) ? true : false);
				break;
			case SET_PROGRESS:
				progDialog.setProgress(values[1]);
				break;
			case SET_MAX:
				progDialog.setMax(values[1]);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(ArrayList<InternFacebookAlbum> result) {
		super.onPostExecute(result);
		try {
			if (progDialog != null && progDialog.isShowing()) {
				if (!mActivity.isFinishing()) {
					progDialog.dismiss();
				}
			}
		} catch (Exception e) { 
		}
		// result is the same list object that was passed to the constructor, now with its bitmaps
		// filled in.
		mActivity.updateFbAlbumsData(result);
	}
}
