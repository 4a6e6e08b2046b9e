/*
 * Stand-in for the Google Maps v1 add-on's MapView (no registry serves the add-on): a plain map
 * renderer. It draws its overlays over a blank map in an equirectangular projection around the
 * controller's centre, 256 * 2^zoom pixels to 360 degrees, and turns a tap (down and up without
 * moving) into a GeoPoint that it offers to its overlays, last added first, until one takes it.
 * Built-in zoom controls are a "+" and a "-" square in the bottom right corner.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite = false;
	private boolean zoomControls = false;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float downX, downY;
	/** True while the touch that went down may still end as a tap. */
	private boolean tapping = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls = on;
		invalidate();
	}

	/** The blank map is dark in satellite mode and light otherwise. */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(zoomLevel, MAX_ZOOM));
		invalidate();
		return zoom;
	}

	private double pixelsPerDegree() {
		return 256.0 * (1 << zoom) / 360.0;
	}

	/** The pixel of a point in this view. */
	Point toPixels(GeoPoint p) {
		double ppd = pixelsPerDegree();
		double x = getWidth() / 2.0 + (p.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * ppd;
		double y = getHeight() / 2.0 - (p.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * ppd;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/** The point under a pixel of this view; latitude kept within 90 degrees, longitude wrapped. */
	GeoPoint fromPixels(float x, float y) {
		double ppd = pixelsPerDegree();
		double lat = center.getLatitudeE6() / 1E6 - (y - getHeight() / 2.0) / ppd;
		double lon = center.getLongitudeE6() / 1E6 + (x - getWidth() / 2.0) / ppd;
		lat = Math.max(-90, Math.min(lat, 90));
		lon = ((lon + 180) % 360 + 360) % 360 - 180;
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/** The zoom control squares: 0 is "+", 1 is "-", stacked in the bottom right corner. */
	private Rect zoomButton(int which) {
		int s = (int) (40 * getResources().getDisplayMetrics().density);
		int right = getWidth() - s / 4;
		int bottom = getHeight() - s / 4 - (1 - which) * s;
		return new Rect(right - s, bottom - s, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 60, 40) : Color.rgb(230, 235, 225));
		for (int i = 0; i < overlays.size(); i++)
			overlays.get(i).draw(canvas, this, false);

		if (zoomControls) {
			for (int i = 0; i < 2; i++) {
				Rect r = zoomButton(i);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(r, paint);
				paint.setColor(Color.DKGRAY);
				paint.setStrokeWidth(r.width() / 10f);
				canvas.drawLine(r.left + r.width() / 4f, r.exactCenterY(), r.right - r.width() / 4f, r.exactCenterY(), paint);
				if (i == 0)
					canvas.drawLine(r.exactCenterX(), r.top + r.height() / 4f, r.exactCenterX(), r.bottom - r.height() / 4f, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				tapping = false;
				return true;
			}
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
				tapping = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
			tapping = false;
			break;
		case MotionEvent.ACTION_UP:
			if (tapping) {
				tapping = false;
				tap(downX, downY);
			}
			break;
		}
		return true;
	}

	private void tap(float x, float y) {
		if (zoomControls) {
			if (zoomButton(0).contains((int) x, (int) y)) {
				setZoom(zoom + 1);
				return;
			}
			if (zoomButton(1).contains((int) x, (int) y)) {
				setZoom(zoom - 1);
				return;
			}
		}

		GeoPoint p = fromPixels(x, y);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(p, this))
				break;
		}
	}
}
