/*
 * Stand-in for the Google Maps v1 add-on's MapController (no registry serves the add-on): moves
 * its MapView's centre and sets its zoom level.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point at once (the stand-in does not animate). */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Sets the zoom level, kept within the map's levels, and returns the level set. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}
