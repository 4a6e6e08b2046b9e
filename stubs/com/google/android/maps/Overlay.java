/*
 * Stand-in for the Google Maps v1 add-on's Overlay (no registry serves the add-on): a layer the
 * MapView draws and offers touches and taps to. By itself it draws nothing and takes nothing.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap is taken, so the overlays below do not see it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Returns true when the touch is taken, so the map and the overlays below do not see it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
