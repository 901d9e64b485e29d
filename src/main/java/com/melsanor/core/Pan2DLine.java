package com.melsanor.core;

/**
 * A straight line of 2D drawing geometry through <code>p1</code> and <code>p2</code>. Its kind
 * (<code>getInfinite</code>) tells how far it reaches: SEGMENT from p1 to p2, RAY from p1 through
 * p2 without end, LINE without end on both sides.
 */
public class Pan2DLine extends PAN_Line implements Pan2DGeometry {

	static final long serialVersionUID = 8829134476201539071L;

	/** The line is the segment from p1 to p2. */
	public static final int SEGMENT = 0;
	/** The line has no end on either side. */
	public static final int LINE = 1;
	/** The line starts at p1 and runs through p2 without end. */
	public static final int RAY = 2;

	/**
	 * A new line is a SEGMENT until a setLine overload sets its kind.
	 */
	private int infinite = SEGMENT;
	private double thickness = 0.0;
	private int layerIndex = 0;

	/** Creates a segment from (0,0,0) to (0,0,0). */
	public Pan2DLine() {
	}

	/**
	 * Creates a line from its origin and direction.
	 * @param origin the point p1
	 * @param direction the vector from p1 to p2
	 * @param kind SEGMENT, LINE or RAY
	 */
	public Pan2DLine(PAN_CtlPoint origin, PAN_CtlPoint direction, byte kind) {
		setLine(origin, direction, kind);
	}

	/**
	 * Sets the line from its origin and direction.
	 * @param origin the point p1
	 * @param direction the vector from p1 to p2
	 * @param kind SEGMENT, LINE or RAY
	 */
	public void setLine(PAN_CtlPoint origin, PAN_CtlPoint direction, byte kind) {
		// p2 is set to origin + direction. Example: origin (1,2), direction (3,0) gives p2 (4,2).
		p1.setPoint(origin);
		p2.setPoint(origin);
		p2.translate(direction);
		// The kind is stored unchecked. Values other than SEGMENT, LINE and RAY are tested by
		// contains as an endless line.
		infinite = kind;
	}

	/** Sets the end points and makes the line a SEGMENT. */
	@Override
	public void setLine(PAN_CtlPoint start, PAN_CtlPoint end) {
		// Setting the end points alone always makes the line a SEGMENT, dropping any earlier LINE
		// or RAY.
		super.setLine(start, end);
		infinite = SEGMENT;
	}

	/**
	 * Copies the end points of a line and sets the kind from the line record flags.
	 * @param line the line
	 * @param ray true if the line is a ray from p1 through p2
	 * @param unbounded true if the line has no end on either side (wins over ray)
	 */
	public void setLine(PAN_Line line, boolean ray, boolean unbounded) {
		setLine(line);
		// The kind is assigned after setLine(line), so it wins over whatever that call set.
		// unbounded takes precedence over ray.
		infinite = unbounded ? LINE : (ray ? RAY : SEGMENT);
	}

	/** Returns SEGMENT, LINE or RAY. */
	public int getInfinite() {
		return infinite;
	}

	/** Returns the point p1. */
	public PAN_CtlPoint getStartPoint() {
		return p1;
	}

	/** Returns the point p2. */
	public PAN_CtlPoint getEndPoint() {
		return p2;
	}

	/**
	 * Returns the origin of the line, p1.
	 * @param result point that receives it, or null for a new one
	 * @return the origin
	 */
	public PAN_CtlPoint getOrigin(PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		result.setPoint(p1);
		return result;
	}

	/**
	 * Returns the direction of the line, the vector from p1 to p2.
	 * @param result point that receives it, or null for a new one
	 * @return the direction
	 */
	public PAN_CtlPoint getDirection(PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		result.setPoint(p2);
		// result = p2 - p1. Example: p1 (1,2), p2 (4,2) gives (3,0).
		result.offset(p1);
		return result;
	}

	@Override
	public int getGeometryType() {
		return TYPE_LINE;
	}

	@Override
	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitLine(this);
	}

	/** Tests if the point lies on the line, within the reach given by its kind. */
	@Override
	public boolean contains(PAN_CtlPoint p) {
		if (infinite == SEGMENT)
			return super.contains(p);
		// offset on the next line changes q, which is why the projection is computed again below.
		PAN_CtlPoint q = project(p, null);
		// On a ray, a point whose projection lies behind p1 falls back to the segment test.
		if (infinite == RAY && q.offset(p1).dot(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z) < 0.0)
			return super.contains(p);
		double len = p1.distanceSquareFrom(p2);
		// The tolerance on the squared distance scales with the squared length, with a floor of
		// 1e-9 for short lines. A squared length of 100 allows 1e-7.
		return project(p, null).distanceSquareFrom(p) <= 1e-9 * Math.max(len, 1.0);
	}

	@Override
	public boolean isFilled() {
		// Lines are never filled, so contains only tests the line itself.
		return false;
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
		return 1;
	}

	/**
	 * A line is its own single outline piece, so the pool is not used.
	 */
	@Override
	public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool pool) {
		return this;
	}
}
