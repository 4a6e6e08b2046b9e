/*
 * Drives the scene for a GLSurfaceView. Each frame it passes the elapsed milliseconds to draw
 * listeners and advances animations. It then applies the scroll offset and draws the background,
 * followed by each visible mesh that overlaps the field of view. onSurfaceChanged sets an
 * orthographic projection whose shorter screen side spans 8 world units. It stores that view
 * rectangle for culling, for the background and for mapping touches. Scrolling runs along the
 * longer screen axis, clamped by drawHeight, and touches become world coordinates offered to
 * meshes before the background.
 */
package com.valvanix.globusphotoviewer.opengl;

import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import com.valvanix.globusphotoviewer.interfaces.OnDrawListener;
import com.valvanix.globusphotoviewer.interfaces.OnGlAnimateListener;

import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

	/**
	 * onStart fires at construction, onFrame for frames 1 through frames-1, then onEnd on the call
	 * that reaches frames, after which the animation is dropped. Example: frames = 3 gives
	 * onFrame(1), onFrame(2), onEnd.
	 */
	class Animation {
		public OnGlAnimateListener animationListener;
		private int frame = 0;
		private ArrayList<GLMesh> meshes;
		private int framesToGo;

		public Animation(ArrayList<GLMesh> meshes,
				OnGlAnimateListener listener, int frames) {
			this.framesToGo = frames;
			this.meshes = meshes;
			this.animationListener = listener;
			listener.onStart(meshes);
		}

		public boolean evaluate() {
			frame++;
			if (frame < framesToGo) {
				animationListener.onFrame(meshes, frame);
				return true;
			}
			animationListener.onEnd(meshes);
			return false;
		}
	}

	private ArrayList<GLMesh> meshes = new ArrayList<GLMesh>();
	private ArrayList<OnDrawListener> drawListeners = new ArrayList<OnDrawListener>();
	private ArrayList<Animation> animations = new ArrayList<Animation>();

	private int width;
	private int height;
	private GLLight light = null;
	private float mY = 0;
	private float mX = 0;
	private float size;
	private float aspectRatio;
	private RectF rect;
	private GLBackground background;
	/**
	 * Wall-clock time of the previous frame, used for the delta given to draw listeners.
	 */
	private long time = new Date().getTime();
	/**
	 * Extent of the scrollable content along the scroll axis, in world units.
	 */
	private float drawHeight = 0;

	public void setLight(GLLight light) {
		this.light = light;
	}

	public GLLight getLight() {
		return light;
	}

	public void addAnimation(ArrayList<GLMesh> meshes,
			OnGlAnimateListener animator, int frames) {
		animations.add(new Animation(meshes, animator, frames));
	}

	public void addOnDrawListener(OnDrawListener listener) {
		drawListeners.add(listener);
	}

	public void removeOnDrawListener(OnDrawListener listener) {
		drawListeners.remove(listener);
	}

	public void setMeshList(ArrayList<GLMesh> meshList, float drawHeight) {
		this.meshes = meshList;
		this.drawHeight = drawHeight;
	}

	public void addMesh(GLMesh item) {
		meshes.add(item);
	}

	public GLMesh getFirstMesh() {
		if (meshes != null && meshes.size() >= 1) {
			return meshes.get(0);
		}
		return null;
	}

	/**
	 * Returns a copy, so callers cannot alter the stored view rectangle.
	 */
	public RectF getFieldOfView() {
		return new RectF(rect);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void refreshBitmap(int imageId) {
		for (GLMesh mesh : meshes) {
			if (mesh.getBitmapId() == imageId) {
				mesh.refresh();
			}
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now=new Date().getTime();
		long delta=now-time;
		time=now;

		for (OnDrawListener l : drawListeners) {
			l.onDraw(meshes, delta);
		}

		// Finished animations are dropped by building a new list instead of removing entries while
		// iterating.
		ArrayList<Animation> remaining = new ArrayList<Animation>();
		for (Animation anim : animations) {
			if (anim.evaluate())
				remaining.add(anim);
		}
		animations = remaining;

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();

		if (light != null) {
			gl.glEnable(GL10.GL_LIGHTING);
			gl.glDisable(GL10.GL_LIGHT0);
			light.draw(gl);

		} else {
			gl.glDisable(GL10.GL_LIGHTING);
		}

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// The scroll offset shifts the whole scene, background included.
		gl.glTranslatef(-mX, -mY, 0);

		if (background != null) {
			background.draw(gl);
		}
		// Depth testing is off, so drawing order decides overlap: the background first, then the
		// meshes in list order.
		for (GLMesh mesh : meshes) {
			if (mesh.visible && mesh.onscreen(getFieldOfView())) {
				mesh.draw(gl);
			}
		}

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		width = w;
		height = h;
		mX = 0;
		mY = 0;
		aspectRatio = (1.f * w) / h;

		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION); // select the projection matrix
		gl.glLoadIdentity(); // reset the projection matrix

		// Portrait: x spans -4 to 4 and y scales by 1/aspect. Example: 1080x1920 gives aspect
		// 0.5625, top 7.11, bottom -7.11 and size 7.11.
		if (h > w) {
			size = 4.0f / aspectRatio;
			rect = new RectF(-4.0f, 4.0f / aspectRatio, 4.0f, -4.0f
					/ aspectRatio);
		} else {
			size = 4.0f;
			rect = new RectF(-4.0f * aspectRatio, 4.0f, 4.0f * aspectRatio,
					-4.0f);
		}

		// rect.bottom is passed as the bottom plane, so y increases upward; near 1 and far 5000
		// bound the z range.
		gl.glOrthof(rect.left, rect.right, rect.bottom, rect.top, 1f, 5000f);
		GLU.gluLookAt(gl, 0f, 0f, -20f, 0f, 0f, -10f, 0f, 1f, 0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW); // select the modelview matrix
		gl.glLoadIdentity(); // reset the modelview matrix

		for (OnDrawListener l : drawListeners) {
			l.onSurfaceChanged(new RectF(rect));
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, .5f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	}

	public boolean onTouch(float x, float y) {
		boolean stop = false;
		// Maps pixels to world units and removes the scroll offset. Example: portrait 1080x1920
		// with size 7.11: pixel x 1080 gives (1 - 0.5) * 2 * 7.11 * 0.5625 = 4.
		float relx = (x / width - 0.5f) * 2 * size * aspectRatio - mX;
		float rely = (y / height - 0.5f) * 2 * size - mY;
		for (GLMesh mesh : meshes) {
			// Every visible mesh gets the touch, not only the first one hit.
			if (mesh.visible && mesh != background) {
				stop |= mesh.onClick(relx, rely);
			}
		}
		if (!stop && background != null) {
			background.onClick(relx, rely);
		}
		return stop;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Distances are turned into fractions of the screen size along the longer axis.
		if (height > width)
			moveY(distanceY / height);
		else
			moveX(distanceX / width);
		return true;
	}

	public void resetY() {
		mY = 0.0f;
	}

	public void resetX() {
		mX = 0.0f;
	}

	public void moveXY(float dx, float dy) {
		mX = mX + dx;
		mY = mY + dy;
	}

	public void setXY(float dx, float dy) {
		mX = dx;
		mY = dy;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	private void moveY(float percentage) {

		// rect.height() is negative because top is above bottom, so -rect.height() is the view
		// height. Content that fits in the view resets the offset.
		if (rect == null || -rect.height() >= drawHeight) {
			resetY();
			return;
		}

		float h = -rect.height();
		// mY is kept within [h - drawHeight, 0]. Example: view height 14.2 and drawHeight 30 clamp
		// mY to -15.8..0.
		mY -= percentage * h;
		mY = Math.max(mY, h - drawHeight);
		mY = Math.min(mY, 0);
	}

	private void moveX(float percentage) {

		if (rect == null)
			return;

		if (rect == null || rect.width() >= drawHeight) {
			resetX();
			return;
		}

		// Same clamping along x, using drawHeight as the content extent.
		float w = rect.width();
		mX -= percentage * w;
		mX = Math.max(mX, w - drawHeight);
		mX = Math.min(mX, 0);
	}

	public void setBackground(GLBackground mBackground) {
		this.background = mBackground;
	}

	public GLBackground getBackground() {
		return background;
	}
}
