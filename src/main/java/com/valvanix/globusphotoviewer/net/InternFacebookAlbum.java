/*
 * Mutable holder for one Facebook album plus its cover bitmap; the constructor sets -1 and
 * empty-string sentinels for unset values.
 */
package com.valvanix.globusphotoviewer.net;

import android.graphics.Bitmap;

public class InternFacebookAlbum {
	public long		id;
	public String	name;
	public String	description;
	public String	coverPhotoId;
	public long		count;
	public String	date;
	public Bitmap bmp;
	public String photoSource;
	
	public InternFacebookAlbum(){
		id =-1;
		name = "";
		description = "";
		coverPhotoId = "-1";
		count = -1;
		date = "";
		bmp = null;
		photoSource = "";
	}
}
