package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Util;

import java.io.IOException;

/**
 * Base of the primitives a PMI entity is made of: lines, arcs, curves, points, polygons and text.
 * A primitive is a list of points (its control points unless a subclass says otherwise),
 * grouped into segments. The defaults below describe an open polyline through the control
 * points; the subclasses override what differs for their shape.
 */
public abstract class GeometryPrimitive {
	/** index of the primitive in its entity, Integer.MIN_VALUE when filtered out */
	private int index = 0;

	/** number of bytes of the primitive in the stream, after its type code */
	private long length = 0;

	private boolean visible = true;

	/** true for a copy kept by the entity, false for an instance read from the stream */
	private final boolean copied;

	protected GeometryPrimitive() {
		// Read from the stream, so isCurrent answers false.
		copied = false;
	}

	protected GeometryPrimitive(GeometryPrimitive other) {
		this.index = other.index;
		this.length = other.length;
		this.visible = other.visible;
		this.copied = true;
	}

	/**
	 * @return a copy of this primitive
	 */
	public abstract GeometryPrimitive copy();

	/**
	 * Calls the visit method of the visitor for the type of this primitive.
	 */
	public abstract void accept(ShapeVisitor visitor);

	/**
	 * @return the type code of the primitive in the stream
	 */
	public abstract int getTypeCode();

	/**
	 * Reads the body of the primitive; the type code is already read.
	 *
	 * @return false if the data is not valid
	 */
	public boolean read(ConvertedInputStream stream) throws IOException {
		// Reads nothing and accepts. Subclasses with a body override it.
		return true;
	}

	/**
	 * Reads the body of the primitive; the type code is already read.
	 */
	public boolean readFrom(ConvertedInputStream stream) throws IOException {
		return read(stream);
	}

	/**
	 * @return true if the data of this instance stays as it is, that is for a copy; an instance
	 *         read from the stream is overwritten by the next read
	 */
	protected boolean isCurrent() {
		return copied;
	}

