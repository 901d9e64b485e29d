package com.melsanor.geom3d.mesh;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.io.DataBuffer;
import com.melsanor.io.StorageCache;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * The SpatialGrid class provides a grid-based spatial indexing structure for
 * unordered sets of polygons in 3D space.
 */
class SpatialGrid {
	private static final int MAX_GRID_CELLS = 200;
	private static final int MIN_BUCKET_SIZE = 5;
	private static final int MAX_BUCKET_SIZE = 5;

	// all spatial grids must have a source surface
	private GeomSurface source = null;
	private boolean built = false;

	// spatial grid is resolution x resolution x resolution grid
	private int resolution = 0;
	private int maxRangeCells = 0;
	// each cell is cellSize wide/high/deep
	private double cellWidth = 0;
	private double cellHeight = 0;
	private double cellDepth = 0;
	// scratch objects for publicly exposed operations
	protected final PAN_CtlPoint scratchPointA = new PAN_CtlPoint();
	protected final PAN_CtlPoint scratchPointB = new PAN_CtlPoint();
	protected final PAN_CtlRange cellRange = new PAN_CtlRange();
	protected final PAN_CtlRange otherCellRange = new PAN_CtlRange();
	protected final PAN_CtlRange meshBounds = new PAN_CtlRange();
	
	
	private PAN_CtlRange bounds = new PAN_CtlRange();
	// stores the cells
	private IntList[] cellBuckets = null;
	// polygons that don't fit in the grid, inlined in the grid lookup
	private IntList unboundedBucket = new IntList();
	
    private IntTriple scratchIndex = new IntTriple();
    
	private DataBuffer storage = null;

	SpatialGrid(GeomSurface source) {
		this.source = source;
		if (source != null) {
			source.getRange(bounds);
		}
		try {
			if (source instanceof MeshGeometry) {
				MeshGeometry mesh = (MeshGeometry) source;
				// Managed storage is created only for pickable meshes with a cache; otherwise
				// buckets stay in memory.
				if (mesh.isPickable()) {
					StorageCache cache = ((MeshGeometry) source).getSource();
					if (cache != null) {
						this.storage = new DataBuffer(cache, "Spatial Mesh Data", 1024);
					}
				}
			}
		}
		catch (Exception e) {
			Messages.error("Failed to create managed storage", e);
		}
	}

	/**
	 * Allow GC to clean up geometry. Does NOT release the storage.
	 */
	void release() {
		// Storage is kept, so stored lookups keep working after the source is dropped, but build
		// can no longer run.
		this.source = null;
	}
	
	boolean isBuilt() {
		return this.built;
	}

	synchronized boolean build() {
		if (this.built) {
			return true;
		}
		if (this.source == null) {
			return false;
		}
		// compute the resolution and the space range
		this.resolution = computeResolution();
		source.getRange(this.bounds);
		// validate
		if (this.resolution == 0 || this.bounds == null) {
			return false;
		}
		// Integer division: resolution 5 gives 125/64 = 1, resolution 4 gives 1, and resolutions 2
		// and 3 give 0. Since every polygon covers at least one cell, a limit of 0 sends every
		// polygon to the unbounded bucket, and a limit of 1 keeps only single-cell polygons in the
		// grid.
		this.maxRangeCells = Math.min(this.resolution * this.resolution * this.resolution / 64, MAX_GRID_CELLS);
		// keep things from dividing by zero absolutely
		this.cellWidth = this.bounds.width() != 0?bounds.width() : .001;
		this.cellWidth /= this.resolution;
		this.cellHeight = this.bounds.height() != 0?bounds.height() : .001;
		this.cellHeight /= this.resolution;
		this.cellDepth = this.bounds.depth() != 0?bounds.depth() : .001;
		this.cellDepth /= this.resolution;
		this.cellBuckets = new IntList[this.resolution * this.resolution * this.resolution];
		if (this.cellBuckets == null) return false;
		if (this.source instanceof MeshGeometry) {
			try {
				// An exception while reading the mesh is logged and fails the build, so the grid
				// is not marked built.
				if (!buildFromHoopsMesh((MeshGeometry) this.source)) {
					return false;
				}
			}
			catch (Exception e) {
				Messages.error("Failed to create polygons map", e);
				return false;
			}
		}
		else if (!buildFromSource()) {
			return false;
		}
		// Set only after a full build, so a failed build can be retried by calling build again.
		this.built = true;
		return true;
	}

	/**
	 * Grid resolution derived from the polygon count, clamped to [2, 5].
	 */
	int computeResolution() {
		// One step per eight polygons under the root: 200 polygons give sqrt(25) = 5, 50 polygons
		// give floor(sqrt(6.25)) = 2; the result is then clamped to [2, 5].
		int res = (int) Math.floor(Math.sqrt(this.source.getCountA() / 8.0));
		res = res < 2 ? 2 : res;
		res = res > 5 ? 5 : res;
		return res;
	}

