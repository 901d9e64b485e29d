package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Generic polygon surface (i.e. mesh).
 *
 */
public interface MeshGeometry extends GeomSurface {

    /**
     * Answer number of vertices that compose this surface.
     */
    public int getVertexCount();

    /**
     * Answer all indices which specify this polygon.
     */
    public int[] getPolygonIndices(int polygonIndex);

    /**
     * Answer size of polygon.
     */
    public int getPolygonSize(int polygonIndex);

    /**
     * @return Answer the polygon type.
     */
    public int getPolygonType(int polygonIndex);

    /**
     * Answer number of integers required to store all polygon definitions.
     */
    public int getIndexCount();

    /**
     * Copy the vertex into a PAN_CtlPoint
     *
     * @param index The index of the vertex picked
     * @param res If not null, the value is copied into res.
     * @return The vertex.
     */
    public PAN_CtlPoint getVertex(int index, PAN_CtlPoint res);

}
