/*
 * Holds the colour and position settings for OpenGL light 1 and uploads them each time draw is
 * called. The position's fourth component is 0, which OpenGL treats as a directional light. Only
 * its direction matters, so a positive scale factor leaves the lighting unchanged.
 */
package com.valvanix.globusphotoviewer.opengl;

import javax.microedition.khronos.opengles.GL10;

public class GLLight {
	private float[] ambient = { 0.0f, 0.0f, 0.0f, 1.0f };
	private float[] specular = { 1.0f, 1.0f, 1.0f, 1.0f };
	private float[] diffuse = { 0.7f, 0.7f, 0.7f, 1.0f };
	private float[] position = null;

	public GLLight() {
		scale(1.0f);
	}

	private void scale(float s) {
		position = new float[] { -5.0f * s, 5.0f * s, -10.0f * s, 0.0f };
	}

	public void draw(GL10 gl) {
		gl.glEnable(GL10.GL_RESCALE_NORMAL);
		gl.glEnable(GL10.GL_LIGHT1);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_SPECULAR, specular, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, diffuse, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, position, 0);
	}

}
