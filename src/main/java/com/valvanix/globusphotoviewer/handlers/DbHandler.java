package com.valvanix.globusphotoviewer.handlers;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

import com.valvanix.globusphotoviewer.ActivityGlobusPhotoViewer;

/**
 * Reacts to messages keyed by what and arg1. what 0 with arg1 0 shows the progress dialog, what 3
 * updates it, and what 0 with arg1 1 refreshes the bitmap for arg2 and dismisses the dialog.
 */
public class DbHandler extends Handler{
		private ActivityGlobusPhotoViewer activity;
		private ProgressDialog progressDialog;
		public DbHandler(ActivityGlobusPhotoViewer acticity)
		{
			super();
			activity=acticity;
			// The dialog is only built while the activity is alive, so progressDialog stays null
			// otherwise.
			if(!activity.isFinishing())
			{	
				progressDialog=new ProgressDialog(acticity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("Creating image map...");
				progressDialog.setCancelable(false);
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1 && msg.arg1==1)
			{
				// nothing to do for this state
			} else if(msg.what==0 && msg.arg1==1)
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
			} else if(msg.what==2 && msg.arg1==1)
			{
				// nothing to do for this state
			}else if(msg.what==3)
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
			else if(msg.what==0 && msg.arg1==0)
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
