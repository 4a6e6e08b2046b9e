package com.valvanix.globusphotoviewer;

import com.valvanix.globusphotoviewer.data.ImageEx;

import java.util.ArrayList;

/**
 * State of the photo viewer kept across a configuration change: the index of the shown photo,
 * the count of missing photos, whether the slideshow runs, whether comments were edited and the
 * unfiltered image list with those edits.
 */
public class LocalDataBase {
	public int selected;
	public int counterDeletedPhotos;
	public boolean slideShowRunning;
	public boolean comUpdate;
	public ArrayList<ImageEx> imgs;

	public LocalDataBase() {
	}

	public LocalDataBase(int selected, int counterDeletedPhotos, boolean slideShowRunning, boolean comUpdate,
			ArrayList<ImageEx> imgs) {
		this.selected = selected;
		this.counterDeletedPhotos = counterDeletedPhotos;
		this.slideShowRunning = slideShowRunning;
		this.comUpdate = comUpdate;
		this.imgs = imgs;
	}
}