	/**
	 * @return true if the entity may keep a copy instead of reading the primitive again
	 */
	public boolean isCacheable() {
		return getTypeCode() == 7;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @return the index of the vertex at the given position
	 */
	public int getIndex(int position) {
		return position;
	}

	/**
	 * @return the identifier under which the attributes of the primitive are stored
	 */
	public int getUid() {
		// Defaults to the index, so primitives filtered out to Integer.MIN_VALUE share that uid.
		return index;
	}

	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * @return the number of bytes of the primitive in the stream, after its type code
	 */
	public long getEncodedLength() {
		return length;
	}

	public boolean isVisible() {
		return visible;
	}

	void setVisible(boolean visible) {
		this.visible = visible;
	}

	public PAN_CtlPoint[] getControlPoints() {
		return new PAN_CtlPoint[0];
	}

	public PAN_CtlPoint[] getPoints() {
		return getControlPoints();
	}

	public int getPointCount() {
		PAN_CtlPoint[] points = getControlPoints();
		// Null control points count as zero points.
		return (points == null) ? 0 : points.length;
	}

	public int[] getControlIndices() {
		int[] result = new int[getPointCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = i;
		}
		return result;
	}

	/**
	 * @param result receives the point if not null
	 * @return the point at the index
	 */
	public PAN_CtlPoint getPoint(int index, PAN_CtlPoint result) {
		if (result == null) {
			result = new PAN_CtlPoint();
		}
		// There is no range check. An index outside getPoints throws
		// ArrayIndexOutOfBoundsException.
		result.setPoint(getPoints()[index]);
		return result;
	}

	public PAN_CtlPoint getVertex(int index, PAN_CtlPoint result) {
		return getPoint(index, result);
	}

	public int getVertexCount() {
		return getPointCount();
	}

	/**
	 * @return the number of points of the primitive
	 */
	public int getItemCount() {
		return getPointCount();
	}

	public int getChildCount() {
		return getVertexCount();
	}

	public int getIndexCount(int type) {
		return getVertexCount();
	}

	public int getSegmentCount() {
		return 1;
	}

	/**
	 * @return the point indices of a segment
	 */
	public IntIterator getSegmentIterator(int segment) {
		// One segment covering vertices 0 to count - 1. The segment number is ignored.
		return Util.succession(0, getVertexCount());
	}

	public IntIterator getSegmentIndices(int segment) {
		return getSegmentIterator(segment);
	}

	public PAN_CtlPoint getSegmentPoint(int index, PAN_CtlPoint result) {
		return getPoint(index, result);
	}

	public IntIterator getBoundsFor(int segment) {
		return getSegmentIterator(segment);
	}

	/**
	 * @return the indices of the point lists (segments) of the primitive
	 */
	public IntIterator getListIndices() {
		return Util.succession(0, getSegmentCount());
	}

	public IntIterator getListVertices(int list) {
		return getSegmentIterator(list);
	}

	public int getListType(int list) {
		return getTypeCode();
	}

	/**
	 * @return the segment indices of the holes, or null
	 */
	public int[] getHoles() {
		return null;
	}

	public boolean isFilled() {
		return false;
	}

	public boolean isPeriodic() {
		return false;
	}

	public boolean isTransformed() {
		return false;
	}

	public int getDegree() {
		return 1;
	}

	public double getWeight() {
		return 1.0;
	}

	public double getDepth() {
		return 0.0;
	}

	public int getFlag() {
		return 0;
	}

	public double getScale() {
		return 1.0;
	}

	/**
	 * @return the length along the points
	 */
	public double getLength() {
		PAN_CtlPoint[] points = getPoints();
		double result = 0.0;
		// Fewer than two points give a length of 0.
		for (int i = 1; points != null && i < points.length; i++) {
			result += points[i - 1].distanceFrom(points[i]);
		}
		return result;
	}

	public PAN_CtlPoint getStartPoint(PAN_CtlPoint result) {
		return getPoint(0, result);
	}

	public PAN_CtlPoint getEndPoint(PAN_CtlPoint result) {
		// With no points the index is -1, and getPoint throws.
		return getPoint(getPointCount() - 1, result);
	}

	public PAN_CtlPoint getMidPoint(PAN_CtlPoint result) {
		result = getStartPoint(result);
		// The end goes into a new point so it does not overwrite the start already held in result.
		PAN_CtlPoint end = getEndPoint(null);
		result.setPoint((result.x + end.x) / 2, (result.y + end.y) / 2, (result.z + end.z) / 2);
		return result;
	}

	public PAN_CtlPoint getOrigin(PAN_CtlPoint result) {
		return getStartPoint(result);
	}

	/**
	 * @return the unit direction from the start to the end point
	 */
	public PAN_CtlPoint getDirection(PAN_CtlPoint result) {
		result = getEndPoint(result);
		result.offset(getStartPoint(null));
		result.normalize();
		return result;
	}

	public PAN_CtlPoint getStartTangent(PAN_CtlPoint result) {
		// By default every tangent is the chord direction, which holds for a straight primitive.
		return getDirection(result);
	}

	public PAN_CtlPoint getEndTangent(PAN_CtlPoint result) {
		return getDirection(result);
	}

	public PAN_CtlPoint getMidTangent(PAN_CtlPoint result) {
		return getDirection(result);
	}

	/**
	 * @return the normal of the plane of the primitive, or null if it has none
	 */
	public PAN_CtlPoint getPlaneNormal(PAN_CtlPoint result) {
		return null;
	}

	/**
	 * Tessellates the faces of a filled primitive; the others have none.
	 */
	public void tesselate(Tesselator tesselator) {
	}

	/** @return the start point */
	public PAN_CtlPoint fillFirst(PAN_CtlPoint result) {
		return getStartPoint(result);
	}

	/** @return the end point */
	public PAN_CtlPoint fillSecond(PAN_CtlPoint result) {
		return getEndPoint(result);
	}

	/** @return the third control point, or the result unchanged */
	public PAN_CtlPoint fillThird(PAN_CtlPoint result) {
		return fillControlPoint(2, result);
	}

	/** @return the fourth control point, or the result unchanged */
	public PAN_CtlPoint fillFourth(PAN_CtlPoint result) {
		return fillControlPoint(3, result);
	}

	/** @return the fifth control point, or the result unchanged */
	public PAN_CtlPoint fillFifth(PAN_CtlPoint result) {
		return fillControlPoint(4, result);
	}

	/** @return the sixth control point, or the result unchanged */
	public PAN_CtlPoint fillSixth(PAN_CtlPoint result) {
		return fillControlPoint(5, result);
	}

	private PAN_CtlPoint fillControlPoint(int index, PAN_CtlPoint result) {
		PAN_CtlPoint[] points = getControlPoints();
		// An index past the control points leaves result unchanged. When the index is valid,
		// result must not be null.
		if (points != null && index < points.length) {
			result.setPoint(points[index]);
		}
		return result;
	}
}
