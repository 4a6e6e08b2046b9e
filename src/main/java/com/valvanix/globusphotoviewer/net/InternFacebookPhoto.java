/*
 * Mutable holder for one Facebook photo; mobileid stays -1 until the photo is stored in the
 * gallery.
 */
package com.valvanix.globusphotoviewer.net;

import android.graphics.Bitmap;

public class InternFacebookPhoto {
	public String id; // global unique id;
	public long mobileid; // local unique id;
	public String name;
	public String source;
	public String picture;
	public Bitmap bmp;

	public InternFacebookPhoto() {
		id = "-1";
		mobileid = -1;
		name = "";
		source = "";
		picture = "";
		bmp = null;
	}
}
