/*
 * Holds the face and edge topology laid over an AbstractMesh and answers GeomCurve queries about
 * faces (type 7), edges (type 8) and vertices (type 9), addressed by 1-based ids. Faces and edges
 * first live as FaceEntity and EdgeEntity objects in sectionFaces and sectionEdges, filled by
 * readFrom or the add methods. packFaces and packEdges then flatten them into the int tables
 * faceData and edgeData and drop the object arrays, after which most getters read the tables
 * directly and getEdgeRef decodes one edge at a time into a shared template object. Vertex tables
 * are rebuilt lazily from edgeData by computeVertexCount, and faceIds maps each mesh polygon to
 * its face id for ray hits and area sums. Arc edges without listed vertices get negative generated
 * point ids that encode the edge id and point number.
 */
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

/**
 * The GeomCurve methods take an entity type (7 face, 8 edge, 9 vertex) and 1-based ids, and
 * subtract one before indexing the packed tables or the object arrays.
 */
public class MeshTopology implements GeomCurve, Serializable {
    private int[] faceSizes = new int[2];
    /**
     * Three reusable point buffers shared by isArcSection, isCircleSection and the ArcEdge
     * geometry helpers; each of those overwrites them, so a point held in one of them is only good
     * until the next such call.
     */
    private PAN_CtlPoint[] scratchPoints = new PAN_CtlPoint[3];
    /**
     * Entity type codes; the switches below test the literals 7, 8 and 9 for face, edge and
     * vertex, and RayHit sub-entity types use the same values.
     */
    protected static final int TYPE_NONE = 0;
    protected static final int TYPE_VERTEX = 9;
    protected static final int TYPE_EDGE = 8;
    protected static final int TYPE_FACE = 7;
    /**
     * Shape codes: 2 and 3 are what LineEdge and ArcEdge report from getShapeKind, 4 to 8 what
     * FaceEntity reports for the sphere, cylinder, cone, torus and plane flags.
     */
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
    /**
     * Entity counts. Ids handed out to callers are 1-based, so valid edge ids run from 1 to
     * edgeCount and valid face ids from 1 to faceCount.
     */
    private int vertexCount = ENTITY_ZERO;
    private int edgeCount = ENTITY_ZERO;
    private int faceCount = ENTITY_ZERO;
    /**
     * Upper bound used by setFaceIdArray to choose how many bits each stored face id gets; set
     * from the constructor's count and carried over by copyTopology and assignFrom.
     */
    private int faceIdCapacity = 0;
    /**
     * Packed tables built by packFaces and packEdges: slot k, for the 0-based entity index k,
     * holds the offset of that entity's record, and records follow the offset slots back to back.
     */
    private int[] faceData = null;
    private int[] edgeData = null;
    /**
     * Object form of faces and edges, used while building or reading. Packing sets them to null;
     * getEdgeRef and getArcInfo use them in preference to edgeData while they are present.
     */
    private FaceEntity[] sectionFaces = null;
    private EdgeEntity[] sectionEdges = null;
    /**
     * Built by computeVertexCount from edgeData: bit v − 1 is set for vertex id v when it is the
     * first or last id of an edge whose flag 0x1000 is clear.
     */
    private BitSet vertexFlags = null;
    /**
     * Per 0-based vertex index, the 1-based id of the edge that markVertices recorded last for it;
     * getCurveFlag treats 0 as no owning edge.
     */
    private BitArray vertexEdgeIds = null;
    /**
     * Per 0-based mesh polygon index, the face id that polygon belongs to; written by setFaceId
     * and read back by getCurveOrder.
     */
    private BitArray faceIds = null;
    /**
     * Transient, so Java serialization skips both. cachedGeometry is the same object as geometry
     * when that is a TriangleMesh and null otherwise; setGeometry keeps the pair in step.
     */
    private transient AbstractMesh geometry = null;
    private transient TriangleMesh cachedGeometry = null;
    /**
     * Set to false by readFrom and by every add method; traceHit maps a hit into topology terms
     * only while it is false and clears the hit while it is true.
     */
    private boolean topologyValid = true;
    /**
     * Bit 1 is the modified mark that computeVertexCount tests before rebuilding; readFrom
     * overwrites the whole value from the stream.
     */
    private int stateFlags = ENTITY_ZERO;
    /**
     * encodeEdgeKey(1, 1) = −(1 << 8) − 1 = −257, the largest generated arc point key; getArcPoint
     * and isVertexFlagged treat any id at or below it as such a key.
     */
    private static final int SCRATCH_KEY = encodeEdgeKey(1, 1);
    // Arrays filled from a stream start at this size and grow as entries arrive.
    private static final int READ_CHUNK = 1024;
    /**
     * Reusable decoders. Their table accessors read only the table passed in, not the object's own
     * fields, while getEdgeRef refills one of the edge templates through readPacked on each call,
     * so an edge it returns is only valid until the next call.
     */
    private FaceEntity faceTemplate = new FaceEntity(-1);
    private EdgeEntity edgeTemplate = new EdgeEntity(-1);
    private ArcEdge arcTemplate = new ArcEdge(-1);
    private LineEdge lineTemplate = new LineEdge(-1);
    private VertexEntity vertexTemplate = new VertexEntity(-1);
    
    public MeshTopology(AbstractMesh abstractmesh) {
        setGeometry(abstractmesh);
    }

    /**
     * i sizes the edge array and j the face array; a count of 0 or less leaves that array null.
     * faceIdCapacity takes the face count for a GeomSurface and the edge count otherwise.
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

    /**
     * Only one object array is allocated: faces for a GeomSurface, edges otherwise; the same count
     * becomes faceIdCapacity either way.
     */
    public MeshTopology(AbstractMesh abstractmesh, int i) {
        this(abstractmesh);
        if (abstractmesh instanceof GeomSurface)
            sectionFaces = i > 0 ? new FaceEntity[i] : null;
        else
            sectionEdges = i > 0 ? new EdgeEntity[i] : null;
        faceIdCapacity = i;
    }

    /**
     * Drops the references to every table, buffer, object array and the geometry; the counts,
     * faceIdCapacity and stateFlags keep their values.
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

    /**
     * Face and edge counts are held in fields. The vertex count needs vertexFlags, so the first
     * request builds it through computeVertexCount. Any other type code yields 0.
     */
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

    /**
     * Faces and edges are enumerated by Util.succession from 1 and the count. Vertices go through
     * newVertexEnumerator, because vertex ids come from a flag scan and are not a dense range.
     */
    @Override
    public IntIterator getCurveIterator(int i) {
        return i != 9 ? Util.succession(1, getOrderCount(i)) : newVertexEnumerator();
    }

    /**
     * Reads straight from the packed tables with the 1-based id j turned into an entity index. For
     * a face it returns the int at record offset 4, the slot writeTo fills with the length of the
     * id list; for an edge, 1 or 2 from getEdgeFaceCount. Other types give 0.
     */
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

    /**
     * For a face, iterates the ids in its packed list, which are edge ids once restoreFaceEdgeIds
     * has filled them. For an edge, enumerateFaces yields the first and last vertex ids of its
     * list, just one value when they match.
     */
    @Override
    public IntIterator getCurveSegments(int i, int j) {
        if (i == 7)
            return faceTemplate.enumerateVertices(faceData, j - 1);
        if (i == 8)
            return edgeTemplate.enumerateFaces(edgeData, j - 1);
        else
            return Util.succession(0, 0);
    }

    /**
     * Returns the value at offset 2 of the packed record, the slot writeTo fills from secondaryId.
     * Other types give 0.
     */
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

    /**
     * Plain vertex positions come from the attached mesh; generated arc point keys are resolved by
     * getArcPoint instead.
     */
    @Override
    public synchronized PAN_CtlPoint getPoint(int i, PAN_CtlPoint ctlpoint) {
        return getGeometry().getPoint(i, ctlpoint);
    }

