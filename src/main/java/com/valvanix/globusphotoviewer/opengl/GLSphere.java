/*
 * Builds a textured sphere mesh of radius r and lets callers spin its texture, hit-test a point
 * and turn that point back into texture coordinates. The constructor fills the index, vertex,
 * normal and texture arrays once and hands them to the base mesh. setRotation holds the shared
 * offsets du and dv, which draw applies through the GL texture matrix and getUV adds to its
 * result, so the two stay in step. clicked and onscreen both bound the sphere by r scaled by sx
 * and sy.
 */
package com.valvanix.globusphotoviewer.opengl;

import android.graphics.PointF;
import android.graphics.RectF;

import com.valvanix.globusphotoviewer.interfaces.ImageProvider;

import javax.microedition.khronos.opengles.GL10;

public class GLSphere extends GLMesh {
	
	private float r = 0;
	private float du = 0;
	private float dv = 0;
	
	public GLSphere(float r, int rows, int cols, ImageProvider imageProvider) {
		super();
		super.setImageProvider(imageProvider);
		this.z = 500;
				
		this.r = r;
		// Each quad takes six indices (two triangles), and there are (rows+1)*(cols+1) vertices;
		// indices are shorts, so the vertex count must stay at or below 32767.
		short[] indexes = new short[rows*cols*6];
		float[] coords  = new float[3*(rows+1)*(cols+1)];
		float[] normales = new float[3*(rows+1)*(cols+1)];
		float[] textcoords = new float[2*(rows+1)*(cols+1)];
		
		for(short i = 0; i < rows; i++){
			// Column cols has vertices but no quads of its own: it closes the seam at u = 360.
			for(short j = 0; j <= cols; j++){
				short n = (short)((cols+1)*i + j);
				int k = (i*cols + j)*6;

				if (j < cols) {
					// The two triangles are (n+cols+1, n+1, n) and (n+cols+2, n+1, n+cols+1),
					// covering the quad between vertex rows i and i+1; with cols=4, i=0, j=0 they
					// are (5,1,0) and (6,1,5).
					indexes[k] 	= (short)((cols+1) + n); k++;
					indexes[k]	= (short)(n + 1); 		k++;
					indexes[k]  = (short)n;			k++;

					indexes[k] 	= (short)((cols+1) + 1 + n); k++;
					indexes[k]	= (short)(n + 1); 		k++;
					indexes[k]  =(short)((cols+1) + n);
				}
				
				k = ((cols+1)*i + j)*3;
				// Both angle expressions use integer arithmetic before becoming float, so angles
				// truncate when 360 or 180 does not divide evenly; with rows=18, i=0 gives v=90
				// (north pole) and i=1 gives v=80.
				float u = j*360/cols;
				float v = -i*180/rows + 90; 
				
				// The normal is the unit direction (cos v sin u, sin v, cos v cos u), and the
				// position below is that vector times r, so vertex and normal share offset k.
				normales[k]=(float)(Math.cos(Math.toRadians(v))*Math.sin(Math.toRadians(u))); k++;
				normales[k]=(float)(Math.sin(Math.toRadians(v))); k++;
				normales[k]=(float)(Math.cos(Math.toRadians(v))*Math.cos(Math.toRadians(u)));

				coords[k-2] = normales[k-2]*r;
				coords[k-1] = normales[k-1]*r;
				coords[k  ] = normales[k  ]*r; 
		
				textcoords[2*(cols+1)*i + j*2] = (float)Math.cos(Math.toRadians(v))*(u-180)/360;
				textcoords[2*(cols+1)*i + j*2 + 1] = 1.f*i/rows;
				
				
				// The outer loop stops at rows-1, so its last pass also writes vertex row rows;
				// cos(-90°) is about zero, so each of those vertices gets s near 0.5 and t = 1.
				if (i == rows-1) {
					// closing row at the south pole
					k = ((cols+1)*rows + j)*3;
					u = j*360/cols;
					v = -90; 
					
					normales[k]=(float)(Math.cos(Math.toRadians(v))*Math.sin(Math.toRadians(u))); k++;
					normales[k]=(float)(Math.sin(Math.toRadians(v))); k++;
					normales[k]=(float)(Math.cos(Math.toRadians(v))*Math.cos(Math.toRadians(u)));

					coords[k-2] = normales[k-2]*r;
					coords[k-1] = normales[k-1]*r;
					coords[k  ] = normales[k  ]*r; 
			
					textcoords[2*(cols+1)*rows + j*2] = 0.5f+(float)Math.cos(Math.toRadians(v))*(u-180)/360;
					textcoords[2*(cols+1)*rows + j*2 + 1] = 1;
					
				}
				
				
			}
		}
		
		this.setIndices(indexes);
		this.setVertices(coords);
		this.setNormales(normales);
		this.setTextureCoordinates(textcoords);
		
		setRotation(0,0);
		
		
	}
	
	/**
	 * Wraps each value by a single step of 1, so only inputs in (-1, 2) end in [0, 1]: 1.3 becomes
	 * 0.3, -0.2 becomes 0.8, and exactly 1 stays 1.
	 */
	public void setRotation(float u, float v) {
		du = u;
		dv = v;
		if (du > 1) du -=1;
		if (du < 0) du +=1;
		if (dv > 1) dv -=1;
		if (dv < 0) dv +=1;
	}
	
	/**
	 * True when the offset from this.x, this.y, divided by sx and sy, lies strictly inside radius
	 * r.
	 */
	protected boolean clicked(float x, float y) {
		
		float rr = r*r;
		float dx = (x-this.x)/this.sx;
		float dy = (y-this.y)/this.sy;
		
		return rr > (dx*dx + dy*dy);
		
	}
	
	public float getRotationU() {
		return du;
	}
	
	public float getRotationV() {
		return dv;
	}
	
	/**
	 * Inverts the projection: the point is normalised by r*sx and r*sy, and Math.asin gives NaN
	 * once a coordinate leaves [-1, 1], so call it only for points that pass clicked. A click at
	 * the centre gives (du, dv+0.5) mod 1; Java's % keeps the sign, so a negative sum stays
	 * negative.
	 */
	protected PointF getUV(float x, float y){
		
		y = (y-this.y)/(r*this.sy);
		x = (x-this.x)/(r*this.sx);
		
		float s = (float)Math.sqrt(1-y*y);
		float v = (float)(Math.toDegrees(Math.asin(x))/360)/s;
		float u = (float)(0.5   + Math.toDegrees(Math.asin(y))/180);
		
		return new PointF((du + v)%1, (dv + u)%1);
	}
	
	public void draw(GL10 gl) {
		
		// glTranslatef multiplies the current texture matrix, so it is reset to identity after
		// drawing; without that the offset would pile up every frame and carry into other meshes.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glTranslatef(du, dv, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		super.draw(gl);
				
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}
	
	protected boolean onscreen(RectF rect) {

		// min/max accept a rect with either edge order; the result is true when the box of
		// half-size r*sx by r*sy around this.x, this.y overlaps it strictly.
		float left   = Math.min(rect.left, rect.right);
		float right  = Math.max(rect.left, rect.right);
		float top    = Math.min(rect.top, rect.bottom);
		float bottom = Math.max(rect.top, rect.bottom);
		
		float w = r*this.sx;
		float h = r*this.sy;
		return (this.x + w > left && this.x - w < right && this.y + h > top && this.y - h < bottom);
	}
	
	
	
}
