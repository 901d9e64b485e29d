package com.melsanor.jvue3d.util;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Hashtable;

// <P>
// The class represents concrete RayTraceOptions.
// </P>
//
// @see com.melsanor.jvue3d.RayTraceOptions
//
// <pre><b>METHOD SUMMARY:</b></pre><p>
// <b><code>constructor(s):</code></b>
// <dl xmlns="">
// <dd>&nbsp;&nbsp;<dt><b>RayTraceOptionsImpl()</b></dt><dd>default constructor</dd></dd>
// <dd>&nbsp;&nbsp;<dt><b>RayTraceOptionsImpl(PAN_CtlPoint, double, int, boolean, boolean, int[], int[])</b></dt><dd>full constructor</dd></dd>
// <dd>&nbsp;&nbsp;<dt><b>RayTraceOptionsImpl(PAN_CtlPoint, double, int[])</b></dt><dd>constructor specifying center and radius</dd></dd>
// <dd>&nbsp;&nbsp;<dt><b>RayTraceOptionsImpl(int[])</b></dt><dd>constructor holding some default values</dd></dd>
// </dl>

public class RayTraceOptionsImpl implements RayTraceOptions {

    // VueEntities to ray trace.
    private VueEntity[] entities = null;

    private double radius = 0;
    private int maxHits = 1;
    private PAN_CtlPoint center = null;
	private PAN_CtlPoint direction = null;
    private boolean computeNormal = false;
    private boolean computeTangent = false;
    private int[] topologicalFilter = null;
    private int[] geometricFilter = null;

    // A Hashtable containing the result of the ray trace.
    // The keys of the hashtable are VueEntities and the
    // values related to a given VueEntity are its hit,
    // the snap point, the normal, and the tangent of the
    // VueEntity at the hit point in an HitPoints instance.
    private Hashtable hits = new Hashtable();

    // Snap option used as a hint for the ray trace, -1 when unset.
    private int snapOption = -1;
    
    // The time when this object was created.
    private long creationTime = System.currentTimeMillis();

    // Constructs a RayTraceOptionsImpl with no restrictions.
    public RayTraceOptionsImpl() {
	}

	/**
	 * Copies another options object. The entities and filters arrive as copies from the getters,
	 * and the hits table is a shallow clone, so the HitPoints values are shared. The creation time
	 * is kept from the source.
	 */
	public RayTraceOptionsImpl(RayTraceOptionsImpl inputOption) {

        entities = inputOption.getEntities();
        radius = inputOption.getRadius();

        maxHits = inputOption.getMaxHits();
        // getCenter(null) returns null when no center is set.
        center = inputOption.getCenter(null);
		direction = inputOption.getDirection(null);
        computeNormal = inputOption.getComputeNormal();
        computeTangent = inputOption.getComputeTangent();
        topologicalFilter = inputOption.getTopologicalFilter();
        geometricFilter = inputOption.getGeometricFilter();
        snapOption = inputOption.getSnapOption();      
	    hits = (Hashtable)inputOption.getHits().clone();
		creationTime = inputOption.creationTime;
    }
    
	/**
	 * An empty or null array leaves entities null.
	 */
	public RayTraceOptionsImpl(VueEntity[] thisEntities) {

        setEntities(thisEntities);
	}


    // Constructs a RayTraceOptionsImpl with the given values.
	public RayTraceOptionsImpl(PAN_CtlPoint thisCenter, double thisRadius,
                        int thisMaxHits, boolean thisComputeNormal,
                        boolean thisComputeTangent, int[] thisTopologicalFilter,
						int[] thisGeometricFilter) {

        setRadius(thisRadius);
        setMaxHits(thisMaxHits);
        setCenter(thisCenter);
        setComputeNormal(thisComputeNormal);
        setComputeTangent(thisComputeTangent);
        setTopologicalFilter(thisTopologicalFilter);
        setGeometricFilter(thisGeometricFilter);
	}


