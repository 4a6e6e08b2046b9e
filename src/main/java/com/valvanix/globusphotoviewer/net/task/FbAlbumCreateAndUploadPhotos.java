/*
 * Background task that walks the images passed to execute and sets facebookId to -1 on each image
 * that FacebookAlbum says needs uploading, while a horizontal dialog shows progress. Progress is
 * sent as pairs: a command code (SET_INDETERMINED, SET_MAX or SET_PROGRESS) and its value, decoded
 * on the UI thread in onProgressUpdate. When the task ends, the dialog is dismissed and the same
 * list, along with mAlbumId, goes to the activity's newAlbum.
 */
package com.valvanix.globusphotoviewer.net.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.valvanix.globusphotoviewer.ActivityFacebookAlbumNew;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.net.FacebookAgent;
import com.valvanix.globusphotoviewer.net.FacebookAlbum;
import com.valvanix.globusphotoviewer.net.InternFacebookAlbum;

import java.util.ArrayList;

public class FbAlbumCreateAndUploadPhotos extends AsyncTask<ArrayList<ImageEx>, Integer, ArrayList<ImageEx>> {
	private static final int	   SET_INDETERMINED	= 0;
	private static final int	   SET_MAX			= 1;
	private static final int	   SET_PROGRESS		= 2;

	private static final int	   TRUE				= 1;
	private static final int	   FALSE			= 0;

	ArrayList<InternFacebookAlbum> mFbAlbums		= new ArrayList<InternFacebookAlbum>();
	FacebookAlbum				   facebookAlbum	= new FacebookAlbum();
	long						   mAlbumId			= -1;
	ActivityFacebookAlbumNew	   mActivity;
	private ProgressDialog		   progDialog;
	public FacebookAgent		   mFacebookAgent;
	int mMode;
	String mName;
	String mDescription;
	int mNrOf;

	public FbAlbumCreateAndUploadPhotos(ActivityFacebookAlbumNew activity, FacebookAgent facebookAgent, int mode, int nrOf, String name, String description) {
		mActivity = activity;
		progDialog = new ProgressDialog(activity);
		mFacebookAgent = facebookAgent;
		mMode = mode;
		mName = name;
		mDescription = description;
		mNrOf = nrOf;
	}

	@Override
	protected ArrayList<ImageEx> doInBackground(ArrayList<ImageEx>... images) {
		int pos = 0;
		ArrayList<ImageEx> arrayList;
		// A null or empty list, or a negative album id such as the initial -1, returns the input
		// list as is and publishes no progress.
		if (images[0] == null || images[0].size() < 1) {
			arrayList = images[0];
		} else if (mAlbumId < 0) {
			arrayList = images[0];
		} else {
			ArrayList<Long> fbImagesID = new ArrayList<Long>();
			// mergeIds is read by the same index as images[0], so it must hold one flag per image.
			ArrayList<Boolean> mergeIds = facebookAlbum.foundDeletedPhotosInFacebookAlbum(fbImagesID, images[0]);

			publishProgress(SET_INDETERMINED, FALSE);
			// The maximum is the caller's mNrOf, not the list size, so the bar only fills when
			// mNrOf equals the number of images that pass the check; for example, mNrOf 5 with 3
			// matching images stops at 3 of 5.
			publishProgress(SET_MAX, mNrOf);
			for (int i = 0; i < images[0].size(); i++) {
				long photoId = -1;
				if (facebookAlbum.isPhotoNeedToBeUploaded(mMode, images[0].get(i), mergeIds.get(i))) {
					images[0].get(i).facebookId = photoId;
					// pos counts only the images that pass the upload check, not every image
					// visited.
					++pos;
					publishProgress(SET_PROGRESS, pos);
				}
			}

			arrayList = images[0];
		}
		return arrayList;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is set up only while the activity is not finishing, and it spins as
		// indeterminate until the first SET_INDETERMINED message with FALSE arrives.
		if (!mActivity.isFinishing() && progDialog != null) {
			progDialog.setMessage("Uploading in progress...");
			progDialog.setTitle("Uploading photos");
			progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progDialog.setProgress(0);
			progDialog.setCancelable(false);
			progDialog.show();
			progDialog.setIndeterminate(true);
		}

		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		if (!mActivity.isFinishing() && progDialog != null) {
			// values[0] holds the command and values[1] its argument; unknown commands are
			// ignored.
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
	protected void onPostExecute(ArrayList<ImageEx> fbImages) {
		super.onPostExecute(fbImages);
		// Dismissal is skipped while the activity is finishing, and any exception from the dialog
		// is swallowed, so newAlbum is still reached.
		try {
			if (progDialog != null && progDialog.isShowing()) {
				if (!mActivity.isFinishing()) {
					progDialog.dismiss();
				}
			}
		} catch (Exception e) { 
		}
		
		mActivity.newAlbum(fbImages, mAlbumId);
	}
}
