/*
 * Lays out an album's selected images as rows of equal square cells and renders their thumbnails
 * into one bitmap. getRects counts the selected images, chooses the number of lines and how many
 * images each line holds, and returns one rect per image in order. createMap calls it, allocates
 * the canvas and draws each selected image into the next rect. When a handler is set, it sends a
 * progress message after each image. Both methods must apply the same selection filter in list
 * order, because the n-th selected image takes the n-th rect.
 */
package com.valvanix.globusphotoviewer.data.manager;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.valvanix.globusphotoviewer.R;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;

import java.util.ArrayList;

public class MapManager
{
	private EasyTracker easyTracker = null;
	private ContentResolver contentResolver;
	private Handler handler;

	public MapManager(ContentResolver contentResolver,Handler handler,EasyTracker easyTracker)
	{
		this.contentResolver = contentResolver;
		this.handler = handler;
		this.easyTracker = easyTracker;
	}

	/**
	 * linesRef works as an out-parameter: its first slot receives the per-line image counts. A
	 * null album or zero selected images returns an empty list and leaves linesRef unchanged.
	 */
	public ArrayList<Rect> getRects(AlbumEx album,int width,int height,float padding,int[][] linesRef)
	{
		ArrayList<Rect> rects = new ArrayList<Rect>();
		if(album != null)
		{
			int imageCount = 0;
			for(ImageEx image:album.images)
			{
				if(image.state == ImageEx.SELECTED)
				{
					imageCount++;
				}
			}
			if(imageCount == 0)
			{
				return rects;
			}
			// For 10 images: ceil(10/2)=5, sqrt gives 2.24, ceil gives 3 lines; the check below
			// gives (3-1)*2*3=12 >= 10, so it drops to 2. For 7 images the first step gives 2, and
			// 1*2*2=4 < 7 keeps 2.
			int lineCount = (int) Math.ceil(Math.sqrt(Math.ceil(imageCount / 2.)));
			if((lineCount - 1) * 2 * lineCount >= imageCount)
			{
				lineCount--;
			}

			// distribute the images over the lines, the last lines get the most
			int remaining = imageCount;
			int[] linesCount = new int[lineCount];
			for(int i = lineCount - 1;i >= 0;i--)
			{
				linesCount[i] = remaining / (i + 1);
				remaining = remaining - linesCount[i];
			}

			// Each cell is square, with side equal to the smaller of the height per line and the
			// width divided by the widest line. For 2048x1024 and 7 images: min(512,
			// 2048/4=512)=512, and spaceY=(1024-2*512)/2=0.
			float elementSize = Math.min(1f * height / lineCount,1f * width / linesCount[0]);
			float spaceY = (height - lineCount * elementSize) / lineCount;

			int inline = Math.max(lineCount * 2,linesCount[0]);

			for(int i = 0;i < linesCount.length;i++)
			{
				int space = inline - linesCount[i];
				int offsetY = (int) (i * (elementSize + spaceY) + spaceY / 2f);
				addRects(elementSize,i,linesCount[i],space,offsetY,padding,rects);
			}
			if(linesRef != null && linesRef.length > 0)
			{
				linesRef[0] = linesCount;
			}
			return rects;
		} else
		{
			return rects;
		}
	}

	private void addRects(float elementSize,int line,int count,int space,int offsetY,float padding,ArrayList<Rect> rects)
	{
		int paddingXY = (int) (padding * elementSize);
		float spaceX = (space * elementSize / count);
		float offsetX = spaceX / 2f;
		for(int i = 0;i < count;i++)
		{
			int left = (int) (i * elementSize + offsetX + i * spaceX + paddingXY);
			int right = left + (int) (elementSize - paddingXY * 2);
			int top = (int) (offsetY + paddingXY);
			int bottom = top + (int) elementSize - paddingXY * 2;

			rects.add(new Rect(left,top,right,bottom));
		}
	}

