/*
 * Draws a textured quad that fills the renderer's field of view behind the other meshes. The quad
 * is sized once, at construction. setBitmapInfo stores the ratio of view pixels to image pixels,
 * and draw rebuilds the texture coordinates from it each frame. With the repeat wrap mode set in
 * GLMesh, the image then tiles at one texel per screen pixel. It always reports itself on screen
 * and clicked, and the renderer offers it touches only after no other mesh claimed them.
 */
package com.valvanix.globusphotoviewer.opengl;

import android.graphics.PointF;
import android.graphics.RectF;

import com.valvanix.globusphotoviewer.interfaces.ImageProvider;

import javax.microedition.khronos.opengles.GL10;

public class GLBackground extends GLMesh {

	/**
	 * Texture-coordinate extents: how many times the image repeats across the view in x and y.
	 * They stay zero until setBitmapInfo runs.
	 */
	private float w;
	private float h;
	private RectF rect;
	private float width;
	private float height;

	public GLBackground(GLRenderer renderer, ImageProvider ip) {
		super();
		setImageProvider(ip);
		z = 600;
		rect = renderer.getFieldOfView();
		width = renderer.getWidth();
		height = renderer.getHeight();

		// The indices split the quad into two triangles, 0-2-1 and 1-2-3, over corners ordered
		// top-left, top-right, bottom-left, bottom-right.
		short indices[] = new short[] { 0, 2, 1, 1, 2, 3 };

		float[] vertices = new float[] { rect.left, -rect.top, 0, rect.right,
				-rect.top, 0, rect.left, -rect.bottom, 0, rect.right,
				-rect.bottom, 0 };

		setIndices(indices);
		setVertices(vertices);
		float[] textures = { 1, 1, 0, 1, 1, 0, 0, 0 };

		setTextureCoordinates(textures);
	}

	@Override
	public void draw(GL10 gl) {
		float[] textures = { w, h, 0, h, w, 0, 0, 0 };
		setTextureCoordinates(textures);
		gl.glDisable(GL10.GL_LIGHTING);
		super.draw(gl);
		gl.glEnable(GL10.GL_LIGHTING);
	}

	@Override
	protected boolean onscreen(RectF rect) {
		return true;
	}

	@Override
	protected boolean clicked(float x, float y) {
		return true;
	}

	@Override
	protected PointF getUV(float x, float y) {
		return null;
	}

	@Override
	public void setBitmapInfo(int imageId, int iw, int ih) {
		// Float division: a 1080x1920 view with a 540x960 image gives w = h = 2, so the image
		// tiles twice each way.
		w = width / iw;
		h = height / ih;
		super.setBitmapInfo(imageId, iw, ih);
	}

}
