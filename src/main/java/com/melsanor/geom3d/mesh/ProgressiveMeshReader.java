/*
 * Decodes a progressive mesh stream into an owner TriangleMesh, one portion per call to read. Each
 * portion starts with a header of counts and capacities that rolls the mesh back to the state the
 * portion starts from. Next comes either an initial segment (decoding tables, base vertices and
 * base triangles) or a bit offset into the compressed bit stream kept from the initial segment.
 * Then comes a run of vertex records, each adding one vertex, and the triangles it creates,
 * through the mesh's multi-resolution object. Polygon attributes go through the MeshStreamReader
 * given to setup. Scratch arrays, decoding tables and the bit cursor are fields carried from one
 * call to the next.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.BitArray;
import com.melsanor.util.Messages;

import java.io.IOException;

class ProgressiveMeshReader implements MeshReader {
    private static final byte CODE_BITS = 6;
    private static final short FLAG_BIT1 = 1;
    private static final short FLAG_BIT2 = 2;
    private static final short FLAG_BIT4 = 4;
    private static final short FLAG_BIT8 = 8;
    private static final short FLAG_BIT16 = 16;
    /**
     * The same scratch arrays are passed to addVertexCoords and addPolygon for every record, so
     * their contents change with each vertex or triangle decoded.
     */
    private final float[] vertexScratch = {0.0f, 0.0f, 0.0f};
    private final int[] triangleScratch = {0, 0, 0};
    /**
     * Vertex indices of changed polygons: neighbourA holds the first changed polygon, whose corner
     * gives the split vertex, and neighbourB holds each further one read for a triangle.
     */
    private final int[] neighbourA = {0, 0, 0};
    private final int[] neighbourB = {0, 0, 0};
    /**
     * For one split, killArray gets one signed entry per added triangle (its non-split vertex plus
     * one, with the sign giving orientation) and changeArray the indices of existing polygons that
     * change; in compressed mode both are sized from the bit widths of the initial segment.
     */
    private int[] killArray = null;
    private int[] changeArray = null;
    /**
     * Widths in bits of the compressed fields, read with the initial segment; each read from the
     * bit stream advances bitPosition by the width it used.
     */
    private byte changeIndexBits = 0;
    private byte vertexIndexBits = 0;
    private byte changeCountBits = 0;
    private byte killCountBits = 0;
    /**
     * Read cursor, in bits, into bitStream; it carries over between calls and is replaced by the
     * offset given at the start of each continuation portion.
     */
    private int bitPosition = 0;
    private BitArray bitStream = null;
    /**
     * Indexed by the mesh level at each vertex record; a true entry means that record adds a
     * vertex with no triangles. Null for uncompressed streams.
     */
    private boolean[] removedVertices = null;
    private TriangleMesh ownerMesh = null;
    private TriangleMesh targetMesh = null;
    private MeshStreamReader polygonAttributeReader = null;
    /**
     * True until an initial segment has been fully read; the header's 'I' state sets it again, and
     * a 'C' state is rejected while it is true.
     */
    private boolean initialSegment = true;

    ProgressiveMeshReader(TriangleMesh triangleMesh) throws IllegalArgumentException {
        if (triangleMesh == null) {
            throw new IllegalArgumentException("Unable to create JetScream progressive mesh reader: invalid owner mesh");
        }
        this.ownerMesh = triangleMesh;
    }

    @Override
    public void reset() {
        this.ownerMesh = null;
        this.targetMesh = null;
        this.polygonAttributeReader = null;
    }

    private TriangleMesh getOwnerMesh() {
        return this.ownerMesh;
    }

    TriangleMesh getTargetMesh() {
        return this.targetMesh;
    }

    private void setTargetMesh(TriangleMesh triangleMesh) {
        this.targetMesh = triangleMesh;
    }

    private MeshStreamReader getPolygonAttributeReader() {
        return this.polygonAttributeReader;
    }

    @Override
    public void setup(MeshStreamReader meshStreamReader) throws IllegalArgumentException {
        if (meshStreamReader == null) {
            throw new IllegalArgumentException("Unable to set polygon attribute reader: invalid object");
        }
        this.polygonAttributeReader = meshStreamReader;
    }

    private boolean isInitialSegment() {
        return this.initialSegment;
    }

    private void setInitialSegment(boolean initialSegment) {
        this.initialSegment = initialSegment;
    }

    @Override
    public boolean read(ConvertedInputStream stream) throws MeshIOException {
        try {
            readHeader(stream);
            if (isInitialSegment()) {
                try {
                    readInitialSegment(stream);
                    setInitialSegment(false);
                } catch (IOException e) {
                    throw e instanceof MeshIOException ? (MeshIOException) e : new MeshIOException("Failed to read initial stream segment");
                }
            } else {
                try {
                    if (this.bitStream != null) {
                        this.bitPosition = stream.readInt();
                        this.bitStream.seek(this.bitPosition);
                    }
                } catch (IOException unused) {
                    throw new MeshIOException("Unable to read portion header");
                }
            }
            try {
                // vertex records (8) follow until the end marker (70)
                byte record = stream.readByte();
                while (true) {
                    if (record == 70) {
                        break;
                    } else if (record == 8) {
                        readVertexRecord(stream);
                        record = stream.readByte();
                    } else {
                        throw new MeshIOException("Wrong mesh format: " + record);
                    }
                }
                // Even when all records decoded, a false result from finishUpdate fails the whole
                // portion.
                if (finishUpdate()) {
                    return true;
                }
                throw new MeshIOException("Unable to update mesh");
            } catch (IOException e) {
                throw e instanceof MeshIOException ? (MeshIOException) e : new MeshIOException("Unable to read next segment");
            }
        } catch (IOException e) {
            throw e instanceof MeshIOException ? (MeshIOException) e : new MeshIOException("Unable to initialize stream");
        }
    }

    /**
     * Reads three pairs of ints, each a count followed by a capacity stored one less than needed,
     * so a stored 149 reserves 150 slots; setAllocation takes them in face, vertex, normal order,
     * unlike the stream. Counts above what the mesh holds after allocation are rejected. Counts
     * below it mean this portion repeats loaded data, which the rollback removes before the
     * records are reapplied.
     */
    private void readHeader(ConvertedInputStream stream) throws IOException {
        int vertexCount = stream.readInt();
        int vertexCapacity = stream.readInt() + 1;
        int faceCount = stream.readInt();
        int faceCapacity = stream.readInt() + 1;
        int normalCount = stream.readInt();
        int normalCapacity = stream.readInt() + 1;
        // Only logged; the rollback further down handles the overlap.
        if (vertexCount < getOwnerMesh().size() || faceCount < getOwnerMesh().getFaceCount() || normalCount < getOwnerMesh().getLoadedNormals()) {
            Messages.debugMsg("Loaded som same mesh data twice");
        }
        if (getPolygonAttributeReader().hasBitArray() && !getPolygonAttributeReader().setStreamIndex(vertexCount, faceCount)) {
            throw new MeshIOException("Unable to set compressed normal bit array indices");
        }
        if (getOwnerMesh() == null || !getOwnerMesh().setAllocation(faceCapacity, vertexCapacity, normalCapacity)) {
            Messages.error("initStream mesh is null or failed to reserve enough memory");
        }
        setTargetMesh(getOwnerMesh());
        if (vertexCount > getTargetMesh().size() || faceCount > getTargetMesh().getFaceCount() || normalCount > getTargetMesh().getLoadedNormals()) {
            throw new MeshIOException("Incompatible size in progressive mesh streaming");
        }
        if (getTargetMesh().getMultiResolution() != null) {
            // roll the mesh back to the state this portion starts from
            for (int index = vertexCount; index < getTargetMesh().size(); index++) {
                getTargetMesh().getMultiResolution().removeVertex();
            }
            // After the extra vertices are removed, the level goes back to zero and the counts are
            // set to the header values, so new records append right after them.
            getTargetMesh().getMultiResolution().seekLevel(0);
            getTargetMesh().resizeVertexCount(vertexCount);
            getTargetMesh().setPolygonCountAtLevel(faceCount);
            getTargetMesh().setLoadedNormalCount(normalCount);
        }
        byte state;
        try {
            state = stream.readByte();
        } catch (IOException unused) {
            throw new MeshIOException("Failed to read stream state");
        }
        // 'I' restarts with an initial segment; 'C' continues after the previous portion and is
        // accepted only once an initial segment has been read.
        if ((char) state == 'I') {
            setInitialSegment(true);
        } else if ((char) state == 'C') {
            if (isInitialSegment()) {
                throw new MeshIOException("Invalid mesh stream state");
            }
            setInitialSegment(false);
        } else {
            throw new MeshIOException("Wrong mesh format");
        }
    }

    /**
     * Resets the multi-resolution state and, when the compressed flag byte is nonzero, builds the
     * decoding tables: removed-vertex flags, four field widths, the bit stream size, rank and
     * level. The arrays take the largest value a width allows: with killCountBits 3 a kill count
     * reaches 2*7+1 = 15, which fits the 16 entries of 1 << 4, and with changeCountBits 3 a change
     * count reaches 7+1 = 8 = 1 << 3. Always returns true, since failures throw.
     */
    private boolean readCompressionState(ConvertedInputStream stream) throws IOException {
        int vertexTotal = stream.readInt();
        // Read and discarded, only to stay aligned with the stream.
        stream.readInt();
        if (getTargetMesh().getMultiResolution() == null) {
            getTargetMesh().setMultiResolution(new MeshVertex(getTargetMesh()));
        }
        getTargetMesh().getMultiResolution().reinitialize();
        // A failure to clear the topology is only reported, and decoding goes on.
        if (getTargetMesh().getTopology() != null && !getTargetMesh().getTopology().clearFaceIds()) {
            Messages.error("Failed to reset topology");
        }
        byte compressed = stream.readByte();
        if (compressed != 0) {
            if (vertexTotal < 0) {
                throw new MeshIOException("Invalid vertex count in compressed mesh stream");
            }
            // Every removed index is range-checked against vertexTotal before it is flagged, so a
            // negative total is refused first.
            this.removedVertices = new boolean[vertexTotal];
            for (int i = 0; i < vertexTotal; i++) {
                this.removedVertices[i] = false;
            }
            int removedCount = stream.readInt();
            for (int i = 0; i < removedCount; i++) {
                int removed = stream.readInt();
                if (removed < 0 || removed >= vertexTotal) {
                    throw new MeshIOException("Invalid removed vertex index in compressed mesh stream");
                }
                this.removedVertices[removed] = true;
            }
            this.vertexIndexBits = (byte) 0;
            this.changeIndexBits = (byte) 0;
            this.killCountBits = (byte) 0;
            this.changeCountBits = (byte) 0;
            // A new compressed stream is read from bit zero.
            this.bitPosition = 0;
            this.changeIndexBits = stream.readByte();
            this.vertexIndexBits = stream.readByte();
            this.changeCountBits = stream.readByte();
            this.killCountBits = stream.readByte();
            int bitCount = stream.readInt();
            getTargetMesh().getMultiResolution().setRank(stream.readInt());
            getTargetMesh().getMultiResolution().setLevel(stream.readInt());
            // One bit array of bitCount bits serves the base triangles and every later vertex
            // record of this stream.
            this.bitStream = new BitArray(bitCount);
            this.bitStream.clear();
            this.killArray = new int[(1 << (this.killCountBits + 1))];
            this.changeArray = new int[(1 << this.changeCountBits)];
        } else {
            // Without a bit stream, every later index is read as a plain int.
            this.bitStream = null;
        }
        getTargetMesh().getMultiResolution().setFlags(stream.readInt());
        return true;
    }

    /**
     * Reads the base mesh: vertex coordinates as float triples, then triangles whose corner
     * indices come as ints or as vertexIndexBits-wide fields, then their attributes. The vertex
     * count becomes the multi-resolution depth and the polygon count its marker, the base that
     * later splits build on.
     */
    private void readInitialSegment(ConvertedInputStream stream) throws IOException {
        TriangleMesh targetMesh = getTargetMesh();
        if (readCompressionState(stream)) {
            int vertexCount = stream.readInt();
            float[] vertex = this.vertexScratch;
            for (int i = 0; i < vertexCount; i++) {
                for (int j = 0; j < 3; j++) {
                    vertex[j] = stream.readFloat();
                }
                try {
                    targetMesh.addVertexCoords(vertex);
                } catch (ArrayIndexOutOfBoundsException unused) {
                    throw new MeshIOException("Error in vertex array size: can't be extended");
                }
            }
            targetMesh.setVertexCount(vertexCount);
            targetMesh.getMultiResolution().setDepth(vertexCount);
            stream.readInt();
            // Only uncompressed streams have this byte, since && stops before reading it; any
            // value but 77 is followed by one int per mesh level, all skipped.
            if (this.bitStream == null && stream.readByte() != 77) {
                for (int i = 0; i < getTargetMesh().getLevel(); i++) {
                    stream.readInt();
                }
            }
            int polygonCount = stream.readInt();
            if (this.bitStream != null) {
                // All base corner indices are loaded at once: 10 triangles at 12 bits per corner
                // need 10*3*12 = 360 bits.
                this.bitStream.load(stream, polygonCount * 3 * this.vertexIndexBits);
            }
            int[] triangle = this.triangleScratch;
            for (int i = 0; i < polygonCount; i++) {
                for (int j = 0; j < 3; j++) {
                    triangle[j] = this.bitStream == null ? stream.readInt() : this.bitStream.getInt(this.bitPosition, this.vertexIndexBits);
                    this.bitPosition += this.vertexIndexBits;
                }
                try {
                    targetMesh.addPolygon(triangle);
                } catch (ArrayIndexOutOfBoundsException unused) {
                    throw new MeshIOException("Error in polygon array size: can't be extended");
                }
            }
            targetMesh.setPolygonCountRaw(polygonCount);
            targetMesh.getMultiResolution().setMarker(polygonCount);
            // A nonzero byte marks data this reader cannot restore, so the segment fails.
            if (stream.readByte() != 0) {
                throw new MeshIOException("Restore cache not supported");
            }
            getPolygonAttributeReader().readRange(stream, 0, polygonCount);
        }
    }

    /**
     * Decodes one vertex split: the new vertex position, then either its triangles through
     * readPolygonRecord or, for a removed vertex, an insert with no triangles, and finally one
     * refine step. In compressed streams the index into removedVertices is the mesh level, checked
     * against the table first.
     */
    private void readVertexRecord(ConvertedInputStream stream) throws IOException {
        for (int i = 0; i < 3; i++) {
            this.vertexScratch[i] = stream.readFloat();
        }
        try {
            getTargetMesh().addVertexCoords(this.vertexScratch);
        } catch (ArrayIndexOutOfBoundsException unused) {
            throw new MeshIOException("Error in Vertex array size: can't be extended");
        }
        int center = 0;
        if (this.removedVertices != null) {
            int level = getTargetMesh().getLevel();
            if (level < 0 || level >= this.removedVertices.length) {
                throw new MeshIOException("Vertex index out of range in compressed mesh stream");
            }
        }
        // Uncompressed records give the split vertex, with -1 for a vertex that adds no triangles;
        // compressed ones pass 0 and readPolygonRecord decodes the real value from the bits.
        if (this.removedVertices == null) {
            center = stream.readInt();
        } else if (this.removedVertices[getTargetMesh().getLevel()]) {
            center = -1;
        }
        if (center != -1) {
            readPolygonRecord(stream, center);
        } else {
            // The attribute reader is still called, with zero triangles.
            getPolygonAttributeReader().readRange(stream, getTargetMesh().getCountA(), 0);
            getTargetMesh().getMultiResolution().insertVertex(-1, 0, null, 0, null);
        }
        getTargetMesh().getMultiResolution().refine();
    }

    /**
     * Reads the triangles a split adds and the existing polygons it changes, fills changeArray and
     * killArray, adds each triangle to the mesh and hands both arrays to insertVertex.
     * Uncompressed data comes as ints; compressed data is a 6-bit code followed by fields of the
     * widths read with the initial segment, each preceded by a load call for the same number of
     * bits.
     */
    private void readPolygonRecord(ConvertedInputStream stream, int center) throws IOException {
        int changeCount = 0;
        int killCount;
        BitArray bitArray = this.bitStream;
        MeshVertex multiResolution = getTargetMesh().getMultiResolution();
        if (bitArray == null) {
            changeCount = stream.readInt();
            if (changeCount > 0) {
                if (this.changeArray == null || this.changeArray.length < changeCount) {
                    this.changeArray = new int[changeCount];
                }
                for (int i = 0; i < changeCount; i++) {
                    this.changeArray[i] = stream.readInt();
                }
            }
            killCount = stream.readInt();
            if (this.killArray == null || this.killArray.length < killCount) {
                this.killArray = new int[killCount];
            }
            // Each triangle gives three vertex ints; the one that is neither the split vertex nor
            // depth (current depth plus pending changes) is stored plus one, positive at corner 1
            // and negative elsewhere, so vertex 0 at corner 2 becomes -1. kill advances only after
            // addPolygon succeeds.
            int kill = 0;
            while (kill < killCount) {
                int depth = multiResolution.getDepth() + multiResolution.getPendingChanges();
                for (int corner = 0; corner < 3; corner++) {
                    int vertex = stream.readInt();
                    this.triangleScratch[corner] = vertex;
                    if (vertex != center && vertex != depth) {
                        vertex++;
                        this.killArray[kill] = corner == 1 ? vertex : -vertex;
                    }
                }
                try {
                    getTargetMesh().addPolygon(this.triangleScratch);
                    kill++;
                } catch (ArrayIndexOutOfBoundsException unused) {
                    throw new MeshIOException("Error in polygon array size: can't be extended");
                }
            }
        } else {
            // The low four bits of the code are checked by isValidCode; values 12 to 15 there make
            // it an escape code.
            bitArray.load(stream, 6);
            short code = bitArray.getShort(this.bitPosition, (byte) 6);
            this.bitPosition += 6;
            boolean readFirstBit = false;
            boolean readSecondBit = false;
            if (!isValidCode(code, false)) {
                // escape code: its low bits enable explicit orientation bits, the actual code follows
                readFirstBit = (code & 1) > 0;
                readSecondBit = (code & 2) > 0;
                bitArray.load(stream, 6);
                code = bitArray.getShort(this.bitPosition, (byte) 6);
                this.bitPosition += 6;
                if (!isValidCode(code, false)) {
                    throw new MeshIOException("Invalid compressed delta-state code");
                }
            }
            int changeIndex = 0;
            // Codes of 16 and above carry a change count stored one less, so a read 0 means one
            // changed polygon; smaller codes have none.
            if (code >= 16) {
                bitArray.load(stream, this.changeCountBits);
                changeCount = bitArray.getInt(this.bitPosition, this.changeCountBits) + 1;
                this.bitPosition += this.changeCountBits;
            }
            if (changeCount > this.changeArray.length) {
                Messages.error("Changes array too small ");
                throw new MeshIOException("Changes array too small");
            }
            // the high bits pick the corner of the first changed polygon that is the split vertex
            int corner = code / 16;
            // Example: code 37 gives 37/16 = 2, so after the post-decrement the split vertex is
            // corner 1 of the first changed polygon, whose vertices stay in neighbourA. A code
            // below 16 reads the split vertex index directly.
            if (corner-- > 0) {
                bitArray.load(stream, this.changeIndexBits);
                this.changeArray[changeIndex] = bitArray.getInt(this.bitPosition, this.changeIndexBits);
                center = getTargetMesh().getPolygonVertexIndices(this.changeArray[changeIndex++], this.neighbourA)[corner];
                this.bitPosition += this.changeIndexBits;
            } else if (changeCount > 0) {
                throw new MeshIOException("Internal error in compression format");
            } else {
                bitArray.load(stream, this.vertexIndexBits);
                center = bitArray.getInt(this.bitPosition, this.vertexIndexBits);
                this.bitPosition += this.vertexIndexBits;
            }
            // Default: two triangles, whose vertex sources come from the code two bits at a time.
            killCount = 2;
            boolean pairedCodes = true;
            // Every added triangle has the current mesh level as its first corner.
            this.triangleScratch[0] = getTargetMesh().getLevel();
            boolean flipped = false;
            // With bits 0 and 1 both set the count is explicit: twice the read value, plus one
            // when bit 3 is clear, so a read 1 with bit 3 clear gives 3. A result of 2 is
            // rejected, because the paired form already covers two triangles.
            if (isValidCode(code, true)) {
                bitArray.load(stream, this.killCountBits);
                killCount = 2 * bitArray.getInt(this.bitPosition, this.killCountBits) + ((code & 8) == 0 ? 1 : 0);
                this.bitPosition += this.killCountBits;
                if (killCount == 2) {
                    throw new MeshIOException("Internal error in compression format");
                }
                pairedCodes = false;
            }
            if (killCount > this.killArray.length) {
                Messages.error("Kill array too small");
                throw new MeshIOException("Kill array too small");
            }
            // Paired form: bit 0 takes the vertex from neighbourA, bit 1 from a newly read changed
            // polygon, and with neither set the vertex is read directly; the code shifts right by
            // two after each triangle. For code 37 the first triangle has bit 0 set and the
            // shifted code 9 also has bit 0 set, so both triangles take vertices from neighbourA,
            // told apart by the alternating flipped flag.
            for (int kill = 0; kill < killCount; kill++) {
                boolean fromFirstNeighbour = false;
                boolean fromChangedPolygon = false;
                if (pairedCodes) {
                    fromFirstNeighbour = (code & 1) > 0;
                    fromChangedPolygon = (code & 2) > 0;
                } else if (kill == killCount - 1 && killCount % 2 > 0) {
                    flipped = (code & 4) > 0;
                }
                if ((fromFirstNeighbour || fromChangedPolygon) && changeCount == 0) {
                    throw new MeshIOException("Inconsistent compressed delta-state code");
                }
                // Escape bits make the orientation explicit for each triangle, replacing the
                // alternation.
                if (readFirstBit) {
                    bitArray.load(stream, 1);
                    flipped = bitArray.get(this.bitPosition) != 0;
                    this.bitPosition++;
                    if (killCount > 2 && killCount % 2 > 0 && kill == killCount - 1 && flipped && (code & 4) == 0) {
                        throw new MeshIOException("Inconsistent compressed delta-state code");
                    }
                }
                boolean neighbourFlipped = false;
                if (readSecondBit) {
                    bitArray.load(stream, 1);
                    neighbourFlipped = bitArray.get(this.bitPosition) != 0;
                    this.bitPosition++;
                }
                int vertex;
                if (fromFirstNeighbour) {
                    int index = 0;
                    while (true) {
                        if (index < 3) {
                            if (this.neighbourA[index] == center) {
                                break;
                            }
                            index++;
                        } else {
                            break;
                        }
                    }
                    if (index >= 3) {
                        throw new MeshIOException("Internal error in compression format");
                    }
                    // Picks a vertex after the split vertex in the neighbour: two steps on when
                    // both orientation flags agree, one when they differ, so a split vertex at
                    // index 0 picks index 2 or 1.
                    vertex = this.neighbourA[(index + ((flipped == neighbourFlipped ? 1 : 0) + 1)) % 3];
                } else if (fromChangedPolygon) {
                    bitArray.load(stream, this.changeIndexBits);
                    this.changeArray[changeIndex] = bitArray.getInt(this.bitPosition, this.changeIndexBits);
                    getTargetMesh().getPolygonVertexIndices(this.changeArray[changeIndex++], this.neighbourB);
                    this.bitPosition += this.changeIndexBits;
                    int index = 0;
                    while (true) {
                        if (index < 3) {
                            if (this.neighbourB[index] == center) {
                                break;
                            }
                            index++;
                        } else {
                            break;
                        }
                    }
                    if (index >= 3) {
                        throw new MeshIOException("Internal error in compression format");
                    }
                    vertex = this.neighbourB[(index + ((flipped == neighbourFlipped ? 1 : 0) + 1)) % 3];
                } else {
                    bitArray.load(stream, this.vertexIndexBits);
                    vertex = bitArray.getInt(this.bitPosition, this.vertexIndexBits);
                    this.bitPosition += this.vertexIndexBits;
                }
                // Stored plus one so that vertex 0 still carries a sign; the sign records the
                // orientation.
                if (flipped) {
                    this.killArray[kill] = vertex + 1;
                } else {
                    this.killArray[kill] = -(vertex + 1);
                }
                // Unflipped triangles are (level, center, vertex) and flipped ones (level, vertex,
                // center); flipped then toggles for the next triangle.
                this.triangleScratch[flipped ? 1 : 2] = vertex;
                this.triangleScratch[flipped ? 2 : 1] = center;
                getTargetMesh().addPolygon(this.triangleScratch);
                flipped = !flipped;
                if (pairedCodes) {
                    code = (short) (code >> 2);
                }
            }
            // Changed polygons not used as neighbours follow as a block of changeIndexBits-wide
            // indices.
            if (changeIndex > changeCount) {
                throw new MeshIOException("Internal error in compression format");
            }
            bitArray.load(stream, this.changeIndexBits * (changeCount - changeIndex));
            while (changeIndex < changeCount) {
                this.changeArray[changeIndex++] = bitArray.getInt(this.bitPosition, this.changeIndexBits);
                this.bitPosition += this.changeIndexBits;
            }
        }
        // Attributes of the added triangles are read before insertVertex applies the split.
        getPolygonAttributeReader().readRange(stream, getTargetMesh().getCountA(), killCount);
        multiResolution.insertVertex(center, changeCount, this.changeArray, killCount, this.killArray);
    }

    /**
     * Succeeds when the attribute reader has no bit array or its skipPolys call succeeds; the
     * owner mesh state is then reset while holding the owner mesh's lock.
     */
    private boolean finishUpdate() {
        if (!getPolygonAttributeReader().hasBitArray() || getPolygonAttributeReader().skipPolys()) {
            synchronized (getOwnerMesh()) {
                getOwnerMesh().resetState();
            }
            return true;
        }
        Messages.debugMsg("Error while restoring normals");
        return false;
    }

    /**
     * With checkPair it is true when bits 0 and 1 are both set; otherwise when the low four bits
     * are below 12, so 28 (low bits 12) is an escape and 37 (low bits 5) is not.
     */
    private boolean isValidCode(short code, boolean checkPair) {
        return checkPair ? (code & 1) > 0 && (code & 2) > 0 : (code & 15) < 12;
    }
}
