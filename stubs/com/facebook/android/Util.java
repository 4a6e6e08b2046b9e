/*
 * Stand-in for the Facebook SDK 3 com.facebook.android.Util (the SDK talks to Facebook's servers,
 * which can't be had here): parses a Graph answer.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/**
	 * Returns the answer as a JSON object; an answer holding "error" raises FacebookError with its
	 * message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