    /**
     * Only keys at or below SCRATCH_KEY are resolved: the high part gives the 1-based edge id and
     * the low byte the point number. Example: key −770 decodes to edge 3, index 2, and point 2,
     * which the ArcEdge places one angle step past its start angle. The edge is cast to ArcEdge,
     * so such keys are expected only on arc edges. Anything else returns null.
     */
    public final PAN_CtlPoint getArcPoint(int i, PAN_CtlPoint ctlpoint) {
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

    /**
     * Pure arithmetic on the arguments, 1 + j + 3(i − 1): for i = 2 and j = 1 it gives 5. No table
     * is read.
     */
    @Override
    public int getCurveEnd(int i, int j) {
        return 1 + j + 3 * (i - 1);
    }

    /**
     * Reads offset 3 of the edge record, the colorIndex slot; an id outside the table is logged
     * and answered with 0.
     */
    int getEdgeColor(Object key, int i) {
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

    /**
     * Resolves the face's stored color index through the mesh's AttributeTable under key; null
     * when the mesh has no table or the id is outside the table.
     */
    Object getFaceColor(Object key, int i) {
        Object color;
        try {
            AttributeTable attributes = getGeometry().getAttributes();
            color = attributes != null ? attributes.lookupAttribute(key, getFaceColorId(key, i)) : null;
        }
        catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
            Messages.error("Failed to get face color: Id not valid", arrayindexoutofboundsexception);
            color = null;
        }
        return color;
    }

    /**
     * Same lookup as getEdgeColor on faceData; the raw index is returned, not the attribute it
     * stands for.
     */
    int getFaceColorId(Object key, int i) {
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

    /**
     * Edge kind decoded from the flags by edgeShapeKindAt: bit 1 gives 2, bit 2 or 4 gives 3, bit
     * 8 gives 9, otherwise 0, with the line bit tested first.
     */
    @Override
    public synchronized int getCurveParamCount(int i) {
        return edgeTemplate.edgeShapeKindAt(edgeData, i - 1);
    }

    /**
     * The 1-based id is made 0-based for getEdgeRef, which may hand back a shared template
     * refilled from edgeData. Any failure, including an id out of range, is logged and gives null.
     */
    @Override
    public synchronized PAN_CtlPoint getCurvePointD(int i, PAN_CtlPoint ctlpoint) {
        PAN_CtlPoint middle;
        try {
            i--;
            middle = getEdgeRef(i).computeMiddlePoint(ctlpoint);
        }
        catch (Exception exception) {
            Messages.error("Failed to compute edge middle", exception);
            middle = null;
        }
        return middle;
    }

    /**
     * For a plain edge, the direction from the first to the second listed vertex; for a LineEdge,
     * from the first to the last.
     */
    @Override
    public synchronized PAN_CtlPoint getCurvePointE(int i, PAN_CtlPoint ctlpoint) {
        PAN_CtlPoint tangent;
        try {
            i--;
            tangent = getEdgeRef(i).computeStartTangent(ctlpoint);
        }
        catch (Exception exception) {
            Messages.error("Failed to compute start tangent", exception);
            tangent = null;
        }
        return tangent;
    }

    /**
     * Calls computeMidTangent: for a plain edge, the direction between the last two listed
     * vertices; for a LineEdge, the first-to-last direction.
     */
    @Override
    public synchronized PAN_CtlPoint getCurvePointF(int i, PAN_CtlPoint ctlpoint) {
        PAN_CtlPoint tangent;
        try {
            i--;
            tangent = getEdgeRef(i).computeMidTangent(ctlpoint);
        }
        catch (Exception exception) {
            Messages.error("Failed to compute end tangent", exception);
            tangent = null;
        }
        return tangent;
    }

    /**
     * Calls computeEndTangent, which walks the edge to half its length and returns a new point
     * built from the last step, negated and normalized.
     */
    @Override
    public synchronized PAN_CtlPoint getCurvePointG(int i, PAN_CtlPoint ctlpoint) {
        PAN_CtlPoint tangent;
        try {
            i--;
            tangent = getEdgeRef(i).computeEndTangent(ctlpoint);
        }
        catch (Exception exception) {
            Messages.error("Failed to compute middle tangent", exception);
            tangent = null;
        }
        return tangent;
    }

    /**
     * While edges are objects, the stored entry is cast to VueArcInfo directly. From packed data a
     * fresh ArcEdge is decoded rather than a template, so the caller may keep it; an edge without
     * arc bit 2 or 4 is logged and gives null.
     */
    @Override
    public synchronized VueArcInfo getArcInfo(int i) {
        if (sectionEdges != null)
            return (VueArcInfo)sectionEdges[i - 1];
        int j = edgeTemplate.flagsAt(edgeData, i - 1);
        ArcEdge arc = null;
        if ((j & 6) != 0) {
            arc = new ArcEdge(0);
            arc.readPacked(edgeData, i - 1);
        } else {
            Messages.error("Failed to get edge arc info: provided edge is not elliptical");
        }
        return arc;
    }

    /**
     * True when bit 0x800 or bit 0x2000 of the edge flags is set (mask 0x2800).
     * newFaceVertexEnumerator uses it to choose the edges whose bounds it walks. Errors give
     * false.
     */
    @Override
    public synchronized boolean isCurveClosed(int i) {
        boolean boundary;
        try {
            boundary = edgeTemplate.isBoundaryAt(edgeData, i - 1);
        }
        catch (Exception exception) {
            Messages.error("Failed to test if edge is isolated", exception);
            boundary = false;
        }
        return boundary;
    }

    /**
     * True only when, of bits 0x800 and 0x2000, just 0x2000 is set; an edge with both bits set
     * counts as closed but not as open.
     */
    @Override
    public synchronized boolean isCurveOpen(int i) {
        boolean seam;
        try {
            seam = edgeTemplate.isSeamAt(edgeData, i - 1);
        }
        catch (Exception exception) {
            Messages.error("Failed to test if edge is seam", exception);
            seam = false;
        }
        return seam;
    }

    /**
     * Face shape from the flags, tested in order: bit 1 gives 5, 2 gives 4, 4 gives 6, 8 gives 7,
     * 0x10 gives 8, otherwise 0.
     */
    @Override
    public synchronized int getCurveKind(int i) {
        return faceTemplate.shapeKindAt(faceData, i - 1);
    }

    /**
     * Plane faces (kind 8) are answered by the first polygon of the face's loop in the
     * TriangleMesh; when that loop is empty ctlpoint comes back untouched. Other faces read the
     * center from the packed record, or null when flag 0x200 is absent.
     */
    @Override
    public synchronized PAN_CtlPoint getCurvePointH(int i, PAN_CtlPoint ctlpoint) {
        if (faceTemplate.shapeKindAt(faceData, i - 1) == 8) {
            IntIterator loopPolygons = getCachedGeometry().getLoopIterator(i);
            if (loopPolygons.hasNext())
                ctlpoint = getCachedGeometry().getCurvePointH(loopPolygons.next(), ctlpoint);
        } else {
            ctlpoint = faceTemplate.readCenter(faceData, i - 1, ctlpoint);
        }
        return ctlpoint;
    }

    /**
     * Same split as getCurvePointH for the axis; readAxis skips the six center ints first when
     * flag 0x200 is set.
     */
    @Override
    public synchronized PAN_CtlPoint getCurvePointI(int i, PAN_CtlPoint ctlpoint) {
        if (faceTemplate.shapeKindAt(faceData, i - 1) == 8) {
            IntIterator loopPolygons = getCachedGeometry().getLoopIterator(i);
            if (loopPolygons.hasNext())
                ctlpoint = getCachedGeometry().getCurvePointI(loopPolygons.next(), ctlpoint);
        } else {
            ctlpoint = faceTemplate.readAxis(faceData, i - 1, ctlpoint);
        }
        return ctlpoint;
    }

    /**
     * Returns the radius double that follows the optional center and axis in the face record. For
     * a torus readEntity stores the minor radius there, negative when the streamed major radius
     * was not positive.
     */
    @Override
    public synchronized double getCurveLength(int i) {
        return faceTemplate.readRadius(faceData, i - 1);
    }

    /**
     * Reads a whole topology: a header, every face record, every edge record, the state flags and,
     * in the bit-packed layout, a block of id lists. An IOException is logged and gives false, and
     * topologyValid is cleared in every case. Counts already held must match the stream.
     */
    @Override
    public synchronized boolean readFrom(ConvertedInputStream in) {
        BitArray packedIds = null;
        byte faceCountBits = 0;
        byte edgeCountBits = 0;
        int i;
        try {
            // Bit 8 of the first word selects the bit-packed layout; setting bit 1 then makes
            // TopoEntity.readEntity skip inline id lists, because those arrive later in the packed
            // block.
            byte formatBits = (byte)in.readInt();
            i = (formatBits & FLAG_EIGHT) == 0 ? 0 : 1;
            if (i != 0)
                formatBits = (byte)(formatBits | 1);
            // The second header word is read and discarded.
            in.readInt();
            int j = in.readInt();
            // A nonzero edge or face count already held must equal the streamed one, otherwise a
            // MeshIOException is thrown.
            if (edgeCount > ENTITY_ZERO && edgeCount != j)
                throw new MeshIOException("Inconsistence in topological edge count");
            edgeCount = j;
            // Arrays start at most READ_CHUNK long: with 3000 edges the edge array grows 1024,
            // 2048, 3000 through grownLength as entries arrive.
            if (sectionEdges == null && j > ENTITY_ZERO)
                sectionEdges = new EdgeEntity[Math.min(j, READ_CHUNK)];
            j = in.readInt();
            if (faceCount > ENTITY_ZERO && faceCount != j)
                throw new MeshIOException("Inconsistence in topological face count");
            faceCount = j;
            if (sectionFaces == null && j > ENTITY_ZERO)
                sectionFaces = new FaceEntity[Math.min(j, READ_CHUNK)];
            FaceEntity faceArray[] = sectionFaces;
            for (int k = 0; k < faceCount; k++) {
                // Flags are read per face unless format bit 16 is set, in which case every face
                // gets 0 and so shape kind 0. Face entity ids are 1-based (k + 1).
                short faceFlags = (formatBits & FLAG_S16) == 0 ? in.readShort() : 0;
                FaceEntity face = new FaceEntity(k + 1, faceFlags);
                face.readEntity(in, formatBits);
                if (k == faceArray.length)
                    faceArray = sectionFaces = Arrays.copyOf(faceArray, grownLength(faceArray.length, faceCount));
                faceArray[k] = face;
            }

            // In the inline layout the faces are complete now and are packed at once; in the
            // bit-packed layout the objects must survive until restoreFaceEdgeIds fills their id
            // lists.
            if (i == 0)
                packFaces();
            EdgeEntity edgeArray[] = sectionEdges;
            for (int l = 0; l < edgeCount; l++) {
                // The class follows the flags in the same order getEdgeRef uses: arc bits 2 or 4,
                // then line bit 1, then bit 8, else a plain EdgeEntity. Format bit 2 drops the
                // per-edge flags, giving plain edges.
                short edgeFlags = (formatBits & FLAG_TWO) == 0 ? in.readShort() : 0;
                EdgeEntity edge = (edgeFlags & 6) != 0 ? new ArcEdge(l + 1, edgeFlags) : ((edgeFlags & FLAG_ONE) != 0 ? new LineEdge(l + 1, edgeFlags) : ((edgeFlags & FLAG_EIGHT) != 0 ? new VertexEntity(l + 1, edgeFlags) : new EdgeEntity(l + 1, edgeFlags)));
                edge.readEntity(in, formatBits);
                if (l == edgeArray.length)
                    edgeArray = sectionEdges = Arrays.copyOf(edgeArray, grownLength(edgeArray.length, edgeCount));
                edgeArray[l] = edge;
            }

            if (i == 0)
                packEdges();
            // stateFlags is replaced wholesale, so the modified bit tested by computeVertexCount
            // comes from the stream.
            stateFlags = in.readInt();
            if (i != 0) {
                // Two widths precede the packed block: bits for each face's list length and bits
                // for each edge's list length.
                faceCountBits = in.readByte();
                edgeCountBits = in.readByte();
                packedIds = new BitArray();
                packedIds.read(in, true);
            }
        }
        catch (IOException ioexception) {
            Messages.error("IO eror while restoring mesh topology", ioexception);
            return false;
        }
        finally {
            // Runs on success and failure alike, so even a partly read topology is marked not
            // valid.
            topologyValid = false;
        }
        // Packing waits until the lists are restored, because packFaces and packEdges size each
        // record from its id list.
        if (i != 0) {
            restoreFaceEdgeIds(packedIds, faceCountBits, edgeCountBits);
            packFaces();
            packEdges();
        }
        // The mesh's cached state is reset, and vertex tables built earlier are refreshed;
        // computeVertexCount rebuilds them only when the streamed state carries the modified bit.
        TriangleMesh mesh = getCachedGeometry();
        if (mesh != null)
            mesh.resetState();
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

    private void setGeometry(AbstractMesh mesh) {
        geometry = mesh;
        if (mesh instanceof TriangleMesh)
            cachedGeometry = (TriangleMesh)mesh;
        else
            cachedGeometry = null;
    }

    /**
     * Detaches the current mesh first with setTopology(null), then points this topology at the new
     * mesh and lets it adopt this object; the result is the new mesh's answer. A null mesh changes
     * nothing and gives false.
     */
    boolean attachTo(AbstractMesh mesh) {
        if (mesh == null)
            return false;
        getGeometry().setTopology((MeshTopology)null);
        setGeometry(mesh);
        return mesh.setTopology(this);
    }

    private TriangleMesh getCachedGeometry() {
        return cachedGeometry;
    }

    synchronized boolean hasFaceIdAt(int i) {
        return false;
    }

    /**
     * Non-negative i is a 0-based vertex index looked up in vertexFlags, built on demand.
     * computeVertexCount leaves vertexFlags null when the modified bit is clear, and the resulting
     * NullPointerException is answered with false.
     */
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
        // Negative i is a generated arc key minus one: i = −771 gives key −770, edge 3, point 2.
        // Only point 1 of an arc answers true, through ArcEdge.isFirst; keys above SCRATCH_KEY
        // give false.
        int j = i + 1;
        if (j > SCRATCH_KEY)
            return false;
        int k = decodeEdgeKey(j);
        k--;
        EdgeEntity edge = getEdgeRef(k);
        if (edge != null) {
            int l = decodeFaceKey(j);
            return ((ArcEdge)edge).isFirst(l - 1);
        } else {
            return false;
        }
    }

    /**
     * Reads record offset 4, the slot writeTo fills with the length of the edge's id list.
     */
    synchronized int getEdgeColorIndex(int i) {
        return edgeTemplate.colorIndexAt(edgeData, i - 1);
    }

    /**
     * Returns a new array holding the edge's ids taken from edgeData, or null for an empty list.
     */
    synchronized int[] getEdgeVertexIds(int i) {
        return edgeTemplate.copyVertexIds(edgeData, i - 1);
    }

    /**
     * i is a 0-based mesh polygon index; the result is the face id setFaceId stored for it.
     * Without a TriangleMesh or a faceIds table it logs and returns 0.
     */
    @Override
    public synchronized int getCurveOrder(int i) {
        if (getCachedGeometry() == null || faceIds == null) {
            Messages.error("Unable to get polygon face ID, Needed polygon still not loaded");
            return ENTITY_ZERO;
        } else {
            return faceIds.get(i);
        }
    }

    /**
     * Assigns face id j to polygon index i. The first call creates faceIds sized to the mesh's
     * point count and clears it; when faceIdCapacity is 0 no table is created and nothing is
     * stored. An index at or past the mesh's face count throws.
     */
    synchronized void setFaceId(int i, int j)
        throws ArrayIndexOutOfBoundsException {
        TriangleMesh trianglemesh = getCachedGeometry();
        if (trianglemesh == null) {
            Messages.debugMsg("Failed to set face ID: Geometry without have face support");
            return;
        }
        if (faceIds == null) {
            setFaceIdArray(getCachedGeometry().getPointCount(), ENTITY_ZERO);
            clearFaceIds();
        }
        if (i >= trianglemesh.getFaceCount())
            throw new ArrayIndexOutOfBoundsException(i);
        if (faceIds != null)
            faceIds.set(j, i);
    }

    /**
     * Maps a mesh vertex (type 9) or mesh element (type 8) to the id of the topological edge
     * containing it, 0 when none. For a vertex, vertexEdgeIds gives the edge markVertices recorded
     * last; for type 8, the two vertex ids come from getEntityIndex(j, 0) and (j, 1).
     */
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
            AbstractMesh mesh = getGeometry();
            int vertex = mesh.getEntityIndex(j, 0);
            int otherVertex = mesh.getEntityIndex(j, 1);
            // Orders the pair so that, unless both are flagged end points, vertex is one that is
            // not flagged, whose owning edge can then be read from vertexEdgeIds.
            boolean bothFlagged = false;
            if (isVertexFlagged(vertex - 1)) {
                if (isVertexFlagged(otherVertex - 1))
                    bothFlagged = true;
                else {
                    int swap = vertex;
                    vertex = otherVertex;
                    otherVertex = swap;
                }
            }
            // Flagged end points can be shared by several edges, so candidates are scanned for a
            // two-id edge joining exactly these vertices: on a TriangleMesh only the ids listed by
            // the face of the polygon holding element j, otherwise every edge.
            if (bothFlagged) {
                IntIterator candidateEdges;
                if (getCachedGeometry() == null)
                    candidateEdges = getCurveIterator(8);
                else
                    candidateEdges = getCurveSegments(7, getCurveOrder(getCachedGeometry().getPolygonIndex(j) - 1));
                if (candidateEdges == null)
                    return 0;
                while (candidateEdges.hasNext()) {
                    int edgeId = candidateEdges.next();
                    if (edgeTemplate.connectsVertices(edgeData, edgeId - 1, vertex, otherVertex))
                        return edgeId;
                }
            } else {
                // Searches the edge that owns vertex for otherVertex adjacent to it, one position before
                // or after. edgeData[ownerEdge - 1] + 4 is the vertex count slot of that record.
                int ownerEdge = vertexEdgeIds.get(vertex - 1);
                if (ownerEdge != ENTITY_ZERO) {
                    int slot = edgeData[ownerEdge - 1] + 4;
                    // l is the list length. With the list [4, 7, 9], vertex 7 and otherVertex 9
                    // match at pos 1 through the following slot, and vertex 9 with otherVertex 7
                    // at pos 2 through the preceding one.
                    int l = edgeData[slot++];
                    for (int pos = 0; pos < l; pos++)
                        if (edgeData[slot + pos] == vertex && (pos > 0 && edgeData[(slot + pos) - 1] == otherVertex || pos < l - 1 && edgeData[slot + pos + 1] == otherVertex))
                            return ownerEdge;
                }
            }
        }
        return 0;
    }

