/*
 * Non-interactive overlay of markers centered on their points. draw replaces the shadow argument
 * with shadowEnable, which is false unless changed. Tap and touch handlers decline every event,
 * and addOverlay and clearOverlay repopulate after each change.
 */
package com.valvanix.globusphotoviewer.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class ItemizedOverlayRing extends ItemizedOverlay<OverlayItem> {
    private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
    private Context  context;
    private boolean shadowEnable ;
    
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The caller's shadow flag is ignored, so both draw passes use shadowEnable.
		super.draw(canvas, mapView, shadowEnable);
	}
	
	
	public ItemizedOverlayRing(Drawable defaultMarker, Context context) {
	  this(defaultMarker);
	  this.context = context;
	  this.shadowEnable = false;
	}
	
    public ItemizedOverlayRing(Drawable defaultMarker) {
      // boundCenter anchors the marker's middle on the point, unlike the bottom anchor of the
      // pushpin overlay.
      super(boundCenter(defaultMarker));
    }

	@Override
	protected OverlayItem createItem(int i) {
	  return mapOverlays.get(i);
	}
	  
	@Override
	public int size() {
	  return(mapOverlays.size());
	}
	
	@Override
	protected boolean onTap(int index) { 
	    // Returning false lets the tap fall through to other overlays and the map.
	    return false; 
	}

	@Override    
	public boolean onTouchEvent(MotionEvent event, MapView mapView) { 
    	// Returning false leaves every touch to the MapView and the overlays beneath this one.
    	return false;
	}

	public void addOverlay(OverlayItem overlay) {
	  mapOverlays.add(overlay);
	  populate();
	}
	
	public void clearOverlay()
	{
		mapOverlays.clear();
		// populate after clear makes ItemizedOverlay see size 0 and drop its cached items.
		populate();
	}
}
