/*
 * Stand-in for the Facebook SDK 3 Response (the SDK talks to Facebook's servers, which can't be had
 * here): the answer to one Request, either a graph object or an error.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	/**
	 * An error answer has no graph object, as in the SDK.
	 */
	Response(final JSONObject json, FacebookRequestError error) {
		this.error = error;
		if (json == null || error != null) {
			graphObject = null;
		} else {
			graphObject = new GraphObject() {
				@Override
				public JSONObject getInnerJSONObject() {
					return json;
				}
			};
		}
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
