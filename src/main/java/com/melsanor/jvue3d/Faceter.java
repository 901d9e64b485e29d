package com.melsanor.jvue3d;

import java.awt.Color;
import java.util.Enumeration;

/**
 * Receives the facets of highlighted entities for output.
 */
public interface Faceter {
	/**
	 * @param points an enumeration of PAN_CtlPoint
	 */
	public boolean addPoints(Enumeration points);

	/**
	 * @param points an enumeration of PAN_CtlPoint forming one polyline
	 */
	public boolean addPolyline(Enumeration points);

	/**
	 * @param lines an enumeration of PAN_CtlPoint[2]
	 */
	public boolean addLines(Enumeration lines);

	/**
	 * @param triangles an enumeration of PAN_CtlPoint[2][3]: the normals, then the vertices
	 */
	public boolean addTriangles(Enumeration triangles);

	public boolean setColor(Color color);

	/**
	 * @return true if the faceter applies the entity transforms itself
	 */
	public boolean isOutputTransformed();

	/**
	 * Outputs the highlight of an entity on its own.
	 */
	public boolean outputHighlight(VueEntity entity, HighlightOptions options);
}
