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
 * Runs in two phases. First the planet ring rotates until the chosen planet starts moving away
 * from the centre. Then the planet moves in a straight line to the centre while scaling toward
 * PLANET_FINAL_SIZE. All other planets fade out during both phases.
 */
class AnimationSelectPlanet implements OnGlAnimateListener
{
	private final static int bHeight = 1024;
	private static final float PLANET_FINAL_SIZE = 3.8f;
	private int frames;
	private int framesRemain;
	private Planet planet;
	private PlanetManager manager;
	private float frameStep;
	private float scaleStart;
	private float scaleDif;
	private float stepX, stepY, sign;
	private float x, y, dst, wStart;
	private boolean linearTr;
	private Activity activity;
	private String musicName;

	public AnimationSelectPlanet(Activity activity, PlanetManager manager, OnGlAnimateListener listener, Planet planet, String musicName, int frames)
	{
		this.manager = manager;
		this.planet = planet;
		this.frames = frames;
		this.activity = activity;
		this.musicName = musicName;
	}

	public void onStart(ArrayList<GLMesh> meshes)
	{			
		// The manager stays locked until onEnd unlocks it.
		manager.lock();
		
		// Set size of bitmap to be larger
		planet.getSphere().setBitmapInfo(bHeight*2, bHeight);

		// Find initial W and start rotating from it
		wStart = manager.getW();
		// Lays the planets out at the starting angle before the planet's scale is read below.
		manager.arrangePlanets(wStart+(float)0.001);
		
		// Find initial scale, it is needed for further scale animation
		for(GLMesh glm : manager.meshes)
		{
			// The mesh at the planet's exact coordinates is taken as the planet's own mesh.
			if(glm.x==planet.getSphere().x && glm.y==planet.getSphere().y)
			{
				scaleStart = glm.getScale();
				planet.setScale(scaleStart);
				break;
			}
		}
		
		// find sign of the planet
		if(planet.getSphere().y>0)
			sign = -1; 
		else
			sign = 1;
		
		// Calculate how many scaing we have to perform when planet is approaching the center of the screen
		scaleDif = PLANET_FINAL_SIZE - scaleStart;
		
		// No shrinking if the planet is already larger than the final size
		if(scaleDif < 0)
			scaleDif = 0;
		
		// Initial distance of the planet to the center of the screen
		dst = getDistance(planet.getSphere().x, planet.getSphere().y); // calculate distance for planet move
		
		// We have to make linear approach from the center of the screen
		linearTr = false;
		
		// With 20 frames the step is 0.05, so the other planets' alpha falls from 1 to 0.
		frameStep = (float)1/frames;
	}

	public void onFrame(ArrayList<GLMesh> glMeshes, int frame)
	{
		if(!linearTr) // Rotation to the center 
		{
			// Over the whole animation W moves by 2.0*sign. At frame 10 of 20 it is wStart ± 1.0.
			manager.arrangePlanets((float)(2.0*sign*frame/frames)+wStart);
		}	
		else // Linear approach to the center of the screen
		{
			// We will continue enlarge of size of the planet close to final demensions
			// We found position of the planet and shadow
			GLSphere sphere = planet.getSphere();
			GLImage shadow  = planet.getShadow();
			
			// The offset shrinks by one step each frame and reaches (0,0) when frame equals
			// frames.
			sphere.x = (stepX*(frames-frame));
			sphere.y = (stepY*(frames-frame));			
			shadow.x = (stepX*(frames-frame));
			shadow.y = (stepY*(frames-frame));
			planet.setScale(scaleDif*frame/frames+scaleStart);

		}
					
		for (Planet m : manager.getPlanets())
		{
			if(m != planet)
			{
				m.setAlfa(1-frame*frameStep);
			}
		}
		
		// find current distance to the center of the screen
		float tmpDst = getDistance(planet.getSphere().x, planet.getSphere().y);
		
		// if it is going to far then we start linear approach to center of the screen
		// This condition has tp be only one time for whole animation function
		if(tmpDst>dst && linearTr==false)
		{			
			// Start linear move to the center of the screen
			linearTr = true;
			framesRemain = frames-frame;
			
			x = planet.getSphere().x;
			y = planet.getSphere().y;

			// Calculate steps for stepX and stepY
			if(framesRemain>0)
			{				
				stepX = x / framesRemain;
				stepY = y / framesRemain;				
			}
			else
			{
				stepX = x;
				stepY = y;				
			}

			planet.getText(Gravity.LEFT).visible = false;
			planet.getText(Gravity.CENTER_HORIZONTAL).visible = false;
			
			// The unselect animation reads these values to return the planet to this position and
			// scale.
			planet.retX = x;
			planet.retY = y;

			// Find current scaling
			for(GLMesh glm : manager.meshes)
			{
				if(glm.x==planet.getSphere().x && glm.y==planet.getSphere().y)
				{
					scaleStart = glm.getScale();
					planet.setScale(scaleStart);
					break;
				}
			}
			planet.retScale = scaleStart;
			scaleDif = PLANET_FINAL_SIZE - scaleStart;
			// keep W at the reached rotation
			manager.setW((float)(2.0*sign*frame/frames)+wStart);
		}
		else
		{
			dst = tmpDst;
		}
	}

	public void onEnd(ArrayList<GLMesh> glMeshes)
	{
		// Views must be changed on the UI thread. Child 1 (the buttons menu) is shown and child 0
		// is hidden.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				LinearLayout ll = (LinearLayout)activity.findViewById(R.id.LL_M_menuListMain);
				View vv = ll.getChildAt(1);
				vv.setVisibility(View.VISIBLE);
				View v2 = ll.getChildAt(0);
				v2.setVisibility(View.GONE);
				ll.invalidate();
			}
		});
		// Animation hiding all other planets and showing buttons list menu
		manager.setState(PlanetManager.ONE);
				
		// We found dst planet and disable it on the screen
		for (Planet m : manager.getPlanets())
		{
			if(m != planet)
			{
				m.setVisible(false, manager.isPortrait());
			}
		}
		// password failure counter reset
		manager.resetIncorrectPasswordCounter();
		// play selected music
		manager.playMusic(musicName);
		// Releases the lock taken in onStart.
		manager.unlock();
	}

	private float getDistance(float x, float y)
	{
		return (float) Math.sqrt((x*x + y*y));
	}
}