	private boolean insertPolygon(int polygonID, PAN_CtlRange range, IntTriple minCell,
			IntTriple maxCell) {
		// expand the range just a little bit to ensure the face is captured by cells even when it
		// ends
		// on cell borders
		range.expandAdd(.0001);
		// find the cell ranges that are covered by this tri
		if (!pointToCell(range.min, minCell, true) || !pointToCell(range.max, maxCell, true)) {
			return false;
		}
		else if ((Math.abs(maxCell.first - minCell.first) + 1)
				* (Math.abs(maxCell.second - minCell.second) + 1)
				* (Math.abs(maxCell.third - minCell.third) + 1) > this.maxRangeCells) {
			this.unboundedBucket.add(polygonID);
			return false;
		}
		else {
			// guess the size of the bucket
			int cellsBetweenMinAndMax = Math.max((maxCell.first - minCell.first)
					* (maxCell.second - minCell.second) * (maxCell.third - minCell.third), MIN_BUCKET_SIZE);
			cellsBetweenMinAndMax = Math.min(cellsBetweenMinAndMax, MAX_BUCKET_SIZE);
			int bucketCapacity = cellsBetweenMinAndMax;
			int bucketGrowthRate = Math.max(bucketCapacity / 3, MIN_BUCKET_SIZE);
			// add this face to those buckets
			for (int x = minCell.first; x <= maxCell.first; ++x) {
				for (int y = minCell.second; y <= maxCell.second; ++y) {
					for (int z = minCell.third; z <= maxCell.third; ++z) {
						int cellID = this.toLinearIndex(x, y, z);
						IntList bucket = this.cellBuckets[cellID];
						if (bucket == null) {
							bucket = new IntList(bucketCapacity, bucketGrowthRate);
							this.cellBuckets[cellID] = bucket;
						}
						bucket.add(polygonID);
					}
				}
			}
			return true;
		}
	}

