/*
 * Converts AWT colors, RGB codes and PAN_CtlPoint positions into float arrays for GL calls, maps
 * light indices to GL light enums, and draws markers at arrays of positions in immediate mode.
 * Each draw method takes two direction vectors spanning the marker's plane and a size, derives
 * vertex offsets from them, and emits vertices between glBegin and glEnd. glEnd sits in a finally
 * block, so an exception inside the loop still closes the primitive. drawDisks picks triangles,
 * squares or polygons by radius and delegates to the matching method. The class has no fields;
 * only drawPoints leaves GL state changed after it returns.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Util;

import java.awt.Color;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * A class of static methods which implement various geometry rendering commands
 * using the GL object (see: OpenGL)
 */
public class GeometryRenderer {

	/**
	 * Each channel is divided by 255 to land in 0..1, e.g. red 128 gives about 0.502; the Color's
	 * own alpha is ignored in favour of the argument, and the exception message says whether the
	 * color or the transparency was rejected.
	 */
	public static final float[] colorToFloatsWithAlpha (Color color, double alpha) throws IllegalArgumentException {
		if (color == null || alpha < 0.0 || alpha > 1.0) {
			throw new IllegalArgumentException("Invalid " + 
				(color == null? "color object" : "transparency"));
		}
		float red = color.getRed() / 255.0f;
		float green = color.getGreen() / 255.0f;
		float blue = color.getBlue() / 255.0f;
		return new float[]{
					red, green, blue, (float) alpha
		};
	}

	/**
	 * The code is checked with Util.isRGB before a Color is built from it, then conversion and the
	 * alpha range check are left to colorToFloatsWithAlpha.
	 */
	public static final float[] rgbToFloatsWithAlpha (int RGB, double alpha) throws IllegalArgumentException {
		if (!Util.isRGB(RGB)) {
			throw new IllegalArgumentException("Invalid RGB code");
		}	
		return colorToFloatsWithAlpha (new Color(RGB), alpha);
	}
	
	public static final float[] colorToFloats (Color color) throws IllegalArgumentException {
		if (color == null) {
			throw new IllegalArgumentException ("Invalid color object");
		}
		float red = color.getRed() / 255.0f;
		float green = color.getGreen() / 255.0f;
		float blue = color.getBlue() / 255.0f;
		return new float[] {
			red, green, blue
		};
	}

	public static final float[] rgbToFloats (int RGB) throws IllegalArgumentException {
		if (!Util.isRGB(RGB)) {
			throw new IllegalArgumentException("Invalid RGB code");
		}
		return colorToFloats (new Color(RGB));
	}
	
	/**
	 * vectorWeight becomes the fourth element, GL's homogeneous w; the coordinates are narrowed
	 * from double to float.
	 */
	public static final float[] pointToFloatsWithAlpha (PAN_CtlPoint position, double vectorWeight) 
												throws IllegalArgumentException {
		if (position == null) {
			throw new IllegalArgumentException("Invalid position");
		}
		return new float[] {
			(float) position.x, (float) position.y, (float) position.z, (float) vectorWeight
		};		
	}

	public static final float[] pointToFloats (PAN_CtlPoint position) throws IllegalArgumentException {
		if (position == null) {
			throw new IllegalArgumentException("Invalid position");
		}
		return new float[] {
			(float) position.x, (float) position.y, (float) position.z
		};		
	}

	/**
	 * Indices 0 to 7 are accepted and added to GL_LIGHT0, which relies on the light enums being
	 * consecutive; e.g. 3 gives GL_LIGHT3 and 8 throws.
	 */
	public static final int lightIndexToEnum (int index) throws IllegalArgumentException {
		if (index < 0 || index >= 8) {
			throw new IllegalArgumentException("Not supported light index " + index);
		}
		return GL2.GL_LIGHT0 + index;
	}
	
