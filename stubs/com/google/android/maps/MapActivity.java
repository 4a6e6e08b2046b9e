/*
 * Stand-in for the Google Maps v1 add-on's MapActivity (no registry serves the add-on): the
 * activity a MapView lives in.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Tells whether the activity shows route information. */
	protected abstract boolean isRouteDisplayed();
}
