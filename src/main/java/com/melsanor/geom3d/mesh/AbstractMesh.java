/*
 * Holds a mesh's vertex coordinates in one flat float array, with three floats per vertex
 * addressed by 1-based vertex IDs. It answers the entity queries of GeometryEntity and GeomCurve
 * from that array, or from an optional MeshTopology when topology is enabled. readFrom fills the
 * mesh from a stream in a fixed order: header, subclass data, attributes, topology, then the
 * subclass's MeshReader. Capacity must be set before the coordinate array is allocated or grown,
 * and the array must exist before vertices are added. Many methods write into the shared tmpPoints
 * scratch slots, so a point returned in one of those slots is overwritten by the next call that
 * uses the same slot.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.RayHit;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.NoSuchElementException;

abstract class AbstractMesh implements GeometryEntity, GeomCurve
{
    private static final byte[] SIGNATURE = { (byte) 'C', (byte) 'S',
            (byte) 'I', (byte) '_', (byte) 'M', (byte) 'E', (byte) 'S',
            (byte) 'H' };

    public final static boolean DEBUG = false;

    protected final static int ENTITY_NONE = 0; // No entity

    protected final static int VERTEX_TYPE = 9; // Vertex entity type

    protected final static int EDGE_TYPE = 8; // Edge entity type

    protected final static int FACE_TYPE = 7; // Face entity type

    protected final static int NORMAL_TYPE = 10; // Normal entity type

    /**
     * Type code given to the constructor and returned unchanged by getTypeCode.
     */
    private int meshType = ENTITY_NONE;

    private int vertexCount = 0; // Number of vertices stored internally

    /**
     * Upper limit for allocateCoords and ensureCapacity, counted in vertices rather than floats;
     * zero makes isSelectable true.
     */
    private int capacity = 0; // Capacity in vertices

    private float[] coords = null; // Vertex coordinates

    private PAN_CtlRange boundingBox = null; // Mesh AABB

    /**
     * Drives isPickable: when set, negative vertex IDs and edge vertex lists come from the
     * topology, and getStyle returns the topology instead of this mesh.
     */
    private boolean topologyEnabled = false;

    private MeshTopology topology = null;

    private MeshMeasurements measurement = null;

    private AttributeTable attributes = null;

    private MeshReader format = null; // Input file format

    /**
     * Feature bits taken from the stream header and returned by getFlags.
     */
    private int features = 0;

    /**
     * Scratch points reused by the geometry methods. Slots 0 and 1 hold intermediates, slot 2
     * holds cross products and picked vertices, slot 3 holds segment vectors, and slots 4 and 5
     * hold segment endpoints in findIntersections.
     */
    protected PAN_CtlPoint[] tmpPoints = new PAN_CtlPoint[8];
    
    /**
     * Milliseconds of the last constructor call, readFrom or vertex-count change; returned as
     * getId.
     */
    private long timestamp;

    /**
     * Only ever OR-ed to true by setVisible. It is passed to each new AttributeTable as its
     * deferred-resolve setting.
     */
    private boolean modified = false;
    
    public AbstractMesh(int meshType)
    {
        this.meshType = meshType;
        // The measurement object is bound to this mesh from the start, so getMarkup is non-null
        // until setMeasurement(null) is called.
        this.measurement = new MeshMeasurements(this);

        for (int i = 0; i < this.tmpPoints.length; i++)
            this.tmpPoints[i] = new PAN_CtlPoint();
        updateTimestamp();
    }

    @Override
    public synchronized void reset()
    {
        // Measurements are cleared first; reset2 then releases topology, format and coordinates.
        if (this.measurement != null)
            this.measurement.clear();

        reset2();
    }

    @Override
    public int getTypeCode()
    {
        return this.meshType;
    }

    // Let's use first (idA) vs second (idB) for the subclasses to define the
    // ordering of the data
    public abstract int getEntityIndex(int idA, int idB);

    @Override
    public synchronized int getLevel()
    {
        // The level is the number of stored vertices, and valid vertex IDs run from 1 up to it.
        return this.vertexCount;
    }

    @Override
    public synchronized IntIterator getBounds()
    {
        return Util.succession(1, getLevel());
    }

    @Override
    public synchronized IntIterator getBoundsFor(final int faceID)
    {
        return new IntIterator()
        {
            // In pickable mode the vertex list comes from the topology. Otherwise it is the two
            // endpoints of the entity from getEntityIndex. Field initializers run in order, so
            // indices and count must be set before pos calls advance.
            private final int[] indices = isPickable() ? AbstractMesh.this.getTopology().getEdgeVertexIds(faceID)
                    : new int[] {
                            getEntityIndex(faceID, 0),
                            getEntityIndex(faceID, 1) };

            private final int count = indices == null ? 0 : indices.length;

            // Starts on the first ID that does not exceed the vertex count.
            private int pos = advance(0);

            @Override
            public boolean hasNext()
            {
                return pos < count;
            }

            @Override
            public int next() throws NoSuchElementException
            {
                if (!hasNext()) { throw new NoSuchElementException(
                        "Out of enumerator scoop"); }

                // Moves to the next in-range ID before returning, so hasNext stays accurate. For
                // example, with indices {3, 7, 5} and 5 vertices, the iterator yields 3 and then
                // 5.
                int iRet = pos++;
                pos = advance(pos);
                return indices[iRet];
            }

            // Skips IDs beyond the current vertex count
            private int advance(int i)
            {
                // IDs are compared against the live getLevel on each step, so shrinking the mesh
                // during iteration hides more IDs.
                while ((i < count) && (indices[i] > getLevel()))
                    i++;
                return i;
            }

        };
    }

    private PAN_CtlPoint getTopologyPoint(int id, PAN_CtlPoint pt)
    {
        // Negative IDs name topology points; without topology there is no such point and null is
        // returned.
        if (isPickable()) { return getTopology().getArcPoint(id, pt); }
        return null;
    }

    @Override
    public final PAN_CtlPoint getPoint(int id, PAN_CtlPoint pt)
    {
        // Negative IDs go to the topology; positive IDs are 1-based indices into the coordinate
        // array.
        if (id < 0) { return getTopologyPoint(id, pt); }
        id--;
        // The index is multiplied by 3 once and then pre-incremented, so the arguments read x, y
        // and z in order. For example, ID 2 becomes index 1, which reads coords[3], coords[4] and
        // coords[5].
        if (pt == null)
            pt = new PAN_CtlPoint(this.coords[(id *= 3)],
                    this.coords[++id], this.coords[++id]);
        else
            pt.setPoint(this.coords[(id *= 3)], this.coords[++id], this.coords[++id]);
        return pt;
    }

    @Override
    public synchronized GeomCurve getStyle()
    {
        return isPickable() ? getTopology() : this;
    }

    @Override
    public synchronized Evaluator getMarkup()
    {
        return getMeasurement();
    }

    @Override
    public Object getValueOf(Object key, int entityType)
    {
        AttributeTable table = getAttributes();
        return table != null ? table.lookupAttribute(key, entityType)
                : null;
    }

    @Override
    public Object getAttribute(int intKey)
    {
        AttributeTable table = getAttributes();
        return table != null ? table.getAttributeValue(intKey)
                : null;
    }

    @Override
    public synchronized boolean readFrom(ConvertedInputStream reader)
    {
        // A null stream is reported and rejected before any state changes.
        if (reader == null)
        {
            Messages.error("Null input stream on " + "client ");
            return false;
        }
        
        // Marks the read in getId even if it later fails.
        updateTimestamp();
        
        // When the current format is a progressive reader, the header and data are not read again
        // and the reader continues from the stream. On a first read the format is null, so the
        // full header path runs and readHeader installs the format.
        if (!(getFormat() instanceof ProgressiveMeshReader))
        {
            try
            {
                // Order matters: the header resets the mesh and creates the format, readData reads
                // the subclass payload, and attributes and topology follow in stream order.
                readHeader(reader);

                readData(reader);

                readAttributesAndTopology(reader);
            }
            catch (MeshIOException d1)
            {
                Messages.error("Failed to read mesh header", d1);
                return false;
            }
        }
        try
        {
            // The format reader consumes whatever remains and decides the final result.
            return getFormat().read(reader);
        }
        catch (MeshIOException d1)
        {
            Messages.error("Failed to read mesh", d1);
        }
        return false;
    }

    @Override
    public synchronized boolean isValid()
    {
        return size() == 0;
    }

    @Override
    public synchronized int getFlags()
    {
        return this.features;
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

    @Override
    public synchronized IntIterator getCurveIterator(int faceID)
    {
        // Iterates IDs starting at 1 up to the order count for the given value.
        return Util.succession(1,
                getOrderCount(faceID));
    }

    @Override
    public synchronized int getCurveIndex(int entityType, int entityID)
    {
        // Faces give 3, edges give 2, and every other type gives 0.
        return entityType == FACE_TYPE ? 3 : entityType == EDGE_TYPE ? 2
                : 0;
    }

    @Override
    public synchronized int getCurveStart(int entityType, int entityID)
    {
        Messages.debugMsg("Error: VueGeometry entities don't have " + "native IDs.");
        return 0;
    }

    @Override
    public synchronized IntIterator getCurveSegments(int entityType,
            final int entityID)
    {
        // A normal is re-queried with type 0. That matches neither branch, so the result is null.
        // Only edges get an iterator.
        if (entityType == NORMAL_TYPE) { return getCurveSegments(0, entityID); }
        else if (entityType == EDGE_TYPE)
        {
            return new IntIterator()
            {
                private int index = 0;

                @Override
                public boolean hasNext()
                {
                    return index < 2;
                }

                @Override
                public int next() throws NoSuchElementException
                {
                    if (!hasNext()) { throw new NoSuchElementException(
                            "Out of enumerator scoop"); }
                    // Yields the first and then the second endpoint of the edge, in the order
                    // defined by getEntityIndex.
                    return getEntityIndex(entityID,
                            index++);
                }
            };
        }
        return null;
    }

    @Override
    public synchronized int getCurveParamCount(int entityID)
    {
        return 2;
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointD(int entityID,
            PAN_CtlPoint pt)
    {
        // The first endpoint is written into pt, the second into tmpPoints[0], and the two are
        // combined with translate and then scale(0.5).
        return getPoint(getEntityIndex(entityID, 0), pt).translate(getPoint(
                getEntityIndex(entityID, 1), this.tmpPoints[0])).scale(0.5);
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointG(int entityID,
            PAN_CtlPoint vector)
    {
        // Offsets the second endpoint by the first, then normalizes. The result lands in vector,
        // and tmpPoints[0] is overwritten.
        return getPoint(getEntityIndex(entityID, 1), vector).offset(getPoint(
                getEntityIndex(entityID, 0), this.tmpPoints[0])).normalize();
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointE(int cornerID,
            PAN_CtlPoint vector)
    {
        // Corners use the same direction as the edge with the same ID.
        return getCurvePointG(cornerID, vector);
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointF(int cornerID,
            PAN_CtlPoint vector)
    {
        return getCurvePointG(cornerID, vector);
    }

    @Override
    public synchronized VueArcInfo getArcInfo(int edgeID)
    {
        Messages.error("Failed to get edge arc " + "information: There is no elliptical of ID: " + edgeID);
        return null;
    }

    @Override
    public synchronized boolean isCurveClosed(int edgeID)
    {
        return false;
    }

    @Override
    public synchronized boolean isCurveOpen(int edgeID)
    {
        return false;
    }

    final int getCapacity()
    {
        return this.capacity;
    }

    final void setCapacity(int capacity)
    {
        this.capacity = capacity;
    }

    final int getAllocatedVertexCount()
    {
        // Derived from the array length, not from capacity. For example, a 12-float array gives 4
        // vertices.
        return getCoords() == null ? 0
                : getCoords().length / 3;
    }

    final void allocateCoords(int capacity) throws ArrayIndexOutOfBoundsException
    {
        // Capacity must already be raised with setCapacity; asking beyond it throws even when
        // memory is available.
        if (capacity < 0 || capacity > getCapacity()) { throw new ArrayIndexOutOfBoundsException(
                capacity); }
        // Replaces the array with a zero-filled one, dropping all stored coordinates.
        setCoords(new float[3 * capacity]);
    }

    @Override
    public boolean isSelectable()
    {
        return getCapacity() == 0;
    }

    final void ensureCapacity(int capacity)
    {
        if (capacity < 0 || capacity > getCapacity()) { throw new ArrayIndexOutOfBoundsException(
                capacity); }

        // Grows only when needed; existing coordinates are copied to the front of the new array,
        // and the rest stay zero.
        if (getCoords() == null
                || getCoords().length < 3 * capacity)
        {
            float[] tmp = new float[3 * capacity];

            if (getCoords() != null && getCoords().length > 0)
                System.arraycopy(getCoords(), 0, tmp, 0, getCoords().length);

            setCoords(tmp);
        }
    }

    int size()
    {
        return getLevel();
    }

    void resizeVertexCount(int count) throws ArrayIndexOutOfBoundsException
    {
        setVertexCount(count);
    }

    final void setVertexCount(int count) throws ArrayIndexOutOfBoundsException
    {
        // The count may not exceed the allocated array. For example, a 12-float array allows
        // counts from 0 to 4.
        if (count < 0 || count > getAllocatedVertexCount()) { throw new ArrayIndexOutOfBoundsException(
                count); }
        this.vertexCount = count;
        // Every count change moves the timestamp that getId reports.
        updateTimestamp();
    }

    @Override
    public final PAN_CtlRange getRange(PAN_CtlRange returnRange)
    {
        // Without a bounding box there is nothing to copy and null is returned. Otherwise the box
        // is copied into returnRange or into a new range.
        if (this.boundingBox == null) { return null; }
        if (returnRange == null)
            returnRange = new PAN_CtlRange(
                    this.boundingBox);
        else
            returnRange.setRange(this.boundingBox);
        return returnRange;
    }

    final void setBoundingBox(PAN_CtlRange boundingBox)
    {
        this.boundingBox = boundingBox;
    }

    MeshTopology getTopology()
    {
        return this.topology;
    }

    boolean setTopology(MeshTopology topology)
    {
        // Only a topology bound to this mesh is accepted; null clears the topology.
        if (topology != null && topology.getGeometry() != this)
        {
            Messages.debugMsg("Unable to set topology object: inconsistent " + "operation...");
            return false;
        }
        this.topology = topology;
        return true;
    }

    @Override
    public final boolean isPickable()
    {
        return this.topologyEnabled;
    }

    final void setTopologyEnabled(boolean enabled)
    {
        this.topologyEnabled = enabled;
    }

    MeshMeasurements getMeasurement()
    {
        return this.measurement;
    }

    boolean setMeasurement(MeshMeasurements measurement)
    {
        // Same binding rule as setTopology: the measurement must report this mesh as its geometry.
        if (measurement != null && measurement.getGeometry() != this)
        {
            Messages.debugMsg("Unable to set mesh measurement object: inconsistent operation...");
            return false;
        }
        this.measurement = measurement;
        return true;
    }

    AttributeTable getAttributes()
    {
        return this.attributes;
    }

    boolean setAttributes(AttributeTable attributes)
    {
        this.attributes = attributes;
        return true;
    }

    final int addVertexCoords(float[] coords)
    {
        int vertexID = 0;
        // The new vertex goes into the slot just after the current last vertex.
        vertexID = size();
        float[] data;
        if (coords == null || coords.length != 3) { throw new IllegalArgumentException(
                "Invalid vertex coordinates"); }
        // The array must already be allocated; writing past its end throws before the count
        // changes.
        if ((data = getCoords()) == null) { throw new ArrayIndexOutOfBoundsException(
                vertexID + 1); }
        int pos = 3 * vertexID;
        for (int i = 0; i < 3; i++)
            data[i + pos] = coords[i];
        // Returns the new count, which is the 1-based ID of the added vertex. For example, with 2
        // vertices the values go to coords[6..8] and the method returns 3.
        resizeVertexCount(++vertexID);
        return vertexID;
    }

    final int addVertex(PAN_CtlPoint vertex)
    {
        int vertexID = 0;
        int pos;
        float[] data;
        vertexID = size();
        if (vertex == null) { throw new IllegalArgumentException(
                "Invalid vertex"); }

        if ((data = getCoords()) == null) { throw new ArrayIndexOutOfBoundsException(
                vertexID + 1); }
        pos = 3 * vertexID;
        // Coordinates are narrowed from double to float.
        for (int i = 0; i < 3; i++)
            data[i + pos] = (float) vertex.coord(i);
        resizeVertexCount(++vertexID);
        return vertexID;
    }

    final float[] getCoords()
    {
        return this.coords;
    }

    final void setCoords(float[] coords)
    {
        this.coords = coords;
    }

    double getFaceArea(int faceID)
    {
        Messages.error("Failed to get face area");
        return 0;
    }

    double getEdgeLength(int edgeID)
    {
        // Uses tmpPoints[0] and [1], so callers must not hold points in those slots across this
        // call.
        return getPoint(getEntityIndex(edgeID, 1), this.tmpPoints[1]).offset(getPoint(
                getEntityIndex(edgeID, 0), this.tmpPoints[0])).norm();
    }

    boolean findIntersections(PAN_CtlPoint startPoint, PAN_CtlPoint maxPoint, double tol,
            List hits, boolean edgesOnly)
    {
        // Keep track of edge vertices processed in surface(s) mode to avoid
        // double
        // detection
        BitSet epd = new BitSet(getStyle().getOrderCount(VERTEX_TYPE));

        // Edges come from getStyle, so in pickable mode the topology decides which edges exist.
        IntIterator edges = getStyle().getCurveIterator(EDGE_TYPE);
        for (int e; edges.hasNext();)
        {
            e = edges.next();
            // With edgesOnly, edges that the style does not report as closed are skipped.
            if (edgesOnly && !getStyle().isCurveClosed(e))
                continue;

            // Zero while handling the first segment of an edge and 1 after it. Only later segments
            // may accept parallel hits or near-start hits.
            int distributionPoint = 0;
            IntIterator facense = getBoundsFor(e);
            if (!facense.hasNext())
                continue;
            int nodeID = facense.next();

            // The topology must exist here, because flagged vertices are picked as point hits. In
            // surface mode a vertex already in the set is not picked again.
            if (getTopology().isVertexFlagged(nodeID - 1)
                    && (edgesOnly || !epd.get(nodeID - 1)))
            {
                pickVertex(startPoint, maxPoint, tol, nodeID, hits);
                if (!edgesOnly) epd.set(nodeID - 1);
            }

            // s holds the segment start in tmpPoints[5] and is advanced to each segment end at the
            // bottom of the loop.
            PAN_CtlPoint s = facense == null ? null
                    : getPoint(nodeID, this.tmpPoints[5]);

            for (int primitiveID; facense.hasNext();)
            {
                primitiveID = facense.next();

                if (getTopology().isVertexFlagged(primitiveID - 1)
                        && (edgesOnly || !epd.get(primitiveID - 1)))
                {
                    pickVertex(startPoint, maxPoint, tol, primitiveID,
                            hits);
                    if (!edgesOnly) epd.set(primitiveID - 1);
                }

                PAN_CtlPoint f = getPoint(primitiveID, this.tmpPoints[4]);

                this.tmpPoints[3].setPoint(f);
                // g is the segment vector from s to f, built in tmpPoints[3] so that f stays
                // intact.
                PAN_CtlPoint g = this.tmpPoints[3].offset(s);
                double glen = g.norm();
                // maxPoint is used as the ray direction. A near-zero cross product with the unit
                // segment direction means the segment is parallel to the ray.
                PAN_CtlPoint gXV = g.scale(1.0 / glen).cross(maxPoint,
                        this.tmpPoints[2]);

                if (gXV.norm() < 1.0E-09)
                {
                    if (distributionPoint != 0)
                    {
                        this.tmpPoints[0].setPoint(s);
                        this.tmpPoints[1].setPoint(maxPoint);

                        // In the parallel case the hit is tested with the segment start s, just as
                        // pickVertex tests a vertex.
                        double d = this.tmpPoints[0].offset(startPoint)
                                .dot(this.tmpPoints[1]);
                        PAN_CtlPoint closest = this.tmpPoints[0].offset(this.tmpPoints[1]
                                .scale(d));

                        if (closest.norm() < tol)
                        {
                            RayHit rayHit = new RayHit(d,
                                    this.tmpPoints[1].translate(startPoint),
                                    0, e, EDGE_TYPE, s);

                            // Add it to the list
                            hits.add(rayHit);
                        }
                    }
                }
                else
                {
                    this.tmpPoints[0].setPoint(s);
                    PAN_CtlPoint maxTmp = g.cross(gXV,
                            this.tmpPoints[1]);
                    PAN_CtlPoint vXm = this.tmpPoints[0].offset(startPoint);
                    // Solves for the ray parameter where the ray comes closest to the segment's
                    // line, using the plane spanned by g and the g×ray vector.
                    double tmpS = vXm.dot(maxTmp)
                            / maxPoint.dot(maxTmp);
                    this.tmpPoints[0].setPoint(maxPoint);
                    PAN_CtlPoint rayPoint = this.tmpPoints[0].scale(
                            tmpS).translate(startPoint);
                    this.tmpPoints[1].setPoint(rayPoint);
                    PAN_CtlPoint df = this.tmpPoints[1].offset(s);
                    // The miss distance is the part of (rayPoint − s) along the common normal gXV;
                    // only hits within tol go on.
                    maxTmp = gXV.scale(df.dot(gXV));
                    if (maxTmp.norm() < tol)
                    {
                        PAN_CtlPoint bitVec = this.tmpPoints[1].offset(gXV);
                        double gbProj = bitVec.dot(g);

                        // Projections past the segment end are dropped. Projections slightly
                        // before the start are kept only on later segments, and are then snapped
                        // to s.
                        if (gbProj > glen)
                            bitVec = null;
                        else if (gbProj < 0.0)
                        {
                            if (distributionPoint != 0 && gbProj > -tol
                                    && gXV.translate(bitVec).norm() < tol)
                                bitVec = s;
                            else
                                bitVec = null;
                        }
                        else
                            bitVec.translate(s);

                        if (bitVec != null)
                        {
                            RayHit rayHit = new RayHit(tmpS, rayPoint, 0,
                                    e, EDGE_TYPE, bitVec);
                            hits.add(rayHit);
                        }
                    }
                }

                // The current end becomes the start of the next segment, and later segments of the
                // edge are no longer first.
                s.setPoint(f);
                distributionPoint = 1;
            }
        }

        // The result is always true; hits are reported only through the list.
        return true;
    }

    boolean pickVertex(PAN_CtlPoint startPoint, PAN_CtlPoint maxPoint, double tol,
            int v, List hits)
    {
        double tmpDist = 0;
        PAN_CtlPoint point = getPoint(v, this.tmpPoints[2]);
        this.tmpPoints[0].setPoint(point);
        this.tmpPoints[1].setPoint(maxPoint);
        // Projects (vertex − startPoint) onto the ray direction; the remaining perpendicular part
        // is the miss distance checked against tol.
        tmpDist = this.tmpPoints[0].offset(startPoint)
                .dot(this.tmpPoints[1]);
        PAN_CtlPoint closest = this.tmpPoints[0].offset(this.tmpPoints[1]
                .scale(tmpDist));
        if (closest.norm() < tol)
        {
            RayHit rayHit = new RayHit(tmpDist,
                    this.tmpPoints[1].translate(startPoint), 0, v,
                    VERTEX_TYPE, point);
            hits.add(rayHit);
        }
        // Always true, whether or not a hit was added.
        return true;
    }

    synchronized void copyFrom(TriangleMesh other)
    {
        // The other mesh's coordinate array itself is assigned, so both meshes share and modify
        // the same storage.
        setCoords(other.getCoords());
        setVertexCount(other.getLevel());

        // Topology and measurements are asked to bind themselves to this mesh; neither is read
        // back through setTopology or setMeasurement here.
        if (other.getTopology() != null)
            other.getTopology().assignFrom(this);

        if (other.getMarkup() != null)
            other.getMeasurement().attachTo(this);
    }

    protected MeshReader getFormat()
    {
        return this.format;
    }

    protected abstract MeshReader createFormat(ConvertedInputStream reader)
            throws MeshIOException;

    protected abstract void readData(ConvertedInputStream reader)
            throws MeshIOException;

    protected synchronized void reset2()
    {
        if (this.topology != null) this.topology.clear();

        // The format is reset only when it is a separate object, not when this mesh is its own
        // reader.
        if (this.format != null && this.format != this)
            this.format.reset();

        this.topologyEnabled = false;
        // The count is zeroed before the array is dropped; zero always passes the bounds check.
        setVertexCount(0);
        setCapacity(0);

        setCoords((float[]) null);
        // After a reset the bounding box is the HUNDRED constant rather than null, so getRange
        // still returns a box.
        setBoundingBox(PAN_CtlRange.HUNDRED);
        this.topology = null;
        setFormat((MeshReader) null);
    }

    public boolean reserve(int faceID, int size)
    {

        // Throws if size exceeds the capacity set earlier; the topology face array is sized only
        // after the coordinates fit.
        ensureCapacity(size);

        if (getTopology() != null) getTopology().setFaceIdArray(faceID, size);

        return true;
    }
    
    protected void compact()
    {
        int vertexCount = getLevel();
        float[] data;

        // Trims spare space. For example, 10 vertices in a 48-float array become a 30-float array.
        if (coords != null && 3 * vertexCount < coords.length)
        {
            data = new float[3 * vertexCount];
            System.arraycopy(coords, 0, data, 0, 3 * vertexCount);

            coords = data;
            // Sets the same count again, which refreshes the timestamp.
            resizeVertexCount(vertexCount);
        }

        if (getTopology() != null) getTopology().trimFaceIds();
        if (getMarkup() != null) getMeasurement().flush();
    }

    protected synchronized boolean copyVerticesTo(AbstractMesh to, int reqSize)
            throws OutOfMemoryError
    {
        // Flags, the bounding box object and capacity are taken over first, so that allocateCoords
        // on the target accepts reqSize.
        to.topologyEnabled = topologyEnabled;
        to.boundingBox = boundingBox;
        to.capacity = capacity;

        to.allocateCoords(reqSize);

        // At most the vertices that exist are copied, even if more space was allocated.
        if (reqSize > size()) reqSize = size();

        PAN_CtlPoint tmpPoint = new PAN_CtlPoint();
        int i = 0;
        // The post-increment starts at ID 1, so reqSize 3 copies vertices 1, 2 and 3.
        while (i++ < reqSize)
            to.addVertex(getPoint(i, tmpPoint));

        // A failed rebinding of topology or measurements returns false after the vertices have
        // already been copied.
        if (getTopology() != null && !to.setTopology(getTopology().copyTopology(to)))
            return false;

        if (getMarkup() != null
                && !to.setMeasurement(getMeasurement().copyWith(to)))
            return false;

        // The target shares the same reader object.
        to.setFormat(getFormat());

        return true;
    }

    protected final boolean checkEntity(int entityID, int entityIDMax,
            int type, String parameter)
    {
        // An unknown type has no label and is rejected before any ID check.
        String typeStr = type == VERTEX_TYPE ? "Vertex"
                : type == EDGE_TYPE ? "Edge"
                        : type == FACE_TYPE ? "Polygon"
                                : type == NORMAL_TYPE ? "Normal" : null;

        if (typeStr == null)
        {
            Messages.error("Failed to get entity " + parameter + ": Bad entity type");
            return false;
        }

        // Negative vertex IDs are legal only with topology, which then does the check.
        if (type == VERTEX_TYPE && entityID < 0)
        {
            // Negative vertex IDs are resolved by the topology
            if (!isPickable())
            {
                Messages.error("Failed to get " + typeStr + parameter + ": " + typeStr + " ID not valid");
                return false;
            }
            return getTopology().validateEntity(entityID, type, parameter, false);
        }

        // Other IDs must fall between 1 and the order count of the type.
        if (entityID < 1 || entityID > getOrderCount(type))
        {
            Messages.error("Failed to get " + typeStr + parameter + ": " + typeStr + " ID not valid");
            return false;
        }
        return true;
    }

    protected final boolean checkEntity(int entityID, int type, String parameter)
    {
        return checkEntity(entityID, getOrderCount(type), type, parameter);
    }

    private final void setFormat(MeshReader format)
    {
        this.format = format;
    }

    // to read header information
    private void readHeader(ConvertedInputStream reader)
            throws MeshIOException
    {
        // Reading always starts from an empty mesh, so a failed read leaves the mesh reset.
        reset2();
        byte[] check = new byte[8]; // assumes that 1 char is one byte long
        try
        {
            // readFully needs all eight bytes; a short stream is reported as a missing signature.
            reader.readFully(check);
        }
        catch (IOException e)
        {
            throw new MeshIOException("Failed to read signature for CSI 3D Mesh format");
        }
        if (!Util.equals(check, SIGNATURE)) { throw new MeshIOException(
                "Wrong mesh format"); }

        // The format is created right after the signature, before the feature word is read, so the
        // subclass reader sees the stream at that position.
        setFormat(createFormat(reader));

        try
        {
            features = reader.readInt();
        }
        catch (IOException e)
        {
            throw new MeshIOException("Failed to read mesh features support info");
        }

        try
        {
            PAN_CtlPoint minPoint = new PAN_CtlPoint();
            PAN_CtlPoint maxPoint = new PAN_CtlPoint();

            // The bounding box is stored as six floats: min x, y, z, then max x, y, z.
            minPoint.x = reader.readFloat();
            minPoint.y = reader.readFloat();
            minPoint.z = reader.readFloat();

            maxPoint.x = reader.readFloat();
            maxPoint.y = reader.readFloat();
            maxPoint.z = reader.readFloat();

            setBoundingBox(new PAN_CtlRange(minPoint,
                    maxPoint));
        }
        catch (IOException e)
        {
            throw new MeshIOException("Failed to read mesh bounding box");
        }
    }

    private void readAttributesAndTopology(ConvertedInputStream reader)
            throws MeshIOException
    {
        try
        {
            readAttributes(reader);
        }
        catch (IOException e)
        {
            throw new MeshIOException("Failed to read mesh attributes -- attribs");
        }
        /*
         * find out whether we have topology
         */
        try
        {
            // A positive flag byte enables topology, and the size follows. A topology object is
            // also built when only the size is positive.
            topologyEnabled = reader.readByte() > 0;
            int topologySize = reader.readInt();
            if (topologyEnabled || topologySize > 0)
            {
                topology = new MeshTopology(this, topologySize);
                if (getTopology() != null
                        && !getTopology().readFrom(reader)) { throw new MeshIOException(
                        "Failed to restore topology"); }
            }
        }
        catch (IOException e)
        {
            // A MeshIOException raised in the try is rethrown unchanged; other I/O failures get a
            // generic message.
            throw e instanceof MeshIOException ? (MeshIOException) e
                    : new MeshIOException("Failed to restore mesh topology");
        }
    }

    private void readAttributes(ConvertedInputStream reader)
            throws IOException
    {
        // A count of zero or less creates no table. reset2 does not clear attributes, so a table
        // from an earlier read stays in place.
        int numAttributes = reader.readInt();
        if (numAttributes > 0)
        {
            AttributeTable table = new AttributeTable(numAttributes);
            // The table is configured before it reads, so the flag applies to the values it loads.
            table.setResolveDeferred(this.modified);
            setAttributes(table);
            table.readAttributes(reader);
        }
    }
    
    @Override
    public long getId()
    {
        return timestamp;
    }

    protected void updateTimestamp()
    {
        // Millisecond resolution: two updates within the same millisecond give the same ID.
        timestamp = System.currentTimeMillis();
    }
    
    @Override
    public void setVisible(boolean oldVersion)
    {
        // The flag can only turn on; passing false later keeps it true.
        modified = modified | oldVersion;
    }
}
