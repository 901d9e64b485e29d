/*
 * Holds a triangle mesh read from a stream and answers vertex, normal, wire and triangle queries
 * from one of two stores: plain arrays, or a little-endian DataBuffer over a StorageCache, used
 * when a source is given and face data is on. readFrom picks the store. A 0xed format word turns
 * face data off and sends the read to the arrays; otherwise readGeometry copies vertices, normals,
 * wire indices, triangulated indices and face blocks end to end into the buffer and records their
 * offsets. Triangle queries walk per-face totals to the owning face, then decode its flag sections
 * to find offsets in the triangulated index list. Spatial index, sectioner and ray tracer are
 * built lazily and dropped by reset.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.TriangleSource;
import com.melsanor.geom3d.RayHit;
import com.melsanor.io.DataReader;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DataBuffer;
import com.melsanor.io.GeometryData;
import com.melsanor.io.StorageCache;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.CtlPointArray;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Triangle mesh geometry. Vertices, normals, wire and triangulated indices and
 * the per face data are kept either in arrays or in a storage backed data buffer.
 */
public class MeshGeometry
implements com.melsanor.geom3d.MeshGeometry, GeomCurve {
	/**
	 * Flag bits tested in the first header word of a face; bits 2, 4, 8, 32, 64, 128 and 512 each
	 * announce one section of wire entries, and every decoder below reads the sections in that
	 * order.
	 */
	public static final int BIT_1 = 1 << 0;
	public static final int BIT_2 = 1 << 1;
	public static final int BIT_4 = 1 << 2;
	public static final int BIT_8 = 1 << 3;
	public static final int BIT_16 = 1 << 4;
	public static final int BIT_32 = 1 << 5;
	public static final int BIT_64 = 1 << 6;
	public static final int BIT_128 = 1 << 7;
	public static final int BIT_256 = 1 << 8;
	public static final int BIT_512 = 1 << 9;
	public static final int BIT_1024 = 1 << 10;
	public static final int BIT_2048 = 1 << 11;
	public static final int BIT_4096 = 1 << 12;
	public static final int BIT_8192 = 1 << 13;
	public static final int BIT_16384 = 1 << 14;
	public static final int BIT_32768 = 1 << 15;
	/**
	 * Bit 30 marks a run whose normal is shared (the md case in the decoders); LOW_MASK equals the
	 * 0x3fffffff mask that strips it to leave the run length, so 0x40000005 is a run of 5 with the
	 * bit set.
	 */
	public static final int HIGH_BIT = 1 << 30;
	public static final int LOW_MASK = HIGH_BIT - 1;
	private static final byte[] signature =
	{67, 83, 73, 95, 77, 69, 83, 72};
	public static final boolean debug = false;
	protected static final int NONE2 = 0;
	/**
	 * Array-mode face layout: slots 0 to 6 copy the stream header, slot 7 holds where the wire
	 * lengths start (9 plus slot 4), slot 8 the face's entry total, and the flag sections start at
	 * slot 9.
	 */
	protected static final int FACE_DATA_OFFSET = 9;
	/**
	 * Slot of an array-mode face that holds its entry total; slot FACE_HEADER_SIZE - 2 (6) holds
	 * its wire count.
	 */
	protected static final int FACE_HEADER_SIZE = 8;
	/**
	 * Number of header ints in a buffer-mode face block; header int 5 is the first wire index of
	 * the face.
	 */
	protected static final int WIRE_HEADER_SIZE = 7;
	protected static final int VERTEX_STRIDE = 10;
	private static final double ZERO_LENGTH = 0.000;
	private static final double EPSILON = 0.001;
	private static final int LEVEL_0 = 0;
	private static final int LEVEL_1 = 1;
	private static final int LEVEL_2 = 2;
	private static final int LEVEL_3 = 3;
	private static final int LEVEL_4 = 4;
	private static final int LEVEL_5 = 5;
	private static final int LEVEL_6 = 6;
	private static final int LEVEL_7 = 7;
	private static final int LEVEL_8 = 8;
	private static final int LEVEL_9 = 9;
	private static final int LEVEL_7_B = 7;
	/**
	 * Wire length words keep the count in the low 14 bits, so a wire holds at most 16383 vertices;
	 * bits 14 and 15 are the two flags below and are stripped by this mask, so 0x4005 reads as 5.
	 */
	private static final int VERTEX_INDEX_MASK = 0x00003fff;
	private static final int FLAG_HAS_NORMALS = 0x00004000;
	private static final int FLAG_HAS_TEXCOORDS = 0x00008000;
	/**
	 * Scratch points reused by getCurvePointD, getCurvePointG and getFaceArea; a caller must not
	 * pass one of them as the output point of those methods, or the result is overwritten
	 * mid-computation.
	 */
	protected PAN_CtlPoint[] tmpPoints =
		new PAN_CtlPoint[8];
	private int meshId = 0;
	private int vertexCount = 0;
	private int vertexCapacity = 0;
	private double[] vertexCoords = null;
	private int normalCount = 0;
	private int normalCapacity = 0;
	private double[] normalData = null;
	private int[] wireIndices = null;
	private int[] triangleIndices = null;
	public int faceCount = 0;
	public int[][] faceData = null;
	private int wireVertexCount = 0;
	private int triangulatedCount = 0;
	/**
	 * Stays -1 until a read or clearData sets it.
	 */
	private int triangleCount = -1;
	private PAN_CtlRange bounds = new PAN_CtlRange(PAN_CtlRange.HUNDRED);
	/**
	 * On until a 0xed stream is read; it decides whether getStyle builds a MeshTopology2, whether
	 * getMeshData ever creates a buffer, and what isPickable returns.
	 */
	private boolean hasFaceData = true;
	private GeomCurve meshView = null;
	private int version = 0;
	/**
	 * Value returned by getId, set by markLoadTime on each readFrom and each passing
	 * checkVertexIndex.
	 */
	private long loadTime;
	/** The last load time given: meshes loaded in one millisecond get the next ones, each its own id. */
	private static long lastLoadTime;
	private SectionPerformer sectioner = null;
	private VoxelRayCaster rayTracer = null;
	private SpatialGrid spatialIndex = null;
	private MassProperties topology = null;
	/**
	 * When null, all data stays in arrays and getLockObject falls back to this mesh.
	 */
	private StorageCache source = null;
	private DataBuffer meshData = null;
	/**
	 * Byte offsets in meshData of the vertex, normal, wire-index and triangulated-index regions;
	 * dataOffset may be preset by setDataPadding, and readGeometry sets the others, which stay -1
	 * otherwise.
	 */
	private int dataOffset = -1;
	private int normalDataOffset = -1;
	private int wireDataOffset = -1;
	private int triangleDataOffset = -1;
	/**
	 * Per face, the byte offset and byte size of its block in meshData; an empty face has offset
	 * -1 and size 0.
	 */
	private int[] faceDataOffsets = null;
	private int[] faceDataSizes = null;
	/**
	 * Filled only by readGeometry: per face, its entry total summed from the flag sections and its
	 * wire count from header int 6. They stay null in array mode, which sends the lookups below to
	 * the face arrays instead.
	 */
	private int[] faceWireCounts = null;
	private int[] faceWireTotals = null;
	/**
	 * Cache for getDataStart; -1 means not computed yet.
	 */
	private int dataEnd = -1;
	private int dataPadding = 0;

	/**
	* Creates a new mesh geometry object with the specified id.
	*/
	public MeshGeometry(final int meshId) {
		this(meshId, null);
	}

	/**
	* Creates a new mesh geometry object with the specified id, backed by the given storage cache.
	*/
	public MeshGeometry(final int meshId, final StorageCache source) {
		// Without a source the mesh keeps everything in arrays and never creates a buffer.
		this.meshId = meshId;
		this.source = source;
		initPoints();
	}

	/**
	 * Initializes the temporary points and the markup evaluator.
	 */
	private void initPoints() {
		// Each scratch slot gets its own point before MassProperties receives this mesh, which is
		// still inside its constructor at that moment.
		for (int i = 0; i < tmpPoints.length; i++) {
			tmpPoints[i] = new PAN_CtlPoint();
		}
		topology = new MassProperties(this);
	}

	/**
	 * Returns the ID part of this object
	 */
	@Override
	public int getTypeCode() {
		return meshId;
	}

	/**
	* Returns the count of faces
	* @return the number of stored faces in mesh
	*/
	@Override
	public synchronized int getVertexCount() {
		// The face count is returned here, and the loops of this class use this call as their face
		// bound.
		return faceCount;
	}

	/**
	* Returns the number of vertices in the mesh.
	*/
	@Override
	public synchronized int getLevel() {
		return vertexCount;
	}

	/**
	* Returns an iterator over the vertex indices of the mesh.
	*/
	@Override
	public synchronized IntIterator getBounds() {
		// Covers ids from 1 with the vertex count from getLevel.
		return Util.succession(1, getLevel());
	}

	/**
	 * Extract all edge endpoints.
	 */
	ArrayList collectEdgeEndpoints() {
		// Walks every wire of every face and keeps both end ids of each open wire, one whose first
		// id differs from its last; closed wires and faces without data add nothing, and an
		// endpoint shared by several wires appears once per wire. Wire ids [4, 7, 9] add 4 and 9,
		// while [4, 7, 4] adds nothing.
		ArrayList list = new ArrayList();
		int wcount;
		for (int i = 0; i < getVertexCount(); i++) {
			wcount = getWireCountOfFace(i);
			for (int j = 0; j < wcount; j++) {
				int[] wirePts = getWireVertexIds(i, wcount, j);
				if (wirePts == null) {
					continue;
				}
				if (wirePts[0] != wirePts[wirePts.length - 1]) {
					list.add(Integer.valueOf(wirePts[0]));
					list.add(Integer.valueOf(wirePts[wirePts.length - 1]));
				}
			}
		}
		return list;
	}

	/**
	* Returns an iterator over edge endpoints
	*/
	public synchronized IntIterator edgeEndpoints() {
		// The endpoint list is built once when the iterator is created, inside this synchronized
		// call, so later changes to the mesh are not seen by an iterator already handed out.
		return new IntIterator() {
			private int index = 0;
			private ArrayList edges = collectEdgeEndpoints();

			@Override
			public boolean hasNext() {
				return index < edges.size();
			}

			@Override
			public int next()
				throws NoSuchElementException
				{
				if (!hasNext())
					throw new NoSuchElementException(
							"Out of enumerator scoop");
				return ((Integer) edges.get(index++)).intValue();
			}
		};
	}

	/**
	 * Gets the index for the specified curve of the specified face.
	 */
	@Override
	public int getCurveEnd(int faceIndex, int curveIndex) {
		// Edge ids run three per triangle, so triangle 2, curve 0 gives 0 + 1 + 3 = 4, and the
		// three edges of that triangle are 4, 5 and 6.
		return curveIndex + 1 + 3 * (faceIndex - 1);
	}

	final int faceOfVertex(final int vertexIndex) {
		// Inverse of getCurveEnd: edges 4, 5 and 6 give 1 + 3/3, 1 + 4/3 and 1 + 5/3, all triangle
		// 2 by integer division.
		return 1 + (vertexIndex - 1) / 3;
	}

	/**
	 * Returns the absolute index of the specified wire point.
	 * @param faceIndex absolute face index
	 * @param wireIndex relative wire point index
	 * @return the absolute point index
	 */
	public final int vertexOfCorner(final int faceIndex, final int wireIndex) {
		// The first argument is an edge id: its triangle comes from faceOfVertex and its corner is
		// (edge + wireIndex - 1) mod 3. Edge 4 gives corners 0 and 1, edge 5 gives 1 and 2, and
		// edge 6 gives 2 and 0, closing the triangle.
		return getIndexBetween(faceOfVertex(faceIndex), (faceIndex + wireIndex - 1) % 3);
	}

	/**
	 * Returns the wire vertices  array specified by the input face index.
	 * @param faceIndex absolute face index
	 */
	private synchronized int[] wireAt(int faceIndex) {
		// Treats all wires as one 1-based list in face order. With wire counts 2 and 3, wire 4
		// becomes 0-based 3, passes face 0 (0 to 1) and is wire 1 of face 1; a number past the
		// last wire gives null.
		int curIndex = 0;
		int wcount;
		faceIndex -= 1;
		for (int i = 0; i < getVertexCount(); i++) {
			wcount = getWireCountOfFace(i);
			if (curIndex <= faceIndex && faceIndex < curIndex + wcount) {
				return getWireVertexIds(i, wcount, faceIndex - curIndex);
			}
			curIndex += wcount;
		}
		return null;
	}

	/**
	 * Computes the length of an edge starting at the specified face index.
	 */
	double edgeLength(int faceIndex) {
		// Distance between the two ends of the edge; any failure is logged and reported as length
		// 0.
		try {
			return getPoint(vertexOfCorner(faceIndex, 0), null).offset(
				getPoint(vertexOfCorner(faceIndex, 1), null)).norm();

		} catch (Exception e) {
			Messages.error("Failed to compute edge length", e);
		}
		return 0;
	}

	/**
	 * Get an iterator over boundary points for the specified face.
	 * @param faceIndex absolute face index
	 */
	@Override
	public synchronized IntIterator getBoundsFor(final int faceIndex) {
		final int[] indices;
		// With face data the topology object supplies the boundary ids; otherwise the edge's two
		// end vertices are used.
		if (isPickable()) {
			indices = ((MeshTopology2) getStyle()).getTrimeIndices(faceIndex);
		} else {
			indices =
				new int[] {
					vertexOfCorner(faceIndex, 0),
					vertexOfCorner(faceIndex, 1)};
		}
		// A null array from the topology gives an empty iterator.
		final int count = (indices == null) ? 0 : indices.length;
		return new IntIterator() {
			// The start position already skips leading ids above the vertex count, so hasNext is
			// correct before the first call to next.
			private int position = skipBelow(0);

			@Override
			public boolean hasNext() {
				return position < count;
			}

			@Override
			public int next() throws NoSuchElementException {
				if (!hasNext())
					throw new NoSuchElementException(
							"Out of enumerator scoop");
				final int current = position++;
				position = skipBelow(position);
				return indices[current];
			}

			private int skipBelow(int i) {
				// Skips ids greater than the vertex count; for ids {3, 12, 5} and 10 vertices the
				// iterator yields 3 and then 5.
				while (i < count && indices[i] > getLevel())
					i++;
				return i;
			}
		};
	}

	/**
	 * Returns the point at the specified index.
	 *
	 * @param vertexIndex vertex index
	 * @param pt
	 * @return PAN_CtlPoint
	 */
	@Override
	public final PAN_CtlPoint getPoint(final int vertexIndex,
		PAN_CtlPoint pt) {
		try {
			// A passed point is reset to the origin first, so an id of 0 or below, or a failed
			// read, leaves it at (0, 0, 0) rather than at an earlier value.
			if (pt == null) {
				pt = new PAN_CtlPoint();
			} else {
				pt.setPoint(0, 0, 0);
			}
			if (vertexIndex <= 0) {
				return pt;
			}
			// Coordinates are three doubles per 1-based id; id 2 starts at double 3, which is byte
			// dataOffset + 24 in the buffer.
			int i = (vertexIndex - 1) * 3;
			DataBuffer buffer = getMeshData();
			if (buffer != null) {
				// The seek and the three reads stay under one lock because every reader of the
				// buffer shares its position.
				synchronized (getLockObject()) {
					buffer.seek(dataOffset + i * 8);
					pt.setPoint(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
				}
			} else {
				pt.setPoint(vertexCoords[i++], vertexCoords[i++], vertexCoords[i]);
			}
		} catch (Exception e) {
			Messages.error("Failed to get vertex " + vertexIndex, e);
		}

		return pt;
	}

	/**
	 * @see com.melsanor.geom3d.Mesh#getStyle
	 */
	@Override
	public synchronized GeomCurve getStyle() {
		// Built on first request and kept; once face data is off the mesh serves as its own style.
		if (hasFaceData) {
			if (meshView == null) {
				meshView = new MeshTopology2(this);
			}
			return meshView;
		}
		return this;
	}

	/**
	 * Gets the markup.
	 *
	 * @return MassProperties
	 */
	@Override
	public synchronized Evaluator getMarkup() {
		return topology;
	}

	@Override
	public Object getValueOf(Object arc, int pointIndex) {
		return null;
	}

	@Override
	public Object getAttribute(int vertexIndex){
		return null;
	}
	
	/**
	 * Gets the number of wires of the specified face of the data buffer.
	 * @param faceOffset offset of the header of the face in the buffer
	 */
	private int readWireCount(DataBuffer buffer, int faceOffset) throws IOException {
		// Header int 6 (byte 24) of a buffer face block is its wire count.
		buffer.seek(faceOffset + 6 * 4);
		return buffer.readInt();
	}

	/**
	 * Gets the wire vertex count of the specified face of the data buffer.
	 * @param faceOffset offset of the header of the face in the buffer
	 */
	private int readWireSize(DataBuffer buffer, int faceOffset) throws IOException {
		// Sums the entry totals of one buffer face block, following the same rules that readFrom
		// applies to face arrays. The seven header values are read only to move the position past
		// them to the flag sections.
		int wid;
		buffer.seek(faceOffset);// Move to Face attributes
		int flags = 0xFFFF & buffer.readInt();
		int fcol = Util.winToJARGB(buffer.readInt());
		int fmat = buffer.readInt();
		int spacingType = buffer.readInt();
		int surfa = buffer.readInt();
		int brad = buffer.readInt();
		int fcount = buffer.readInt();
		int wireDataSize = 0;
		// Sections 2, 32 and 512 add their single count directly; sections 4, 8, 64 and 128 read a
		// run total and then one length per run, each adding length - 2, so runs of 5 and 4 add 3
		// + 2 = 5.
		if ((flags & BIT_2) != 0)
			wireDataSize += buffer.readInt();
		if ((flags & BIT_4) != 0) {
			wid = buffer.readInt();
			for (int j = 0; j < wid; j++) {
				wireDataSize += buffer.readInt() - 2;
			}
		}
		if ((flags & BIT_8) != 0) {
			wid = buffer.readInt();
			for (int j = 0; j < wid; j++) {
				wireDataSize += buffer.readInt() - 2;
			}
		}
		if ((flags & BIT_32) != 0) {
			wireDataSize += buffer.readInt();
		}
		if ((flags & BIT_64) != 0) {
			wid = buffer.readInt();
			for (int j = 0; j < wid; j++) {
				int wcnt = buffer.readInt();
				// Bit 30 is only a flag here; the low 30 bits give the run length.
				int wcntr = wcnt & 0x3fffffff;
				boolean md = (wcnt & (1 << 30)) != 0;
				wireDataSize += wcntr - 2;
			}
		}
		if ((flags & BIT_128) != 0) {
			wid = buffer.readInt();
			for (int j = 0; j < wid; j++) {
				int wcnt = buffer.readInt();
				int wcntr = wcnt & 0x3fffffff;
				boolean md = (wcnt & (1 << 30)) != 0;
				wireDataSize += wcntr - 2;
			}
		}
		if ((flags & BIT_512) != 0) {
			wireDataSize += buffer.readInt();
		}
		return wireDataSize;
	}

	/**
	 * Reads a count of elements of the given byte size from the stream.
	 * @throws IOException if the count is negative or its byte size overflows
	 */
	private static int readCount(ConvertedInputStream input, int elementSize) throws IOException {
		// The bound keeps count times elementSize within int range, so the byte lengths and
		// offsets built from it cannot overflow; with elementSize 8 the largest accepted count is
		// 268435455.
		int count = input.readInt();
		if (count < 0 || count > Integer.MAX_VALUE / elementSize) {
			throw new IOException("Invalid mesh count: " + count);
		}
		return count;
	}

	/**
	 * Returns the value of the face array at the given wire header position.
	 * @throws IOException if the position lies outside the wire data of the face
	 */
	private static int faceValue(int[] faceArray, int index) throws IOException {
		// Every wire header value in array mode goes through this check, so a stream count that
		// points past the face array ends the read with an IOException that readFrom handles, not
		// with an array error.
		if (index < FACE_DATA_OFFSET || index >= faceArray.length) {
			throw new IOException("Invalid face data index: " + index);
		}
		return faceArray[index];
	}

	/**
	 * Buffer path of readFrom. Each region is copied from the stream into the buffer right after
	 * the previous one, so each offset is the sum of the byte sizes before it: 9 vertex doubles at
	 * dataOffset 0 put the normals at byte 72. It returns true or throws, and the caller's catch
	 * clears the counts.
	 */
	private boolean readGeometry(ConvertedInputStream input, DataBuffer buffer)
		throws IOException
		{
		//... Vertices.
		int vCountI = readCount(input, 8);
		vertexCount = vCountI / 3;
		vertexCapacity = vertexCount;
		double x, y, z;
		PAN_CtlRange r = new PAN_CtlRange();
		// A start preset by setDataPadding is kept; otherwise vertices begin at byte 0.
		if (dataOffset == -1) {
			dataOffset = 0;
		}
		buffer.load(input, vCountI * 8, dataOffset);
		buffer.seek(dataOffset);
		// The loaded vertices are read back once to seed the bounding range with the first vertex
		// and grow it with each of the rest.
		for (int j = 0; j < vCountI / 3; j++) {
			x = buffer.readDouble();
			y = buffer.readDouble();
			z = buffer.readDouble();
			if (j == 0) {
				r.min.setPoint(x, y, z);
				r.max.setPoint(x, y, z);
			} else {
				r.add(x, y, z);
			}
		}
		bounds.setRange(r);
		//Normals
		int nCountI = readCount(input, 8);
		normalCount = nCountI / 3;
		normalCapacity = normalCount;
		normalDataOffset = dataOffset + vCountI * 8;
		buffer.load(input, nCountI * 8, normalDataOffset);
		//... Principal wires
		int wCountI = readCount(input, 4);
		wireDataOffset = normalDataOffset + nCountI * 8;
		buffer.load(input, wCountI * 4, wireDataOffset);
		//... Triangulated indices
		int trCountI = readCount(input, 4);
		triangleDataOffset = wireDataOffset + wCountI * 4;
		buffer.load(input, trCountI * 4, triangleDataOffset);
		// The DATA array.
		int l_nFC;
		int total = 0;
		l_nFC = readCount(input, 1);
		faceCount = l_nFC;
		faceDataSizes = new int[l_nFC];
		faceDataOffsets = new int[l_nFC];
		int offset = triangleDataOffset + trCountI * 4;
		// Read in all the indexed data.
		for (int i = 0; i < l_nFC; i++) {
			// Here the per-face count is a byte length copied as is; a count of 0 or less leaves
			// the face empty with offset -1.
			int cnt = input.readInt();
			if (cnt > 0) {
				faceDataOffsets[i] = offset;
				buffer.load(input, cnt, faceDataOffsets[i]);
				offset += cnt;
				faceDataSizes[i] = cnt;
			} else {
				faceDataSizes[i] = 0;
				faceDataOffsets[i] = -1;
			}
		}
		// Compute each of the wireCount once.
		faceWireTotals = new int[l_nFC];
		faceWireCounts = new int[l_nFC];
		// Wire counts and entry totals are read once per face and cached, so later lookups need no
		// buffer reads for them.
		for (int i = 0; i < l_nFC; i++) {
			int faceOffset = faceDataOffsets[i];
			if (faceOffset >= 0) {
				faceWireTotals[i] = readWireCount(buffer, faceOffset);
				faceWireCounts[i] = readWireSize(buffer, faceOffset);
				total += faceWireCounts[i];
			} else {
				faceWireTotals[i] = 0;
				faceWireCounts[i] = 0;
			}
		}
		// All three totals hold the same sum of entry totals over all faces.
		triangulatedCount = total;
		wireVertexCount = total;
		triangleCount = total;
		return true;
	}

	/**
	 * Reads mesh data from an input stream
	 */
	@Override
	public synchronized boolean readFrom(ConvertedInputStream input) {
		// The stream holds a format short, a flag, optional style data, then vertices, normals,
		// wire indices, triangulated indices and the face records, in that order.
		if (input == null) {
			Messages.error("Null input stream on client ");
			return false;
		}
		markLoadTime();
		try {
			// A format value of 0xed marks a mesh without face data.
			short version = input.readShort();
			// The style is fetched before the format check while face data is still on, so for a
			// fresh mesh it is a MeshTopology2, which reads its own part when the flag is set.
			GeomCurve style = getStyle();
			if (input.readBoolean()) {
				 style.readFrom(input);
			} 
			// 0xed turns face data off, which also keeps getMeshData from ever creating a buffer,
			// so the array path below reads the rest of the stream.
			if (version == 0xed) {
				hasFaceData = false;
			} else {
				DataBuffer buffer = getMeshData();
				// Only a mesh with a source has a buffer; a mesh without one falls through to the
				// arrays as well.
				if (buffer != null) {
					synchronized (getLockObject()) {
						return readGeometry(input, buffer);
					}
				}
			}
			//... Vertices.
			int vCountI = readCount(input, 8);
			vertexCount = vCountI / 3;
			vertexCapacity = vertexCount;
			double x, y, z;
			PAN_CtlRange r = new PAN_CtlRange();
			vertexCoords = new double[vCountI];
			int l_nIdx = 0;
			// Same bounding rule as the buffer path: the first vertex sets the range and each
			// later one widens it.
			for (int j = 0; j < vCountI / 3; j++) {
				vertexCoords[l_nIdx++] = x = input.readDouble();
				vertexCoords[l_nIdx++] = y = input.readDouble();
				vertexCoords[l_nIdx++] = z = input.readDouble();
				if (j == 0) {
					r.min.setPoint(x, y, z);
					r.max.setPoint(x, y, z);
				} else {
					r.add(x, y, z);
				}
			}
			bounds.setRange(r);
			//Normals
			int nCountI = readCount(input, 8);
			normalCount = nCountI / 3;
			normalCapacity = normalCount;
			normalData = new double[nCountI];
			DataReader.readInto(input, normalData, 0, nCountI);
			//... Principal wires
			int wCountI = readCount(input, 4);
			wireIndices = new int[wCountI];
			DataReader.readInto(input, wireIndices, 0, wCountI);
			//... Triangulated indices
			int trCountI = readCount(input, 4);
			triangleIndices = new int[trCountI];
			DataReader.readInto(input, triangleIndices, 0, trCountI);
			// The DATA array.
			int l_nFC, l_nFDCount = 0;
			l_nFC = readCount(input, 1);
			faceData = new int[l_nFC][];
			faceCount = l_nFC;
			boolean ok = true;
			int cnt;
			for (int i = 0; ok && i < l_nFC; i++) {
				// A positive leading count marks a face record; its value is not used further
				// here. The record is 7 header ints followed by slot 4 plus slot 6 ints, which
				// land in array slots 9 onward.
				if ((cnt = input.readInt()) > 0) {
					int numVertices = 0;
					int flags = 0xFFFF & input.readInt();
					int fcol = Util.winToJARGB(input.readInt());
					int fmat = input.readInt();
					int spacingType = input.readInt();
					int surfa = input.readInt();
					int brad = input.readInt();
					int fcount = input.readInt();
					// Rejects negative sizes and sizes whose sum would push the array length past
					// int range.
					if (surfa < 0 || fcount < 0
						|| surfa > Integer.MAX_VALUE - FACE_DATA_OFFSET - fcount) {
						throw new IOException("Invalid face data size for face " + i);
					}
					int[] faceArray = new int[FACE_DATA_OFFSET + surfa + fcount];
					for (int j = FACE_DATA_OFFSET; j < faceArray.length;
						j++) {
						faceArray[j] = input.readInt();
					}
					//
					// Set the face attributes
					faceArray[0] = flags;
					faceArray[1] = fcol;
					faceArray[2] = fmat;
					faceArray[3] = spacingType;
					faceArray[4] = surfa;
					faceArray[5] = brad;
					faceArray[6] = fcount;
					faceArray[7] = FACE_DATA_OFFSET + surfa;
					// The flag sections are decoded from slot 9 on, in the same order and with the
					// same rules readWireSize uses for buffer blocks.
					int wireDataOffset = FACE_DATA_OFFSET;
					int ii, wcnt, wcntr;
					boolean md;
					if ((flags & BIT_2) != 0)
						numVertices += faceValue(faceArray, wireDataOffset++);
					if ((flags & BIT_4) != 0) {
						wcnt = faceValue(faceArray, wireDataOffset++);
						for (int j = 0; j < wcnt; j++) {
							numVertices += faceValue(faceArray, wireDataOffset++) - 2;
						}
					}
					if ((flags & BIT_8) != 0) {
						wcnt = faceValue(faceArray, wireDataOffset++);
						for (int j = 0; j < wcnt; j++) {
							numVertices += faceValue(faceArray, wireDataOffset++) - 2;
						}
					}
					if ((flags & BIT_32) != 0) {
						numVertices += faceValue(faceArray, wireDataOffset++);
					}
					if ((flags & BIT_64) != 0) {
						wcnt = faceValue(faceArray, wireDataOffset++);
						for (int j = 0; j < wcnt; j++) {
							ii = faceValue(faceArray, wireDataOffset++);
							wcntr = ii & 0x3fffffff;
							md = (ii & (1 << 30)) != 0;
							numVertices += wcntr - 2;
						}
					}
					if ((flags & BIT_128) != 0) {
						wcnt = faceValue(faceArray, wireDataOffset++);
						for (int j = 0; j < wcnt; j++) {
							ii = faceValue(faceArray, wireDataOffset++);
							wcntr = ii & 0x3fffffff;
							md = (ii & (1 << 30)) != 0;
							numVertices += wcntr - 2;
						}
					}
					if ((flags & BIT_512) != 0) {
						numVertices += faceValue(faceArray, wireDataOffset++);
					}
					if (ok) {
						// Faces keep their number of wire vertices in
						// element #8 of their faceArray.
						faceArray[8] = numVertices;
						faceData[i] = faceArray;
						l_nFDCount += numVertices;
					} else {
						faceData[i] = null;
						faceCount = i + 1;
					}
				}
			} // for each face index.
			// The three totals share one value, the sum of entry totals over all faces.
			triangulatedCount = l_nFDCount;
			wireVertexCount = l_nFDCount;
			triangleCount = l_nFDCount;
		} 
		catch (IOException ioe) {
			// A malformed count or exhausted memory leaves an empty mesh through clearData and a
			// false result.
			Messages.error("Failed to read mesh", ioe);
			clearData();
			return false;
		} catch (OutOfMemoryError err) {
			Messages.error("Failed to read mesh", err);
			clearData();
			return false;
		}
		return true;
	}

	/**
	* Returns true if the mesh has no vertices.
	*/
	@Override
	public synchronized boolean isValid() {
		// True only while the vertex count is 0.
		return getEntityTotal() == 0;
	}

	/**
	 * Returns the entity flags.
	 *
	 * @return int
	 */
	@Override
	public synchronized int getFlags() {
		return version;
	}

	/**
	* Returns true if this object is hidden.
	*/
	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * Returns the number of curve entities.
	 *
	 * @return int
	 */
	@Override
	public int getSubTypeCount() {
		return 7;
	}

	/**
	 * Releases the spatial index, sectioner and ray tracer and clears the mesh data.
	 */
	@Override
	public void reset() {
		// Each helper is released before its reference is cleared; clearData then empties the
		// arrays and counters.
		if (spatialIndex != null) {
			spatialIndex.release();
			spatialIndex = null;
		}
		if (sectioner != null) {
			sectioner.release();
			sectioner = null;
		}
		if (rayTracer != null) {
			rayTracer.release();
			rayTracer = null;
		}
		clearData();
	}

	/**
	 * Return an iterator over the ids of the entities of the given type.
	 * @param type entity type
	 * @return IntIterator
	 */
	@Override
	public synchronized IntIterator getCurveIterator(int type) {
		// Uses getOrderCount, which gives -1 for a type it does not know.
		return Util.succession(1, getOrderCount(type));
	}

	/**
	 * @param subTypeId
	 * @return  Base type from subtypeid
	 */
	@Override
	public synchronized int getCurveIndex(int subTypeId, int subTypeDepth) {
		// Type 7 maps to 3, type 8 to 2, any other type to 0.
		return subTypeId == 7 ? 3 : (subTypeId == 8 ? 2 : 0);
	}

	/**
	 * Returns the native ID of the specified entity.
	 * @return int
	 */
	@Override
	public synchronized int getCurveStart(int subTypeId, int subTypeDepth) {
		Messages.debugMsg("Error: VueGeometry entities don't have native IDs.");
		return 0;
	}

	@Override
	public synchronized IntIterator getCurveSegments(final int subType, final int index) {
		// Type 7 walks the edge ids of triangle index starting at its first edge; type 8 yields
		// the two end vertices of edge index; type 10 is passed on as type 0, and other types give
		// null.
		if (subType == 7)
			return Util.succession(getCurveEnd(index, 0), 3);
		if (subType == 10)
			return getCurveSegments(0, index);
		if (subType == 8)
			return new IntIterator() {
				private int counter = 0;

				@Override
				public boolean hasNext() {
					return counter < 2;
				}

				@Override
				public int next()
					throws NoSuchElementException
					{
					if (!hasNext())
						throw new NoSuchElementException(
								"Out of enumerator scoop");
					return vertexOfCorner(index, counter++);
				}
			};
		return null;
	}

	@Override
	public synchronized int getCurveParamCount(int index) {
		return 2;
	}

	@Override
	public synchronized PAN_CtlPoint getCurvePointD(int entityIndex, PAN_CtlPoint pt) {
		// Without face data the result is the edge's midpoint: the first end translated by the
		// second and halved, with the second end held in tmpPoints[0].
		if (isPickable()) {
			return ((MeshTopology2) getStyle()).getCurvePointD(entityIndex, pt);
		} else {
			return getPoint(vertexOfCorner(entityIndex, 0), pt).translate(getPoint(vertexOfCorner(entityIndex, 1), tmpPoints[0])).scale(0.5);
		}
	}

	@Override
	public synchronized PAN_CtlPoint getCurvePointG(int entityIndex, PAN_CtlPoint pt) {

		// The second end of the edge offset by the first, then normalized; getCurvePointE and
		// getCurvePointF return this same vector.
		return getPoint(vertexOfCorner(entityIndex, 1), pt).
			offset(getPoint(vertexOfCorner(entityIndex, 0),
			tmpPoints[0])).normalize();

	}

	@Override
	public synchronized PAN_CtlPoint getCurvePointE(int entityIndex, PAN_CtlPoint pt) {
		return getCurvePointG(entityIndex, pt);
	}
	
	@Override
	public synchronized PAN_CtlPoint getCurvePointF(int entityIndex, PAN_CtlPoint pt) {
		return getCurvePointG(entityIndex, pt);
	}
	
	/**
	 * @param entityIndex
	 */
	@Override
	public synchronized VueArcInfo getArcInfo(final int entityIndex) {
		// Without face data there is no arc information.
		if (isPickable()) {
			return ((MeshTopology2) getStyle()).getArcInfo(entityIndex);
		} else {
			return null;
		}
	}

	@Override
	public synchronized boolean isCurveClosed(int entityIndex) {
		return false;
	}

	@Override
	public synchronized boolean isCurveOpen(int i) {
		return false;
	}

	@Override
	public final int getCountA() {
		// Sum of entry totals over all faces, as set by the last read.
		return wireVertexCount;
	}

	@Override
	public final int getIndexCount() {
		return normalCount;
	}

	/**
	 * Returns the number of wires in the geometry object.
	 *
	 * @return java.lang.int
	 */
	public final int getWireTotal() {
		// Adds getWireCountOfFace over every face; 0 for a mesh without faces.
		int l = 0;
		for (int i = 0; i < getVertexCount(); i++) {
			l += getWireCountOfFace(i);
		}
		return l;
	}

	/**
	 * Returns the number of wires in the face index.
	 *
	 * @param faceIndex
	 */
	public final int getWireCountOfFace(final int faceIndex) {
		// faceIndex is 0-based. Cached totals are used when present; otherwise buffer header int 6
		// or array slot 6 is read, and an empty face gives 0.
		if (faceWireTotals != null) {
			return faceWireTotals[faceIndex];
		}
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			int faceOffset = faceDataOffsets[faceIndex];
			if (faceOffset >= 0) {
				synchronized (getLockObject()) {
					try {
						buffer.seek(faceOffset + 6 * 4); // Move to number of wires
						return buffer.readInt();
					} catch (IOException ioe) {
						Messages.error("Failed to get num wires ", ioe);
						return 0;
					}
				}
			}
		} else {
			int[] faceArray = getPolygonIndices(faceIndex);
			if (faceArray != null) {
				return faceArray[FACE_HEADER_SIZE - 2];
			}
		}
		return NONE2;
	}

	/**
	 * Return the number of vertices for a given wire specified by faceIndex and wireIndex.
	 * @param faceIndex
	 * @param wireIndex
	 */
	final synchronized int getWireVertexCount(int faceIndex, int wireIndex) {
		// Wire lengths sit right after a face's slot-4 region: at getDataOffset in the buffer, at
		// the position in slot 7 in the array. The mask drops the two flag bits, and an index at
		// or past the wire count gives 0, logged only in array mode.
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			synchronized (getLockObject()) {
				if (wireIndex < getWireCountOfFace(faceIndex)) {
					try {
						buffer.seek(getDataOffset(faceIndex) + wireIndex * 4);
						return buffer.readInt() & VERTEX_INDEX_MASK;
					} catch (IOException e) {
						Messages.error("Failed to get wire num vertices", e);
						return 0;
					}
				}
			}
		} else {
			int[] faceArray = getPolygonIndices(faceIndex);
			if (faceArray != null) {
				if (wireIndex < faceArray[FACE_HEADER_SIZE - 2]) {
					return faceArray[faceArray[FACE_DATA_OFFSET - 2] + wireIndex] & VERTEX_INDEX_MASK;
				} else {
					Messages.error("Invalid wire index: " + wireIndex + "for face :" + faceIndex);
				}
			}
		}
		return NONE2;
	}

	/**
	 * @param faceIndex;
	 * @param wireIndex;
	 */
	public final int getWireType(int faceIndex, int wireIndex) {
		// Two vertices give type 2, more give 9, and 0 or 1 give 0.
		int vcount = getWireVertexCount(faceIndex, wireIndex);
		if (vcount == 2) {
			return 2;
		}
		if (vcount > 2) {
			return 9;
		}
		return 0;
	}

	/**
	 * Reads the ordered array of vertices that make up a wire from the data buffer.
	 * @param faceIndex the index of the face.
	 * @param wireCount the number of wires of the face.
	 * @param wireIndex the index of the wire within the face.
	 */
	final int[] readWireVertexIds(int faceIndex, int wireCount, int wireIndex, DataBuffer buffer) {
		// A wire's ids start at header int 5 of the face plus the lengths of the wires before it,
		// read one by one; each stored wire index is a coordinate offset turned into a 1-based id
		// by /3 + 1. With start 10 and earlier lengths 3 and 4, wire 2 begins at wire index 17,
		// and a stored 6 becomes id 3.
		int faceOffset = faceDataOffsets[faceIndex];
		if (faceOffset < 0) {
			return null;
		}
		if (wireIndex < wireCount) {
			try {
				//Get the index of the wire
				int lengthsOffset = getDataOffset(faceIndex);
				buffer.seek(lengthsOffset + wireIndex * 4);
				int count = buffer.readInt() & VERTEX_INDEX_MASK;
				buffer.seek(faceOffset + (WIRE_HEADER_SIZE - 2) * 4);
				int start = buffer.readInt();
				for (int i = 0; i < wireIndex; i++) {
					buffer.seek(lengthsOffset + i * 4);
					int nc = buffer.readInt() & VERTEX_INDEX_MASK;
					start += nc;
				}
				int[] ids = new int[count];
				for (int i = 0; i < count; i++) {
					ids[i] = getWireIndex(start + i) / 3 + 1;
				}
				return ids;
			} catch (IOException ioe) {
				Messages.error("Failed to get wire vertex ids", ioe);
			}
		} else {
			Messages.error("Invalid wire index: " + wireIndex + "for face :" + faceIndex);
		}
		return null;
	}

	final int[] getWireVertexIds(int faceIndex, int wireCount, int wireIndex) {
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			synchronized (getLockObject()) {
				return readWireVertexIds(faceIndex, wireCount, wireIndex, buffer);
			}
		} else {
			// Array twin of readWireVertexIds: the start comes from slot 5 and the lengths from
			// the position held in slot 7.
			int[] faceArray = getPolygonIndices(faceIndex);
			if (faceArray != null) {
				if (wireIndex < wireCount) {
					int count = faceArray[faceArray[FACE_DATA_OFFSET - 2] + wireIndex] & VERTEX_INDEX_MASK;
					int start = faceArray[FACE_DATA_OFFSET - 4];
					for (int i = 0; i < wireIndex; i++) {
						int nc = faceArray[faceArray[FACE_DATA_OFFSET - 2] + i] & VERTEX_INDEX_MASK;
						start += nc;
					}
					int[] ids = new int[count];
					for (int i = 0; i < count; i++) {
						ids[i] = getWireIndex(start + i) / 3 + 1;
					}
					return ids;
				} else {
					Messages.error("Invalid wire index: " + wireIndex + "for face :" + faceIndex);
				}
			} else {
				Messages.error("Failed to get the wire count for face index: " + faceIndex);
			}
		}
		return null;
	}

	@Override
	public final IntIterator getEdgeIterator() {
		return Util.succession(1, getCountA());
	}
	
	/**
	 * Resolves corner vertexOffset of 1-based entry vertexBegin. Header int 3 is where the face's
	 * indices begin in the triangulated list, which holds normal and vertex coordinate offsets;
	 * forward picks the vertex offset, otherwise the normal offset, and either becomes a 1-based
	 * id by /3 + 1. Returns 0 when no face holds the entry.
	 */
	private int findWireVertex(int vertexBegin, int vertexOffset, boolean forward, DataBuffer buffer) throws IOException {
		int vStartIndex = 0, faceArray2Length, l_nwcntr, wcnt, ii, wcntr;
		boolean md;
		for (int i = 0; i < faceCount; i++) {
			faceArray2Length = getFaceVertexCount(i + 1);
			// Faces are passed while their running total stays below vertexBegin: totals 4 and 6
			// with vertexBegin 7 pass face 0 (4 < 7) and give idx 3 in face 1.
			if ((vStartIndex + faceArray2Length) < vertexBegin) {
				vStartIndex += faceArray2Length;
				continue;
			}
			int idx = vertexBegin - vStartIndex;
			// All header reads must come before the getPolygonType call, which seeks this same
			// buffer; each branch returns right after that call.
			buffer.seek(faceDataOffsets[i]);
			int flags = buffer.readInt();
			int fcol = buffer.readInt();
			int fm1 = buffer.readInt();
			int lbrad = buffer.readInt();
			int sType = buffer.readInt();
			int brad = buffer.readInt();
			int fdc = buffer.readInt();
			int wireDataOffset = lbrad;
			// Single entries take 6 indices each, three normal and vertex pairs, so entry idx
			// starts 6 * (idx - 1) in and corner k uses pair k.
			if ((flags & BIT_2) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					if (j < idx - 1) {
						wireDataOffset += 6;
						continue;
					} else {
						if (forward)
							return getPolygonType(wireDataOffset + vertexOffset * 2 + 1) / 3 + 1;
						else
							return getPolygonType(wireDataOffset + vertexOffset * 2) / 3 + 1;
					}
				}
				idx -= wcntr;
			}
			// A run of n pairs covers n - 2 entries; pair 0 is corner 0 of each of them, and the 2
			// * (idx - 1) shift makes corners 1 and 2 pairs idx and idx + 1. Runs ending before
			// idx are passed, 2n indices each.
			if ((flags & BIT_4) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					l_nwcntr = buffer.readInt();
					if (l_nwcntr - 2 < idx) {
						wireDataOffset += 2 * l_nwcntr;
						idx -= (l_nwcntr - 2);
						continue;
					}
					if (vertexOffset > 0)
						wireDataOffset += 2 * (idx - 1);
					if (forward)
						return 1 + getPolygonType(wireDataOffset + 2 * vertexOffset + 1) / 3;
					else
						return 1 + getPolygonType(wireDataOffset + 2 * vertexOffset) / 3;
				}
			}
			// Here entry idx uses three consecutive pairs starting at pair idx - 1, so
			// neighbouring entries share two corners.
			if ((flags & BIT_8) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					l_nwcntr = buffer.readInt();
					if (l_nwcntr - 2 < idx) {
						wireDataOffset += 2 * l_nwcntr;
						idx -= (l_nwcntr - 2);
						continue;
					}
					wireDataOffset += (idx - 1) * 2;
					if (forward)
						return getPolygonType(wireDataOffset + vertexOffset * 2 + 1) / 3 + 1;
					else
						return getPolygonType(wireDataOffset + vertexOffset * 2) / 3 + 1;
				}
			}
			// Entries of 4 indices: one normal for the whole triangle, then three vertex offsets;
			// the normal request ignores vertexOffset.
			if ((flags & BIT_32) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					if (j < idx - 1) {
						wireDataOffset += 4;
						continue;
					}
					if (!forward) {
						return getPolygonType(wireDataOffset) / 3 + 1;
					}
					return getPolygonType(wireDataOffset + vertexOffset + 1) / 3 + 1;
				}
				idx -= wcntr;
			}
			// With bit 30 a run is one shared normal followed by n vertex offsets (n + 1 indices);
			// without it, n normal and vertex pairs (2n indices). A normal request on a
			// shared-normal run returns that single normal.
			if ((flags & BIT_64) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					ii = buffer.readInt();
					wcnt = ii & 0x3fffffff;
					md = (ii & (1 << 30)) != 0;
					if (wcnt - 2 >= idx) {
						if (md && !forward) {
							return 1 + getPolygonType(wireDataOffset) / 3;
						}
						if (vertexOffset > 0) {
							if (md)
								wireDataOffset += (idx - 2);
							else
								wireDataOffset += 2 * (idx - 1);
						}
						if (md)
							return 1 + getPolygonType(wireDataOffset + vertexOffset + (forward ? 1 : 0)) / 3;
						else
							return 1 + getPolygonType(wireDataOffset + vertexOffset * 2 + (forward ? 1 : 0)) / 3;
					}
					if (md)
						wireDataOffset += wcnt + 1;
					else
						wireDataOffset += 2 * wcnt;
					idx -= (wcnt - 2);
				}
			}
			// Same run lengths as section 64, but entries slide along the run: entry idx uses the
			// vertices, or pairs, idx - 1 to idx + 1, after the shared normal when bit 30 is set.
			if ((flags & BIT_128) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					ii = buffer.readInt();
					wcnt = ii & 0x3fffffff;
					md = (ii & (1 << 30)) != 0;
					if (wcnt - 2 >= idx) {
						if (md) {
							if (forward)
								wireDataOffset += ((idx - 1) + vertexOffset + 1);
						} else {
							wireDataOffset += 2 * ((idx - 1) + vertexOffset);
							if (forward)
								wireDataOffset += 1;
						}
						return getPolygonType(wireDataOffset) / 3 + 1;
					}
					if (md)
						wireDataOffset += wcnt + 1;
					else
						wireDataOffset += 2 * wcnt;
					idx -= (wcnt - 2);
				}
			}
			// Each corner takes 2 + fm1 indices, normal first and vertex last, with the header int
			// 2 count (fm1) between them, so an entry spans 3 * (2 + fm1). With fm1 = 1, corner
			// 2's vertex is at offset 3 * 3 - 1 = 8.
			if ((flags & BIT_512) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					if (j < idx - 1) {
						wireDataOffset += (3 * (2 + fm1));
						continue;
					}
					if (forward) {
						return getPolygonType(wireDataOffset + (vertexOffset + 1) * (2 + fm1) - 1) / 3 + 1;
					} else {
						return getPolygonType(wireDataOffset + vertexOffset * (2 + fm1)) / 3 + 1;
					}
				}
				idx -= wcntr;
			}
		} //for each face
		return 0;
	}

	/**
	 * Array twin of findWireVertex with the same layouts: slots 0, 2 and 3 replace the buffer
	 * header reads, and cursor walks the flag sections from slot 9. The buffer path runs under the
	 * lock, and a read error there yields 0.
	 */
	private int findWireVertexIndex(int vertexBegin, int vertexOffset, boolean forward) {
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			try {
				synchronized (getLockObject()) {
					return findWireVertex(vertexBegin, vertexOffset, forward, buffer);
				}
			} catch (IOException e) {
				Messages.error("Failed to get wire vertex ids", e);
				return 0;
			}
		}
		int vStartIndex = 0, faceArray2Length, l_nwcntr, wcnt, ii, wcntr;
		int[] faceArray;
		boolean md;
		for (int i = 0; i < faceCount; i++) {
			faceArray2Length = getFaceVertexCount(i + 1);
			if ((vStartIndex + faceArray2Length) < vertexBegin) {
				vStartIndex += faceArray2Length;
				continue;
			}
			faceArray = getPolygonIndices(i);
			if (faceArray != null) {
				int idx = vertexBegin - vStartIndex;
				int flags = faceArray[0];
				int fdc = faceArray[4];
				int wireDataOffset = faceArray[3];
				// position of the next wire header value in the face array
				int cursor = FACE_DATA_OFFSET;
				if ((flags & BIT_2) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						if (j < idx - 1) {
							wireDataOffset += 6;
							continue;
						} else {
							if (forward)
								return getPolygonType(wireDataOffset + vertexOffset * 2 + 1) / 3 + 1;
							else
								return getPolygonType(wireDataOffset + vertexOffset * 2) / 3 + 1;
						}
					}
					idx -= wcntr;
				}
				if ((flags & BIT_4) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						l_nwcntr = faceArray[cursor++];
						if (l_nwcntr - 2 < idx) {
							wireDataOffset += 2 * l_nwcntr;
							idx -= (l_nwcntr - 2);
							continue;
						}
						if (vertexOffset > 0)
							wireDataOffset += 2 * (idx - 1);
						if (forward)
							return 1 + getPolygonType(wireDataOffset + 2 * vertexOffset + 1) / 3;
						else
							return 1 + getPolygonType(wireDataOffset + 2 * vertexOffset) / 3;
					}
				}
				if ((flags & BIT_8) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						l_nwcntr = faceArray[cursor++];
						if (l_nwcntr - 2 < idx) {
							wireDataOffset += 2 * l_nwcntr;
							idx -= (l_nwcntr - 2);
							continue;
						}
						wireDataOffset += (idx - 1) * 2;
						if (forward)
							return getPolygonType(wireDataOffset + vertexOffset * 2 + 1) / 3 + 1;
						else
							return getPolygonType(wireDataOffset + vertexOffset * 2) / 3 + 1;
					}
				}
				if ((flags & BIT_32) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						if (j < idx - 1) {
							wireDataOffset += 4;
							continue;
						}
						if (!forward) {
							return getPolygonType(wireDataOffset) / 3 + 1;
						}
						return getPolygonType(wireDataOffset + vertexOffset + 1) / 3 + 1;
					}
					idx -= wcntr;
				}
				if ((flags & BIT_64) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						ii = faceArray[cursor++];
						wcnt = ii & 0x3fffffff;
						md = (ii & (1 << 30)) != 0;
						if (wcnt - 2 >= idx) {
							if (md && !forward) {
								return 1 + getPolygonType(wireDataOffset) / 3;
							}
							if (vertexOffset > 0) {
								if (md)
									wireDataOffset += (idx - 2);
								else
									wireDataOffset += 2 * (idx - 1);
							}
							if (md)
								return 1 + getPolygonType(wireDataOffset + vertexOffset + (forward ? 1 : 0)) / 3;
							else
								return 1 + getPolygonType(wireDataOffset + vertexOffset * 2 + (forward ? 1 : 0)) / 3;
						}
						if (md)
							wireDataOffset += wcnt + 1;
						else
							wireDataOffset += 2 * wcnt;
						idx -= (wcnt - 2);
					}
				}
				if ((flags & BIT_128) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						ii = faceArray[cursor++];
						wcnt = ii & 0x3fffffff;
						md = (ii & (1 << 30)) != 0;
						if (wcnt - 2 >= idx) {
							if (md) {
								if (forward)
									wireDataOffset += ((idx - 1) + vertexOffset + 1);
							} else {
								wireDataOffset += 2 * ((idx - 1) + vertexOffset);
								if (forward)
									wireDataOffset += 1;
							}
							return getPolygonType(wireDataOffset) / 3 + 1;
						}
						if (md)
							wireDataOffset += wcnt + 1;
						else
							wireDataOffset += 2 * wcnt;
						idx -= (wcnt - 2);
					}
				}
				if ((flags & BIT_512) != 0) {
					int fmat = faceArray[2];
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						if (j < idx - 1) {
							wireDataOffset += (3 * (2 + fmat));
							continue;
						}
						if (forward) {
							return getPolygonType(wireDataOffset + (vertexOffset + 1) * (2 + fmat) - 1) / 3 + 1;
						} else {
							return getPolygonType(wireDataOffset + vertexOffset * (2 + fmat)) / 3 + 1;
						}
					}
					idx -= wcntr;
				}
			}
		} //for each face
		return 0;
	}

	@Override
	public synchronized int getCurveKind(int entityIndex) {
		return 8;
	}

	@Override
	public final int getIndexBetween(int faceIndex, int wireIndex) {
		// Forward lookup: 1-based vertex id of corner wireIndex of entry faceIndex.
		return findWireVertexIndex(faceIndex, wireIndex, true);
	}

	public final int getWireVertexIndexAlt(int faceIndex, int wireIndex) {
		// Backward lookup: 1-based normal id of the same corner, read later through getVertex.
		return findWireVertexIndex(faceIndex, wireIndex, false);
	}

	int getFaceVertexOffset(int faceIndex) {
		// First global entry id of a 1-based face: 1 plus the totals of the faces before it, so
		// totals 4, 2 and 5 give face 3 the offset 1 + 4 + 2 = 7.
		int off = 1;
		if (faceWireCounts != null) {
			for (int i = 0; i < faceIndex - 1; i++) {
				off += faceWireCounts[i];
			}
		} else {
			int[] faceArray;
			for (int i = 0; i < faceIndex - 1; i++) {
				faceArray = getPolygonIndices(i);
				if (faceArray != null) {
					off += faceArray[FACE_HEADER_SIZE];
				}
			}
		}
		return off;
	}

	/**
	 * Return the total number of vertices of this specified face.
	 * @param faceIndex the 1 based index of the face within the collection of faces.
	 * @return number of points in the input face
	 */
	public final int getFaceVertexCount(final int faceIndex) {
		// faceIndex is 1-based; cached totals in buffer mode, slot 8 in array mode, and 0 for a
		// face without data.
		if (faceWireCounts != null) {
			return faceWireCounts[faceIndex - 1];
		}
		int[] faceArray = getPolygonIndices(faceIndex - 1);
		return
			(faceArray == null)
				? 0
				: faceArray[FACE_HEADER_SIZE];
	}

	/**
	 * Returns an iterator ranging over the vertices of the face
	 * @param faceIndex
	 * @return an enumerator for vertex of the polygon
	 */
	@Override
	public final IntIterator getLoopIterator(final int faceIndex) {
		// Without face data this is a one-step succession from faceIndex; otherwise it yields the
		// consecutive global ids of the face's entries, 7 to 11 for a face of 5 entries at offset
		// 7, and nothing for an empty face.
		if (!isPickable()) {
			return Util.succession(faceIndex, 1);
		}
		final int count = getFaceVertexCount(faceIndex);
		final int start = (count > 0) ? getFaceVertexOffset(faceIndex) : 0;
		return new IntIterator() {
			private int position = 0;

			@Override
			public boolean hasNext() {
				return position < count;
			}

			@Override
			public int next() throws NoSuchElementException {
				if (!hasNext())
					throw new NoSuchElementException(
							"Out of enumerator scope");
				return start + position++;
			}
		};
	}

	/**
	 * Returns an empty enumeration.
	 */
	@Override
	public final Enumeration getEnumerationAt(final PAN_CtlPoint direction) {
		return new Enumeration() {
			@Override
			public boolean hasMoreElements() {
				return false;
			}

			@Override
			public Object nextElement() {
				return null;
			}
		};
	}

	/**
	 * Returns the normal at the specified index.
	 * @param idx the index of the normal to return.
	 * @param pt the coordinates vector to use if it is available (can be null).
	 */
	@Override
	public final PAN_CtlPoint getVertex(int idx, PAN_CtlPoint pt) {
		// Reads normals, not positions: three doubles per 1-based index from the normal region or
		// normalData. Unlike getPoint it does not reset pt, so a failed read leaves pt's earlier
		// value in place.
		try {
			if (pt == null) {
				pt = new PAN_CtlPoint();
			}
			int i = (idx - 1) * 3;
			DataBuffer buffer = getMeshData();
			if (buffer != null) {
				synchronized (getLockObject()) {
					buffer.seek(normalDataOffset + i * 8);
					pt.setPoint(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
				}
			} else {
				pt.setPoint(normalData[i++], normalData[i++], normalData[i]);
			}
		} catch (Exception e) {
			Messages.error("Failed to get normal " + idx, e);
		}

		return pt;
	}

	/**
	 * Returns the texture coordinate index count of the face.
	 */
	public final int getFaceTextureCount(final int i) {
		// Header int 2 (byte 8) or slot 2 of a 0-based face; the same count sets the per-corner
		// spacing of section 512.
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			int faceOffset = faceDataOffsets[i];
			if (faceOffset >= 0) {
				synchronized (getLockObject()) {
					try {
						buffer.seek(faceOffset + 8);
						return buffer.readInt();
					} catch (IOException e) {
						Messages.error("Failed to get face texture coord indexes size", e);
						return 0;
					}
				}
			}
		} else {
			return faceData[i][2];
		}
		return 0;
	}

	/**
	 * Returns the flags of the face.
	 */
	public final int getFaceFlags(final int i) {
		// The array copy was masked to its low 16 bits when read, while the buffer word is
		// returned as stored.
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			int faceOffset = faceDataOffsets[i];
			if (faceOffset >= 0) {
				synchronized (getLockObject()) {
					try {
						buffer.seek(faceOffset);
						return buffer.readInt();
					} catch (IOException e) {
						Messages.error("Failed to get face flags", e);
						return 0;
					}
				}
			}
		} else {
			return faceData[i][0];
		}
		return (0);
	}

	/**
	 * Returns the color of the face.
	 */
	@Override
	public final int getPolygonSize(final int i) {
		// Header int 1 (byte 4), converted by winToJARGB on each buffer read; the array already
		// holds the converted value.
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			int faceOffset = faceDataOffsets[i];
			if (faceOffset >= 0) {
				try {
					synchronized (getLockObject()) {
						buffer.seek(faceOffset + 4);
						return Util.winToJARGB(buffer.readInt());
					}
				} catch (IOException e) {
					Messages.error("Failed to get face color", e);
					return 0;
				}
			}
		} else {
			return faceData[i][1];
		}
		return 0;
	}

	/**
	 * Returns the triangulated size of the face.
	 */
	public final int getTriangulatedCount(final int i) {
		// Header int 4 (byte 16): the number of ints between a face's header and its wire lengths,
		// which getDataOffset skips.
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			int faceOffset = faceDataOffsets[i];
			if (faceOffset >= 0) {
				synchronized (getLockObject()) {
					try {
						buffer.seek(faceOffset + 16);
						return buffer.readInt();
					} catch (IOException e) {
						Messages.error("Failed to get face triangulated size", e);
						return 0;
					}
				}
			}
		} else {
			return faceData[i][4];
		}
		return 0;
	}

	/**
	 * Returns the index where the triangulated data of the face starts.
	 */
	public final int getTriangleStart(final int i) {
		// Header int 3 (byte 12): where the face's indices begin in the triangulated list, the
		// base the decoders add their offsets to.
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			int faceOffset = faceDataOffsets[i];
			if (faceOffset >= 0) {
				synchronized (getLockObject()) {
					try {
						buffer.seek(faceOffset + 12);
						return buffer.readInt();
					} catch (IOException e) {
						Messages.error("Failed to get face start triangulated", e);
						return 0;
					}
				}
			}
		} else {
			return faceData[i][3];
		}
		return 0;
	}

	public final int getFaceStride(int faceIndex) {
		// Buffer face blocks have 7 header ints, array faces 9 header slots.
		if (getMeshData() != null) {
			return 7;
		}
		return 9;
	}

	/**
	 * Returns the raw data of the specified face.
	 */
	@Override
	public final int[] getPolygonIndices(int i) {
		// In buffer mode a fresh copy of the whole block is read, raw 7-int header included; in
		// array mode the stored 9-slot array itself is returned, so writes by the caller change
		// the mesh. An empty buffer face or an array index out of range gives null.
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			synchronized (getLockObject()) {
				int[] v = null;
				try {
					int faceOffset = faceDataOffsets[i];
					if (faceOffset >= 0) {
						buffer.seek(faceOffset);
						int size = faceDataSizes[i];
						if (size > 0) {
							v = new int[size / 4];
							for (int j = 0; j < size / 4; j++) {
								v[j] = buffer.readInt();
							}
						}
					}
				} catch (IOException e) {
					Messages.error("Failed to get face data", e);
				}
				return v;
			}
		} else if (faceData != null
			&& i < faceData.length
			&& i >= 0) {
			return faceData[i];
		}
		return null;
	}

	/**
	 * Returns the wire index stored at the specified position.
	 */
	public final int getWireIndex(final int i) {
		// The array is used when present; otherwise the buffer is read at wireDataOffset + 4 * i,
		// and a read error gives -1.
		if (wireIndices != null) {
			return wireIndices[i];
		} else {
			try {
				DataBuffer buffer = getMeshData();
				synchronized (getLockObject()) {
					buffer.seek(wireDataOffset + i * 4);
					return buffer.readInt();
				}
			} catch (IOException e) {
				Messages.error("Failed to get wire index", e);
			}
		}
		return -1;
	}
	
	/**
	 * Returns the triangulated index stored at the specified position.
	 */
	@Override
	public final int getPolygonType(final int i) {
		// The array is used when present; otherwise the buffer is read at triangleDataOffset + 4 *
		// i, and a read error gives -1.
		if (triangleIndices != null) {
			return triangleIndices[i];
		} else {
			try {
				DataBuffer buffer = getMeshData();
				synchronized (getLockObject()) {
					buffer.seek(triangleDataOffset + i * 4);
					int result = buffer.readInt();
					if (result < 0)  {
						buffer.seek(triangleDataOffset + i * 4);
						result  = buffer.readInt();
					}
					return result;
				}
			} catch (IOException e) {
				Messages.error("Failed to get triangulated index", e);
			}
		}
		return -1;
	}

	/**
	 * Reads the vertices and normals of the specified triangle from the data buffer.
	 */
	public final void readPolygon(final int vertexBegin, PAN_CtlPoint[] points, PAN_CtlPoint[] normalPoints, DataBuffer buffer) throws IOException {
		// Buffer decoder that fills three corners of entry vertexBegin, positions into points and
		// normals into normalPoints, either of which may be null. It finds the face and entry as
		// findWireVertex does and uses the same layouts. Position and normal reads seek the same
		// buffer as the header reads, so each branch finishes its header reads first and returns
		// once the corners are filled.
		int wireDataOffset = 0, wcntr, startIndex, endIndex, wcnt;
		PAN_CtlPoint pt = new PAN_CtlPoint();
		PAN_CtlPoint normalPoint = new PAN_CtlPoint();
		for (int i = 0, wireIdx = 0; i < faceCount; i++) {
			int faceArray2Length = getFaceVertexCount(i + 1);
			if ((wireIdx + faceArray2Length) < vertexBegin) {
				wireIdx += faceArray2Length;
				continue;
			}
			int idx = vertexBegin - wireIdx;
			int offs = 0;
			buffer.seek(faceDataOffsets[i]);
			int flags = buffer.readInt();
			int fcol = buffer.readInt();
			int fm1 = buffer.readInt();
			int lbrad = buffer.readInt();
			int sType = buffer.readInt();
			int brad = buffer.readInt();
			int fdc = buffer.readInt();
			wireDataOffset = lbrad;
			if ((flags & BIT_2) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					if (j < idx - 1) {
						wireDataOffset += 6;
						continue;
					}
					// Pair k gives corner k: the even index is its normal, the odd one its vertex.
					for (int k = 0; k < 3; k++) {
						startIndex =
							getPolygonType(wireDataOffset++) / 3;
						if (normalPoints != null) {
							getVertex(1 + startIndex, pt);
							normalPoints[k].setPoint(pt);
						}
						endIndex =
							getPolygonType(wireDataOffset++) / 3;
						if (points != null) {
							getPoint(1 + endIndex, pt);
							points[k].setPoint(pt);
						}
					}
					return;
				}
				idx -= wcntr;
			}
			if ((flags & BIT_4) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					wcnt = buffer.readInt();
					if (wcnt - 2 < idx) {
						wireDataOffset += 2 * wcnt;
						idx -= (wcnt - 2);
						continue;
					}
					startIndex = getPolygonType(wireDataOffset++) / 3;
					if (normalPoints != null) {
						getVertex(1 + startIndex, normalPoint);
						normalPoints[0].setPoint(normalPoint);
					}
					endIndex = getPolygonType(wireDataOffset++) / 3;
					if (points != null) {
						getPoint(1 + endIndex, pt);
						points[0].setPoint(pt);
					}
					// Corners 1 and 2 come from pairs idx and idx + 1; the two reads above already
					// moved past pair 0, so the shift counts from pair 1.
					int offs2 = 2 * (idx - 1);
					for (int k = 1; k < 3; k++) {
						startIndex = getPolygonType(wireDataOffset + offs2++) / 3;
						if (normalPoints != null) {
							getVertex(1 + startIndex, normalPoint);
							normalPoints[k].setPoint(normalPoint);
						}
						endIndex = getPolygonType(wireDataOffset + offs2++) / 3;
						if (points != null) {
							getPoint(1 + endIndex, pt);
							points[k].setPoint(pt);
						}
					}
					return;
				}
			}
			if ((flags & BIT_8) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					wcnt = buffer.readInt();
					if (wcnt - 2 < idx) {
						wireDataOffset += 2 * wcnt;
						idx -= (wcnt - 2);
						continue;
					}
					// Three consecutive pairs starting at pair idx - 1 give the three corners.
					int wd = wireDataOffset + (idx - 1) * 2;
					for (int k = 0; k < 3; k++) {
						startIndex = getPolygonType(wd++) / 3;
						if (normalPoints != null) {
							getVertex(1 + startIndex, normalPoint);
							normalPoints[k].setPoint(normalPoint);
						}
						endIndex = getPolygonType(wd++) / 3;
						if (points != null) {
							getPoint(1 + endIndex, pt);
							points[k].setPoint(pt);
						}
					}
					return;
				}
			}
			if ((flags & BIT_32) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					if (j < idx - 1) {
						wireDataOffset += 4;
						continue;
					}
					// One normal is read and copied to all three corners.
					startIndex = getPolygonType(wireDataOffset++) / 3;
					if (normalPoints != null) {
						getVertex(1 + startIndex, normalPoint);
					}
					for (int k = 0; k < 3; k++) {
						if (normalPoints != null) {
							normalPoints[k].setPoint(normalPoint);
						}
						endIndex = getPolygonType(wireDataOffset++) / 3;
						if (points != null) {
							getPoint(1 + endIndex, pt);
							points[k].setPoint(pt);
						}
					}
					return;
				}
				idx -= wcntr;
			}
			if ((flags & BIT_64) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					wcnt = buffer.readInt();
					int wcntr2 = wcnt & 0x3fffffff;
					boolean md = (wcnt & (1 << 30)) != 0;
					if (wcntr2 - 2 >= idx) {
						// Corner 0 is the run's first pair, or with bit 30 the shared normal and
						// the first vertex; corners 1 and 2 follow from entry idx, and with bit 30
						// the shared normal in normalPoint serves them too.
						startIndex = getPolygonType(wireDataOffset++) / 3;
						if (normalPoints != null) {
							getVertex(1 + startIndex, normalPoint);
							normalPoints[0].setPoint(normalPoint);
						}
						endIndex = getPolygonType(wireDataOffset++) / 3;
						if (points != null) {
							getPoint(1 + endIndex, pt);
							points[0].setPoint(pt);
						}
						int wd;
						if (md)
							wd =
								wireDataOffset + (idx - 1);
						else
							wd =
								wireDataOffset + 2 * (idx - 1);
						for (int k = 1; k < 3; k++) {
							if (!md) {
								endIndex = getPolygonType(wd++) / 3;
								getVertex(1 + endIndex, normalPoint);
							}
							if (normalPoints != null) {
								normalPoints[k].setPoint(normalPoint);
							}
							endIndex = getPolygonType(wd++) / 3;
							if (points != null) {
								getPoint(1 + endIndex, pt);
								points[k].setPoint(pt);
							}
						}
						return;
					}
					if (md)
						wireDataOffset += wcntr2 + 1;
					else
						wireDataOffset += 2 * wcntr2;
					idx -= (wcntr2 - 2);
				}
			}
			if ((flags & BIT_128) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					wcnt = buffer.readInt();
					int wcntr2 = wcnt & 0x3fffffff;
					boolean md = (wcnt & (1 << 30)) != 0;
					if (wcntr2 - 2 >= idx) {
						if (md) {
							// one normal shared by the whole wire
							startIndex = getPolygonType(wireDataOffset++) / 3;
							getVertex(1 + startIndex, normalPoint);
							// Three consecutive vertices starting at vertex idx - 1 after the
							// shared normal.
							int wd = wireDataOffset + (idx - 1);
							for (int k = 0; k < 3; k++) {
								if (normalPoints != null) {
									normalPoints[k].setPoint(normalPoint);
								}
								endIndex = getPolygonType(wd++) / 3;
								if (points != null) {
									getPoint(1 + endIndex, pt);
									points[k].setPoint(pt);
								}
							}
						} else {
							// Three consecutive pairs starting at pair idx - 1.
							int wd = wireDataOffset + (2 * (idx -
								1));
							for (int k = 0; k < 3; k++) {
								startIndex =
									getPolygonType(wd++) / 3;
								if (normalPoints != null) {
									getVertex(1 + startIndex, normalPoint);
									normalPoints[k].setPoint(normalPoint);
								}
								endIndex =
									getPolygonType(wd++) / 3;
								if (points != null) {
									getPoint(1 + endIndex, pt);
									points[k].setPoint(pt);
								}
							}
						}
						return;
					}
					if (md)
						wireDataOffset += wcntr2 + 1;
					else
						wireDataOffset += 2 * wcntr2;
					idx -= (wcntr2 - 2);
				}
			}
			if ((flags & BIT_512) != 0) {
				wcntr = buffer.readInt();
				for (int j = 0; j < wcntr; j++) {
					if (j < idx - 1) {
						wireDataOffset += (3 * (2 + fm1));
						continue;
					}
					// For each corner: the normal, then fm1 indices passed over, then the vertex.
					offs = 0;
					for (int k = 0; k < 3; k++) {
						startIndex =
							getPolygonType(wireDataOffset
								+ offs++) / 3;
						if (normalPoints != null) {
							getVertex(1 + startIndex, pt);
							normalPoints[k].setPoint(pt);
						}
						offs += fm1;
						endIndex =
							getPolygonType(wireDataOffset
								+ offs++) / 3;
						if (points != null) {
							getPoint(1 + endIndex, pt);
							points[k].setPoint(pt);
						}
					}
					return;
				}
				idx -= wcntr;
			}
			// Only the first face that can hold the entry is decoded; if no section matches, the
			// arrays keep their values.
			break;
		} //for each face
	}

	@Override
	public final synchronized void transformPoints(int faceIndex, PAN_CtlPoint[] points, PAN_CtlPoint[] normalPoints) {
		// Empty slots of both arrays are filled first, so each passed array needs at least three
		// slots. The buffer path hands over to readPolygon under the lock, and a read error is
		// logged, leaving the corners as they were.
		for (int i = 0; i < 3; i++) {
			if (points != null && points[i] == null) {
				points[i] = new PAN_CtlPoint();
			}
			if (normalPoints != null && normalPoints[i] == null) {
				normalPoints[i] = new PAN_CtlPoint();
			}
		}
		DataBuffer buffer = getMeshData();
		if (buffer != null) {
			try {
				synchronized (getLockObject()) {
					readPolygon(faceIndex, points, normalPoints, buffer);
					return;
				}
			} catch (IOException e) {
				Messages.error("Failed to get polygon", e);
			}
		} else {
			// Array twin of readPolygon: faces without arrays are passed without adding to
			// wireIdx, and slots 0 and 3 with a cursor from slot 9 replace the buffer header
			// reads.
			int wireDataOffset = 0, wcntr, startIndex, endIndex, wcnt;
			PAN_CtlPoint pt = new PAN_CtlPoint();
			PAN_CtlPoint normalPoint = new PAN_CtlPoint();
			int[] faceArray;
			for (int i = 0, wireIdx = 0; i < faceCount; i++) {
				int idx;
				faceArray = getPolygonIndices(i);
				if (faceArray != null) {
					int faceArray2Length = faceArray[FACE_HEADER_SIZE];
					if ((wireIdx + faceArray2Length) < faceIndex) {
						wireIdx += faceArray2Length;
						continue;
					} else {
						idx = faceIndex - wireIdx;
					}
				} else {
					continue;
				}
				int offs = 0;
				int flags = faceArray[0];
				int fdc = faceArray[4];
				wireDataOffset = faceArray[3];
				// position of the next wire header value in the face array
				int cursor = FACE_DATA_OFFSET;
				if ((flags & BIT_2) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						if (j < idx - 1) {
							wireDataOffset += 6;
							continue;
						}
						for (int k = 0; k < 3; k++) {
							startIndex =
								getPolygonType(wireDataOffset++) / 3;
							if (normalPoints != null) {
								getVertex(1 + startIndex, pt);
								normalPoints[k].setPoint(pt);
							}
							endIndex =
								getPolygonType(wireDataOffset++) / 3;
							if (points != null) {
								getPoint(1 + endIndex, pt);
								points[k].setPoint(pt);
							}
						}
						return;
					}
					idx -= wcntr;
				}
				if ((flags & BIT_4) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						wcnt = faceArray[cursor++];
						if (wcnt - 2 < idx) {
							wireDataOffset += 2 * wcnt;
							idx -= (wcnt - 2);
							continue;
						}
						startIndex = getPolygonType(wireDataOffset++) / 3;
						if (normalPoints != null) {
							getVertex(1 + startIndex, normalPoint);
							normalPoints[0].setPoint(normalPoint);
						}
						endIndex = getPolygonType(wireDataOffset++) / 3;
						if (points != null) {
							getPoint(1 + endIndex, pt);
							points[0].setPoint(pt);
						}
						int offs2 = 2 * (idx - 1);
						for (int k = 1; k < 3; k++) {
							startIndex = getPolygonType(wireDataOffset + offs2++) / 3;
							if (normalPoints != null) {
								getVertex(1 + startIndex, normalPoint);
								normalPoints[k].setPoint(normalPoint);
							}
							endIndex = getPolygonType(wireDataOffset + offs2++) / 3;
							if (points != null) {
								getPoint(1 + endIndex, pt);
								points[k].setPoint(pt);
							}
						}
						return;
					}
				}
				if ((flags & BIT_8) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						wcnt = faceArray[cursor++];
						if (wcnt - 2 < idx) {
							wireDataOffset += 2 * wcnt;
							idx -= (wcnt - 2);
							continue;
						}
						int wd = wireDataOffset + (idx - 1) * 2;
						for (int k = 0; k < 3; k++) {
							startIndex = getPolygonType(wd++) / 3;
							if (normalPoints != null) {
								getVertex(1 + startIndex, normalPoint);
								normalPoints[k].setPoint(normalPoint);
							}
							endIndex = getPolygonType(wd++) / 3;
							if (points != null) {
								getPoint(1 + endIndex, pt);
								points[k].setPoint(pt);
							}
						}
						return;
					}
				}
				if ((flags & BIT_32) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						if (j < idx - 1) {
							wireDataOffset += 4;
							continue;
						}
						startIndex = getPolygonType(wireDataOffset++) / 3;
						if (normalPoints != null) {
							getVertex(1 + startIndex, normalPoint);
						}
						for (int k = 0; k < 3; k++) {
							if (normalPoints != null) {
								normalPoints[k].setPoint(normalPoint);
							}
							endIndex = getPolygonType(wireDataOffset++) / 3;
							if (points != null) {
								getPoint(1 + endIndex, pt);
								points[k].setPoint(pt);
							}
						}
						return;
					}
					idx -= wcntr;
				}
				if ((flags & BIT_64) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						wcnt = faceArray[cursor++];
						int wcntr2 = wcnt & 0x3fffffff;
						boolean md = (wcnt & (1 << 30)) != 0;
						if (wcntr2 - 2 >= idx) {
							startIndex = getPolygonType(wireDataOffset++) / 3;
							if (normalPoints != null) {
								getVertex(1 + startIndex, normalPoint);
								normalPoints[0].setPoint(normalPoint);
							}
							endIndex = getPolygonType(wireDataOffset++) / 3;
							if (points != null) {
								getPoint(1 + endIndex, pt);
								points[0].setPoint(pt);
							}
							int wd;
							if (md)
								wd =
									wireDataOffset + (idx - 1);
							else
								wd =
									wireDataOffset + 2 * (idx - 1);
							for (int k = 1; k < 3; k++) {
								if (!md) {
									endIndex = getPolygonType(wd++) / 3;
									getVertex(1 + endIndex, normalPoint);
								}
								if (normalPoints != null) {
									normalPoints[k].setPoint(normalPoint);
								}
								endIndex = getPolygonType(wd++) / 3;
								if (points != null) {
									getPoint(1 + endIndex, pt);
									points[k].setPoint(pt);
								}
							}
							return;
						}
						if (md)
							wireDataOffset += wcntr2 + 1;
						else
							wireDataOffset += 2 * wcntr2;
						idx -= (wcntr2 - 2);
					}
				}
				if ((flags & BIT_128) != 0) {
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						wcnt = faceArray[cursor++];
						int wcntr2 = wcnt & 0x3fffffff;
						boolean md = (wcnt & (1 << 30)) != 0;
						if (wcntr2 - 2 >= idx) {
							if (md) {
								// one normal shared by the whole wire
								startIndex = getPolygonType(wireDataOffset++) / 3;
								getVertex(1 + startIndex, normalPoint);
								int wd = wireDataOffset + (idx - 1);
								for (int k = 0; k < 3; k++) {
									if (normalPoints != null) {
										normalPoints[k].setPoint(normalPoint);
									}
									endIndex = getPolygonType(wd++) / 3;
									if (points != null) {
										getPoint(1 + endIndex, pt);
										points[k].setPoint(pt);
									}
								}
							} else {
								int wd = wireDataOffset + (2 * (idx -
									1));
								for (int k = 0; k < 3; k++) {
									startIndex = getPolygonType(wd++) / 3;
									if (normalPoints != null) {
										getVertex(1 + startIndex, normalPoint);
										normalPoints[k].setPoint(normalPoint);
									}
									endIndex = getPolygonType(wd++) / 3;
									if (points != null) {
										getPoint(1 + endIndex, pt);
										points[k].setPoint(pt);
									}
								}
							}
							return;
						}
						if (md)
							wireDataOffset += wcntr2 + 1;
						else
							wireDataOffset += 2 * wcntr2;
						idx -= (wcntr2 - 2);
					}
				}
				if ((flags & BIT_512) != 0) {
					int fmat = faceArray[2];
					wcntr = faceArray[cursor++];
					for (int j = 0; j < wcntr; j++) {
						if (j < idx - 1) {
							wireDataOffset += (3 * (2 + fmat));
							continue;
						}
						offs = 0;
						for (int k = 0; k < 3; k++) {
							startIndex = getPolygonType(wireDataOffset + offs++) / 3;
							if (normalPoints != null) {
								getVertex(1 + startIndex, pt);
								normalPoints[k].setPoint(pt);
							}
							offs += fmat;
							endIndex = getPolygonType(wireDataOffset + offs++) / 3;
							if (points != null) {
								getPoint(1 + endIndex, pt);
								points[k].setPoint(pt);
							}
						}
						return;
					}
					idx -= wcntr;
				}
				// Only the first face reached is decoded, as in readPolygon.
				return;
			} //for each face
		}
	}

	public final PAN_CtlPoint getVertexAt(int faceIndex, int wireIndex, PAN_CtlPoint pt) {
		// Position of corner wireIndex of entry faceIndex, with the id resolved forward.
		return getPoint(getIndexBetween(faceIndex, wireIndex), pt);
	}

	public final PAN_CtlPoint getNormalAt(int faceIndex, int wireIndex, PAN_CtlPoint pt) {
		// Normal of the same corner, with the id resolved backward.
		return getVertex(getWireVertexIndexAlt(faceIndex, wireIndex), pt);
	}

	/**
	 * Returns the number of entities of the specified base type.
	 * @param baseType the base type to evaluate.
	 * @return int the number of entities of the specified type.
	 */
	@Override
	public final int getFaceCount(int baseType) {
		return 0;
	}

	public final Integer getFaceTexture(int value) {
		return null;
	}

	@Override
	public GeomCounts getCounts() {
		return null;
	}

	SectionPerformer getSectioner() {
		// Created once, but initSectioning runs with the spatial index on every call, and the
		// spatial index itself is built on first use.
		if (sectioner == null) {
			sectioner = new SectionPerformer(this);
		}
		sectioner.initSectioning(getSpatialIndex());
		return sectioner;
	}

	boolean initRayTracing() {
		// Builds the ray tracer if missing and reports whether the spatial grid could be attached.
		if (getRayTracer() == null)
			rayTracer = new VoxelRayCaster(this);
		return rayTracer.attachGrid(getSpatialIndex());
	}

	SpatialGrid getSpatialIndex() {
		if (spatialIndex == null) {
			spatialIndex = new SpatialGrid(this);
		}
		return spatialIndex;
	}

	VoxelRayCaster getRayTracer() {
		// Never returns null; each call attaches the spatial grid again.
		if (rayTracer == null) {
			rayTracer = new VoxelRayCaster(this);
		}
		rayTracer.attachGrid(getSpatialIndex());
		return rayTracer;
	}

	@Override
	public boolean intersects(
		PAN_CtlPoint rayPt,
		PAN_CtlPoint rayDir,
		double rayDirFactor,
		final List intersections,
		final GeometryContext ctx) {
		// getRayTracer always supplies a tracer, so the init branch runs only when it gives none.
		// Workspace and ray parameters are cached on the context as user and aux data and reused
		// by later calls with that context.
		VoxelRayCaster rt = getRayTracer();
		if (rt == null && !initRayTracing()) {
			Messages.error("Failed to initialize mesh ray tracing: Mesh " + getTypeCode());
			return false;
		}
		RayWorkspace env = (RayWorkspace) ctx.getUserData();
		if (env == null) {
			env = new RayWorkspace();
			ctx.setUserData(env);
		}
		RayParams params = (RayParams) ctx.getAuxData();
		if (params == null) {
			params = new RayParams();
			ctx.setAuxData(params);
		}
		params.set(rayPt, rayDir, rayDirFactor, ctx == null ? false : ctx.isReversed());
		// Hits are appended after subCount; with face data each new hit stays only if the topology
		// accepts it, rejected ones being removed in place so earlier entries are never touched.
		// The result is true even when every new hit is removed.
		int subCount = intersections.size();
		if (!rt.intersectRay(params, new ArrayList(), intersections, env)) {
			return false;
		}
		if (isPickable()) {
			GeomCurve style = getStyle();
			while (subCount < intersections.size()) {
				if (((MeshTopology2) style).traceHit((RayHit) intersections.get(subCount))) {
					subCount++;
				} else {
					intersections.remove(subCount);
				}
			}
		}
		return true;
	}

	@Override
	public final GeomSolid getSolidForPlane(PAN_CtlPlane plane, CtlPointArray storage) {
		// The section, if any, gets this mesh's full bounding box, and when it has face data its
		// topology is marked modified.
		if (!getSectioner().isReady()) {
			Messages.debugMsg("Failed to Initialize mesh sectionning");
			return null;
		}
		GeomSolid dependent = getSectioner().computeSection(plane, storage);
		if (dependent != null) {
			((AbstractMesh) dependent).setBoundingBox(getRange(null));
			if (dependent.isPickable()) {
				((AbstractMesh) dependent).getTopology().markModified();
			}
		}
		return dependent;
	}

	public boolean isVisibleBase() {
		return true;
	}

	@Override
	public boolean isFlagSet(byte flagId)  {
		return true;
	}

	@Override
	public void setFlag(byte flagValue) {
	}

	@Override
	public final int getPointCount() {
		return getCountA();
	}

	public final int getFacetTotal() {
		return getCountA();
	}

	@Override
	public final int readFrom(GeometryData input) {
		return getCountA();
	}

	public int getCountFor(int index, boolean defaultCount) {
		// Every count query here gives the total from getCountA, whatever the index or flag.
		return getCountFromStream(index, null, defaultCount);
	}

	public synchronized int getCountFromStream(int index, GeometryData input, boolean defaultCount) {
		return getCountA();
	}

	public boolean isCompatible(int counts, int normalCount, int textureCount) {
		return true;
	}

	protected void onReset() {
	}

	public final int getOne(int indexBase) {
		return 1;
	}

	public final int getOneDefault() {
		return 1;
	}

	@Override
	public int getOrderCount(int type) {
		// Type 9 gives the vertex count, 7 the entry total, 10 the normal count, 8 the data
		// length, and any other type -1.
		return type == 9 ? getLevel() : type == 7 ? getCountA() : type == 10 ? getIndexCount() : type == 8 ? getDataLength() : -1;
	}

	@Override
	public int getIndexOf(Object entity, int type) {
		return 0;
	}

	/**
	 * Returns position of facet barycenter
	 * @param vertexIndex index of the facet
	 * @param pt unused
	 * @return PAN_CtlPoint the center of the triangle
	 */
	@Override
	public synchronized PAN_CtlPoint getCurvePointH(int vertexIndex, PAN_CtlPoint pt) {
		// Averages the three corner positions of entry vertexIndex; each comes from a fresh point,
		// so pt is not written. Corners with x = 0, 3 and 6 give x = 3.
		PAN_CtlPoint p1, p2, p3;
		p1 = getVertexAt(vertexIndex, 0, null);
		p2 = getVertexAt(vertexIndex, 1, null);
		p3 = getVertexAt(vertexIndex, 2, null);
		if (p1 != null && p2 != null && p3 != null) {
			p1.x += p2.x + p3.x;
			p1.y += p2.y + p3.y;
			p1.z += p2.z + p3.z;
			p1.x /= 3;
			p1.y /= 3;
			p1.z /= 3;
			return p1;
		} 
		return new PAN_CtlPoint();
	}

	@Override
	public synchronized PAN_CtlPoint getCurvePointI(int vertexIndex, PAN_CtlPoint pt) {
		// Normal of corner 1 of the entry.
		return getNormalAt(vertexIndex, 1, pt);
	}

	@Override
	public synchronized int getCurveOrder(int vertexIndex) {
		// Returns the 1-based face holding 0-based entry vertexIndex: with totals 4 and 2, index 4
		// fails 4 >= 5 at face 1 and passes 6 >= 5 at face 2; an index past all faces gives 0.
		int count = 0;
		for (int i = 0; i < faceCount; i++) {
			int faceArray2Length = getFaceVertexCount(i + 1);
			if ((count + faceArray2Length) >= vertexIndex + 1) {
				return (i + 1);
			}
			count += faceArray2Length;
		}
		return 0;
	}

	int getCountWithFlag(int baseType, boolean vertex) {
		return getLevel();
	}

	final int getUnit(int entityIndex) {
		return 1;
	}

	int getEntityTotal() {
		return getLevel();
	}

	void setEntityTotal(int size) {
	}

	final void onFaceChanged(int i) {
	}

	/**
	 * Allocate space for normals.
	 */
	final void ensureNormals(int capacity) {
		// capacity counts normals, three doubles each; existing values are copied to the front of
		// the new array, which then replaces the old one.
		double[] freshVector = new double[3 * capacity];
		if (getNormalData() != null && getNormalData().length > 0) {
			System.arraycopy(getNormalData(), 0, freshVector, 0, getNormalData().length);
		}
		setNormalData(freshVector);
	}

	void onNormalChanged(int i) {
	}

	void onVertexChanged(int i) {
	}

	final int getNormalCapacity() {
		return normalCapacity;
	}

	final void setNormalCapacity(final int capacity) {
		normalCapacity = capacity;
	}

	final int getNormalLength() {
		double[] values = getNormalData();
		return (values == null) ? 0 : (values.length / 3);
	}

	final void reserveNormals(int capacity) {
		// Accepts 0 up to the normal capacity and replaces the normals with a zeroed array,
		// dropping earlier values; normalCount is not changed.
		if (capacity < 0 || capacity > getNormalCapacity()) {
			throw new ArrayIndexOutOfBoundsException(capacity);
		}
		setNormalData(new double[3 * capacity]);
	}

	final int getNormalCount() {
		return normalCount;
	}

	final void setNormalCount(int count) {
		// The count may not exceed the normals the array can hold (its length / 3).
		if (count < 0 || count > getNormalLength()) {
			throw new ArrayIndexOutOfBoundsException(count);
		}
		normalCount = count;
	}

	final int getDataLength() {
		// With face data this is the total wire count; otherwise three edges per entry.
		return isPickable() ? getWireTotal() : 3 * getCountA();
	}

	final int addNormal(PAN_CtlPoint nv) {
		// Writes at the current count and returns the new count: with 4 normals stored the values
		// go to doubles 12 to 14 and 5 is returned. A full or missing array fails with
		// ArrayIndexOutOfBoundsException.
		int position = getNormalCount();
		if (nv == null) {
			throw new IllegalArgumentException("Invalid normal");
		}
		double[] normalBuffer = getNormalData();
		if (normalBuffer == null) {
			throw new ArrayIndexOutOfBoundsException(position + 1);
		}
		int offset = 3 * position;
		for (int i = 0; i < 3; i++) {
			normalBuffer[offset + i] = nv.coord(i);
		}
		final int sequel = position + 1;
		setNormalCount(sequel);
		return sequel;
	}

	final double[] getNormalData() {
		return normalData;
	}

	private final void setNormalData(double[] normalBuffer) {
		normalData = normalBuffer;
	}

	/**
	 * Sets the range to enclose the vertices of the specified triangle.
	 * @param faceIndex the absolute face index
	 * @param range the input range to update
	 * @return true if the update was successful
	 */
	final boolean updateFaceRange(final int faceIndex, final PAN_CtlRange range) {
		// Fresh corner arrays are made for each call and discarded afterwards.
		return getBoundsOfFace(faceIndex, range, null, null);
	}

	/**
	 * Sets the range to enclose the vertices of the specified triangle.
	 * @param faceIndex the absolute face index
	 * @param range the input range to update
	 * @param paramPts store for the vertices coordinates
	 * @param paramNormals store for the normals coordinates
	 * @return true if the update was successful
	 */
	public boolean getBoundsOfFace(
		int faceIndex,
		PAN_CtlRange range,
		PAN_CtlPoint[] paramPts,
		PAN_CtlPoint[] paramNormals) {
		// Only a null range gives false; the corners come from transformPoints, and the range is
		// collapsed to corner 0 and grown by the other two.
		if (range == null) {
			return false;
		}
		if (paramPts == null) {
			paramPts = new PAN_CtlPoint[3];
		}
		if (paramNormals == null) {
			paramNormals = new PAN_CtlPoint[3];
		}
		transformPoints(faceIndex, paramPts, paramNormals);
		range.setRange(paramPts[0], paramPts[0]);
		range.add(paramPts[1]);
		range.add(paramPts[2]);
		return true;
	}

	/**
	 * Returns the area of the specified triangle.
	 */
	public final double getFaceArea(final int faceIndex) {
		// Edge vectors are taken relative to corner 0, and half the length of their cross product
		// is the triangle's area; corners (0,0,0), (2,0,0) and (0,2,0) give edges of length 2 at
		// right angles and area 2.
		PAN_CtlPoint base = getPoint(getIndexBetween(faceIndex, 0), tmpPoints[0]);
		PAN_CtlPoint edge1 = getPoint(getIndexBetween(faceIndex, 1), tmpPoints[1]).offset(base);
		PAN_CtlPoint edge2 = getPoint(getIndexBetween(faceIndex, 2), tmpPoints[2]).offset(base);
		return edge1.cross(edge2).norm() / 2.0;
	}

	protected MeshReader createReader(ConvertedInputStream input)
		throws
		MeshIOException {
		return null;
	}

	protected void configureReader(ConvertedInputStream reader)
		throws
		MeshIOException {
	
	}

	/**
	 * Clears the vertex, normal and face data.
	 */
	protected void clearData() {
		// Buffer offsets, the buffer itself, wireIndices, cached per-face totals, bounds and
		// hasFaceData keep their values.
		vertexCount = 0;
		vertexCapacity = 0;
		vertexCoords = null;
		normalCount = 0;
		normalCapacity = 0;
		normalData = null;
		faceCount = 0;
		triangleIndices = null;
		faceData = null;
		triangulatedCount = 0;
		wireVertexCount = 0;
		triangleCount = 0;
	}

	@Override
	public TriangleSource getSurfaceForMap(Map paramPlanes) {
		return null;
	}

	public int getWireVertexTotal() {
		return triangulatedCount;
	}

	@Override
	public long getId() {
		return loadTime;
	}

	protected void markLoadTime() {
		synchronized (MeshGeometry.class) {
			// Ids never repeat within a run: two loads in the same millisecond T get T and T + 1.
			// The class lock guards the shared lastLoadTime.
			this.loadTime = lastLoadTime = Math.max(System.currentTimeMillis(), lastLoadTime + 1);
		}
	}

	@Override
	public final boolean isPickable() {
		// Face data is on, which also means a MeshTopology2 serves as style.
		return hasFaceData;
	}

	final void setDirty(boolean paramDirty) {
	}

	/**
	* Returns true if this object is selectable
	*/
	@Override
	public boolean isSelectable() {
		// True only while the vertex capacity is 0.
		return getWireCapacity() == NONE2;
	}

	final void checkVertexIndex(final int index) throws ArrayIndexOutOfBoundsException {
		// The upper bound is inclusive, so with 10 vertices an index of 10 passes; a passing check
		// also gives the mesh a new id.
		if (index < 0 || index > getVertexCapacity()) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		markLoadTime();
	}

	@Override
	public final PAN_CtlRange getRange(PAN_CtlRange out) {
		// Returns a copy of the bounds, or fills the given range with them.
		if (this.bounds == null) {
			return null;
		}
		if (out == null) {
			out = new PAN_CtlRange(bounds);
		} else {
			out.setRange(bounds);
		}
		return out;
	}

	final void setRange(PAN_CtlRange r) {
		bounds = r;
	}

	@Override
	public void setVisible(boolean paramBoolean) {
	}

	protected MeshReader getWriter() {
		return null;
	}
	
	final int getWireCapacity() {
		return vertexCapacity;
	}

	final void setWireCapacity(final int size) {
		this.vertexCapacity = size;
	}

	/**
	 * Returns the number of vertices.
	 */
	final int getVertexCapacity() {
		return vertexCount;
	}

	final void checkWireIndex(final int index) throws ArrayIndexOutOfBoundsException {
		// Inclusive upper bound, as in checkVertexIndex, but against the vertex capacity.
		if (index < 0 || index > getWireCapacity()) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Counts and bounds are compared first. When both meshes have buffers, every vertex
		// double, the face block sizes and each face color are compared; otherwise the vertex and
		// face arrays are compared. A read error counts as not equal.
		if (obj == this) {
			return true;
		}
		if (obj instanceof MeshGeometry) {
			MeshGeometry geom = (MeshGeometry) obj;
			try {
				if ((vertexCount != geom.vertexCount)
					|| (faceCount != geom.faceCount)) {
					return false;
				}
				if (!bounds.equals(geom.bounds)) {
					return false;
				}
				DataBuffer buffer = getMeshData();
				DataBuffer buffer2 = geom.getMeshData();
				if (buffer != null && buffer2 != null) {
					buffer.seek(dataOffset);
					buffer2.seek(geom.dataOffset);
					for (int i = 0; i < 3 * vertexCount; i++) {
						if (buffer.readDouble() != buffer2.readDouble()) {
							return false;
						}
					}
					if (!Arrays.equals(faceDataSizes, geom.faceDataSizes)) {
						return false;
					}
					for (int i = 0; i < faceCount; i++) {
						int c1 = getPolygonSize(i);
						int c2 = geom.getPolygonSize(i);
						if (c1 != c2) {
							return false;
						}
					}
				} else {
					if (!Arrays.equals(vertexCoords, geom.vertexCoords)) {
						return false;
					}
					for (int i = 0; i < faceCount; i++) {
						if (!Arrays.equals(faceData[i], geom.faceData[i])) {
							return false;
						}
					}
				}
			} catch (Exception e) {
				Messages.error("Failed to compare mesh ", e);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true if a wire of this mesh starts or ends at the specified vertex.
	 * @param faceIdx 0 based vertex index.
	 */
	boolean hasVertexOnFace(final int faceIdx) {
		// Without face data every vertex counts as on a wire; otherwise the 0-based index is
		// turned into a 1-based id and matched against the first and last id of each wire.
		if (!isPickable()) {
			return true;
		}
		int vertexIdx = faceIdx + 1;
		for (int i = 0; i < getVertexCount(); i++) {
			int wcnt = getWireCountOfFace(i);
			for (int j = 0; j < wcnt; j++) {
				int[] wireArray = getWireVertexIds(i, wcnt, j);
				if (wireArray != null && (wireArray[0] == vertexIdx
					|| wireArray[wireArray.length - 1] == vertexIdx)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public synchronized double getCurveLength(int entityIndex) {
		return 0;
	}

	@Override
	public int getCurveFlag(int entityType, int mask) {
		return mask;
	}

	/**
	 * Returns number of cells on each side of the grid
	 */
	public int getSectionCount() {
		// The spatial index is built on first use by each of these grid queries.
		return getSpatialIndex().getGridDimension();
	}

	public int[] getPolygons(int index) {
		return getSpatialIndex().getPolygons(index);
	}
	
	public PAN_CtlRange getFaceRange(int index, PAN_CtlRange storage) {
		return getSpatialIndex().getCellBounds(index, storage);
	}
	
	public double[] getTransformedBounds(PAN_CtlRange range, HMatrix matrix) {
		return getSpatialIndex().computeCellDistances(range, matrix);
	}
	
	public double computeDistance(
		MeshGeometry mesh2,
		HMatrix matrix,
		double a1,
		double threshold,
		Collection results) {
			return getSpatialIndex().findMinDistance(mesh2, matrix, a1, threshold, results);
	}

	public Object getLockObject() {
		// Every buffer seek and read pair locks on this: the source's lock when there is a source,
		// else this mesh.
		StorageCache store = source;
		return store != null ? store.getLock() : this;
	}
	
	StorageCache getSource() {
		return source;
	}
	
	DataBuffer getMeshData() {
		StorageCache store = getSource();
		// Created on the first call only when a source exists and face data is on; once made it
		// stays.
		if (meshData ==  null && store != null && isPickable()) {
			meshData = new DataBuffer(store, "Mesh Data", 1024);
			meshData.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		}
		return meshData;
	}
	
	/**
	 * Returns the buffer offset of the wire lengths of the face, or -1.
	 */
	private int getDataOffset(int faceIndex) throws IOException {
		// Wire lengths follow the 7 header ints and the slot-4 region: a face at byte 1000 with
		// header int 4 equal to 10 gives 1000 + (7 + 10) * 4 = 1068. Array mode and empty faces
		// give -1.
		if (getMeshData() != null) {
			if (faceDataOffsets[faceIndex] >= 0) { 
				synchronized (getLockObject()) {
					int triangulatedSize = getTriangulatedCount(faceIndex);
					return faceDataOffsets[faceIndex] + (WIRE_HEADER_SIZE + triangulatedSize) * 4;
				}
			}
			return -1;
		}
		return -1;
	}
	
	int getDataStart() {
		// Computed once and cached: the end of the last face block, or 0 while no data offset is
		// set; a last block at byte 500 with 120 bytes gives 620.
		if (dataEnd == -1) {
			if (dataOffset == -1) {
				dataEnd =  0;
			} else {
				dataEnd = faceDataOffsets[faceDataOffsets.length - 1] + faceDataSizes[faceDataSizes.length - 1];
			}
		}
		return dataEnd;
	}
	
	void setDataPadding(int padding) {
		dataPadding = padding;
		// Sets the vertex start only when none is set yet, to dataEnd plus the padding, so 620 + 4
		// gives 624, which readGeometry then keeps.
		if (dataOffset == -1)
			dataOffset = dataEnd + padding;
	}
	
	static final EdgeSortKey newEdgeKey(
		final int minIndex,
		final int maxIndex,
		final double distance,
		final double h) {
		return new EdgeSortKey(minIndex, maxIndex, distance, h);
	}

	/**
	 * Immutable sort key for an edge; compareTo casts its argument, so comparing with any other
	 * type throws ClassCastException.
	 */
	public static final class EdgeSortKey implements Comparable {
		final int vertexA;

		final int vertexB;

		final double lengthKey;
		final double angleKey;

		EdgeSortKey(
			int minIndex,
			int neighbourIndex,
			double distanceSquared,
			double quadrantAngle) {
			vertexA = minIndex;
			vertexB = neighbourIndex;
			lengthKey = distanceSquared;
			angleKey = quadrantAngle;
		}

		public final int getVertexA() {
			return vertexA;
		}

		public final int getVertexB() {
			return vertexB;
		}

		public final double getLengthKey() {
			return lengthKey;
		}

		public final double getAngleKey() {
			return angleKey;
		}

		/**
		 * Orders by length key, then angle key, then by the two vertex indices, all ascending.
		 */
		public final int compareEdges(final EdgeSortKey that) {
			// Keys (1.0, 0.5, 3, 7) and (1.0, 0.5, 3, 9) tie on both doubles and on vertexA, so
			// the result is 7 - 9 = -2.
			double v;
			v = getLengthKey() - that.getLengthKey();
			if (v != 0.0) {
				return (v < 0.0) ? -1 : 1;
			}

			v = getAngleKey() - that.getAngleKey();
			if (v != 0.0) {
				return (v < 0.0) ? -1 : 1;
			}

			int i = vertexA - that.vertexA;
			if (i != 0) {
				return i;
			}

			return vertexB - that.vertexB;
		}

		@Override
		public int compareTo(Object obj) {
			return compareEdges((EdgeSortKey) obj);
		}
	}
}