    // Constructs a RayTraceOptionsImpl with the given values.
	public RayTraceOptionsImpl(VueEntity[] thisEntities,
                        PAN_CtlPoint thisCenter, double thisRadius,
                        int thisMaxHits, boolean thisComputeNormal,
                        boolean thisComputeTangent, int[] thisTopologicalFilter,
						int[] thisGeometricFilter) {
        
        // The delegated constructor leaves the direction null and the snap option -1.
        this(thisCenter, thisRadius, thisMaxHits, thisComputeNormal,
			 thisComputeTangent, thisTopologicalFilter, thisGeometricFilter);

        this.entities = copyEntities(thisEntities);
	}


    // Given a radius, most of the values are defaulted
    public RayTraceOptionsImpl(double thisRadius, boolean computeNormal,
		     boolean computeTangent, int[] topologicalFilter, int[] geometricFilter){

        this(null, thisRadius, 1, computeNormal, computeTangent, 
			 topologicalFilter, geometricFilter);
	}


    // Given a center and radius, max hits and compute flags are defaulted.
	public RayTraceOptionsImpl(PAN_CtlPoint thisCenter, double thisRadius,
							   int[] topologicalFilter, int[] geometricFilter) {

        this(thisCenter, thisRadius, 1, false, false, topologicalFilter, geometricFilter);
	}


    // Given a center, the radius is defaulted to 0.
   	public RayTraceOptionsImpl(PAN_CtlPoint thisCenter, int[] topologicalFilter,
                        int[] geometricFilter) {

		this(thisCenter, 0.0, topologicalFilter, geometricFilter);
	}


    // Given a radius, the center is defaulted.
   	public RayTraceOptionsImpl(double thisRadius, int[] topologicalFilter,
                        int[] geometricFilter) {

		this(null, thisRadius, topologicalFilter, geometricFilter);
	}

	

    // Constructs a RayTraceOptionsImpl with the given values.
    public RayTraceOptionsImpl(PAN_CtlPoint thisCenter, double thisRadius, int[] topologicalFilter) {

        this(thisCenter, thisRadius, topologicalFilter, null);
    }

	// Given the center, defaults to 0 radius
    // Constructs a RayTraceOptionsImpl with the given values.
    public RayTraceOptionsImpl(PAN_CtlPoint thisCenter, int[] topologicalFilter) {

		this(thisCenter, topologicalFilter, null);
	}

	
    // Given the radius, defaults center
    // Constructs a RayTraceOptionsImpl with the given values.
    public RayTraceOptionsImpl(double thisRadius, int[] topologicalFilter) {

		this(thisRadius, topologicalFilter, null);
	}


	// Only the topological and geometric filters are given.
    // Constructs a RayTraceOptionsImpl with a topological and geometric filter.
    public RayTraceOptionsImpl(int[] topologicalFilter, int[] geometricFilter) {

        this(null, topologicalFilter, geometricFilter);
    }

	// Topological filter only
    public RayTraceOptionsImpl(int[] topologicalFilter) {

        this(topologicalFilter, null);
    }

	
    /**
     *      Set the VueEntity array used for the ray trace request.
     *     @param entries VueEntity array used for the ray trace.
     */
    public synchronized void setEntities(VueEntity[] entries) {
        // An empty array is stored as null, the same as a null array.
        entities = (entries == null) ? null : copyEntities(entries);
    }


    /**
     *      Get the array VueEntity whose rays are to be traced.
     *     @return VueEntity array to trace.
     */
    public synchronized VueEntity[] getEntities() {
        // Returns a copy, so callers cannot change the stored array; null when no entities are
        // set.
        return copyEntities(entities);
    }

   	/**
     *  Get the Center point.
	 *  @param thisCenter point container to use (may be null).
     *  @return Center point.
     */
	public PAN_CtlPoint getCenter(PAN_CtlPoint thisCenter) {

        // With a caller container and no stored center, the container is returned unchanged.
        if (thisCenter == null)
            thisCenter = (center == null) ? null : new PAN_CtlPoint(center);
        else if (center != null)
            thisCenter.setPoint(center);

        return thisCenter;
	}

    /**
     * Set the Center point.
     */
    public void setCenter(PAN_CtlPoint thisCenter) {
        center = (thisCenter == null) ? null : (PAN_CtlPoint)thisCenter.clone();
    }

