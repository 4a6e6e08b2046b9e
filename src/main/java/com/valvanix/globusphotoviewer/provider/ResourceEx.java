/*
 * Decodes drawable resources into bitmaps of the requested size, either scaled with filtering or
 * cropped from the top-left, and recycles the decoded source afterwards. Out-of-memory while
 * decoding, creating or scaling yields null instead of an exception. getText and getIds return
 * null, and isAsync returns false.
 */
package com.valvanix.globusphotoviewer.provider;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.valvanix.globusphotoviewer.interfaces.ImageProvider;

public class ResourceEx implements ImageProvider {

	private Resources resources;
	private boolean crop = false;
	
	public ResourceEx(Resources resources) {
		this(resources, false);
	}
	
	public ResourceEx(Resources resources, boolean crop) {
		this.resources = resources;
		this.crop = crop;
	}
	
	@Override
	public Bitmap getImage(int resourceId, int width, int height) {
		
		Bitmap result = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false; // keep the resource's pixel size instead of scaling to device density
		Bitmap resource = null;
		try{
			resource = BitmapFactory.decodeResource(resources, resourceId, options);
		}catch (OutOfMemoryError e){
			
		}
		
		if(resource == null){
			result = null;
		}else{
		
			if (crop) {
				// copy the source into a bitmap of the requested size, cropping the rest
				try{
					// The source is drawn unscaled at (0,0): anything past width or height is
					// dropped, and a smaller source leaves the rest of the new bitmap as created.
					// The density is copied from the source.
					result = Bitmap.createBitmap(width, height, resource.getConfig());
				}catch (OutOfMemoryError e){
					result = null;
					// The source is recycled here because this early return skips the recycle
					// further down.
					resource.recycle(); resource = null;
					return result;
				}
				result.setDensity(resource.getDensity());
				Canvas cv = new Canvas(result);  
				cv.drawBitmap(resource, 0, 0, null);
			}else{
				try{
					result = Bitmap.createScaledBitmap(resource, width, height, true);
				}catch (OutOfMemoryError e){
					result = null;
				}
			}
			
			resource.recycle(); resource = null;
		}

		return result;
	}

	
	public Bitmap getText(int id, int width, int height) {
		
		return null;
	}

	
	public boolean isAsync() {
		return false;
	}

	
	public int[] getIds() {
		return null;
	}

}
