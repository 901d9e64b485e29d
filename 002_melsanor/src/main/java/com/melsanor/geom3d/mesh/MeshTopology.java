package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.RayHit;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.BitArray;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;
import java.util.NoSuchElementException;

public class MeshTopology implements GeomCurve, Serializable {
    private int[] faceSizes = new int[2];
    private PAN_CtlPoint[] scratchPoints = new PAN_CtlPoint[3];
    protected static final int TYPE_NONE = 0;
    protected static final int TYPE_VERTEX = 9;
    protected static final int TYPE_EDGE = 8;
    protected static final int TYPE_FACE = 7;
    protected static final int SHAPE_UNKNOWN = 0;
    protected static final int SHAPE_PLANAR_TWO = 2;
    protected static final int SHAPE_PLANAR_THREE = 3;
    protected static final int ENTITY_VERTEX_ID = 9;
    protected static final int ENTITY_ZERO = 0;
    protected static final int SHAPE_SPHERE = 4;
    protected static final int SHAPE_CYLINDER = 5;
    protected static final int SHAPE_CONE = 6;
    protected static final int SHAPE_TORUS = 7;
    protected static final int SHAPE_PLANE = 8;
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    private static final int FLAG_FOUR = 4;
    private static final int FLAG_EIGHT = 8;
    private static final int FLAG_SIXTEEN = 16;
    private static final short FLAG_S16 = 16;
    private static final short FLAG_S32 = 32;
    private static final short FLAG_S64 = 64;
    private static final short FLAG_S128 = 128;
    private static final short FLAG_S256 = 256;
    private static final short FLAG_S512 = 512;
    private static final short FLAG_S1024 = 1024;
    private static final short FLAG_S16384 = 16384;
    private static final short FLAG_S4096 = 4096;
    private static final short MASK_S10240 = 10240;
    private static final short FLAG_S8192 = 8192;
    private static final short BIT_S1 = 1;
    private static final short BIT_S2 = 2;
    private static final short BIT_S4 = 4;
    private static final short BIT_S6 = 6;
    private static final short BIT_S8 = 8;
    private static final short BIT_S256 = 256;
    private static final short BIT_S512 = 512;
    private static final short BIT_S1024 = 1024;
    private static final short BIT_S2048 = 2048;
    static final short FLAG_BIT_1 = 1;
    static final short FLAG_BIT_2 = 2;
    static final short FLAG_BIT_4 = 4;
    static final short FLAG_BIT_8 = 8;
    static final short FLAG_BIT_16 = 16;
    private static final int VALUE_ZERO = 0;
    private static final int VALUE_ONE = 1;
    private static final int VALUE_TWO = 2;
    private static final int BIT_ONE = 1;
    private static final int BIT_TWO = 2;
    private static final int BIT_FOUR = 4;
    private static final int BIT_EIGHT = 8;
    private static final int BIT_SIX = 6;
    private int vertexCount = ENTITY_ZERO;
    private int edgeCount = ENTITY_ZERO;
    private int faceCount = ENTITY_ZERO;
    private int faceIdCapacity = 0;
    private int[] faceData = null;
    private int[] edgeData = null;
    private FaceEntity[] sectionFaces = null;
    private EdgeEntity[] sectionEdges = null;
    private BitSet vertexFlags = null;
    private BitArray vertexEdgeIds = null;
    private BitArray faceIds = null;
    private transient AbstractMesh geometry = null;
    private transient TriangleMesh cachedGeometry = null;
    private boolean topologyValid = true;
    private int stateFlags = ENTITY_ZERO;
    private static final int SCRATCH_KEY = encodeEdgeKey(1, 1);
    // Arrays filled from a stream start at this size and grow as entries arrive.
    private static final int READ_CHUNK = 1024;
    private FaceEntity faceTemplate = new FaceEntity(-1);
    private EdgeEntity edgeTemplate = new EdgeEntity(-1);
    private ArcEdge arcTemplate = new ArcEdge(-1);
    private LineEdge lineTemplate = new LineEdge(-1);
    private VertexEntity vertexTemplate = new VertexEntity(-1);
    
    public MeshTopology(AbstractMesh abstractmesh) {
        setGeometry(abstractmesh);
    }

    /**
     * Section arrays are created only for positive sizes. On surfaces, the face id capacity
     * follows the face count; otherwise it follows the edge count.
     */
    public MeshTopology(AbstractMesh abstractmesh, int i, int j) {
        this(abstractmesh);
        sectionEdges = i > 0 ? new EdgeEntity[i] : null;
        sectionFaces = j > 0 ? new FaceEntity[j] : null;
        if (abstractmesh instanceof GeomSurface)
            faceIdCapacity = j;
        else
            faceIdCapacity = i;
    }

    public MeshTopology(AbstractMesh abstractmesh, int i) {
        this(abstractmesh);
        if (abstractmesh instanceof GeomSurface)
            sectionFaces = i > 0 ? new FaceEntity[i] : null;
        else
            sectionEdges = i > 0 ? new EdgeEntity[i] : null;
        faceIdCapacity = i;
    }

    /**
     * Drops every array, including the scratch buffers, so the object cannot be used after this.
     */
    public void clear() {
        faceSizes = null;
        scratchPoints = null;
        faceData = null;
        edgeData = null;
        sectionFaces = null;
        sectionEdges = null;
        vertexFlags = null;
        vertexEdgeIds = null;
        faceIds = null;
        geometry = null;
    }

    @Override
    public int getOrderCount(int i) {
        switch (i) {
        case 7:
            return faceCount;

        case 8:
            return edgeCount;

        case 9:
            return vertexFlags != null ? vertexCount : computeVertexCount();
        }
        return 0;
    }

    @Override
    public IntIterator getCurveIterator(int i) {
        return i != 9 ? Util.succession(1, getOrderCount(i)) : newVertexEnumerator();
    }

    @Override
    public int getCurveIndex(int i, int j) {
        switch (i) {
        case 7:
            return faceTemplate.colorIndexAt(faceData, j - 1);

        case 8:
            return edgeTemplate.getEdgeFaceCount(edgeData, j - 1);
        }
        return 0;
    }

    @Override
    public IntIterator getCurveSegments(int i, int j) {
        if (i == 7)
            return faceTemplate.enumerateVertices(faceData, j - 1);
        if (i == 8)
            return edgeTemplate.enumerateFaces(edgeData, j - 1);
        else
            return Util.succession(0, 0);
    }

    @Override
    public synchronized int getCurveStart(int i, int j) {
        switch (i) {
        case 7:
            return faceTemplate.entityIdAt(faceData, j - 1);

        case 8:
            return edgeTemplate.entityIdAt(edgeData, j - 1);
        }
        return 0;
    }

    @Override
    public synchronized PAN_CtlPoint getPoint(int i, PAN_CtlPoint ctlpoint) {
        return getGeometry().getPoint(i, ctlpoint);
    }

    public final PAN_CtlPoint getArcPoint(int i, PAN_CtlPoint ctlpoint) {
        // Only keys built by encodeEdgeKey reach the arc lookup. The decoded edge id is 1-based,
        // so it is decremented before indexing the edge.
        if (i <= SCRATCH_KEY) {
            int j = decodeEdgeKey(i);
            j--;
            EdgeEntity edgeentity = getEdgeRef(j);
            if (edgeentity != null) {
                int k = decodeFaceKey(i);
                return ((ArcEdge)edgeentity).pointAt(k, ctlpoint);
            }
        }
        return null;
    }

    @Override
    public int getCurveEnd(int i, int j) {
        // Example: i = 2, j = 1 gives 1 + 1 + 3 = 5.
        return 1 + j + 3 * (i - 1);
    }