	/**
     *  Get the Direction vector
	 *  @param thisDirection vector container to use (may be null).
     *  @return Direction vector.
     */
	public PAN_CtlPoint getDirection(PAN_CtlPoint thisDirection) {

		// Unlike getCenter, returns null when no direction is set, even if a container is
		// supplied.
		if (direction == null)
			return null;

        if (thisDirection == null)
            thisDirection = new PAN_CtlPoint(direction);
        else
            thisDirection.setPoint(direction);

		return thisDirection;
	}

    /**
     * Set the Direction point.
     */
    public void setDirection(PAN_CtlPoint thisDirection) {
        direction = (thisDirection == null) ? null : new PAN_CtlPoint(thisDirection);
    }

    /**
     * Get the radius.
     */
    public double getRadius() {
        return radius;
    }
    /**
     * Set the filter maximum radius.
     */
    public void setRadius(double thisRadius) {
        radius = thisRadius;
    }
    /**
     * Get the maximum number of ray hits.
     */
    public int getMaxHits() {
        return maxHits;
    }
    /**
     * Set the maximum number of ray hits to return.
     */
    public void setMaxHits(int thisMaxHits) {
        maxHits = thisMaxHits;
    }
	

    /**
     * Get the exact hit option.  Not supported; always returns false.
     */
    public boolean getExact() {
		Messages.debugMsg("Exact snapping still not supported");
        return false;
    }
    /**
     * Set the exact hit option.  Not supported; the value is ignored.
     */
    public void setExact(boolean exact) {
		Messages.debugMsg("Exact snapping still not supported");
    }
    /**
     * Get the topological filter used for the ray trace.
     */
    public int[] getTopologicalFilter() {
        // Returns a copy; null when the filter is null or empty.
        return copyInts(topologicalFilter);
    }
    /**
     * Set the topological filter used for the ray trace.
     */
    public void setTopologicalFilter(int[] thisTopologicalFilter) {
        topologicalFilter = copyInts(thisTopologicalFilter);
    }
    /**
     * Get the geometric filter used for the ray trace.
     */
    public int[] getGeometricFilter() {
        return copyInts(geometricFilter);
    }
    /**
     * Set the geometric filter used for the ray trace.
     */
    public void setGeometricFilter(int[] thisGeometricFilter) {
        geometricFilter = copyInts(thisGeometricFilter);
    }
    /**
     * Get the compute tangent flag.
     */
    public boolean getComputeTangent() {
        return computeTangent;
    }
    /**
     * Set the compute tangent flag.
     */
    public void setComputeTangent(boolean thisComputeTangent) {
        computeTangent = thisComputeTangent;
    }
    /**
     * Get the compute normal flag.
     */
    public boolean getComputeNormal() {
        return computeNormal;
    }
    /**
     * Set the compute normal flag.
     */
    public void setComputeNormal(boolean thisComputeNormal) {
        computeNormal = thisComputeNormal;
    }
    /**
     * Add a hit to the hit Hashtable.
     *
     * @param vueEntity key into the hits Hashtable, the VueEntity.
     * @param hit the hit point.
     * @param normal the normal at <code>hit</code>.
     * @param tangent the tangent at <code>hit</code>.
     */
    public synchronized void addHit(VueEntity vueEntity, PAN_CtlPoint hit,
                                    PAN_CtlPoint normal, PAN_CtlPoint tangent) {
        // A second hit for the same entity replaces the first; the snap point starts out equal to
        // the hit point.
        getHits().put(vueEntity, new HitPoints(hit, normal, tangent));
    }

    /**
     * Get the VueEntities hit by this ray from the hit hash table as an array of VueEntities.
     *
     * @return the VueEntities of this hit, or null if there are none.
     */
    public synchronized VueEntity[] getHitEntities() {
        // Returns null rather than an empty array when there are no hits.
        if (getHits() == null || getHits().size() == 0)
            return null;
        
        int i = 0;
        VueEntity vueEtitys[] = new VueEntity[getHits().size()];
        
        // The key order follows Hashtable enumeration, not the order in which hits were added.
        for (Enumeration ei = getHits().keys(); ei.hasMoreElements(); i++)
            vueEtitys[i] = (VueEntity)ei.nextElement();
        
        return vueEtitys;
    }

