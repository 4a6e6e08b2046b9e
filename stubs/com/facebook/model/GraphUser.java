/*
 * Stand-in for the Facebook SDK 3 GraphUser (the SDK talks to Facebook's servers, which can't be
 * had here): the signed-in user as answered by "me".
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
