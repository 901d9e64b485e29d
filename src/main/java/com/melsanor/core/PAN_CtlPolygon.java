package com.melsanor.core;

import java.awt.Polygon;
import java.io.Serializable;

/**
 * The <code>PAN_CtlPolygon</code> class encapsulates a <i>Polygon</i> --
 * a planar area enclosed by a set of edges specified by a
 * collection of <code>PAN_CtlPoint</code>'s. The points may be traversed in a clockwise or counter-clockwise fashion to define 
 * polygons with different winding rules.
 *
 * @see PAN_Shape
 * @see PAN_CtlPoint
 */
public class PAN_CtlPolygon implements PAN_Shape, Serializable {

	static final long serialVersionUID = -5155098950139899213L;

	/**
     * The total number of points.  The value of <b>npoints</b> 
     * represents the number of valid points in this <code>PAN_CtlPolygon</code>.
     */
    public int npoints = 0;

    /**
     * The array of points.
     */
    public PAN_CtlPoint points[] = null;
    
    private int m_windingRule = WIND_NON_ZERO; /* even_odd or non_zero */
   

    /**
     * Bounds of the <code>PAN_CtlPolygon</code>.
     * This value may be null.
     * @see #getBoundingBox
     */
    public PAN_Rectangle bounds = null;
    
    /**
     * A fixed type code that callers of PAN_Shape can use to identify this shape.
     */
    @Override
    public  int getType() {return 3;}
  
    /**
	 * Creates an empty PAN_CtlPolygon.
	 */
    public PAN_CtlPolygon() {
	this(4);
    }
   
    /**
     * Creates an empty polygon with the given initial capacity.
     * The capacity grows when more points are added.
     * @param maxpoints the initial capacity of the polygon
     */
    public PAN_CtlPolygon(int maxpoints) {
	npoints = 0;
	bounds = null;
	points = null;
	ensureCapacity(maxpoints);
    }

    /**
     * Constructs and initializes a polygon from the specified parameters.
     * @param xpoints an array of X coordinates
     * @param ypoints an array of Y coordinates
     * @param npoints the total number of points in the polygon
     */
    public PAN_CtlPolygon(int[] xpoints, int[] ypoints, int npoints) {
	this(npoints);
	for ( int i=0; i<npoints; i++ ) 
	    addPoint(xpoints[i], ypoints[i]);
    }
    
         /**
     * Constructs and initializes a polygon from the specified parameters.
     * @param xpoints an array of X coordinates
     * @param ypoints an array of Y coordinates
     * @param npoints the total number of points in the polygon
     */
    public PAN_CtlPolygon(double[] xpoints, double[] ypoints, int npoints) {
	this(npoints);
	for ( int i=0; i<npoints; i++ ) 
	    addPoint(xpoints[i], ypoints[i]);
    }
    
      /**
     * Constructs and initializes a polygon from the specified parameters.
     * @param xpoints an array of X coordinates
     * @param ypoints an array of Y coordinates
     * @param zpoints an array of Z coordinates
     * @param npoints the total number of points in the polygon
     */
    public PAN_CtlPolygon(double[] xpoints, double[] ypoints, double[] zpoints,int npoints) {
	this(npoints);
	for ( int i=0; i<npoints; i++ ) 
	    addPoint(xpoints[i], ypoints[i],zpoints[i]);
    }
    
    
    /**
     * Constructs and initializes a polygon from a Polygon.
     * @param p the source Polygon
     */
    public PAN_CtlPolygon(Polygon p) {
	this(p.npoints);
	setPolygon(p);
    }
    
     /**
     * Constructs and initializes a polygon from the specified parameters.
     * Null points are skipped.
     * @param points an array of PAN_CtlPoint's
     * @param npoints the total number of points in the polygon
     */
    public PAN_CtlPolygon(PAN_CtlPoint[] points, int npoints) {
	this(npoints);
	for ( int i=0; i<npoints; i++ ) {
	    PAN_CtlPoint pt = points[i];
	    if(pt!= null)
	    	addPoint(pt);
	}
    }

    /**
     * Construct a PAN_CtlPolygon from a PAN_CtlPolygon.
     * @param p the source PAN_CtlPolygon
     */
    public PAN_CtlPolygon(PAN_CtlPolygon p) {
	this(p.npoints);
	setPolygon(p);
    }

    /**
     * Set this <code>PAN_CtlPolygon</code> from a Polygon.
     * @see com.melsanor.core.PAN_CtlPolygon#setPolygon
     * @param p the Polygon
     */
    public void setPolygon(Polygon p) {
	// reset drops the cached bounds and the winding rule before the points are re-added.
	reset(p.npoints);
	for ( int i=0; i<p.npoints; i++ ) 
	    addPoint(p.xpoints[i], p.ypoints[i]);
    }

