package com.valvanix.globusphotoviewer;

import android.util.Log;

/**
 * Writes one line to the debug log.
 */
public class FileLog {

	private static final String TAG = "GPV";

	public static void addLog(String line) {
		Log.d(TAG, line);
	}
}
