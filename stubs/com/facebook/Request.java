/*
 * Stand-in for the Facebook SDK 3 Request (the SDK sends it to Facebook's HTTPS Graph servers,
 * which can't be had here): one Graph API call, answered by the in-process GraphServer under the
 * session's application context.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	/**
	 * A null httpMethod sends a GET, as in the SDK.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = (httpMethod != null) ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	/**
	 * Asks for "me"; the callback gets the user, or null with the response's error.
	 */
	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphUser user = null;
				if (response.getGraphObject() != null) {
					final JSONObject json = response.getGraphObject().getInnerJSONObject();
					user = new GraphUser() {
						@Override
						public JSONObject getInnerJSONObject() {
							return json;
						}
					};
				}
				if (callback != null) {
					callback.onCompleted(user, response);
				}
			}
		});
	}

	/**
	 * Sends the request off the main thread; the callback runs on the main thread.
	 */
	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	/**
	 * Blocks until the answer is there. Without an open session Facebook answers with an OAuth
	 * error.
	 */
	Response executeAndWait() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(2500, "OAuthException", "An active access token must be used to query information about the current user."));
		}
		JSONObject json = GraphServer.answer(session.applicationContext, graphPath, parameters, httpMethod);
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			return new Response(null, new FacebookRequestError(error.optInt("code"), error.optString("type"), error.optString("message")));
		}
		return new Response(json, null);
	}
}
