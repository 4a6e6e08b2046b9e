package com.valvanix.globusphotoviewer.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.valvanix.globusphotoviewer.FileLog;

/**
 * Plays one album's background music in a loop. The select animation starts it on the GL thread
 * and the activity ends it on the UI thread, so both methods are synchronized.
 */
public class SoundSystem {

	private MediaPlayer mediaPlayer = null;

	public SoundSystem(Context context) {
	}

	/**
	 * Replaces the current music with the file at path. A null path only stops the current music.
	 * A file that cannot be played is logged and nothing plays.
	 */
	public synchronized void playMusic(String path) {

		endMusic();
		if (path == null) {
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setLooping(true);
			player.prepare();
			player.start();
			mediaPlayer = player;
		} catch (Exception e) {
			FileLog.addLog("SoundSystem playMusic failed: " + path + " " + e);
			player.release();
		}
	}

	public synchronized void endMusic() {

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