    /**
     * Set the hit point of a given VueEntity in the hit Hashtable.
     *
     * @param component key into the hits Hashtable, the VueEntity.
     * @param hitPoint the new hit point.
     * @return true if the VueEntity has a hit, false otherwise.
     */
    public boolean setHitPoint(VueEntity component, PAN_CtlPoint hitPoint) {

        // A false result means the entity has no recorded hit; an existing hit is updated, never
        // created here.
        if ((component == null) || (getHits() == null)) {
            return false;
        }

        HitPoints hitPoints = (HitPoints)(getHits().get(component));

        if (hitPoints == null)
            return false;

        hitPoints.setHitPoint(hitPoint);

        return true;
    } 

    /**
     * Get the hit point of a given VueEntity from the hit Hashtable.
     *
     * @param component key into the hits Hashtable, the VueEntity.
     * @param thisHitPoint container that will hold the result (may be null).
     */
    public PAN_CtlPoint getHitPoint(VueEntity component,
                                    PAN_CtlPoint thisHitPoint) {
        
        if ((component == null) || (getHits() == null)) {
            return null;
        }
        
        HitPoints hitPoints = (HitPoints)(getHits().get(component));
        
        return (hitPoints == null) ? null : hitPoints.getHitPoint(thisHitPoint);
    } 
    
    /**
     * Set the snap point of a given VueEntity in the hit Hashtable.
     *
     * @param component key into the hits Hashtable, the VueEntity.
     * @param snapPoint the new snap point.
     * @return true if the VueEntity has a hit, false otherwise.
     */
    public boolean setSnapPoint(VueEntity component, PAN_CtlPoint snapPoint) {
        
        if ((component == null) || (getHits() == null)) {
            return false;
        }
        
        HitPoints hitPoints = (HitPoints)(getHits().get(component));
        
        if (hitPoints == null)
            return false;
        
        hitPoints.setSnapPoint(snapPoint);
    
        return true;
    }

    /**
     * Get the snap point of a given VueEntity from the hit Hashtable.
     *
     * @param component key into the hits Hashtable, the VueEntity.
     * @param snapPoint container that will hold the result (may be null).
     */
    public PAN_CtlPoint getSnapPoint(VueEntity component,
                                     PAN_CtlPoint snapPoint) {
    
        if ((component == null) || (getHits() == null)) {
            return null;
        }
    
        HitPoints hitPoints = (HitPoints)(getHits().get(component));
    
        return (hitPoints == null) ? null : hitPoints.getSnapPoint(snapPoint);
    } 

    /**
     * Get the normal at the hit point for a given VueEntity from the hit Hashtable.
     *
     * @param component key into the hits Hashtable, the VueEntity.
     * @param normal container that will hold the result (may be null).
     */
    public PAN_CtlPoint getNormal(VueEntity component, PAN_CtlPoint normal) {

        if ((component == null) || (getHits() == null)) {
            return null;
        }

        HitPoints hitPoints = (HitPoints)(getHits().get(component));

        return (hitPoints == null) ? null : hitPoints.getNormal(normal);
    } 
    /**
     * Get the tangent at the hit point for a given VueEntity from the hit Hashtable.
     *
     * @param component key into the hits Hashtable, the VueEntity.
     * @param tangent container that will hold the result (may be null).
     */
    public PAN_CtlPoint getTangent(VueEntity component, PAN_CtlPoint tangent) {
        
        if ((component == null) || (getHits() == null)) {
            return null;
        }

        HitPoints hitPoints = (HitPoints)(getHits().get(component));

        return (hitPoints == null) ? null : hitPoints.getTangent(tangent);
    } 

    /**
     * Clear all hits contained in the hit Hashtable
     */
    public void clearHits() {
		getHits().clear();
    } 

	/** 
	 * Returns the snap option.
	 *
	 * @returns the snap option for the RayTraceOptionsImpl object
	 */
	public int getSnapOption() {

		return snapOption;
	}
	
	/** Specifies the snap option
	 * 
	 * @param newSnapOption the new snap option
	 */

