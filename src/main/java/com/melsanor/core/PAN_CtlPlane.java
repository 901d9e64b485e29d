package com.melsanor.core;

/**
 * Represents the infinite surface in 3 dimensional space. Provides related
 * functions.
 * 
 * Invariants:
 * -Origin is a point in the plane.
 * -Normal is a vector perpendicular to the plane.

 */
public class PAN_CtlPlane 
{
/**
 * The "origin" point is arbitrary a point in the plane.
 * Points in the plane have a consistent left and right side.
 */
	private PAN_CtlPoint origin = null;
	private PAN_CtlPoint normal = null;

	/**
	 * Creates an uninitialized plane.
	 */
	public PAN_CtlPlane() 	{}
	
	/**
	 * PAN_CtlPlane constructor
	 *
	 * @param p origin point of the PAN_CtlPlane
	 * @param n normal vector of the PAN_CtlPlane
	 * @exception IllegalArgumentException exception encountered while creating
	 * PAN_CtlPlane
	 */
	public PAN_CtlPlane(PAN_CtlPoint p, PAN_CtlPoint n) 
	throws IllegalArgumentException {
		set(p, n);
	}
	
	/**
	 * PAN_CtlPlane constructor
	 * 
	 * The normal is the crossproduct of vector(p1,p2) and vector(p2,p3).
	 * If the points (traversed in order) have a counter-clockwise
	 * winding, then the normal will point up. If it's clockwise, then it will
	 * point down.
	 * 
	 * @param p1 first point
	 * @param p2 second point
	 * @param p3 third point
	 * @exception IllegalArgumentException exception encountered while creating
	 * PAN_CtlPlane
	 */
	public PAN_CtlPlane(PAN_CtlPoint p1, PAN_CtlPoint p2, PAN_CtlPoint p3) 
	throws IllegalArgumentException {
		set(p1, p2, p3);
	}

	/**
	 * PAN_CtlPlane constructor
	 *
	 * @param p plane to copy from
	 * @exception IllegalArgumentException an exception is encountered while
	 * creating PAN_CtlPlane
	 */
	public PAN_CtlPlane(PAN_CtlPlane p) throws IllegalArgumentException {
		set(p);
	}
        
	/** Returns whether the origin and normal have been initialized.
	 * @return True if both the origin and normal have been initialized.
	 */
	public boolean isInited() {
		return origin != null && normal != null;
	}

	/**
	 * Returns true if the two planes are equal up to a sign of the normal. 
	 * This means that two planes differing by a 180 degree rotation of the 
	 * normal vector are considered equal.
	 * @param plane to be check if it equals this.
	 * @return true if the two planes are equivalent.
	 */
	public boolean equals(PAN_CtlPlane plane) {
		if (plane == null)
			return false;
		
		// If either normal is missing, the planes match only when both normals are null and the
		// origins match within PAN_CtlPoint tolerance.
		if ((getNormal() == null) || (plane.getNormal() == null)) {
			return getNormal() == plane.getNormal() &&
			((getPoint() == null && plane.getPoint() == null) || 
			(getPoint() != null && 
					getPoint().equals(plane.getPoint())));
		}
		
		if ((getPoint() != null) && (plane.getPoint() != null)) {
			PAN_CtlPoint np = getNormal();
			PAN_CtlPoint p = (PAN_CtlPoint)(getPoint().clone());
			// p is a copy of this origin minus the other origin. Its component along the normal is
			// how far this origin lies off a parallel plane.
			p.offset(plane.getPoint());// vector from plane to this
			
			// Cross product of the two normals gives us 0 if we're comparing
			// parallel vectors:
			PAN_CtlPoint nn = np.cross(plane.getNormal());
			double norm = nn.norm();
			double scalar = p.dot(np);
			// Both normals are unit vectors, so the cross norm is the sine of the angle between
			// them. Since only the cross product is checked, opposite normals still compare equal.
			// The 1e-9 bound applies to the sine and to the distance alike.
			return (norm < 1e-9) && 
			(Math.abs(scalar) < 1e-9);
		} else { // One point is null
			// Reached when exactly one origin is null, or both are. With exactly one null the
			// reference test is false. With both null only the normal directions are compared.
			return getPoint() == plane.getPoint() && 
			getNormal().cross(plane.getNormal()).norm() < 1e-9;
		}
	}
	
