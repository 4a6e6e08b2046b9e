/*
 * Connects renderer callbacks and touch gestures to a PlanetManager, and keeps its album list in
 * step with planet changes. The constructor builds MapEx over the albums plus two resource
 * providers, registers itself for draw callbacks, then creates the PlanetManager. Each frame in
 * SYSTEM state turns every sphere a little; each surface change installs a new star background and
 * reapplies the range and the stored w. Gesture handlers first release a lock older than 1700 ms,
 * then scroll the arc in SYSTEM state or send velocity and pinch scale to the active planet in ONE
 * state.
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.interfaces.OnDrawListener;
import com.valvanix.globusphotoviewer.opengl.GLBackground;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;
import com.valvanix.globusphotoviewer.opengl.GLSphere;
import com.valvanix.globusphotoviewer.provider.MapEx;
import com.valvanix.globusphotoviewer.provider.ResourceEx;
import com.valvanix.globusphotoviewer.sound.SoundSystem;

import java.util.ArrayList;

public class SolarSystem implements OnDrawListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	private GLRenderer renderer;
	private ArrayList<AlbumEx> albums;
	private MapEx mapEx;
	private ResourceEx backgroundProvider, shadowProvider;
	private Activity activity;
	private PlanetManager planetManager;
	/**
	 * Offset stored by setW and applied only on the next surface change in SYSTEM state; getW
	 * reads the manager's value instead.
	 */
	private float w;
	private boolean forceAnimation;
	private EasyTracker easyTracker = null;

	public SolarSystem(ArrayList<AlbumEx> albums, GLRenderer renderer, Context context, Handler updater, Activity activity, SoundSystem soundS, Dialogs dialogs, EasyTracker easyTracker) {

		FileLog.addLog("SolarSystem beg");
		this.albums = albums;
		this.mapEx = new MapEx(context, updater, this.albums, easyTracker);
		this.backgroundProvider = new ResourceEx(context.getResources(), true);
		this.shadowProvider = new ResourceEx(context.getResources());
		this.renderer = renderer;
		this.activity = activity;
		this.w = 0f;
		this.forceAnimation = false;

		this.easyTracker = easyTracker;
		renderer.addOnDrawListener(this);

		this.planetManager = new PlanetManager(renderer, mapEx, shadowProvider, context, activity, soundS, dialogs, easyTracker);

		FileLog.addLog("SolarSystem end");
	}

	/**
	 * The password and automatic flag are read once here and fix the new planet's texture size and
	 * label colour.
	 */
	public void albumAdd(AlbumEx album) {

		String password = album.getPassword();
		boolean isAutomatic = album.checkAutomaticCreation();
		this.albums.add(album);

		planetManager.addPlanet(album.id, password, isAutomatic);
	}

	/**
	 * The album always leaves the list, but its planet is removed only when it belongs to the
	 * active planet.
	 */
	public void albumRemove(AlbumEx album) {

		albums.remove(album);
		planetManager.removeActivePlanet(album);
	}

	public void albumRemoveAll() {

		planetManager.removeAll();
		albums.clear();
	}

	/**
	 * Replaces the album at index, but the planet update goes to whichever planet is active.
	 */
	public void albumUpdate(int index, AlbumEx album) {

		FileLog.addLog("albumUpdate beg");
		albums.set(index, album);
		planetManager.updatePlanet(album);
		FileLog.addLog("albumUpdate end");
	}

	@Override
	public void onDraw(ArrayList<GLMesh> meshes, long timeS) {

		// Turns each sphere by a fixed 0.002 in U per call, not scaled by timeS, and only while
		// all planets are shown.
		if (planetManager.getState() == PlanetManager.SYSTEM) {

			for (GLMesh mesh : meshes) {
				if (mesh instanceof GLSphere) {
					GLSphere sphere = (GLSphere) mesh;
					sphere.setRotation(sphere.getRotationU() - 0.002f, 0);
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(RectF range) {

		GLBackground background = new GLBackground(renderer, backgroundProvider);
		background.setColor(0.5f, 1.0f, 1.0f, 1f);
		background.setBitmapInfo(R.drawable.stars, 512, 1024);

		// Must come before setRange, which attaches the background click listener to
		// renderer.getBackground().
		renderer.setBackground(background);

		planetManager.setRange(range);

		if (planetManager.getState() == PlanetManager.SYSTEM) {
			// Overrides the w that setRange just reapplied with the value last given to setW.
			planetManager.setW(w);
		}
	}

	public int getActiveId() {
		return planetManager.getActiveId();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		if (isLocked() && System.currentTimeMillis() > planetManager.getLastLockTimeMs() + 1700) {
			unlock();
		}
		// Flings move only the active planet in ONE state; the event is reported as handled in
		// every case.
		if (!planetManager.isLocked() && planetManager.getState() != PlanetManager.SYSTEM) {

			if (planetManager.getState() ==  PlanetManager.ONE) {

				Planet planet = planetManager.getActivePlanet();
				if (planet != null) {

					planet.setVelocity(velocityX, velocityY);
				}
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		if (isLocked() && System.currentTimeMillis() > planetManager.getLastLockTimeMs() + 1700) {
			unlock();
		}
		if (!planetManager.isLocked()) {

			if (planetManager.getState() == PlanetManager.SYSTEM) {

				// Pixels become radians at 2/800: a 40-pixel vertical drag in portrait lowers w by
				// 0.1.
				planetManager.scroll(2f * distanceX / 800f, 2f * distanceY / 800f);
			} else if (planetManager.getState() == PlanetManager.ONE) {

				Planet planet = planetManager.getActivePlanet();
				if (planet != null) {

					// In ONE state the drag becomes a velocity 100 times the distance, opposite in
					// sign, and the planet is flagged as scroll-driven.
					planet.setVelocity(-distanceX * 100f, -distanceY * 100f);
					planet.setScrollChanged(true);
				}
			}
			// Returns false while unlocked and true while locked.
			return false;
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {

		if (isLocked() && System.currentTimeMillis() > planetManager.getLastLockTimeMs() + 1700) {
			unlock();
		}
		if (!planetManager.isLocked() && planetManager.getState() != PlanetManager.SYSTEM) {

			if (planetManager.getState() ==  PlanetManager.ONE) {

				Planet planet = planetManager.getActivePlanet();
				if (planet != null) {

					float scale = planet.getScale();
					// Keeps the zoom between 1 and 20: scale 18 with factor 1.2 gives 21.6, stored
					// as 20.
					scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 20f));
					planet.setScale(scale);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// The detector calls onScale only for a gesture that onScaleBegin accepted.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	/**
	 * Starts the same unselect animation as a background tap, but without the lock or state check.
	 */
	public void startBackAnimation() {

		AnimationUnSelectPlanet asp = new AnimationUnSelectPlanet(activity, planetManager, null, planetManager.getActivePlanet(), 50);
		renderer.addAnimation(null, asp, 50);
	}

	public void forceInAnimation() {
		forceAnimation = true;
	}

	public void setActivePlanetRotation(float du, float dv) {

		Planet planet = planetManager.getActivePlanet();
		if (planet != null) {
			planet.setRotation(du, dv);
		}
	}

	public int getState() {
		return planetManager.getState();
	}

	public void setW(float w) {
		this.w = w;
	}

	public float getW() {
		return planetManager.getW();
	}

	public Planet getActivePlanet() {
		return planetManager.getActivePlanet();
	}

	public void setActivePlanet(Planet planet) {
		planetManager.setActivePlanet(planet);
	}

	public boolean isLocked() {
		return planetManager.isLocked();
	}

	public void unlock() {
		planetManager.unlock();
	}

	public long getLastLockTimeMs() {
		return planetManager.getLastLockTimeMs();
	}
}