	/**
	 * Draw disks with specified radius (5th arg), x and y directions (3rd, 4th arg)
	 * radius < 2 :: triangles
	 * radius < 3 :: squares
	 * otherwise  :: filled polygons approximating circles
	 */
	public static final void drawDisks (GL gl, PAN_CtlPoint[] points, PAN_CtlPoint xDir, PAN_CtlPoint yDir, 
					double radius) {
		// triangles
		if (radius < 2) {
			// The radius is passed on as the triangle length, so below 2 the marker size follows
			// drawTriangles' half-length offsets.
			drawTriangles (gl, points, xDir, yDir, radius);
			return;
		}
		//  squares
		if (radius < 3) {
			drawSquares (gl, points, xDir, yDir, radius);
			return;
		}
		// circles
		GL2 gl2 = gl.getGL2();
		PAN_CtlPoint x = xDir, y = yDir;
		PAN_CtlPoint point;
		// The segment count is twice the radius capped at 12, e.g. radius 3 gives a hexagon and
		// any radius of 6 or more gives 12 sides; n stays a double, so radius 3.25 gives n = 6.5
		// and the loop stops at ii = 6, leaving the polygon to close itself.
		double n = Math.min(radius*2, 12);
		double adAngle = 2 * Math.PI /n;
		double dx, dy, dz;
		
		for (int it = 0; it < points.length; ++it) {
			point = points[it];

			// Each disk gets its own GL_POLYGON, because one polygon batch would join all points
			// into a single shape.
			gl2.glBegin(GL2.GL_POLYGON);
			try {
				for (int ii = 0; ii <= n; ii++) {
					double dCosAngle = Math.cos(adAngle * ii);
					double dSinAngle = Math.sin(adAngle * ii);
					// The offset is radius times (cos·xDir + sin·yDir); the outline is a circle
					// only when the two directions are perpendicular and of unit length, otherwise
					// an ellipse.
					dx = radius * (x.x * dCosAngle + y.x * dSinAngle);
					dy = radius * (x.y * dCosAngle + y.y * dSinAngle);
					dz = radius * (x.z * dCosAngle + y.z * dSinAngle);
					gl2.glVertex3d(point.x + dx, point.y + dy, point.z + dz);
				}
			} finally {
				gl2.glEnd();
			}
		}
	}
	
	public static final void drawSquares (GL gl, PAN_CtlPoint[] positions, PAN_CtlPoint dir1, PAN_CtlPoint dir2, 
													double length) {
		GL2 gl2 = gl.getGL2();
		PAN_CtlPoint d1 = new PAN_CtlPoint(dir1).scale(length);
		PAN_CtlPoint d2 = new PAN_CtlPoint(dir2).scale(length);
		PAN_CtlPoint point = new PAN_CtlPoint();
		// All squares share one GL_QUADS batch, so every position must emit exactly four vertices
		// or later quads take corners from the wrong squares.
		gl2.glBegin (GL2.GL_QUADS);
		try {
			for (int it = 0; it < positions.length; ++it) {
				point.setPoint (positions[it]);
				// One reused point is walked around the corners, starting from the position
				// shifted by -0.5 of each full-length direction.
				point.add(d1, -0.5).add(d2, -0.5);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.translate(d1);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.translate(d2);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.offset(d1);
				gl2.glVertex3d (point.x, point.y, point.z);
			}
		} finally {
			gl2.glEnd();
		}
	}
	
