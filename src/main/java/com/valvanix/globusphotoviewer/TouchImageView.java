package com.valvanix.globusphotoviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom view of the photo viewer. It shows the snapshot it is given through a matrix: a pinch
 * zooms between 1 and the maximum zoom, one finger pans while zoomed in. A pinch that ends at
 * zoom 1 puts the switcher's layout back as the activity's content view.
 */
public class TouchImageView extends ImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/** The switcher forwards the pinch that opened this view to it. */
	public ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;

	private ActivityImageSwitcher activity;
	private View switcherRoot;
	private ScaleGestureDetector mScaleDetector;
	private Matrix matrix = new Matrix();
	private int mode = NONE;
	private PointF last = new PointF();
	private float saveScale = 1f;
	private float maxScale = 1f;
	// Offset of the picture's centre from the view's centre, in view pixels.
	private float transX = 0;
	private float transY = 0;

	public TouchImageView(Context context, ActivityImageSwitcher activity, View switcherRoot) {
		super(context);
		this.activity = activity;
		this.switcherRoot = switcherRoot;
		setScaleType(ScaleType.MATRIX);
		scaleListener = new ScaleListener();
		mScaleDetector = new ScaleGestureDetector(context, scaleListener);
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	// Before its first layout this view takes the size of the switcher it replaces.
	private float viewWidth() {
		return getWidth() > 0 ? getWidth() : switcherRoot.getWidth();
	}

	private float viewHeight() {
		return getHeight() > 0 ? getHeight() : switcherRoot.getHeight();
	}

	/**
	 * Applies the current zoom and pan. At zoom 1 the whole picture fits the view; a side smaller
	 * than the view stays centred and a larger one pans only until its edge meets the view's edge.
	 */
	public void refreshImageMatrix() {
		Drawable d = getDrawable();
		float vw = viewWidth();
		float vh = viewHeight();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || vw <= 0 || vh <= 0) {
			return;
		}
		float bw = d.getIntrinsicWidth();
		float bh = d.getIntrinsicHeight();
		float scale = Math.min(vw / bw, vh / bh) * saveScale;
		float sw = bw * scale;
		float sh = bh * scale;
		float maxX = Math.max(0, (sw - vw) / 2);
		float maxY = Math.max(0, (sh - vh) / 2);
		transX = Math.max(-maxX, Math.min(transX, maxX));
		transY = Math.max(-maxY, Math.min(transY, maxY));
		matrix.setScale(scale, scale);
		matrix.postTranslate((vw - sw) / 2 + transX, (vh - sh) / 2 + transY);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_MOVE:
			// One finger pans only while zoomed in.
			if (mode == DRAG && saveScale > 1f) {
				transX += event.getX() - last.x;
				transY += event.getY() - last.y;
				refreshImageMatrix();
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float oldScale = saveScale;
			saveScale = Math.max(1f, Math.min(saveScale * detector.getScaleFactor(), maxScale));
			float factor = saveScale / oldScale;
			// The picture point under the fingers' focus stays under it.
			float fx = detector.getFocusX() - viewWidth() / 2;
			float fy = detector.getFocusY() - viewHeight() / 2;
			transX = fx - (fx - transX) * factor;
			transY = fy - (fy - transY) * factor;
			refreshImageMatrix();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mode = NONE;
			// The flag is cleared before the switch because replacing the content view cancels
			// this view's gesture, which ends the pinch once more.
			if (saveScale == 1f && activity.zoomInProgress) {
				activity.zoomInProgress = false;
				activity.setContentView(switcherRoot);
			}
		}
	}
}