    /**
     * Always stores a plain EdgeEntity, since both shape tests are switched off.
     */
    int addEdge(int vertexList[]) {
        return addEdge(vertexList, false, false);
    }

    /**
     * Returns the new 1-based edge id, or 0 when there is no section array or it is already full.
     * Collinear lists become LineEdge only when allowLine is set, and circular lists become ArcEdge
     * only when allowArc is set.
     */
    int addEdge(int vertexList[], boolean allowLine, boolean allowArc) {
        if (sectionEdges == null || sectionEdges.length == edgeCount) {
            Messages.debugMsg("Failed to add section edge");
            return ENTITY_ZERO;
        }
        EdgeEntity edge;
        // isArcSection is the collinearity test. The entity id given to the constructor is
        // edgeCount before the increment, while the returned id is the new count: the first edge
        // is built with id 0 and returned as 1.
        if (allowLine && isArcSection(vertexList))
            edge = new LineEdge(edgeCount, vertexList);
        else
        if (allowArc && isCircleSection(vertexList))
            edge = new ArcEdge(edgeCount, vertexList);
        else
            edge = new EdgeEntity(edgeCount, vertexList);
        sectionEdges[edgeCount++] = edge;
        topologyValid = false;
        return edgeCount;
    }

    /**
     * Stores an ArcEdge with the given geometry and returns its 1-based id, or 0 when the edge
     * array is missing or full. The setters drop non-finite values, leaving radius −1 and NaN
     * angles, the markers the ArcEdge code tests for unset values.
     */
    int addSectionArc(int vertexList[], PAN_CtlPoint center, double radius, double ratio, double arcStart, PAN_CtlPoint majorAxis, PAN_CtlPoint minorAxis) {
        if (sectionEdges == null || sectionEdges.length == edgeCount) {
            Messages.debugMsg("Failed to add section arc!");
            return 0;
        }
        // A ratio within 1e-9 of 1 is stored as exactly 1.
        if (Math.abs(1.0D - ratio) < 1E-09D)
            ratio = 1.0D;
        int lastIndex = vertexList == null ? 0 : vertexList.length - 1;
        // Flags: 6 marks an arc; 0x1000 is set when the list has at least two ids and starts and
        // ends on the same one; 0x10 when a center is given and 0x4000 when a major axis is. The
        // minor axis has no flag, so packing does not store it and readPacked rebuilds it.
        short arcFlags = (short)((lastIndex <= 0 || vertexList[0] != vertexList[lastIndex] ? 0 : 4096) | 6 | (center == null ? 0 : 0x10) | (majorAxis == null ? 0 : 0x4000));
        ArcEdge arc = new ArcEdge(edgeCount, vertexList, arcFlags);
        arc.setCenterPoint(center == null ? null : new PAN_CtlPoint(center));
        arc.setRadius(radius);
        arc.setRatio(ratio);
        arc.setStartAngle(arcStart);
        arc.setMajorAxisPoint(majorAxis == null ? null : new PAN_CtlPoint(majorAxis));
        arc.setMinorAxisPoint(minorAxis == null ? null : new PAN_CtlPoint(minorAxis));
        sectionEdges[edgeCount++] = arc;
        topologyValid = false;
        return edgeCount;
    }

    /**
     * Passes no axes, so computeAxes derives them later from the normal, center and start angle.
     */
    int addSectionArcSimple(int vertexList[], PAN_CtlPoint center, double radius, double ratio, double arcStart) {
        return addSectionArc(vertexList, center, radius, ratio, arcStart, null, null);
    }

    /**
     * A circle arc: ratio 1 and start angle 0.
     */
    int addSectionArcRadius(int vertexList[], PAN_CtlPoint center, double radius) {
        return addSectionArcSimple(vertexList, center, radius, 1.0D, 0.0D);
    }

    /**
     * The array index is taken before the increment and the constructor argument after it, so the
     * entity id equals the returned 1-based id.
     */
    int addSectionLine(int vertexList[]) {
        if (sectionEdges == null || sectionEdges.length == edgeCount) {
            Messages.debugMsg("Failed to add section line");
            return ENTITY_ZERO;
        }
        sectionEdges[edgeCount++] = new LineEdge(edgeCount, vertexList);
        topologyValid = false;
        return edgeCount;
    }

    /**
     * Writes slot i in place, or creates it with entity id i, and sets edgeCount to i + 1, so
     * edges stored past i fall out of the count. Fails when the object array is missing or too
     * short.
     */
    boolean setEdge(int i, int vertexList[]) {
        if (sectionEdges == null || sectionEdges.length <= i) {
            Messages.debugMsg("Failed to set topological edge. Index out of range! ");
            return false;
        }
        if (sectionEdges[i] == null)
            sectionEdges[i] = new EdgeEntity(i, vertexList);
        else
            sectionEdges[i].setVertexIds(vertexList);
        edgeCount = i + 1;
        return true;
    }

    /**
     * Replaces the array with one a slot longer and copies the first edgeCount entries into it.
     */
    void growEdgeArray() {
        EdgeEntity oldEdges[] = sectionEdges;
        sectionEdges = new EdgeEntity[oldEdges != null ? oldEdges.length + 1 : 0];
        System.arraycopy(oldEdges, 0, sectionEdges, 0, edgeCount);
    }

    /**
     * As in addSectionLine, the face's entity id equals the returned 1-based id. A missing or full
     * face array raises a RuntimeException, which is logged and answered with 0.
     */
    int addSectionFace(int vertexList[], short faceFlags) {
        try {
            sectionFaces[faceCount++] = new FaceEntity(faceCount, vertexList, faceFlags);
        }
        catch (RuntimeException e) {
            Messages.debugMsg("Failed to add section face", e);
            return 0;
        }
        topologyValid = false;
        return faceCount;
    }

    /**
     * Rewrites a ray hit from mesh terms into topology terms and returns whether the hit was
     * usable. While the topology is marked valid the sub-entity is cleared instead. A hit that
     * finds no matching edge is retyped as a face by traceHitFace, which calls back here.
     */
    boolean traceHit(RayHit hit) {
        if (isValid()) {
            clearHit(hit);
            return true;
        }
        if (hit == null) {
            Messages.error("Ray tracing hit not valid");
            return false;
        }
        int j;
        // Vertex case: a flagged end point stays a vertex, any other vertex becomes its owning
        // edge. Edge case: the mesh element becomes the matching topological edge. Face case: the
        // 1-based polygon id becomes its face id.
        switch (hit.getSubEntityType()) {
        case TYPE_VERTEX:
            if (!isVertexFlagged(hit.getSubEntityId() - 1)) {
                if ((j = getCurveFlag(TYPE_VERTEX, hit.getSubEntityId())) == 0)
                    return traceHitFace(hit);
                hit.setSubEntityId(j);
                hit.setSubEntityType(8);
            }
            break;

        case TYPE_EDGE:
            if ((j = getCurveFlag(8, hit.getSubEntityId())) == 0) {
                return traceHitFace(hit);
            }
            hit.setSubEntityId(j);
            break;

        case TYPE_FACE:
            hit.setSubEntityId(getCurveOrder(hit.getSubEntityId() - 1));
            break;

        default:
            Messages.error("Ray tracing hit type not valid");
            return false;
        }
        // Runs for every mapped case, so the snap polygon also gets its face id.
        hit.setSnapFaceId(getCurveOrder(hit.getSnapPolygonId() - 1));
        return true;
    }

    /**
     * Sums the mesh area of every polygon whose stored face id equals i. Any failure, including a
     * mesh that is not a TriangleMesh, is logged and gives 0.
     */
    double getFaceArea(int i) {
        try {
            double area = 0.0D;

            TriangleMesh mesh = getCachedGeometry();
            for (IntIterator polygons = mesh.getEdgeIterator(); polygons.hasNext();) {
                int j = polygons.next();
                if (getCurveOrder(j - 1) == i)
                    area += mesh.getFaceArea(j);
            }

            return area;
        }
        catch (Exception exception) {
            Messages.error("Failed to compute face area", exception);
        }
        return 0.0D;   
    }

    /**
     * Length by edge class: straight distance for a LineEdge, the ellipse formula for a fully
     * described ArcEdge, otherwise the polyline sum over listed vertices.
     */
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

    /**
     * Returns false only when no face id table exists.
     */
    synchronized boolean clearFaceIds() {
        if (faceIds == null)
            return false;
        faceIds.clear();
        return true;
    }

    /**
     * Creates faceIds with room for i entries on the first call and resizes it on later calls.
     * When faceIdCapacity is 0 nothing is created, yet true is returned.
     */
    public boolean setFaceIdArray(int i, int j) {
        if (faceIds == null) {
            int k = faceIdCapacity;
            if (k > 0) {
                // number of bits needed to store a face id
                byte bitsPerId = 0;
                // Halving until zero counts the bits of faceIdCapacity: 5, 2, 1, 0 gives 3 bits,
                // enough for ids up to 7.
                do {
                    bitsPerId++;
                } while ((k /= 2) > 0);
                faceIds = new BitArray(bitsPerId, i);
            }
        } else {
            faceIds.resize(i);
        }
        return true;
    }

    /**
     * Cuts faceIds down to the mesh's getCountA length when it holds more entries than that.
     */
    synchronized void trimFaceIds() {
        if (faceIds != null && getCachedGeometry() != null && faceIds.size() > getCachedGeometry().getCountA())
            faceIds.truncate(getCachedGeometry().getCountA());
    }

    /**
     * Dropping both tables makes the next vertex query call computeVertexCount, which rebuilds
     * them only when the modified bit is set.
     */
    void resetVertexIds() {
        vertexEdgeIds = null;
        vertexFlags = null;
    }


