/*
 * Animates a zoom onto one selected mesh and forwards each callback to the wrapped listener after
 * its own work. onStart computes a per-frame pan and hides image meshes. onFrame pans, grows the
 * selection, and shrinks and spins the other spheres. onEnd fixes the final position and scale and
 * hides everything but the selection.
 */
package com.valvanix.globusphotoviewer.opengl.animations;

import com.valvanix.globusphotoviewer.interfaces.OnGlAnimateListener;
import com.valvanix.globusphotoviewer.opengl.GLImage;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;
import com.valvanix.globusphotoviewer.opengl.GLSphere;

import java.util.ArrayList;

public class GLSelectAnimation implements OnGlAnimateListener {

	private GLRenderer renderer = null;
	private GLMesh selected = null;
	private OnGlAnimateListener listener = null;
	private int frames = 0;
	private float dX;
	private float dY;
	private int ddu = 0;
	
	public GLSelectAnimation(GLRenderer renderer, OnGlAnimateListener listener, GLMesh selected, int frames) {
		this.selected = selected;
		this.frames = frames;
		this.listener = listener;
		this.renderer = renderer;
	}
	
	@Override
	public void onStart(ArrayList<GLMesh> list) {
				
		// Spreads the pan over the frames so that the renderer's X and Y move toward -selected.x
		// and -selected.y; frames must be above zero, and onEnd sets the exact target so float
		// drift does not remain.
		dX = -(selected.x + renderer.getX())/frames;
		dY = -(selected.y + renderer.getY())/frames;
		
		for(GLMesh mesh : list){
			if (mesh instanceof GLImage) mesh.visible = false;
		}
		
		ddu = 5;
		
		selected.setBitmapInfo(2048, 1024);
		
		listener.onStart(list);
	}

	@Override
	public void onFrame(ArrayList<GLMesh> list, int frame) {
		
		renderer.moveXY(dX, dY);
		// ddu grows by one each frame from 5, so other spheres turn faster as the zoom goes on:
		// 0.006 of a turn on frame one, 0.015 on frame ten.
		ddu++;
		
		for(GLMesh mesh : list){
			if (mesh != selected){
				// With frames=20, frame 5 scales the other meshes to 0.75 and the selection to
				// 1.25; at frame 20 they reach 0 and 2.
				float scale = 1*(frames-frame)/(1.f*frames);
				mesh.setScale(scale);
				if (mesh instanceof GLSphere){
					GLSphere m = (GLSphere)mesh;
					float u = m.getRotationU();
					float v = m.getRotationV();
					m.setRotation(u - 0.001f*ddu, v);
				}
			}else{
				float scale = 1 + 1*(frame)/(1.f*frames);
				mesh.setScale(scale);
			}
		}
		
		listener.onFrame(list, frame);
	}

	@Override
	public void onEnd(ArrayList<GLMesh> list) {
		
		renderer.setXY(-selected.x, -selected.y);
		selected.setScale(2); 
		
		for(GLMesh mesh : list){
			if (mesh != selected) {
				mesh.visible = false;
			}
		}
		
		listener.onEnd(list);
	}
}
