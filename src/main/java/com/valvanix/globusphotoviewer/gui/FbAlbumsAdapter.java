/*
 * Feeds a list of Facebook albums to a list view. A row is inflated from the album layout only
 * when no recycled view is passed in. Every row, new or recycled, is then filled by the shared
 * ListInflater with the album at that position and the current scale. setScale changes the size
 * used by rows bound after the call. getData hands back the list object given to the constructor.
 */
package com.valvanix.globusphotoviewer.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valvanix.globusphotoviewer.R;
import com.valvanix.globusphotoviewer.interfaces.Scalable;
import com.valvanix.globusphotoviewer.net.InternFacebookAlbum;

import java.util.ArrayList;

public class FbAlbumsAdapter extends BaseAdapter implements Scalable<InternFacebookAlbum>{
	
	private Context context;
	private float scale = 1f;
	
	ListInflater listInflater = new ListInflater();
	
	private ArrayList<InternFacebookAlbum> fbAlbums;
	
	public FbAlbumsAdapter(Context c, ArrayList<InternFacebookAlbum> fbAlbums) {
		context = c;
		this.fbAlbums = fbAlbums;
	}
	
	@Override
	public int getCount() {
		return fbAlbums.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.fbAlbums.get(position);
	}
	
	@Override
	public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order rather than the album.
        return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// A recycled row still gets rebound below, so its old album's content is replaced.
		if (v == null)
	   	   	v = ListInflater.inflate(context, R.layout.fbalbumslistinflater);
	   	
	   	listInflater.setPositionFbAlbumsList(fbAlbums.get(position), scale, v);

		return v;
	}
	
	@Override
	public ArrayList<InternFacebookAlbum> getData(){
		return this.fbAlbums;
	}

	@Override
	public void setScale(float scale) {
		this.scale = scale;		
	}
}
