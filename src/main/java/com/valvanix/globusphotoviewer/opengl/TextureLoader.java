/*
 * Loads one bitmap from an ImageProvider on its own thread and hands it to another thread. run
 * stores the result through the synchronized setter. getAndCleanBitmap returns it and clears the
 * field, so each loaded bitmap is handed out once, and callers get null before loading ends or
 * after taking it.
 */
package com.valvanix.globusphotoviewer.opengl;

import android.graphics.Bitmap;

import com.valvanix.globusphotoviewer.interfaces.ImageProvider;

class TextureLoader extends Thread 
{	
    private Bitmap mBitmap; 
	private int mImageId;
	private int mImageWidth;
	private int mImageHeight;
    private ImageProvider mImageProvider;
    
    public TextureLoader( ImageProvider imageProvider, int imageId, int imageWidth, int imageHeight) 
    {
        super();
        mImageId = imageId;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mImageProvider = imageProvider;
    } 
    
    @Override
    public void run() 
    {
        Bitmap bitmap = mImageProvider.getImage(mImageId, mImageWidth, mImageHeight);
        setBitmap(bitmap);
    }
    
    public synchronized void setBitmap(Bitmap bitmap) 
    {
    	mBitmap = bitmap;
    }
    
    public synchronized Bitmap getAndCleanBitmap() 
    {
    	Bitmap bmp = mBitmap;
    	mBitmap = null;
    	return bmp;
    }
    
}
