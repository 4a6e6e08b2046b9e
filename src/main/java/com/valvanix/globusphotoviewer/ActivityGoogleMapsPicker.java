/*
 * Lets the user select photos whose locations lie within a chosen radius on a map. onCreate reads
 * the images extra, sets up the radius spinner and map, draws a red ring marker and starts
 * GoogleMapGeneratePushpinsTask; onPushpinsGenerationFinish receives the finished pushpin overlay,
 * builds imageGeoPoints at the same indices as images, and centres the map on the first located
 * photo. Shared state is sourcePoint (the circle centre), activeR (the radius in km) and the ring
 * overlay; the spinner, the custom-radius dialog and setSourcePoint each redraw the ring and
 * report how many points fall inside. OK marks each image SELECTED or NONE and returns the list
 * under "imageEx".
 */
package com.valvanix.globusphotoviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.map.CustomItemizedOverlay;
import com.valvanix.globusphotoviewer.map.GeoDistance;
import com.valvanix.globusphotoviewer.map.ItemizedOverlayRing;
import com.valvanix.globusphotoviewer.map.task.GoogleMapGeneratePushpinsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActivityGoogleMapsPicker extends MapActivity implements View.OnClickListener{
	private GeoPoint sourcePoint;
	private MapView mapView;
	private MapController mapController;
	private List<Overlay> mapOverlays;
	private ArrayList<ImageEx> images;
	/**
	 * Holds the points in the same order as images, including 0,0 points for photos without
	 * location, so that selectImages can pair them by index.
	 */
	private ArrayList<GeoPoint> imageGeoPoints = new ArrayList<GeoPoint>();
	/**
	 * Search radius in km, starting at 1 until the spinner or the dialog sets it.
	 */
	private float activeR = 1;
	private ItemizedOverlayRing itemizedOverlayRing ;
	Drawable ringPart;
	final Random myRandom = new Random();
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		images = getIntent().getParcelableArrayListExtra("images");
        if (images.size() < 1){
        	Intent i = new Intent();
			setResult(RESULT_CANCELED, i);
			finish();
        }
		setContentView(R.layout.locationpicker);
		
		Button bOk = (Button) findViewById(R.id.LP_B_ok);
		bOk.setOnClickListener(this);
		Button bCancel = (Button) findViewById(R.id.LP_B_cancel);
		bCancel.setOnClickListener(this);
		
		Spinner spinner = (Spinner) findViewById(R.id.LP_SP_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.planets_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Preselects the entry at index 5 of the radius list.
		spinner.setSelection(5);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String str = parent.getItemAtPosition(pos).toString();
				// Entries other than "Other" are in the form "N km"; stripping " km" from "50 km"
				// leaves "50", which parses to 50.0.
				if (!str.equals("Other")){
					str = str.replace(" km", "");
					activeR = Float.valueOf(str);
					// updateRing returns at once while sourcePoint is still null.
					updateRing(activeR,sourcePoint,itemizedOverlayRing);
					mapView.invalidate();
					int nrof = getNrOfPointsInside();
					if(nrof>0)
						Toast.makeText(getBaseContext(), "Selected: "+nrof+" photos", Toast.LENGTH_SHORT).show();
				}
				else{
					showDialogForRselection();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {			
			}
		});
		mapView = (MapView) findViewById(R.id.LP_MV_map);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		
		mapController = mapView.getController();
		
		mapOverlays = mapView.getOverlays();
		Drawable d = getResources().getDrawable(R.drawable.green_pushpin);
		
		
		// small red dot used for each point of the ring
		Bitmap bmpMap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpMap);

        Paint pp = new Paint();
        pp.setColor(Color.RED);
        c.drawCircle(10, 10, 5, pp); 

        
        ringPart = new BitmapDrawable(bmpMap); 
		itemizedOverlayRing = new ItemizedOverlayRing(ringPart,getBaseContext());		
		mapOverlays.add(itemizedOverlayRing);
		CustomItemizedOverlay itemizedOverlay = new CustomItemizedOverlay(d,this);
        // The pushpins are built off the UI thread; imageGeoPoints is filled only after
        // onPushpinsGenerationFinish runs.
        new GoogleMapGeneratePushpinsTask(this,itemizedOverlay,images).execute(1);
		
	}
	
	/**
	 * Required by MapActivity; it returns false because no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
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
		switch (v.getId()) {
			case R.id.LP_B_ok:
				i = new Intent();

				int nrof = selectImages();
				if (nrof > 0)
					Toast.makeText(getBaseContext(),
							"Selected: " + nrof + " photos",
							Toast.LENGTH_SHORT).show();
				i.putExtra("imageEx", images);
				setResult(RESULT_OK, i);
				finish();
				break;

			case R.id.LP_B_cancel:
				setResult(RESULT_CANCELED, i);
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * Counts photos that have a location, meaning latitude or longitude is non-zero; with three
	 * images at (0,0), (0,0) and (48000000,2000000), cnt is 1, so the overlay is added.
	 */
	public void onPushpinsGenerationFinish(CustomItemizedOverlay io) {
		int cnt = 0;
		for (int i = 0; i < images.size(); i++) {
			ImageEx image = images.get(i);

			GeoPoint p = new GeoPoint(image.latitude, image.longitude);
			imageGeoPoints.add(p);
			if (image.latitude != 0 || image.longitude != 0)
				cnt++;
		}

		if (cnt >= 1) {
			io.setImages(images);
			mapOverlays.add(io);
			
			// The first located photo becomes the circle centre, which also draws the ring and
			// shows the count.
			GeoPoint gps = null; 
			for (GeoPoint gp : imageGeoPoints ) {
				if (gp.getLatitudeE6() != 0 || gp.getLongitudeE6() != 0){
					gps = gp;
					break;
				}
				
			}
			
			if (gps != null) {
				setSourcePoint(gps);
				mapController.animateTo(gps);
			}
			// Zoom level 4 is applied even when no point was animated to.
			mapController.setZoom(4);
		} else {
			Intent i = new Intent();
			Toast.makeText(getBaseContext(),
					"No photos with location data found!", Toast.LENGTH_LONG)
					.show();
			setResult(RESULT_CANCELED, i);
			finish();

		}
	}
	
	/**
	 * Clears the ring, then adds one point at distance r for each stp-degree bearing, plus the
	 * centre: with stp 5, bearings -180 to 175 give 72 points, 73 items in all.
	 */
	private void updateRing(float r,GeoPoint sp, ItemizedOverlayRing ior){
		if (ior==null || sp == null)
			return;
		ior.clearOverlay();
		int stp = 5;
		GeoDistance go = new GeoDistance();
		// one ring point every stp degrees of bearing, at distance r from sp
		for (int i = -180; i < 180; i = i + stp){
			GeoPoint pr = go.getPointFromGivenDistanceKm(r,i,sp);
			OverlayItem oi = new OverlayItem(pr,"","");
			ior.addOverlay(oi);
		}
		OverlayItem oi = new OverlayItem(sp,"","");
		ior.addOverlay(oi);
	}
	
	/**
	 * Coarser steps for small radii and finer ones for large radii; for example, r = 50 gives 5,
	 * and anything above 1000 gives 1.
	 */
	private int getStep(float r){
		int stp;
		//r=10km   result = 10
		//r=100km  result = 5
		//r=1000km result = 2
		
		if(r<=10) 
			stp = 10;
		else if (r<= 100)
			stp = 5;
		else if (r<=1000)
			stp = 2;
		else
			stp = 1;
		return stp;
	}
	
	/**
	 * Shows the computed distance in km between two fixed points, given in microdegrees.
	 */
	private void test(){
		 GeoDistance go = new GeoDistance();
		 GeoPoint p1 = new GeoPoint(40*1000000 ,12*1000000);
		 GeoPoint p2 = new GeoPoint(50*1000000 ,-13*1000000);
		 
		 Toast.makeText(getBaseContext(),
					go.calcDstBetweenTwoPtsKm(p1,p2)+"",  Toast.LENGTH_LONG)
					.show();
    	
	}
	
    /**
     * Copies the point, so later changes to the caller's GeoPoint do not move the circle.
     */
    public void setSourcePoint(GeoPoint p){
		sourcePoint = new GeoPoint(p.getLatitudeE6(),p.getLongitudeE6());
		updateRing(activeR,sourcePoint,itemizedOverlayRing);
		mapView.invalidate();
		int nrof = getNrOfPointsInside();
		Toast.makeText(getBaseContext(), "Selected: "+nrof+" photos", Toast.LENGTH_SHORT).show();
    }

    /**
     * Counts points with distance to sourcePoint of at most activeR, skipping 0,0 points; with
     * activeR 10, points at 3 km and 12 km give 1.
     */
    private int getNrOfPointsInside(){
    	int nrof = 0;
		GeoDistance go = new GeoDistance();
    	for (GeoPoint gp : imageGeoPoints ) {
    		double dst = go.calcDstBetweenTwoPtsKm(sourcePoint,gp);
    		if (dst <= activeR && (gp.getLatitudeE6() != 0 || gp.getLongitudeE6() != 0))
    			nrof++;
		}
    	return nrof;
    }
    
    
    /**
     * Resets every paired image to NONE before marking those inside the circle SELECTED, so an
     * earlier selection does not carry over.
     */
    private int selectImages(){
    	int nrof = 0;
		GeoDistance go = new GeoDistance();
    	// imageGeoPoints stays empty until the pushpin task has finished; until then no image changes.
    	for (int i = 0; i <imageGeoPoints.size(); i++){
    		GeoPoint gp = imageGeoPoints.get(i); 
    		ImageEx im = images.get(i);
    		double dst = go.calcDstBetweenTwoPtsKm(sourcePoint,gp);
    		im.state= ImageEx.NONE;
    		if (dst <= activeR && (im.latitude != 0 || im.longitude != 0)){
    			im.state = ImageEx.SELECTED;
    			nrof++;
    		}
		}
    	return nrof;
    }
    
    /**
     * Gives each image a fixed microdegree base plus an offset of up to 300000 each way, which is
     * at most 0.3 degrees.
     */
    private void fillGeoCoordinates(){
    	for (ImageEx image : images ) {
    		image.latitude = (int) (51507778.16772461 + getRandomNumber(-300000,300000));
			image.longitude = (int) (-128056.00464344025 + getRandomNumber(-300000,300000));
		}
    }
    // a random number will be generated between min and max parameters.
    private int getRandomNumber(int min, int max){
        // nextFloat lies in [0,1); adding rndValue/(max-min) stretches it slightly, and the clamp
        // below keeps the result at or below max. For -300000..300000 and 0.5: 0.5 + 0.5/600000 ≈
        // 0.50000083, times 600000 gives 300000, so the result is 0.
        float rndValue = myRandom.nextFloat();
        rndValue += rndValue / (max - min);
        int temp = min + (int)((max - min) * rndValue);
        if (temp > max)
            temp = max;
        return temp;
    }
    
    /**
     * Opens a non-cancelable dialog that lets the user type a custom radius when "Other" is
     * chosen.
     */
    private void showDialogForRselection(){
    	  
    	         AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	     builder.setCancelable(false);
    	      builder.setTitle("Select area in km...");
    	        

    	        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    	        View layout = inflater.inflate(R.layout.dialogmapselectr,(ViewGroup) findViewById(R.id.DMRS_LL_layout));
     
    	        
    	        final EditText etRadius = (EditText) layout.findViewById(R.id.DMRS_ET_radius);
    	        
    	        builder.setView(layout);

    	        
    	        
    	                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int which) {
    	                              dialog.cancel();
    	                    }
    	                });
    	        
    	                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    	
    	                    	String str = etRadius.getText().toString();
    	                    	float val = 0;
    	                    	// Text that does not parse leaves val at 0, which the positive
    	                    	// check below rejects, so the radius stays unchanged.
    	                    	try{ 
    	                    		val = Float.valueOf(str);
    	                    	}
    	                    	catch (Exception e){
    	                    		
    	                    	}
    	                    	// radius is limited to the earth radius in km
    	                    	if (val > 6371){
    	                    		val = 6371;
    	                    	}
    	                    	
    	                    	// Only a positive radius is applied; it then redraws the ring and
    	                    	// reports the count, as the spinner path does.
    	                    	if (val > 0){
	    	                    	activeR = val;
	    							updateRing(activeR,sourcePoint,itemizedOverlayRing);
	    							mapView.invalidate();
	    							int nrof = getNrOfPointsInside();
	    							Toast.makeText(getBaseContext(), "Selected: "+nrof+" photos", Toast.LENGTH_SHORT).show();
    	                    	}
    	                    }
    	                });



    	            AlertDialog alert = builder.create();

    	            alert.show();
    	        
    }

}