	/**
	 * Returns the origin of the plane.
	 * @return origin of the plane
	 */
	public PAN_CtlPoint getPoint() {
		return getPoint(null);
	}
	
	/**
	 * Stores the origin of the PAN_CtlPlane in the passed PAN_CtlPoint.
	 * @param p PAN_CtlPoint to store origin in
	 * @return passed PAN_CtlPoint (p) or new one if p==null
	 */
	public PAN_CtlPoint getPoint(PAN_CtlPoint p) {
		if (origin == null)
			p = null;
		else if (p == null)
			p = new PAN_CtlPoint(origin);
		else
			p.setPoint(origin);
		return p;
	}
	
	/**
	 * Sets the origin of the PAN_CtlPlane.
	 * @param p PAN_CtlPoint to set origin to
	 */
	public void setPoint(PAN_CtlPoint p) {
		if (p == null)
			origin = null;
		else if (origin == null)
			origin = new PAN_CtlPoint(p);
		else
			origin.setPoint(p);
	}

	/**
	 * Returns the normal vector of the PAN_CtlPlane.
	 * @return normal vector of the PAN_CtlPlane
	 */
	public PAN_CtlPoint getNormal() {
		return getNormal(null);
	}
	
	/**
	 * Stores the normal of the PAN_CtlPlane in the passed PAN_CtlPoint.
	 * @param p PAN_CtlPoint to store normal in
	 * @return passed PAN_CtlPoint (p) or new one if p==null
	 */
	public PAN_CtlPoint getNormal(PAN_CtlPoint p) {
		if (normal == null)
			p = null;
		else if (p == null)
			p = new PAN_CtlPoint(normal);
		else
			p.setPoint(normal);
		return p;
	}
	
	/**
	 * Sets the PAN_CtlPlane normal.
	 * @param n PAN_CtlPoint to set normal to
	 * @exception IllegalArgumentException If the vector length is zero, an
	 * IllegalArgumentException is thrown.
	 */
	public void setNormal(PAN_CtlPoint n) throws IllegalArgumentException {
		if (n == null) {
			normal = null;
			return;
		}
		// Anything shorter than 1e-9 counts as zero and is rejected. This keeps the invariant that
		// a non-null normal can be normalized.
		if (n.norm() < 1e-9)
			throw new IllegalArgumentException("Failed to set plane " +
					"normal: Provided vector is null");
		else if (normal == null)
			normal = new PAN_CtlPoint(n);
		else
			normal.setPoint(n);
		// The stored normal is always unit length. relativePosition therefore returns a true
		// signed distance, and project can step along the normal by that amount.
		normal.normalize();
	}

	/**
	 * Sets the origin point and the normal vector.
	 * @param o new origin
	 * @param n new normal
	 * @return PAN_CtlPlane
	 */
	public PAN_CtlPlane set(PAN_CtlPoint o, PAN_CtlPoint n)
		throws IllegalArgumentException
	{
		// The normal is set first so that a zero-length normal throws before the origin is
		// touched. On that failure the origin keeps its old value, but a null normal is still
		// allowed and simply clears it.
		setNormal(n);
		setPoint(o);
		return this;
	}
	
	/**
	 * Sets the origin point and the normal vector.
	 * @param p plane to copy from
	 * @exception If the plane contains a vector that is zero,
	 * an IllegalArgumentException is thrown
	 * @return PAN_CtlPlane
	 */
	public PAN_CtlPlane set(PAN_CtlPlane p)
		throws IllegalArgumentException
	{
		// Passing the other plane's fields directly is fine: setPoint and setNormal copy their
		// values and never keep the caller's objects.
		if (p == null)
			return set(null, null);
		else
			return set(p.origin, p.normal);
	}