    /**
     * Set this <code>PAN_CtlPolygon</code> from another <code>PAN_CtlPolygon</code>.
     * @see #PAN_CtlPolygon
     * @param p the <b>PAN_CtlPolygon</b> describing the shape
     */
    public void setPolygon(PAN_CtlPolygon p) {
	// Copying onto itself would reset npoints to 0 and lose every point.
	if (p == this) return;
	reset(p.npoints);
	for ( int i=0; i< p.npoints; i++ ) {
	    PAN_CtlPoint pt = p.points[i];
	    if(pt!= null)
	    	addPoint(pt);
	}
	// This runs after the copy because reset restores the default winding rule.
	setWindingRule(p.getWindingRule());
    }

    /**
     * Translates the polygon.
     * Translates by (x,y) all the points that represent the
     * polygon's geometrical coordinates.
     * <p>
     * @param dx the amount to translate along the X axis
     * @param dy the amount to translate along the Y axis
     */
    @Override
    public void translate (double dx, double dy) {
	for ( int i=0; i < npoints ; i++ ) {
	    points[i].x += dx;
	    points[i].y += dy;
	}
	if (bounds != null) {

	    bounds.translate(dx,dy);

	}
    }
    /**
     * Translates the polygon.
     * Translates all the points that represent the
     * polygon's geometrical coordinates by the given offset.
     * <p>
     * @param p the translation offset
     */
    @Override
    public void translate (PAN_CtlPoint p) {
	
		for ( int i=0; i < npoints ; i++ ) {
		
	    	points[i].translate(p);
		
		}
		if (bounds != null) {

	    	bounds.translate(p);

		}
    }
    

	/**
	 * The bounds use only x and y; z is ignored. With no points, the result is an empty rectangle
	 * at (0,0). b is reused when not null, so a caller's rectangle is overwritten in place.
	 */
	PAN_Rectangle computeBounds(PAN_CtlPoint[] pts, int npoints, PAN_Rectangle b) {
		double boundsMinX = 0,boundsMinY = 0,boundsMaxX=0,boundsMaxY =0;
		if (npoints > 0) {
	    double x = pts[0].x;
	    double y = pts[0].y;
	    
	   
	    boundsMinX = x;
	    boundsMinY = y;
	    boundsMaxX = x;
	    boundsMaxY = y;
		}

		for ( int i = 1; i < npoints; i++) {
	    double x = pts[i].x;
	    double y = pts[i].y;
	   
	    boundsMinX = Math.min(boundsMinX, x);
	    boundsMaxX = Math.max(boundsMaxX, x);
	    boundsMinY = Math.min(boundsMinY, y);
	    boundsMaxY = Math.max(boundsMaxY, y);
		}
		
		if(b == null)
			b = new PAN_Rectangle();
		b.setRectangle(boundsMinX,boundsMinY,boundsMaxX-boundsMinX,boundsMaxY-boundsMinY);

		return( b);
	}
    /**
     * Requires bounds to be non-null. The only caller checks this first.
     */
    void addToBounds(PAN_CtlPoint p) {
		bounds.add(p);
    }
    /**
     * Ensures that the capacity of this <code>PAN_CtlPolygon</code> is at least equal
     * to the specified minimum.  If the current
     * capacity is less than the argument, then a new internal array
     * is allocated with greater capacity. The new capacity is the 
     * larger of: 
     * <ul>
     * <li>The <code>minRequestedCapacity</code> argument.
     * <li>Twice the old capacity.
     * </ul>
     * @param minRequestedCapacity the minimum desired capacity
     */
    public final void ensureCapacity(int minRequestedCapacity) {
	// The first allocation uses exactly the requested size. After that, growth at least doubles,
	// so repeated single adds cost amortized constant time. For example, a capacity of 4 grows to
	// 8 when 5 points are needed.
	if ( points == null ) {
	    points = new PAN_CtlPoint[minRequestedCapacity];
	} else if ( minRequestedCapacity > points.length) {
	    PAN_CtlPoint[] tmp = new PAN_CtlPoint[Math.max(minRequestedCapacity, 2*points.length)];
	    
	    	if(points.length>0)
	    System.arraycopy(points, 0, tmp, 0, points.length);
	    points = tmp;
	}
    }
    /**
     * Appends the specified coordinates to this <code>PAN_CtlPolygon</code>.
     * <p>
     * If an operation that calculates the bounding box of this <code>PAN_CtlPolygon</code>
     * has already been performed, such as <code>getBoundingBox</code> or
     * <code>contains</code>, then this method updates the bounding box.
     * @param x the specified X coordinate
     * @param y the specified Y coordinate
     * @param z the specified Z coordinate
     * @see #getBoundingBox
     * @see #contains
     */
    public void addPoint(double x, double y, double z) {
    PAN_CtlPoint pt;
	

	ensureCapacity(npoints + 1);
	// Point objects left past npoints by reset are reused and overwritten in place, to avoid
	// allocating. Any reference a caller kept to an old element sees the new values.
	pt =points[npoints];

	if(pt == null)
		pt = new PAN_CtlPoint(x, y,z);

	else
	{
		pt.x = x;
		pt.y = y;
		pt.z = z;
		
	}

	points[npoints] = pt;
	npoints++;
	// Bounds are updated only if they have already been computed. If not, they are computed lazily
	// from all points later.
	if (bounds != null) {
	    addToBounds(pt);
	}
    }
    
