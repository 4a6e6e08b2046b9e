/*
 * Callback contract that receives the mesh list with a long time difference on each draw, and the
 * viewport rectangle when the surface changes.
 */
package com.valvanix.globusphotoviewer.interfaces;

import android.graphics.RectF;

import com.valvanix.globusphotoviewer.opengl.GLMesh;

import java.util.ArrayList;

public interface OnDrawListener {
	void onDraw(ArrayList<GLMesh> meshes, long timeDiff);
	void onSurfaceChanged(RectF glViewport);
}