    /**
     * Builds a topology for another mesh that shares this one's tables and object arrays by
     * reference, so an in-place change to an array shows in both. Face ids alone are rebuilt entry
     * by entry through copy.setFaceId; a length mismatch aborts the copy with null.
     */
    synchronized MeshTopology copyTopology(AbstractMesh mesh) throws OutOfMemoryError {
        MeshTopology copy = new MeshTopology(mesh);
        copy.vertexCount = vertexCount;
        copy.edgeCount = edgeCount;
        copy.faceCount = faceCount;
        copy.sectionFaces = sectionFaces;
        copy.faceData = faceData;
        copy.edgeData = edgeData;
        copy.sectionEdges = sectionEdges;
        copy.vertexFlags = vertexFlags;
        copy.vertexEdgeIds = vertexEdgeIds;
        copy.faceIdCapacity = faceIdCapacity;
        copy.topologyValid = topologyValid;
        if (faceIds != null && getCachedGeometry().getCountA() > ENTITY_ZERO)
            try {
                for (int i = 0; i < getCachedGeometry().getCountA(); i++) {
                    copy.setFaceId(i, getCurveOrder(i));
                }

            }
            catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
                Messages.error("Can't set face ID array: inconsistence in array length", arrayindexoutofboundsexception);
                return null;
            }
        return copy;
    }

    synchronized boolean isSameTopology(MeshTopology other, boolean flag) {
        return true;
    }

    /**
     * Two topologies are equal when their meshes are equal; the tables themselves are not
     * compared.
     */
    @Override
    public synchronized boolean equals(Object obj) {
        return obj instanceof MeshTopology ? getGeometry().equals(((MeshTopology)obj).getGeometry()) : false;
    }

    /**
     * Checks an id of type j: a vertex must be flagged, while an edge or face must lie in
     * 1..count. Failures go to debugMsg when debugOnly is set, otherwise to error, and give false.
     * Because vertices are checked with isVertexFlagged(i − 1), an unflagged interior vertex
     * fails.
     */
    protected boolean validateEntity(int i, int j, String property, boolean debugOnly) {
        if (j == TYPE_VERTEX) {
            if (!isVertexFlagged(i - 1)) {
                String message = "Failed to get vertex " + property + ": Vertex ID not valid";
                if (debugOnly)
                    Messages.debugMsg(message);
                else
                    Messages.error(message);
                return false;
            }
        } else if (j == 8 || j == 7) {
            if (i < 1 || i > getOrderCount(j)) {
                boolean isEdge = j == 8;
                String message = "Failed to get " + (isEdge ? "edge " : "face ") + property + ": " + (isEdge ? "Edge" : "Face") + " ID not valid";
                if (debugOnly)
                    Messages.debugMsg(message);
                else
                    Messages.error(message);
                return false;
            }
        } else {
            String message = "Failed to get entity " + property + ": Bad entity type";
            if (debugOnly)
                Messages.debugMsg(message);
            else
                Messages.error(message);
            return false;
        }
        return true;
    }

    /**
     * Rebuilds vertexEdgeIds and vertexFlags from edgeData and counts the flagged vertices. When
     * the modified bit is clear it returns the stored count and leaves the tables as they are,
     * which may be null.
     */
    private synchronized int computeVertexCount() {
        if (!isModified())
            return vertexCount;
        
        // bitsPerId must hold edge ids up to edgeCount: with 5 edges, 5, 2, 1, 0 gives 3 bits.
        // Both tables are sized by the mesh capacity.
        byte bitsPerId = 1;
        int i = getOrderCount(8);
        while ((i /= 2) > 0)
            bitsPerId++;
        vertexEdgeIds = new BitArray(bitsPerId, getGeometry().getCapacity());
        vertexFlags = new BitSet(getGeometry().getCapacity());
        BitArray edgeIds = vertexEdgeIds;
        BitSet flaggedVertices = vertexFlags;
        // Edges are marked in order, so a vertex listed by several edges keeps the id of the last
        // one.
        for (int j = 0; j < getOrderCount(8);) {
            edgeTemplate.markVertices(edgeData, j++, edgeIds, flaggedVertices);
        }

        vertexCount = 0;
        for (int k = 0; k < getGeometry().getCapacity(); k++)
            if (flaggedVertices.get(k))
                vertexCount++;

        return vertexCount;
    }
    
    /**
     * Walks the ids the mesh returns from getBoundsFor for each edge that isCurveClosed accepts,
     * keeping only ids for which isVertexFlagged(id − 1) holds. hasNext is true only for a
     * negative pending id, so generated arc keys are yielded while a positive match or the end
     * value 0 stops the walk.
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

            // When one edge's iterator runs dry it moves to the next qualifying edge and tries
            // again; null from nextFaceIterator ends the walk with 0.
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
                // Primes pending in the initializer, so hasNext is correct before the first call
                // to next.
                edges = getCurveIterator(8);
                faces = nextFaceIterator();
                pending = findNext();
            }
        };
    }

    /**
     * Yields every flagged vertex id in ascending order, then the ids from
     * newFaceVertexEnumerator. advanceAll uses 0 to mean done, so 0 is never yielded.
     */
    private synchronized IntIterator newVertexEnumerator() {
        if (vertexFlags == null)
            computeVertexCount();
        IntIterator flaggedIds = new IntIterator() {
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

            // index is incremented past each tested slot, so after a hit it already equals the
            // 1-based id: a flag at index 4 leaves index 5, and next returns 5.
            private boolean advance() {
                boolean found;
                for (found = false; index < getGeometry().getCapacity() && !found; found = isVertexFlagged(index++));
                return found;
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
                if (flaggedIds.hasNext())
                    return flaggedIds.next();
                if (faces.hasNext())
                    return faces.next();
                else
                    return 0;
            }

        };
    }

    /**
     * The j-th id, 0-based, of edge i, or 0 when j is past the list; a bad edge id or a missing
     * table is logged and answered with 0.
     */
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
     * Reads, for each face, a count of faceCountBits bits followed by that many edge ids, then, for each
     * edge, a count of edgeCountBits bits followed by vertex ids. Ids are stored zero-based, hence the +1.
     */
    private synchronized boolean restoreFaceEdgeIds(BitArray packedIds, byte faceCountBits, byte edgeCountBits) {
        // Widths are counted by halving with a do-while, which gives at least one bit: edgeCount 5
        // makes j = 4, and 4, 2, 1, 0 yields 3 bits, enough for stored ids 0 to 4.
        int i = getGeometry().getCapacity() - 1;
        int j = getOrderCount(8) - 1;
        byte edgeIdBits = 0;
        byte vertexIdBits = 0;
        // bit widths of an edge id and of a vertex id
        do {
            edgeIdBits++;
        } while ((j /= 2) > 0);
        do {
            vertexIdBits++;
        } while ((i /= 2) > 0);

        int bitPos = 0;
        FaceEntity faceArray[] = sectionFaces;
        for (int face = 0; face < getOrderCount(7); face++) {
            int edgeTotal = packedIds.getBits(bitPos, faceCountBits);
            bitPos += faceCountBits;
            int faceEdgeIds[] = edgeTotal > 0 ? new int[Math.min(edgeTotal, READ_CHUNK)] : null;
            for (int n = 0; n < edgeTotal; n++) {
                if (n == faceEdgeIds.length)
                    faceEdgeIds = Arrays.copyOf(faceEdgeIds, grownLength(faceEdgeIds.length, edgeTotal));
                faceEdgeIds[n] = packedIds.getBits(bitPos, edgeIdBits) + 1;
                bitPos += edgeIdBits;
            }

            // The list is stored with setVertexIds, so from here face records list edge ids, which
            // is what getCurveFlag expects when it scans a face's list for candidate edges.
            if (faceArray[face] == null)
                faceArray[face] = new FaceEntity(face + 1);
            faceArray[face].setVertexIds(faceEdgeIds);
        }

        EdgeEntity edgeArray[] = sectionEdges;
        for (int edgeIndex = 0; edgeIndex < getOrderCount(8); edgeIndex++) {
            if (edgeArray[edgeIndex] == null)
                edgeArray[edgeIndex] = new EdgeEntity(edgeIndex + 1);
            EdgeEntity edge = edgeArray[edgeIndex];
            int vertexTotal = packedIds.getBits(bitPos, edgeCountBits);
            bitPos += edgeCountBits;
            int edgeVertexIds[] = null;
            if (vertexTotal > 0) {
                // The edge's existing array is reused when its length matches. Otherwise a new one
                // is allocated, capped at READ_CHUNK and grown on demand.
                edgeVertexIds = edge.getVertexIds();
                if (edgeVertexIds == null || vertexTotal != edgeVertexIds.length)
                    edgeVertexIds = new int[Math.min(vertexTotal, READ_CHUNK)];
            }
            for (int m = 0; m < vertexTotal; m++) {
                if (m == edgeVertexIds.length)
                    edgeVertexIds = Arrays.copyOf(edgeVertexIds, grownLength(edgeVertexIds.length, vertexTotal));
                edgeVertexIds[m] = packedIds.getBits(bitPos, vertexIdBits) + 1;
                bitPos += vertexIdBits;
            }

            edge.setVertexIds(edgeVertexIds);
        }

        return true;
    }

    /**
     * Retargets the hit to its snap polygon as a face (type 7) at the ray intersection point, then
     * reruns traceHit, whose face case turns the polygon into its face id.
     */
    private boolean traceHitFace(RayHit hit) {
        if (hit == null) {
            Messages.error("Ray tracing hit not valid");
            return false;
        } else {
            hit.setSubEntityId(hit.getSnapPolygonId());
            hit.setSubEntityType(7);
            hit.setSnapPoint(hit.getRayIntersectionPoint());
            return traceHit(hit);
        }
    }

    /**
     * Resets the sub-entity to type 0 and id 0 with no snap point; a null hit is only logged.
     */
    private void clearHit(RayHit hit) {
        if (hit == null) {
            Messages.error("Ray tracing hit not valid");
        } else {
            hit.setSubEntityId(0);
            hit.setSubEntityType(0);
            hit.setSnapPoint(null);
        }
    }

    /**
     * Tests whether the listed points lie on one line through the first point; two points always
     * do. The unit direction to the middle point is compared with the unit direction to each point
     * from the last down to index 2, and a cross product norm above 0.001 rejects the list, the
     * norm being the sine of the angle between them.
     */
    private boolean isArcSection(int vertexList[]) {
        int i = vertexList == null ? 0 : vertexList.length;
        if (i < 2)
            return false;
        if (i == 2)
            return true;
        GeometryEntity geometryEntity = getGeometry();
        PAN_CtlPoint origin = scratchPoints[0] = geometryEntity.getPoint(vertexList[0], scratchPoints[0]);
        PAN_CtlPoint middleDir = scratchPoints[1] = geometryEntity.getPoint(vertexList[i / 2], scratchPoints[1]).offset(origin).normalize();
        for (; i-- > 2;) {
            PAN_CtlPoint dir = scratchPoints[2] = geometryEntity.getPoint(vertexList[i], scratchPoints[2]).offset(origin).normalize();
            if (dir.cross(middleDir, scratchPoints[2]).norm() > 0.001D)
                return false;
        }

        return true;
    }

    /**
     * Fits a circle through points 0, n/3 and 2n/3 (0, 3 and 6 for nine points), takes the first
     * point's distance to the center as radius, and rejects the list when any point from the last
     * down to index 1 differs by more than 1e-12 relative; with radius 10 that allows 1e-11. No
     * center means not a circle.
     */
    private boolean isCircleSection(int vertexList[]) {
        int i = vertexList == null ? 0 : vertexList.length;
        if (i < 3)
            return false;
        GeometryEntity geometryEntity = getGeometry();
        scratchPoints[0] = geometryEntity.getPoint(vertexList[0], scratchPoints[0]);
        scratchPoints[1] = geometryEntity.getPoint(vertexList[i / 3], scratchPoints[1]);
        scratchPoints[2] = geometryEntity.getPoint(vertexList[2 * i / 3], scratchPoints[2]);
        PAN_CtlPoint center = GeometryMath.circleCenter(scratchPoints, null);
        if (center == null)
            return false;
        double radius = scratchPoints[0].offset(center).norm();
        for (; i-- > 1;) {
            double distance = geometryEntity.getPoint(vertexList[i], scratchPoints[0]).offset(center).norm();
            if (Math.abs(distance - radius) / radius > 1E-12D)
                return false;
        }

        return true;
    }

    /**
     * False for NaN and both infinities; the setters use it so non-finite input leaves the unset
     * markers in place.
     */
    private static final boolean isFinite(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    private static final boolean isFinitePoint(PAN_CtlPoint ctlpoint) {
        return ctlpoint != null && isFiniteXYZ(ctlpoint.x, ctlpoint.y, ctlpoint.z);
    }

    private static final boolean isFiniteXYZ(double px, double py, double pz) {
        return isFinite(px) && isFinite(py) && isFinite(pz);
    }

    // Points generated on an arc edge get negative ids: edge id in the high bits, point number in the low byte.
    private static int encodeEdgeKey(int i, int j) {
        // Example: edge 3, point 2 gives −(3 << 8) − 2 = −770. The low byte holds the point
        // number, so point numbers up to 255 decode back unchanged.
        return -(i << 8) - j;
    }

    /**
     * The negation happens before the shift: −(−770) = 770, and 770 >> 8 = 3.
     */
    private static int decodeEdgeKey(int i) {
        return -i >> 8;
    }

    /**
     * 770 & 0xff = 2, the point number.
     */
    private static int decodeFaceKey(int i) {
        return -i & 0xff;
    }

    /**
     * At least doubles, or grows by READ_CHUNK when that is larger, but never past count; the long
     * sum keeps length plus growth from overflowing int. Example: length 1024 and count 3000 give
     * 2048.
     */
    private static int grownLength(int length, int count) {
        return (int)Math.min(count, length + (long)Math.max(length, READ_CHUNK));
    }

    Object self() {
        return this;
    }

    /**
     * Takes over another topology's counts, tables and flags by reference while keeping its own
     * geometry; a null or non-MeshTopology source is ignored.
     */
    void assignFrom(Object source) {
        if (source == null || !(source instanceof MeshTopology))
            return;
        MeshTopology other = (MeshTopology)source;
        vertexCount = other.vertexCount;
        edgeCount = other.edgeCount;
        faceCount = other.faceCount;
        faceIdCapacity = other.faceIdCapacity;
        faceData = other.faceData;
        edgeData = other.edgeData;
        sectionFaces = other.sectionFaces;
        sectionEdges = other.sectionEdges;
        vertexFlags = other.vertexFlags;
        vertexEdgeIds = other.vertexEdgeIds;
        faceIds = other.faceIds;
        topologyValid = other.topologyValid;
    }

    
    int getFaceCount() {
        return faceCount;
    }

    int getEdgeCount() {
        return edgeCount;
    }

    /**
     * Sets the bit computeVertexCount checks before rebuilding the vertex tables.
     */
    void markModified() {
        stateFlags |= 1;
    }

    boolean isModified() {
        return (stateFlags & 1) != 0;
    }

    /**
     * Lays out faceData as faceCount offset slots followed by each face's record. Example: two
     * faces with dataSize 10 and 12 give 24 ints, with offsets 2 and 12. Each dataSize must equal
     * what writeTo writes, or records overlap. The object array is dropped, so add calls
     * afterwards fail and return 0.
     */
    private void packFaces() {
        FaceEntity faceArray[] = sectionFaces;
        if (faceArray == null)
            return;
        int i = 0;
        for (int j = 0; j < faceCount; j++)
            i += faceArray[j].dataSize();

        int packed[] = new int[i + faceCount];
        int k = faceCount;
        for (int l = 0; l < faceCount; l++) {
            packed[l] = k;
            k = faceArray[l].writeTo(packed, k);
        }

        faceData = packed;
        sectionFaces = null;
    }

    /**
     * Same layout as packFaces for edges; an ArcEdge record carries eight ints for its four
     * doubles plus six for each flagged point.
     */
    private void packEdges() {
        EdgeEntity edgeArray[] = sectionEdges;
        if (edgeArray == null)
            return;
        int i = 0;
        for (int j = 0; j < edgeCount; j++)
            i += edgeArray[j].dataSize();

        int packed[] = new int[i + edgeCount];
        int k = edgeCount;
        for (int l = 0; l < edgeCount; l++) {
            packed[l] = k;
            k = edgeArray[l].writeTo(packed, k);
        }

        edgeData = packed;
        sectionEdges = null;
    }

    /**
     * i is 0-based. Returns the object directly while edges are unpacked; otherwise refills the
     * template matching the flags from edgeData and returns it, so two calls can hand back the
     * same object with different contents.
     */
    private EdgeEntity getEdgeRef(int i) {
        if (sectionEdges != null)
            return sectionEdges[i];
        int j = edgeTemplate.flagsAt(edgeData, i);
        EdgeEntity edge;
        if ((j & 6) != 0)
            edge = arcTemplate;
        else
        if ((j & 1) != 0)
            edge = lineTemplate;
        else
        if ((j & 8) != 0)
            edge = vertexTemplate;
        else
            edge = edgeTemplate;
        edge.readPacked(edgeData, i);
        return edge;
    }

    /**
     * After this, edge geometry is decoded through the templates, and the add methods fail for
     * want of object arrays.
     */
    void pack() {
        packFaces();
        packEdges();

    }

    
    /**
     * Edge chosen for flag bit 8 in readFrom and getEdgeRef; it reports kind 9 and otherwise
     * behaves like a plain EdgeEntity.
     */
    private class VertexEntity extends EdgeEntity implements Serializable {

        @Override
        int getShapeKind() {
            return 9;
        }

        VertexEntity(int i) {
            super(i);
        }

        VertexEntity(int i, int vertexList[]) {
            super(i, vertexList);
        }

        VertexEntity(int i, short flagBits) {
            super(i, flagBits);
        }

        VertexEntity(int i, int vertexList[], short flagBits) {
            super(i, vertexList, flagBits);
        }
    }

    /**
     * Edge carrying elliptic arc data: center, radius (the major axis length), ratio, start and
     * end angles, axes and normal. Without listed vertices it generates negative point keys, which
     * getArcPoint resolves through pointAt.
     */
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
         * A ratio of 0, the constructor's value, counts as unset and is replaced by |minor| /
         * |major| once both axes exist; the result is kept in ratioValue.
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

        /**
         * Copies the stored center into ctlpoint, or into a new point when ctlpoint is null; null
         * when no center is stored. The axis getters below work the same way.
         */
        @Override
        public PAN_CtlPoint getCenter(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint stored = getCenterPoint();
            if (stored == null)
                ctlpoint = null;
            else
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(stored);
            else
                ctlpoint.setPoint(stored);
            return ctlpoint;
        }

        PAN_CtlPoint getCenterPoint() {
            return centerPoint;
        }

        void setCenterPoint(PAN_CtlPoint ctlpoint) {
            centerPoint = isFinitePoint(ctlpoint) ? ctlpoint : null;
        }

        /**
         * When a normal is stored, the stored object itself is returned and ctlpoint is left
         * untouched.
         */
        @Override
        public PAN_CtlPoint getNormal(PAN_CtlPoint ctlpoint) {
            return computeNormal(ctlpoint);
        }

        @Override
        public PAN_CtlPoint getMajorAxis(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint stored = getMajorAxisPoint();
            if (stored == null)
                ctlpoint = null;
            else
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(stored);
            else
                ctlpoint.setPoint(stored);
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
            PAN_CtlPoint stored = getMinorAxisPoint();
            if (stored == null)
                ctlpoint = null;
            else
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(stored);
            else
                ctlpoint.setPoint(stored);
            return ctlpoint;
        }

        PAN_CtlPoint getMinorAxisPoint() {
            return minorAxisPoint;
        }

        void setMinorAxisPoint(PAN_CtlPoint ctlpoint) {
            minorAxisPoint = isFinitePoint(ctlpoint) ? ctlpoint : null;
        }

        /**
         * The closed ellipse formula is used only with more than two listed points, a center,
         * finite angles and a positive radius and ratio; otherwise the inherited polyline sum over
         * listed vertices.
         */
        @Override
        double computeLength() {
            if (getVertexCount() > 2 && centerPoint != null && isFinite(endAngle) && isFinite(startAngle) && isFinite(radiusValue) && radiusValue > 0.0D && isFinite(ratioValue) && ratioValue > 0.0D)
                return GeometryMath.ellipseArcLength(radiusValue, ratioValue, startAngle, endAngle, false);
            else
                return super.computeLength();
        }

        /**
         * Converts the stored polar start and end angles to parametric angles for the ratio and
         * asks GeometryMath for the point at half the arc length on a Pan2DArc built from the
         * stored values. A non-boundary arc without a normal is logged, yet the computation still
         * runs.
         */
        @Override
        PAN_CtlPoint computeMiddlePoint(PAN_CtlPoint ctlpoint) {
            if (!isBoundary() && normalPoint == null)
                Messages.error("Failed to compute middle point for Arc : not enough information", new Exception("Failed to compute middle point for Arc : not enough information"));
            Pan2DArc arc2d = new Pan2DArc();
            arc2d.setRadius(radiusValue);
            arc2d.setRatio(ratioValue);
            arc2d.setMinorAxis(minorAxisPoint);
            arc2d.setMajorAxis(majorAxisPoint);
            arc2d.setClosed(false);
            arc2d.setCenter(centerPoint);
            double startParam = GeometryMath.polarToParametricAngle(startAngle, ratioValue);
            double endParam = GeometryMath.polarToParametricAngle(endAngle, ratioValue);
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint();
            return GeometryMath.pointAtHalfLength(arc2d, startParam, endParam, ctlpoint, null);
        }

        /**
         * Reads optional float fields in a fixed order chosen by the flags: center 0x10, normal
         * 0x400, major axis 0x4000, radius 0x80, ratio 0x40, angles 0x100. Missing values are
         * derived from those present, and an arc with no listed vertices gets generated point
         * keys.
         */
        @Override
        void readEntity(ConvertedInputStream in, byte formatBits) throws IOException {
            super.readEntity(in, formatBits);
            int i = getVertexCount();
            if ((getFlags() & 0x10) != 0)
                setCenterPoint(new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat()));
            boolean hasNormal = (getFlags() & 0x400) != 0;
            if (hasNormal)
                normalPoint = new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat());
            boolean hasMajorAxis = (getFlags() & 0x4000) != 0;
            if (hasMajorAxis) {
                majorAxisPoint = new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat());
                // Without a streamed normal, and only for an arc with no listed vertices, one is
                // built by reordering the major axis components: (x, −z, y) when z is nonzero,
                // else (y, −x, z). A similar reordering derives a major axis from a normal.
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
            // The minor axis is not streamed; it is derived as normal × major whenever both exist.
            if (normalPoint != null && majorAxisPoint != null)
                minorAxisPoint = normalPoint.cross(majorAxisPoint);
            boolean hasRadius = (getFlags() & 0x80) != 0;
            // A streamed radius rescales the major axis to that length, otherwise the radius is
            // the major axis length. A streamed ratio then sets the minor axis length to |major| ·
            // ratio: radius 4 and ratio 0.5 give a minor axis of length 2.
            if (hasRadius) {
                radiusValue = in.readFloat();
                if (majorAxisPoint != null)
                    majorAxisPoint.normalize().scale(radiusValue);
            } else
            if (majorAxisPoint != null)
                radiusValue = majorAxisPoint.norm();
            boolean hasRatio = (getFlags() & 0x40) != 0;
            if (hasRatio) {
                ratioValue = in.readFloat();
                if (minorAxisPoint != null)
                    minorAxisPoint.normalize().scale(majorAxisPoint.norm() * ratioValue);
            } else
            if (hasMajorAxis && minorAxisPoint != null)
                ratioValue = minorAxisPoint.norm() / majorAxisPoint.norm();
            else
                ratioValue = 1.0D;
            // Angles default to 0 and 2π only for an arc with no listed vertices; otherwise they
            // stay NaN and updateValues may derive the end angle from the sweep.
            boolean hasAngles = (getFlags() & 0x100) != 0;
            if (hasAngles) {
                setStartAngle(in.readFloat());
                setEndAngle(in.readFloat());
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
         * With at least three listed points, a missing end angle becomes start plus
         * computeSweepAngle when the center and start angle are known, and missing axes are
         * computed from the normal. One or two points are only logged.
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
         * Otherwise takes points A, B and C at indices 0, n/3 and 2n/3 (0, 3 and 6 for nine
         * points) and returns (B − A) × (C − B), normalized; the result is not stored in
         * normalPoint. Fewer than three points give null.
         */
        PAN_CtlPoint computeNormal(PAN_CtlPoint ctlpoint) {
            if (normalPoint != null)
                return normalPoint;
            int i = getVertexCount();
            if (i < 3) {
                Messages.debugMsg("Failed to compute arc normal: Don't have enought points");
                return null;
            }
            GeometryEntity geometryEntity = getGeometry();
            PAN_CtlPoint pointA = scratchPoints[0] = geometryEntity.getPoint(getVertexAt(0), scratchPoints[0]);
            PAN_CtlPoint pointB = scratchPoints[1] = geometryEntity.getPoint(getVertexAt(i / 3), scratchPoints[1]);
            PAN_CtlPoint fromBToC = scratchPoints[2] = geometryEntity.getPoint(getVertexAt((2 * i) / 3), scratchPoints[2]).offset(pointB);
            return pointB.offset(pointA).cross(fromBToC, ctlpoint).normalize();
        }

        /**
         * Fills whichever axis is missing and returns whether both exist. The normal defaults to
         * computeNormal. A missing major axis comes from minor × normal, scaled to the radius when
         * it is finite and non-negative or else by 1/ratio; without a minor axis, from the center,
         * start angle and radius. The minor axis is then normal × major × ratio.
         */
        boolean computeAxes(PAN_CtlPoint normal) {
            if (majorAxisPoint != null && minorAxisPoint != null)
                return true;
            if (normal == null) {
                normal = scratchPoints[2] = computeNormal(scratchPoints[2]);
                if (normal == null) {
                    Messages.debugMsg("Failed to compute arc axes: Normal is not valid");
                    return majorAxisPoint != null && minorAxisPoint != null;
                }
            }
            double ratio = getRatio();
            if (majorAxisPoint == null)
                if (minorAxisPoint != null) {
                    if (isFinite(radiusValue) && radiusValue >= 0.0D) {
                        majorAxisPoint = minorAxisPoint.cross(normal).normalize().scale(radiusValue);
                    } else
                    if (isFinite(ratio) && ratio > 0.0D)
                        majorAxisPoint = minorAxisPoint.cross(normal).scale(1.0D / ratio);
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
                    // With u the unit direction from the center to the first vertex and v = normal
                    // × u, the major axis is r(u cos s + v sin s); for s = 0 it points at the
                    // first vertex with length r.
                    double startAngleValue = getStartAngle();
                    PAN_CtlPoint center = getCenterPoint();
                    PAN_CtlPoint toFirst = getGeometry().getPoint(getVertexAt(0), null).offset(center).normalize();
                    PAN_CtlPoint perpendicular = scratchPoints[1] = normal.cross(toFirst, scratchPoints[1]);
                    majorAxisPoint = toFirst.scale(Math.cos(startAngleValue)).offset(perpendicular.scale(Math.sin(startAngleValue))).scale(radiusValue);
                }
            if (minorAxisPoint == null)
                if (majorAxisPoint == null)
                    Messages.debugMsg("Failed to compute arc minor axis: Major axis is not valid");
                else
                if (isFinite(ratio) && ratio > 0.0D)
                    minorAxisPoint = normal.cross(majorAxisPoint).scale(ratio);
                else
                    Messages.debugMsg("Failed to compute arc minor axis: Ratio is not valid");
            return majorAxisPoint != null && minorAxisPoint != null;
        }

        /**
         * The acos of the start and end directions gives the short angle. If the vectors from the
         * middle point to both ends point the same way, the middle lies on the far side, and the
         * reflex angle 2π − sweep is used. The dot product is clamped to [-1, 1] so rounding cannot
         * make acos return NaN.
         */
        double computeSweepAngle() {
            double sweep = 0.0D;
            int i = getVertexCount();
            GeometryEntity geometryEntity = getGeometry();
            PAN_CtlPoint center = getCenterPoint();
            if (i < 3)
                Messages.debugMsg("Failed to compute arc sweep angle: Don't have enought points");
            else
            if (center == null) {
                Messages.debugMsg("Failed to compute arc sweep angle: Arc center is not valid");
            } else {
                PAN_CtlPoint toStart = scratchPoints[0] = geometryEntity.getPoint(getVertexAt(0), scratchPoints[0]).offset(center).normalize();
                PAN_CtlPoint toEnd = scratchPoints[1] = geometryEntity.getPoint(getVertexAt(i - 1), scratchPoints[1]).offset(center).normalize();
                PAN_CtlPoint toMiddle = scratchPoints[2] = geometryEntity.getPoint(getVertexAt(i / 2), scratchPoints[2]).offset(center).normalize();
                double cosSweep = toStart.dot(toEnd);
                if (cosSweep > 1.0D)
                    cosSweep = 1.0D;
                else
                if (cosSweep < -1D)
                    cosSweep = -1D;
                // Example with unit vectors: start (1, 0) and end (0, 1) give acos(0) = π/2. A
                // middle at (0.71, 0.71) leaves the dot test negative and π/2 stands; a middle at
                // (−0.71, −0.71) makes it positive, so the sweep becomes 3π/2.
                sweep = Math.acos(cosSweep);
                if (toStart.offset(toMiddle).dot(toEnd.offset(toMiddle)) > 0.0D)
                    sweep = 6.2831853071795862D - sweep;
            }
            return sweep;
        }

        /**
         * Places a point at angle, taken relative to the start angle, as center + radius · (u cos
         * a + v sin a), with u and v the unit major and minor directions. Needs a center and a
         * stored normal, else null; the axis copies go into scratchPoints[0] and [1].
         */
        public PAN_CtlPoint pointAtAngle(PAN_CtlPoint ctlpoint, double angle) {
            if (centerPoint == null || normalPoint == null)
                return null;
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(centerPoint);
            else
                ctlpoint.setPoint(centerPoint);
            PAN_CtlPoint scratch = scratchPoints[0];
            PAN_CtlPoint majorDir = getMajorAxis(scratch).normalize();
            scratch = scratchPoints[1];
            PAN_CtlPoint minorDir = getMinorAxis(scratch).normalize();
            angle += getStartAngle();
            double cosA = Math.cos(angle);
            double sinA = Math.sin(angle);
            ctlpoint.x += radiusValue * (majorDir.x * cosA + minorDir.x * sinA);
            ctlpoint.y += radiusValue * (majorDir.y * cosA + minorDir.y * sinA);
            ctlpoint.z += radiusValue * (majorDir.z * cosA + minorDir.z * sinA);
            return ctlpoint;
        }

        /**
         * Point number i, 1-based, lies i − 1 steps past the start: with start 0 and end 1 rad the
         * step is 0.125, so point 3 lies at 0.25 rad.
         */
        public PAN_CtlPoint pointAt(int i, PAN_CtlPoint ctlpoint) {
            return pointAtAngle(ctlpoint, (i - 1) * defaultAngleStep());
        }

        /**
         * A fixed step of about 0.1745 rad, except that sweeps under about 1.396 rad are split
         * into eight equal steps, so short arcs still get nine points.
         */
        private double defaultAngleStep() {
            double step = 0.17453292519943295D;
            if (Math.abs(getStartAngle() - getEndAngle()) < 1.3962634015954636D)
                step = Math.abs(getStartAngle() - getEndAngle()) / 8D;
            return step;
        }

        /**
         * Clearing the list regenerates keys through generateTessellation, which acts only for a
         * boundary arc.
         */
        @Override
        void setVertexIds(int vertexList[]) {
            super.setVertexIds(vertexList);
            if (vertexList == null)
                generateTessellation();
        }

        /**
         * True only for index 0; isVertexFlagged passes the point number minus one, so point 1 of
         * each generated arc counts as flagged.
         */
        boolean isFirst(int i) {
            return i == 0 ? true : false;
        }

        /**
         * Runs only when no vertices are listed and a 0x2800 bit is set. pointCount is floor(sweep
         * / step) + 1: a 1 rad sweep with step 0.125 gives 9 keys, from −513 to −521 for entity 2.
         * getArcPoint treats the encoded id as 1-based and subtracts one to index the edge.
         */
        private void generateTessellation() {
            if (getVertexCount() > 0 || !isBoundary())
                return;
            int i = getEntityId();
            double step = defaultAngleStep();
            int pointCount = (int)(Math.abs(getStartAngle() - getEndAngle()) / step) + 1;
            int keys[] = new int[pointCount];
            for (int k = 0; k < pointCount; k++)
                keys[k] = encodeEdgeKey(i, k + 1);

            setVertexIds(keys);

        }

        /**
         * Four doubles (ratio, radius, start, end) plus three for each flagged point, at two ints
         * per double: an arc with a center and a major axis adds 2 · (4 + 3 + 3) = 20 ints to the
         * base record.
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

        /**
         * The order must match readPacked, and the point flags tested here must match dataSize;
         * writePoint fills the slots even for a null point.
         */
        @Override
        int writeTo(int table[], int i) {
            i = super.writeTo(table, i);
            i = writeDouble(ratioValue, table, i);
            i = writeDouble(radiusValue, table, i);
            i = writeDouble(startAngle, table, i);
            i = writeDouble(endAngle, table, i);
            if ((getFlags() & 0x10) != 0)
                i = writePoint(centerPoint, table, i, true);
            if ((getFlags() & 0x4000) != 0)
                i = writePoint(majorAxisPoint, table, i, true);
            if ((getFlags() & 0x400) != 0)
                i = writePoint(normalPoint, table, i, true);
            return i;
        }

        /**
         * The minor axis is not packed, so it is reset to null and updateValues rebuilds it when
         * at least three points are listed; the end angle may be recomputed there too.
         */
        @Override
        int readPacked(int table[], int i) {
            int j = super.readPacked(table, i);
            ratioValue = readDouble(table, j);
            j += 2;
            radiusValue = readDouble(table, j);
            j += 2;
            startAngle = readDouble(table, j);
            j += 2;
            endAngle = readDouble(table, j);
            j += 2;
            if ((getFlags() & 0x10) != 0) {
                centerPoint = readPoint(table, j, centerPoint);
                j += 6;
            } else {
                centerPoint = null;
            }
            if ((getFlags() & 0x4000) != 0) {
                majorAxisPoint = readPoint(table, j, majorAxisPoint);
                j += 6;
            } else {
                majorAxisPoint = null;
            }
            if ((getFlags() & 0x400) != 0) {
                normalPoint = readPoint(table, j, normalPoint);
                j += 6;
            } else {
                normalPoint = null;
            }
            minorAxisPoint = null;
            updateValues();
            return j;
        }

        /**
         * Unset markers: ratio 0, radius −1, NaN angles and null points; getRatio, computeAxes and
         * the isFinite checks test for exactly these values.
         */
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

        ArcEdge(int i, int vertexList[]) {
            super(i, vertexList);
            ratioValue = 0.0D;
            radiusValue = -1D;
            startAngle = Double.NaN;
            endAngle = Double.NaN;
            centerPoint = null;
            majorAxisPoint = null;
            minorAxisPoint = null;
            normalPoint = null;
        }

        ArcEdge(int i, short flagBits) {
            super(i, flagBits);
            ratioValue = 0.0D;
            radiusValue = -1D;
            startAngle = Double.NaN;
            endAngle = Double.NaN;
            centerPoint = null;
            majorAxisPoint = null;
            minorAxisPoint = null;
            normalPoint = null;
        }

        ArcEdge(int i, int vertexList[], short flagBits) {
            super(i, vertexList, flagBits);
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

    /**
     * Straight edge: only the first and last listed vertices enter its geometry, and all three
     * tangent queries return the same first-to-last direction.
     */
    private class LineEdge extends EdgeEntity
        implements Serializable {

        @Override
        int getShapeKind() {
            return 2;
        }

        /**
         * Midpoint of the first and last listed vertices, filled into ctlpoint or a new point;
         * fewer than two vertices give null.
         */
        @Override
        PAN_CtlPoint computeMiddlePoint(PAN_CtlPoint ctlpoint) {
            int i = getVertexCount();
            GeometryEntity geometryEntity = getGeometry();
            if (i < 2) {
                Messages.debugMsg("Can't get edge properties: Inconsistent data");
                return null;
            }
            PAN_CtlPoint startPoint = geometryEntity.getPoint(getVertexAt(0), null);
            PAN_CtlPoint endPoint = geometryEntity.getPoint(getVertexAt(i - 1), null);
            startPoint.translate(endPoint).scale(0.5D);
            endPoint.normalize();
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint(startPoint);
            else
                ctlpoint.setPoint(startPoint);
            return ctlpoint;
        }

        /**
         * Twice the distance from the last point to the midpoint, which is the end-to-end
         * distance: (0,0,0) and (4,0,0) give midpoint (2,0,0), distance 2, length 4.
         */
        @Override
        double computeLength() {
            int i = getVertexCount();
            GeometryEntity geometryEntity = getGeometry();
            if (i < 2) {
                Messages.debugMsg("Can't get edge properties: Inconsistent data");
                return 0.0D;
            }
            PAN_CtlPoint startPoint = geometryEntity.getPoint(getVertexAt(0), null);
            PAN_CtlPoint endPoint = geometryEntity.getPoint(getVertexAt(i - 1), null);
            startPoint.translate(endPoint).scale(0.5D);
            return endPoint.offset(startPoint).norm() * 2D;
        }

        @Override
        PAN_CtlPoint computeStartTangent(PAN_CtlPoint ctlpoint) {
            int i = getVertexCount();
            GeometryEntity geometryEntity = getGeometry();
            if (i < 2) {
                Messages.debugMsg("Can't get edge properties: Inconsistent data");
                return null;
            }
            PAN_CtlPoint startPoint = geometryEntity.getPoint(getVertexAt(0), null);
            ctlpoint = geometryEntity.getPoint(getVertexAt(i - 1), ctlpoint);
            ctlpoint.offset(startPoint);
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

        /**
         * Sets flag 1, the bit that edgeShapeKindAt and getEdgeRef read as a line.
         */
        LineEdge(int i, int vertexList[]) {
            super(i, vertexList, (short) 1);
        }

        LineEdge(int i, short flagBits) {
            super(i, flagBits);
        }

        LineEdge(int i, int vertexList[], short flagBits) {
            super(i, vertexList, flagBits);
        }
    }

    /**
     * Base edge: a polyline over its listed vertex ids, plus the packed-table accessors that
     * MeshTopology calls through edgeTemplate.
     */
    private class EdgeEntity extends TopoEntity
        implements Serializable {

        int getShapeKind() {
            return 0;
        }

        /**
         * A two-id list naming the same vertex twice is stored as a single id when set through
         * here.
         */
        @Override
        void setVertexIds(int vertexList[]) {
            if (vertexList != null && vertexList.length == 2 && vertexList[0] == vertexList[1]) {
                super.setVertexIds(new int[] {
                    vertexList[0]
                });
            } else {
                super.setVertexIds(vertexList);
            }
        }

        /**
         * True while bit 0x1000 is clear. addSectionArc sets that bit when the list starts and
         * ends on the same vertex, and markVertices flags end points only where it is clear.
         */
        boolean isCurved() {
            return (getFlags() & 0x1000) == 0;
        }

        boolean isCurvedAt(int table[], int i) {
            return (flagsAt(table, i) & 0x1000) == 0;
        }

        boolean isBoundary() {
            return (getFlags() & 0x2800) != 0;
        }

        boolean isBoundaryAt(int table[], int i) {
            return (flagsAt(table, i) & 0x2800) != 0;
        }

        boolean isSeam() {
            return (getFlags() & 0x2800) == 8192;
        }

        boolean isSeamAt(int table[], int i) {
            return (flagsAt(table, i) & 0x2800) == 8192;
        }

        /**
         * Walks the listed vertices, skipping ids above the geometry level, and adds segment
         * lengths until half the total is reached, then interpolates on the segment that crossed
         * it. Example: segments 4 and 6 give half 5; the walk stops at 10, and (10 − 5) / 6 is the
         * share of the last segment lying past the half point.
         */
        PAN_CtlPoint computeMiddlePoint(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint previous = null;
            PAN_CtlPoint current = null;
            GeometryEntity geometryEntity = getGeometry();
            int level = geometryEntity.getLevel();
            double walked = 0.0D;
            double segment = 0.0D;
            double half = 0.5D * computeLength();
            for (int j = 0; walked < half && j < getVertexCount(); j++)
                if (current == null) {
                    int vertex = getVertexAt(j);
                    if (vertex <= level) {
                        current = geometryEntity.getPoint(vertex, null);
                        previous = new PAN_CtlPoint(current);
                    }
                } else {
                    int vertex = getVertexAt(j);
                    if (vertex <= level) {
                        previous.setPoint(current);
                        geometryEntity.getPoint(vertex, current);
                        segment = previous.offset(current).norm();
                        walked += segment;
                    }
                }

            if (current != null) {
                previous = current.add(previous, (walked - half) / segment);
                if (ctlpoint == null)
                    ctlpoint = new PAN_CtlPoint(previous);
                else
                    ctlpoint.setPoint(previous);
            }
            return ctlpoint;
        }

        /**
         * Sum of distances between consecutive listed vertices whose ids do not exceed
         * geometry.getLevel(); skipped ids drop out and their neighbours are joined directly.
         */
        double computeLength() {
            PAN_CtlPoint previous = null;
            PAN_CtlPoint current = null;
            GeometryEntity geometryEntity = getGeometry();
            int level = geometryEntity.getLevel();
            double total = 0.0D;
            for (int j = 0; j < getVertexCount(); j++)
                if (current == null) {
                    int vertex = getVertexAt(j);
                    if (vertex <= level) {
                        current = geometryEntity.getPoint(vertex, null);
                        previous = new PAN_CtlPoint(current);
                    }
                } else {
                    int vertex = getVertexAt(j);
                    if (vertex <= level) {
                        previous.setPoint(current);
                        total += previous.offset(geometryEntity.getPoint(vertex, current)).norm();
                    }
                }

            return total;
        }

        /**
         * Normalized direction between the first two listed vertices, filled into ctlpoint or a
         * new point.
         */
        PAN_CtlPoint computeStartTangent(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint firstBuffer = null;
            PAN_CtlPoint secondBuffer = null;
            GeometryEntity geometryEntity = getGeometry();
            PAN_CtlPoint firstPoint = geometryEntity.getPoint(getVertexAt(0), firstBuffer);
            PAN_CtlPoint secondPoint = geometryEntity.getPoint(getVertexAt(1), secondBuffer);
            if (ctlpoint == null)
                ctlpoint = new PAN_CtlPoint();
            ctlpoint.setPoint(secondPoint.offset(firstPoint).normalize());
            return ctlpoint;
        }

        /**
         * Repeats the half-length walk of computeMiddlePoint and returns a new point from the last
         * step vector, negated and normalized; ctlpoint is not filled.
         */
        PAN_CtlPoint computeEndTangent(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint previous = null;
            PAN_CtlPoint current = null;
            GeometryEntity geometryEntity = getGeometry();
            int level = geometryEntity.getLevel();
            double walked = 0.0D;
            double segment = 0.0D;
            double half = 0.5D * computeLength();
            for (int j = 0; walked < half && j < getVertexCount(); j++)
                if (current == null) {
                    int vertex = getVertexAt(j);
                    if (vertex <= level) {
                        current = geometryEntity.getPoint(vertex, null);
                        previous = new PAN_CtlPoint(current);
                    }
                } else {
                    int vertex = getVertexAt(j);
                    if (vertex <= level) {
                        previous.setPoint(current);
                        segment = previous.offset(geometryEntity.getPoint(vertex, current)).norm();
                        walked += segment;
                    }
                }

            return (new PAN_CtlPoint(previous.scale(-1D).normalize()));
        }

        /**
         * Direction from the second-to-last to the last listed vertex, returned as a new point.
         */
        PAN_CtlPoint computeMidTangent(PAN_CtlPoint ctlpoint) {
            PAN_CtlPoint firstBuffer = null;
            PAN_CtlPoint secondBuffer = null;
            GeometryEntity geometryEntity = getGeometry();
            int i = getVertexCount() - 2;
            PAN_CtlPoint beforeLastPoint = geometryEntity.getPoint(getVertexAt(i), firstBuffer);
            PAN_CtlPoint lastPoint = geometryEntity.getPoint(getVertexAt(i + 1), secondBuffer);
            return (new PAN_CtlPoint(lastPoint.offset(beforeLastPoint).normalize()));
        }

        @Override
        void readEntity(ConvertedInputStream in, byte formatBits)
            throws IOException {
            super.readEntity(in, formatBits);
        }

        @Override
        int dataSize() {
            return super.dataSize();
        }

        @Override
        int writeTo(int table[], int i) {
            return super.writeTo(table, i);
        }

        /**
         * For edge index i, records i + 1 as the owner of each listed vertex up to the first
         * non-positive id, where the scan stops, since generated arc keys are negative. When bit
         * 0x1000 is clear, the first and last ids are also set in endVertices if positive.
         */
        void markVertices(int table[], int i, BitArray edgeIds, BitSet endVertices) {
            int j = offsetAt(table, i, 4);
            int k = table[j];
            if (k <= 0)
                return;
            j++;
            for (int l = 0; l < k; l++) {
                int vertex = table[j + l];
                if (vertex <= 0)
                    break;
                edgeIds.set(i + 1, vertex - 1);
            }

            if (isCurvedAt(table, i)) {
                int vertex = table[j];
                if (vertex <= 0)
                    return;
                endVertices.set(vertex - 1);
                vertex = table[(j + k) - 1];
                if (vertex <= 0)
                    return;
                endVertices.set(vertex - 1);
            }
        }

        /**
         * True only for an edge listing exactly two ids that equal j and k in either order; an
         * index outside 0..edgeCount − 1 gives false.
         */
        boolean connectsVertices(int table[], int i, int j, int k) {
            if (i < 0 || i >= edgeCount)
                return false;
            int l = offsetAt(table, i, 4);
            if (table[l] != 2)
                return false;
            int firstId = table[++l];
            int secondId = table[++l];
            return firstId == j && secondId == k || firstId == k && secondId == j;
        }

        /**
         * Yields the first listed id, then the last when it differs; an empty list yields nothing
         * and a one-id list yields that id once.
         */
        IntIterator enumerateFaces(int table[], int i) {
            int j = offsetAt(table, i, 4);
            final int count = table[j];
            final int first;
            if (count > 0)
                first = table[++j];
            else
                first = 0;
            final int last = count <= 1 ? first : table[(j + count) - 1];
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
         * Only two-id edges count: 1 when both ids match, 2 otherwise; any other list length gives
         * 0.
         */
        int getEdgeFaceCount(int table[], int i) {
            int j = offsetAt(table, i, 4);
            if (table[j] == 2) {
                int k = table[++j];
                int l = table[++j];
                return k == l ? 1 : 2;
            } else {
                return 0;
            }
        }

        int edgeShapeKindAt(int table[], int i) {
            int j = flagsAt(table, i);
            return (j & 1) != 0 ? 2 : (j & 6) != 0 ? 3 : (j & 8) != 0 ? 9 : 0;
        }

        EdgeEntity(int i) {
            super(i);
        }

        EdgeEntity(int i, int vertexList[]) {
            super(i, vertexList);
        }

        EdgeEntity(int i, short flagBits) {
            super(i, flagBits);
        }

        EdgeEntity(int i, int vertexList[], short flagBits) {
            super(i, vertexList, flagBits);
        }
    }

    /**
     * Face with an optional analytic shape chosen by flags, plus center, axis and radius, and
     * accessors that read these straight from faceData.
     */
    private class FaceEntity extends TopoEntity
        implements Serializable {

        private PAN_CtlPoint faceCenter;
        private PAN_CtlPoint faceAxis;
        private double faceRadius;

        /**
         * Same test order as shapeKindAt, so when several shape bits are set the lowest one
         * decides.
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
         * a torus, the sign of the major radius is kept in positiveMajor and applied to the minor radius.
         * Values sent for a face of unknown shape are read so the stream stays aligned, then
         * ignored.
         */
        @Override
        void readEntity(ConvertedInputStream in, byte formatBits)
            throws IOException {
            PAN_CtlPoint center = null;
            PAN_CtlPoint axis = null;
            super.readEntity(in, formatBits);
            int positiveMajor = 0;
            int kind = getShapeKind();
            String shapeName = kind == 4 ? "sphere" : kind == 5 ? "cylinder" : kind == 6 ? "cone" : kind == 7 ? "torus" : kind == 8 ? "plane" : "face with unknown shape";
            if ((getFlags() & 0x200) != 0) {
                center = new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat());
                if (kind == 0)
                    Messages.debugMsg("Streaming error: Sent center for face with unknown shape");
                else
                    setCenter(center);
            }
            if ((getFlags() & 0x400) != 0) {
                axis = new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat());
                if (kind == 0) {
                    Messages.debugMsg("Streaming error: Sent axis for face with unknown shape");
                } else {
                    setAxis(axis);
                    // setCenter kept the very object center, so moving it by the axis here changes
                    // the stored center as well.
                    if (center != null && kind == 6)
                        center.translate(axis);
                }
            }
            // Radius handling acts on the axis object setAxis stored: a cone's axis is divided by
            // the radius, a cylinder's becomes a unit vector times the radius, and a sphere stores
            // the radius itself.
            if ((getFlags() & 0x100) != 0) {
                double radius = in.readFloat();
                if (kind == 0)
                    Messages.debugMsg("Streaming error: Sent radius for face with unknown shape");
                else
                if (kind == 7) {
                    // For a torus the axis length carries the major radius. Example: −3 scales the
                    // unit axis by 3 and leaves positiveMajor 0, so a minor radius of 1 is then
                    // stored as −1.
                    positiveMajor = radius <= 0.0D ? 0 : 1;
                    if (axis == null)
                        Messages.debugMsg("Missed to stream axis of " + shapeName);
                    else
                        axis.normalize().scale(positiveMajor == 0 ? -radius : radius);
                } else
                if (radius <= 0.0D)
                    Messages.debugMsg("Streamed " + shapeName + " radius is not vaild: " + radius);
                else
                if (kind == 4)
                    setRadius(radius);
                else
                if (axis == null)
                    Messages.debugMsg("Missed to stream axis of " + shapeName);
                else
                if (kind == 6)
                    axis.scale(1.0D / radius);
                else
                if (kind == 5)
                    axis.normalize().scale(radius);
            }
            if ((getFlags() & 0x800) != 0) {
                double minorRadius = in.readFloat();
                // Only a torus accepts a minor radius, and only a positive one.
                if (kind == 7) {
                    if (minorRadius <= 0.0D)
                        Messages.debugMsg("Streamed torus minor radius is not vaild: " + minorRadius);
                    else
                        setRadius(positiveMajor == 0 ? -minorRadius : minorRadius);
                } else {
                    Messages.debugMsg("Streaming error: Sent minor radius for " + shapeName);
                }
            } else
            if ((getFlags() & 8) > 0)
                Messages.debugMsg("Missed to stream minor radius of torus");
        }

        /**
         * Two ints for the radius double, which is always written, plus six for each flagged
         * point.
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

        /**
         * Center, axis, then radius: the order that readPacked, readCenter, readAxis and
         * readRadius rely on.
         */
        @Override
        int writeTo(int table[], int i) {
            i = super.writeTo(table, i);
            if ((getFlags() & 0x200) != 0)
                i = writePoint(faceCenter, table, i, true);
            if ((getFlags() & 0x400) != 0)
                i = writePoint(faceAxis, table, i, true);
            i = writeDouble(faceRadius, table, i);
            return i;
        }

        /**
         * Points whose flag is clear are reset to null, so a refilled template keeps no values
         * from a previous face.
         */
        @Override
        int readPacked(int table[], int i) {
            int j = super.readPacked(table, i);
            if ((getFlags() & 0x200) != 0) {
                faceCenter = readPoint(table, j, faceCenter);
                j += 6;
            } else {
                faceCenter = null;
            }
            if ((getFlags() & 0x400) != 0) {
                faceAxis = readPoint(table, j, faceAxis);
                j += 6;
            } else {
                faceAxis = null;
            }
            faceRadius = readDouble(table, j);
            j += 2;
            return j;
        }

        /**
         * Reads from the table without decoding the face: the center starts right after the id
         * list.
         */
        public PAN_CtlPoint readCenter(int table[], int i, PAN_CtlPoint ctlpoint) {
            if ((flagsAt(table, i) & 0x200) != 0)
                return readPoint(table, vertexOffset(table, i), ctlpoint);
            else
                return null;
        }

        public PAN_CtlPoint readAxis(int table[], int i, PAN_CtlPoint ctlpoint) {
            int j = flagsAt(table, i);
            if ((j & 0x400) != 0) {
                int k = vertexOffset(table, i);
                if ((j & 0x200) != 0)
                    k += 6;
                return readPoint(table, k, ctlpoint);
            } else {
                return null;
            }
        }

        /**
         * The radius double sits after the id list and the optional center and axis, six ints
         * each.
         */
        public double readRadius(int table[], int i) {
            int j = vertexOffset(table, i);
            int k = flagsAt(table, i);
            if ((k & 0x200) != 0)
                j += 6;
            if ((k & 0x400) != 0)
                j += 6;
            return readDouble(table, j);
        }

        int shapeKindAt(int table[], int i) {
            int j = flagsAt(table, i);
            return (j & 1) != 0 ? 5 : (j & 2) != 0 ? 4 : (j & 4) != 0 ? 6 : (j & 8) != 0 ? 7 : (j & 0x10) != 0 ? 8 : 0;
        }

        /**
         * start is the count slot; position is incremented before each read, so ids come from
         * start + 1 through start + count.
         */
        IntIterator enumerateVertices(final int data[], int entityIndex) {
            final int start = data[entityIndex] + 4;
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

        FaceEntity(int i, int vertexList[]) {
            super(i, vertexList);
            faceCenter = null;
            faceAxis = null;
            faceRadius = 0.0D;
        }

        FaceEntity(int i, short flagBits) {
            super(i, flagBits);
            faceCenter = null;
            faceAxis = null;
            faceRadius = 0.0D;
        }

        FaceEntity(int i, int vertexList[], short flagBits) {
            super(i, vertexList, flagBits);
            faceCenter = null;
            faceAxis = null;
            faceRadius = 0.0D;
        }
    }

    /**
     * Shared base holding flags, ids, color index and id list, with the stream reader, packer and
     * unpacker that subclasses extend, and final table accessors that work on any packed record by
     * entity index.
     */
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

        /**
         * Looks up colorIndex in the mesh's AttributeTable under key; null when the mesh has no
         * table.
         */
        Object getColor(Object key) {
            AttributeTable attributes = getGeometry().getAttributes();
            return attributes == null ? null : attributes.lookupAttribute(key, colorIndex);
        }

        /**
         * Same lookup returning the table's index; 0 when the mesh has no table.
         */
        int getColorIndex(Object key) {
            AttributeTable attributes = getGeometry().getAttributes();
            return attributes == null ? ENTITY_ZERO : attributes.lookupAttributeIndex(key, colorIndex);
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

        /**
         * Keeps the caller's array itself, without copying.
         */
        void setVertexIds(int vertexList[]) {
            vertexIds = vertexList;
        }

        /**
         * Bit 1 of formatBits means vertex lists are not inline. Color and secondary id are always
         * read, in that order.
         */
        void readEntity(ConvertedInputStream in, byte formatBits)
            throws IOException {
            colorIndex = in.readInt();
            secondaryId = in.readInt();
            if ((formatBits & 1) == 0) {
                int i = in.readInt();
                int vertexList[];
                if (i > ENTITY_ZERO) {
                    // The list starts at most READ_CHUNK long and grows through grownLength as ids
                    // are read; a count of 0 or less stores null.
                    vertexList = new int[Math.min(i, READ_CHUNK)];
                    for (int j = 0; j < i; j++) {
                        if (j == vertexList.length)
                            vertexList = Arrays.copyOf(vertexList, grownLength(vertexList.length, i));
                        vertexList[j] = in.readInt();
                    }

                } else {
                    vertexList = null;
                }
                setVertexIds(vertexList);
            }
        }

        /**
         * Five header ints (flags, entity id, secondary id, color, count) plus one per id; must
         * equal what writeTo writes.
         */
        int dataSize() {
            return 5 + getVertexCount();
        }

        int writeTo(int table[], int i) {
            table[i++] = flags;
            table[i++] = entityId;
            table[i++] = secondaryId;
            table[i++] = colorIndex;
            int ids[] = vertexIds;
            if (ids != null) {
                table[i++] = ids.length;
                System.arraycopy(ids, 0, table, i, ids.length);
                i += ids.length;
            } else {
                table[i++] = ENTITY_ZERO;
            }
            return i;
        }

        /**
         * i is an entity index and table[i] the record offset. Returns the index just past the id
         * list, where subclasses continue; the ids go into a new array.
         */
        int readPacked(int table[], int i) {
            int j = table[i];
            flags = table[j++];
            entityId = table[j++];
            secondaryId = table[j++];
            colorIndex = table[j++];
            int k = table[j++];
            if (k > ENTITY_ZERO) {
                int ids[] = new int[k];
                for (int l = 0; l < k; l++)
                    ids[l] = table[j++];

                vertexIds = ids;
            } else {
                vertexIds = null;
            }
            return j;
        }

        /**
         * First index after the id list: for a record at 10 with three ids, the count sits at 14
         * and the result is 18.
         */
        final int vertexOffset(int table[], int i) {
            int j = table[i] + 4;
            return j + 1 + table[j];
        }

        /**
         * Returns the offset slot itself, not a field of the record.
         */
        final int entityCountAt(int table[], int i) {
            return table[i];
        }

        final int offsetAt(int table[], int i, int j) {
            return table[i] + j;
        }

        final int flagsAt(int table[], int i) {
            return table[table[i]];
        }

        /**
         * Offset 1, which writeTo fills from entityId.
         */
        final int secondaryAt(int table[], int i) {
            return table[table[i] + 1];
        }

        /**
         * Offset 2, which writeTo fills from secondaryId.
         */
        final int entityIdAt(int table[], int i) {
            return table[table[i] + 2];
        }

        /**
         * Offset 3, the colorIndex slot.
         */
        final int colorAt(int table[], int i) {
            return table[table[i] + 3];
        }

        /**
         * Offset 4, the id-count slot.
         */
        final int colorIndexAt(int table[], int i) {
            return table[table[i] + 4];
        }

        final int[] copyVertexIds(int table[], int i) {
            int j = table[i] + 4;
            int k = table[j];
            if (k > ENTITY_ZERO) {
                int ids[] = new int[k];
                System.arraycopy(table, j + 1, ids, 0, k);
                return ids;
            } else {
                return null;
            }
        }

        /**
         * j is 0-based; j at or past the count gives 0.
         */
        int vertexAt(int table[], int i, int j) {
            int k = table[i] + 4;
            if (j < table[k])
                return table[k + 1 + j];
            else
                return 0;
        }

        /**
         * Low 32 bits first, then high, so each double takes two consecutive ints.
         */
        int writeDouble(double value, int table[], int i) {
            long bits = Double.doubleToRawLongBits(value);
            table[i++] = (int)bits;
            table[i++] = (int)(bits >> 32);
            return i;
        }


        /**
         * The low int is masked to 32 unsigned bits before the high int is added, so a low word
         * such as −1 cannot sign-extend into the high half.
         */
        double readDouble(int table[], int i) {
            long bits = table[i++] & 0xFFFFFFFFL;
            bits += ((long)table[i] << 32);
            return Double.longBitsToDouble(bits);
        }

        /**
         * With alwaysWrite set, a null point is still written as three zero doubles, so the record keeps
         * the size that dataSize counted from the flags.
         */
        int writePoint(PAN_CtlPoint ctlpoint, int table[], int i, boolean alwaysWrite) {
            if (ctlpoint != null) {
                i = writeDouble(ctlpoint.x, table, i);
                i = writeDouble(ctlpoint.y, table, i);
                return writeDouble(ctlpoint.z, table, i);
            } else if (alwaysWrite) {
                return writeDouble(0.0D, table, writeDouble(0.0D, table, writeDouble(0.0D, table, i)));
            }
            return i;
        }


        /**
         * x, y and z sit at i, i + 2 and i + 4; the given point is filled, or a new one when null.
         */
        PAN_CtlPoint readPoint(int table[], int i, PAN_CtlPoint ctlpoint) {
            if (ctlpoint == null) {
                ctlpoint = new PAN_CtlPoint();
            }
            ctlpoint.x = readDouble(table, i);
            ctlpoint.y = readDouble(table, i + 2);
            ctlpoint.z = readDouble(table, i + 4);
            return ctlpoint;
        }

        TopoEntity(int i) {
            this(i, null);
        }

        TopoEntity(int i, int vertexList[]) {
            this(i, vertexList, (short) ENTITY_ZERO);
        }

        TopoEntity(int i, short flagBits) {
            this(i, null, flagBits);
        }

        /**
         * Stores the caller's list directly instead of calling setVertexIds, so EdgeEntity's
         * collapse of a repeated pair and ArcEdge's key generation do not apply at construction.
         */
        TopoEntity(int i, int vertexList[], short flagBits) {
            flags = ENTITY_ZERO;
            entityId = ENTITY_ZERO;
            secondaryId = ENTITY_ZERO;
            colorIndex = ENTITY_ZERO;
            vertexIds = null;
            entityId = i;
            vertexIds = vertexList;
            flags = flagBits;
        }
    }

}
