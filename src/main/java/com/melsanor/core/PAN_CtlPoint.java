package com.melsanor.core;

import java.awt.Point;
import java.io.Serializable;

/** The point class is a 3D coordinate (x,y,z).
 * Incorporate a set of functions to perform 2D/3D 
 * algebra operations on this class.

 */
public class PAN_CtlPoint implements Serializable, 
Cloneable 
{
	/**
	 * Fixed serialization id. It must stay unchanged for previously serialized points to remain
	 * readable.
	 */
	static final long serialVersionUID = -4436554895157811653L;

	/** x-component of the point*/
	public double x = 0;
	/** y-component of the point*/
	public double y = 0;
	/** z-component of the point*/
	public double z = 0;

	/** Constructor.
	 */
	public PAN_CtlPoint() 	{}
	
	/**
	 * Constructor 
	 *
	 * @param p original point to construct a new point
	 */
	public PAN_CtlPoint(PAN_CtlPoint p) {
		setPoint(p);
	}
	
	/**
	 * Constructor 
	 *
	 * @param p AWT point to construct a new point
	 */
	public PAN_CtlPoint(Point p) {
		// An AWT Point gives integer x and y, and z is set to 0.
		setPoint(p.x, p.y);
	}
	
	/**
	 * Constructor for 2D point
	 *
	 * @param xIn x-component of the point
	 * @param yIn y-component of the point
	 */	
	public PAN_CtlPoint(double xIn, double yIn) {
		setPoint(xIn, yIn, 0);
	}
	
	/**
	 * Constructor for 3D point
	 *
	 * @param xIn First component in the points list
	 * @param yIn Second component in the points list
	 * @param zIn Third component in the points list
	 */	
	public PAN_CtlPoint(double xIn, double yIn, double zIn) {
		setPoint(xIn, yIn, zIn);
	}

	/** Constructor from an array of 2 or 3 coordinates.
	 * @param coord coordinates
	 */	
	public PAN_CtlPoint(double[] coord) {
		setPoint(coord);
	}

	/** Sets the point to the given coordinates.
	 * @param p new coordinates
	 */
	public void setPoint(Point p) {
		if (p != null) {
			x = p.x;
			y = p.y;
			z = 0;
		}
	}
	
	/** Sets the point to the given coordinates.
	 * @param p new coordinates
	 */
	public void setPoint(PAN_CtlPoint p) {
		if (p != null) {
			x = p.x;
			y = p.y;
			z = p.z;
		}
	}

	/** Sets the point to the given coordinates.
	 * @param newX new x-coordinate
	 * @param newY new y-coordinate
	 */
	public void setPoint(double newX, double newY) {
		x = newX;
		y = newY;
		z = 0;
	}

	/** Sets the point to the given coordinates.
	 * @param newX new x-coordinate
	 * @param newY new y-coordinate
	 * @param newZ new z-coordinate
	 */
	public void setPoint(double newX, double newY, double newZ) {
		x = newX;
		y = newY;
		z = newZ;
	}

	/** Sets the point to the given coordinates.
	 * @param coord coordinates in an array
	 */
	public void setPoint(double[] coord) {
		// A null array or one with fewer than 2 entries leaves the point unchanged. A 2-element
		// array sets x and y and keeps the current z.
		if ((coord == null) || (coord.length <= 1))
			return;
		x = coord[0];
		y = coord[1];
		if (coord.length > 2) {
			z = coord[2];
		}
	}

	/** Returns the x component of the PAN_CtlPoint.
	 * @return x component of the PAN_CtlPoint
	 */
	public double getX() {
		return x;
	}

	/** Returns the y component of the PAN_CtlPoint.
	 * @return y component of the PAN_CtlPoint
	 */
	public double getY() {
		return y;
	}

	/** Returns the z component of the PAN_CtlPoint.
	 * @return z component of the PAN_CtlPoint
	 */
	public double getZ() {
		return z;
	}

	/** Returns the coordinate array (double precision).
	 * @return coordinate array
	 */
	public double[] coord() {
		return coord(null);
	}

	/** Returns the coordinate array (double precision).
	 * @param coords Coordinate array to use (must be of length 2 or 3).
	 * @return coordinate array of given length (2 or 3)
	 */
	public double[] coord(double[] coords) {
		// Without a buffer, a new 3-element array is always returned.
		if (coords == null)
			return new double[]{x, y, z};
		int n = coords.length;
		if (n != 2 && n != 3)
			throw new IllegalArgumentException("Bad coordinate array length: "+
				n);
		// A 2-element array receives only x and y, and z is dropped.
		for (int i = 0; i < n; i++)
			coords[i] = coord(i);
		return coords;
	}

	/** Returns one component of the coordinate array (double precision).
	 * @param index 0, 1 or 2 for x, y, or z.
	 * @return coordinate array
	 */
	public double coord(int index) {
		if (index < 0 || index > 2)
			throw new IndexOutOfBoundsException("Bad coordinate index: " +
				index);
		return (index == 0 ? x : (index == 1 ? y : z));
	}

	/** Set a coordinate array position to a value.
	 * @param index Index of coordinate in array
	 * @param val value for coordinate
	 */
	public void set(int index, double val) {
		switch (index) {
			case 0: 
				x = val; 
				return;
			case 1: 
				y = val; 
				return;
			case 2: 
				z = val; 
				return;
			default: 
				throw new IndexOutOfBoundsException("Bad coordinate index: "+
					index);
		}
	}

	/** Evaluates whether two points are equals. Returns false if given point
	 * is null or not a PAN_CtlPoint (no exception).  Error tolerance in the
	 * coordinates is 1e-06.
	 * @param obj Other point to test.
	 * @return true if points are equal.
	 * @see com.melsanor.core.PAN_CtlPoint#equals(com.melsanor.core.PAN_CtlPoint, double)
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof PAN_CtlPoint)
			return equals((PAN_CtlPoint)obj);
		return false;
	}
	
	/** Evaluates whether two points are equals. Returns false if given point
	 * is null (no exception).  Error tolerance in the coordinates is 1e-06.
	 * @param p Other point to test.
	 * @return true if points are equal.
	 * @see com.melsanor.core.PAN_CtlPoint#equals(com.melsanor.core.PAN_CtlPoint, double)
	 */
    public final boolean equals(PAN_CtlPoint p) {
        // Each coordinate is compared on its own within 1e-6, so the test is a box check, not a
        // Euclidean distance check.
        return (p != null) && (Math.abs(p.x - x) < 1e-6) && (Math.abs(p.y - y) < 1e-6) && 
        	(Math.abs(p.z - z) < 1e-6);
    }

	/** Evaluates whether two points are equals. Returns false if given point
	 * is null (no exception).  A negative tolerance falls back to 1e-06.
	 * @param p Other point to test.
	 * @param tolerance the distance tolerance to allow for still being "equal"
	 * @return true if points are equal.
	 * @see com.melsanor.core.PAN_CtlPoint#equals(com.melsanor.core.PAN_CtlPoint)
	 */
    public boolean equals(PAN_CtlPoint p, double tolerance) {
    	// A tolerance of 0 is kept as given. It then never matches, because the comparison is
    	// strict.
    	if (tolerance < 0)
    		tolerance = 1e-6;
        return (p != null) && (Math.abs(p.x - x) < tolerance) && 
    		(Math.abs(p.y - y) < tolerance) && 
    		(Math.abs(p.z - z) < tolerance);
    }
    
	/**
	 * Tests if this PAN_CtlPoint is lower and/or left of the non-null argument.
	 *
	 * @param p other point
	 * @return true if this PAN_CtlPoint is lower and left of the given PAN_CtlPoint
	 */
	public boolean lt(PAN_CtlPoint p) {
		// All three coordinates must satisfy the comparison, so two points can be neither lt nor
		// gteq each other. The argument must be non-null.
		return x < p.x && y < p.y && z < p.z;
	}

	/**
	 * Tests if this PAN_CtlPoint is lower and/or left of the non-null argument
	 * or strictly equal.
	 *
	 * @param p other point
	 * @return true if this PAN_CtlPoint is lower and left of the given PAN_CtlPoint
	 * or strictly equal.
	 */
	public boolean lteq(PAN_CtlPoint p) {
		return x <= p.x && y <= p.y && z <= p.z;
	}

	/**
	 * Tests if this PAN_CtlPoint is higher and/or right of the non-null argument.
	 *
	 * @param p other point
	 * @return true if this PAN_CtlPoint is higher and right of the given PAN_CtlPoint
	 */
	public boolean gt(PAN_CtlPoint p) {
		return x > p.x && y > p.y && z > p.z;
	}

	/**
	 * Tests if this PAN_CtlPoint is higher and/or right of the non-null argument or
	 * strictly equal.
	 *
	 * @param p other point
	 * @return true if this PAN_CtlPoint is higher and right of the given PAN_CtlPoint
	 * or strictly equal.
	 */
	public boolean gteq(PAN_CtlPoint p) {
		return x >= p.x && y >= p.y && z >= p.z;
	} 

	/**
	 * Converts this PAN_CtlPoint to a String.
	 */
	public final String toString() {
		return new String("(" + x + ", " + y + ", " + z + ")");
	}
	
	/**
	 * Rotates the PAN_CtlPoint around a center PAN_CtlPoint.
	 * The angle is a multiple of 90 degrees to keep precision.
	 */
	public final PAN_CtlPoint rotate(PAN_CtlPoint center, int deg) {
		// x is saved in oldX because it is overwritten before y is computed from it.
		double oldX = x;
		// Only 90, 180 and 270 are handled, counter-clockwise in the xy plane. Any other value
		// leaves the point unchanged, and z is never changed. For example, (1,0) at 90 degrees
		// about (0,0) becomes (0,1).
		switch (deg) {
			case 90:
				x = center.x+center.y-y;
				y = center.y-center.x+oldX;
				break;
			case 180:
				x = 2*center.x-x;
				y = 2*center.y-y;
				break;
			case 270:
				x = center.x-center.y+y;
				y = center.y+center.x-oldX;
		}
		return this;
	}
	
	/**
	 * Translation by offset of (dx, dy).
	 *
	 * @param dx is the translation x offset
	 * @param dy is the translation y offset
	 * @return the translated point
	 */
	public final PAN_CtlPoint translate(double dx, double dy) {
		return translate(dx, dy, 0);
	}

	/**
	 * Translation by offset of vector.
	 *
	 * @param p offset vector
	 * @return the translated point
	 */
	public final PAN_CtlPoint translate(PAN_CtlPoint p) {
		return p == null ? this : translate(p.x, p.y, p.z);
	}

    /**
     * Translation by offset of (dx, dy, dz).
     *
     * @param dx is the translation x offset
     * @param dy is the translation y offset
     * @param dz is the translation z offset
     * @return the translated point
     */
    public final PAN_CtlPoint translate(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }
	
	/** Moves the position of the point using another point as a vector and a
	 * factor to scale the displacement.
	 * @param p vector
	 * @param factor scale factor for the vector
	 * @return translated point
	 * @see com.melsanor.core.PAN_CtlPoint#translate(com.melsanor.core.PAN_CtlPoint)
	 * @see com.melsanor.core.PAN_CtlPoint#scale(double)
	 */
	public final PAN_CtlPoint add(PAN_CtlPoint p, double factor) {
		// Moves by factor times p. A factor of -1 therefore subtracts p, and a null p changes
		// nothing.
		return p == null ? this :  translate(factor*p.x, 
				factor*p.y, factor*p.z);
	}
	
	/**
	 * Translation by offset of -p.(x, y, z)
	 *
	 * @param p related point
	 * @return the offset coordinate of this PAN_CtlPoint
	 */
	public final PAN_CtlPoint offset(PAN_CtlPoint p) {
		// offset subtracts, while translate adds. A null vector leaves the point unchanged.
		return p == null ? this : offset(p.x, p.y, p.z);
	}
    
    /**
     * Translation by offset(dx, dy).
     *
     * @param dx is the translation x offset
     * @param dy is the translation y offset
     */
    public final PAN_CtlPoint offset(double dx, double dy) {
        return offset(dx, dy, 0);
    }

    /**
     * Translation by offset of (dx, dy, dz).
     *
     * @param dx is the translation x offset
     * @param dy is the translation y offset
     * @param dz is the translation z offset
     */
    public final PAN_CtlPoint offset(double dx, double dy, double dz) {
        x -= dx;
        y -= dy;
        z -= dz;
        return this;
    }
	
	/**
	 * Scaling by a factor.
	 *
	 * @param factor is the scaling factor
	 * @return the scaled Point (this).
	 */
	public final PAN_CtlPoint scale(double factor) {
	        x *= factor;
	        y *= factor;
	        z *= factor;
        return this;
	}

    /**
	 * Scaling by a factor.
	 *
	 * @param xFactor is the scaling factor along x
	 * @param yFactor is the scaling factor along y
	 * @return the scaled Point (this).
	 */
	public final PAN_CtlPoint scale(double xFactor, double yFactor) {
	        x *= xFactor;
	        y *= yFactor;
        return this;
	}

    /**
     * Scaling by a factor.
     *
     * @param xFactor is the scaling factor along x
     * @param yFactor is the scaling factor along y
     * @param zFactor is the scaling factor along z
     * @return the scaled Point (this).
     */
    public final PAN_CtlPoint scale(double xFactor, double yFactor, double zFactor) {
        x *= xFactor;
        y *= yFactor;
        z *= zFactor;
        return this;
    }
	
	/**
	 * Scaling by a PAN_CtlPoint that is viewed as a vector.
	 *
	 * @param p PAN_CtlPoint to scale
	 * @return the scaled PAN_CtlPoint (this).
	 */
	public final PAN_CtlPoint scale(PAN_CtlPoint p) {
	        x *= p.x;
	        y *= p.y;
	        z *= p.z;
        return this;
	}
	
	/**
	 * Cross product with vector (dx, dy, dz) creating a third perpendicular vector.
	 * 
	 * @param dx x component of the second vector
	 * @param dy y component of the second vector
	 * @param dz z component of the second vector
	 * @return Vector perpendicular to this and the given vector
	 */
	public final PAN_CtlPoint cross(double dx, double dy, double dz) {
		// This builds a new point and leaves this point unchanged, unlike translate and scale,
		// which change this point in place.
		return new PAN_CtlPoint(y*dz-z*dy, z*dx-x*dz, x*dy-y*dx);
	}

	/** Store the cross product of this point with another point.  The result
	 * point is passed.  v=this^p
	 * @param p PAN_CtlPoint to use as the second vector.
	 * @param v PAN_CtlPoint in which to store the cross product
	 * @return the passed PAN_CtlPoint with the cross product in it.
	 */
	public final PAN_CtlPoint cross(PAN_CtlPoint p, PAN_CtlPoint v) {
		// v is overwritten only after all components are computed in one call. That is why v may
		// be this point or p.
		if (v == null)
			return cross(p);
		else
			v.setPoint(y*p.z-z*p.y, z*p.x-x*p.z, x*p.y-y*p.x);
		return v;
	}
        
	/** Cross product between this vector and the given PAN_CtlPoint.
	 * @param v Vector to cross with
	 * @return the PAN_CtlPoint with the cross product in it.
	 */
	public final PAN_CtlPoint cross(PAN_CtlPoint v)	{
		return cross(v.x, v.y, v.z);
	}
	
	/**
	 * Dot product with vector (dx, dy, dz).
	 *
	 * @param dx x component of the second vector
	 * @param dy y component of the second vector
	 * @param dz z component of the second vector
	 * @return the result of the dot product
	 */
	public final double dot(double dx, double dy, double dz) {
		return x*dx + y*dy + z*dz;
	}
    
	/**
	 * Dot product with vector point
	 *
	 * @param v PAN_CtlPoint representing vector to dot product with this
	 * @return result of dot product
	 */
	public final double dot(PAN_CtlPoint v) {
		return dot(v.x, v.y, v.z);
	}
    
	/**
	 * Norm of the vector formed with this PAN_CtlPoint
	 *
	 * @return the norm of the vector from the origin of the with this
	 * PAN_CtlPoint at the end of the vector.
	 */
	public final double norm() {
		return Math.sqrt(x*x + y*y + z*z);
	}

	/**
	 * Normalized vector norm = 1.
	 *
	 * @return the this Point unit length.
	 */
        public final PAN_CtlPoint normalize() {
		double length = norm();
                // A zero vector stays zero instead of becoming NaN. Callers that need a unit
                // vector must check the length first.
                if(length==0.) {
                        x = y = z = 0.; 
                }
                else {
                    x /= length;
                    y /= length;
                    z /= length;
                }
		return this;
	}
    
    /**
     * Creates a new PAN_CtlPoint composed of v1*factor1+v2*factor2
     * 
     * @param factor1 factor for the PAN_CtlPoint calling the method
     * @param v2 the second PAN_CtlPoint in the linear combination
     * @param factor2 factor for the second PAN_CtlPoint
     * @return v1*factor1 + v2*factor2
     */
    public PAN_CtlPoint linearCombination(double factor1, PAN_CtlPoint v2,
            double factor2) {
        return linearCombination(factor1, v2, factor2, new PAN_CtlPoint());
    }

    /**
     * Calculates the linear combination of this PAN_CtlPoint with the given PAN_CtlPoint.
     * 
     * @param factor1 factor for the PAN_CtlPoint calling the method
     * @param v2 the second PAN_CtlPoint in the linear combination
     * @param factor2 factor for the second PAN_CtlPoint
     * @param result The PAN_CtlPoint that is set to the result of the addition
     * @return v1*factor1 + v2*factor2
     */
    public PAN_CtlPoint linearCombination(double factor1, PAN_CtlPoint v2,
            double factor2, PAN_CtlPoint result) {
        // The result is written one component at a time from this point and v2. Passing either one
        // as result is still correct, because each component is read before it is written.
        result.x = x * factor1 + v2.x * factor2;
        result.y = y * factor1 + v2.y * factor2;
        result.z = z * factor1 + v2.z * factor2;
        
        return result;
    }
    
	/**
	 * Square of the distance between 2 Points
	 *
	 * @return Distance to Point p squared.
	 */
	public final double distanceSquareFrom(PAN_CtlPoint v) {
        	double 	dx = v.x - x;
        	double	dy = v.y - y;
        	double	dz = v.z - z;
		return dx*dx + dy*dy + dz*dz;
	}
	
	/**
	 * Distance between 2 Points
	 *
	 * @return Distance to Point p.
	 */
	public final double distanceFrom(PAN_CtlPoint v) {
		return Math.sqrt(distanceSquareFrom(v));
	}

	/**
	 * Create another point with the same fields.
	 */
	public Object clone() {
		// Every field is a primitive double, so the shallow copy is independent of the original.
		// The class implements Cloneable, so the exception cannot occur.
		try { return super.clone(); } // shallow field copy
		catch (Exception e) { throw new InternalError(); } // should not happen
	}

	/**
	 * Produces a hashcode based on this points x, y, and z values.
	 */
 	public int hashCode() {
		// Exact bit patterns are used for the hash. It therefore does not allow for the tolerance
		// used by equals.
		long bits = Double.doubleToLongBits(x);
		bits ^= Double.doubleToLongBits(y) * 31;
		bits ^= Double.doubleToLongBits(z) * 31 * 31;
		return (((int) bits) ^ ((int) (bits >> 32)));
	}
	
    /** Returns a PAN_CtlPoint that is the direction (NOT A POINT ANYMORE) that is
     * orthogonal to this PAN_CtlPoint.  This will only work in 2D.  
     * @return the left direction from the PAN_CtlPoint
     */
    public PAN_CtlPoint getOrthogonalDirection() {
        PAN_CtlPoint v = new PAN_CtlPoint();
        // Near-zero xy input falls back to the x axis so that the result is never zero. z is
        // ignored.
        if(Math.abs(this.x) < 0.0001 && Math.abs(this.y) < 0.0001) {
            // Return a unit vector in the "x" direction.
            v.x = 1;
            v.y = 0;
            v.z = 0;
        } else {
            // Create a normal with a rotation of 90 degree.
	        v.x = -this.y;
	        v.y = this.x;
	        v.z = 0;
            v.normalize();
        }
        return v;
    }
    
    /**
     * Tests if this is a 'valid' PAN_CtlPoint (no NaN coordinate).
     */
    public boolean isValid(){
        // Only NaN is checked. Infinite coordinates still count as valid.
        return (!Double.isNaN(this.x) && !Double.isNaN(this.y) && !Double.isNaN(this.z));
        }

}
