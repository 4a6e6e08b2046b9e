/*
 * Reverses the select animation: pans the renderer back toward zero, shrinks the selection from 2
 * to 1 and grows the other meshes from 0 to 1. It then restores the origin, unit scale and image
 * meshes, forwarding each callback to the wrapped listener afterwards.
 */
package com.valvanix.globusphotoviewer.opengl.animations;

import com.valvanix.globusphotoviewer.interfaces.OnGlAnimateListener;
import com.valvanix.globusphotoviewer.opengl.GLImage;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;
import com.valvanix.globusphotoviewer.opengl.GLSphere;

import java.util.ArrayList;

public class GLUnSelectAnimation implements OnGlAnimateListener {

	private GLRenderer renderer = null;
	private GLMesh selected = null;
	private OnGlAnimateListener listener = null;
	private int frames = 0;
	private float dX;
	private float dY;
	
	public GLUnSelectAnimation(GLRenderer renderer, OnGlAnimateListener listener, GLMesh selected, int frames) {
		this.selected = selected;
		this.frames = frames;
		this.listener = listener;
		this.renderer = renderer;
	}
	
	@Override
	public void onStart(ArrayList<GLMesh> list) {
				
		// Per-frame step that brings the renderer's X and Y to zero over the frames; frames must
		// be above zero, and resetX/resetY in onEnd remove any drift.
		dX = -renderer.getX()/frames;
		dY = -renderer.getY()/frames;
		
		// Spheres are shown at the start so they can grow back; image meshes stay hidden until
		// onEnd.
		for(GLMesh mesh : list)
			if (mesh instanceof GLSphere) mesh.visible = true;
		
		selected.setBitmapInfo(512, 256);
		
		listener.onStart(list);
	}

	@Override
	public void onFrame(ArrayList<GLMesh> list, int frame) {
		
		renderer.moveXY(dX, dY);
		
		for(GLMesh mesh : list){
			if (mesh != selected){
				// With frames=20, frame 5 gives the other meshes 0.25 and the selection 1.75.
				float scale = 1*(frame)/(1.f*frames);
				mesh.setScale(scale);
			}else{
				float scale = 2 - 1*(frame)/(1.f*frames);
				mesh.setScale(scale);
			}
		}

		listener.onFrame(list, frame);
	}

	@Override
	public void onEnd(ArrayList<GLMesh> list) {
		
		renderer.resetX();
		renderer.resetY();
		
		// Every mesh ends at scale 1 whatever the last frame left it at.
		for(GLMesh mesh : list)
			mesh.setScale(1); 

		for(GLMesh mesh : list)
			if (mesh instanceof GLImage) mesh.visible = true;

		listener.onEnd(list);
	}
}
