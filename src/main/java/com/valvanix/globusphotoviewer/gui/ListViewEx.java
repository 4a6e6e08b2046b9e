package com.valvanix.globusphotoviewer.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

import com.valvanix.globusphotoviewer.interfaces.Scalable;

/**
 * ListView whose rows are scaled by a pinch. The scale goes to the adapter through Scalable, and
 * the rows are rebuilt at that size. Other touches are handled as by a ListView.
 */
public class ListViewEx extends ListView {
	
	private ScaleListener scaleListener = new ScaleListener();
	private ScaleGestureDetector scaleDetector;
	/**
	 * True from the start of a pinch until its last finger is lifted.
	 */
	private boolean scaling = false;
	
	public ListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		
		if (scaleDetector.isInProgress()) {
			if (!scaling) {
				// The list drops the tap or scroll that the first finger started, so a pinch
				// never selects a row.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				scaling = true;
			}
			if (getAdapter() instanceof Scalable) {
				((Scalable<?>) getAdapter()).setScale(scaleListener.getScale());
			}
			invalidateViews();
			return true;
		}
		
		if (scaling) {
			// Fingers left over from a pinch do nothing until the last one is lifted.
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				scaling = false;
			return true;
		}
		
		return super.onTouchEvent(ev);
	}
}
