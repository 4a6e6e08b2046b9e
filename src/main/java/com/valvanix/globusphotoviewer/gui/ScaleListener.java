/*
 * Tracks pinch zoom. Each onScale call multiplies a running factor by the gesture's step and
 * clamps the result, and getScale reads the factor.
 */
package com.valvanix.globusphotoviewer.gui;

import android.view.ScaleGestureDetector;

class ScaleListener
extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private float mScaleFactor = 1.f;

	public ScaleListener(){
	}
	
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // For example, 3.5 times 1.2 gives 4.2, which is cut to 4.
        mScaleFactor *= detector.getScaleFactor();
    
        // Don't let the object get too small or too large.
        mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 4.0f));
 
        return true;
    }
    
    public float getScale(){
    	return mScaleFactor;
    }
}
