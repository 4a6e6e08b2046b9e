/*
 * Stand-in for the Facebook SDK 3 HttpMethod (the SDK talks to Facebook's servers, which can't be
 * had here): the methods a Request is sent with.
 */
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