	/** Sets the plane from three points. If any point is missing, the first
	 * non-null point becomes the origin and the normal is cleared.
	 * @param p1 First point in the plane.
	 * @param p2 Second point in the plane.
	 * @param p3 Third point in the plane.
	 * @exception IllegalArgumentException Thrown if the provided PAN_CtlPoints produces
	 * a zero vector normal.
	 * @see com.melsanor.core.PAN_CtlPlane#set(com.melsanor.core.PAN_CtlPoint,com.melsanor.core.PAN_CtlPoint)
	 */
	public PAN_CtlPlane set(PAN_CtlPoint p1, PAN_CtlPoint p2, PAN_CtlPoint p3) 
		throws IllegalArgumentException 
	{
		PAN_CtlPoint o = null;
		// With fewer than three points no normal can be built. The first non-null point is kept as
		// the origin and the normal is cleared, so isInited() becomes false.
		if (p1 == null || p2 == null || p3 == null) {			
			if (p1 != null)
				o = p1;
			else if (p2 != null)
				o = p2;
			else if (p3 != null)
				o = p3;
			return set(o, null);
		} else {
			// Both edge vectors start at p1, so the normal is (p2-p1) x (p3-p1). Collinear or
			// repeated points give a zero cross product, and setNormal then throws.
			PAN_CtlPoint u = new PAN_CtlPoint(p2).offset(p1);
			PAN_CtlPoint v = new PAN_CtlPoint(p3).offset(p1);
			PAN_CtlPoint n = u.cross(v);
			o = p1;
			return set(o,n);
		}
	}
	
	/** Transforms the plane by the HMatrix.  Stores the transformed plane
	 * in the given plane.
	 * @param m Transformation matrix.
	 * @param p PAN_CtlPlane to store the transformed vector in.
	 * @return transformed PAN_CtlPlane
	 */
	public PAN_CtlPlane transform(HMatrix m, PAN_CtlPlane p)
	{
		if (m == null)
			throw new IllegalArgumentException("Failed to transform plane: "+
				"Transformation not valid");
		
		if (p == null)
			p = new PAN_CtlPlane();
		PAN_CtlPoint c = new PAN_CtlPoint(0.0, 0.0, 0.0);
		// cp is the image of the coordinate origin under m. The images of the basis vectors are
		// reduced by cp so that only the linear part of m is used. The normal is mapped by the
		// cofactor matrix of that part (its inverse transpose up to scale), with the sign kept.
		// setNormal then normalizes the result again.
		PAN_CtlPoint cp = m.transform(c, c);
		PAN_CtlPoint nt = null;
		if (normal != null) {
			PAN_CtlPoint ex = new PAN_CtlPoint(1.0, 0.0, 0.0);
			PAN_CtlPoint ey = new PAN_CtlPoint(0.0, 1.0, 0.0);
			PAN_CtlPoint ez = new PAN_CtlPoint(0.0, 0.0, 1.0);
			ex = m.transform(ex, ex).offset(cp);
			ey = m.transform(ey, ey).offset(cp);
			ez = m.transform(ez, ez).offset(cp);
			PAN_CtlPoint yz = ey.cross(ez);
			PAN_CtlPoint zx = ez.cross(ex);
			PAN_CtlPoint xy = ex.cross(ey);
			double s = ex.dot(yz) < 0 ? -1.0 : 1.0;
			nt = new PAN_CtlPoint(0.0, 0.0, 0.0).add(yz, s * normal.x)
				.add(zx, s * normal.y).add(xy, s * normal.z);
		}
		// p.origin is reused as an output buffer. When p is this plane, the fields are
		// overwritten in place.
		return p.set(origin == null ? null : m.transform(origin, p.origin),
		    nt);
	}
	
	/** Transforms the plane by the HMatrix. 
	 * @param m Transformation matrix.
	 * @return transformed PAN_CtlPlane
	 */
	public PAN_CtlPlane transform(HMatrix m) 	{
		return transform(m, this);
	}

	/** Projects a PAN_CtlPoint onto the plane.
	 * @param p PAN_CtlPoint to project into the plane
	 * @param q PAN_CtlPoint to store the projected PAN_CtlPoint in
	 * @return PAN_CtlPoint in the PAN_CtlPlane
	 */
	public PAN_CtlPoint project(PAN_CtlPoint p, PAN_CtlPoint q) {
		if (p == null)
			throw new IllegalArgumentException("Point is null");
		if (!isInited())
			throw new IllegalStateException("Plane not initialized");
		if (q == null)
			q = new PAN_CtlPoint(p);
		else
			q.setPoint(p);
		// The stored normal is unit length, so moving q by minus the signed distance along it
		// lands q on the plane. For example, with origin (0,0,0), normal (0,0,1) and p at (1,2,5),
		// d is -5 and q becomes (1,2,0).
		double d = -relativePosition(p);
		return q.add(normal, d);
	}

