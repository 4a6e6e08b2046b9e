/*
 * Feeds a list with one row per music track: getView reuses a recycled row or inflates a new one,
 * then has listInflater fill it from the track at that position at the current scale. setScale
 * only stores the factor, so rows change size when the list next rebuilds them, as ListViewEx
 * forces with invalidateViews.
 */
package com.valvanix.globusphotoviewer.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valvanix.globusphotoviewer.R;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.interfaces.Scalable;

import java.util.ArrayList;

/**
 * Adapter listing music tracks. Rows come from musiclistinflater and are filled by ListInflater.
 */
public class MusicAdapter extends BaseAdapter implements Scalable<MusicEx> {
	
	private Context context;
	/**
	 * 1 is the unscaled size; a pinch in ListViewEx replaces it.
	 */
	private float scale = 1f;
	
	ListInflater listInflater = new ListInflater();
	
	private ArrayList<MusicEx> musics;
	
	public MusicAdapter(Context c, ArrayList<MusicEx> musics) {
		context = c;
		this.musics = musics;
	}
	
	@Override
	public int getCount() {
		return musics.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.musics.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they follow the row, not the track.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// Only new rows are inflated; every row is refilled at the current scale.
		if (v == null)
			v = ListInflater.inflate(context, R.layout.musiclistinflater);
		
		listInflater.setPositionMusicsList(musics.get(position), scale, v, context);
		
		return v;
	}
	
	@Override
	public ArrayList<MusicEx> getData() {
		return this.musics;
	}
	
	@Override
	public void setScale(float scale) {
		this.scale = scale;
	}
}