	public static final void drawCenteredQuads (GL gl, PAN_CtlPoint[] positions, PAN_CtlPoint dir1, 
															PAN_CtlPoint dir2, double size) {
		GL2 gl2 = gl.getGL2();
		PAN_CtlPoint d1 = new PAN_CtlPoint(dir1).scale(size*0.5);
		PAN_CtlPoint d2 = new PAN_CtlPoint(dir2).scale(size*0.5);
		PAN_CtlPoint center, point = new PAN_CtlPoint();
		gl2.glBegin (GL2.GL_QUADS);
		try {
			// Each vertex restarts from the centre and applies a single half-size direction,
			// rather than walking from the previous corner.
			for (int it = 0; it < positions.length; ++it) {
				center = positions[it];
				point.setPoint (center);
				point.offset(d1);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center); 
				point.translate(d2);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center); 
				point.translate (d1);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center);
				point.offset(d2);
				gl2.glVertex3d (point.x, point.y, point.z);
			}
		} finally {
			gl2.glEnd();
		}
	}

	public static final void drawTriangles (GL gl, PAN_CtlPoint[] positions, PAN_CtlPoint dir1, 
															PAN_CtlPoint dir2, double length) {
		GL2 gl2 = gl.getGL2();
		PAN_CtlPoint d1 = new PAN_CtlPoint(dir1).scale(length*0.5);
		PAN_CtlPoint d2 = new PAN_CtlPoint(dir2).scale(length*0.5);
		PAN_CtlPoint center, point = new PAN_CtlPoint();
		// Three vertices per position keep the shared GL_TRIANGLES batch aligned.
		gl2.glBegin (GL2.GL_TRIANGLES);
		try {
			for (int it = 0; it < positions.length; ++it) {
				center = positions[it];
				point.setPoint (center);
				point.offset(d1).offset(d2);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center); 
				point.translate (d2);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center); 
				point.translate (d1).offset(d2);
				gl2.glVertex3d (point.x, point.y, point.z);
			}
		} finally {
			gl2.glEnd();
		}
	}
	public static final void drawWireSquares (GL gl, PAN_CtlPoint[] positions, PAN_CtlPoint dir1, 
															PAN_CtlPoint dir2, double length) {
		GL2 gl2 = gl.getGL2();
		PAN_CtlPoint d1 = new PAN_CtlPoint(dir1).scale(length*0.5);
		PAN_CtlPoint d2 = new PAN_CtlPoint(dir2).scale(length*0.5);
		PAN_CtlPoint center, point = new PAN_CtlPoint();
		// GL_LINES joins vertices in pairs, so each position gives two segments: first with second
		// vertex, third with fourth.
		gl2.glBegin (GL2.GL_LINES);
		try {
			for (int it = 0; it < positions.length; ++it) {
				center = positions[it];
				point.setPoint (center);
				point.offset(d1).offset(d2);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center);
				point.translate (d1).translate (d2);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center);
				point.offset(d1).translate(d2);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center);
				point.translate (d1).offset(d2);
				gl2.glVertex3d (point.x, point.y, point.z);
			}
		} finally {
			gl2.glEnd();
		}
	}
	
	public static final void drawCrossLines (GL gl, PAN_CtlPoint[] positions, PAN_CtlPoint dir1, 
															PAN_CtlPoint dir2, double length) {
		GL2 gl2 = gl.getGL2();
		PAN_CtlPoint d1 = new PAN_CtlPoint(dir1).scale(length*0.5);
		PAN_CtlPoint d2 = new PAN_CtlPoint(dir2).scale(length*0.5);
		PAN_CtlPoint center, point = new PAN_CtlPoint();
		// Each position gives two segments, one along each half-length direction through the
		// centre.
		gl2.glBegin (GL2.GL_LINES);
		try {
			for (int it = 0; it < positions.length; ++it) {
				center = positions[it];
				point.setPoint (center);
				point.offset(d1);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center);
				point.translate (d1);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center);
				point.offset(d2);
				gl2.glVertex3d (point.x, point.y, point.z);
				point.setPoint (center);
				point.translate (d2);
				gl2.glVertex3d (point.x, point.y, point.z);
			}
		} finally {
			gl2.glEnd();
		}
	}
		
	public static final void drawCircleOutlines (GL gl, PAN_CtlPoint[] positions, PAN_CtlPoint xDir, 
													PAN_CtlPoint yDir, double radius) {
		GL2 gl2 = gl.getGL2();
		PAN_CtlPoint x = xDir, y = yDir;
		PAN_CtlPoint point;
		int n = 5;
		// Starting at PI/2 puts the first vertex at radius along yDir; with ii running to n the
		// sixth vertex falls at PI/2 + 4·PI, back on the first.
		double a = Math.PI * 0.5;
		// steps of 4*PI/5 trace a five-pointed star that closes on its start
		double b = Math.PI * 4.0 / n;
		double dx, dy, dz;
		for (int it = 0; it < positions.length; ++it) {
			point = positions[it];
			// A separate line strip per position stops one star from being joined to the next.
			gl2.glBegin (GL2.GL_LINE_STRIP);
			try {
				for (int ii = 0; ii <= n; ii++) {
					double dCosAngle = Math.cos(a + b * ii);
					double dSinAngle = Math.sin(a + b * ii);
					dx = radius * (x.x * dCosAngle + y.x * dSinAngle);
					dy = radius * (x.y * dCosAngle + y.y * dSinAngle);
					dz = radius * (x.z * dCosAngle + y.z * dSinAngle);
					gl2.glVertex3d(point.x + dx, point.y + dy, point.z + dz);
				}
			} finally {
				gl2.glEnd();
			}
		}
	}
	public static final void drawPoints (GL gl, PAN_CtlPoint[] positions, double size) {
		GL2 gl2 = gl.getGL2();			
		// The point size has to be set before glBegin, since GL does not accept it between glBegin
		// and glEnd, and it stays in effect for later point drawing.
		gl2.glPointSize ((float) size);
		gl2.glBegin (GL2.GL_POINTS);
		try {
			for (int it = 0; it < positions.length; ++it) {
				PAN_CtlPoint position = positions[it];
				gl2.glVertex3f ((float) position.x, 
							(float) position.y, 
							(float) position.z);
			}
		} finally {
			gl2.glEnd();
		}
	}
}
