package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.geom3d.ToolSelector;
import com.melsanor.util.Messages;

import java.util.Vector;

/**
 * Tessellation helper class that implements the
 * {@link ToolSelector tessellation callback} and collects the resulting
 * vertex indices, contour counts, edge flags and points of an outline.
 */
class TessellationCollector implements ToolSelector {
    private static final PAN_CtlPoint NORMAL_Z = new PAN_CtlPoint(0.0, 0.0, 1.0);

    private Tesselator tesselator;
    private Vector vertexIndices;
    private Vector contourCounts;
    private Vector edgeFlags;
    private int vertexCount;
    private Vector points;
    private int pointOffset;

    /**
     * Creates a tessellation collector.
     * @param tess the tesselator
     * @param vertexOffset the offset added to the indices of new points
     */
    public TessellationCollector(final Tesselator tess, final int vertexOffset) {
        tesselator = null;
        vertexIndices = null;
        contourCounts = null;
        edgeFlags = null;
        vertexCount = 0;
        points = null;
        pointOffset = 0;

        tesselator = tess;
        pointOffset = vertexOffset;
    }

    /**
     * Tessellates the specified outline.
     * @param outline outline to tessellate
     * @return 0
     */
    int tessellate(final CharOutline outline) {
        // Each call registers this collector and replaces all collected vectors, so the getters
        // reflect only the last outline.
        tesselator.register(this);

        final PAN_CtlPoint[] outlinePoints = outline.getPoints();
        final int[] contourEnds = outline.getContourEnds();
        vertexIndices = new Vector();
        contourCounts = new Vector();
        edgeFlags = new Vector();
        points = new Vector();

        // Quadratic outlines use the even-odd fill rule.
        tesselator.setEvenOddFill(outline.isQuadraticFormat());

        tesselator.addNormal(NORMAL_Z);
        tesselator.beginPolygon();
        vertexCount = 0;

        int start = 0;

        for (int contour = 0; contour < contourEnds.length; contour++) {
            tesselator.beginContour();

            final int end = contourEnds[contour];

            // Cubic-format contours are fed in reverse, so their winding is opposite to the other
            // format.
            if (outline.isCubicFormat()) {
                for (int v = end; v >= start; v--) {
                    tesselator.addVertex(outlinePoints[v], v);
                }
            } else {
                for (int v = start; v <= end; v++) {
                    tesselator.addVertex(outlinePoints[v], v);
                }
            }

            // Contour ends are inclusive indices, so the next contour starts one past the end.
            start = end + 1;

            tesselator.endContour();
        }

        tesselator.endPolygon();

        // Reset the vertex count
        vertexCount = 0;
        return 0;
    }

    /**
     * Logs a tessellation error.
     * @param index error number
     * @param label error message
     */
    @Override
    public void setLabel(final int index, final String label) {
        Messages.debugMsg("Error during tessellation: " + label + " (#" + index + ")");
    }

    /**
     * Records an edge flag.
     * @param index edge flag value
     */
    @Override
    public void setIndex(final int index) {
        edgeFlags.add(new Integer(index));
    }

    /**
     * Records a vertex index and counts it.
     * @param count vertex index
     */
    @Override
    public void setCount(final int count) {
        // vertexCount is not reset between contours, so the counts recorded by reset are running
        // totals for the polygon.
        vertexCount++;
        vertexIndices.add(new Integer(count));
    }

    /**
     * Adds a new point and returns its index.
     * @param point point to add
     * @return index of the added point, including the point offset
     */
    @Override
    public int indexOf(final PAN_CtlPoint point) {
        // New points are numbered after pointOffset existing vertices. For example, an offset of
        // 10 gives the first added point index 10.
        int index = points.size() + pointOffset;
        points.add(point);
        return index;
    }

    /**
     * Records the current vertex count.
     */
    @Override
    public void reset() {
        contourCounts.add(new Integer(vertexCount));
    }

    /**
     * Returns the collected vertex indices.
     * @return collected vertex indices
     */
    public int[] getVertexIndices() {
        final int[] indices = new int[vertexIndices.size()];

        for (int i = 0; i < vertexIndices.size(); i++) {
            indices[i] = ((Integer) vertexIndices.get(i)).intValue();
        }

        return indices;
    }

    /**
     * Returns the recorded vertex counts.
     * @return recorded vertex counts
     */
    public int[] getContourCounts() {
        int[] contours = new int[contourCounts.size()];

        for (int i = 0; i < contourCounts.size(); i++) {
            contours[i] = ((Integer) contourCounts.get(i)).intValue();
        }

        return contours;
    }

    /**
     * Returns edge flags.
     * @return the edgeFlags edge flags
     */
    public int[] getEdgeFlags() {
        int[] flags = new int[edgeFlags.size()];

        for (int i = 0; i < edgeFlags.size(); i++) {
            flags[i] = ((Integer) edgeFlags.get(i)).intValue();
        }

        return flags;
    }

    /**
     * Returns points added to the collection.
     * @return the points
     */
    public PAN_CtlPoint[] getPoints() {
        PAN_CtlPoint[] result = new PAN_CtlPoint[points.size()];

        for (int i = 0; i < points.size(); i++) {
            result[i] = (PAN_CtlPoint) points.get(i);
        }

        return result;
    }
}
