/*
 * Lets the user pick a start date and an end date. On OK it returns both as millisecond timestamps
 * in the extras "dateFrom" and "dateTo" with RESULT_OK. Cancel, or an end that is not after the
 * start, returns RESULT_CANCELED.
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.gui.ListViewEx;

import java.util.Date;

public class ActivityDatePicker extends Activity implements OnClickListener {
	ListViewEx sdcardMusics;
	DatePicker dpFrom, dpTo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datepicker);
		
		// Set listeners
		Button bOk = (Button)findViewById(R.id.bDpOk);
		bOk.setOnClickListener(this);
		Button bCancel = (Button)findViewById(R.id.bDpCancel);
		bCancel.setOnClickListener(this);
		
		dpFrom = (DatePicker)findViewById(R.id.dpAlbumFrom);
		dpTo = (DatePicker)findViewById(R.id.dpAlbumTo);
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		switch(v.getId()) {
		case R.id.bDpOk:
			i = new Intent();
			
			// The Date constructor counts years from 1900, so 2013 becomes 113, and the zero-based
			// month is passed through unchanged. The start is set to local midnight.
			Date dateFrom = new Date(dpFrom.getYear()-1900, dpFrom.getMonth(), dpFrom.getDayOfMonth(), 0, 0, 0);
			// The end is set to 23:59:59 so the whole last day is included. Picking the same day
			// for both gives dTo - dFrom = 86399000 ms, which still passes.
			Date dateTo = new Date(dpTo.getYear()-1900, dpTo.getMonth(), dpTo.getDayOfMonth(), 23, 59, 59);
			
			long dFrom = dateFrom.getTime();
			long dTo = dateTo.getTime();

			// Because the start is midnight and the end is the last second of its day, this only
			// fails when the end day is earlier than the start day.
			if(dTo > dFrom) {
				i.putExtra("dateFrom", dFrom);
				i.putExtra("dateTo", dTo);				
				setResult(RESULT_OK, i);
			}
			else {
				Toast.makeText(this, "Date interval is unvalid!", Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED, i);
			}
			
			finish();
			break;
		case R.id.bDpCancel:
			setResult(RESULT_CANCELED, i);
			finish();
			break;
		} // end switch
	} // end method 
} // end class
