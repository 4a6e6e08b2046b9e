/*
 * Draws a rectangle of the given world size, centred on the mesh position and textured with one
 * image. clicked and getUV test and map touch points in the world coordinates the renderer passes
 * to onClick. onscreen culls against the field of view and takes the current scale into account.
 * Lighting is switched off while drawing, so the light does not shade the image.
 */
package com.valvanix.globusphotoviewer.opengl;

import android.graphics.PointF;
import android.graphics.RectF;

import com.valvanix.globusphotoviewer.interfaces.ImageProvider;

import javax.microedition.khronos.opengles.GL10;

public class GLImage extends GLMesh {

	float width;
	float height;

	@Override
	protected boolean clicked(float x, float y) {
		// The hit box uses the unscaled size, ignoring sx and sy, and the strict comparisons
		// exclude the edges themselves.
		float w = width / 2;
		float h = height / 2;
		return x > this.x - w && x < this.x + w && y > this.y - h
				&& y < this.y + h;
	}

	@Override
	protected PointF getUV(float x, float y) {
		float w = width / 2;
		float h = height / 2;
		// u runs from 0 at the left edge to -2 at the right, and v from 0 to 2. Example: width 4
		// centred at x 0, a touch at x 1 gives u = -(1+2)/2 = -1.5.
		return new PointF((-(x - this.x + w) / w), (y - this.y + h) / h);
	}

	public GLImage(float width, float height, ImageProvider ip) {
		super();
		this.width = width;
		this.height = height;
		setImageProvider(ip);
		z = -10;
		short indices[] = new short[] { 0, 2, 1, 1, 2, 3 };

		float[] vertices = new float[] { -width / 2, -height / 2, 0,
				width / 2, -height / 2, 0, -width / 2, height / 2, 0,
				width / 2, height / 2, 0 };

		setIndices(indices);
		setVertices(vertices);
		float[] textures = { 1, 1, 0, 1, 1, 0, 0, 0 };

		setTextureCoordinates(textures);
	}

	@Override
	public void draw(GL10 gl) {
		gl.glDisable(GL10.GL_LIGHTING);
		super.draw(gl);
		gl.glEnable(GL10.GL_LIGHTING);
	}

	@Override
	protected boolean onscreen(RectF rect) {
		// The renderer's field-of-view rect has top greater than bottom, so the edges are
		// normalised before the overlap test.
		float left = Math.min(rect.left, rect.right);
		float right = Math.max(rect.left, rect.right);
		float top = Math.min(rect.top, rect.bottom);
		float bottom = Math.max(rect.top, rect.bottom);
		float w = width / 2 * sx;
		float h = height / 2 * sy;

		return (left < this.x + w && right > this.x - w
				&& top < this.y + h && bottom > this.y - h);
	}
}
