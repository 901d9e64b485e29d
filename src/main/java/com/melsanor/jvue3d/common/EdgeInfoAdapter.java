/*
 * Answers geometric questions about an edge entity by reading data held on its parent entity. For
 * parent types 5 and 6, start and end points come straight from the parent's GeomShape. For other
 * parents they come from the first and last ids among the curve segments that the parent's style
 * curve lists for this edge. Middle point, shape count and arc info use the parent's style curve
 * and markup evaluator, and the two private helpers return null when the parent or its geometry is
 * missing.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.IntIterator;

class EdgeInfoAdapter extends EntityBoundingInfo implements VueEdgeInfo {
  EdgeInfoAdapter(VueEntityNode owner) {
    super(owner);
  }

  public int getShape() {
    GeomCurve topology = getTopology();
    // With no parent curve the shape count is 0 rather than an error.
    return (topology == null) ? 0 : topology.getCurveParamCount(getOwner().getID());
  }

  public PAN_CtlPoint getStartPoint(PAN_CtlPoint result) {
    PAN_CtlPoint sp = null;
    
    // Parent types 5 and 6 hold their points directly in the shape geometry
    if (getOwner().getParent().getType() == 5 ||
    	getOwner().getParent().getType() == 6)
    {
  		GeomShape topology = (GeomShape) getOwner().getParent().getGeometry();
  		// Locks the shape so that other code synchronizing on the same object cannot run while the
  		// point is read.
  		synchronized(topology) {
  			sp = topology.getPointAt(getOwner().getID(), result);
  		}

    }
    else {  
	    IntIterator si = getTopology().getCurveSegments(8,
	                                                    getOwner().getID());
	    if (si != null && si.hasNext()) {
	      // Only the first segment id is used; a null or empty iterator leaves the result null.
	      int ep = si.next();
	      sp = getTopology().getPoint(ep, result);
	    }
    }
    
    return sp;
  }

  public PAN_CtlPoint getEndPoint(PAN_CtlPoint result) {
    PAN_CtlPoint ep = null;
    IntIterator si;  
    
    if (getOwner().getParent().getType() == 5 ||
    	getOwner().getParent().getType() == 6)
    {
  		GeomShape topology = (GeomShape) getOwner().getParent().getGeometry();
  		synchronized(topology) {
  			ep = topology.getPointCopyAt(getOwner().getID(), result);
  		}
	}
    else {  
    	  int epId = 0;
    	  si = getTopology().getCurveSegments(8,
    			  getOwner().getID());
	    
    	  // Walks the whole iterator and keeps the last id, since the iterator gives no direct
    	  // access to its final element.
    	  while (si != null && si.hasNext()) {
    		  epId = si.next();
    	  }
	    
    	  // An id of 0 is treated as no end point, so an empty segment list yields null.
    	  ep = (epId == 0) ? null : getTopology().getPoint(epId, result);
    }
    
    return ep;
  }

  public PAN_CtlPoint getMiddlePoint(PAN_CtlPoint result) {
    PAN_CtlPoint mp = null;
    Evaluator ec = getCurveData();
    if (ec!=null && !ec.isValid())
      mp = ec.getPointAt(getOwner().getID(), result);

    // Falls back to the parent's style curve whenever the evaluator was skipped or returned null.
    if (mp == null) {
      GeomCurve topology = getTopology();
      mp = (topology == null) ? null :
        getTopology().getCurvePointD(getOwner().getID(), result);
    }
    return mp;
  }

  public VueArcInfo getArcInfo() {
    GeomCurve topology = getTopology();
    return (topology == null) ? null :
        getTopology().getArcInfo(getOwner().getID());
  }
  
  /**
   * Returns the style curve of the parent's geometry, or null when there is no parent or no
   * geometry.
   */
  private GeomCurve getTopology() {
    GeomCurve result = null;

    VueEntity p = getOwner().getParent();
    if (p != null) {
      GeometryEntity sgeom = p.getGeometry();
      if (sgeom != null)
        result = sgeom.getStyle();
    }
    return result;
  }
  
  private Evaluator getCurveData() {
    Evaluator result = null;

    VueEntity p = getOwner().getParent();
    if (p != null) {
      GeometryEntity sgeom = p.getGeometry();
      if (sgeom != null)
        result = sgeom.getMarkup();
    }
    return result;
  }
  

}
