/*
 * Base class for drawable objects. It owns vertex, index, normal, colour and texture-coordinate
 * buffers in native-order direct memory, plus a transform made of position, scale and rotation
 * about an anchor point. Subclasses build their geometry in their constructors through the
 * protected setters and supply the hit, UV and on-screen tests. Texture loading is deferred:
 * setBitmapInfo or refresh only set a flag. The next draw then fetches the bitmap from the
 * ImageProvider, either at once or through a TextureLoader whose bitmap is polled on later frames.
 * onClick pairs the subclass hit test with the click listener.
 */
package com.valvanix.globusphotoviewer.opengl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import com.valvanix.globusphotoviewer.interfaces.ImageProvider;
import com.valvanix.globusphotoviewer.interfaces.OnGlClickListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

abstract public class GLMesh {

	private FloatBuffer mVerticesBuffer = null;
	private FloatBuffer mNormalesBuffer = null;
	private ShortBuffer mIndicesBuffer = null;
	private FloatBuffer mTextureBuffer;

	/**
	 * -1 means no GL texture, and draw then disables texturing. The id may be shared with another
	 * mesh through useGLTexture.
	 */
	private int mTextureId = -1;
	/**
	 * Stays -1 unless a setBitmapInfo overload with an id runs. It is passed to the ImageProvider
	 * and matched by GLRenderer.refreshBitmap.
	 */
	private int mImageId = -1;

	private int mImageWidth = 0;
	private int mImageHeight = 0;
	private boolean mImageAlpha = false;

	private ImageProvider imageProvider = null;
	private TextureLoader textureLoader = null;

	/**
	 * Set by setBitmapInfo and refresh, and cleared by draw once the load has been started, so
	 * each request triggers one load.
	 */
	private boolean mShouldLoadTexture = false;
	private int mNumOfIndices = -1;
	/**
	 * Base colour, applied with glColor4f and, for meshes with normals, as the material colour.
	 * Its alpha drives the SRC_ALPHA blending.
	 */
	private final float[] mRGBA = { 1.0f, 1.0f, 1.0f, 1.0f };
	private FloatBuffer mColorBuffer = null;

	protected boolean recycle = true;

	/**
	 * Anchor point: rotations turn about (ax, ay, az) in scaled local space rather than about the
	 * mesh origin.
	 */
	public float ax = 0;
	public float ay = 0;
	public float az = 0;

	/**
	 * Position. draw negates x and y but uses z as is.
	 */
	public float x = 0;
	public float y = 0;
	public float z = 0;

	public float rx = 0;
	public float ry = 0;
	public float rz = 0;

	public float sx = 1;
	public float sy = 1;
	public float sz = 1;

	public boolean visible = true;
	private OnGlClickListener listener;

	abstract protected boolean onscreen(RectF rect);

	abstract protected boolean clicked(float x, float y);

	abstract protected PointF getUV(float x, float y);

	public void setOnGlClickListener(OnGlClickListener listener) {
		this.listener = listener;
	}

	public void draw(GL10 gl) {

		if (visible) {
			gl.glPushMatrix();
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_CULL_FACE);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesBuffer);
			gl.glColor4f(mRGBA[0], mRGBA[1], mRGBA[2], mRGBA[3]);

			if (mColorBuffer != null) {
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
			} else
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

			// Loading runs here, inside the frame, so the texture calls happen while the GL
			// context is current.
			if (mShouldLoadTexture && imageProvider != null) {
				loadGLTexture(gl, recycle);
				mShouldLoadTexture = false;
			}

			// the loader only exists once a texture load has been started
			if (imageProvider != null && imageProvider.isAsync()
					&& textureLoader != null) {
				// A null bitmap is treated as nothing to upload on this frame.
				Bitmap bmp = textureLoader.getAndCleanBitmap();
				if (bmp != null) {
					loadGLTexture(gl, bmp);
					bmp.recycle();
				}
			}

