package com.valvanix.globusphotoviewer.map;

import com.google.android.maps.GeoPoint;

/**
 * Distances on a sphere of the earth's mean radius. GeoPoints hold microdegrees.
 */
public class GeoDistance {
	private static final double EARTH_RADIUS_KM = 6371;
	
	/**
	 * Great-circle distance in km (haversine), so Paris to London gives about 344 km.
	 */
	public double calcDstBetweenTwoPtsKm(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// h can pass 1 by rounding for opposite points, which asin would not take.
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(Math.min(1, h)));
	}
	
	/**
	 * The point reached from "from" after km along the great circle that starts at bearing
	 * degrees (0 north, 90 east). The longitude is brought back into -180..180.
	 */
	public GeoPoint getPointFromGivenDistanceKm(float km, int bearing, GeoPoint from) {
		double d = km / EARTH_RADIUS_KM;
		double brg = Math.toRadians(bearing);
		double lat1 = Math.toRadians(from.getLatitudeE6() / 1E6);
		double lon1 = Math.toRadians(from.getLongitudeE6() / 1E6);
		
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d)
				+ Math.cos(lat1) * Math.sin(d) * Math.cos(brg));
		double lon2 = lon1 + Math.atan2(Math.sin(brg) * Math.sin(d) * Math.cos(lat1),
				Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		
		double lonDeg = (Math.toDegrees(lon2) + 540) % 360 - 180;
		return new GeoPoint((int) Math.round(Math.toDegrees(lat2) * 1E6), (int) Math.round(lonDeg * 1E6));
	}
}