	/**
	 * A negative width or height falls back to 256x128. If allocation throws OutOfMemoryError, the
	 * rects (and linesRef) are recomputed for 256x128 and allocation is retried. With no rects the
	 * canvas is filled red; otherwise it gets a near-black background and thumbnails on top.
	 */
	public Bitmap createMap(Resources resources,AlbumEx album,int width,int height,float padding,int[][] linesRef)
	{
		int totalWidth;
		int totalHeight;

		if(width < 0 || height < 0)
		{
			totalWidth = 256;
			totalHeight = 128;

		} else
		{
			totalWidth = width;
			totalHeight = height;
		}

		ArrayList<Rect> rects = getRects(album,totalWidth,totalHeight,padding,linesRef);

		Bitmap bmpMap = null;
		try
		{
			bmpMap = Bitmap.createBitmap(totalWidth,totalHeight,Bitmap.Config.ARGB_8888);
		} catch(OutOfMemoryError e)
		{
			if(easyTracker != null)
			{
				easyTracker.send(MapBuilder
						.createEvent("cat_error",getClass().getSimpleName(),"lab_bitmap_out_of_memory_1",null).build());
			}
			totalWidth = 256;
			totalHeight = 128;
			rects = getRects(album,totalWidth,totalHeight,padding,linesRef);
			bmpMap = Bitmap.createBitmap(totalWidth,totalHeight,Bitmap.Config.ARGB_8888);
		}
		if(bmpMap == null)
		{
			bmpMap = Bitmap.createBitmap(128,64,Bitmap.Config.ARGB_8888);
		} else
		{
			Canvas c = new Canvas(bmpMap);

			if(rects.size() == 0)
			{
				Paint p = new Paint();
				p.setColor(Color.RED);
				c.drawRect(0,0,totalWidth,totalHeight,p);

			} else
			{
				Paint p = new Paint();
				p.setColor(Color.rgb(5,5,5));
				c.drawRect(0,0,totalWidth,totalHeight,p);

				Bitmap bmpScaled;
				// Every rect has the same integer width and height, since (int)(e-2p) equals
				// (int)e-2p for a positive e and whole p, so the first rect serves as the source
				// size for all.
				Rect source = new Rect(0,0,rects.get(0).width(),rects.get(0).height());

				int index = 0;

				// Maps 1024 pixels wide or more use the larger MINI_KIND thumbnails; narrower ones
				// use MICRO_KIND.
				int kind;
				if(totalWidth >= 1024)
				{
					kind = MediaStore.Images.Thumbnails.MINI_KIND;
				} else
				{
					kind = MediaStore.Images.Thumbnails.MICRO_KIND;
				}

				for(int i = 0;i < album.images.size();i++)
				{
					ImageEx image = album.images.get(i);
					if(image.state == ImageEx.SELECTED)
					{
						Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,image.id,kind,null);
						if(bitmap == null)
						{
							if(easyTracker != null)
							{
								easyTracker.send(MapBuilder.createEvent("cat_error",getClass().getSimpleName(),"lab_bitmap_null_1",null).build());
							}
							bitmap = BitmapFactory.decodeResource(resources,R.drawable.ic_launcher,null);
						}
						if(bitmap.getWidth() < 1 || bitmap.getHeight() < 1)
						{
							if(easyTracker != null)
							{
								easyTracker.send(MapBuilder.createEvent("cat_error",getClass().getSimpleName(),"lab_bitmap_wh",null).build());
							}
							bitmap = Bitmap.createBitmap(32,32,Bitmap.Config.ARGB_8888);
						}

						float sx;
						float sy;
						// Both axes are divided by the longer side, so the longer side becomes the
						// cell side. A 640x480 thumbnail into a 492 cell scales by 0.769 to
						// 492x369.
						if(bitmap.getWidth() > bitmap.getHeight())
						{
							sx = 1f * source.width() / bitmap.getWidth();
							sy = 1f * source.height() / bitmap.getWidth();
						} else
						{
							sx = 1f * source.width() / bitmap.getHeight();
							sy = 1f * source.height() / bitmap.getHeight();
						}

						Matrix m = new Matrix();
						m.reset();
						m.setScale(sx,sy);
						m.postRotate(image.orientation);
						// createBitmap can return the source itself when the matrix changes
						// nothing, so the source is recycled only when it is another bitmap.
						bmpScaled = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);
						if(bmpScaled != bitmap)
						{
							bitmap.recycle();
						}

						index++;

						Rect dest = new Rect(rects.get(index - 1));

						// Shifts the cell to centre the shorter side; for 492x369 the offset is
						// (492-369)/2=61 pixels down.
						if(bmpScaled.getWidth() >= bmpScaled.getHeight())
						{
							dest.offset(0,(bmpScaled.getWidth() - bmpScaled.getHeight()) / 2);
						} else
						{
							dest.offset((bmpScaled.getHeight() - bmpScaled.getWidth()) / 2,0);
						}

						// A recycled bitmap cannot be drawn, so the launcher icon is drawn in its
						// place.
						if(!bmpScaled.isRecycled())
						{
							c.drawBitmap(bmpScaled,source,dest,null);
						} else
						{
							if(easyTracker != null)
							{
								easyTracker.send(MapBuilder.createEvent("cat_error",getClass().getSimpleName(),"lab_bitmap_recycled_1",null).build());
							}
							bmpScaled = BitmapFactory.decodeResource(resources,R.drawable.ic_launcher,null);
							c.drawBitmap(bmpScaled,source,dest,null);
						}

						if(handler != null)
						{
							// arg1 is the number of images drawn so far and arg2 the number of
							// rects, one per image with state 1.
							Message msg = handler.obtainMessage(AlbumManager.PROGRESS,index,rects.size());
							handler.sendMessage(msg);
						}
					}
				}
			}
		}

		return bmpMap;
	}
}