    public void addPoint(PAN_CtlPoint pt)
    {
    	addPoint(pt.x,pt.y,pt.z);
    }
    
    public void addPoint(double x, double y)
    {
    	addPoint(x,y,0d);
    }
    public void addPolygon(PAN_CtlPolygon p)
    {
    	// Grows once up front, so adding a large polygon doesn't double the array repeatedly.
    	int n = p.npoints;
    	ensureCapacity(npoints + n);
	for(int i=0;i< n;i++)
		addPoint(p.points[i]);
    }
    
    /**
     * Gets the bounding box of this <code>PAN_CtlPolygon</code>.
     * The bounding box is the smallest <code>PAN_Rectangle</code> whose
     * sides are parallel to the x and y axes of the 
     * coordinate space, and can completely contain the <code>PAN_CtlPolygon</code>.
     * @return the bounding box of this <code>PAN_CtlPolygon</code>.
     * @see #getBoundingBox
     * @see #contains
     */
    @Override
    public PAN_Rectangle getBounds() {
	return getBoundingBox();
    }
    
    
    public PAN_Rectangle getNewBounds () {
	
	// Forces a recompute after points are edited directly, which addPoint can't track. The cached
	// rectangle is reused in place.
	bounds = computeBounds(points, npoints, bounds);
	
	return bounds;
    	
    }
    public PAN_Rectangle getBounds(PAN_Rectangle b) {
	// Computes into b, or into a new rectangle if b is null, without touching the cached bounds.
	return computeBounds(points, npoints, b);
    }
    	
    /**
     * Gets the bounding box of this <code>PAN_CtlPolygon</code>.
     * The bounding box is the smallest <code>PAN_Rectangle</code> whose
     * sides are parallel to the x and y axes of the 
     * coordinate space, and can completely contain the <code>PAN_CtlPolygon</code>.
     * @return the bounding box of this <code>PAN_CtlPolygon</code>.
     * @see #getBounds
     * @see #contains
     */
    public PAN_Rectangle getBoundingBox() {
       
	// The cached bounds are recomputed only when null. Editing points[] directly does not
	// invalidate the cache; use getNewBounds for that.
	if (bounds == null) {
	    bounds = computeBounds(points, npoints, bounds);
	}
	return bounds;
    }

