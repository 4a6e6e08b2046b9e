/*
 * Stand-in for the Facebook SDK 3 com.facebook.android.FacebookError (the SDK talks to Facebook's
 * servers, which can't be had here): an error answer of the Graph API, unchecked as in the SDK.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