	public void setSnapOption(int newSnapOption) {

		snapOption = newSnapOption;
	}

	public long getCreationTime() {

		return creationTime;
	}
				
    // copies an int array; null or empty input gives null
    private int[] copyInts(int original[]) {
        int length = (original == null) ? 0 : original.length;
        int copy[] = (length > 0) ? (new int[length]) : null;

        for (int i = 0; i < length; i++)
            copy[i] = original[i];

        return copy;
    }

    /**
     * Makes a shallow copy that shares the entity objects; an empty array becomes null.
     */
    private VueEntity[] copyEntities(VueEntity original[]) {
        int length = (original == null) ? 0 : original.length;
        VueEntity copy[] = (length > 0) ? (new VueEntity[length]) : null;
        
        for (int i = 0; i < length; i++)
            copy[i] = original[i];
        
        return copy;
    }
    
    private Hashtable getHits() {
        return hits;
    }

    /**
     * Holds copies of the points, so later changes to the caller's points do not reach this hit.
     */
    private class HitPoints {
        
        private PAN_CtlPoint hitPoint = null;
        private PAN_CtlPoint snapPoint = null;
        private PAN_CtlPoint normal = null;
        private PAN_CtlPoint tangent = null;

        HitPoints(PAN_CtlPoint hitPoint, PAN_CtlPoint normal,
                  PAN_CtlPoint tangent) {
            this(hitPoint, hitPoint, normal, tangent);
        }
        
        HitPoints(PAN_CtlPoint hitPoint, PAN_CtlPoint snapPoint, 
            PAN_CtlPoint normal, PAN_CtlPoint tangent) {
            
            this.hitPoint = (hitPoint == null) ? null : (new PAN_CtlPoint(hitPoint));
            this.snapPoint = (snapPoint == null) ? null : (new PAN_CtlPoint(snapPoint));
            this.normal = (normal == null) ? null : (new PAN_CtlPoint(normal));
            this.tangent = (tangent == null) ? null : (new PAN_CtlPoint(tangent));
        }

        PAN_CtlPoint getHitPoint(PAN_CtlPoint thisHitPoint) {

            if (hitPoint == null)
                thisHitPoint = null;
            else if (thisHitPoint == null)
                thisHitPoint = new PAN_CtlPoint(hitPoint);
            else      
                thisHitPoint.setPoint(hitPoint);
            
            return thisHitPoint;
        }

        /**
         * A null value clears the point; otherwise the existing point is updated in place when
         * there is one.
         */
        void setHitPoint(PAN_CtlPoint thisHitPoint) {
        
            if (thisHitPoint == null)
                hitPoint = null;
            else if (hitPoint == null)
                hitPoint = new PAN_CtlPoint(thisHitPoint);
            else      
                hitPoint.setPoint(thisHitPoint);
        }

        PAN_CtlPoint getSnapPoint(PAN_CtlPoint thisSnapPoint) {
            
            if (snapPoint == null) 
                thisSnapPoint = null;
            else if (thisSnapPoint == null)
                thisSnapPoint = new PAN_CtlPoint(snapPoint);
            else
                thisSnapPoint.setPoint(snapPoint);
            
            return thisSnapPoint;
        }
    
        void setSnapPoint(PAN_CtlPoint thisSnapPoint) {

            if (thisSnapPoint == null)
                snapPoint = null;
            else if (snapPoint == null)
                snapPoint = new PAN_CtlPoint(thisSnapPoint);
            else      
                snapPoint.setPoint(thisSnapPoint);
        }

        PAN_CtlPoint getNormal(PAN_CtlPoint thisNormal) {

            if (normal == null)
                thisNormal = null;
            else if (thisNormal == null)
                thisNormal = new PAN_CtlPoint(normal);
            else
                thisNormal.setPoint(normal);
            
            return thisNormal;
        }

        PAN_CtlPoint getTangent(PAN_CtlPoint thisTangent) {

            if (tangent == null)
                thisTangent = null;
            else if (thisTangent == null)
                thisTangent = new PAN_CtlPoint(tangent);
            else
                thisTangent.setPoint(tangent);
            
            return thisTangent;
        }
    }
}
