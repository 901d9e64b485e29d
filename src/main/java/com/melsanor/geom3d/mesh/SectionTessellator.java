package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.geom3d.ToolSelector;
import com.melsanor.util.Messages;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SectionTessellator implements a ToolSelector interface for
 * the Tesselator class.
 *
 */
class SectionTessellator
    implements ToolSelector
{

    private TriangleMesh mesh = null;
    private Tesselator tessellator = null;
    /**
     * This maps an encoded ID to the number of polygons its tessellate call created.
     */
    private HashMap contourSizes = new HashMap();
    private ArrayList vertexIds = null;
    /**
     * These are points created by the tessellator, kept until reset appends them to the mesh.
     */
    private ArrayList combinedPoints = new ArrayList();
    private PAN_CtlPoint normal = null;
    private int polygonType;

    //*** FOR DEBUGGING - START
    private static boolean debugEnabled = false;
    private PrintWriter debugWriter = null;
    //*** FOR DEBUGGING - END

    /**
     * Constructor
     *
     * @param mesh TriangleMesh
     * @param tessellator Tesselator
     */
    public SectionTessellator(TriangleMesh mesh, Tesselator tessellator) {
        this.mesh = mesh;
        this.tessellator = tessellator;

        //*** FOR DEBUGGING - START
        if (debugEnabled) {
            try {
                debugWriter = new PrintWriter(new FileOutputStream("C:\\tmp\\section.out"));
            } catch (IOException ex) {
            }
        }
        //*** FOR DEBUGGING - END
    }

    //*************************************************************************************************

    public void close() {
        //*** FOR DEBUGGING - START
        if (debugWriter != null) {
            debugWriter.close();
        }
        //*** FOR DEBUGGING - END
    }

    //**************************************************************************************************

    /**
     * This method creates a mesh of the section given at the two dimensional
     * boundary. The boundary could be multiple contours.
     * <p>
     * Face IDs are attached to the new polygons afterwards with attachFace.
     *
     * @param loops The loops with each loop containing an array of indexes to their associated points.
     * @param normal The normal of the section plane.
     * @return the ID of the new polygons, or 0 if none were created.
     */
    int tessellate(int[][] loops, PAN_CtlPoint normal) {
        // Registering routes the callbacks setIndex, setCount, indexOf and reset to this object
        // while endPolygon runs below.
        tessellator.register(this);

        // Use the given normal for the plane of the boundary
        this.normal = normal;
        // The normal is also assigned to every new polygon and used by isReversedAt to check
        // winding.
        tessellator.addNormal(normal);

        // vertexIds must exist before endPolygon fires setCount.
        vertexIds = new ArrayList();

        // This is the polygon count before tessellation; new polygons are appended after it.
        int initialCount = mesh.getCountA();

        // add vertices
        PAN_CtlPoint pt = new PAN_CtlPoint();
        tessellator.beginPolygon();

        //*** FOR DEBUGGING - START
        if (debugWriter != null) {
            debugWriter.println("Section Poly-Polygon: " + loops.length + " loops  ---------------------------------------");
        }
        //*** FOR DEBUGGING - END

        for (int i = 0; i < loops.length; ++i) {
            //*** FOR DEBUGGING - START
            if (debugWriter != null) {
                debugWriter.println("Loop " + i + ": " + loops[i].length + " points { ");
            }
            //*** FOR DEBUGGING - END

            tessellator.beginContour();
            for (int k = 0; k < loops[i].length; ++k) {
                pt = mesh.getPoint(loops[i][k], pt);
                // Vertex IDs are passed exactly as given in loops, the same IDs mesh.getPoint
                // takes; reset subtracts 1 before calling addPolygon.
                tessellator.addVertex(pt, loops[i][k]);

                //*** FOR DEBUGGING - START
                if (debugWriter != null) {
                    debugWriter.printf("  pt[%d] = ID(%d), V(%10.6f, %10.6f, %10.6f)\n", k, loops[i][k], pt.getX(), pt.getY(), pt.getZ());
                }
                //*** FOR DEBUGGING - END
            }

            //*** FOR DEBUGGING - START
            if (debugWriter != null) {
                debugWriter.println("}");
            }
            //*** FOR DEBUGGING - END

            tessellator.endContour();
        }

        //*** FOR DEBUGGING - START
        if (debugWriter != null) {
            debugWriter.println("*** GLU Output ***");
        }
        //*** FOR DEBUGGING - END

        // Creates polygons stored by this class
        tessellator.endPolygon();

        //*** FOR DEBUGGING - START
        if (debugWriter != null) {
            debugWriter.println();
        }
        //*** FOR DEBUGGING - END

        int unusedCount = mesh.getCountA() - initialCount;
        // This is the 1-based number of the first new polygon, e.g. 40 polygons before and 6 added
        // gives 41 with a size of 6.
        int encodedId = initialCount + 1;

        // A return of 0 means no polygons were created and nothing is recorded.
        if (unusedCount == 0) {
            return 0;
        }

        // The entry stays after attachFace, so the same ID can be attached again and overwrites
        // the face IDs.
        contourSizes.put(new Integer(encodedId), new Integer(unusedCount));
        vertexIds = null;

        return encodedId;
    }

    //**************************************************************************************************

    boolean attachFace(int encodedId, int faceId) {
        MeshTopology topology = mesh.getTopology();

        if (topology == null) {
            Messages.debugMsg("AttachFace called on a mesh without topology.");
            return false;
        }

        // Reserve new topology space for the new polygons
        if (!topology.setFaceIdArray(mesh.getCountA(), mesh.getLevel())) {
            Messages.debugMsg("AttachFace: could not allocate space for topology.");
            return false;
        }

        Integer contourSize = (Integer) contourSizes.get(new Integer(encodedId));
        if (contourSize != null) {
            // Back to 0-based, so encodedId 41 with size 6 assigns faceId to polygons 40 through
            // 45; the do-while is safe because only nonzero counts are stored.
            int offset = --encodedId;
            int count = contourSize.intValue();
            do {
                topology.setFaceId(offset++, faceId);
            }
            while (--count > 0);
            return true;
        }

        Messages.debugMsg("Invalid ID given to attachFace.");
        return false;
    }

    //**************************************************************************************************
    // This section provides the implementatin of the ToolSelector interface
    //**************************************************************************************************

    /**
     * This method reports an error raised during tessellation.
     */
    @Override
    public void setLabel(int index, String label) {
        // Errors are only logged here; nothing is undone.
        Messages.debugMsg("Error during tessellation: " + label + " (#" + index + ")");
        //*** FOR DEBUGGING - START
        if (debugWriter != null) {
            debugWriter.println("######################## GLU ERROR: " + label + " (#" + index + ")");
        }
        //*** FOR DEBUGGING - END
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * This method sets the type of the current polygon.
     *
     * @param mode int
     */
    @Override
    public void setIndex(int mode) {
        // The type chooses how reset groups the collected vertices into triangles.
        polygonType = mode;

        //*** FOR DEBUGGING - START
        if (debugWriter != null) {
            debugWriter.println("-- Outputting type " + mode);
        }
        //*** FOR DEBUGGING - END
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * This method stores the index of each vertex of the current primitive.
     *
     * @param index int
     */
    @Override
    public void setCount(int index) {
        // This is only valid inside tessellate, where vertexIds is allocated.
        vertexIds.add(new Integer(index));

        //*** FOR DEBUGGING - START
        if (debugWriter != null) {
            debugWriter.println("Vertex (ID = " + index + ")");
        }
        //*** FOR DEBUGGING - END
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * This method will save a point that glu splits from the original
     * polygons.
     *
     * @param pt PAN_CtlPoint
     * @return int
     */
    @Override
    public int indexOf(PAN_CtlPoint pt) {
        // Combined points get 1-based IDs after the existing vertices; with capacity 100 the first
        // gets 101 and reset stores it at vertex index 100.
        int offset = mesh.getCapacity() + 1;
        int index = offset + combinedPoints.size();
        combinedPoints.add(new PAN_CtlPoint(pt));

        //*** FOR DEBUGGING - START
        if (debugWriter != null) {
            debugWriter.printf("Point to combine (ID = %d): (%10.6f, %10.6f, %10.6f)\n", index, pt.x, pt.y, pt.z);
        }
        //*** FOR DEBUGGING - END

        return index;
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * This methods creates the polygons from the vertices saved in
     * setCount method.
     * <p/>
     * The method is called when the tessellator is finished generating
     * triangles based on the current Index Type.
     */
    @Override
    public void reset() {

        //*** FOR DEBUGGING - START
        if (debugWriter != null) {
            debugWriter.print(vertexIds.size() + " vertices: " + vertexIds.get(0));
            for (int i = 1; i < vertexIds.size(); ++i) {
                debugWriter.print(", " + vertexIds.get(i));
            }

            debugWriter.println();
        }
        //*** FOR DEBUGGING - END

        // Expand mesh space and add combined points
        int k = 0;
        int j = 0;
        int combinedPointCount = combinedPoints.size();
        // This must run before polygons are added, since triangles may refer to combined point
        // IDs.
        if (combinedPointCount > 0) {
            int origVertexCount = mesh.getCapacity();
            float[] coords = mesh.getCoords();

            // With capacity 100 and 2 combined points the array holds 306 floats and the new
            // points start at offsets 300 and 303; coords must not exceed 3 floats per existing
            // vertex.
            float[] tmp = new float[origVertexCount * 3 + combinedPointCount * 3];
            System.arraycopy(coords, 0, tmp, 0, coords.length);

            for (int i = 0; i < combinedPointCount; ++i) {
                PAN_CtlPoint vert = (PAN_CtlPoint) combinedPoints.get(i);
                k = (origVertexCount + i) * 3;
                tmp[k] = (float) vert.x;
                tmp[k + 1] = (float) vert.y;
                tmp[k + 2] = (float) vert.z;
            }

            mesh.setCoords(tmp);
            // Capacity grows by exactly the number of points cleared, so later IDs handed out by
            // indexOf stay in step with the coordinates.
            mesh.setCapacity(origVertexCount + combinedPointCount);
            combinedPoints.clear();
        }

        // Reserve normal space for the vertices
        int vertexCount = mesh.getMaxVertexIndex() + 1;
        // Normal space is reserved for every vertex index before polygons refer to them.
        mesh.setMaxNormals(vertexCount);
        mesh.ensureNormalCapacity(vertexCount);

        PAN_CtlPoint tmpPt = new PAN_CtlPoint(0.0, 0.0, 0.0);
        switch (polygonType) {
            case 1:
            {
                // Each consecutive triple forms one triangle; one or two leftover vertices are
                // ignored.
                int tcount = vertexIds.size() / 3;

                // Reserve poly space for the new polygons
                int maxPolygonCount = mesh.getCountA() + tcount;
                mesh.setMaxPolygonCount(maxPolygonCount);
                mesh.ensurePolygonCapacity(maxPolygonCount);

                int[] ids = new int[3];
                int[] polyNormals = new int[3];

                // One normal is added per reset call and shared by all corners; addNormal returns
                // a 1-based index.
                polyNormals[0] = mesh.addNormal(normal) - 1;

                polyNormals[1] = polyNormals[0];
                polyNormals[2] = polyNormals[0];

                PAN_CtlPoint[] pts = new PAN_CtlPoint[3];
                for (int i = 0, index = 0; i < tcount; ++i) {
                    j = 3 * i;
                    // Subtracting 1 converts tessellator IDs to the 0-based indexes addPolygon
                    // expects.
                    ids[0] = ((Integer) vertexIds.get(j)).intValue() - 1;
                    ids[1] = ((Integer) vertexIds.get(j + 1)).intValue() - 1;
                    ids[2] = ((Integer) vertexIds.get(j + 2)).intValue() - 1;

                    boolean swap = false;
                    if (swap) {
                        k = ids[0];
                        ids[0] = ids[1];
                        ids[1] = k;
                    }

                    index = mesh.addPolygon(ids);
                    // addPolygon returns a 1-based polygon index.
                    mesh.setPolygonNormals(index - 1, polyNormals);
                } // for i
                break;
            }

            case 2:
            {
                // The first vertex is a fixed pivot and each later vertex forms a triangle with it
                // and the previous one, so n vertices give n-2 triangles.
                int tcount = vertexIds.size() - 2;
                if (tcount <= 0) {
                    break;
                }

                // Reserve poly space for the new polygons
                int maxPolygonCount = mesh.getCountA() + tcount;
                mesh.setMaxPolygonCount(maxPolygonCount);
                mesh.ensurePolygonCapacity(maxPolygonCount);

                int[] ids = new int[3];
                int[] polyNormals = new int[3];

                polyNormals[0] = mesh.addNormal(normal) - 1;

                polyNormals[1] = polyNormals[0];
                polyNormals[2] = polyNormals[0];

                ids[0] = ((Integer) vertexIds.get(0)).intValue() - 1;
                ids[1] = ((Integer) vertexIds.get(1)).intValue() - 1;
                // A raw ID of 0 becomes -1 and stops the loop; polygon space reserved for tcount
                // may then stay partly unused.
                if (ids[0] < 0 || ids[1] < 0) {
                    break;
                }

                PAN_CtlPoint[] pts = new PAN_CtlPoint[3];
                boolean swap = false;

                int index = 0;
                for (int i = 0; i < tcount; ++i) {
                    ids[2] = ((Integer) vertexIds.get(i + 2)).intValue() - 1;
                    if (ids[2] < 0) {
                        break;
                    }

                    if (swap) {
                        k = ids[0];
                        ids[0] = ids[1];
                        ids[1] = k;
                    }
                    index = mesh.addPolygon(ids);
                    mesh.setPolygonNormals(index - 1, polyNormals);
                    if (swap) {
                        k = ids[0];
                        ids[0] = ids[1];
                        ids[1] = k;
                    }
                    ids[1] = ids[2];
                }
                break;
            }
            case 3:
            {
                // A window of three vertices slides by one per triangle, so n vertices give n-2
                // triangles.
                int tcount = vertexIds.size() - 2;
                if (tcount <= 0) {
                    break;
                }

                // Reserve poly space for the new polygons
                int maxPolygonCount = mesh.getCountA() + tcount;
                mesh.setMaxPolygonCount(maxPolygonCount);
                mesh.ensurePolygonCapacity(maxPolygonCount);

                int[] ids = new int[3];
                int[] polyNormals = new int[3];
                polyNormals[0] = mesh.addNormal(normal) - 1;
                polyNormals[1] = polyNormals[0];
                polyNormals[2] = polyNormals[0];

                ids[0] = ((Integer) vertexIds.get(0)).intValue() - 1;
                ids[1] = ((Integer) vertexIds.get(1)).intValue() - 1;
                PAN_CtlPoint[] pts = new PAN_CtlPoint[3];
                for (int i = 0; i < tcount; ++i) {
                    ids[2] = ((Integer) vertexIds.get(i + 2)).intValue() - 1;
                    // Each triangle is checked against the section normal, and a reversed one has
                    // its first two corners swapped.
                    boolean swap = isReversedAt(i, pts);

                    if (swap) {
                        k = ids[0];
                        ids[0] = ids[1];
                        ids[1] = k;
                    }
                    int index = mesh.addPolygon(ids);
                    mesh.setPolygonNormals(index - 1, polyNormals);
                    // The swap is undone so the shift below keeps the strip order.
                    if (swap) {
                        k = ids[0];
                        ids[0] = ids[1];
                        ids[1] = k;
                    }
                    ids[0] = ids[1];
                    ids[1] = ids[2];
                }
                break;
            }
            default:
                Messages.debugMsg("Unsupported poly-polygon tessellation mode.");
        }

        // The list is cleared so the next primitive starts empty.
        vertexIds.clear();
    }

    //**************************************************************************************************

    /**
     * This method checks the orientation of the three pts with
     * respect to the normal that is set for the section.
     */
    private boolean isReversedAt(int offset, PAN_CtlPoint[] pts) {
        if (pts == null || pts.length < 3) {
            pts = new PAN_CtlPoint[3];
        }

        // The edge vectors run from vertex offset to offset+1 and offset+2 using raw IDs; pts[2]
        // is only scratch, and a negative dot product means the winding faces against the section
        // normal.
        pts[0] = mesh.getPoint(((Integer) vertexIds.get(offset + 1)).intValue(), pts[0]);
        pts[0].offset(mesh.getPoint(((Integer) vertexIds.get(offset)).intValue(), pts[1]));
        pts[1] = mesh.getPoint(((Integer) vertexIds.get(offset + 2)).intValue(), pts[1]);
        pts[1].offset(mesh.getPoint(((Integer) vertexIds.get(offset)).intValue(), pts[2]));

        // Check the dot product of the triangle's surface normal
        // with the section's normal.
        return (pts[0].cross(pts[1])).dot(normal) < 0;
    }

    //**************************************************************************************************

    /**
     * This method checks the orientation of the points in ids
     * with respect to the section normal.
     */
    private boolean isReversed(int[] ids, PAN_CtlPoint[] pts) {
        if (pts == null || pts.length < 3) {
            pts = new PAN_CtlPoint[3];
        }

        pts[0] = mesh.getPoint(ids[1], pts[0]);
        pts[0].offset(mesh.getPoint(ids[0], pts[1]));
        pts[1] = mesh.getPoint(ids[2], pts[1]);
        pts[1].offset(mesh.getPoint(ids[0], pts[2]));

        // Check the dot product of the triangle's surface normal
        // with the section's normal.
        return (pts[0].cross(pts[1])).dot(normal) < 0;
    }
}
