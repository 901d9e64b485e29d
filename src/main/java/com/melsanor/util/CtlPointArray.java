package com.melsanor.util;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Keeps an array of control points, creating each point
 * lazily the first time its index is accessed.
 */
public class CtlPointArray 
{
	/** Creates new CtlPointArray */
	public CtlPointArray(int numPointsToAlloc) 
    {
        // Every slot starts null; getPoint creates a point the first time its index is read.
        points = new PAN_CtlPoint  [numPointsToAlloc];
	}
	
    /**
     * Ensures that the array has at least the number points
     * in it as the first arguement
     */
    public void ensureCapacity( int nPoints )
    {
        // The array only grows. Existing point objects are copied by reference, and the new slots
        // stay null until first use.
        if( nPoints > points.length )
        {
            PAN_CtlPoint tmp_pts[] = new PAN_CtlPoint[ nPoints ];
            System.arraycopy( this.points, 0, tmp_pts, 0, points.length );
            this.points = tmp_pts;
        }
    }

	/**
	 * Alias for setPoint3d().  This method will only look to the x,y,z fields of the
	 * passed in control point.  If it is null, the point at the index is returned unchanged.
	 * @return the CtlPoint that was set on.
	 */
	public final PAN_CtlPoint setPointAt( int index, PAN_CtlPoint ctlPt)
	{
		if (ctlPt != null)
            return setPoint3D( index, ctlPt.x, ctlPt.y, ctlPt.z);
		return getPoint(index);
	}

	/**
	 * Alias for setPoint3d().  This a convience method that will create
     * a 3d control point with a z value set to 0. 
	 */
	public final PAN_CtlPoint setPoint2D( int index, double x, double y )
	{
		return setPoint3D( index, x, y, 0.0 );
	}

	/**
	 * Gets the CtlPoint at the index, creating it as necessary, then
	 * sets its x, y & z values to the arguments passed in.
	 * @return the CtlPoint that was set on.  
	 */
	public final PAN_CtlPoint setPoint3D(
			int index,
			double x, 
			double y,
			double z)
	{	
		PAN_CtlPoint ctlPt = getPoint(index);

		// getPoint returns null for an index outside the array, so this call throws a
		// NullPointerException for such an index.
		ctlPt.setPoint(x, y, z);

		return ctlPt;
	}

	/**
	 * Gets the CtlPoint at the index, creating it as necessary.
	 * Returns null if the index is out of range.
	 */
	public final PAN_CtlPoint getPoint(int index)
	{
		if (index < 0 || index >= points.length)
			return null;

		PAN_CtlPoint ctlPt = points[index];
		
		if (ctlPt == null) 
		{
			ctlPt = new PAN_CtlPoint();
			points[index] = ctlPt;
		}

		return ctlPt;
	}

	/**
	 * Gets the points array used within this CtlPointArray.
	 */
	public final PAN_CtlPoint [] getPoints()
	{
		// This is the live array, not a copy, and slots that were never read are still null.
		return points;
	}

    private PAN_CtlPoint [] points;
}
