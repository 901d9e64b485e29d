package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Platform tesselation interface. Provides functionality
 * to convert polygons, concave polygons, and boundary
 * vertex lists into triangular meshes.
 */
public interface Tesselator {
	
	/**
	 * Registers the given render state with the tesselator.
	 * 
	 * @param state The render state.
	 */
	public void register(ToolSelector state);
	
	/**
	 * Indicates to tesselator which fill rule to use.
	 * 
	 * @param evenOdd true for even-odd, false for winding
	 */
	public void setEvenOddFill(boolean evenOdd);
	
	
	/** 
	 * Signals the start of a polygon.
	 * Must be followed by call to endPolygon.
	 */
	public void beginPolygon();
	
	/** 
	 * Signals the end of a polygon.
	 * Processes the current polygon, if any.
	 */
	public void endPolygon();
	
	/** 
	 * Signals the start of a contour.
	 * Must be followed by call to endContour.
	 */
	public void beginContour();
	
	/**
	 * Signals the end of a contour.
	 * Processes the current contour, if any.
	 */
	public void endContour();
	
	/**
	 * Adds a vertex / attribute pair to the polygon.
	 * Must be called after beginPolygon.
	 * 
	 * @param p The vertex.
	 * @param n The attribute.
	 */
	public void addVertex(PAN_CtlPoint p, int n);
	
	/**
	 * Specifies the normal of the vertex which follows the normal.
	 * 
	 * @param n A normal.
	 */
	public void addNormal(PAN_CtlPoint n);
	
	/**
	 * Destroys any tesselator resources.
	 */
	public void destroy();
}
