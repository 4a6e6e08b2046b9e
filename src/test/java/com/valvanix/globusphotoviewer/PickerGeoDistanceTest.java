package com.valvanix.globusphotoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.GeoPoint;
import com.valvanix.globusphotoviewer.map.GeoDistance;

import org.junit.Test;

/** GeoDistance against known distances, and the destination point the ring is drawn with. */
public class PickerGeoDistanceTest {

	private final GeoDistance geo = new GeoDistance();
	private final GeoPoint paris = new GeoPoint(48856600, 2352200);

	@Test
	public void distanceOfKnownPlaces() {
		assertEquals(343.5, geo.calcDstBetweenTwoPtsKm(paris, new GeoPoint(51507400, -127800)), 0.5);
		assertEquals(0, geo.calcDstBetweenTwoPtsKm(paris, paris), 1e-9);
		// half the earth's circumference for opposite points, not NaN
		assertEquals(Math.PI * 6371, geo.calcDstBetweenTwoPtsKm(new GeoPoint(0, 0), new GeoPoint(0, 180000000)), 0.01);
	}

	@Test
	public void destinationLiesAtTheAskedDistanceAndBearing() {
		for (int bearing = -180; bearing < 180; bearing += 45) {
			GeoPoint p = geo.getPointFromGivenDistanceKm(100, bearing, paris);
			assertEquals(100, geo.calcDstBetweenTwoPtsKm(paris, p), 0.01);
			// initial bearing of the great circle from paris to the point
			double f1 = Math.toRadians(48.8566), f2 = Math.toRadians(p.getLatitudeE6() / 1e6);
			double dl = Math.toRadians(p.getLongitudeE6() / 1e6 - 2.3522);
			double got = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2),
					Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
			assertEquals(0, ((got - bearing) % 360 + 540) % 360 - 180, 0.01);
		}
		// east across the date line the longitude comes back from -180
		GeoPoint p = geo.getPointFromGivenDistanceKm(50, 90, new GeoPoint(0, 179900000));
		assertTrue(p.getLongitudeE6() < -179000000);
		assertEquals(50, geo.calcDstBetweenTwoPtsKm(new GeoPoint(0, 179900000), p), 0.01);
	}
}
