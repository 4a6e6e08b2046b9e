package com.valvanix.globusphotoviewer;

import android.graphics.RectF;
import android.view.Gravity;

import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.interfaces.OnDrawListener;
import com.valvanix.globusphotoviewer.opengl.GLImage;
import com.valvanix.globusphotoviewer.opengl.GLMesh;
import com.valvanix.globusphotoviewer.opengl.GLSphere;

import java.util.ArrayList;

/**
 * One album on screen: its sphere, the shadow under it and two title labels, the left one (gravity
 * LEFT) for portrait and the centred one (gravity CENTER_HORIZONTAL) for landscape. As a draw listener it spins the
 * sphere by the velocity a drag or fling gave it.
 */
class Planet implements OnDrawListener {

	/**
	 * Texture offset per pixel of finger travel: a velocity in px/s times the elapsed ms times this
	 * factor. A 1000 px/s fling turns the sphere by 0.016 in a 16 ms frame.
	 */
	private static final float SPIN_FACTOR = 0.000001f;
	/**
	 * A fling keeps this share of its velocity on every frame and stops below MIN_VELOCITY px/s.
	 */
	private static final float FLING_FRICTION = 0.95f;
	private static final float MIN_VELOCITY = 10f;

	private AlbumEx album;
	private GLSphere sphere;
	private GLImage shadow;
	private GLImage textLeft;
	private GLImage textCenter;

	/**
	 * Where the planet sat on the arc, and its scale, when the select animation took it to the
	 * centre. The unselect animation moves it back there.
	 */
	public float retX, retY, retScale;

	private float velocityX = 0;
	private float velocityY = 0;
	private boolean scrollChanged = false;

	public Planet(AlbumEx album, GLSphere sphere, GLImage shadow, GLImage textLeft, GLImage textCenter) {
		this.album = album;
		this.sphere = sphere;
		this.shadow = shadow;
		this.textLeft = textLeft;
		this.textCenter = textCenter;
	}

	public AlbumEx getAlbum() {
		return album;
	}

	public void setAlbum(AlbumEx album) {
		this.album = album;
	}

	public int getAlbumId() {
		return album.id;
	}

	public GLSphere getSphere() {
		return sphere;
	}

	public GLImage getShadow() {
		return shadow;
	}

	/**
	 * Gravity LEFT gives the left label and CENTER_HORIZONTAL the centred one; any other value gives
	 * null.
	 */
	public GLImage getText(int gravity) {
		if (gravity == Gravity.LEFT) {
			return textLeft;
		} else if (gravity == Gravity.CENTER_HORIZONTAL) {
			return textCenter;
		}
		return null;
	}

	/**
	 * Keeps each label's alpha.
	 */
	public void setTextColor(float r, float g, float b) {
		textLeft.setColor(r, g, b, textLeft.getColor()[3]);
		textCenter.setColor(r, g, b, textCenter.getColor()[3]);
	}

	public void setAlfa(float alfa) {
		sphere.setAlpha(alfa);
		shadow.setAlpha(alfa);
		textLeft.setAlpha(alfa);
		textCenter.setAlpha(alfa);
	}

	/**
	 * Only the label of the orientation follows visible; the other one is always hidden.
	 */
	public void setVisible(boolean visible, boolean portrait) {
		sphere.visible = visible;
		shadow.visible = visible;
		if (portrait) {
			textLeft.visible = visible;
			textCenter.visible = false;
		} else {
			textLeft.visible = false;
			textCenter.visible = visible;
		}
	}

	public float getScale() {
		return sphere.getScale();
	}

	public void setScale(float scale) {
		sphere.setScale(scale);
		shadow.setScale(scale);
	}

	/**
	 * Turns the texture by du, dv. Each delta is taken modulo 1 so the sum stays inside the (-1, 2)
	 * range GLSphere.setRotation wraps.
	 */
	public void setRotation(float du, float dv) {
		sphere.setRotation(sphere.getRotationU() + du % 1, sphere.getRotationV() + dv % 1);
	}

	/**
	 * A new velocity is a fling's until setScrollChanged(true) marks it as a drag's, as
	 * SolarSystem.onScroll does right after this call. So a fling that ends a drag before the next
	 * frame still slows down instead of being applied once.
	 */
	public void setVelocity(float vx, float vy) {
		this.velocityX = vx;
		this.velocityY = vy;
		this.scrollChanged = false;
	}

	/**
	 * True marks the velocity as a drag's, applied on one frame only.
	 */
	public void setScrollChanged(boolean scrollChanged) {
		this.scrollChanged = scrollChanged;
	}

	@Override
	public void onDraw(ArrayList<GLMesh> meshes, long timeDiff) {

		if (velocityX != 0 || velocityY != 0) {

			// The texture moves against the offset, so the surface follows the finger.
			setRotation(-velocityX * timeDiff * SPIN_FACTOR, -velocityY * timeDiff * SPIN_FACTOR);

			if (scrollChanged) {
				scrollChanged = false;
				velocityX = 0;
				velocityY = 0;
			} else {
				velocityX *= FLING_FRICTION;
				velocityY *= FLING_FRICTION;
				if (Math.abs(velocityX) < MIN_VELOCITY && Math.abs(velocityY) < MIN_VELOCITY) {
					velocityX = 0;
					velocityY = 0;
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(RectF glViewport) {
	}
}
