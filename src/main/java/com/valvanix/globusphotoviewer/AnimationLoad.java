/*
 * Load animation for PlanetManager: onStart resets the manager's W to 0, and the frame and end
 * callbacks do nothing.
 */
package com.valvanix.globusphotoviewer;

import com.valvanix.globusphotoviewer.interfaces.OnGlAnimateListener;
import com.valvanix.globusphotoviewer.opengl.GLMesh;

import java.util.ArrayList;

class AnimationLoad implements OnGlAnimateListener
{
	private PlanetManager manager;

	public AnimationLoad(PlanetManager manager)
	{
		this.manager = manager;
	}	

	public void onStart(ArrayList<GLMesh> meshes)
	{
		// Animation on Start
		manager.setW(0);
	}

	public void onFrame(ArrayList<GLMesh> glMeshes, int frame)
	{
		// Animation during
		// Not used
	}

	public void onEnd(ArrayList<GLMesh> glMeshes)
	{
		// Animation after
		// Not used
	}
}