    int getEdgeColor(Object obj, int i) {
        int j;
        try {
            j = edgeTemplate.colorAt(edgeData, i - 1);
        }
        catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
            Messages.error("Failed to get edge color: Id not valid", arrayindexoutofboundsexception);
            j = 0;
        }
        return j;
    }

    Object getFaceColor(Object obj, int i) {
        Object obj1;
        try {
            AttributeTable attributetable = getGeometry().getAttributes();
            obj1 = attributetable != null ? attributetable.lookupAttribute(obj, getFaceColorId(obj, i)) : null;
        }
        catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
            Messages.error("Failed to get face color: Id not valid", arrayindexoutofboundsexception);
            obj1 = null;
        }
        return obj1;
    }

    int getFaceColorId(Object obj, int i) {
        int j;
        try {
            j = faceTemplate.colorAt(faceData, i - 1);
        }
        catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
            Messages.error("Failed to get face color: Id not valid", arrayindexoutofboundsexception);
            j = 0;
        }
        return j;
    }

    @Override
    public synchronized int getCurveParamCount(int i) {
        return edgeTemplate.edgeShapeKindAt(edgeData, i - 1);
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointD(int i, PAN_CtlPoint ctlpoint) {
        PAN_CtlPoint ctlpoint1;
        try {
            i--;
            ctlpoint1 = getEdgeRef(i).computeMiddlePoint(ctlpoint);
        }
        catch (Exception exception) {
            Messages.error("Failed to compute edge middle", exception);
            ctlpoint1 = null;
        }
        return ctlpoint1;
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointE(int i, PAN_CtlPoint ctlpoint) {
        PAN_CtlPoint ctlpoint1;
        try {
            i--;
            ctlpoint1 = getEdgeRef(i).computeStartTangent(ctlpoint);
        }
        catch (Exception exception) {
            Messages.error("Failed to compute start tangent", exception);
            ctlpoint1 = null;
        }
        return ctlpoint1;
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointF(int i, PAN_CtlPoint ctlpoint) {
        PAN_CtlPoint ctlpoint1;
        try {
            i--;
            ctlpoint1 = getEdgeRef(i).computeMidTangent(ctlpoint);
        }
        catch (Exception exception) {
            Messages.error("Failed to compute end tangent", exception);
            ctlpoint1 = null;
        }
        return ctlpoint1;
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointG(int i, PAN_CtlPoint ctlpoint) {
        PAN_CtlPoint ctlpoint1;
        try {
            i--;
            ctlpoint1 = getEdgeRef(i).computeEndTangent(ctlpoint);
        }
        catch (Exception exception) {
            Messages.error("Failed to compute middle tangent", exception);
            ctlpoint1 = null;
        }
        return ctlpoint1;
    }

    @Override
    public synchronized VueArcInfo getArcInfo(int i) {
        if (sectionEdges != null)
            return (VueArcInfo)sectionEdges[i - 1];
        int j = edgeTemplate.flagsAt(edgeData, i - 1);
        ArcEdge arcedge = null;
        if ((j & 6) != 0) {
            arcedge = new ArcEdge(0);
            arcedge.readPacked(edgeData, i - 1);
        } else {
            Messages.error("Failed to get edge arc info: provided edge is not elliptical");
        }
        return arcedge;
    }

    @Override
    public synchronized boolean isCurveClosed(int i) {
        boolean flag;
        try {
            flag = edgeTemplate.isBoundaryAt(edgeData, i - 1);
        }
        catch (Exception exception) {
            Messages.error("Failed to test if edge is isolated", exception);
            flag = false;
        }
        return flag;
    }

    @Override
    public synchronized boolean isCurveOpen(int i) {
        boolean flag;
        try {
            flag = edgeTemplate.isSeamAt(edgeData, i - 1);
        }
        catch (Exception exception) {
            Messages.error("Failed to test if edge is seam", exception);
            flag = false;
        }
        return flag;
    }

    @Override
    public synchronized int getCurveKind(int i) {
        return faceTemplate.shapeKindAt(faceData, i - 1);
    }

    /**
     * Kind 8 faces read their center from the first polygon of the face's loop in the mesh. Other
     * kinds read it from the packed record, which gives null when no center is stored.
     */
    @Override
    public synchronized PAN_CtlPoint getCurvePointH(int i, PAN_CtlPoint ctlpoint) {
        if (faceTemplate.shapeKindAt(faceData, i - 1) == 8) {
            IntIterator intiterator = getCachedGeometry().getLoopIterator(i);
            if (intiterator.hasNext())
                ctlpoint = getCachedGeometry().getCurvePointH(intiterator.next(), ctlpoint);
        } else {
            ctlpoint = faceTemplate.readCenter(faceData, i - 1, ctlpoint);
        }
        return ctlpoint;
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointI(int i, PAN_CtlPoint ctlpoint) {
        if (faceTemplate.shapeKindAt(faceData, i - 1) == 8) {
            IntIterator intiterator = getCachedGeometry().getLoopIterator(i);
            if (intiterator.hasNext())
                ctlpoint = getCachedGeometry().getCurvePointI(intiterator.next(), ctlpoint);
        } else {
            ctlpoint = faceTemplate.readAxis(faceData, i - 1, ctlpoint);
        }
        return ctlpoint;
    }

    @Override
    public synchronized double getCurveLength(int i) {
        return faceTemplate.readRadius(faceData, i - 1);
    }

    /**
     * The header int carries format bits. Bit 8 means the vertex lists are sent packed in a bit
     * array at the end. In that case bit 1 is forced so readEntity skips the per-entity lists. Bit
     * 16 means no per-face flag shorts are sent, and bit 2 means no per-edge flag shorts are sent.
     */
    @Override
    public synchronized boolean readFrom(ConvertedInputStream convertedinputstream) {
        BitArray bitarray = null;
        byte byte0 = 0;
        byte byte1 = 0;
        int i;
        try {
            byte byte2 = (byte)convertedinputstream.readInt();
            i = (byte2 & FLAG_EIGHT) == 0 ? 0 : 1;
            if (i != 0)
                byte2 = (byte)(byte2 | 1);
            convertedinputstream.readInt();
            int j = convertedinputstream.readInt();
            // Counts already set by a constructor or an earlier read must agree with the stream. A
            // mismatch aborts the read.
            if (edgeCount > ENTITY_ZERO && edgeCount != j)
                throw new MeshIOException("Inconsistence in topological edge count");
            edgeCount = j;
            // The array starts at no more than READ_CHUNK entries and grows as records arrive, so
            // a large count in the header does not allocate everything up front.
            if (sectionEdges == null && j > ENTITY_ZERO)
                sectionEdges = new EdgeEntity[Math.min(j, READ_CHUNK)];
            j = convertedinputstream.readInt();
            if (faceCount > ENTITY_ZERO && faceCount != j)
                throw new MeshIOException("Inconsistence in topological face count");
            faceCount = j;
            if (sectionFaces == null && j > ENTITY_ZERO)
                sectionFaces = new FaceEntity[Math.min(j, READ_CHUNK)];
            FaceEntity afaceentity[] = sectionFaces;
            for (int k = 0; k < faceCount; k++) {
                short word0 = (byte2 & FLAG_S16) == 0 ? convertedinputstream.readShort() : 0;
                FaceEntity faceentity = new FaceEntity(k + 1, word0);
                faceentity.readEntity(convertedinputstream, byte2);
                if (k == afaceentity.length)
                    afaceentity = sectionFaces = Arrays.copyOf(afaceentity, grownLength(afaceentity.length, faceCount));
                afaceentity[k] = faceentity;
            }

            // Without the trailing bit array, faces are complete and can be packed now. Otherwise
            // packing waits until restoreFaceEdgeIds has filled in the vertex ids, because packing
            // drops the section arrays.
            if (i == 0)
                packFaces();
            EdgeEntity aedgeentity[] = sectionEdges;
            for (int l = 0; l < edgeCount; l++) {
                short word1 = (byte2 & FLAG_TWO) == 0 ? convertedinputstream.readShort() : 0;
                // The subclass is chosen from the flag short using the same precedence as
                // getEdgeRef.
                EdgeEntity edgeentity = (word1 & 6) != 0 ? new ArcEdge(l + 1, word1) : ((word1 & FLAG_ONE) != 0 ? new LineEdge(l + 1, word1) : ((word1 & FLAG_EIGHT) != 0 ? new VertexEntity(l + 1, word1) : new EdgeEntity(l + 1, word1)));
                edgeentity.readEntity(convertedinputstream, byte2);
                if (l == aedgeentity.length)
                    aedgeentity = sectionEdges = Arrays.copyOf(aedgeentity, grownLength(aedgeentity.length, edgeCount));
                aedgeentity[l] = edgeentity;
            }

            if (i == 0)
                packEdges();
            stateFlags = convertedinputstream.readInt();
            if (i != 0) {
                byte0 = convertedinputstream.readByte();
                byte1 = convertedinputstream.readByte();
                bitarray = new BitArray();
                bitarray.read(convertedinputstream, true);
            }
        }
        catch (IOException ioexception) {
            Messages.error("IO eror while restoring mesh topology", ioexception);
            return false;
        }
        finally {
            // The topology is marked invalid on every exit, including after an IO error.
            topologyValid = false;
        }
        // The packed vertex lists are decoded into the section arrays first, then both tables are
        // packed.
        if (i != 0) {
            restoreFaceEdgeIds(bitarray, byte0, byte1);
            packFaces();
            packEdges();
        }
        TriangleMesh trianglemesh = getCachedGeometry();
        if (trianglemesh != null)
            trianglemesh.resetState();
        if (vertexFlags != null)
            computeVertexCount();
        return true;
    }

    @Override
    public synchronized boolean isValid() {
        return topologyValid;
    }

    synchronized AbstractMesh getGeometry() {
        return geometry;
    }

    private void setGeometry(AbstractMesh abstractmesh) {
        geometry = abstractmesh;
        if (abstractmesh instanceof TriangleMesh)
            cachedGeometry = (TriangleMesh)abstractmesh;
        else
            cachedGeometry = null;
    }

    boolean attachTo(AbstractMesh abstractmesh) {
        if (abstractmesh == null)
            return false;
        getGeometry().setTopology((MeshTopology)null);
        setGeometry(abstractmesh);
        return abstractmesh.setTopology(this);
    }

    private TriangleMesh getCachedGeometry() {
        return cachedGeometry;
    }

    synchronized boolean hasFaceIdAt(int i) {
        return false;
    }

    synchronized boolean isVertexFlagged(int i) {
        if (i >= ENTITY_ZERO) {
            if (vertexFlags == null)
                computeVertexCount();
            try {
                return vertexFlags.get(i);
            }
            catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
                Messages.debugMsg("Unable to Check if vertex is true", arrayindexoutofboundsexception);
                return false;
            }
            catch (NullPointerException nullpointerexception) {
                return false;
            }
        }
        // A negative argument is a generated arc point key minus one, so adding one restores the
        // key before it is decoded.
        int j = i + 1;
        if (j > SCRATCH_KEY)
            return false;
        int k = decodeEdgeKey(j);
        k--;
        EdgeEntity edgeentity = getEdgeRef(k);
        if (edgeentity != null) {
            int l = decodeFaceKey(j);
            return ((ArcEdge)edgeentity).isFirst(l - 1);
        } else {
            return false;
        }
    }

    synchronized int getEdgeColorIndex(int i) {
        return edgeTemplate.colorIndexAt(edgeData, i - 1);
    }

    synchronized int[] getEdgeVertexIds(int i) {
        return edgeTemplate.copyVertexIds(edgeData, i - 1);
    }

    @Override
    public synchronized int getCurveOrder(int i) {
        if (getCachedGeometry() == null || faceIds == null) {
            Messages.error("Unable to get polygon face ID, Needed polygon still not loaded");
            return ENTITY_ZERO;
        } else {
            return faceIds.get(i);
        }
    }

    synchronized void setFaceId(int i, int j)
        throws ArrayIndexOutOfBoundsException {
        TriangleMesh trianglemesh = getCachedGeometry();
        if (trianglemesh == null) {
            Messages.debugMsg("Failed to set face ID: Geometry without have face support");
            return;
        }
        if (faceIds == null) {
            // The array is sized from the point count of the cached mesh, and every entry starts
            // at zero.
            setFaceIdArray(getCachedGeometry().getPointCount(), ENTITY_ZERO);
            clearFaceIds();
        }
        if (i >= trianglemesh.getFaceCount())
            throw new ArrayIndexOutOfBoundsException(i);
        if (faceIds != null)
            faceIds.set(j, i);
    }

    @Override
    public int getCurveFlag(int i, int j) {
        if (vertexFlags == null) {
            computeVertexCount();
            if (vertexFlags == null)
                return 0;
        }
        if (i == TYPE_VERTEX)
            return vertexEdgeIds.get(j - 1);
        if (i == 8) {
            AbstractMesh abstractmesh = getGeometry();
            int k = abstractmesh.getEntityIndex(j, 0);
            int k1 = abstractmesh.getEntityIndex(j, 1);
            boolean flag = false;
            // When only the first endpoint is flagged, the two are swapped so the unflagged one is
            // used for the lookup below.
            if (isVertexFlagged(k - 1)) {
                if (isVertexFlagged(k1 - 1))
                    flag = true;
                else {
                    int i1 = k;
                    k = k1;
                    k1 = i1;
                }
            }
            if (flag) {
                IntIterator intiterator;
                if (getCachedGeometry() == null)
                    intiterator = getCurveIterator(8);
                else
                    intiterator = getCurveSegments(7, getCurveOrder(getCachedGeometry().getPolygonIndex(j) - 1));
                if (intiterator == null)
                    return 0;
                while (intiterator.hasNext()) {
                    int j1 = intiterator.next();
                    if (edgeTemplate.connectsVertices(edgeData, j1 - 1, k, k1))
                        return j1;
                }
            } else {
                // Searches the edge that owns vertex k for k1 adjacent to it, one position before
                // or after. edgeData[l1 - 1] + 4 is the vertex count slot of that record.
                int l1 = vertexEdgeIds.get(k - 1);
                if (l1 != ENTITY_ZERO) {
                    int i2 = edgeData[l1 - 1] + 4;
                    int l = edgeData[i2++];
                    for (int k2 = 0; k2 < l; k2++)
                        if (edgeData[i2 + k2] == k && (k2 > 0 && edgeData[(i2 + k2) - 1] == k1 || k2 < l - 1 && edgeData[i2 + k2 + 1] == k1))
                            return l1;
                }
            }
        }
        return 0;
    }

    int addEdge(int ai[]) {
        return addEdge(ai, false, false);
    }

    /**
     * Returns the new 1-based edge id, or 0 when there is no section array or it is already full.
     * Collinear lists become LineEdge only when flag is set, and circular lists become ArcEdge
     * only when flag1 is set.
     */
    int addEdge(int ai[], boolean flag, boolean flag1) {
        if (sectionEdges == null || sectionEdges.length == edgeCount) {
            Messages.debugMsg("Failed to add section edge");
            return ENTITY_ZERO;
        }
        EdgeEntity edgeentity;
        if (flag && isArcSection(ai))
            edgeentity = new LineEdge(edgeCount, ai);
        else
        if (flag1 && isCircleSection(ai))
            edgeentity = new ArcEdge(edgeCount, ai);
        else
            edgeentity = new EdgeEntity(edgeCount, ai);
        sectionEdges[edgeCount++] = edgeentity;
        topologyValid = false;
        return edgeCount;
    }

    int addSectionArc(int ai[], PAN_CtlPoint ctlpoint, double d, double d1, double d2, PAN_CtlPoint ctlpoint1, PAN_CtlPoint ctlpoint2) {
        if (sectionEdges == null || sectionEdges.length == edgeCount) {
            Messages.debugMsg("Failed to add section arc!");
            return 0;
        }
        if (Math.abs(1.0D - d1) < 1E-09D)
            d1 = 1.0D;
        int i = ai == null ? 0 : ai.length - 1;
        // An arc whose first and last ids are equal gets flag 4096, which is the 0x1000 bit tested
        // by isCurved. A ratio within 1e-9 of 1 is snapped to exactly 1, so near-circles are
        // treated as circles.
        short word0 = (short)((i <= 0 || ai[0] != ai[i] ? 0 : 4096) | 6 | (ctlpoint == null ? 0 : 0x10) | (ctlpoint1 == null ? 0 : 0x4000));
        ArcEdge arcedge = new ArcEdge(edgeCount, ai, word0);
        arcedge.setCenterPoint(ctlpoint == null ? null : new PAN_CtlPoint(ctlpoint));
        arcedge.setRadius(d);
        arcedge.setRatio(d1);
        arcedge.setStartAngle(d2);
        arcedge.setMajorAxisPoint(ctlpoint1 == null ? null : new PAN_CtlPoint(ctlpoint1));
        arcedge.setMinorAxisPoint(ctlpoint2 == null ? null : new PAN_CtlPoint(ctlpoint2));
        sectionEdges[edgeCount++] = arcedge;
        topologyValid = false;
        return edgeCount;
    }

    int addSectionArcSimple(int ai[], PAN_CtlPoint ctlpoint, double d, double d1, double d2) {
        return addSectionArc(ai, ctlpoint, d, d1, d2, null, null);
    }

    int addSectionArcRadius(int ai[], PAN_CtlPoint ctlpoint, double d) {
        return addSectionArcSimple(ai, ctlpoint, d, 1.0D, 0.0D);
    }

    int addSectionLine(int ai[]) {
        if (sectionEdges == null || sectionEdges.length == edgeCount) {
            Messages.debugMsg("Failed to add section line");
            return ENTITY_ZERO;
        }
        sectionEdges[edgeCount++] = new LineEdge(edgeCount, ai);
        topologyValid = false;
        return edgeCount;
    }

    boolean setEdge(int i, int ai[]) {
        if (sectionEdges == null || sectionEdges.length <= i) {
            Messages.debugMsg("Failed to set topological edge. Index out of range! ");
            return false;
        }
        if (sectionEdges[i] == null)
            sectionEdges[i] = new EdgeEntity(i, ai);
        else
            sectionEdges[i].setVertexIds(ai);
        edgeCount = i + 1;
        return true;
    }

    void growEdgeArray() {
        EdgeEntity aedgeentity[] = sectionEdges;
        sectionEdges = new EdgeEntity[aedgeentity != null ? aedgeentity.length + 1 : 0];
        System.arraycopy(aedgeentity, 0, sectionEdges, 0, edgeCount);
    }

    int addSectionFace(int ai[], short word0) {
        try {
            sectionFaces[faceCount++] = new FaceEntity(faceCount, ai, word0);
        }
        catch (RuntimeException runtimeexception) {
            Messages.debugMsg("Failed to add section face", runtimeexception);
            return 0;
        }
        topologyValid = false;
        return faceCount;
    }

    /**
     * A valid topology only clears the hit. Vertex and edge hits that do not resolve fall back to
     * a face hit through traceHitFace, which re-enters this method with type 7. That case always
     * returns.
     */
    boolean traceHit(RayHit rayhit) {
        if (isValid()) {
            clearHit(rayhit);
            return true;
        }
        if (rayhit == null) {
            Messages.error("Ray tracing hit not valid");
            return false;
        }
        int j;
        switch (rayhit.getSubEntityType()) {
        case TYPE_VERTEX:
            if (!isVertexFlagged(rayhit.getSubEntityId() - 1)) {
                if ((j = getCurveFlag(TYPE_VERTEX, rayhit.getSubEntityId())) == 0)
                    return traceHitFace(rayhit);
                rayhit.setSubEntityId(j);
                rayhit.setSubEntityType(8);
            }
            break;

        case TYPE_EDGE:
            if ((j = getCurveFlag(8, rayhit.getSubEntityId())) == 0) {
                return traceHitFace(rayhit);
            }
            rayhit.setSubEntityId(j);
            break;

        case TYPE_FACE:
            // Face ids are indexed from zero here, hence the -1 on the polygon id.
            rayhit.setSubEntityId(getCurveOrder(rayhit.getSubEntityId() - 1));
            break;

        default:
            Messages.error("Ray tracing hit type not valid");
            return false;
        }
        rayhit.setSnapFaceId(getCurveOrder(rayhit.getSnapPolygonId() - 1));
        return true;
    }

    double getFaceArea(int i) {
        try {
            double d = 0.0D;

            TriangleMesh trianglemesh = getCachedGeometry();
            for (IntIterator intiterator = trianglemesh.getEdgeIterator(); intiterator.hasNext();) {
                int j = intiterator.next();
                if (getCurveOrder(j - 1) == i)
                    d += trianglemesh.getFaceArea(j);
            }

            return d;
        }
        catch (Exception exception) {
            Messages.error("Failed to compute face area", exception);
        }
        return 0.0D;   
    }

    double getEdgeLength(int i) {
        try {
            i--;
            return getEdgeRef(i).computeLength();
        }
        catch (Exception exception) {
            Messages.error("Failed to compute edge length", exception);
        }
        return 0.0D;
    }

    final BitArray getFaceIds() {
        return faceIds;
    }

    synchronized boolean clearFaceIds() {
        if (faceIds == null)
            return false;
        faceIds.clear();
        return true;
    }

    /**
     * The bit width must hold the value faceIdCapacity itself: 5 needs 3 bits and 8 needs 4. With
     * zero capacity no array is created, and the method still returns true.
     */
    public boolean setFaceIdArray(int i, int j) {
        if (faceIds == null) {
            int k = faceIdCapacity;
            if (k > 0) {
                // number of bits needed to store a face id
                byte byte0 = 0;
                do {
                    byte0++;
                } while ((k /= 2) > 0);
                faceIds = new BitArray(byte0, i);
            }
        } else {
            faceIds.resize(i);
        }
        return true;
    }

    synchronized void trimFaceIds() {
        if (faceIds != null && getCachedGeometry() != null && faceIds.size() > getCachedGeometry().getCountA())
            faceIds.truncate(getCachedGeometry().getCountA());
    }

    void resetVertexIds() {
        vertexEdgeIds = null;
        vertexFlags = null;
    }


    /**
     * The new topology shares this one's arrays and sets rather than copying them. Only the face
     * ids are rebuilt, one polygon at a time. Returns null if the lengths disagree.
     */
    synchronized MeshTopology copyTopology(AbstractMesh abstractmesh) throws OutOfMemoryError {
        MeshTopology meshtopology = new MeshTopology(abstractmesh);
        meshtopology.vertexCount = vertexCount;
        meshtopology.edgeCount = edgeCount;
        meshtopology.faceCount = faceCount;
        meshtopology.sectionFaces = sectionFaces;
        meshtopology.faceData = faceData;
        meshtopology.edgeData = edgeData;
        meshtopology.sectionEdges = sectionEdges;
        meshtopology.vertexFlags = vertexFlags;
        meshtopology.vertexEdgeIds = vertexEdgeIds;
        meshtopology.faceIdCapacity = faceIdCapacity;
        meshtopology.topologyValid = topologyValid;
        if (faceIds != null && getCachedGeometry().getCountA() > ENTITY_ZERO)
            try {
                for (int i = 0; i < getCachedGeometry().getCountA(); i++) {
                    meshtopology.setFaceId(i, getCurveOrder(i));
                }

            }
            catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
                Messages.error("Can't set face ID array: inconsistence in array length", arrayindexoutofboundsexception);
                return null;
            }
        return meshtopology;
    }

    synchronized boolean isSameTopology(MeshTopology meshtopology, boolean flag) {
        return true;
    }

    @Override
    public synchronized boolean equals(Object obj) {
        return obj instanceof MeshTopology ? getGeometry().equals(((MeshTopology)obj).getGeometry()) : false;
    }

    protected boolean validateEntity(int i, int j, String s, boolean flag) {
        if (j == TYPE_VERTEX) {
            if (!isVertexFlagged(i - 1)) {
                String s1 = "Failed to get vertex " + s + ": Vertex ID not valid";
                if (flag)
                    Messages.debugMsg(s1);
                else
                    Messages.error(s1);
                return false;
            }
        } else if (j == 8 || j == 7) {
            if (i < 1 || i > getOrderCount(j)) {
                boolean flag1 = j == 8;
                String s2 = "Failed to get " + (flag1 ? "edge " : "face ") + s + ": " + (flag1 ? "Edge" : "Face") + " ID not valid";
                if (flag)
                    Messages.debugMsg(s2);
                else
                    Messages.error(s2);
                return false;
            }
        } else {
            String s3 = "Failed to get entity " + s + ": Bad entity type";
            if (flag)
                Messages.debugMsg(s3);
            else
                Messages.error(s3);
            return false;
        }
        return true;
    }

    /**
     * Recomputes only when the modified bit of stateFlags is set. Otherwise the cached count is
     * returned, and vertexFlags may stay null.
     */
    private synchronized int computeVertexCount() {
        if (!isModified())
            return vertexCount;
        
        // The width must hold the largest 1-based edge id: 5 edges give 3 bits, and 8 edges give
        // 4.
        byte byte0 = 1;
        int i = getOrderCount(8);
        while ((i /= 2) > 0)
            byte0++;
        vertexEdgeIds = new BitArray(byte0, getGeometry().getCapacity());
        vertexFlags = new BitSet(getGeometry().getCapacity());
        BitArray bitarray = vertexEdgeIds;
        BitSet bitset = vertexFlags;
        for (int j = 0; j < getOrderCount(8);) {
            edgeTemplate.markVertices(edgeData, j++, bitarray, bitset);
        }

        vertexCount = 0;
        for (int k = 0; k < getGeometry().getCapacity(); k++)
            if (bitset.get(k))
                vertexCount++;

        return vertexCount;
    }
    
    /**
     * Yields only negative ids, the generated arc points. It walks the bounds of each edge for
     * which isCurveClosed is true and keeps ids accepted by isVertexFlagged.
     */
    private synchronized IntIterator newFaceVertexEnumerator() {
        return new IntIterator() {
            private IntIterator edges;
            private IntIterator faces;
            private int pending;

            @Override
            public boolean hasNext() {
                return pending < 0;
            }

            @Override
            public int next() throws NoSuchElementException {
                if (!hasNext())
                    throw new NoSuchElementException("Out of enumerator scoop");
                int i = pending;
                pending = findNext();
                return i;
            }

            private int findNext() {
                int i;
                do
                    i = fetchFace();
                while (i != 0 && !isVertexFlagged(i - 1));
                return i;
            }

            private int fetchFace() {
                if (faces == null)
                    return 0;
                if (faces.hasNext())
                    return faces.next();
                faces = nextFaceIterator();
                return fetchFace();
            }

            private IntIterator nextFaceIterator() {
                for (; edges != null && edges.hasNext();) {
                    int i = edges.next();
                    if (isCurveClosed(i)) {
                        IntIterator intiterator = getGeometry().getBoundsFor(i);
                        if (intiterator != null)
                            return intiterator;
                    }
                }

                return null;
            }

            
            {
                edges = getCurveIterator(8);
                faces = nextFaceIterator();
                pending = findNext();
            }
        };
    }

    /**
     * Ids from the flag bit set come first, 1-based in index order, then generated arc point ids.
     * A value of 0 ends the sequence.
     */
    private synchronized IntIterator newVertexEnumerator() {
        if (vertexFlags == null)
            computeVertexCount();
        IntIterator intiterator = new IntIterator() {
            int index;
            private boolean hasMore;
            {
                index = 0;
                hasMore = advance();
            }

            @Override
            public boolean hasNext() {
                return hasMore;
            }

            @Override
            public int next() throws java.util.NoSuchElementException {
                if (!hasNext()) {
                    throw new NoSuchElementException("Out of enumerator scoop");
                } else {
                    int i = index;
                    hasMore = advance();
                    return i;
                }
            }

            private boolean advance() {
                boolean flag;
                // index is incremented after the test, so the value returned to the caller is the
                // 1-based id of the flagged slot.
                for (flag = false; index < getGeometry().getCapacity() && !flag; flag = isVertexFlagged(index++));
                return flag;
            }

        };
        final IntIterator faces = newFaceVertexEnumerator();
        return new IntIterator() {
            private int upcoming;

			{
                upcoming = advanceAll();
            }

            @Override
            public boolean hasNext() {
                return upcoming != 0;
            }

            @Override
            public int next() throws java.util.NoSuchElementException {
                if (!hasNext()) {
                    throw new NoSuchElementException("Out of enumerator scoop");
                } else {
                    int i = upcoming;
                    upcoming = advanceAll();
                    return i;
                }
            }

            private int advanceAll() {
                if (intiterator.hasNext())
                    return intiterator.next();
                if (faces.hasNext())
                    return faces.next();
                else
                    return 0;
            }

        };
    }

    private synchronized int getEdgeVertex(int i, int j) {
        try {
            return edgeTemplate.vertexAt(edgeData, i - 1, j);
        }
        catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
            Messages.debugMsg("Unable to get edge vertex", arrayindexoutofboundsexception);
        }
        catch (NullPointerException nullpointerexception) {
            Messages.error("Unable to get edge vertex", nullpointerexception);
        }
        return 0;
    }

    /**
     * Reads, for each face, a count of byte0 bits followed by that many edge ids, then, for each
     * edge, a count of byte1 bits followed by vertex ids. Ids are stored zero-based, hence the +1.
     */
    private synchronized boolean restoreFaceEdgeIds(BitArray bitarray, byte byte0, byte byte1) {
        int i = getGeometry().getCapacity() - 1;
        int j = getOrderCount(8) - 1;
        byte byte4 = 0;
        byte byte5 = 0;
        // bit widths of an edge id and of a vertex id
        do {
            byte4++;
        } while ((j /= 2) > 0);
        do {
            byte5++;
        } while ((i /= 2) > 0);

        int l = 0;
        FaceEntity afaceentity[] = sectionFaces;
        for (int i1 = 0; i1 < getOrderCount(7); i1++) {
            int l1 = bitarray.getBits(l, byte0);
            l += byte0;
            int ai[] = l1 > 0 ? new int[Math.min(l1, READ_CHUNK)] : null;
            for (int k1 = 0; k1 < l1; k1++) {
                if (k1 == ai.length)
                    ai = Arrays.copyOf(ai, grownLength(ai.length, l1));
                ai[k1] = bitarray.getBits(l, byte4) + 1;
                l += byte4;
            }

            if (afaceentity[i1] == null)
                afaceentity[i1] = new FaceEntity(i1 + 1);
            afaceentity[i1].setVertexIds(ai);
        }

        EdgeEntity aedgeentity[] = sectionEdges;
        for (int j1 = 0; j1 < getOrderCount(8); j1++) {
            if (aedgeentity[j1] == null)
                aedgeentity[j1] = new EdgeEntity(j1 + 1);
            EdgeEntity edgeentity = aedgeentity[j1];
            int j2 = bitarray.getBits(l, byte1);
            l += byte1;
            int ai1[] = null;
            if (j2 > 0) {
                // The edge's existing array is reused when its length matches. Otherwise a new one
                // is allocated, capped at READ_CHUNK and grown on demand.
                ai1 = edgeentity.getVertexIds();
                if (ai1 == null || j2 != ai1.length)
                    ai1 = new int[Math.min(j2, READ_CHUNK)];
            }
            for (int i2 = 0; i2 < j2; i2++) {
                if (i2 == ai1.length)
                    ai1 = Arrays.copyOf(ai1, grownLength(ai1.length, j2));
                ai1[i2] = bitarray.getBits(l, byte5) + 1;
                l += byte5;
            }

            edgeentity.setVertexIds(ai1);
        }

        return true;
    }

    private boolean traceHitFace(RayHit rayhit) {
        if (rayhit == null) {
            Messages.error("Ray tracing hit not valid");
            return false;
        } else {
            rayhit.setSubEntityId(rayhit.getSnapPolygonId());
            rayhit.setSubEntityType(7);
            rayhit.setSnapPoint(rayhit.getRayIntersectionPoint());
            return traceHit(rayhit);
        }
    }

    private void clearHit(RayHit rayhit) {
        if (rayhit == null) {
            Messages.error("Ray tracing hit not valid");
        } else {
            rayhit.setSubEntityId(0);
            rayhit.setSubEntityType(0);
            rayhit.setSnapPoint(null);
        }
    }

    /**
     * Two points always count as a line. Longer lists pass only if every direction from the first
     * point is within 0.001 (cross-product norm of unit vectors) of the direction to the middle
     * point.
     */
    private boolean isArcSection(int ai[]) {
        int i = ai == null ? 0 : ai.length;
        if (i < 2)
            return false;
        if (i == 2)
            return true;
        GeometryEntity geometryentity = getGeometry();
        PAN_CtlPoint ctlpoint = scratchPoints[0] = geometryentity.getPoint(ai[0], scratchPoints[0]);
        PAN_CtlPoint ctlpoint1 = scratchPoints[1] = geometryentity.getPoint(ai[i / 2], scratchPoints[1]).offset(ctlpoint).normalize();
        for (; i-- > 2;) {
            PAN_CtlPoint ctlpoint2 = scratchPoints[2] = geometryentity.getPoint(ai[i], scratchPoints[2]).offset(ctlpoint).normalize();
            if (ctlpoint2.cross(ctlpoint1, scratchPoints[2]).norm() > 0.001D)
                return false;
        }

        return true;
    }

    /**
     * Fits a circle through the first point and the points at one third and two thirds of the
     * list. Every point must then lie at the same distance from its center to within a relative
     * 1e-12.
     */
    private boolean isCircleSection(int ai[]) {
        int i = ai == null ? 0 : ai.length;
        if (i < 3)
            return false;
        GeometryEntity geometryentity = getGeometry();
        scratchPoints[0] = geometryentity.getPoint(ai[0], scratchPoints[0]);
        scratchPoints[1] = geometryentity.getPoint(ai[i / 3], scratchPoints[1]);
        scratchPoints[2] = geometryentity.getPoint(ai[2 * i / 3], scratchPoints[2]);
        PAN_CtlPoint ctlpoint = GeometryMath.circleCenter(scratchPoints, null);
        if (ctlpoint == null)
            return false;
        double d = scratchPoints[0].offset(ctlpoint).norm();
        for (; i-- > 1;) {
            double d1 = geometryentity.getPoint(ai[i], scratchPoints[0]).offset(ctlpoint).norm();
            if (Math.abs(d1 - d) / d > 1E-12D)
                return false;
        }

        return true;
    }

    private static final boolean isFinite(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    private static final boolean isFinitePoint(PAN_CtlPoint ctlpoint) {
        return ctlpoint != null && isFiniteXYZ(ctlpoint.x, ctlpoint.y, ctlpoint.z);
    }

    private static final boolean isFiniteXYZ(double d, double d1, double d2) {
        return isFinite(d) && isFinite(d1) && isFinite(d2);
    }

    // Points generated on an arc edge get negative ids: edge id in the high bits, point number in the low byte.
    private static int encodeEdgeKey(int i, int j) {
        return -(i << 8) - j;
    }

    /**
     * Inverse of encodeEdgeKey for the edge part: -(-770) >> 8 = 3. The result is the 1-based edge
     * id.
     */
    private static int decodeEdgeKey(int i) {
        return -i >> 8;
    }

    /**
     * Inverse of encodeEdgeKey for the point part: 770 & 0xff = 2. The result is the 1-based point
     * number along the arc.
     */
    private static int decodeFaceKey(int i) {
        return -i & 0xff;
    }

    /**
     * Grows by at least READ_CHUNK or the current length, whichever is larger, and never past
     * count; the long sum keeps a large length from overflowing. With READ_CHUNK 1024, length 1024
     * and count 5000 give 2048, and length 4096 and count 5000 give 5000.
     */
    private static int grownLength(int length, int count) {
        return (int)Math.min(count, length + (long)Math.max(length, READ_CHUNK));
    }

    Object self() {
        return this;
    }

    /**
     * Takes over the other topology's arrays by reference, so later changes to them are seen by
     * both.
     */
    void assignFrom(Object obj) {
        if (obj == null || !(obj instanceof MeshTopology))
            return;
        MeshTopology meshtopology = (MeshTopology)obj;
        vertexCount = meshtopology.vertexCount;
        edgeCount = meshtopology.edgeCount;
        faceCount = meshtopology.faceCount;
        faceIdCapacity = meshtopology.faceIdCapacity;
        faceData = meshtopology.faceData;
        edgeData = meshtopology.edgeData;
        sectionFaces = meshtopology.sectionFaces;
        sectionEdges = meshtopology.sectionEdges;
        vertexFlags = meshtopology.vertexFlags;
        vertexEdgeIds = meshtopology.vertexEdgeIds;
        faceIds = meshtopology.faceIds;
        topologyValid = meshtopology.topologyValid;
    }

    
    int getFaceCount() {
        return faceCount;
    }

    int getEdgeCount() {
        return edgeCount;
    }

    /**
     * Bit 1 of stateFlags is the modified marker that lets computeVertexCount rebuild its caches.
     */
    void markModified() {
        stateFlags |= 1;
    }

    boolean isModified() {
        return (stateFlags & 1) != 0;
    }

    /**
     * Builds the packed face table. The first faceCount ints hold the start offset of each record,
     * and the records follow. Two faces with 3 and 0 vertices have data sizes 10 and 7, giving an
     * array of 17 + 2 = 19 ints with offsets 2 and 12. The section array is dropped afterwards, so
     * everything must be in it before this runs.
     */
    private void packFaces() {
        FaceEntity afaceentity[] = sectionFaces;
        if (afaceentity == null)
            return;
        int i = 0;
        for (int j = 0; j < faceCount; j++)
            i += afaceentity[j].dataSize();

        int ai[] = new int[i + faceCount];
        int k = faceCount;
        for (int l = 0; l < faceCount; l++) {
            ai[l] = k;
            k = afaceentity[l].writeTo(ai, k);
        }

        faceData = ai;
        sectionFaces = null;
    }

    /**
     * Same layout as packFaces, for edges. After this, edges are reached only through edgeData,
     * and getEdgeRef rebuilds shared template objects from it.
     */
    private void packEdges() {
        EdgeEntity aedgeentity[] = sectionEdges;
        if (aedgeentity == null)
            return;
        int i = 0;
        for (int j = 0; j < edgeCount; j++)
            i += aedgeentity[j].dataSize();

        int ai[] = new int[i + edgeCount];
        int k = edgeCount;
        for (int l = 0; l < edgeCount; l++) {
            ai[l] = k;
            k = aedgeentity[l].writeTo(ai, k);
        }

        edgeData = ai;
        sectionEdges = null;
    }

    /**
     * With no section array, the returned object is one of the shared templates, refilled from
     * edgeData on every call. It is overwritten by the next call and must not be kept.
     */
    private EdgeEntity getEdgeRef(int i) {
        if (sectionEdges != null)
            return sectionEdges[i];
        int j = edgeTemplate.flagsAt(edgeData, i);
        EdgeEntity edgeentity;
        // The order of the tests matters: arc bits (6) win over the line bit (1), and the line bit
        // wins over the vertex bit (8). readFrom and edgeShapeKindAt use the same order, so a
        // record is read back as the subclass that wrote it.
        if ((j & 6) != 0)
            edgeentity = arcTemplate;
        else
        if ((j & 1) != 0)
            edgeentity = lineTemplate;
        else
        if ((j & 8) != 0)
            edgeentity = vertexTemplate;
        else
            edgeentity = edgeTemplate;
        edgeentity.readPacked(edgeData, i);
        return edgeentity;
    }

    void pack() {
        packFaces();
        packEdges();

    }

    
    private class VertexEntity extends EdgeEntity implements Serializable {

        @Override
        int getShapeKind() {
            return 9;
        }

        VertexEntity(int i) {
            super(i);
        }

        VertexEntity(int i, int ai[]) {
            super(i, ai);
        }

        VertexEntity(int i, short word0) {
            super(i, word0);
        }

        VertexEntity(int i, int ai[], short word0) {
            super(i, ai, word0);
        }
    }

    private class ArcEdge extends EdgeEntity implements VueArcInfo, Serializable {

        double ratioValue;
        double radiusValue;
        double startAngle;
        double endAngle;
        PAN_CtlPoint centerPoint;
        PAN_CtlPoint majorAxisPoint;
        PAN_CtlPoint minorAxisPoint;
        PAN_CtlPoint normalPoint;

        @Override
        int getShapeKind() {
            return 3;
        }

        public double getRadius() {
            return radiusValue;
        }

        void setRadius(double d) {
            if (isFinite(d))
                radiusValue = d;
        }

        /**
         * A zero ratio is derived lazily from the axis lengths when both axes exist, and the
         * result is cached.
         */
        @Override
        public double getRatio() {
            if (ratioValue == 0.0D && majorAxisPoint != null && minorAxisPoint != null)
                ratioValue = minorAxisPoint.norm() / majorAxisPoint.norm();
            return ratioValue;
        }

        void setRatio(double d) {
            if (isFinite(d))
                ratioValue = d;
        }

        void setStartAngle(double d) {
            if (isFinite(d))
                startAngle = d;
        }

        void setEndAngle(double d) {
            if (isFinite(d))
                endAngle = d;
        }

        @Override
        public double getStartAngle() {
            return startAngle;
        }

        @Override
        public double getEndAngle() {
            return endAngle;
        }

        @Override
        public PAN_CtlPoint getCenter(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint ctlpoint1 = getCenterPoint();
            if (ctlpoint1 == null)
                ctlpoint = null;
            else
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(ctlpoint1);
            else
                ctlpoint.setPoint(ctlpoint1);
            return ctlpoint;
        }

        PAN_CtlPoint getCenterPoint() {
            return centerPoint;
        }

        void setCenterPoint(PAN_CtlPoint ctlpoint) {
            centerPoint = isFinitePoint(ctlpoint) ? ctlpoint : null;
        }

        @Override
        public PAN_CtlPoint getNormal(PAN_CtlPoint ctlpoint) {
            return computeNormal(ctlpoint);
        }

        @Override
        public PAN_CtlPoint getMajorAxis(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint ctlpoint1 = getMajorAxisPoint();
            if (ctlpoint1 == null)
                ctlpoint = null;
            else
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(ctlpoint1);
            else
                ctlpoint.setPoint(ctlpoint1);
            return ctlpoint;
        }

        PAN_CtlPoint getMajorAxisPoint() {
            return majorAxisPoint;
        }

        void setMajorAxisPoint(PAN_CtlPoint ctlpoint) {
            majorAxisPoint = isFinitePoint(ctlpoint) ? ctlpoint : null;
        }

        @Override
        public PAN_CtlPoint getMinorAxis(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint ctlpoint1 = getMinorAxisPoint();
            if (ctlpoint1 == null)
                ctlpoint = null;
            else
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(ctlpoint1);
            else
                ctlpoint.setPoint(ctlpoint1);
            return ctlpoint;
        }

        PAN_CtlPoint getMinorAxisPoint() {
            return minorAxisPoint;
        }

        void setMinorAxisPoint(PAN_CtlPoint ctlpoint) {
            minorAxisPoint = isFinitePoint(ctlpoint) ? ctlpoint : null;
        }

        @Override
        double computeLength() {
            if (getVertexCount() > 2 && centerPoint != null && isFinite(endAngle) && isFinite(startAngle) && isFinite(radiusValue) && radiusValue > 0.0D && isFinite(ratioValue) && ratioValue > 0.0D)
                return GeometryMath.ellipseArcLength(radiusValue, ratioValue, startAngle, endAngle, false);
            else
                return super.computeLength();
        }

        @Override
        PAN_CtlPoint computeMiddlePoint(PAN_CtlPoint ctlpoint) {
            if (!isBoundary() && normalPoint == null)
                Messages.error("Failed to compute middle point for Arc : not enough information", new Exception("Failed to compute middle point for Arc : not enough information"));
            Pan2DArc pan2darc = new Pan2DArc();
            pan2darc.setRadius(radiusValue);
            pan2darc.setRatio(ratioValue);
            pan2darc.setMinorAxis(minorAxisPoint);
            pan2darc.setMajorAxis(majorAxisPoint);
            pan2darc.setClosed(false);
            pan2darc.setCenter(centerPoint);
            double d = GeometryMath.polarToParametricAngle(startAngle, ratioValue);
            double d1 = GeometryMath.polarToParametricAngle(endAngle, ratioValue);
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint();
            return GeometryMath.pointAtHalfLength(pan2darc, d, d1, ctlpoint, null);
        }

        /**
         * Missing data is derived. A normal without a major axis (or the reverse) yields a
         * perpendicular vector by swapping and negating components. The minor axis is normal ×
         * major. A streamed radius and ratio rescale the axes, and ratio falls back to the axis
         * length ratio or 1. Arcs without vertices default to a full turn (0 to 2π) and are then
         * tessellated.
         */
        @Override
        void readEntity(ConvertedInputStream convertedinputstream, byte byte0) throws IOException {
            super.readEntity(convertedinputstream, byte0);
            int i = getVertexCount();
            if ((getFlags() & 0x10) != 0)
                setCenterPoint(new PAN_CtlPoint(convertedinputstream.readFloat(), convertedinputstream.readFloat(), convertedinputstream.readFloat()));
            boolean flag = (getFlags() & 0x400) != 0;
            if (flag)
                normalPoint = new PAN_CtlPoint(convertedinputstream.readFloat(), convertedinputstream.readFloat(), convertedinputstream.readFloat());
            boolean flag1 = (getFlags() & 0x4000) != 0;
            if (flag1) {
                majorAxisPoint = new PAN_CtlPoint(convertedinputstream.readFloat(), convertedinputstream.readFloat(), convertedinputstream.readFloat());
                if (normalPoint == null && i == ENTITY_ZERO)
                    if (majorAxisPoint.z != 0.0D)
                        normalPoint = new PAN_CtlPoint(majorAxisPoint.x, -majorAxisPoint.z, majorAxisPoint.y);
                    else
                        normalPoint = new PAN_CtlPoint(majorAxisPoint.y, -majorAxisPoint.x, majorAxisPoint.z);
            } else
            if (normalPoint != null && i == ENTITY_ZERO) {
                if (normalPoint.z != 0.0D)
                    majorAxisPoint = new PAN_CtlPoint(normalPoint.z, normalPoint.y, -normalPoint.x);
                else
                    majorAxisPoint = new PAN_CtlPoint(normalPoint.y, -normalPoint.x, normalPoint.z);
            }
            if (normalPoint != null && majorAxisPoint != null)
                minorAxisPoint = normalPoint.cross(majorAxisPoint);
            boolean flag2 = (getFlags() & 0x80) != 0;
            if (flag2) {
                radiusValue = convertedinputstream.readFloat();
                if (majorAxisPoint != null)
                    majorAxisPoint.normalize().scale(radiusValue);
            } else
            if (majorAxisPoint != null)
                radiusValue = majorAxisPoint.norm();
            boolean flag3 = (getFlags() & 0x40) != 0;
            if (flag3) {
                ratioValue = convertedinputstream.readFloat();
                if (minorAxisPoint != null)
                    minorAxisPoint.normalize().scale(majorAxisPoint.norm() * ratioValue);
            } else
            if (flag1 && minorAxisPoint != null)
                ratioValue = minorAxisPoint.norm() / majorAxisPoint.norm();
            else
                ratioValue = 1.0D;
            boolean flag4 = (getFlags() & 0x100) != 0;
            if (flag4) {
                setStartAngle(convertedinputstream.readFloat());
                setEndAngle(convertedinputstream.readFloat());
            } else
            if (i == ENTITY_ZERO) {
                setStartAngle(0.0D);
                setEndAngle(6.2831853071795862D);
            }
            if (i == ENTITY_ZERO)
                generateTessellation();
            updateValues();
        }

        /**
         * With three or more points, a missing end angle is filled from the sweep, and missing
         * axes are computed. With one or two points nothing is derived.
         */
        void updateValues() {
            if (getVertexCount() > 2) {
                if (centerPoint != null && !isFinite(endAngle) && isFinite(startAngle))
                    setEndAngle(getStartAngle() + computeSweepAngle());
                if (majorAxisPoint == null || minorAxisPoint == null)
                    computeAxes(normalPoint);
            } else
            if (getVertexCount() > 0)
                Messages.debugMsg("(Arc - updateValues) less than 3 tessellation points! ");
        }

        /**
         * Uses the first point and the points at one third and two thirds of the list, so at least
         * three points are needed.
         */
        PAN_CtlPoint computeNormal(PAN_CtlPoint ctlpoint) {
            if (normalPoint != null)
                return normalPoint;
            int i = getVertexCount();
            if (i < 3) {
                Messages.debugMsg("Failed to compute arc normal: Don't have enought points");
                return null;
            }
            GeometryEntity geometryentity = getGeometry();
            PAN_CtlPoint ctlpoint1 = scratchPoints[0] = geometryentity.getPoint(getVertexAt(0), scratchPoints[0]);
            PAN_CtlPoint ctlpoint2 = scratchPoints[1] = geometryentity.getPoint(getVertexAt(i / 3), scratchPoints[1]);
            PAN_CtlPoint ctlpoint3 = scratchPoints[2] = geometryentity.getPoint(getVertexAt((2 * i) / 3), scratchPoints[2]).offset(ctlpoint2);
            return ctlpoint2.offset(ctlpoint1).cross(ctlpoint3, ctlpoint).normalize();
        }

        /**
         * The major axis comes from the minor axis, the normal and the radius or ratio, or else
         * from the direction to the first point rotated by the start angle. The minor axis is
         * normal × major scaled by the ratio. Returns whether both axes now exist.
         */
        boolean computeAxes(PAN_CtlPoint ctlpoint) {
            if (majorAxisPoint != null && minorAxisPoint != null)
                return true;
            if (ctlpoint == null) {
                ctlpoint = scratchPoints[2] = computeNormal(scratchPoints[2]);
                if (ctlpoint == null) {
                    Messages.debugMsg("Failed to compute arc axes: Normal is not valid");
                    return majorAxisPoint != null && minorAxisPoint != null;
                }
            }
            double d = getRatio();
            if (majorAxisPoint == null)
                if (minorAxisPoint != null) {
                    if (isFinite(radiusValue) && radiusValue >= 0.0D) {
                        majorAxisPoint = minorAxisPoint.cross(ctlpoint).normalize().scale(radiusValue);
                    } else
                    if (isFinite(d) && d > 0.0D)
                        majorAxisPoint = minorAxisPoint.cross(ctlpoint).scale(1.0D / d);
                    else
                        Messages.debugMsg("Failed to compute arc major axis: Neither radius, nor ratio are valid");
                } else
                if (centerPoint == null)
                    Messages.debugMsg("Failed to compute arc major axis: Center is not valid");
                else
                if (!isFinite(startAngle))
                    Messages.debugMsg("Failed to compute arc major axis: Start angle is not valid");
                else
                if (!isFinite(radiusValue) || radiusValue < 0.0D) {
                    Messages.debugMsg("Failed to compute arc major axis: Radius is not valid");
                } else {
                    double d1 = getStartAngle();
                    PAN_CtlPoint ctlpoint1 = getCenterPoint();
                    PAN_CtlPoint ctlpoint2 = getGeometry().getPoint(getVertexAt(0), null).offset(ctlpoint1).normalize();
                    PAN_CtlPoint ctlpoint3 = scratchPoints[1] = ctlpoint.cross(ctlpoint2, scratchPoints[1]);
                    majorAxisPoint = ctlpoint2.scale(Math.cos(d1)).offset(ctlpoint3.scale(Math.sin(d1))).scale(radiusValue);
                }
            if (minorAxisPoint == null)
                if (majorAxisPoint == null)
                    Messages.debugMsg("Failed to compute arc minor axis: Major axis is not valid");
                else
                if (isFinite(d) && d > 0.0D)
                    minorAxisPoint = ctlpoint.cross(majorAxisPoint).scale(d);
                else
                    Messages.debugMsg("Failed to compute arc minor axis: Ratio is not valid");
            return majorAxisPoint != null && minorAxisPoint != null;
        }

        /**
         * The acos of the start and end directions gives the short angle. If the vectors from the
         * middle point to both ends point the same way, the middle lies on the far side, and the
         * reflex angle 2π − d is used. The dot product is clamped to [-1, 1] so rounding cannot
         * make acos return NaN.
         */
        double computeSweepAngle() {
            double d = 0.0D;
            int i = getVertexCount();
            GeometryEntity geometryentity = getGeometry();
            PAN_CtlPoint ctlpoint = getCenterPoint();
            if (i < 3)
                Messages.debugMsg("Failed to compute arc sweep angle: Don't have enought points");
            else
            if (ctlpoint == null) {
                Messages.debugMsg("Failed to compute arc sweep angle: Arc center is not valid");
            } else {
                PAN_CtlPoint ctlpoint1 = scratchPoints[0] = geometryentity.getPoint(getVertexAt(0), scratchPoints[0]).offset(ctlpoint).normalize();
                PAN_CtlPoint ctlpoint2 = scratchPoints[1] = geometryentity.getPoint(getVertexAt(i - 1), scratchPoints[1]).offset(ctlpoint).normalize();
                PAN_CtlPoint ctlpoint3 = scratchPoints[2] = geometryentity.getPoint(getVertexAt(i / 2), scratchPoints[2]).offset(ctlpoint).normalize();
                double d1 = ctlpoint1.dot(ctlpoint2);
                if (d1 > 1.0D)
                    d1 = 1.0D;
                else
                if (d1 < -1D)
                    d1 = -1D;
                d = Math.acos(d1);
                if (ctlpoint1.offset(ctlpoint3).dot(ctlpoint2.offset(ctlpoint3)) > 0.0D)
                    d = 6.2831853071795862D - d;
            }
            return d;
        }

        /**
         * Needs both center and normal. The offset is radius times the unit major and minor axes
         * rotated by the angle plus the start angle.
         */
        public PAN_CtlPoint pointAtAngle(PAN_CtlPoint ctlpoint, double d) {
            if (centerPoint == null || normalPoint == null)
                return null;
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(centerPoint);
            else
                ctlpoint.setPoint(centerPoint);
            PAN_CtlPoint ctlpoint1 = scratchPoints[0];
            PAN_CtlPoint ctlpoint2 = getMajorAxis(ctlpoint1).normalize();
            ctlpoint1 = scratchPoints[1];
            PAN_CtlPoint ctlpoint3 = getMinorAxis(ctlpoint1).normalize();
            d += getStartAngle();
            double d1 = Math.cos(d);
            double d2 = Math.sin(d);
            ctlpoint.x += radiusValue * (ctlpoint2.x * d1 + ctlpoint3.x * d2);
            ctlpoint.y += radiusValue * (ctlpoint2.y * d1 + ctlpoint3.y * d2);
            ctlpoint.z += radiusValue * (ctlpoint2.z * d1 + ctlpoint3.z * d2);
            return ctlpoint;
        }

        /**
         * Point numbers are 1-based, so point 1 lies at the start angle.
         */
        public PAN_CtlPoint pointAt(int i, PAN_CtlPoint ctlpoint) {
            return pointAtAngle(ctlpoint, (i - 1) * defaultAngleStep());
        }

        /**
         * The step is 10 degrees (0.1745 rad). A sweep under 80 degrees (1.396 rad) is split into
         * 8 steps instead, so short arcs still get several points.
         */
        private double defaultAngleStep() {
            double d = 0.17453292519943295D;
            if (Math.abs(getStartAngle() - getEndAngle()) < 1.3962634015954636D)
                d = Math.abs(getStartAngle() - getEndAngle()) / 8D;
            return d;
        }

        @Override
        void setVertexIds(int ai[]) {
            super.setVertexIds(ai);
            if (ai == null)
                generateTessellation();
        }

        boolean isFirst(int i) {
            return i == 0 ? true : false;
        }

        /**
         * Only boundary arcs with no vertices get generated points. There are floor(sweep / step)
         * + 1 of them, so a sweep of about 0.8 rad with a step of 0.1 gives roughly 9 points.
         * Their ids are negative keys from encodeEdgeKey, decoded later by getArcPoint.
         */
        private void generateTessellation() {
            if (getVertexCount() > 0 || !isBoundary())
                return;
            int i = getEntityId();
            double d = defaultAngleStep();
            int j = (int)(Math.abs(getStartAngle() - getEndAngle()) / d) + 1;
            int ai[] = new int[j];
            for (int k = 0; k < j; k++)
                ai[k] = encodeEdgeKey(i, k + 1);

            setVertexIds(ai);

        }

        /**
         * Four doubles (ratio, radius, start and end angles), plus three doubles for each point
         * the flags say is present. Each double takes two ints. This must match writeTo and
         * readPacked exactly, or the offsets of later records shift.
         */
        @Override
        int dataSize() {
            int i = 4;
            if ((getFlags() & 0x10) != 0)
                i += 3;
            if ((getFlags() & 0x4000) != 0)
                i += 3;
            if ((getFlags() & 0x400) != 0)
                i += 3;
            return super.dataSize() + (2 * i);
        }

        @Override
        int writeTo(int ai[], int i) {
            i = super.writeTo(ai, i);
            i = writeDouble(ratioValue, ai, i);
            i = writeDouble(radiusValue, ai, i);
            i = writeDouble(startAngle, ai, i);
            i = writeDouble(endAngle, ai, i);
            if ((getFlags() & 0x10) != 0)
                i = writePoint(centerPoint, ai, i, true);
            if ((getFlags() & 0x4000) != 0)
                i = writePoint(majorAxisPoint, ai, i, true);
            if ((getFlags() & 0x400) != 0)
                i = writePoint(normalPoint, ai, i, true);
            return i;
        }

        @Override
        int readPacked(int ai[], int i) {
            int j = super.readPacked(ai, i);
            ratioValue = readDouble(ai, j);
            j += 2;
            radiusValue = readDouble(ai, j);
            j += 2;
            startAngle = readDouble(ai, j);
            j += 2;
            endAngle = readDouble(ai, j);
            j += 2;
            if ((getFlags() & 0x10) != 0) {
                centerPoint = readPoint(ai, j, centerPoint);
                j += 6;
            } else {
                centerPoint = null;
            }
            if ((getFlags() & 0x4000) != 0) {
                majorAxisPoint = readPoint(ai, j, majorAxisPoint);
                j += 6;
            } else {
                majorAxisPoint = null;
            }
            if ((getFlags() & 0x400) != 0) {
                normalPoint = readPoint(ai, j, normalPoint);
                j += 6;
            } else {
                normalPoint = null;
            }
            minorAxisPoint = null;
            updateValues();
            return j;
        }

        ArcEdge(int i) {
            super(i);
            ratioValue = 0.0D;
            radiusValue = -1D;
            startAngle = Double.NaN;
            endAngle = Double.NaN;
            centerPoint = null;
            majorAxisPoint = null;
            minorAxisPoint = null;
            normalPoint = null;
        }

        ArcEdge(int i, int ai[]) {
            super(i, ai);
            ratioValue = 0.0D;
            radiusValue = -1D;
            startAngle = Double.NaN;
            endAngle = Double.NaN;
            centerPoint = null;
            majorAxisPoint = null;
            minorAxisPoint = null;
            normalPoint = null;
        }

        ArcEdge(int i, short word0) {
            super(i, word0);
            ratioValue = 0.0D;
            radiusValue = -1D;
            startAngle = Double.NaN;
            endAngle = Double.NaN;
            centerPoint = null;
            majorAxisPoint = null;
            minorAxisPoint = null;
            normalPoint = null;
        }

        ArcEdge(int i, int ai[], short word0) {
            super(i, ai, word0);
            ratioValue = 0.0D;
            radiusValue = -1D;
            startAngle = Double.NaN;
            endAngle = Double.NaN;
            centerPoint = null;
            majorAxisPoint = null;
            minorAxisPoint = null;
            normalPoint = null;
        }
    }

    private class LineEdge extends EdgeEntity
        implements Serializable {

        @Override
        int getShapeKind() {
            return 2;
        }

        @Override
        PAN_CtlPoint computeMiddlePoint(PAN_CtlPoint ctlpoint) {
            int i = getVertexCount();
            GeometryEntity geometryentity = getGeometry();
            if (i < 2) {
                Messages.debugMsg("Can't get edge properties: Inconsistent data");
                return null;
            }
            PAN_CtlPoint ctlpoint1 = geometryentity.getPoint(getVertexAt(0), null);
            PAN_CtlPoint ctlpoint2 = geometryentity.getPoint(getVertexAt(i - 1), null);
            ctlpoint1.translate(ctlpoint2).scale(0.5D);
            ctlpoint2.normalize();
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(ctlpoint1);
            else
                ctlpoint.setPoint(ctlpoint1);
            return ctlpoint;
        }

        @Override
        double computeLength() {
            int i = getVertexCount();
            GeometryEntity geometryentity = getGeometry();
            if (i < 2) {
                Messages.debugMsg("Can't get edge properties: Inconsistent data");
                return 0.0D;
            }
            PAN_CtlPoint ctlpoint = geometryentity.getPoint(getVertexAt(0), null);
            PAN_CtlPoint ctlpoint1 = geometryentity.getPoint(getVertexAt(i - 1), null);
            // Halving the sum and doubling the distance back gives the plain distance between the
            // end points.
            ctlpoint.translate(ctlpoint1).scale(0.5D);
            return ctlpoint1.offset(ctlpoint).norm() * 2D;
        }

        @Override
        PAN_CtlPoint computeStartTangent(PAN_CtlPoint ctlpoint) {
            int i = getVertexCount();
            GeometryEntity geometryentity = getGeometry();
            if (i < 2) {
                Messages.debugMsg("Can't get edge properties: Inconsistent data");
                return null;
            }
            PAN_CtlPoint ctlpoint1 = geometryentity.getPoint(getVertexAt(0), null);
            ctlpoint = geometryentity.getPoint(getVertexAt(i - 1), ctlpoint);
            ctlpoint.offset(ctlpoint1);
            ctlpoint.normalize();
            return ctlpoint;
        }

        @Override
        PAN_CtlPoint computeEndTangent(PAN_CtlPoint ctlpoint) {
            return computeStartTangent(ctlpoint);
        }

        @Override
        PAN_CtlPoint computeMidTangent(PAN_CtlPoint ctlpoint) {
            return computeStartTangent(ctlpoint);
        }

        LineEdge(int i) {
            super(i);
        }

        LineEdge(int i, int ai[]) {
            super(i, ai, (short) 1);
        }

        LineEdge(int i, short word0) {
            super(i, word0);
        }

        LineEdge(int i, int ai[], short word0) {
            super(i, ai, word0);
        }
    }

    private class EdgeEntity extends TopoEntity
        implements Serializable {

        int getShapeKind() {
            return 0;
        }

        /**
         * A two-entry list with equal ids collapses to a single id, so getEdgeFaceCount and
         * enumerateFaces see one entry instead of a repeated one.
         */
        @Override
        void setVertexIds(int ai[]) {
            if (ai != null && ai.length == 2 && ai[0] == ai[1]) {
                super.setVertexIds(new int[] {
                    ai[0]
                });
            } else {
                super.setVertexIds(ai);
            }
        }

        boolean isCurved() {
            return (getFlags() & 0x1000) == 0;
        }

        boolean isCurvedAt(int ai[], int i) {
            return (flagsAt(ai, i) & 0x1000) == 0;
        }

        /**
         * Mask 0x2800 combines bits 0x2000 and 0x800. An edge counts as a boundary if either is
         * set, and as a seam only when 0x2000 is set without 0x800.
         */
        boolean isBoundary() {
            return (getFlags() & 0x2800) != 0;
        }

        boolean isBoundaryAt(int ai[], int i) {
            return (flagsAt(ai, i) & 0x2800) != 0;
        }

        boolean isSeam() {
            return (getFlags() & 0x2800) == 8192;
        }

        boolean isSeamAt(int ai[], int i) {
            return (flagsAt(ai, i) & 0x2800) == 8192;
        }

        /**
         * Walks the polyline until half the total length is covered, then interpolates back along
         * the last segment. Vertex ids above the geometry's level are skipped.
         */
        PAN_CtlPoint computeMiddlePoint(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint ctlpoint1 = null;
            PAN_CtlPoint ctlpoint2 = null;
            GeometryEntity geometryentity = getGeometry();
            int i = geometryentity.getLevel();
            double d = 0.0D;
            double d1 = 0.0D;
            double d2 = 0.5D * computeLength();
            for (int j = 0; d < d2 && j < getVertexCount(); j++)
                if (ctlpoint2 == null) {
                    int i1 = getVertexAt(j);
                    if (i1 <= i) {
                        ctlpoint2 = geometryentity.getPoint(i1, null);
                        ctlpoint1 = new PAN_CtlPoint(ctlpoint2);
                    }
                } else {
                    int k = getVertexAt(j);
                    if (k <= i) {
                        ctlpoint1.setPoint(ctlpoint2);
                        geometryentity.getPoint(k, ctlpoint2);
                        d1 = ctlpoint1.offset(ctlpoint2).norm();
                        d += d1;
                    }
                }

            if (ctlpoint2 != null) {
                ctlpoint1 = ctlpoint2.add(ctlpoint1, (d - d2) / d1);
                if (ctlpoint == null)
                    ctlpoint = new PAN_CtlPoint(ctlpoint1);
                else
                    ctlpoint.setPoint(ctlpoint1);
            }
            return ctlpoint;
        }

        double computeLength() {
            PAN_CtlPoint ctlpoint = null;
            PAN_CtlPoint ctlpoint1 = null;
            GeometryEntity geometryentity = getGeometry();
            int i = geometryentity.getLevel();
            double d = 0.0D;
            for (int j = 0; j < getVertexCount(); j++)
                if (ctlpoint1 == null) {
                    int k = getVertexAt(j);
                    if (k <= i) {
                        ctlpoint1 = geometryentity.getPoint(k, null);
                        ctlpoint = new PAN_CtlPoint(ctlpoint1);
                    }
                } else {
                    int l = getVertexAt(j);
                    if (l <= i) {
                        ctlpoint.setPoint(ctlpoint1);
                        d += ctlpoint.offset(geometryentity.getPoint(l, ctlpoint1)).norm();
                    }
                }

            return d;
        }

        PAN_CtlPoint computeStartTangent(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint ctlpoint1 = null;
            PAN_CtlPoint ctlpoint2 = null;
            GeometryEntity geometryentity = getGeometry();
            PAN_CtlPoint ctlpoint3 = geometryentity.getPoint(getVertexAt(0), ctlpoint1);
            PAN_CtlPoint ctlpoint4 = geometryentity.getPoint(getVertexAt(1), ctlpoint2);
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint();
            ctlpoint.setPoint(ctlpoint4.offset(ctlpoint3).normalize());
            return ctlpoint;
        }

        PAN_CtlPoint computeEndTangent(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint ctlpoint1 = null;
            PAN_CtlPoint ctlpoint2 = null;
            GeometryEntity geometryentity = getGeometry();
            int i = geometryentity.getLevel();
            double d = 0.0D;
            double d1 = 0.0D;
            double d2 = 0.5D * computeLength();
            for (int j = 0; d < d2 && j < getVertexCount(); j++)
                if (ctlpoint2 == null) {
                    int k = getVertexAt(j);
                    if (k <= i) {
                        ctlpoint2 = geometryentity.getPoint(k, null);
                        ctlpoint1 = new PAN_CtlPoint(ctlpoint2);
                    }
                } else {
                    int l = getVertexAt(j);
                    if (l <= i) {
                        ctlpoint1.setPoint(ctlpoint2);
                        d1 = ctlpoint1.offset(geometryentity.getPoint(l, ctlpoint2)).norm();
                        d += d1;
                    }
                }

            return (new PAN_CtlPoint(ctlpoint1.scale(-1D).normalize()));
        }

        PAN_CtlPoint computeMidTangent(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint ctlpoint1 = null;
            PAN_CtlPoint ctlpoint2 = null;
            GeometryEntity geometryentity = getGeometry();
            int i = getVertexCount() - 2;
            PAN_CtlPoint ctlpoint3 = geometryentity.getPoint(getVertexAt(i), ctlpoint1);
            PAN_CtlPoint ctlpoint4 = geometryentity.getPoint(getVertexAt(i + 1), ctlpoint2);
            return (new PAN_CtlPoint(ctlpoint4.offset(ctlpoint3).normalize()));
        }

        @Override
        void readEntity(ConvertedInputStream convertedinputstream, byte byte0)
            throws IOException {
            super.readEntity(convertedinputstream, byte0);
        }

        @Override
        int dataSize() {
            return super.dataSize();
        }

        @Override
        int writeTo(int ai[], int i) {
            return super.writeTo(ai, i);
        }

        /**
         * Records, for each listed vertex, the 1-based id of this edge, so a vertex later ends up
         * with the last edge that lists it. The list stops at the first non-positive id, which is
         * how generated arc points (negative keys) are left out. Only edges with flag 0x1000 clear
         * mark their first and last vertex in the bit set.
         */
        void markVertices(int ai[], int i, BitArray bitarray, BitSet bitset) {
            int j = offsetAt(ai, i, 4);
            int k = ai[j];
            if (k <= 0)
                return;
            j++;
            for (int l = 0; l < k; l++) {
                int i1 = ai[j + l];
                if (i1 <= 0)
                    break;
                bitarray.set(i + 1, i1 - 1);
            }

            if (isCurvedAt(ai, i)) {
                int j1 = ai[j];
                if (j1 <= 0)
                    return;
                bitset.set(j1 - 1);
                j1 = ai[(j + k) - 1];
                if (j1 <= 0)
                    return;
                bitset.set(j1 - 1);
            }
        }

        /**
         * Matches only edges with exactly two vertices, in either order. Out-of-range indices give
         * false instead of throwing.
         */
        boolean connectsVertices(int ai[], int i, int j, int k) {
            if (i < 0 || i >= edgeCount)
                return false;
            int l = offsetAt(ai, i, 4);
            if (ai[l] != 2)
                return false;
            int i1 = ai[++l];
            int j1 = ai[++l];
            return i1 == j && j1 == k || i1 == k && j1 == j;
        }

        /**
         * Yields at most two ids: the first listed vertex, and the last one only if it differs
         * from the first. An empty list yields nothing.
         */
        IntIterator enumerateFaces(int ai[], int i) {
            int j = offsetAt(ai, i, 4);
            final int count = ai[j];
            final int first;
            if (count > 0)
                first = ai[++j];
            else
                first = 0;
            final int last = count <= 1 ? first : ai[(j + count) - 1];
            return new IntIterator() {
                private int position;

                @Override
                public boolean hasNext() {
                    return count > 0 && (position == 0 || position == 1 && first != last);
                }

                @Override
                public int next()
                    throws NoSuchElementException {
                    if (!hasNext())
                        throw new NoSuchElementException("Out of enumerator scoop");
                    else
                        return ++position == 1 ? first : last;
                }



                {
                    position = 0;
                }
            };
        }

        /**
         * Returns 2 for a two-entry list with distinct ids, 1 when both ids are the same, and 0
         * for any other length.
         */
        int getEdgeFaceCount(int ai[], int i) {
            int j = offsetAt(ai, i, 4);
            if (ai[j] == 2) {
                int k = ai[++j];
                int l = ai[++j];
                return k == l ? 1 : 2;
            } else {
                return 0;
            }
        }

        /**
         * Uses the same flag precedence as getEdgeRef: line first, then arc, then vertex. It
         * returns the matching getShapeKind value.
         */
        int edgeShapeKindAt(int ai[], int i) {
            int j = flagsAt(ai, i);
            return (j & 1) != 0 ? 2 : (j & 6) != 0 ? 3 : (j & 8) != 0 ? 9 : 0;
        }

        EdgeEntity(int i) {
            super(i);
        }

        EdgeEntity(int i, int ai[]) {
            super(i, ai);
        }

        EdgeEntity(int i, short word0) {
            super(i, word0);
        }

        EdgeEntity(int i, int ai[], short word0) {
            super(i, ai, word0);
        }
    }

    private class FaceEntity extends TopoEntity
        implements Serializable {

        private PAN_CtlPoint faceCenter;
        private PAN_CtlPoint faceAxis;
        private double faceRadius;

        /**
         * Uses the same bit precedence as shapeKindAt: 1 cylinder, 2 sphere, 4 cone, 8 torus, 0x10
         * plane, matching the SHAPE_ constants.
         */
        int getShapeKind() {
            return (getFlags() & 1) != 0 ? 5 : (getFlags() & 2) != 0 ? 4 : (getFlags() & 4) != 0 ? 6 : (getFlags() & 8) != 0 ? 7 : (getFlags() & 0x10) != 0 ? 8 : 0;
        }

        PAN_CtlPoint getCenterPoint() {
            return faceCenter;
        }

        void setCenter(PAN_CtlPoint ctlpoint) {
            faceCenter = isFinitePoint(ctlpoint) ? ctlpoint : null;
        }

        PAN_CtlPoint getAxis() {
            return faceAxis;
        }

        void setAxis(PAN_CtlPoint ctlpoint) {
            faceAxis = isFinitePoint(ctlpoint) ? ctlpoint : null;
        }

        public double getRadius() {
            return faceRadius;
        }

        void setRadius(double d) {
            if (isFinite(d))
                faceRadius = d;
        }

        /**
         * Flags select the shape and optional fields. A cone's center is moved along its axis. For
         * a torus, the sign of the major radius is kept in i and applied to the minor radius.
         * Values sent for a face of unknown shape are read so the stream stays aligned, then
         * ignored.
         */
        @Override
        void readEntity(ConvertedInputStream convertedinputstream, byte byte0)
            throws IOException {
            PAN_CtlPoint ctlpoint = null;
            PAN_CtlPoint ctlpoint1 = null;
            super.readEntity(convertedinputstream, byte0);
            int i = 0;
            int j = getShapeKind();
            String s = j == 4 ? "sphere" : j == 5 ? "cylinder" : j == 6 ? "cone" : j == 7 ? "torus" : j == 8 ? "plane" : "face with unknown shape";
            if ((getFlags() & 0x200) != 0) {
                ctlpoint = new PAN_CtlPoint(convertedinputstream.readFloat(), convertedinputstream.readFloat(), convertedinputstream.readFloat());
                if (j == 0)
                    Messages.debugMsg("Streaming error: Sent center for face with unknown shape");
                else
                    setCenter(ctlpoint);
            }
            if ((getFlags() & 0x400) != 0) {
                ctlpoint1 = new PAN_CtlPoint(convertedinputstream.readFloat(), convertedinputstream.readFloat(), convertedinputstream.readFloat());
                if (j == 0) {
                    Messages.debugMsg("Streaming error: Sent axis for face with unknown shape");
                } else {
                    setAxis(ctlpoint1);
                    if (ctlpoint != null && j == 6)
                        ctlpoint.translate(ctlpoint1);
                }
            }
            if ((getFlags() & 0x100) != 0) {
                double d = convertedinputstream.readFloat();
                if (j == 0)
                    Messages.debugMsg("Streaming error: Sent radius for face with unknown shape");
                else
                if (j == 7) {
                    i = d <= 0.0D ? 0 : 1;
                    if (ctlpoint1 == null)
                        Messages.debugMsg("Missed to stream axis of " + s);
                    else
                        ctlpoint1.normalize().scale(i == 0 ? -d : d);
                } else
                if (d <= 0.0D)
                    Messages.debugMsg("Streamed " + s + " radius is not vaild: " + d);
                else
                if (j == 4)
                    setRadius(d);
                else
                if (ctlpoint1 == null)
                    Messages.debugMsg("Missed to stream axis of " + s);
                else
                if (j == 6)
                    ctlpoint1.scale(1.0D / d);
                else
                if (j == 5)
                    ctlpoint1.normalize().scale(d);
            }
            if ((getFlags() & 0x800) != 0) {
                double d1 = convertedinputstream.readFloat();
                if (j == 7) {
                    if (d1 <= 0.0D)
                        Messages.debugMsg("Streamed torus minor radius is not vaild: " + d1);
                    else
                        setRadius(i == 0 ? -d1 : d1);
                } else {
                    Messages.debugMsg("Streaming error: Sent minor radius for " + s);
                }
            } else
            if ((getFlags() & 8) > 0)
                Messages.debugMsg("Missed to stream minor radius of torus");
        }

        /**
         * Two ints for the radius double, plus six for each flagged point (center 0x200, axis
         * 0x400), in the order writeTo and readCenter, readAxis and readRadius expect.
         */
        @Override
        int dataSize() {
            int i = 2;
            if ((getFlags() & 0x200) != 0)
                i += 6;
            if ((getFlags() & 0x400) != 0)
                i += 6;
            return super.dataSize() + i;
        }

        @Override
        int writeTo(int ai[], int i) {
            i = super.writeTo(ai, i);
            if ((getFlags() & 0x200) != 0)
                i = writePoint(faceCenter, ai, i, true);
            if ((getFlags() & 0x400) != 0)
                i = writePoint(faceAxis, ai, i, true);
            i = writeDouble(faceRadius, ai, i);
            return i;
        }

        @Override
        int readPacked(int ai[], int i) {
            int j = super.readPacked(ai, i);
            if ((getFlags() & 0x200) != 0) {
                faceCenter = readPoint(ai, j, faceCenter);
                j += 6;
            } else {
                faceCenter = null;
            }
            if ((getFlags() & 0x400) != 0) {
                faceAxis = readPoint(ai, j, faceAxis);
                j += 6;
            } else {
                faceAxis = null;
            }
            faceRadius = readDouble(ai, j);
            j += 2;
            return j;
        }

        public PAN_CtlPoint readCenter(int ai[], int i, PAN_CtlPoint ctlpoint) {
            if ((flagsAt(ai, i) & 0x200) != 0)
                return readPoint(ai, vertexOffset(ai, i), ctlpoint);
            else
                return null;
        }

        public PAN_CtlPoint readAxis(int ai[], int i, PAN_CtlPoint ctlpoint) {
            int j = flagsAt(ai, i);
            if ((j & 0x400) != 0) {
                int k = vertexOffset(ai, i);
                if ((j & 0x200) != 0)
                    k += 6;
                return readPoint(ai, k, ctlpoint);
            } else {
                return null;
            }
        }

        /**
         * The radius comes after the optional center and axis, so it skips six ints for each one
         * that the flags say is present.
         */
        public double readRadius(int ai[], int i) {
            int j = vertexOffset(ai, i);
            int k = flagsAt(ai, i);
            if ((k & 0x200) != 0)
                j += 6;
            if ((k & 0x400) != 0)
                j += 6;
            return readDouble(ai, j);
        }

        int shapeKindAt(int ai[], int i) {
            int j = flagsAt(ai, i);
            return (j & 1) != 0 ? 5 : (j & 2) != 0 ? 4 : (j & 4) != 0 ? 6 : (j & 8) != 0 ? 7 : (j & 0x10) != 0 ? 8 : 0;
        }

        /**
         * Vertex ids start just after the count slot. next increments first, so the first id is
         * read at start + 1.
         */
        IntIterator enumerateVertices(final int data[], int ai) {
            final int start = data[ai] + 4;
            final int count = data[start];
            return new IntIterator() {
                int position;

				@Override
				public boolean hasNext() {
                    return position < count;
                }

                @Override
                public int next()
                    throws java.util.NoSuchElementException {
                    if (!hasNext())
                        throw new NoSuchElementException("Out of enumerator scoop");
                    position++;
                    return data[start + position];
                }

                        };
        }

        FaceEntity(int i) {
            super(i);
            faceCenter = null;
            faceAxis = null;
            faceRadius = 0.0D;
        }

        FaceEntity(int i, int ai[]) {
            super(i, ai);
            faceCenter = null;
            faceAxis = null;
            faceRadius = 0.0D;
        }

        FaceEntity(int i, short word0) {
            super(i, word0);
            faceCenter = null;
            faceAxis = null;
            faceRadius = 0.0D;
        }

        FaceEntity(int i, int ai[], short word0) {
            super(i, ai, word0);
            faceCenter = null;
            faceAxis = null;
            faceRadius = 0.0D;
        }
    }

    private class TopoEntity
        implements Serializable {

        // Packed record: flags, entity id, secondary id, color, vertex count, vertex ids, then subclass data.
        // Each double takes two ints.
        static final int DOUBLE_INTS = 2;
        static final int OFFSET_FLAGS = 0;
        static final int OFFSET_ID = 1;
        static final int OFFSET_SECONDARY = 2;
        static final int OFFSET_COLOR = 3;
        static final int OFFSET_COUNT = 4;
        private int flags;
        private int entityId;
        private int secondaryId;
        private int colorIndex;
        private int vertexIds[];

        int getEntityId() {
            return entityId;
        }

        int getSecondaryId() {
            return secondaryId;
        }

        int getFlags() {
            return flags;
        }

        Object getColor(Object obj) {
            AttributeTable attributetable = getGeometry().getAttributes();
            return attributetable == null ? null : attributetable.lookupAttribute(obj, colorIndex);
        }

        int getColorIndex(Object obj) {
            AttributeTable attributetable = getGeometry().getAttributes();
            return attributetable == null ? ENTITY_ZERO : attributetable.lookupAttributeIndex(obj, colorIndex);
        }

        int getVertexCount() {
            return vertexIds != null ? vertexIds.length : 0;
        }

        int[] getVertexIds() {
            return vertexIds;
        }

        int getVertexAt(int i) {
            return vertexIds[i];
        }

        void setVertexIds(int ai[]) {
            vertexIds = ai;
        }

        /**
         * Bit 1 of byte0 means vertex lists are not inline. Color and secondary id are always
         * read, in that order.
         */
        void readEntity(ConvertedInputStream convertedinputstream, byte byte0)
            throws IOException {
            colorIndex = convertedinputstream.readInt();
            secondaryId = convertedinputstream.readInt();
            if ((byte0 & 1) == 0) {
                int i = convertedinputstream.readInt();
                int ai[];
                if (i > ENTITY_ZERO) {
                    // Allocation is capped at READ_CHUNK and grows as ids arrive, so a large count
                    // from the stream does not allocate everything up front.
                    ai = new int[Math.min(i, READ_CHUNK)];
                    for (int j = 0; j < i; j++) {
                        if (j == ai.length)
                            ai = Arrays.copyOf(ai, grownLength(ai.length, i));
                        ai[j] = convertedinputstream.readInt();
                    }

                } else {
                    ai = null;
                }
                setVertexIds(ai);
            }
        }

        int dataSize() {
            return 5 + getVertexCount();
        }

        int writeTo(int ai[], int i) {
            ai[i++] = flags;
            ai[i++] = entityId;
            ai[i++] = secondaryId;
            ai[i++] = colorIndex;
            int ai1[] = vertexIds;
            if (ai1 != null) {
                ai[i++] = ai1.length;
                System.arraycopy(ai1, 0, ai, i, ai1.length);
                i += ai1.length;
            } else {
                ai[i++] = ENTITY_ZERO;
            }
            return i;
        }

        int readPacked(int ai[], int i) {
            int j = ai[i];
            flags = ai[j++];
            entityId = ai[j++];
            secondaryId = ai[j++];
            colorIndex = ai[j++];
            int k = ai[j++];
            if (k > ENTITY_ZERO) {
                int ai1[] = new int[k];
                for (int l = 0; l < k; l++)
                    ai1[l] = ai[j++];

                vertexIds = ai1;
            } else {
                vertexIds = null;
            }
            return j;
        }

        /**
         * Returns the first int after the vertex ids, where subclass data begins. With a record at
         * offset 12 holding 3 ids, this gives 12 + 4 + 1 + 3 = 20.
         */
        final int vertexOffset(int ai[], int i) {
            int j = ai[i] + 4;
            return j + 1 + ai[j];
        }

        final int entityCountAt(int ai[], int i) {
            return ai[i];
        }

        final int offsetAt(int ai[], int i, int j) {
            return ai[i] + j;
        }

        final int flagsAt(int ai[], int i) {
            return ai[ai[i]];
        }

        final int secondaryAt(int ai[], int i) {
            return ai[ai[i] + 1];
        }

        final int entityIdAt(int ai[], int i) {
            return ai[ai[i] + 2];
        }

        final int colorAt(int ai[], int i) {
            return ai[ai[i] + 3];
        }

        final int colorIndexAt(int ai[], int i) {
            return ai[ai[i] + 4];
        }

        final int[] copyVertexIds(int ai[], int i) {
            int j = ai[i] + 4;
            int k = ai[j];
            if (k > ENTITY_ZERO) {
                int ai1[] = new int[k];
                System.arraycopy(ai, j + 1, ai1, 0, k);
                return ai1;
            } else {
                return null;
            }
        }

        /**
         * Returns 0 instead of throwing when j is past the vertex count.
         */
        int vertexAt(int ai[], int i, int j) {
            int k = ai[i] + 4;
            if (j < ai[k])
                return ai[k + 1 + j];
            else
                return 0;
        }

        /**
         * Stores the raw bits as two ints, low word first. readDouble must read them in the same
         * order.
         */
        int writeDouble(double d, int ai[], int i) {
            long l = Double.doubleToRawLongBits(d);
            ai[i++] = (int)l;
            ai[i++] = (int)(l >> 32);
            return i;
        }


        /**
         * The low word is masked to 32 bits so its sign bit does not spill into the high word when
         * the two are recombined.
         */
        double readDouble(int ai[], int i) {
            long l = ai[i++] & 0xFFFFFFFFL;
            l += ((long)ai[i] << 32);
            return Double.longBitsToDouble(l);
        }

        /**
         * With flag set, a null point is still written as three zero doubles, so the record keeps
         * the size that dataSize counted from the flags.
         */
        int writePoint(PAN_CtlPoint ctlpoint, int ai[], int i, boolean flag) {
            if (ctlpoint != null) {
                i = writeDouble(ctlpoint.x, ai, i);
                i = writeDouble(ctlpoint.y, ai, i);
                return writeDouble(ctlpoint.z, ai, i);
            } else if (flag) {
                return writeDouble(0.0D, ai, writeDouble(0.0D, ai, writeDouble(0.0D, ai, i)));
            }
            return i;
        }


        PAN_CtlPoint readPoint(int ai[], int i, PAN_CtlPoint ctlpoint) {
            if (ctlpoint == null) {
                ctlpoint = new PAN_CtlPoint();
            }
            ctlpoint.x = readDouble(ai, i);
            ctlpoint.y = readDouble(ai, i + 2);
            ctlpoint.z = readDouble(ai, i + 4);
            return ctlpoint;
        }

        TopoEntity(int i) {
            this(i, null);
        }

        TopoEntity(int i, int ai[]) {
            this(i, ai, (short) ENTITY_ZERO);
        }

        TopoEntity(int i, short word0) {
            this(i, null, word0);
        }

        TopoEntity(int i, int ai[], short word0) {
            flags = ENTITY_ZERO;
            entityId = ENTITY_ZERO;
            secondaryId = ENTITY_ZERO;
            colorIndex = ENTITY_ZERO;
            vertexIds = null;
            entityId = i;
            vertexIds = ai;
            flags = word0;
        }
    }

}