	/**
	 * Walks the mesh's per-vertex polygon records and inserts one grid entry per triangle. Each
	 * flag bit selects a record section; sections are read in flag order, and iStride advances
	 * through the counts stored in polys, so the sections must be consumed in exactly this
	 * sequence. When managed storage exists, the buckets are then flattened into it and the
	 * in-memory lists are dropped.
	 */
	private boolean buildFromHoopsMesh(MeshGeometry source) throws IOException {
		PAN_CtlPoint p = new PAN_CtlPoint();
		PAN_CtlPoint p2 = new PAN_CtlPoint();
		IntTriple minCell = new IntTriple();
		IntTriple maxCell = new IntTriple();
		PAN_CtlRange range = new PAN_CtlRange();
		PAN_CtlPoint[] join = {
				new PAN_CtlPoint(),
				new PAN_CtlPoint(),
				new PAN_CtlPoint() };
		PAN_CtlPoint[] join2 = {
				new PAN_CtlPoint(),
				new PAN_CtlPoint(),
				new PAN_CtlPoint() };

		// polygon ids start at one
		int polyID = 1;
		for (int i = 0; i < source.getVertexCount(); ++i) {
			int[] polys = source.getPolygonIndices(i);
			if (polys == null || polys.length == 0) {
				continue;
			}
			int iFlags = source.getFaceFlags(i);
			int triCount = source.getTriangulatedCount(i);
			int iStart = source.getTriangleStart(i);
			int iStride = source.getFaceStride(i);
			if ((iFlags & 0x2) != 0) {
				int tCount = polys[iStride++];
				for (int j = 0; j < tCount; ++j) {
					for (int k = 0; k < 3; ++k) {
						++iStart; // Vertex index is dummy
						int pIndex = source.getPolygonType(iStart++);
						// Converts the stored value into the 1-based point index passed to
						// getPoint; every section below applies the same conversion.
						pIndex = (pIndex / 3) + 1;
						source.getPoint(pIndex, p);
						if (k == 0) {
							range.setRange(p, p);
						}
						else {
							range.add(p);
						}
					}
					insertPolygon(polyID++, range, minCell, maxCell);
				}
			}
			if ((iFlags & 0x4) != 0) {
				int qCount = polys[iStride++];
				for (int j = 0; j < qCount; ++j) {
					int triCnt = polys[iStride++];
					for (int k = 0; k < triCnt; ++k) {
						++iStart; // Vertex index is dummy
						int pIndex = source.getPolygonType(iStart++);
						// The first two vertices fill join[0] and join[1]. Later vertices
						// alternate between slots 2 and 1 (k=2 goes to slot 2, k=3 to slot 1),
						// while join[0] stays fixed as the shared first vertex of each triangle.
						if (k > 1) {
							pIndex = (pIndex / 3) + 1;
							source.getPoint(pIndex, join[2 - (k % 2)]);
							range.setRange(join[0], join[0]);
							range.add(join[1]);
							range.add(join[2]);
							insertPolygon(polyID++, range, minCell, maxCell);
						}
						else {
							pIndex = (pIndex / 3) + 1;
							source.getPoint(pIndex, join[k]);
						}
					}
				}
			}
			if ((iFlags & 0x8) != 0) {
				int stripCnt = polys[iStride++];
				for (int j = 0; j < stripCnt; ++j) {
					int triCnt = polys[iStride++];
					for (int k = 0; k < triCnt; ++k) {
						++iStart; // Skip vert index
						int pIndex = source.getPolygonType(iStart++);
						pIndex = (pIndex / 3) + 1;
						// A rotating three-slot window: each new vertex replaces the oldest one,
						// so from k = 2 on the last three vertices form the next triangle.
						source.getPoint(pIndex, join[k % 3]);
						if (k > 1) {
							range.setRange(join[0], join[0]);
							range.add(join[1]);
							range.add(join[2]);
							insertPolygon(polyID++, range, minCell, maxCell);
						}
					}
				}
			}
			if ((iFlags & 0x20) != 0) {
				int polyCnt = polys[iStride++];
				for (int j = 0; j < polyCnt; ++j) {
					iStart++;
					for (int k = 0; k < 3; ++k) {
						int pIndex = source.getPolygonType(iStart++);
						pIndex = (pIndex / 3) + 1;
						source.getPoint(pIndex, p);
						if (k == 0) {
							range.setRange(p, p);
						}
						else {
							range.add(p);
						}
					}
					insertPolygon(polyID++, range, minCell, maxCell);
				}
			}
			if ((iFlags & 0x40) != 0) {
				int stripCnt = polys[iStride++];
				for (int j = 0; j < stripCnt; ++j) {
					int triCnt = polys[iStride++];
					// the high bits carry flags, the low 30 bits the count
					boolean threeByThree = (triCnt & 0x40000000) != 0;
					triCnt &= 0x3fffffff;
					for (int k = 0; k < triCnt; ++k) {
						if (k == 0 || !threeByThree) {
							++iStart; // Skip vert index
						}
						int pIndex = source.getPolygonType(iStart++);
						if (k > 1) {
							pIndex = (pIndex / 3) + 1;
							source.getPoint(pIndex, join[2 - (k % 2)]);
							range.setRange(join[0], join[0]);
							range.add(join[1]);
							range.add(join[2]);
							insertPolygon(polyID++, range, minCell, maxCell);
						}
						else {
							pIndex = (pIndex / 3) + 1;
							source.getPoint(pIndex, join[k]);
						}
					}
				}
			}
			if ((iFlags & 0x80) != 0) {
				int stripCnt = polys[iStride++];
				for (int j = 0; j < stripCnt; ++j) {
					int triCnt = polys[iStride++];
					boolean threeByThree = (triCnt & 0x40000000) != 0;
					triCnt &= 0x3fffffff;
					for (int k = 0; k < triCnt; ++k) {
						if (k == 0 || !threeByThree) {
							++iStart;
						}
						int pIndex = source.getPolygonType(iStart++);
						pIndex = (pIndex / 3) + 1;
						source.getPoint(pIndex, join[k % 3]);
						if (k > 1) {
							range.setRange(join[0], join[0]);
							range.add(join[1]);
							range.add(join[2]);
							insertPolygon(polyID++, range, minCell, maxCell);
						}
					}
				}
			}
			if ((iFlags & 0x200) != 0) {
				int texCoordCount = source.getFaceTextureCount(i);
				int tCount = polys[iStride++];
				for (int j = 0; j < tCount; ++j) {
					for (int k = 0; k < 3; ++k) {
						++iStart; // Vertex index is dummy
						// In this section each vertex record also carries texCoordCount texture
						// values that must be stepped over to reach the point value.
						iStart += texCoordCount;// We are not interested in texture coordinates. Need to skip them
						int pIndex = source.getPolygonType(iStart++);
						pIndex = (pIndex / 3) + 1;
						source.getPoint(pIndex, p);
						if (k == 0) {
							range.setRange(p, p);
						}
						else {
							range.add(p);
						}
					}
					insertPolygon(polyID++, range, minCell, maxCell);
				}
			}
		}
		
		// write to cache
		if (this.storage != null) {
			// Storage layout, all 4-byte ints: cell count N, N byte offsets (-1 for an empty
			// cell), the unbounded-bucket offset, then for each non-empty cell its size followed
			// by its ids, and the unbounded bucket last. For example, N = 2 with a first bucket of
			// 3 ids puts its data at (2+2)*4 = 16 and the next data at 16 + (1+3)*4 = 32.
			this.storage.readFrom(null, this.computeStorageSize(), 0);
			int offset = 0;
			this.storage.seek(offset);
			// meta data
			if (this.cellBuckets != null) {
				// dimension
				this.storage.writeInt(this.cellBuckets.length);
				// size data
				offset += (2 + this.cellBuckets.length) * 4;
				for (int i = 0; i < this.cellBuckets.length; ++i) {
					IntList bucket = this.cellBuckets[i];
					if (bucket != null && bucket.size() > 0) {
						// offset to data
						this.storage.writeInt(offset);
						// Advances by one size int plus the ids, which is exactly what the data
						// loop below writes for this bucket.
						offset += (1 + bucket.size()) * 4;
					}
					else {
						// invalid offset
						this.storage.writeInt(-1);
					}
				}
			}
			else {
				// dimension
				this.storage.writeInt(0);
				// invalid offset
				this.storage.writeInt(-1);
			}
			if (this.unboundedBucket != null && this.unboundedBucket.size() > 0) {
				// offset
				this.storage.writeInt(offset);
			}
			else {
				this.storage.writeInt(-1);
			}
			// actual data
			for (int i = 0; this.cellBuckets != null && i < this.cellBuckets.length; ++i) {
				IntList bucket = this.cellBuckets[i];
				if (bucket != null && bucket.size() > 0) {
					int[] data = bucket.getData();
					// polygon count
					this.storage.writeInt(bucket.size());
					for (int k = 0; k < bucket.size(); ++k) {
						this.storage.writeInt(data[k]);
					}
				}
				this.cellBuckets[i] = null;
			}
			// From here on, cell and unbounded contents exist only in storage; getPolygons and
			// getPolygonCount read them back through the offsets.
			this.cellBuckets = null;
			if (this.unboundedBucket != null && this.unboundedBucket.size() > 0) {
				// polygon count
				int[] data = this.unboundedBucket.getData();
				this.storage.writeInt(this.unboundedBucket.size());
				for (int k = 0; k < this.unboundedBucket.size(); ++k) {
					this.storage.writeInt(data[k]);
				}
			}
			this.unboundedBucket = null;
		}
		else {
			// trim all
			for (int i = 0; this.cellBuckets != null && i < this.cellBuckets.length; ++i) {
				IntList list =this.cellBuckets[i];
				if (list != null) {
					list.trimToSize();
				}
			}
			this.unboundedBucket.trimToSize();
		}
		return true;
	}