	/** Projects a PAN_CtlPoint onto the PAN_CtlPlane. Replaces this PAN_CtlPoint to be that which was
	 * projected into the PAN_CtlPlane.
	 * @param p PAN_CtlPoint to project into the PAN_CtlPlane
	 * @return PAN_CtlPoint in the PAN_CtlPlane
	 */
	public PAN_CtlPoint project(PAN_CtlPoint p) {
		return project(p, p);
	}
	
	/** Calculates the distance of the given PAN_CtlPoint from the plane.
	 * @param p PAN_CtlPoint to test
	 * @return distance from the PAN_CtlPoint to the plane
	 */
	public double distance(PAN_CtlPoint p) {
		double temp = relativePosition(p);
		return Math.abs(temp);
	}

	/** 
	 * Returns relative position of the PAN_CtlPoint with respect to this plane
	 * or 0 if PAN_CtlPoint is on the plane, negative if it is on the left side
	 * or positive if it is on the right side.
	 * Involves checking on dot product of the point and of the normal vector
	 * 
	 * @param p PAN_CtlPoint to test
	 * @return relative PAN_CtlPoint position from the plane
	 */
	public double relativePosition(PAN_CtlPoint p) {
		if (p == null)
			throw new IllegalArgumentException("Point is null");
		// Both origin and normal are needed here, so an uninitialized plane throws
		// IllegalStateException rather than returning a value.
		if (!isInited())
			throw new IllegalStateException("Plane not initialized");
		
		// p is shifted by -origin for the dot product and then shifted back. The caller's point is
		// modified during the call and restored afterwards, so it must not be shared with another
		// thread.
		double result = (p.offset(origin)).dot(normal);
		p.translate(origin);
		return result;
	}
    
    /** Clips the segment formed by the given two PAN_CtlPoints.
	 * @param p Left PAN_CtlPoint of the segment
	 * @param q Right PAN_CtlPoint of the segment
	 * @return true if segment is not completely out of PAN_CtlPlane.
	 * @see #relativePosition(PAN_CtlPoint)
	 */
	public boolean clipSegment(PAN_CtlPoint p, PAN_CtlPoint q) {
		if (p == null || q == null)
			return false;

		// d1 and d2 are the signed distances of p and q. The normal side counts as inside. The
		// plane must be initialized, because origin and normal are dereferenced without a check.
		double d1 = normal.dot(p.x-origin.x, p.y-origin.y, p.z-origin.z);
		double d2 = normal.dot(q.x-origin.x, q.y-origin.y, q.z-origin.z);
		// A segment wholly on the negative side is rejected, and neither point is changed. A point
		// lying exactly on the plane (distance 0) counts as inside.
		if (d1 < 0 && d2 < 0)
			return false;
		else if (d1<0 || d2<0) {
			// Move the point on the negative side onto the plane:
			double x, y, z, dx, dy, dz;
			dx = q.x-p.x;
			dy = q.y-p.y;
			dz = q.z-p.z;
			// the two segment points were on either side of the plane
			double n = normal.dot(dx, dy, dz);
			// Check against zero to avoid infinity (divide by zero):
			if (n != 0) {
			    // t is the distance along the segment vector measured from p
			    // to the PAN_CtlPoint that intersects the plane:
			    double t = (-d1)/n;
			    x = dx*t+p.x;
			    y = dy*t+p.y;
				z = dz*t+p.z;
			    // Only the endpoint on the negative side is replaced by the intersection point.
			    // The positive endpoint is left unchanged.
			    if (d1 < 0)
			    	p.setPoint(x, y, z);
			    else
			    	q.setPoint(x, y, z);
			}
		}
		return true;
	}
    
    public String toString() {
        return "Plane point: " + this.origin + ", normal: " + this.normal;
    }
}
