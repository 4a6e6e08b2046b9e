/*
 * Presents MapEx album titles as an ImageProvider: getImage renders the title for an id with a
 * fixed gravity through MapEx.getText. getIds returns the same MapEx album ids, so labels match
 * map entries id for id.
 */
package com.valvanix.globusphotoviewer.provider;

import android.graphics.Bitmap;

import com.valvanix.globusphotoviewer.interfaces.ImageProvider;

public class TextEx implements ImageProvider {

	private MapEx imageProvider = null;
	private int gravity = 0;
	
	public TextEx(MapEx albumProvider, int gravity) {
		this.imageProvider = albumProvider;
		this.gravity = gravity;
	}
	
	@Override
	public int[] getIds() {
		return this.imageProvider.getIds();
	}

	@Override
	public Bitmap getImage(int id, int width, int height) {
		return this.imageProvider.getText(id, width, height, this.gravity);
	}

	public Bitmap getText(int id, int width, int height) {
		return null;
	}

	@Override
	public boolean isAsync() {
		return false;
	}

}
