package com.valvanix.globusphotoviewer.handlers;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

import com.valvanix.globusphotoviewer.ActivityGlobusPhotoViewer;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;

/**
 * Reacts to messages keyed by what and arg1. INSERT_MAP with STATE_START shows the progress
 * dialog, PROGRESS updates it, and INSERT_MAP with STATE_DONE refreshes the bitmap for arg2 and
 * dismisses the dialog.
 */
public class DbHandler extends Handler{
		private ActivityGlobusPhotoViewer activity;
		private ProgressDialog progressDialog;
		public DbHandler(ActivityGlobusPhotoViewer activity)
		{
			super();
			this.activity=activity;
			// The dialog is only built while the activity is alive, so progressDialog stays null
			// otherwise.
			if(!activity.isFinishing())
			{	
				progressDialog=new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("Creating image map...");
				progressDialog.setCancelable(false);
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==AlbumManager.INSERT_IMAGES && msg.arg1==AlbumManager.STATE_DONE)
			{
				// nothing to do for this state
			} else if(msg.what==AlbumManager.INSERT_MAP && msg.arg1==AlbumManager.STATE_DONE)
			{
				activity.getRenderer().refreshBitmap(msg.arg2);
				if(progressDialog!=null && progressDialog.isShowing())
				{
					if(!activity.isFinishing())
					{
						try {
							progressDialog.dismiss();
							// Once the dialog is gone, screen orientation follows the sensor
							// again.
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); 
						}
						catch(Exception ex) {
						
						}
					}
				}
			} else if(msg.what==AlbumManager.GET_MAP && msg.arg1==AlbumManager.STATE_DONE)
			{
				// nothing to do for this state
			}else if(msg.what==AlbumManager.PROGRESS)
			{
				if(!activity.isFinishing())  
				{
					if(progressDialog.isShowing()){
						// arg2 carries the maximum and arg1 the current progress.
						progressDialog.setMax(msg.arg2);
						progressDialog.setProgress(msg.arg1);
					}
				}
			}
			else if(msg.what==AlbumManager.INSERT_MAP && msg.arg1==AlbumManager.STATE_START)
			{
				if(progressDialog!=null && !progressDialog.isShowing())
				{
					if(!activity.isFinishing())  
					{
						progressDialog.show();
					}
				}
			}
		}
	}
