/*
 * Lists the device's external audio tracks from MediaStore and returns the one the user taps. On
 * open it marks the track whose display name matches the "music" extra and scrolls to it. A tap
 * clears every track's state, marks the tapped MusicEx SELECTED and returns it under "musicEx"
 * with RESULT_OK, while Cancel clears the states and returns RESULT_CANCELED.
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.valvanix.globusphotoviewer.data.MusicEx;
import com.valvanix.globusphotoviewer.gui.ListViewEx;
import com.valvanix.globusphotoviewer.gui.MusicAdapter;

import java.util.ArrayList;

public class ActivityMusicPicker extends Activity implements View.OnClickListener
{
	ListViewEx sdcardMusics;
	MusicEx mMusic = null;
	ArrayList<MusicEx > musics = new ArrayList<MusicEx >();

	private EasyTracker easyTracker = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		musics = MusicEx.getMusicsFromMedia(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		setContentView(R.layout.sdmusics);
		mMusic = this.getIntent().getParcelableExtra("music");
		easyTracker = EasyTracker.getInstance(this);

		// findSelectedMusic also sets the matched track's state, so it must run on the same list
		// the adapter shows.
		int pos = findSelectedMusic(musics, mMusic);
		MusicAdapter musicAdapter  = new MusicAdapter(this, musics);
		sdcardMusics = (ListViewEx)findViewById(R.id.sdcardListMusic);
		sdcardMusics.setAdapter(musicAdapter);
		sdcardMusics.setSelection(pos);
		sdcardMusics.invalidateViews();
		
		Button bCancel = (Button)findViewById(R.id.bSelectCancel);
		bCancel.setOnClickListener(this);

		sdcardMusics.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				MusicEx music = (MusicEx)sdcardMusics.getItemAtPosition(position);
				// Clearing first drops the mark that findSelectedMusic set, so only the tapped
				// track is SELECTED.
				clearSelectedMusic(musics);
				Intent i = new Intent();
				music.state = MusicEx.SELECTED;
				i.putExtra("musicEx", music);
				ActivityMusicPicker.this.setResult(RESULT_OK, i);
				finish();
			}
		});
	}	

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void onClick(View v)
	{
		Intent i = new Intent();		
		switch (v.getId())
		{
		case R.id.bSelectCancel:	
			clearSelectedMusic(musics);
			setResult(RESULT_CANCELED, i);
			finish();
			break;
		}		
	}
	
	/**
	 * Returns the index of the first track whose display_name equals the given one and marks that
	 * track SELECTED, or 0 when either argument is null. A null entry or a null name stops the
	 * scan early; a null name also sends an analytics event. With no match the result is
	 * musics.size(): for names A, B, C, looking for C gives 2 and looking for D gives 3.
	 */
	private int findSelectedMusic(ArrayList<MusicEx > musics, MusicEx music)
	{
		int pos = 0;

		if (music == null || musics == null)
			return pos;

		for(MusicEx m : musics)
		{
			if(m == null)
				break;

				if (m.display_name == null || music.display_name == null)
				{
					if (easyTracker != null)
						easyTracker.send(MapBuilder.createEvent("cat_error",       // Event category (required)
								this.getClass().getSimpleName(),                // Event action (required)
								"lab_music_name_null_1",    // Event label
								null).            // Event value
								build()
						);
					break;
				}

			if(m.display_name.equals(music.display_name))
			{
				m.state = MusicEx.SELECTED;
				break;
			}
			pos++;
		}
		return pos;
	}
	
	/**
	 * Resets every track to NONE.
	 */
	private void clearSelectedMusic(ArrayList<MusicEx > musics)
	{
		for(MusicEx m : musics)
			m.state = MusicEx.NONE;
	}
	
}
