/*
 * Adds face queries to an entity's bounding info: the curve kind, center and direction all come
 * from the curve object that the parent entity's geometry returns, looked up by the owner's ID.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.jvue3d.VueFaceInfo;
import com.melsanor.util.Messages;

class EntityFaceInfo extends EntityBoundingInfo implements VueFaceInfo
	{

	EntityFaceInfo(VueEntityNode owner)
		{
		super(owner);
		}

	@Override
	public int getShape()
		{
		// When the topology lookup fails, the shape is 0 instead of an exception, and the second
		// lookup is skipped.
		return (getTopology() == null) ? 0 : getTopology().getCurveKind(getOwner().getID());
		}

	
	@Override
	public PAN_CtlPoint getCenter(PAN_CtlPoint target)
		{
		return (getTopology() == null) ? null : getTopology().getCurvePointH(getOwner().getID(), target);
		}

	
	@Override
	public PAN_CtlPoint getDirection(PAN_CtlPoint target)
		{
		return (getTopology() == null) ? null : getTopology().getCurvePointI(getOwner().getID(), target);
		}

	
	/**
	 * Returns the topology of the parent entity's geometry, or null if it can't be obtained.
	 */
	private GeomCurve getTopology()
		{
		try{
			// A missing parent, a parent that is not a VueEntityNode or a missing geometry all end
			// in the catch.
			return ((VueEntityNode) getOwner().getParent()).getGeometry().getStyle();
			}
		catch(Exception ex)
			{
			Messages.error("Failed to get entity topology");
			return null;
			}
		}
	}
