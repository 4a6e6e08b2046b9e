/*
 * Animation callback contract with start, per-frame with an integer progress, and end, each given
 * the mesh list.
 */
package com.valvanix.globusphotoviewer.interfaces;

import com.valvanix.globusphotoviewer.opengl.GLMesh;

import java.util.ArrayList;

public interface OnGlAnimateListener {
	public void onFrame(ArrayList<GLMesh> mesh, int progress);
	
	public void onStart(ArrayList<GLMesh> mesh);
	
	public void onEnd(ArrayList<GLMesh> mesh);
}