	private boolean buildFromSource() {
		IntTriple minCell = new IntTriple();
		IntTriple maxCell = new IntTriple();
		// scratch objects reused for every triangle
		PAN_CtlRange range = new PAN_CtlRange();
		PAN_CtlPoint[] join = {
				new PAN_CtlPoint(),
				new PAN_CtlPoint(),
				new PAN_CtlPoint() };
		PAN_CtlPoint[] join2 = {
				new PAN_CtlPoint(),
				new PAN_CtlPoint(),
				new PAN_CtlPoint() };

		int triCount = source.getCountA();
		// polygon ids start at one
		long start = System.currentTimeMillis();
		for (int i = 1; i <= triCount; ++i) {
			if (!computeTriangleRange(source, i, range, join, join2)) {
				return false;
			}
			// expand the range just a little bit to ensure the face is captured by cells even when
			// it ends
			// on cell borders
			range.expandAdd(.0001);
			// find the cell ranges that are covered by this tri
			if (!pointToCell(range.min, minCell, true) || !pointToCell(range.max, maxCell, true)) {
				return false;
			}
			else if ((Math.abs(maxCell.first - minCell.first) + 1)
					* (Math.abs(maxCell.second - minCell.second) + 1)
					* (Math.abs(maxCell.third - minCell.third) + 1) > this.maxRangeCells) {
				this.unboundedBucket.add(i);
			}
			else {
				// guess the size of the bucket
				int cellsCovered = Math.max((maxCell.first - minCell.first)
						* (maxCell.second - minCell.second) * (maxCell.third - minCell.third),
						MIN_BUCKET_SIZE);
				cellsCovered = Math.min(cellsCovered, MAX_BUCKET_SIZE);
				int bucketCapacity = cellsCovered;
				int bucketGrowthRate = Math.max(bucketCapacity / 3, MIN_BUCKET_SIZE);
				// add this face to those buckets
				for (int x = minCell.first; x <= maxCell.first; ++x) {
					for (int y = minCell.second; y <= maxCell.second; ++y) {
						for (int z = minCell.third; z <= maxCell.third; ++z) {
							int cellID = this.toLinearIndex(x, y, z);
							IntList bucket = this.cellBuckets[cellID];
							if (bucket == null) {
								bucket = new IntList(bucketCapacity, bucketGrowthRate);
								this.cellBuckets[cellID] = bucket;
							}
							bucket.add(i);
						}
					}
				}
			}
		}
		// trim all
		for (int i = 0; this.cellBuckets != null && i < this.cellBuckets.length; ++i) {
			IntList list =this.cellBuckets[i];
			if (list != null) {
				list.trimToSize();
			}
		}
		this.unboundedBucket.trimToSize();
		return true;
	}
 	