			if (mTextureId != -1 && mTextureBuffer != null) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
			} else
				gl.glDisable(GL10.GL_TEXTURE_2D);

			if (mNormalesBuffer != null) {
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				gl.glNormalPointer(GL10.GL_FLOAT, 0, mNormalesBuffer);

				// The material colour is copied into a fresh direct buffer on every frame for
				// glMaterialfv.
				ByteBuffer cbb = ByteBuffer.allocateDirect(mRGBA.length * 4);
				cbb.order(ByteOrder.nativeOrder());
				FloatBuffer materialBuffer = cbb.asFloatBuffer();
				materialBuffer.put(mRGBA);
				materialBuffer.position(0);
				gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,
						materialBuffer);
				gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,
						materialBuffer);
				gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR,
						materialBuffer);
				gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 32.0f);
			}
			// Order: translate to the position, scale, then rotate about x, y and z around the
			// anchor by moving to it, rotating and moving back. Example: ax = 1 with rz = 90 turns
			// the mesh around local point (1, 0, 0).
			gl.glTranslatef(-x, -y, z);
			gl.glScalef(sx, sy, sz);
			gl.glTranslatef(ax, ay, az);
			gl.glRotatef(rx, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(ry, 0.0f, 1.0f, 0.0f);
			gl.glRotatef(rz, 0.0f, 0.0f, 1.0f);
			gl.glTranslatef(-ax, -ay, -az);
			// mNumOfIndices is -1 until setIndices runs, so a subclass has to set indices before
			// the first draw.
			gl.glDrawElements(GL10.GL_TRIANGLES, mNumOfIndices,
					GL10.GL_UNSIGNED_SHORT, mIndicesBuffer);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			if (mTextureId != -1 && mTextureBuffer != null)
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_BLEND);
			gl.glPopMatrix();
		}
	}

	protected void setVertices(float[] vertices) {
		// Each buffer setter allocates 4 bytes per float (2 per short for indices), copies the
		// array and rewinds to position 0 so GL reads from the start.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVerticesBuffer = vbb.asFloatBuffer();
		mVerticesBuffer.put(vertices);
		mVerticesBuffer.position(0);
	}

	protected void setNormales(float[] normales) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(normales.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mNormalesBuffer = vbb.asFloatBuffer();
		mNormalesBuffer.put(normales);
		mNormalesBuffer.position(0);
	}

	protected void setIndices(short[] indices) {
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		mIndicesBuffer = ibb.asShortBuffer();
		mIndicesBuffer.put(indices);
		mIndicesBuffer.position(0);
		// The count is kept for glDrawElements.
		mNumOfIndices = indices.length;
	}

	protected void setTextureCoordinates(float[] textureCoords) {
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoords.length
				* 4);
		byteBuf.order(ByteOrder.nativeOrder());
		mTextureBuffer = byteBuf.asFloatBuffer();
		mTextureBuffer.put(textureCoords);
		mTextureBuffer.position(0);
	}

	public void setColor(float red, float green, float blue, float alpha) {
		mRGBA[0] = red;
		mRGBA[1] = green;
		mRGBA[2] = blue;
		mRGBA[3] = alpha;
	}

	public void setAlpha(float alpha) {
		mRGBA[3] = alpha;
	}

	/**
	 * Returns a copy, so the colour changes only through setColor or setAlpha.
	 */
	public float[] getColor() {
		return new float[] { mRGBA[0], mRGBA[1], mRGBA[2], mRGBA[3] };
	}

	protected void setColors(float[] colors) {
		ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4);
		cbb.order(ByteOrder.nativeOrder());
		mColorBuffer = cbb.asFloatBuffer();
		mColorBuffer.put(colors);
		mColorBuffer.position(0);
	}

	public void setImageProvider(ImageProvider ip) {
		imageProvider = ip;
	}

	public int getBitmapId() {
		return mImageId;
	}

	/**
	 * Keeps the current image id and changes only the requested size. The texture reloads on the
	 * next draw.
	 */
	public void setBitmapInfo(int imageWidth, int imageHeight) {
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mShouldLoadTexture = true;
	}

	public void setBitmapInfo(int imageId, int imageWidth, int imageHeight) {
		mImageId = imageId;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mShouldLoadTexture = true;
	}

	public void setBitmapInfo(int imageId, int imageWidth, int imageHeight,
			boolean hasAlphaChannel) {
		mImageId = imageId;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mImageAlpha = hasAlphaChannel;
		mShouldLoadTexture = true;
	}

	public void setScale(float scale) {
		sx = scale;
		sy = scale;
		sz = scale;
	}

	public float getScale() {
		return sx;
	}

	public void refresh() {
		mShouldLoadTexture = true;
	}

	/**
	 * Reuses another mesh's GL texture name instead of loading one, and is ignored while that mesh
	 * has none. A later load on this mesh deletes whatever id it holds, including a shared one.
	 */
	public void useGLTexture(GLMesh item) {
		if (item != null && item.mTextureId >= 0)
			mTextureId = item.mTextureId;
	}

	protected void loadGLTexture(GL10 gl, boolean thumb) {

		// For an async provider, a TextureLoader is started with the id and size, and draw uploads
		// its bitmap on a later frame. Otherwise the bitmap is fetched and uploaded right away.
		if (imageProvider.isAsync()) {
			textureLoader = new TextureLoader(imageProvider, mImageId,
					mImageWidth, mImageHeight);
			textureLoader.start();
		} else {
			Bitmap bmp = imageProvider.getImage(mImageId, mImageWidth,
					mImageHeight);
			loadGLTexture(gl, bmp);

		}
	}

	private void loadGLTexture(GL10 gl, Bitmap bmp) {
		int[] textures = new int[1];

		// The old texture is deleted first, so reloading does not leak texture names. A null
		// bitmap leaves the mesh untextured.
		textures[0] = mTextureId;
		if (mTextureId != -1)
			gl.glDeleteTextures(1, IntBuffer.wrap(textures));
		mTextureId = -1;

		if (bmp != null) {
			gl.glGenTextures(1, textures, 0);
			mTextureId = textures[0];

			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);

			// scale linear filtering
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

			// repeat texture
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);
			// Without the alpha flag, GLUtils picks the format from the bitmap; with it, GL_RGBA
			// is used as the internal format.
			if (!mImageAlpha)
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			else
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bmp, 0);
			// The bitmap is recycled after upload, so callers must not use it afterwards.
			bmp.recycle();
		}
	}

	/**
	 * The listener gets the getUV point only when the subclass hit test succeeds. The return value
	 * tells the renderer whether the touch was consumed.
	 */
	public boolean onClick(float x, float y) {
		boolean ret = clicked(x, y);
		if (ret && listener != null) {
			listener.OnGlClick(this, getUV(x, y));
		}
		return ret;
	}
}
