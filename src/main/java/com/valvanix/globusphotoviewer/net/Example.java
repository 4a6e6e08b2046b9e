package com.valvanix.globusphotoviewer.net;

import android.app.Activity;
import android.os.Bundle;

public class Example extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the base Activity setup runs here; no content view is set.
		super.onCreate(savedInstanceState);
	}
}