	/**
	 * Provide quick access to cells since the underlying datastructure is a single linear array
	 * simulating an n-dimensional grid.
	 * 
	 * The z component is used to skip completed slices over. The resolution*resolution simply
	 * convert a slice's size times the currently examined slice to the linear index offset of the
	 * cell being examined. resolution*y skips to the currently examined row in the slice and x
	 * selects the column.
	 */
    int toLinearIndex(int x, int y, int z) {
		return (z*this.resolution*this.resolution) + (y*this.resolution) + x;
	}
    
    int linearIndexOf(int [] cell) {
        try {
            int val = (cell == null) ? -1 : toLinearIndex(cell[0], cell[1], cell[2]);
            return val;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Messages.debugMsg("Cell not valid: Bad array dimension", e);
            return -1;
        }
    }

	
	/**
	 * Conversely translate an array index to a cell array 
	 */
	IntTriple indexToCell(int id, IntTriple out) {
	    if (out == null) {
	        out = new IntTriple();
	    }
		// Inverse of toLinearIndex. For resolution 3 and id 14: z = 14/9 = 1, y = 14/3 - 3 = 1, x
		// = 14 - 3 - 9 = 2, and toLinearIndex(2,1,1) = 9 + 3 + 2 = 14.
		int z = (id/(this.resolution*this.resolution));
		int y = id/(this.resolution) - z*(this.resolution);
		int x = id - y*(this.resolution) - z*this.resolution*this.resolution;
		out.first = x;
		out.second = y;
		out.third = z;
		return out;
	}

	
	
	
	/**
	 * Range of the cell at the given grid coordinates.
	 */
    PAN_CtlRange cellBounds(int x, int y, int z, PAN_CtlRange out) {
        if (out == null) {
            out = new PAN_CtlRange();
        }
		out.min.x = bounds.min.x + (this.cellWidth * x);
		out.min.y = bounds.min.y + (this.cellHeight * y);
		out.min.z = bounds.min.z + (this.cellDepth * z);
		out.max.x = out.min.x + this.cellWidth;
		out.max.y = out.min.y + this.cellHeight;
		out.max.z = out.min.z + this.cellDepth;
		return out;
	}
    
