/*
 * Stand-in for the Facebook SDK 3 GraphObject (the SDK talks to Facebook's servers, which can't be
 * had here): one JSON object of a Graph answer.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();
}
