package com.melsanor.util;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;

/**
 * PlaneClipper interface abstracts the functions we need from a plane in order to clip against it.
 */
public interface PlaneClipper
{
   /**
    * Gets the plane that this clipper is based upon.
    * 
    * @return the underlying plane of the clipper.
    */
    PAN_CtlPlane getPlane();
   
   /**
    * Is the given point located in "front" of the plane, where front is that direction in which the plane normal points.
    * 
    * @param point the point to be evaluated.
    * @return true if a point is in "front" of the plane, false otherwise.
    */
   boolean isInFront(PAN_CtlPoint point);

   /**
    * Is the given point located in "back" of the plane, where back is that direction in which the plane normal doesn't point.
    * @param point the point to be evaluated.
    * @return true if a point is in "back" of the plane, false otherwise.
    */
   boolean isBehind(PAN_CtlPoint point);

   /**
    * Is the given point located on the given plane?
    * @param point the point to be evaluated.
    * @return true if a point is on the plane, false otherwise.
    */
   boolean isOnPlane(PAN_CtlPoint point);
}