    PAN_CtlRange cellBoundsOf(int [] cellID, PAN_CtlRange rangeOut) {
        try {
            if (cellID == null 
                    || cellID[0] < 0 || cellID[0] >= getResolution() 
                    || cellID[1] < 0 || cellID[1] >= getResolution() 
                    || cellID[2] < 0 || cellID[2] >= getResolution()) {
                return null;
            }
            else {
                return cellBounds(cellID[0], cellID[1], cellID[2], rangeOut);
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Messages.debugMsg("Cell not valid: Bad array dimension", e);
            return null;
        }
    }
    
    /**
     * Return the range for the requested identifier. The identifier may be the unbounded so
     * we have to check for that
     */
    PAN_CtlRange getCellBounds(int id, PAN_CtlRange rangeOut) {
        PAN_CtlRange result = rangeOut;
        // -1 denotes the unbounded bucket, whose range is the whole grid bounds.
        if (id == -1) {
            if (result == null) {
                result = new PAN_CtlRange(bounds);
            }
            else {
                result.setRange(bounds);
            }
        }
        else {
            // Reuses a shared scratch triple, so concurrent callers on the same grid would
            // overwrite each other's value.
            this.scratchIndex = this.indexToCell(id, this.scratchIndex);
            result = this.cellBounds(scratchIndex.first, scratchIndex.second, scratchIndex.third, result);
        }
        return result;
    }
    
	/**
	 * 
	 * @param p
	 *            A 3D point
	 * @param out
	 *            cell in x/y/z
	 * @param allowExpansion
	 *            clamp points outside the grid to the border cells
	 * @return True if translated successfully
	 */
	boolean pointToCell( PAN_CtlPoint p, IntTriple out, boolean allowExpansion ) {
		if (p == null || out == null) {
			return false;
		}
		double px = (p.x + (-1.0 * bounds.min.x));
		double py = (p.y + (-1.0 * bounds.min.y));
		double pz = (p.z + (-1.0 * bounds.min.z));
		double cellX = px / this.cellWidth;
		// Without expansion, only values within 1e-12 of the grid border are snapped to it;
		// anything farther outside fails.
		if (cellX < 0) {
			if (allowExpansion == true || (Math.abs(cellX) < 1e-12)) {
				cellX = 0;
			}
			else {
				return false;
			}
		}
		// A point at or past the upper face maps to the last cell, because floor(resolution) would
		// index one past the end.
		if (cellX - this.resolution >= 0
				&& (allowExpansion == true || (cellX - this.resolution < 1e-12))) {
			cellX = this.resolution - 1;
		}
		double cellY = py / this.cellHeight;
		if (cellY < 0) {
			if (allowExpansion == true || (Math.abs(cellY) < 1e-12)) {
				cellY = 0;
			}
			else {
				return false;
			}
		}
		if (cellY - this.resolution >= 0
				&& (allowExpansion == true || (cellY - this.resolution < 1e-12))) {
			cellY = this.resolution - 1;
		}
		double cellZ = pz / this.cellDepth;
		if (cellZ < 0) {
			if (allowExpansion == true || (Math.abs(cellZ) < 1e-12)) {
				cellZ = 0;
			}
			else {
				return false;
			}
		}
		if (cellZ - this.resolution >= 0
				&& (allowExpansion == true || (cellZ - this.resolution < 1e-12))) {
			cellZ = this.resolution - 1;
		}

		// note that floor is used instead of ceil
		// (cell coordinates are array indices whereas cell measurements are lengths)
		out.first = (int) Math.floor(cellX);
		out.second = (int) Math.floor(cellY);
		out.third = (int) Math.floor(cellZ);

		// Catches points beyond the upper face when expansion is off and the 1e-12 tolerance was
		// exceeded.
		if (out.first >= this.resolution || out.second >= this.resolution
				|| out.third >= this.resolution) {
			return false;
		}
		return true;
	}

	/**
	 * Computes the cell coordinates that the point lies in
	 */
	int[] pointToCoords(PAN_CtlPoint p, int[] outArr) {
		if (p == null) {
			return null;
		}
		double px = p.x - bounds.min.x;
		double py = p.y - bounds.min.y;
		double pz = p.z - bounds.min.z;
		double cellX = px / this.cellWidth;
		double cellY = py / this.cellHeight;
		double cellZ = pz / this.cellDepth;
		// Values within 1e-12 of either face are snapped to the border cell; an exact upper-face
		// hit becomes resolution - 1, so floor stays in range.
		cellX = Math.abs(cellX - this.resolution) < 1e-12? this.resolution - 1:Math.abs(cellX) < 1e-12?0:cellX;
		cellY = Math.abs(cellY - this.resolution) < 1e-12? this.resolution - 1:Math.abs(cellY) < 1e-12?0:cellY;
		cellZ = Math.abs(cellZ - this.resolution) < 1e-12? this.resolution - 1:Math.abs(cellZ) < 1e-12?0:cellZ;
		// points outside the grid have no cell
		if (cellX < 0 || cellX > this.resolution || cellY < 0 || cellY > this.resolution
				|| cellZ < 0 || cellZ > this.resolution) {
			return null;
		}

		if (outArr == null) {
			outArr = new int[3];
		}
		try {
			outArr[0] = (int) Math.floor(cellX);
			outArr[1] = (int) Math.floor(cellY);
			outArr[2] = (int) Math.floor(cellZ);
		}
		// a supplied array shorter than 3
		catch (ArrayIndexOutOfBoundsException e) {
			Messages.debugMsg("Return array doesn't have proper dimension", e);
			return null;
		}
		
		return outArr;
	}

	int getResolution() {
		return this.resolution;
	}

	double getCellWidth() {
		return this.cellWidth;
	}

    double getCellHeight() {
        return this.cellHeight;
    }

    double getCellDepth() {
        return this.cellDepth;
    }

    private int [] readIntArray(DataBuffer stream, int offset) throws IOException {
        // offset to data
        int [] data = new int[stream.seek(offset).readInt()];
        for(int j=0; j<data.length; ++j) {
            data[j] = stream.readInt();
        }
        return data;
    }
    
    /**
     * Polygon ids stored in the cell; -1 selects the unbounded bucket.
     */
    int[] getPolygons(int cell) {
        try {
            DataBuffer s = this.storage;
            if (cell == -1) {
                if (s !=null) {
                    // dimension
                    s.seek(0);
                    // offset to unbounded data
                    s.seek(4*(1+s.readInt()));
                    // offset to data
                    int offset = s.readInt();
                    // Offsets are -1 for empty buckets and data always starts after the header, so
                    // any value not above zero means no polygons.
                    if (offset > 0) {
                        return readIntArray(s, offset);
                    }
                    return null;
                }
                else {
                    return this.unboundedBucket.getData();
                }
            }
            if (s !=null) {
                // offset to data
                s.seek(4*(cell+1));
                int offset = s.readInt();
                if (offset > 0) {
                        return readIntArray(s, offset);
                }
            }
            else {
                IntList list = getCell(cell);
                if (list != null) {
                    return list.getData();
                }
            }
        }
        catch(Exception e) {
            Messages.error("Failed to get polygon array", e);
        }
        return null;
    }
    
    /**
     * Number of polygons stored in the cell; -1 selects the unbounded bucket.
     */
    private int getPolygonCount(int cell) {
        try {
            DataBuffer s = this.storage;
            if (cell == -1) {
                if (s !=null) {
                    // dimension
                    s.seek(0);
                    // offset to unbounded data
                    s.seek(4*(1+s.readInt()));
                    // offset to data
                    int offset = s.readInt();
                    if (offset > 0) {
                        return s.seek(offset).readInt();
                    }
                    return 0;
                }
                else {
                    return this.unboundedBucket.size();
                }
            }
            if (s !=null) {
                // offset to data
                s.seek(4*(cell+1));
                int offset = s.readInt();
                if (offset > 0) {
                    return s.seek(offset).readInt();
                }
            }
            else {
                IntList list = getCell(cell);
                if (list != null) {
                    return list.size();
                }
            }
        }
        catch(Exception e) {
            Messages.error("Failed to get polygon array", e);
        }
        return 0;
    }

    private IntList getCell(int cell) {
        if (!this.built) {
            return null;
        }
        IntList list = cellBuckets[cell];
        return list;
    }
    
    
    private IntList getUnboundedBucket() {
        if (!this.built) {
            return null;
        }
        return this.unboundedBucket;
    }

    /**
     * Computes the range enclosing the surface's polygon #polyIndex. The supplied point
     * arrays are reused if given.
     */
    public boolean computeTriangleRange(GeomSurface nurbs_p, int polyIndex, PAN_CtlRange r,
            PAN_CtlPoint join[], PAN_CtlPoint split[]) {
        if (r == null) {
            return false;
        }
        if (join == null) {
            join = new PAN_CtlPoint[3];
        }
        if (split == null) {
            split = new PAN_CtlPoint[3];
        }
        // The polygon's three corner points are written into join; join[0..2] must be filled
        // afterwards.
        nurbs_p.transformPoints(polyIndex, join, split);
        r.setRange(join[0], join[0]);
        r.add(join[1]);
        r.add(join[2]);
        return true;
    }

	/**
	 * Calculates conservative squared min and max distances between two ranges represented as
	 * {minDist, maxDist}
	 * 
	 * @param r1
	 * @param r2
	 * @param mat
	 *            transform applied to the center of r2, may be null
	 * @param matScale
	 *            scale applied to the radius of r2
	 * @param tmp1
	 * @param tmp2
	 * @return
	 */
	public static double[] computeDistanceBounds(PAN_CtlRange r1, PAN_CtlRange r2, HMatrix mat, double matScale, PAN_CtlPoint tmp1, PAN_CtlPoint tmp2) {
		double[] minAndMax = {
				-1,
				-1 };
		double maxSum = r1.getRadius() + (r2.getRadius() * matScale);
		PAN_CtlPoint r1Center = r1.center(tmp1);
		PAN_CtlPoint r2Center = r2.center(tmp2);
		if (mat != null) {
			mat.transform(r2Center, r2Center);
		}
		// Uses bounding spheres: with centers 10 apart and radii 2 and 3 the result is {(10-5)^2,
		// (10+5)^2} = {25, 225}. The minimum is clamped at 0 when the spheres overlap.
		double centerDist = r1Center.offset(r2Center).norm();
		// if the min becomes 0 here then the cells definitely overlap
		minAndMax[0] = Math.max(0, centerDist - maxSum);
		// square to avoid sqrt if possible
		minAndMax[0] *= minAndMax[0];
		minAndMax[1] = (centerDist + maxSum) * (centerDist + maxSum);
		return minAndMax;
	}

	/**
	 * Minimum distances from the range to every cell; the last entry holds the smallest
	 * maximum distance.
	 * 
	 * @param r
	 * @param mat
	 * @return
	 */
	public double[] computeCellDistances(PAN_CtlRange r, HMatrix mat) {
		// The array has one entry per cell plus a last slot for the unbounded bucket; that slot
		// holds the smallest squared maximum distance over all cells, not a per-cell minimum.
		double[] cellDistances = null;
		int cellCount = 0;
		DataBuffer s = this.storage;
		if (s != null) {
			try {
				// cell grid dimension
				cellCount = 1 + s.seek(0).readInt();
			}
			catch(Exception e) {
				Messages.error("Failed to read managed storage", e);
			}
		}	else {
			cellCount = 1 + this.cellBuckets.length;
		}
		cellDistances = new double[cellCount];
		double minMaxLowerBound = Double.MAX_VALUE;
		// The matrix scale enlarges the radius of the cell-side range only, consistent with
		// computeDistanceBounds transforming only r2's center.
		double scale =  mat != null ? mat.getScale() : 1;
		// fill from minimums
		for (int i = 0; i < cellDistances.length - 1; ++i) { // -1 not to count the unbounded
			// cell
			PAN_CtlRange cellRange = getCellBounds(i, null);
			double[] minMaxTmp = computeDistanceBounds(r, cellRange, mat, scale, scratchPointA, scratchPointB);
			cellDistances[i] = minMaxTmp[0];
			if (minMaxTmp[1] >= 0) {
				minMaxLowerBound = Math.min(minMaxLowerBound, minMaxTmp[1]);
			}
		}

		// set the last element, i.e. unlimited bucket, to minMaxLowerBound
		cellDistances[cellDistances.length - 1] = minMaxLowerBound;
		return cellDistances;
	}

	public int getGridDimension() {
		return this.resolution;
	}

	
	
	
	/**
	 * Size in bytes of the managed storage.
	 */
	private int computeStorageSize() {
		int dataSize = 0;
		if (this.cellBuckets != null) {
			// dimension + all offsets + unbounded offset
			dataSize += 2 + this.cellBuckets.length;
			for(int i=0; i<this.cellBuckets.length; ++i) {
				IntList bucket = this.cellBuckets[i];
				dataSize += bucket != null && bucket.size() > 0? 1 + bucket.size() : 0;
			}
		}
		// Counts the unbounded count and ids; its offset slot is already included in the header
		// size above.
		dataSize += this.unboundedBucket != null && this.unboundedBucket.size() > 0? 1 + this.unboundedBucket.size() : 0;
		// byte storage
		return dataSize*4;
	}
	
    /**
     * Collects the cell pairs of this grid and the other mesh whose distance may be below
     * maxDist and returns the reduced limit.
     * 
     * @param otherSrc
     * @param mat
     * @param maxDist
     * @param error
     * @param minimums
     */
    public double findMinDistance(MeshGeometry otherSrc,
            HMatrix mat, double maxDist, double error, Collection minimums) {
        if (!(otherSrc instanceof MeshGeometry)) {
            Messages.error("Client Min-Distance Algorithm supported only for Hoops Meshes currently");
            return -1;
        }
        // helper variables
        int cellCount = 0;
        
        // tells use which cells have how many items
        DataBuffer s = this.storage;
        if (s !=null) {
            try {
                cellCount = s.seek(0).readInt();
            }
            catch(Exception e) {
                Messages.error("Failed to read managed storage", e);
            }
        } else {
            cellCount = this.cellBuckets.length;
        }
        int otherCellCount = 0;
        DataBuffer s2 = otherSrc.getSpatialIndex().storage;
        if (s2 !=null) {
            try {
                otherCellCount = s2.seek(0).readInt();
            }
            catch(Exception e) {
                Messages.error("Failed to read managed storage", e);
            }
        } else {
            otherCellCount = otherSrc.getSpatialIndex().cellBuckets.length;
        }
        double scale =  mat != null ? mat.getScale() : 1;
        otherSrc.getRange(this.meshBounds);
        // Starting at -1 visits the unbounded bucket first, then every grid cell.
        for (int i = -1; i < cellCount; ++i) {
            // skip empty cells
            if (getPolygonCount(i) == 0) {
                continue;
            }
            // Prunes a whole cell against the other mesh's full range before pairing it with that
            // mesh's individual cells.
            double[] minMaxTmp = computeDistanceBounds(
                            getCellBounds(i, this.cellRange), 
                            this.meshBounds, mat, scale, scratchPointA, scratchPointB);
            if (minMaxTmp != null && minMaxTmp[0] > maxDist) {
                continue;
            }
            for (int j = -1; j < otherCellCount; ++j) {
                if (otherSrc.getSpatialIndex().getPolygonCount(j) == 0) {
                    continue;
                }
                minMaxTmp = computeDistanceBounds(this.cellRange,
                        otherSrc.getSpatialIndex().getCellBounds(j, otherCellRange), mat, scale, scratchPointA, scratchPointB);
                if (minMaxTmp[0] < maxDist) {
                    // store the pair if min distance betw two cells is possibly smaller than
                    // min distance
                    minimums.add(new SortableEntry(i, j, minMaxTmp[0], minMaxTmp[1]));
                    // Any pair's maximum distance bounds the true minimum from above, so the limit
                    // tightens as pairs are found and prunes the later cells.
                    if (maxDist > minMaxTmp[1]) {
                        maxDist = minMaxTmp[1];
                    }
                }
                // Stops once the limit falls within the requested error.
                if (maxDist <= error) {
                    // we have found a good enough minimum distance
                    break;
                }
            } // for rounds
            if (maxDist <= error) {
                // we have found a good enough minimum distance
                break;
            }
        } // foreach cell
        // drop the pairs above the final limit
        for (Iterator it = minimums.iterator(); it.hasNext(); ) {
            SortableEntry k = (SortableEntry) it.next();
            if (k.getPrimaryWeight() > maxDist) {
                it.remove();
            }
        }
        return maxDist;
    }
}
