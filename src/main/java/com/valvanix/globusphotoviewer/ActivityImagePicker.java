/*
 * Shows the images passed in the "images" intent extra as either a list or a grid and returns the
 * user's choice to the caller. Both views get their own ImageAdapter built from the same images
 * list, and taps in either view go through onClickExe, which toggles an image's selection state.
 * When the "firstLast" extra is 7 it also records a start date and an end date. OK returns either
 * those two dates as millisecond extras or the list adapter's data, and Cancel returns
 * RESULT_CANCELED.
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.gui.ImageAdapter;
import com.valvanix.globusphotoviewer.gui.ListViewEx;

import java.util.ArrayList;
import java.util.Date;

public class ActivityImagePicker extends Activity implements View.OnClickListener
{
	ImageView imageView;
	ListViewEx sdcardImages;
	GridView gridView;
	/**
	 * True while the list is shown and false while the grid is shown; the image view's click
	 * listener flips it.
	 */
	boolean mode = true;
	/**
	 * Value of the "firstLast" extra, -1 when the extra is absent; 7 switches onClickExe and the
	 * OK branch of onClick into range mode.
	 */
	int firstLast;

	/**
	 * Start and end dates chosen in range mode; positionCounter counts how many of them have been
	 * recorded, from 0 to 2.
	 */
	Date positionFirst;
	Date positionLast;
	int positionCounter;
	/**
	 * onClickExe only toggles image state while this is true; it starts true.
	 */
	boolean selectable;

	private EasyTracker easyTracker = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		easyTracker = EasyTracker.getInstance(this);

		// Both dates start as the creation time, so OK pressed after a single tap still sends that
		// tapped date and the creation time.
		positionFirst = new Date();
		positionLast = new Date();
		positionCounter = 0;
		selectable = true;

		FileLog.addLog("ActivityImagePicker beg");
		ArrayList<ImageEx > images = this.getIntent().getParcelableArrayListExtra("images");
		// The analytics label tells a null list from an empty one, and both cases end with
		// RESULT_CANCELED.
		if(images == null || images.size() < 1)
		{
			if (images == null)
			{
				if (easyTracker != null)
					easyTracker.send(MapBuilder.createEvent("cat_error",       // Event category (required)
							this.getClass().getSimpleName(),                // Event action (required)
							"lab_images_null_2",    // Event label
							null).            // Event value
							build()
					);
			}
			else
			{
				if (easyTracker != null)
					easyTracker.send(MapBuilder.createEvent("cat_error",       // Event category (required)
							this.getClass().getSimpleName(),                // Event action (required)
							"lab_images_size_is_zero",    // Event label
							null).            // Event value
							build()
					);
			}
			FileLog.addLog("images.size() < 1");
			Intent i = new Intent();
			this.setResult(RESULT_CANCELED, i);
			finish();
		}
		
		firstLast = this.getIntent().getIntExtra("firstLast", -1);

		setContentView(R.layout.sdcard);
		sdcardImages = (ListViewEx)findViewById(R.id.sdcardList);
		gridView  = (GridView)findViewById(R.id.gridviewList);
						
		final LinearLayout ll = (LinearLayout)findViewById(R.id.imageViews);
		// The container holds only one of the two views at a time, so it is cleared before a view
		// is added.
		ll.removeAllViews();
		ll.addView(sdcardImages);

		// Each view gets its own adapter, and both start in ALL.
		final ImageAdapter imageAdapterList  = new ImageAdapter(this, images, ImageAdapter.ALL);
		sdcardImages.setAdapter(imageAdapterList);

		final ImageAdapter imageAdapterGrid = new ImageAdapter(this, images, ImageAdapter.ALL);
		gridView.setAdapter(imageAdapterGrid);
		
		imageView = (ImageView)findViewById(R.id.imageViewListGrid);
		imageView.setImageResource(R.drawable.ic_images_grid);
		// Swaps which view sits in the container and shows the icon of the other layout. Both
		// views are invalidated so they redraw with the current selection states.
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mode)
				{
					mode = false;
					imageView.setImageResource(R.drawable.ic_images_list);
					
					ll.removeAllViews();
					ll.addView(gridView);
				} else
				{
					mode = true;
					imageView.setImageResource(R.drawable.ic_images_grid);
					
					ll.removeAllViews();
					ll.addView(sdcardImages);
				}
				
				sdcardImages.invalidateViews();
				gridView.invalidateViews();
			}
		});
		
		Button bOk = (Button)findViewById(R.id.bSelectOK);
		bOk.setOnClickListener(this);
		Button bCancel = (Button)findViewById(R.id.bSelectCancel);
		bCancel.setOnClickListener(this);
		
		RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroupList);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// radioAll gives both adapters ALL, and any other button gives them SELECTED, so
				// list and grid stay in step.
				if(checkedId == R.id.radioAll)
				{
					imageAdapterList.setState(ImageAdapter.ALL);
					imageAdapterGrid.setState(ImageAdapter.ALL);
				} else
				{
					imageAdapterList.setState(ImageAdapter.SELECTED);
					imageAdapterGrid.setState(ImageAdapter.SELECTED);
				}
				sdcardImages.invalidateViews();
				gridView.invalidateViews();
			}
		});
		
		// A tap goes to onClickExe and then redraws the list so the toggled state shows at once.
		sdcardImages.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				ImageEx image = (ImageEx)sdcardImages.getItemAtPosition(position);
				onClickExe(image);
				sdcardImages.invalidateViews();
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				ImageEx image = (ImageEx)gridView.getItemAtPosition(position);
				onClickExe(image);
				gridView.invalidateViews();
			}
		});
		FileLog.addLog("ActivityImagePicker end");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * In range mode the first tap records the start date and the second tap the end date. Later
	 * taps leave both dates unchanged. While selectable is true, every tap in any mode flips
	 * image.state between 0 and 1.
	 */
	private void onClickExe(ImageEx image)
	{
		// for select start and end of photos for the album
		if(firstLast==7)
		{
			// The first tap stores the start date and moves the counter to 1. The second tap
			// stores the end date and moves it to 2, so later taps skip both branches.
			if(positionCounter == 0)
			{
				positionFirst = image.date;
				Toast.makeText(this.getBaseContext(),
						"Start photo selected!\n\nNow select End photo for the album."
						, Toast.LENGTH_SHORT).show();
				positionCounter++;
			}
			else if(positionCounter == 1) {
				positionLast = image.date;
				Toast.makeText(this.getBaseContext(),
						"End photo selected!\n\nConfirm with Ok to continue."
						, Toast.LENGTH_SHORT).show();
				positionCounter++;
				selectable=true;
			}

		}
		// Flips between NONE and SELECTED, so an image tapped twice ends up NONE again; this
		// happens in range mode too.
		if(selectable) {
			if (image.state == ImageEx.NONE)
				image.state = ImageEx.SELECTED;
			else
				image.state = ImageEx.NONE;
		}

	}
	
	/**
	 * Handles the OK and Cancel buttons registered in onCreate.
	 */
	public void onClick(View v)
	{
		Intent i = new Intent();
		
		switch (v.getId())
		{
		case R.id.bSelectOK:							
			i = new Intent();
			// In range mode the two dates are sent as "posFirst" and "posLast"; in any other mode
			// the list adapter's data is sent under "imageEx".
			if(firstLast==7)
			{
				// Puts the earlier date first whatever order the taps came in, so taps on images
				// dated 500 ms and then 200 ms send posFirst 200 and posLast 500.
				if(positionLast.getTime() < positionFirst.getTime()) { // swap two positions
					Date temp = positionLast;
					positionLast = positionFirst;
					positionFirst = temp;
				}
				i.putExtra("posFirst", positionFirst.getTime());
				i.putExtra("posLast", positionLast.getTime());

			}
			else
				i.putExtra("imageEx", ((ImageAdapter) sdcardImages.getAdapter()).getData());	
			FileLog.addLog("ActivityImagePicker R.id.bSelectOK");
			setResult(RESULT_OK, i);
			finish();
			break;
		case R.id.bSelectCancel:	
			FileLog.addLog("ActivityImagePicker R.id.bSelectCancel");
			// The empty Intent created at the top goes back with the cancel result.
			setResult(RESULT_CANCELED, i);
			finish();
			break;
		}		
	}
}
