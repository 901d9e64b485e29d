package com.melsanor.smaction.search;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;

/**
 * A filter for checking if entities match a bounding box range.
 * 
 */
public class BoundingBoxFilter2 implements SearchFilter {
	/**
	 * With no other range given, each size must lie between 0 and 1.
	 */
	protected PAN_CtlPoint min = new PAN_CtlPoint(0.0, 0.0, 0.0);
	protected PAN_CtlPoint max = new PAN_CtlPoint(1.0, 1.0, 1.0);
	boolean requireAllAxes = true;
	
	/**
	 * Construct a BoundingBoxFilter2 from a specific range.
	 *
	 * @param pRequireAllAxes true if all axes must be within range, false if any one suffices
	 */
	public BoundingBoxFilter2(double minX, double minY,double minZ,
			double maxX, double maxY, double maxZ, boolean pRequireAllAxes) {
	    min.x = minX;
	    min.y = minY;
	    min.z = minZ;
	    max.x = maxX;
	    max.y = maxY;
	    max.z = maxZ;
	    requireAllAxes = pRequireAllAxes;
	}
	
	/**
	 * Construct a BoundingBoxFilter2 from a specific range.
	 *
	 * @param pMin The minimum values per axis.
	 * @param pMax The maximum values per axis.
	 * @param pRequireAllAxes true if all axes must be within range, false if any one suffices
	 */
	public BoundingBoxFilter2(PAN_CtlPoint pMin, PAN_CtlPoint pMax,boolean pRequireAllAxes) {
	    // The points are kept as given, not copied.
	    min = pMin;
	    max = pMax;
	    requireAllAxes = pRequireAllAxes;
	}

	/**
	 * Determines if the entity matches the min and max values for bounding box range.
	 * If the dimensions of the bounding box are not contained within the range
	 * (all of them, or any one if not all axes are required), the entity fails the filter.
	 * 
	 * @param pEntity Entity to test
	 * @return true if the dimensions of the entity are within the range, false
	 * otherwise
	 */
	@Override
	public boolean ok(VueEntity pEntity) {
		// An entity with no bounds or an invalid range never passes, in either axis mode.
		PAN_CtlRange entityRange = Vue3DUtil.getBoundingBox(new VueEntity[] {pEntity});
		if (entityRange == null || !entityRange.isValidRange()) {
		    return false;
		}
		if (requireAllAxes) {
		    // Sizes are compared, not positions: width against x, height against y, depth against
		    // z.
		    return BoundingBoxFilter2.isWithinRange(min.x, entityRange.getWidth(), max.x)
				&& BoundingBoxFilter2.isWithinRange(min.y, entityRange.getHeight(), max.y)
				&& BoundingBoxFilter2.isWithinRange(min.z, entityRange.getDepth(), max.z);
		} else {
		    // In this mode one axis within range is enough, for example width 0.5 with limits 0 to
		    // 1 passes even when height and depth are far out.
		    return BoundingBoxFilter2.isWithinRange(min.x, entityRange.getWidth(), max.x)
				|| BoundingBoxFilter2.isWithinRange(min.y, entityRange.getHeight(), max.y)
				|| BoundingBoxFilter2.isWithinRange(min.z, entityRange.getDepth(), max.z);
		}		
	}
	
	/**
	 * Determines if the value is between the minimum and maximum values.
	 * 
	 * @param min Minimum value
	 * @param pVal Value to test
	 * @param max Maximum value
	 * @return true if the value is between the minimum and maximum values, false otherwise
	 */
	public static boolean isWithinRange (double min, double pVal, double max) {
	    if ((min <= pVal) && (pVal <= max)) {
	    	return true;
	    }
	    // Values within 1e-12 of either limit count as inside, so rounding just outside a limit
	    // still passes.
	    if (Math.abs(min - pVal) <= 1e-12) {
	    	return true;
	    }
	    if (Math.abs(max - pVal) <= 1e-12) {
	    	return true;
	    }
	    // With min above max only the two tolerance checks can pass.
	    return false;
	}	

}
