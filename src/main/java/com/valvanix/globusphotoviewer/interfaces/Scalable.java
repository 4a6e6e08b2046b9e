/*
 * Generic contract that exposes a list of T and accepts a float scale factor.
 */
package com.valvanix.globusphotoviewer.interfaces;

import java.util.ArrayList;

public interface Scalable<T> {
	ArrayList<T> getData();
	void setScale(float s);
}
