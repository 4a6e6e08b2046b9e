/*
 * Declares a source of bitmaps fetched by integer id at a requested width and height.
 */
package com.valvanix.globusphotoviewer.interfaces;

import android.graphics.Bitmap;

public interface ImageProvider {
	public boolean isAsync();

	public Bitmap getImage(int id, int width, int height);

	public int[] getIds();
}