    /**
     * Determines whether the specified coordinates are inside this 
     * <code>PAN_CtlPolygon</code>. 
     * @param x the specified X coordinate to be tested
     * @param y the specified Y coordinate to be tested
     * @return <code>true</code> if this <code>PAN_CtlPolygon</code> contains the specified 
     *          coordinates (X, Y); <code>false</code> otherwise.
     */
    @Override
    public boolean contains(double x, double y) {
		// This computes and caches the bounds on first use. A point outside the box can't be
		// inside, so the edge walk is skipped.
		PAN_Rectangle bbox = getBoundingBox();
		if (! bbox.contains(new PAN_CtlPoint(x, y))) {
	    return false;
		}
		double cross = 0;
		double ly = 0;
		int j = 0, k = 0, i;
		// Start from a vertex whose y differs from the test y, so the walk doesn't begin on a
		// vertex lying on the ray. If every vertex has that y, j ends equal to npoints and the
		// first access below goes out of bounds.
		for (; j < npoints && points[j].y == y; j++);
		for (i = 0; i < npoints; i++) {
	    // Wraps to index 0 after the last point, so the closing edge from the last point back to
	    // the first is always tested. npoints is at least 1 here, because the bounding box test
	    // has already passed.
	    k = (j+1) % npoints;
	    double dx = points[k].x - points[j].x;
	    double dy = points[k].y - points[j].y;
	    // A horizontal edge never crosses the horizontal ray, and skipping it also avoids dividing
	    // by dy == 0 below.
	    if (dy == 0) {		// Edge is horizontal.
			j = k;
			continue;
	    }
	    double px = x - points[j].x;
	    double py = y - points[j].y;

	    // Remembers the y of the vertex before a vertex lying on the ray, to the right of the test
	    // point. When the walk leaves that vertex, the check below compares the sides of the two
	    // neighbouring edges.
	    if ( points[k].y == y && points[k].x >= x) { 
		ly = points[j].y;
	    }
	    if ( (points[j].y == y) && (points[j].x >= x) ) {
		// Both neighbouring edges counted the shared vertex. If they lie on opposite sides of the
		// ray, the two counts are cut back to one, so the ray passing through a vertex counts as a
		// single crossing.
		if (( (ly > y)?1:0) != ((points[k].y > y?1:0 ))) {
		    cross--;
		}
	    }
	    // m is the fraction along edge j->k at which the edge reaches the test y. A value in [0,1]
	    // means the edge spans y. For example, an edge from (0,0) to (4,4) with test point (1,2)
	    // gives m = 0.5 and cx = 2 >= px = 1, so it counts as a crossing to the right.
	    double m = py/dy;		// Find line intersection.
	    if ( (m >= 0.0) && (m <= 1.0) ) {
		double cx = m*dx;
		if ( cx >= px) {
		    cross++;
		}  
	    }
	    j = k;
	}
	
	// Odd parity means inside. The test always uses even-odd, whatever m_windingRule holds.
	if (cross % 2.0 != 0.0) {
	    return true;
	}
	return false;
    }
	/**
     * Tests if the specified point is inside this polygon.
     * @param p the specified <code>PAN_CtlPoint</code> to be tested
     * @return <code>true</code> if the <code>PAN_Shape</code> contains the 
     *			<code>PAN_CtlPoint</code>; <code>false</code> otherwise.
     */
   
    @Override
    public  boolean contains(PAN_CtlPoint p){
    	return contains(p.x,p.y);
    }
    
