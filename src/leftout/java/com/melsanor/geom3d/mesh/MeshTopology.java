/*
 * Answers topology and geometry queries for a mesh by indexing into its MeshModel. Edges are
 * numbered from 1 across all faces in face order, each face contributing getFaceEdgeCount edges,
 * and getVertexIndices maps such a number back to a face and local edge to fetch that edge's
 * vertex list. Edge kind, entity kind, lengths and areas combine codes stored in the model's
 * MeshProperties, once it is no longer pending, with fallbacks computed from vertex positions.
 * ArcEdgeInfo fits a circular arc to an edge's vertices, and intersectRay rewrites ray hits from
 * one entity type to another.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.Pan2DArc;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.RayHit;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.GeomEnumerator;
import com.melsanor.util.Messages;
import com.melsanor.util.PointMath;
import com.melsanor.util.Util;

import java.util.NoSuchElementException;

// Referenced classes of package com.melsanor.geom3d.mesh:
//            MeshEntity, MeshModel, MeshProperties

public class MeshTopology
    implements MeshEntity, MeshGeometry
{
    /**
     * A circular arc through one edge's vertices, computed once in the constructor. The center
     * comes from circleCenter over all vertices, the major axis points to the first vertex and the
     * minor axis to the last, and the sweep is the angle between those two axes. The getters
     * return the stored points without using their argument.
     */
    public class ArcEdgeInfo
        implements VueArcInfo
    {

        int index;
        PAN_CtlPoint center;
        PAN_CtlPoint majorAxis;
        PAN_CtlPoint minorAxis;
        PAN_CtlPoint normal;
        /**
         * Sweep in radians: acos gives a value in [0, π], and anything below 0.0001 is replaced by
         * 2π.
         */
        double endAngle;
        /**
         * Distance from the center to the first vertex.
         */
        double radius;
        double ratio;

        /**
         * Builds an open 2D arc from the radius, ratio, axes and center, and lets
         * PointMath.arcPoint fill the caller's point, or a new one when null.
         */
        public PAN_CtlPoint toPoints(PAN_CtlPoint panctlpoint)
        {
            Pan2DArc pan2darc = new Pan2DArc();
            pan2darc.setRadius(radius);
            pan2darc.setRatio(ratio);
            pan2darc.setMinorAxis(minorAxis);
            pan2darc.setMajorAxis(majorAxis);
            pan2darc.setClosed(false);
            pan2darc.setCenter(center);
            if(panctlpoint == null)
                panctlpoint = new PAN_CtlPoint();
            return PointMath.arcPoint(pan2darc, panctlpoint, null);
        }

        @Override
        public PAN_CtlPoint getCenter(PAN_CtlPoint panctlpoint)
        {
            return center;
        }

        @Override
        public PAN_CtlPoint getMajorAxis(PAN_CtlPoint panctlpoint)
        {
            return majorAxis;
        }

        @Override
        public PAN_CtlPoint getMinorAxis(PAN_CtlPoint panctlpoint)
        {
            return minorAxis;
        }

        @Override
        public PAN_CtlPoint getNormal(PAN_CtlPoint panctlpoint)
        {
            return normal;
        }

        @Override
        public double getRatio()
        {
            return 1D;
        }

        @Override
        public double getStartAngle()
        {
            return 0D;
        }

        @Override
        public double getEndAngle()
        {
            return endAngle;
        }

        public ArcEdgeInfo(int i)
        {
            center = null;
            majorAxis = null;
            minorAxis = null;
            normal = null;
            endAngle = 0.0D;
            radius = 0.0D;
            ratio = 1.0D;
            index = i;
            int ai[] = getVertexIndices(i);
            PAN_CtlPoint apanctlpoint[] = new PAN_CtlPoint[ai.length];
            for(int j = 0; j < apanctlpoint.length; j++)
                apanctlpoint[j] = getVertex(ai[j], null);

            center = PointMath.circleCenter(apanctlpoint, center);
            // Both axes are offsets of the end vertices from the fitted center, so their lengths
            // are the distances from the center.
            majorAxis = getVertex(ai[0], null).offset(center);
            minorAxis = getVertex(ai[ai.length - 1], null).offset(center);
            normal = majorAxis.cross(minorAxis).normalize();
            radius = majorAxis.norm();
            // The cosine is clamped because rounding can push the dot product of two unit vectors
            // just outside [-1, 1], where acos returns NaN.
            double d = majorAxis.normalize().dot(minorAxis.normalize());
            if(d > 1.0D)
                d = 1.0D;
            if(d < -1D)
                d = -1D;
            double d1 = Math.acos(d);
            // A near-zero angle is taken as a full circle
            if(d1 < 0.0001D)
                d1 = 6.2831853071795862D;
            endAngle = d1;
            // Recomputed so that majorAxis and minorAxis hold the full offsets from the center,
            // whatever the normalize calls above did to the stored vectors.
            majorAxis = getVertex(ai[0], null).offset(center);
            minorAxis = getVertex(ai[ai.length - 1], null).offset(center);
        }
    }


    /**
     * Entity type codes that getTypeOffset and intersectRay compare against.
     */
    protected static final int TYPE_SOLID = 7;
    protected static final int TYPE_FACE = 8;
    protected static final int TYPE_EDGE = 9;
    protected static final int INDEX_BASE = 0;
    /**
     * Edge kind codes produced by getTypeFactor and getEdgeKind; KIND_NONE also serves as the zero
     * returned by several stubs.
     */
    protected static final int KIND_NONE = 0;
    protected static final int KIND_ARC = 2;
    protected static final int KIND_LINE = 3;
    protected static final int KIND_VERTEX_SET = 9;
    protected static final int KIND_LIMIT = 10;
    protected static final int COUNT_NONE = 0;
    protected static final int COUNT_SMALL = 4;
    protected static final int COUNT_MEDIUM = 5;
    protected static final int COUNT_LARGE = 6;
    protected static final int COUNT_XL = 7;
    protected static final int COUNT_MAX = 8;
    private static  final int FLAG_ONE = 1;
    private static  final int FLAG_TWO = 2;
    private static  final int FLAG_FOUR = 4;
    private static  final int FLAG_EIGHT = 8;
    private static  final int FLAG_SIXTEEN = 16;
    private static  final short MASK_HIGH = 4096;
    private static  final short MASK_MID = 10240;
    private static  final short MASK_LOW = 8192;
    private static  final short CODE_ONE = 1;
    private static  final short CODE_TWO = 2;
    private static  final short CODE_FOUR = 4;
    private static  final short CODE_SIX = 6;
    private static  final short CODE_EIGHT = 8;
    static  final short SHORT_ONE = 1;
    static  final short SHORT_TWO = 2;
    static  final short SHORT_FOUR = 4;
    static  final short SHORT_EIGHT = 8;
    static  final short SHORT_SIXTEEN = 16;
    /**
     * Transient, so it is skipped by Java serialization; clearModel sets it to null.
     */
    private transient MeshModel model;

    public MeshTopology(MeshModel meshmodel)
    {
        model = null;
        model = meshmodel;
    }

    public void clearModel()
    {
        model = null;
    }

    /**
     * Type 7 counts faces, type 8 counts edges, and type 9 gives twice the edge count; any other
     * type gives 0.
     */
    @Override
    public int getTypeCount(int i)
    {
        int j = 0;
        switch(i)
        {
        case 7: // '\007'
            j = getFaceCount();
            break;

        case 8: // '\b'
            j = getEdgeCount();
            break;

        case 9: // '\t'
            j = getEdgeCount() * 2;
            break;
        }
        return j;
    }

    /**
     * Type 8 runs through the edge numbers up to the model's last edge index, and type 9 through
     * the model's coedges. Any other type gets a Util.succession starting at 1 and bounded by
     * getTypeCount.
     */
    @Override
    public GeomEnumerator enumerateEntities(int i)
    {
        Object obj = null;
        switch(i)
        {
        case 8: // '\b'
            obj = getVertexEnumerator();
            break;

        case 9: // '\t'
            obj = getFaceEnumerator();
            break;

        default:
            obj = Util.succession(1, getTypeCount(i));
            break;
        }
        return ((GeomEnumerator) (obj));
    }

    /**
     * For type 7, the number of edges of 1-based face j; for type 8, the number of vertices of
     * edge j. Exceptions are logged and give 0.
     */
    @Override
    public int getTrimCount(int i, int j)
    {
        try
        {
            switch(i)
            {
            case 7:
                return getModel().getFaceEdgeCount(j - 1);

            case 8:
                int ai[] = getVertexIndices(j);
                return ai == null ? 0 : ai.length;

            default:
                return 0;
            }
        }
        catch(Exception exception)
        {
            Messages.error("Failed to get number of entity trimes", exception);
            return 0;
        }
    }

    /**
     * For a face, its edges are the global numbers base+1 through base+count, where base sums the
     * edge counts of all earlier faces. For example, faces with 3 and 4 edges give face 2 the
     * edges 4 to 7.
     */
    @Override
    public GeomEnumerator enumerateTrims(int i, final int j)
    {
        try
        {
            if(i == 7)
            {
                int l = 0;
                for(int j1 = 1; j1 < j; j1++)
                    l += getModel().getFaceEdgeCount(j1 - 1);

                final int base = l;
                final int count = getModel().getFaceEdgeCount(j - 1);
                return new GeomEnumerator() {

                    int cursor;

                    {
                        cursor = 0;
                    }

                    @Override
                    public boolean hasMore()
                    {
                        return cursor < count;
                    }

                    @Override
                    public int next()
                        throws NoSuchElementException
                    {
                        // Pre-increment makes the first result base+1, matching the 1-based global
                        // edge numbering.
                        if(!hasMore())
                            throw new NoSuchElementException("Out of enumerator scoop");
                        else
                            return ++cursor + base;
                    }
                };
            }
            if(i == 8)
            {
                // For an edge, yields its vertex indices in stored order; a null list gives an
                // empty enumeration.
                final int indices[] = getVertexIndices(j);
                return new GeomEnumerator() {

                    int cursor;

                    {
                        cursor = 0;
                    }

                    @Override
                    public boolean hasMore()
                    {
                        return indices != null && cursor < indices.length;
                    }

                    @Override
                    public int next()
                        throws NoSuchElementException
                    {
                        if(!hasMore())
                            throw new NoSuchElementException("Out of enumerator scoop");
                        else
                            return indices[cursor++];
                    }
                };
            }
        }
        catch(Exception exception)
        {
            Messages.error("Failed to get entity trimes", exception);
        }
        // Other types, and any exception, fall through to Util.succession(0, 0).
        return Util.succession(0, 0);
    }

    @Override
    public int getSubCount(int i, int j)
    {
        return KIND_NONE;
    }

    @Override
    public PAN_CtlPoint getVertex(int i, PAN_CtlPoint panctlpoint)
    {
        return getModelRef().getVertex(i, panctlpoint);
    }

    public final PAN_CtlPoint getCornerPoint(int i, PAN_CtlPoint panctlpoint)
    {
        return null;
    }

    int getOwnerIndex(Object obj, int i)
    {
        return KIND_NONE;
    }

    Object getOwnerObject(Object obj, int i)
    {
        return null;
    }

    int getOwnerCount(Object obj, int i)
    {
        return KIND_NONE;
    }

    // Maps a stored edge type code to an edge kind
    private int getTypeFactor(int i)
    {
        // Codes 14 and 17 give KIND_LINE, 22 gives KIND_ARC, 13 gives KIND_LIMIT, and every other
        // code gives KIND_NONE. getEdgeKind treats LIMIT and NONE alike, as unresolved.
        int j = KIND_NONE;
        switch(i)
        {
        case 14: // '\016'
        case 17: // '\021'
            j = KIND_LINE;
            break;

        case 22: // '\026'
            j = KIND_ARC;
            break;

        case 13: // '\r'
            j = KIND_LIMIT;
            break;

        default:
            j = KIND_NONE;
            break;
        }
        return j;
    }

    /**
     * Starts from the stored short of the edge's record once MeshProperties has loaded. If that
     * leaves NONE or LIMIT, the vertex list decides. Two vertices give ARC. Three give ARC when
     * the middle one lies near the chord between the outer two. Any other length gives LINE when
     * every vertex matches the radius of the circle through the first three within 0.001, and NONE
     * otherwise.
     */
    @Override
    public int getEdgeKind(int i)
    {
        int j = KIND_NONE;
        MeshModel meshmodel = model;
        if(meshmodel != null)
        {
            // The model's measure provider must be a MeshProperties, otherwise the cast throws
            // ClassCastException.
            MeshProperties meshproperties = (MeshProperties)meshmodel.getMeasureProvider();
            if(!meshproperties.isPending())
                j = getTypeFactor(meshproperties.getEntityShort(i));
        }
        if(j == KIND_LIMIT || j == KIND_NONE)
        {
            int ai[] = getVertexIndices(i);
            if(ai != null)
                if(ai.length == 2)
                    j = KIND_ARC;
                else
                if(ai.length == 3)
                {
                    PAN_Line panline = new PAN_Line();
                    getVertex(ai[0], panline.p1);
                    getVertex(ai[2], panline.p2);
                    // This is a squared distance, so the 0.001 tolerance corresponds to a length
                    // of about 0.0316.
                    double d = panline.ptSegDistSq(getVertex(ai[1], null));
                    if(d < 0.001D)
                        j = KIND_ARC;
                } else
                {
                    // All vertices must lie at the same distance from the circle center
                    j = KIND_LINE;
                    PAN_CtlPoint apanctlpoint[] = new PAN_CtlPoint[3];
                    for(int k = 0; k < 3; k++)
                        apanctlpoint[k] = getVertex(ai[k], null);

                    PAN_CtlPoint panctlpoint = new PAN_CtlPoint(apanctlpoint[0]);
                    PAN_CtlPoint panctlpoint1 = PointMath.circleCenter(apanctlpoint, null);
                    // The reference radius is measured from the first vertex, and each vertex from
                    // the fourth onward is compared against it.
                    double d1 = panctlpoint.offset(panctlpoint1).norm();
                    for(int l = 3; l < ai.length; l++)
                    {
                        panctlpoint = getVertex(ai[l], panctlpoint);
                        double d2 = panctlpoint.offset(panctlpoint1).norm();
                        if(Math.abs(d1 - d2) > 0.001D)
                            return KIND_NONE;
                    }

                }
        }
        return j;
    }

    /**
     * Picks the middle of the vertex list. With an even count it averages the two central
     * vertices, so 4 vertices average indices 1 and 2; with an odd count it takes the central one,
     * so 5 vertices give index 2. Fewer than two vertices return the point unchanged, and an
     * exception is logged and yields null.
     */
    @Override
    public PAN_CtlPoint getEdgeMidpoint(int i, PAN_CtlPoint panctlpoint)
    {
        try
        {
            if(panctlpoint == null)
                panctlpoint = new PAN_CtlPoint();
            int ai[] = getVertexIndices(i);
            int j = ai == null ? 0 : ai.length;
            if(j <= 1)
                return panctlpoint;
            if(j % 2 == 0)
                return getVertex(ai[j / 2 - 1], panctlpoint).translate(getVertex(ai[j / 2], null)).scale(0.5D);
            return getVertex(ai[j / 2], panctlpoint);
        }
        catch(Exception exception)
        {
            Messages.error("Failed to compute edge middle", exception);
            panctlpoint = null;
        }
        return panctlpoint;
    }

    /**
     * Returns the caller's point untouched; no face centroid is computed here.
     */
    @Override
    public PAN_CtlPoint getFaceCentroid(int i, PAN_CtlPoint panctlpoint)
    {
        return panctlpoint;
    }

    @Override
    public PAN_CtlPoint getSolidCentroid(int i, PAN_CtlPoint panctlpoint)
    {
        return panctlpoint;
    }

    @Override
    public PAN_CtlPoint getOffsetPoint(int i, PAN_CtlPoint panctlpoint)
    {
        return panctlpoint;
    }

    /**
     * Builds a new ArcEdgeInfo on every call, so the circle is refitted from the vertices each
     * time.
     */
    @Override
    public VueArcInfo getArcInfo(int i)
    {
        return new ArcEdgeInfo(i);
    }

    @Override
    public boolean isClosed(int i)
    {
        return false;
    }

    @Override
    public boolean isSeam(int i)
    {
        return false;
    }

    /**
     * Reports TYPE_FACE only when entity i's first-block short equals 86. It returns KIND_NONE for
     * any other value, while the measurements are pending, or when there is no model.
     */
    @Override
    public int getKind(int i)
    {
        int j = KIND_NONE;
        MeshModel meshmodel = getModel();
        if(meshmodel != null)
        {
            MeshProperties meshproperties = (MeshProperties)meshmodel.getMeasureProvider();
            if(!meshproperties.isPending())
            {
                switch(meshproperties.getEntityCount(i))
                {
                case 86: // 'V'
                    j = TYPE_FACE;
                    break;

                default:
                    j = KIND_NONE;
                    break;
                }
            }
        }
        return j;
    }

    /**
     * For face kinds, the start point of the face's first element as given by the model; otherwise
     * the argument comes back as passed.
     */
    @Override
    public PAN_CtlPoint getStartPoint(int i, PAN_CtlPoint panctlpoint)
    {
        PAN_CtlPoint panctlpoint1 = panctlpoint;
        if(getKind(i) == TYPE_FACE)
        {
            GeomEnumerator geomenumerator = getModel().enumerateFaceElements(i);
            if(geomenumerator.hasMore())
                panctlpoint1 = getModel().getStartPoint(geomenumerator.next(), panctlpoint);
        }
        return panctlpoint1;
    }

    /**
     * Mirrors getStartPoint, using the first element's end point instead.
     */
    @Override
    public PAN_CtlPoint getEndPoint(int i, PAN_CtlPoint panctlpoint)
    {
        PAN_CtlPoint panctlpoint1 = panctlpoint;
        if(getKind(i) == TYPE_FACE)
        {
            GeomEnumerator geomenumerator = getModel().enumerateFaceElements(i);
            if(geomenumerator.hasMore())
                panctlpoint1 = getModel().getEndPoint(geomenumerator.next(), panctlpoint);
        }
        return panctlpoint1;
    }

    @Override
    public double getEntityValue(int i)
    {
        return 0.0D;
    }

    @Override
    public boolean read(ConvertedInputStream convertedinputstream)
    {
        return true;
    }

    @Override
    public boolean isPending()
    {
        // With no model attached, the topology counts as pending.
        return getModel() != null ? getModel().isPending() : true;
    }

    MeshModel getModelRef()
    {
        return getModel();
    }

    private MeshModel getModel()
    {
        return model;
    }

    int getIndex(int i)
    {
        return KIND_NONE;
    }

    /**
     * Walks the faces in order, with k holding the number of edges before face l; 0-based edge j
     * falls in face l when k <= j < k + count. For example, with counts 3 and 4, edge 5 gives j =
     * 4, which is face 1, local edge 1. Returns null for any number outside the range, including
     * 0.
     */
    int[] getVertexIndices(int i)
    {
        int j = i - 1;
        int k = 0;
        for(int l = 0; l < getModel().getFaceCount(); l++)
        {
            int i1 = getModel().getFaceEdgeCount(l);
            if(k <= j && j < k + i1)
                return getModel().getEdgeVertices(l, i1, j - k);
            k += i1;
        }

        return null;
    }

    @Override
    public int getOffset(int i)
    {
        return getModel().getFaceIndex(i);
    }

    /**
     * Finds the global edge number of triangle i's side from its vertex j to vertex (j+1) % 3, so
     * j = 2 gives the side back to vertex 0. It resolves the triangle's face, sums the edge counts
     * of earlier faces, then scans that face's edges for one listing both endpoints. Returns base
     * + local + 1, or 0 when no edge matches.
     */
    @Override
    public int findTrimIndex(int i, int j)
    {
        int k = getOffset(i - 1) - 1;
        int l = 0;
        for(int i1 = 0; i1 < k; i1++)
            l += getModel().getFaceEdgeCount(i1);

        int j1 = getModel().getTriangleVertex(i, j);
        int k1 = getModel().getTriangleVertex(i, (j + 1) % 3);
        int l1 = getModel().getFaceEdgeCount(k);
        for(int i1 = 0; i1 < l1; i1++)
        {
            int ai[] = getModel().getEdgeVertices(k, l1, i1);
            int i2 = 0;
            for(int j2 = 0; j2 < ai.length && i2 < 2; j2++)
                if(ai[j2] == j1 || ai[j2] == k1)
                    i2++;

            if(i2 == 2)
                return l + i1 + 1;
        }

        return 0;
    }

    void setHint(int i, int j)
        throws ArrayIndexOutOfBoundsException
    {
    }

    /**
     * INDEX_BASE is 0, so face and edge indices pass through unchanged, and any other type yields
     * 0.
     */
    @Override
    public int getTypeOffset(int i, int j)
    {
        if(i == TYPE_FACE)
            return j + INDEX_BASE;
        if(i == TYPE_EDGE)
            return j + INDEX_BASE;
        else
            return 0 + KIND_NONE;
    }

    /**
     * While pending, the hit is reset to type and index 0 and true is returned. Otherwise, a solid
     * hit maps its index to a face index through getOffset. A face hit keeps its index unless the
     * offset is 0. An edge hit that is not removed becomes a face hit with the same index. A zero
     * offset hands over to handleHit, which turns the hit into a solid hit and recurses once;
     * solid hits never call handleHit.
     */
    boolean intersectRay(RayHit rayhit)
    {
        if(isPending())
        {
            clearHit(rayhit);
            return true;
        }
        if(rayhit == null)
        {
            Messages.error("Ray tracing hit not valid");
            return false;
        }
        switch(rayhit.getType())
        {
        default:
            Messages.error("Ray tracing hit type not valid");
            return false;

        case 7:
            rayhit.setIndex(getOffset(rayhit.getIndex() - 1));
            break;

        case TYPE_FACE:
        {
            int i = getTypeOffset(TYPE_FACE, rayhit.getIndex());
            if(i == 0)
                return handleHit(rayhit);
            rayhit.setIndex(i);
        }
        break;

        case 9:
            // A removed edge keeps its type and index; only the face index below is updated.
            if(!isRemoved(rayhit.getIndex() - 1))
            {
                int j = getTypeOffset(TYPE_EDGE, rayhit.getIndex());
                if(j == 0)
                    return handleHit(rayhit);
                rayhit.setIndex(j);
                rayhit.setType(TYPE_FACE);
            }
            break;
        }
        // Every path that reaches here takes its face index from the hit's triangle index.
        rayhit.setFaceIndex(getOffset(rayhit.getTriangleIndex() - 1));
        return true;
    }

    /**
     * Sums the model's element areas over face i's elements; exceptions are logged and give 0.
     */
    double getFaceArea(int i)
    {
        try
        {
            double d = 0.0D;
            GeomEnumerator geomenumerator = getModel().enumerateFaceElements(i);
            while(geomenumerator.hasMore())
                d += getModel().getElementArea(geomenumerator.next());
            return d;
        }
        catch(Exception exception)
        {
            Messages.error("Failed to compute face area", exception);
            return 0.0D;
        }
    }

    /**
     * Sums the distances between consecutive vertices using two alternating point buffers, so each
     * vertex is fetched once. Vertices at even positions go into the first buffer and odd ones
     * into the second, and each new point is measured against the other buffer. For example,
     * vertices at 0, 3 and 7 along a line give 3 + 4 = 7. A null vertex list fails inside the try
     * and yields 0.
     */
    double getEdgeLength(int i)
    {
        try
        {
            PAN_CtlPoint panctlpoint = new PAN_CtlPoint();
            PAN_CtlPoint panctlpoint1 = new PAN_CtlPoint();
            double d = 0.0D;
            int ai[] = getVertexIndices(i);
            for(int j = 0; j < ai.length; j++)
                if(j % 2 == 0)
                {
                    getVertex(ai[j], panctlpoint);
                    if(j > 0)
                        d += panctlpoint1.offset(panctlpoint).norm();
                } else
                {
                    getVertex(ai[j], panctlpoint1);
                    d += panctlpoint.offset(panctlpoint1).norm();
                }

            return d;
        }
        catch(Exception exception)
        {
            Messages.error("Failed to compute edge length", exception);
            return 0.0D;
        }
    }

    private GeomEnumerator getFaceEnumerator()
    {
        return getModel().enumerateCoedges();
    }

    private GeomEnumerator getVertexEnumerator()
    {
        return Util.succession(1, getModelRef().getLastEdgeIndex());
    }

    /**
     * Turns the hit into a solid hit on its triangle index; setHitEntity is given the hit's own
     * current entity, leaving it as it was.
     */
    private boolean handleHit(RayHit rayhit)
    {
        if(rayhit == null)
        {
            Messages.error("Ray tracing hit not valid");
            return false;
        } else
        {
            rayhit.setIndex(rayhit.getTriangleIndex());
            rayhit.setType(TYPE_SOLID);
            rayhit.setHitEntity(rayhit.getHitEntity());
            return intersectRay(rayhit);
        }
    }

    /**
     * Zeroes the index and type and clears the entity, logging an error for a null hit.
     */
    private void clearHit(RayHit rayhit)
    {
        if(rayhit == null)
        {
            Messages.error("Ray tracing hit not valid");
            return;
        } else
        {
            rayhit.setIndex(KIND_NONE);
            rayhit.setType(KIND_NONE);
            rayhit.setHitEntity(null);
            return;
        }
    }

    Object self()
    {
        return this;
    }

    int getFaceCount()
    {
        return getModel().getFaceCount();
    }

    int getEdgeCount()
    {
        return getModel().getEdgeCount();
    }

    boolean isRemoved(int i)
    {
        return getModel().isRemoved(i);
    }

}
