/*
 * Stand-in for the Facebook SDK 3 SessionState (the SDK signs in through Facebook, which can't be
 * had here): the states the stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
