/*
 * Bundles a list of albums with two counters for the edit task. The no-argument constructor starts
 * both counters at -1 with an empty list; the other constructor stores the given list reference as
 * is.
 */
package com.valvanix.globusphotoviewer.net.dummy;

import com.valvanix.globusphotoviewer.net.InternFacebookAlbum;

import java.util.ArrayList;

public class FbAlbumsDummyClass {

	public int nrOfNewest;
	public int nrOfMissing;
	public ArrayList<InternFacebookAlbum> facebookAlbumsData;
	  	
	public FbAlbumsDummyClass(){
		nrOfNewest = -1;
		nrOfMissing = -1;
		facebookAlbumsData = new ArrayList<InternFacebookAlbum>();
	}
	public FbAlbumsDummyClass(int nrOfNewest, int nrOfMissing, ArrayList<InternFacebookAlbum> facebookAlbumsData){
		this.nrOfNewest = nrOfNewest;
		this.nrOfMissing = nrOfMissing;
		this.facebookAlbumsData = facebookAlbumsData;
	}
}