    /**
     * Tests if the specified rectangular area intersects the border of this
     * polygon or lies entirely inside it.
     * @param x, y, w, h the specified coordinates
     * @return <code>true</code> if the rectangular area touches the border or
     *			is contained; <code>false</code> otherwise.
     */
    @Override
    public boolean intersects(double x, double y, double w, double h) {
    	
    	// The border test includes the closing edge unless the polygon is empty. A rectangle lying
    	// wholly inside is caught by the corner test.
    	return intersectsBorder(new PAN_Rectangle(x,y,w,h),npoints > 0) || contains(x,y,w,h);
   
	}
    /**
     * Tests if the rectangular area given by a corner point and dimensions
     * intersects this polygon.
     *
     * @param p the specified <code>PAN_CtlPoint</code> and @param dim the specified <code> Dimension</code>
     * @return <code>true</code> if the <code>PAN_Shape</code> and the 
     *		specified rectangular area intersect each other; 
     *		<code>false</code> otherwise.
     */
    @Override
    public  boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions dim) {
    	return intersects(p.x,p.y,dim.getWidth(),dim.getHeight());
    }
     
      /**
     * Tests if the specified rectangle intersects this polygon.
     *
     * @param r the specified <code>PAN_Rectangle</code> 
     * @return <code>true</code> if the <code>PAN_Shape</code> and the 
     *		specified rectangular area intersect each other; 
     *		<code>false</code> otherwise.
     */
    @Override
    public  boolean intersects(PAN_Rectangle r) {
    	return intersects(r.x,r.y,r.getWidth(),r.getHeight());
    }
    
    /**
     * Tests if any edge of this polygon intersects the rectangle.
     * The closing edge from the last point back to the first is only
     * tested when <code>match</code> is true.
     */
    public boolean intersectsBorder(PAN_Rectangle r,boolean match) {
    	
    	
    	for(int i=0;i < npoints-1;i++){
    		
    		if(new PAN_Line(points[i],points[i+1]).intersects(r))
    			return true;
    	}
    	
    	// With npoints == 0 this reads points[-1] and throws.
    	if(match && new PAN_Line(points[0],points[npoints-1]).intersects(r))
				return true;
	
    	return false;
    }
      /**
     * Tests if the <code>PAN_Shape</code> contains the 
     * specified rectangular area, by testing its four corners.
     * @param x, y, w, h the specified rectangular area
     * @return <code>true</code> if the <code>PAN_Shape</code> contains the 
     *			specified rectangular area; <code>false</code> otherwise.
     */
 	@Override
 	public boolean contains(double x, double y, double w, double h) {
	// Checking all four corners is not a full containment test for concave polygons, because an
	// edge may cut into the rectangle between the corners.
	return ( contains(x,y)
			    && contains(x+w,y)
			    && contains(x+w,y+h)
			    && contains(x,y+h) );

    }
    	
    /**
     * Tests if the <code>PAN_Shape</code> contains the rectangular area
     * given by a corner point and dimensions.
     *
     * @param p the specified <code>PAN_CtlPoint</code> and @param dim the specified <code> Dimension</code>
     * @return <code>true</code> if the <code>PAN_Shape</code> contains the 
     *		specified rectangular area; <code>false</code> otherwise.
     */

    @Override
    public  boolean contains(PAN_CtlPoint p, PAN_CtlDimensions dim) {
		return contains(p.x,p.y,dim.getWidth(),dim.getHeight());
    }
    /**
     * Tests if the <code>PAN_Shape</code> contains the specified rectangle.
     *
     * @param r the specified <code>Rectangle</code> 
     * @return <code>true</code> if the <code>PAN_Shape</code> contains the 
     *		specified rectangular area; <code>false</code> otherwise.
     */
    @Override
    public  boolean contains(PAN_Rectangle r) {
    	return contains(r.x,r.y,r.getWidth(),r.getHeight());
	}
	
	/**
     * Returns an java.awt.Polygon that represents the shape 
     * @return Polygon
     */
     public Polygon getPolygon() {
     	int xs[] = new int[npoints];
     	int ys[] = new int[npoints];
     	for(int i=0;i<npoints;i++)
     	{
     		// Rounds to the nearest integer, with halves going to the even neighbour. For example,
     		// 2.5 becomes 2 and 3.5 becomes 4.
     		xs[i] = (int)Math.rint(points[i].x);
     		ys[i] = (int)Math.rint(points[i].y);
     	}
     	return new Polygon(xs,ys,npoints);
     }
     
     /**
     * Returns a copy of the point at the index.
     * 
     * @param index the index of the point
     * @return point
     */
    public  PAN_CtlPoint getPoint(int index)
    	{
    		// Only the upper bound is checked; a negative index fails on the array access instead.
    		if(index >= npoints)
    			throw new ArrayIndexOutOfBoundsException("Bad index: " + index);
    		else
    			return new PAN_CtlPoint(points[index]);
    }
	
	/**
	 * Returns the number of points.
	 */
	public  int getNumPoints() {
	return npoints;
	}
	
	
	/* reset the numpoints and bounds, and restore the default winding rule */
	
	public final void reset(int minRequestedCapacity)
	{
		
		// The point objects stay in the array so that addPoint can reuse them.
		ensureCapacity(minRequestedCapacity);
	
		npoints = 0;
		bounds = null;
		m_windingRule = WIND_NON_ZERO;
	}
	
	/*  winding rules for the polygon */
    
/**
	 * The <code>WIND_EVEN_ODD</code> constant specifies an even-odd winding 
	 * rule for determining the interior of a path. The even-odd rule specifies 
	 * that a point lies inside the path if a ray drawn in any direction from 
	 * that point to infinity is crossed by path segments an odd number of 
	 * times.
     */
    public static final int WIND_EVEN_ODD = 0;

    /**
	 * The <code>WIND_NON_ZERO</code> constant specifies a non-zero winding 
	 * rule for determining the interior of a path. The non-zero rule specifies 
	 * that a point lies inside the path if a ray drawn in any direction from 
	 * that point to infinity is crossed by path segments a different number 
	 * of times in the counter-clockwise direction than the clockwise direction.
     */
    public static final int WIND_NON_ZERO =1 ;
    
    
    public final int getWindingRule()
    {
	   return m_windingRule;
    }
    
     public final void setWindingRule (int windingRule) {
	    this.m_windingRule = windingRule;
	}
     
    	 	   
    /** Checks that all of the points in this polygon are valid */
    public boolean isValid() {
		for(int i=0;i<npoints;i++)
			if(!points[i].isValid())
				return false;
	
		return true;
    }
    
    /** Returns a string representation of the polygon */
    @Override
    public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("POLYGON : ");
		
		for(int i=0;i<npoints;i++){
			sb.append("(" + points[i].x + "," + points[i].y );
			if (points[i].z !=0)
				sb.append( "," + points[i].z );
			sb.append( "),  ");
		}
		return sb.toString();
    }
     

}
