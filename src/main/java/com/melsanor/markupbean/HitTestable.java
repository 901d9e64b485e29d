package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/*
 * interface HitTestable
 * Provides a refined hit test on a point.
 */
public interface HitTestable
    {

    /**
     * Returns <code>true</code> if the given point hits this object.
     * @param pnt1 The point to test
     * @return The determination of the hit result
     */
    boolean containsPoint(PAN_CtlPoint pnt1);

    }
