package com.melsanor.core;

import java.io.Serializable;

/**
 * An elliptic arc of 2D drawing geometry. The ellipse has its center, the unit directions of its
 * major and minor axes, the length of the major semi-axis (<code>radius</code>) and the ratio of
 * the minor to the major semi-axis. An open arc runs counter-clockwise from its start point to its
 * end point; a closed arc is the whole ellipse. The fill mode tells what closes the arc:
 * 0 nothing (outline only), 1 the chord between its ends, 2 the radii to its ends.
 * <p>
 * The getters of the points return the points held by the arc, so changing them changes the arc;
 * the setters copy the given points.
 */
public class Pan2DArc implements Pan2DGeometry, Serializable {

	static final long serialVersionUID = -1529402381744380536L;

	/** Tolerance on the implicit ellipse value for a point to count as on the outline. */
	private static final double OUTLINE_TOLERANCE = 0.1;

	private PAN_CtlPoint center = new PAN_CtlPoint();
	private PAN_CtlPoint majorAxis = new PAN_CtlPoint(1.0, 0.0);
	private PAN_CtlPoint minorAxis = new PAN_CtlPoint(0.0, 1.0);
	private PAN_CtlPoint startPoint = new PAN_CtlPoint();
	private PAN_CtlPoint endPoint = new PAN_CtlPoint();
	private double radius = 0.0;
	private double ratio = 1.0;
	private boolean closed = false;
	/**
	 * Stored as a byte. getFillMode widens it to int.
	 */
	private byte fillMode = 0;
	private double thickness = 0.0;
	private int layerIndex = 0;

	/** Creates an open arc of radius 0 at the origin. */
	public Pan2DArc() {
	}

	public PAN_CtlPoint getCenter() {
		return center;
	}

	public void setCenter(PAN_CtlPoint p) {
		center.setPoint(p);
	}

	/** Returns the direction of the major axis. */
	public PAN_CtlPoint getMajorAxis() {
		return majorAxis;
	}

	public void setMajorAxis(PAN_CtlPoint p) {
		majorAxis.setPoint(p);
	}

	/** Returns the direction of the minor axis. */
	public PAN_CtlPoint getMinorAxis() {
		return minorAxis;
	}

	public void setMinorAxis(PAN_CtlPoint p) {
		minorAxis.setPoint(p);
	}

	public PAN_CtlPoint getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(PAN_CtlPoint p) {
		startPoint.setPoint(p);
	}

	public PAN_CtlPoint getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(PAN_CtlPoint p) {
		endPoint.setPoint(p);
	}

	/** Returns the length of the major semi-axis. */
	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	/** Returns the ratio of the minor to the major semi-axis. */
	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	/** Tests if the arc is the whole ellipse. */
	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** Returns the fill mode: 0 outline, 1 closed by the chord, 2 closed by the radii. */
	public int getFillMode() {
		return fillMode;
	}

	public void setFillMode(byte mode) {
		fillMode = mode;
	}

	@Override
	public int getGeometryType() {
		return TYPE_ARC;
	}

	@Override
	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitArc(this);
	}

	/** An arc is filled when its fill mode is not 0. */
	@Override
	public boolean isFilled() {
		return fillMode != 0;
	}

	/**
	 * Tests if the point lies on the arc or, for a filled arc, inside the region it closes. A point
	 * counts as on the ellipse when its implicit ellipse value is within 0.1 of 0.
	 */
	@Override
	public boolean contains(PAN_CtlPoint p) {
		// A degenerate arc is its centre alone. This also avoids dividing by a zero radius below.
		if (radius <= 0.0)
			return center.equals(p);
		// The axes are normalized on copies, so the stored axis vectors need not have unit length
		// and are left unchanged.
		PAN_CtlPoint major = new PAN_CtlPoint(majorAxis).normalize();
		PAN_CtlPoint minor = new PAN_CtlPoint(minorAxis).normalize();
		double dx = p.x - center.x, dy = p.y - center.y, dz = p.z - center.z;
		// u and v are the point's coordinates in units of the semi-axes. Example: radius 2, ratio
		// 0.5, axes along x and y, point 1 unit up from the centre: u = 0, v = 1 / 1 = 1, value 0,
		// so the point is on the outline.
		double u = major.dot(dx, dy, dz) / radius;
		double v = minor.dot(dx, dy, dz) / (radius * ratio);
		double value = u * u + v * v - 1.0;
		// More than 0.1 beyond the outline is outside in every mode. Values below -0.1 are
		// strictly inside the ellipse.
		if (value > OUTLINE_TOLERANCE)
			return false;
		boolean onOutline = Math.abs(value) < OUTLINE_TOLERANCE;
		// A closed arc is the whole ellipse: filled, it takes all of the inside; else only the
		// outline band.
		if (closed)
			return fillMode != 0 || onOutline;
		if (fillMode == 0 && !onOutline)
			return false;
		// The angles use x and y only, measured around the centre, not along the ellipse axes. z
		// is ignored for the sweep.
		double start = Math.atan2(startPoint.y - center.y, startPoint.x - center.x);
		double sweep = normalize(Math.atan2(endPoint.y - center.y, endPoint.x - center.x) - start);
		// Start and end in the same direction mean a full turn, not an empty arc.
		if (sweep == 0.0)
			sweep = 2.0 * Math.PI;
		if (fillMode == 1) {
			// Inside the ellipse, on the side of the chord that holds the arc.
			double cx = endPoint.x - startPoint.x, cy = endPoint.y - startPoint.y;
			// The cross products give which side of the chord each point lies on. Their product is
			// 0 or less when the points are on opposite sides or on the chord.
			double centerSide = cx * (center.y - startPoint.y) - cy * (center.x - startPoint.x);
			double pointSide = cx * (p.y - startPoint.y) - cy * (p.x - startPoint.x);
			// An arc under half a turn lies on the side of the chord away from the centre. A
			// larger arc lies on the centre's side.
			return sweep < Math.PI ? centerSide * pointSide <= 0.0 : centerSide * pointSide >= 0.0;
		}
		// Outline or pie: the direction of the point must lie within the sweep.
		double angle = normalize(Math.atan2(dy, dx) - start);
		// The 1e-9 margins keep points in the exact start or end direction inside despite
		// rounding.
		return angle <= sweep + 1e-9 || angle >= 2.0 * Math.PI - 1e-9;
	}

	/** Returns the angle in [0, 2 pi). */
	private static double normalize(double a) {
		// Java's % keeps the sign of the dividend, so negative results are lifted by 2 pi. For
		// example, -pi/2 becomes 3 pi/2.
		a %= 2.0 * Math.PI;
		return a < 0.0 ? a + 2.0 * Math.PI : a;
	}

	@Override
	public double getThickness() {
		return thickness;
	}

	@Override
	public void setThickness(double thickness) {
		this.thickness = thickness;
	}

	@Override
	public int getLayerIndex() {
		return layerIndex;
	}

	public void setLayerIndex(int index) {
		layerIndex = index;
	}

	@Override
	public int getNumBoundingGeometries() {
		// The arc is its own single outline piece, so the pool is not used.
		return 1;
	}

	@Override
	public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool pool) {
		return this;
	}
}
