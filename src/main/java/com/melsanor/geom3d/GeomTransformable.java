package com.melsanor.geom3d;

import com.melsanor.core.HMatrix;

/**
 * <p>Title: PAN interface GeomTransformable</p>
 */
public interface GeomTransformable extends GeomSurface {
    /**
     * Takes a matrix and returns a matrix.
     */
    HMatrix transform2(HMatrix matrix);
}
