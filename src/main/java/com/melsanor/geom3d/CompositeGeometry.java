package com.melsanor.geom3d;

/**
 * Collection of faces.
 *
 */
public interface CompositeGeometry extends GeomSurface {

    /**
     * Answer the faces that make up this collection.
     */
    public GeomSurface[] getChildren();

}
