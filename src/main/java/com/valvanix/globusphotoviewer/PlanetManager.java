/*
 * Builds one planet per album (a textured sphere, a shadow image and two text labels), keeps them
 * in a sphere-to-planet map and a shared mesh list, and places the spheres along an arc driven by
 * the scroll offset w. setRange must run once the surface size is known: it works out the orbit
 * geometry and picks which label shows for portrait or landscape, and arrangePlanets reuses that
 * geometry whenever w changes. Each change to the mesh list is handed to the renderer as a new
 * list. Two inner listeners turn taps on a sphere or on the background into selection, password
 * prompts, image viewing or unselect animations. Both are gated by a lock they treat as expired
 * 1700 ms after lock().
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.interfaces.OnGlClickListener;
import com.valvanix.globusphotoviewer.opengl.GLImage;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;
import com.valvanix.globusphotoviewer.opengl.GLSphere;
import com.valvanix.globusphotoviewer.provider.MapEx;
import com.valvanix.globusphotoviewer.provider.ResourceEx;
import com.valvanix.globusphotoviewer.provider.TextEx;
import com.valvanix.globusphotoviewer.sound.SoundSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class PlanetManager {

	public static final int SYSTEM = 1;
	public static final int ONE = 2;

	private final GLRenderer renderer;
	private final MapEx mapEx;
	private final ResourceEx resourceEx;
	private final TextEx textLeftEx;
	private final TextEx textCenterEx;
	/**
	 * Holds, per planet and in this order, shadow, sphere, left label and centred label;
	 * arrangePlanets reads it from the end and counts only spheres.
	 */
	public ArrayList<GLMesh> meshes;
	private final Map<GLSphere, Planet> planets;
	private final OnGlPlanetClickListener clickListener;
	private final OnGlBackgroundListener backgroundListener;
	/**
	 * Texture height for albums without a password; password albums get 16 instead.
	 */
	private int bHeight = 256;
	/**
	 * Either SYSTEM or ONE; the click listeners, setRange and SolarSystem branch on it.
	 */
	private int state = SYSTEM;
	/**
	 * Scroll offset in radians added to every planet's angle; arrangePlanets clamps it before
	 * storing.
	 */
	private float w = 0;
	private PointF orbitCenter;
	private float orbitRadius;
	private float planetRadius;
	private Planet activePlanet = null;
	private boolean portrait = true;
	private boolean locked = false;
	/**
	 * Read by the listeners to drop the lock once 1700 ms have passed, even if unlock() is never
	 * called.
	 */
	private long lastLockTimeMs;
	private EasyTracker easyTracker = null;
	private SoundSystem soundS;
	private Dialogs dialogs;

	/**
	 * Goes up each time a password dialog is opened from a planet tap, and is zeroed only by
	 * resetIncorrectPasswordCounter.
	 */
	private int incorrectPasswordCounter;

	public PlanetManager(GLRenderer renderer, MapEx mapEx, ResourceEx resourceEx, Context context, Activity activity, SoundSystem soundS, Dialogs dialogs, EasyTracker easyTracker) {
		FileLog.addLog("PlanetManager beg");
		this.renderer = renderer;
		this.mapEx = mapEx;
		this.resourceEx = resourceEx;
		this.soundS = soundS;
		this.dialogs = dialogs;
		this.easyTracker = easyTracker;
		this.textLeftEx = new TextEx(mapEx, Gravity.LEFT);
		this.textCenterEx = new TextEx(mapEx, Gravity.CENTER_HORIZONTAL);
		this.meshes = new ArrayList<GLMesh>();
		this.planets = new HashMap<GLSphere, Planet>();
		this.clickListener = new OnGlPlanetClickListener(activity, renderer, mapEx);
		this.backgroundListener = new OnGlBackgroundListener(activity);
		// init needs meshes, planets and clickListener already assigned, since createPlanet fills
		// both collections and attaches the listener.
		init();
		this.incorrectPasswordCounter = 0;
		FileLog.addLog("PlanetManager end");
	}

	public void lock() {
		this.lastLockTimeMs = System.currentTimeMillis();
		this.locked = true;
	}

	public void unlock() {
		this.locked = false;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isPortrait() {
		return portrait;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getLastLockTimeMs() {
		return lastLockTimeMs;
	}

	/**
	 * Lets the inner listener classes pass the outer instance to animations and dialogs.
	 */
	private PlanetManager getInstance() {
		return this;
	}

	private void createPlanet(int albumId, final String password, boolean isAutomatic) {

		// A non-null password gives a tiny 32×16 sphere texture; otherwise it is 512×256 (width is
		// always twice the height).
		int height = password == null ? bHeight : 16;
		GLSphere sphere = new GLSphere(1f, 32, 32, mapEx);
		sphere.setBitmapInfo(albumId, 2 * height, height);
		sphere.visible = true;

		// The shadow sits at the sphere's depth; arrangePlanets later copies the sphere's x, y and
		// scale onto it.
		GLImage shadow = new GLImage(2.6f, 2.6f, resourceEx);
		shadow.z = sphere.z;
		shadow.setColor(0f, 1f, 1f, 1f);
		shadow.setBitmapInfo(R.drawable.mask, 32, 32, true);
		shadow.visible = true;

		GLImage textLeft = new GLImage(2f, 1f, textLeftEx);
		GLImage textCenter = new GLImage(4f, 1f, textCenterEx);
		// Automatically created albums get reddish labels (1, 0.3, 0.3); updatePlanet applies the
		// same rule.
		if (isAutomatic) {
			textLeft.setColor(1f, 0.3f, 0.3f, 1f);
			textCenter.setColor(1f, 0.3f, 0.3f, 1f);
		} else {
			textLeft.setColor(1f, 1f, 1f, 1f);
			textCenter.setColor(1f, 1f, 1f, 1f);
		}
		textLeft.setBitmapInfo(albumId, 128, 64);
		// Both labels start hidden; setRange shows the one that fits the orientation.
		textLeft.visible = false;
		textCenter.setBitmapInfo(albumId, 256, 64);
		textCenter.visible = false;

		Planet planet = new Planet(mapEx.getAlbum(albumId), sphere, shadow, textLeft, textCenter);
		// Keyed by the sphere, the only mesh given clickListener, so getPlanet(mesh) in the click
		// handler finds this planet.
		planets.put(sphere, planet);

		meshes.add(shadow);
		meshes.add(sphere);
		meshes.add(textLeft);
		meshes.add(textCenter);

		sphere.setOnGlClickListener(clickListener);

		renderer.addOnDrawListener(planet);
	}

	public void init() {

		for (int albumId : mapEx.getIds()) {
			boolean isAutomatic = mapEx.getAlbum(albumId).checkAutomaticCreation();
			String password = mapEx.getAlbum(albumId).getPassword();

			createPlanet(albumId, password, isAutomatic);
		}

		// The renderer gets a new list, so later edits to meshes reach it only through another
		// setMeshList call.
		ArrayList<GLMesh> meshesCopy = new ArrayList<GLMesh>(meshes);
		renderer.setMeshList(meshesCopy, 0);
	}

	public void addPlanet(int albumId, String password, boolean isAutomatic) {

		createPlanet(albumId, password, isAutomatic);

		ArrayList<GLMesh> meshesCopy = new ArrayList<GLMesh>(meshes);
		renderer.setMeshList(meshesCopy, 0);
	}

	/**
	 * Acts on the active planet whatever album a is; nothing happens when no planet is active.
	 */
	public void updatePlanet(AlbumEx a) {

		Planet planet = getActivePlanet();
		if (planet != null) {

			planet.setAlbum(a);
			if (a.checkAutomaticCreation()) {
				planet.setTextColor(1f, 0.3f, 0.3f);
			} else {
				planet.setTextColor(1f, 1f, 1f);
			}
		}
	}

	public void removeAll() {

		// removePlanet leaves the map untouched, so iterating its values here is allowed; the map
		// is emptied only afterwards. Each call republishes the mesh list.
		for (Planet p : getPlanets()) {
			removePlanet(p);
		}

		planets.clear();
	}

	public void removeActivePlanet(AlbumEx removedAlbum) {

		Planet planet = getActivePlanet();
		if (planet != null) {

			// Compares by identity, so an equal but different AlbumEx object removes nothing.
			if (planet.getAlbum() == removedAlbum) {

				removePlanet(planet);
				planets.remove(planet.getSphere());
				activePlanet = null;

				setState(SYSTEM);
			}
		}
	}

	/**
	 * Removes the four meshes, publishes the shorter list, then resets alpha and visibility on
	 * every planet still in the map. From removeActivePlanet that includes the planet being
	 * removed, because it leaves the map only after this call.
	 */
	private void removePlanet(Planet planet) {

		meshes.remove(planet.getSphere());
		meshes.remove(planet.getShadow());
		meshes.remove(planet.getText(Gravity.LEFT));
		meshes.remove(planet.getText(Gravity.CENTER_HORIZONTAL));

		ArrayList<GLMesh> meshesCopy = new ArrayList<GLMesh>(meshes);
		renderer.setMeshList(meshesCopy, 0);

		for (Planet p : getPlanets()) {

			p.setAlfa(1);
			p.setVisible(true, portrait);
		}

		renderer.removeOnDrawListener(planet);
	}

	public void setRange(RectF range) {

		GLMesh bg = renderer.getBackground();
		if (bg != null) {
			bg.setOnGlClickListener(backgroundListener);
		} else {
			if (easyTracker != null) {
				easyTracker.send(MapBuilder.createEvent("cat_error", this.getClass().getSimpleName(), "lab_bg_null", null).build());
			}
		}

		// Portrait when height is at least width. Example: top 1, bottom -1, left -0.6, right 0.6
		// is portrait, so orbitRadius = 2/2.3 ≈ 0.87, planetRadius ≈ 0.41, and orbitCenter ≈
		// (0.62, 0.26).
		portrait = Math.abs(range.top - range.bottom) >= Math.abs(range.right - range.left);

		int gravityVisible;
		int gravityInvisible;
		// Gravity LEFT is the label beside the planet and CENTER_HORIZONTAL the centred label. The
		// other one is hidden.
		if (portrait) {
			gravityVisible = Gravity.LEFT;
			gravityInvisible = Gravity.CENTER_HORIZONTAL;

			orbitRadius = Math.abs(range.top - range.bottom) / 2.3f;
			planetRadius = orbitRadius / 2.1f;
			orbitCenter = new PointF(range.right + planetRadius * 0.05f, 0.3f * orbitRadius);
		} else {
			gravityVisible = Gravity.CENTER_HORIZONTAL;
			gravityInvisible = Gravity.LEFT;

			orbitRadius = Math.abs(range.right - range.left) / 2.3f;
			planetRadius = orbitRadius / 2.1f;
			orbitCenter = new PointF(0.2f * orbitRadius, range.bottom - planetRadius * 0.05f);
		}
		for (Planet p : getPlanets()) {
			p.getText(gravityVisible).visible = true;
			p.getText(gravityInvisible).visible = false;
		}

		// In SYSTEM, re-running setW with the current w re-clamps it and re-places planets for the
		// new geometry; in ONE, both labels are hidden again after the loop above.
		if (state != ONE) {
			setW(getW());
		} else {
			for (Planet p : getPlanets()) {
				p.getText(gravityVisible).visible = false;
				p.getText(gravityInvisible).visible = false;
			}
		}
	}

	public Planet getPlanet(GLMesh mesh) {
		return planets.get(mesh);
	}

	public Planet getActivePlanet() {
		return activePlanet;
	}

	public void setActivePlanet(Planet planet) {
		activePlanet = planet;
	}

	public Collection<Planet> getPlanets() {
		return planets.values();
	}

	public int getCount() {
		return planets.size();
	}

	/**
	 * Returns -1 when no planet is active.
	 */
	public int getActiveId() {
		return activePlanet != null ? activePlanet.getAlbum().id : -1;
	}

	public void scroll(float distanceX, float distanceY) {
		// Portrait scrolls on the vertical distance and landscape on the horizontal one;
		// subtracting makes a positive distance lower w.
		float scrollDistanceY = portrait ? distanceY : distanceX;
		setW(w - scrollDistanceY);
	}

	public void setW(float w) {
		this.w = w;
		arrangePlanets(w);
	}

	public float getW() {
		return w;
	}

	public void playMusic(String fileName) {
		if (soundS != null) {
			soundS.playMusic(fileName);
		}
	}

	public void endMusic() {
		if (soundS != null) {
			soundS.endMusic();
		}
	}

	/**
	 * Uses the first music entry's data, or null when the album has none.
	 */
	public String getMusicName(AlbumEx album) {

		String musicName = null;
		if (album.musics.size() > 0) {
			musicName = album.musics.get(0).data;
		}
		return musicName;
	}

	public void resetIncorrectPasswordCounter() {
		incorrectPasswordCounter = 0;
	}

	public void arrangePlanets(float w) {

		if (meshes != null) {

			int count = getCount();

			// angleStep is π/8 ≈ 0.393 and angleStart is 0.75π ≈ 2.356 radians.
			float angleStep = (float) Math.PI * 0.75f / 6;
			float angleStart = (float) Math.PI * 0.75f;

			// Sets the upper limit on w. With 10 planets highborder is 3, so w ≤ 2.356 + 3·0.393 ≈
			// 3.53; with 3 planets it is -4, so w ≤ 0.785; with 6 it is -1. The lower limit is
			// always -0.785.
			int highborder = Math.max(-1, count - 7);
			if (6 - count > 0) {
				highborder = -(6 - count + 1);
			}
			// clamp the scroll offset so the planets stay within the visible arc
			w = Math.max(w, -2 * angleStep);
			w = Math.min(w, 0 + angleStart + highborder * angleStep);
			this.w = w;

			for (int j = 0, i = 0; i < meshes.size(); i++) {

				// Walking backwards gives the last added planet j = 0, the largest angle.
				GLMesh mesh = meshes.get(meshes.size() - 1 - i);
				if (mesh == null) {

					if (easyTracker != null) {
						easyTracker.send(MapBuilder.createEvent("cat_error", this.getClass().getSimpleName(), "lab_mesh_null", null).build());
					}
					// A null mesh sends an analytics event and stops arranging; meshes not yet
					// reached keep their old positions.
					return;
				}

				if (mesh instanceof GLSphere) {

					GLImage shadow = getPlanet(mesh).getShadow();
					if (shadow == null) {

						if (easyTracker != null) {
							easyTracker.send(MapBuilder.createEvent("cat_error", this.getClass().getSimpleName(), "lab_shadow_null", null).build());
						}
						return;
					}

					// Each later planet sits one step further along. The angle is capped at 1.3 ×
					// angleStart, so angleNormalized is at most 1.3.
					float angle = angleStart - j * angleStep + w;
					if (angle > angleStart * 1.3f) {
						angle = angleStart * 1.3f;
					}
					// Scale grows as n^2.5. With w = 0, j = 0 gives angle 2.356, n = 1 and scale
					// 1; j = 2 gives angle 1.571, n ≈ 0.667 and scale ≈ 0.363, so the sphere sits
					// at 0.363·2.356 ≈ 0.855 rad on the orbit.
					float angleNormalized = angle / angleStart;
					float scale = angleNormalized * angleNormalized * (float) Math.sqrt(angleNormalized);

					// orbitCenter is null until setRange runs, so earlier calls stop at the first
					// sphere and move nothing.
					if (mesh != null && orbitCenter != null) {
						if (portrait) {
							mesh.x = (float) (-orbitRadius * Math.sin(scale * angleStart)) + orbitCenter.x;
							mesh.y = (float) (-orbitRadius * Math.cos(scale * angleStart)) + orbitCenter.y;
						} else {
							mesh.x = (float) (-orbitRadius * Math.cos(scale * angleStart)) + orbitCenter.x;
							mesh.y = (float) (orbitRadius * Math.sin(scale * angleStart)) * 0.8f + orbitCenter.y;
						}
					} else {
						return;
					}

					if (scale >= 0 && scale < 2) {

						// Between 1 and 2 the size follows the linear n instead of n^2.5;
						// landscape also caps it at 0.8.
						if (scale > 1) {
							scale = angleNormalized;
						}
						if (!portrait && scale > 0.8) {
							scale = 0.8f;
						}
					} else if (scale >= 2) {

						mesh.x = 10;
					}

					scale = Math.min(1, scale);
					// A 5% floor keeps even scale 0 visible; scale 0.363 gives ≈ 0.395 ×
					// planetRadius.
					float scaleMesh = planetRadius * (scale * 0.95f + 0.05f);

					mesh.setScale(scaleMesh);
					shadow.x = mesh.x;
					shadow.y = mesh.y;
					shadow.setScale(scaleMesh);

					GLImage text;
					if (portrait) {

						text = getPlanet(mesh).getText(Gravity.LEFT);
						if (text == null) {

							if (easyTracker != null) {
								easyTracker.send(MapBuilder.createEvent("cat_error", this.getClass().getSimpleName(), "lab_text_null", null).build());
							}
							return;
						}
						// Portrait labels sit 2.1 sphere scales to the side; landscape labels are
						// offset 1.25 scales in y and centred on x.
						text.x = mesh.x + 2.1f * scaleMesh;
						text.y = mesh.y;
						text.setScale(scaleMesh);
					} else {

						text = getPlanet(mesh).getText(Gravity.CENTER_HORIZONTAL);
						if (text == null) {

							if (easyTracker != null) {
								easyTracker.send(MapBuilder.createEvent("cat_error", this.getClass().getSimpleName(), "lab_text_null", null).build());
							}
							return;
						}
						text.x = mesh.x;
						text.y = mesh.y + 1.25f * scaleMesh;
						text.setScale(scaleMesh);
					}
					// Labels are fully opaque from scale 0.5 up and fade below it; scale 0.363
					// gives alpha ≈ 0.73.
					float alfaText = Math.min(2 * scale, 1);
					text.setAlpha(alfaText);
					j++;
				}
			}
		} else {

			if (easyTracker != null) {
				easyTracker.send(MapBuilder.createEvent("cat_error", this.getClass().getSimpleName(), "lab_meshes_null", null).build());
			}
		}
	}

	/**
	 * Attached to every sphere by createPlanet.
	 */
	private class OnGlPlanetClickListener implements OnGlClickListener {

		final Activity activity;
		final GLRenderer renderer;
		final MapEx mapEx;

		public OnGlPlanetClickListener(Activity activity, GLRenderer renderer, MapEx mapEx) {
			this.activity = activity;
			this.renderer = renderer;
			this.mapEx = mapEx;
		}

		@Override
		public void OnGlClick(GLMesh mesh, PointF uv) {

			// A lock older than 1700 ms is released before the tap is judged.
			if (isLocked() && System.currentTimeMillis() > getLastLockTimeMs() + 1700) {
				unlock();
			}
			if (!isLocked()) {

				Planet planet = getPlanet(mesh);
				// The tapped planet becomes active before the state check, whatever branch
				// follows.
				PlanetManager.this.activePlanet = planet;

				AlbumEx activeAlbum = planet.getAlbum();

				String musicName = getMusicName(activeAlbum);
				if (getState() == SYSTEM) {
					String password = activeAlbum.getPassword();

					if (password == null) {

						AnimationSelectPlanet asp = new AnimationSelectPlanet(activity, PlanetManager.this.getInstance(), null, planet, musicName, 70);
						renderer.addAnimation(null, asp, 70);
					} else {

						// The dialog is told to show its checking message from the third prompt
						// on.
						incorrectPasswordCounter++;
						boolean showCheckingMSG = incorrectPasswordCounter > 2;
						dialogs.showDialogForPassword(activeAlbum, renderer, PlanetManager.this.getInstance(), planet, musicName, showCheckingMSG);
					}
				} else if (getState() == ONE) {
					// getSelectedImage returns the row counts through this one-slot array; element
					// 0 is the row length sent to the image switcher.
					int imgsInRow[][] = new int[1][];
					ImageEx imageEx = mapEx.getSelectedImage(planet.getAlbumId(), uv.x, uv.y, imgsInRow);
					int[] rowCounts = imgsInRow[0];
					if (rowCounts != null) {
						int rowLength = rowCounts[0];
						if (imageEx != null) {

							Intent intent = new Intent(activity.getBaseContext(), ActivityImageSwitcher.class);
							intent.putExtra("images", activeAlbum.images);
							intent.putExtra("image", imageEx);
							intent.putExtra("rowLength", rowLength);
							intent.putExtra("albumId", activeAlbum.id);

							activity.startActivityForResult(intent, ActivityGlobusPhotoViewer.REQUEST_IMAGE_SWITCHER);
						}
					}
				}
			}
		}
	}

	/**
	 * Set as the background's click listener in setRange; it acts only in ONE state, playing the
	 * unselect animation for the active planet.
	 */
	private class OnGlBackgroundListener implements OnGlClickListener {

		private Activity activity;

		public OnGlBackgroundListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void OnGlClick(GLMesh mesh, PointF uv) {

			if (isLocked() && System.currentTimeMillis() > getLastLockTimeMs() + 1700) {
				unlock();
			}
			if (!isLocked() && getState() == ONE) {

				AnimationUnSelectPlanet asp = new AnimationUnSelectPlanet(activity, PlanetManager.this.getInstance(), null, getActivePlanet(), 50);
				renderer.addAnimation(null, asp, 50);
			}
		}
	}

}
