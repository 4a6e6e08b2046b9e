/*
 * Background task that downloads each photo's bitmap through FacebookAlbum.getFacebookAlbumPhoto,
 * saves it into the device gallery with MediaStore, and records the new media id in the photo's
 * mobileid. A horizontal dialog is driven by command and value pairs sent through publishProgress.
 * onPreExecute stamps the start time in dFrom, onPostExecute stamps the end time in dTo, and both
 * go with the updated photo list to the activity's createAlbumFromFbAlbum.
 */
package com.valvanix.globusphotoviewer.net.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.valvanix.globusphotoviewer.ActivityFacebookAlbumDownload;
import com.valvanix.globusphotoviewer.net.FacebookAlbum;
import com.valvanix.globusphotoviewer.net.InternFacebookPhoto;

import java.util.ArrayList;
import java.util.Date;

public class FbAlbumDownloadAndStorePhotosTask extends AsyncTask<Integer, Integer, ArrayList<InternFacebookPhoto>> {
	private static final int SET_INDETERMINED = 0;
	private static final int SET_MAX = 1;
	private static final int SET_PROGRESS = 2;
	private static final int TRUE = 1;
	private static final int FALSE = 0;
	
	ActivityFacebookAlbumDownload mActivity;
	FacebookAlbum facebookAlbum;
	ArrayList<InternFacebookPhoto> facebookAlbumPhotos;
	private ProgressDialog progDialog;
    long dFrom;
	long dTo;
	long mAlbumId;
	
	public FbAlbumDownloadAndStorePhotosTask(ActivityFacebookAlbumDownload activity, FacebookAlbum facebookAlbum, ArrayList<InternFacebookPhoto> facebookPhotosData) {
		mActivity = activity;
		this.facebookAlbum = facebookAlbum;
		facebookAlbumPhotos = facebookPhotosData;
		progDialog = new ProgressDialog(activity);
	}
	
	@Override
	protected ArrayList<InternFacebookPhoto> doInBackground(Integer... params) {
		// A null album source, a null list or an empty list returns the list unchanged with no
		// progress sent; onPostExecute still dismisses the dialog and calls the activity.
		if (facebookAlbum == null || facebookAlbumPhotos == null || facebookAlbumPhotos.size() == 0) {
			return facebookAlbumPhotos;
		} else {
			publishProgress(SET_INDETERMINED, FALSE);
			publishProgress(SET_MAX, facebookAlbumPhotos.size());
			int i = 0;
			for(InternFacebookPhoto ph : facebookAlbumPhotos){
				// The current time's toString serves as both the title and the description of each
				// gallery entry.
				Date date = new Date();
				String time =  date.toString();  
				Bitmap bmp = facebookAlbum.getFacebookAlbumPhoto(ph.source);
				if(bmp!=null){
					// store in the gallery and keep the media id from the returned content URI
					String url = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bmp, time, time);
					if (url != null) {
						// The media id is the last path segment of the returned URI; for example,
						// .../media/1234 gives 1234. parseInt throws if that segment is not a
						// number or does not fit in an int.
						ph.mobileid = Integer.parseInt(url.substring(url.lastIndexOf("/")+1, url.length()));
					}
				}
				
				// The counter advances for every photo, even when the bitmap is null or the insert
				// returns null, so the bar always reaches the list size.
				++i;
				publishProgress(SET_PROGRESS, i);
			}
			return facebookAlbumPhotos;
		}
	}

	@Override
	protected void onPreExecute() {
		if (!mActivity.isFinishing() && progDialog != null) {
			progDialog.setMessage("Downloading in progress...");
			progDialog.setTitle("Downloading photos");
			progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progDialog.setProgress(0);
			progDialog.setCancelable(false);
			progDialog.show();
			progDialog.setIndeterminate(true);
	        // dFrom is set only when the dialog is shown (else 0), in whole seconds like date_added.
	        dFrom = new Date().getTime() / 1000 * 1000;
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
	protected void onPostExecute(ArrayList<InternFacebookPhoto>  photos) {
		super.onPostExecute(photos);
		try {
			if (progDialog != null && progDialog.isShowing()) {
				if (!mActivity.isFinishing()) {
					progDialog.dismiss();
				}
			}
		} catch (Exception e) { 
		}
        // dTo is in plain milliseconds, while dFrom was rounded down to the second, so the window
        // covers the whole run; for example, a start at 10750 ms gives dFrom 10000.
        dTo = new Date().getTime();
		mActivity.createAlbumFromFbAlbum(dFrom, dTo, photos);
	}
}
