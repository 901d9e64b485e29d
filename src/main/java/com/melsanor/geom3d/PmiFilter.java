/*
 * Predicate that accepts or rejects a single GeometryPrimitive.
 */
package com.melsanor.geom3d;

import com.melsanor.geom3d.pmi.GeometryPrimitive;

public interface PmiFilter {

    public boolean accepts(GeometryPrimitive primitive);

}
