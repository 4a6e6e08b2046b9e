package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.valvanix.globusphotoviewer.interfaces.OnGlAnimateListener;
import com.valvanix.globusphotoviewer.opengl.GLImage;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLSphere;

import java.util.ArrayList;

/**
 * Reverses the select animation. The planet moves from the centre back to retX/retY and shrinks
 * from its current scale to retScale, while the other planets fade in.
 */
class AnimationUnSelectPlanet implements OnGlAnimateListener
{
	private final static int bHeight = 256;
	private int frames;
	private Planet planet;
	private PlanetManager manager;
	private float frameStep;
	private float scale;
	private float scaleDif;
	private float stepX, stepY;
	private Activity activity;

	public AnimationUnSelectPlanet(Activity activity, PlanetManager manager, OnGlAnimateListener listener, Planet planet, int frames)
	{
		this.manager = manager;
		this.planet = planet;
		this.frames = frames;
		this.scale = 1.0f;
		this.activity = activity;
	}

	public void onStart(ArrayList<GLMesh> meshes)
	{
		manager.setState(PlanetManager.SYSTEM);
		manager.lock();

		// Set initial size of textures
		String pass = planet.getAlbum().getPassword();
		// Albums with a password get a texture 16 times smaller: 256 becomes 16.
		int size = pass==null ? bHeight : bHeight/16;
		planet.getSphere().setBitmapInfo(size*2, size);

		// Found a final size
		scale = planet.getScale();

		// How many scaling we have to do during leaving center of the screen
		// Have to add difference between small planet and large planet
		scaleDif = scale-planet.retScale;

		// Small steps during movement to back
		stepX = planet.retX/frames;
		// Position is step*frame, so at frame == frames the planet is back at (retX, retY).
		stepY = planet.retY/frames;
		frameStep = (float)1/frames;

		// Show all other planet
		for (Planet m : manager.getPlanets())
		{
			if(m != planet)
			{
				m.setVisible(true, manager.isPortrait());
			}
		}
	}

	public void onFrame(ArrayList<GLMesh> glMeshes, int frame)
	{
		// We make linear movement and scaling on this step
		// We found position of the planet and shadow
		GLSphere sphere = planet.getSphere();
		GLImage shadow  = planet.getShadow();			
		sphere.x = (stepX*frame);
		sphere.y = (stepY*frame);
		shadow.x = (stepX*frame);
		shadow.y = (stepY*frame);
		// At the last frame the scale equals retScale.
		planet.setScale(scale-scaleDif*frame/frames);

		// Make all other images visible
		for (Planet m : manager.getPlanets())
		{
			if(m != planet)
			{
				// Alpha rises from 0 to 1 across the frames.
				m.setAlfa(frame*frameStep);
			}
		}
	}

	public void onEnd(ArrayList<GLMesh> glMeshes)
	{
		// set the texts of the selected planet to be visible.
		if(manager.isPortrait())
			planet.getText(Gravity.LEFT).visible = true;
		else
			planet.getText(Gravity.CENTER_HORIZONTAL).visible = true;

		// Make rotation from current position
		manager.arrangePlanets(manager.getW()+(float)0.001);

		// Restores child 0 and hides the buttons menu (child 1), on the UI thread.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				LinearLayout ll = (LinearLayout)activity.findViewById(R.id.LL_M_menuListMain);

				View v = ll.getChildAt(1);
				v.setVisibility(View.GONE);
				View v2 = ll.getChildAt(0);
				v2.setVisibility(View.VISIBLE);
				ll.invalidate();
			}
		});

		// ON UNSELECT - STOP MUSIC
		manager.endMusic();
		// Releases the lock taken in onStart.
		manager.unlock();
	}	
}
