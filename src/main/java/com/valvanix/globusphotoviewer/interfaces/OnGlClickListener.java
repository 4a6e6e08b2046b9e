/*
 * Callback contract that receives the tapped GLMesh and the PointF of a click.
 */
package com.valvanix.globusphotoviewer.interfaces;

import android.graphics.PointF;

import com.valvanix.globusphotoviewer.opengl.GLMesh;

public interface OnGlClickListener {

	void OnGlClick(GLMesh mesh, PointF point);

}
