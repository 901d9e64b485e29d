/*
 * Saves a multi-resolution triangle mesh into a reserved region of a cache file in stages, then
 * reads back only the part needed for a requested polygon count. computeSize lays out fixed
 * sections from the mesh's sizes: base polygons, polygon-to-vertex map, coordinates, connectivity,
 * normals, face IDs, neighbors, history positions and history data. writeCache and restoreMesh
 * both call it first, so the offset fields match. Each append writes only what lies past its
 * numCached counter, so repeated writeCache calls extend the cache as the mesh is refined.
 * finishWrite stores the base polygons once and empties the mesh; restoreMesh maps a polygon count
 * to a vertex count through the stored map and reloads each section up to it.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.io.CacheFile;
import com.melsanor.io.GeometryData;
import com.melsanor.util.BitArray;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

/**
 * One instance is paired with one mesh and its cache file; the offset fields are valid only after
 * computeSize, and the counters persist between calls.
 */
class MeshCache
{

	/////////////////cache info
	private TriangleMesh mesh;
	/**
	 * Bytes per stored item in each section; a position inside a section is its start plus item
	 * count times this size.
	 */
	private static int vertexElementSize = 4;
	private static int connectivityElementSize = 4;
	private static int normalElementSize = 4;
	private static int polyMapElementSize = 4;
	private static int neighborElementSize = 4;
	private static int historyPositionElementSize = 4;
	private static int historyBufferElementSize = 4;
	/**
	 * Number of ints buffered in memory before each write of the polygon map.
	 */
	private static int chunkSize = 1024;

	/**
	 * Absolute byte positions of each section in the cache file, all set by computeSize.
	 */
	private int minPolyOffset;
	private int polyMapOffset;
	private int vertexOffset;
	private int connectivityOffset;
	private int normalOffset;
	private int faceIdOffset;
	private int neighborOffset;
	private int historyPositionOffset;
	private int historyBufferOffset;

	/**
	 * How far the polygon-to-vertex map reaches; both stay zero until the first mapping, which
	 * seeds them with the marker polygons and depth vertices.
	 */
	private int numMappedPolygons;
	private int numMappedVertices;
	/**
	 * Items already written per section; appends resume after these counts and restores refuse
	 * requests beyond them.
	 */
	private int numCachedVertices;
	private int numCachedConnectivity;
	private int numCachedNormals;
	private int numCachedFaceIds;
	private int numCachedNeighbors;
	private int numCachedHistoryPositions;
	private int numCachedHistoryBuffer;
	/**
	 * Set after the base polygon indices are stored, so finishWrite writes them only once.
	 */
	private boolean minPolyWritten;

	MeshCache(TriangleMesh amesh){mesh=amesh;}

	/**
	 * Each section is sized from the mesh's current capacity or maximum counts and padded by one
	 * byte; the result excludes the start offset. Example: with marker 10 and a cache offset of 0,
	 * the polygon map starts at 10*3*4+1 = 121. Returns -1 when data, mesh or its multi-resolution
	 * object is missing.
	 */
	private int computeSize(GeometryData data)
	{
		if(data==null || mesh==null || mesh.getMultiResolution()==null) return -1;
		/////////////////compute offsets of cached information
		int offset=data.getCacheOffset();

		/////////////////cache vertex map at given resolution
		minPolyOffset=offset;
		polyMapOffset=minPolyOffset+mesh.getMultiResolution().getMarker()*3*polyMapElementSize+1;

		/////////////////cache coordinates
		vertexOffset=polyMapOffset+mesh.getPointCount()*polyMapElementSize+1;

		/////////////////cache connectivity
		connectivityOffset=vertexOffset+mesh.getCapacity()*3*vertexElementSize+1;

		/////////////////cache normals
		int normalSize=0;
		// Connectivity is stored only when normals are uncompressed; with normal bits this section
		// has zero length and normals begin where it would have started.
		int reserveNormalsForConnectivity=0;
		if(mesh.getNormalBits()==null)
		{
			reserveNormalsForConnectivity=3*mesh.getPointCount()*connectivityElementSize+1;
			normalSize=mesh.getMaxNormals()*normalElementSize*3+1;
		}
		else normalSize=mesh.getNormalBits().getByteLength(mesh.getPointCount()*3)+1;

		normalOffset=connectivityOffset+reserveNormalsForConnectivity;
		faceIdOffset=normalOffset+normalSize;

		/////////////////cache faceID
		int faceIdSize=0;
		// The face ID section exists only for a mesh with topology; otherwise it has zero length
		// and neighbors follow the normals directly.
		if(mesh.getTopology()!=null) faceIdSize=mesh.getTopology().getFaceIds().getByteLength(mesh.getPointCount())+1;
		neighborOffset=faceIdOffset+faceIdSize;

		/////////////////cache history
		historyPositionOffset=neighborOffset+mesh.getCapacity()*neighborElementSize+1;
		MeshVertex msh=mesh.getMultiResolution();
		// The positions section holds getFlags()+1 ints and the data section
		// getFlags()+getRank()+getLevel() ints, as read from the multi-resolution object.
		historyBufferOffset=historyPositionOffset+(msh.getFlags()+1)*historyPositionElementSize+1;
		return historyBufferOffset+(msh.getFlags()+msh.getRank()+msh.getLevel())*historyBufferElementSize+1-offset;
	}

	boolean writeCache(GeometryData data)
	{
		// Any throwable is logged and turned into false; the boolean results of the individual
		// append steps do not stop the sequence.
		try
		{
			Messages.debugMsg("AutoVue mesh cache: cache mesh");
			long start=System.currentTimeMillis();

			if(mesh==null) return false;

			/////////////////reserve space for cached information
			int offset=0;
			int size=0;
			// computeSize must run on every call because it sets the offsets that all append
			// methods seek to.
			if((size=computeSize(data))==-1) return false;
			data.reserveCache(size);

			/////////////////write in cache file //////////////////////
			CacheFile srcfile=null;
			// After this check the sections are appended in layout order. The polygon map must
			// precede the history, because it starts from the history record count cached by the
			// previous write.
			if((srcfile=data.getCacheFile())==null)
			{
				Messages.error("AutoVue mesh cache: Unable to create cache, could not acces to the file");
				return false;
			}

			/////////////////cache vertex map
			appendPolyVertMapping(srcfile);

			/////////////////cache coordinates
			appendVertices(srcfile);

			/////////////////cache connectivity
			appendConnectivity(srcfile);

			/////////////////cache normals
			appendNormals(srcfile);

			/////////////////cache face IDs
			appendFaceIds(srcfile);

			/////////////////cache neighbors
			appendNeighbors(srcfile);
		
			/////////////////cache history
			appendHistory(srcfile,mesh.getMultiResolution().getHistory());

			long ms=(System.currentTimeMillis()-start);
			Messages.debugMsg("AutoVue mesh cache: cache mesh done in "+ms+" ms");
			return true;
		}
		catch(Throwable t)
		{
			Messages.error("ERROR got exception while caching mesh "+t);
			return false;
		}
	}

	/**
	 * Returns false only when storing the base polygons throws IOException. Otherwise the mesh is
	 * emptied, so later geometry has to come back through restoreMesh.
	 */
	boolean finishWrite(GeometryData data)
	{
		CacheFile ff=data.getCacheFile();
		
		/////////////////cache min polygon vertices (once)
		if(!minPolyWritten)
			try
			{
				appendMinPolyVertices(ff);
			}
			catch(IOException ex){Messages.error("AutoVue mesh cache: Can not dump the vertices of min polygons:",ex);return false;}

		// restoreMesh recognises this emptied state (face count 0, size 0) and reloads the base
		// polygons and depth vertices.
		mesh.setVertexCount(0);
		mesh.setPolygonCountRaw(0);
		mesh.compact();
		return true;
	}

	/**
	 * Returns the face count when it already covers nPoly, and the smaller of nPoly and face count
	 * when offsets or the file are missing. Returns -1 on failure; on success it returns the exact
	 * count restored, which can exceed nPoly up to the end of one vertex's polygon group.
	 */
	int restoreMesh(GeometryData data,int nPoly)
	{
		try
		{	
			if(nPoly<=mesh.getFaceCount()) return mesh.getFaceCount();
			/////////////////compute offsets of cached information
			int offset=0;
			int size=0;
			// Offsets are recomputed from the mesh so reads seek to the positions writeCache used;
			// this holds only while the sizes feeding computeSize are unchanged.
			if((size=computeSize(data))==-1) return Math.min(nPoly,mesh.getFaceCount());
			/////////////////open cache file //////////////////////
			CacheFile ff=null;
			if((ff=data.getCacheFile())==null)
			{
				Messages.error("AutoVue mesh cache: Unable to restore cache, could not acces to the file");
				return Math.min(nPoly,mesh.getFaceCount());
			}
		
			int triangle=0;
			Messages.debugMsg("AutoVue mesh cache: restore to nPoly="+nPoly);
			long start=System.currentTimeMillis();

			/////////////////////check if cache has this number of polygons
			if(nPoly>numMappedPolygons)
			{
				// Requests beyond the mapped range are clamped. Example: nPoly 500 with 420 mapped
				// restores 420, or returns early if 420 faces are already loaded.
				Messages.debugMsg("Cache does not contain "+nPoly+" polygons, try to restore "+numMappedPolygons);
				nPoly=numMappedPolygons;
				if(nPoly<=mesh.getFaceCount()) return mesh.getFaceCount();
			}
			
			/////////////////find out how many vertices corresponds to this nPoly
			int exactNumPoly=0;
			int numvertices=0;
			int[] tt=null;
			// Up to the marker count no map lookup is needed: the result is marker polygons over
			// depth vertices.
			if(nPoly<=mesh.getMultiResolution().getMarker())
			{
				tt=new int[2];
				tt[0]=mesh.getMultiResolution().getMarker();
				tt[1]=mesh.getMultiResolution().getDepth();
			}
			else if((tt=getNumVertFromNumPoly(ff,nPoly))==null)
			{
				Messages.error("Failed to restore mesh from cache");
				return -1;
			}
			exactNumPoly=tt[0];
			numvertices=tt[1];
				
			// Vertices are read first; each later section runs only if every earlier one
			// succeeded.
			boolean ok=restoreVertices(ff,numvertices);

			/////////////////////make sure we have loaded the correct number of normals and polygons
			int nsize=3*exactNumPoly;

			/////////////////////normals
			if(mesh.getNormalBits()==null)
			{
				/////////////////////connectivity
				if(ok) ok=restoreConnectivity(ff,exactNumPoly);
				// Uncompressed normals are indexed from connectivity, so the count becomes the
				// largest normal index over faces j+1 for j below exactNumPoly, read after
				// connectivity is loaded.
				nsize=0;
				for(int j=0;ok && j<exactNumPoly;j++)
					for(int i=0;i<3;i++)
					{
						int n=mesh.getNormalIndex(j+1,i);
						if(n>nsize) nsize=n;
					}
			}
			if(ok) ok=restoreNormals(ff,nsize);

			if(ok) ok=restoreFaceIds(ff,exactNumPoly);

			// Neighbors are restored before history because restoreHistory counts records from the
			// neighbor entries up to numvertices.
			if(ok) ok=(restoreNeighbors(ff,numvertices)&& restoreHistory(ff,mesh.getMultiResolution().getHistory(),numvertices)); 

			/////////if everything checks then update bookkeping
			if(ok)
			{
				// Counts change only here, after every read succeeded, so a failed restore leaves
				// the mesh's counts as they were.
				mesh.ensurePolygonCapacity(exactNumPoly);
				// A face count of 0 means finishWrite emptied the mesh, so the marker polygons are
				// reloaded first.
				if(mesh.getFaceCount()==0) restoreMinPolyVertices(ff);
				// An empty mesh is first set to its depth vertices, so dverts below counts only
				// the refinement vertices.
				if(mesh.size()==0)
				{
					mesh.resizeVertexCount(mesh.getMultiResolution().getDepth());
					mesh.setVertexCount(mesh.getMultiResolution().getDepth());
				}
				// dverts is the number of vertices this restore adds, and it is added to the
				// pending and last change counters. Example: size 60 and numvertices 63 give
				// dverts 3.
				int dverts=numvertices-mesh.size();
				MeshVertex msh=mesh.getMultiResolution();
				msh.setPendingChanges(dverts+msh.getPendingChanges());
				msh.setLastChange(msh.getLastChange()+dverts);
				mesh.resizeVertexCount(numvertices);
				mesh.setLoadedNormalCount(nsize);
			
				long ms=(System.currentTimeMillis()-start);
				Messages.debugMsg("AutoVue mesh cache: restored in "+ms+" ms");
				Messages.debugMsg("AutoVue mesh cache: with numertices="+numvertices+" and exactNumPoly="+exactNumPoly);
				return exactNumPoly;
			}
			Messages.error("Failed to restore mesh from cache");
			return -1;
		}
		catch(Throwable t)
		{
			Messages.error("Failed to restore mesh from cache "+t);
			return -1;
		}
	}

	///////////////////append min polygon vertex
	private boolean appendMinPolyVertices(CacheFile ff) throws IOException
	{
		// Writes the first marker*3 indices of polygon array 0 at the start of the cache region.
		long start=System.currentTimeMillis();
		if(mesh==null) return false;
		int[] minverts=mesh.getPolygonIndices()[0];
		ff.seek(minPolyOffset);
		ff.writeArray(minverts,0,mesh.getMultiResolution().getMarker()*3);
		long ms=(System.currentTimeMillis()-start);
		Messages.debugMsg("appendMinPolyVertices = "+minverts.length+" in "+ms+" ms");
		minPolyWritten=true;
		return true;
	}

	/**
	 * Reads the marker*3 base indices back into polygon array 0 and sets both polygon counts to
	 * marker.
	 */
	private boolean restoreMinPolyVertices(CacheFile ff) throws IOException
	{
		if(mesh==null) return false;
		int[] minverts=mesh.getPolygonIndices()[0];
		ff.seek(minPolyOffset);
		int currentPoly= mesh.getMultiResolution().getMarker();
		ff.readArray(minverts,0,currentPoly*3);
		mesh.setPolygonCountRaw(currentPoly);
		mesh.setPolygonCountAtLevel(currentPoly);	
		Messages.debugMsg("restore MinPoly Vertices.");
		return true;
	}

	///////////////////append current mapping between vertices and polygons
	private boolean appendPolyVertMapping(CacheFile ff) throws IOException
	{
		// Maps each polygon beyond the mapped range to the vertex count that produces it. Vertices
		// from numMappedVertices onward are walked; each vertex whose neighbor is not -1 consumes
		// one history record, and that record's size gives how many polygons it adds. Example:
		// marker 100, depth 60, vertex 60 adds 2, vertex 61 adds none, vertex 62 adds 3 and
		// numPoly is 105. Then 61,61,63,63,63 are stored at polygon indices 100 to 104, and the
		// walk ends at vertex 63.
		long start=System.currentTimeMillis();
		if(mesh==null) return false;
		//////////////mapping starts after the minimum polygon mesh
		int NV=mesh.getMultiResolution().getDepth();

		// On the first call the map starts after the marker polygons and depth vertices.
		if(numMappedPolygons==0)
		{
			numMappedPolygons=mesh.getMultiResolution().getMarker();
			numMappedVertices=NV;
		}
		
		int numPoly=mesh.getFaceCount();
		int numLoadVertices=mesh.size();
		// Nothing is written unless the mesh has polygons beyond those already mapped.
		if(numPoly>numMappedPolygons)
		{
			/////////////////offset to writing a new vert position
			ff.seek(polyMapOffset+numMappedPolygons*polyMapElementSize);
			
			///////////////store mapping between vertex added to history and corresponding polygons
			int currentNumPoly=numMappedPolygons;
			int currentNumVert=numMappedVertices;
			int totNKills=0;
			// Positions hold one more entry than records, so the cached position count minus one
			// equals the records already consumed by earlier mappings. Example: after a first
			// write with 5 records, 6 positions are cached and the walk resumes at record 5.
			int posCurrHist=numCachedHistoryPositions-1;
			if(posCurrHist<0) posCurrHist=0;
		
			MeshVertex mv=mesh.getMultiResolution();
			MeshVertex.ResolutionHistory history=mv.getHistory();
			int[] buffer=null;
			int bindx=0;
			if(currentNumPoly<numPoly)
				buffer=new int[chunkSize];
			try
			{
				while(currentNumPoly<numPoly)
				{
					/////////////////if not removed new added vertex
					int nkills=0;
					// A neighbor of -1 marks a vertex that adds no polygons and has no history
					// record.
					int nv=mv.getNeighbor(currentNumVert);
					/////////does not correspond to addition of a vertex ADD kill poly
					if(nv!=-1)
					{
						/////////find out how much polygons to kill at this level
						nkills=history.getRecordSize(posCurrHist);
						currentNumPoly+=nkills;
						totNKills+=nkills;
						while(nkills>0)
						{
							// The stored value is the vertex count needed for this polygon to
							// exist.
							buffer[bindx]=currentNumVert+1;
							bindx++;
							// A full buffer is flushed and refilled from index 0.
							if(bindx==buffer.length)
							{
								ff.writeArray(buffer,0,buffer.length);
								bindx=0;
							}
							nkills--;
						}
						posCurrHist++;
					}
					currentNumVert++;
				}
			}
			catch(ArrayIndexOutOfBoundsException t)
			{
				Messages.error(t+" currentNumVert="+currentNumVert+" currentNumPoly = "+currentNumPoly+" total nkills= "+totNKills);
				throw t;
			}
			
			// Flushes the partly filled last chunk.
			if(buffer!=null && bindx!=0) ff.writeArray(buffer,0,bindx);

			// The walk must end exactly at the loaded vertex count; on mismatch the counters are
			// left unchanged, so the next call maps from the same point again.
			if(currentNumVert!=numLoadVertices)
			{
				Messages.error("Mapping inconsistent numLoadVertices="+numLoadVertices+" currentNumVert="+currentNumVert);
				return false;
			}
			numMappedVertices=currentNumVert;
			numMappedPolygons=numPoly;
			long ms=(System.currentTimeMillis()-start);
			Messages.debugMsg("appendPolyVertMapping updated ! m_NumMappedPolygons = "+
				numMappedPolygons+" in "+ms+" ms");
		}
		return true;
	}
	
	///////////////////append vertices
	private final boolean appendVertices(CacheFile ff) throws IOException
	{
		// Writes three coordinates for each vertex past numCachedVertices. Example: 50 cached and
		// size 60 write 30 values at vertexOffset plus 50*3*4 = 600.
		int nv=(mesh.size()-numCachedVertices)*3;
		if(nv>0)
		{
			// Fails before writing when the coordinate array is shorter than the loaded vertices.
			if(mesh.getCoords()==null || 3*mesh.size()>mesh.getCoords().length)
			{
				Messages.error("mesh null or array does not contain all loaded data");
				return false;
			}
			try
			{
				int posOffset=vertexOffset+numCachedVertices*3*vertexElementSize;
				ff.seek(posOffset);
				ff.writeArray(mesh.getCoords(),numCachedVertices*3, nv);
				numCachedVertices=mesh.size();
				Messages.debugMsg("m_NumCachedVert = "+numCachedVertices);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in cached vertices "+ex);
				throw ex;
			}
		}
		return true;
	}
	
	///////////////////restore num vertices
	private final boolean restoreVertices(CacheFile ff,int nvert) throws IOException
	{
		////////fail if the cache holds fewer vertices than requested
		if(mesh==null||mesh.getCoords()==null||numCachedVertices<nvert)
		{
			Messages.error("AutoVue mesh cache: restore vertices wrong cache capacity");
			return false;
		}
		// Only vertices past the loaded size are read; a request at or below it succeeds without
		// reading.
		if(nvert>mesh.size())
		{
			mesh.ensureCapacity(nvert);
			// ensureCapacity is checked afterwards, and the restore fails if the array is still
			// too short.
			if(mesh.getCoords().length<3*nvert)
			{
				Messages.error("ERROR(AutoVue mesh cache): restoring vertices failed to reserve enough space");
				return false;
			}
			try
			{
				int posOffset=vertexOffset+mesh.size()*3*vertexElementSize;
				ff.seek(posOffset);
				ff.readArray(mesh.getCoords(),mesh.size()*3, (nvert-mesh.size())*3);
				Messages.debugMsg("AutoVue mesh cache: restore vertices from "+mesh.size()+" to"+nvert);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in restore vertices"+ex);
				throw ex;
			}
		}
		return true;
	}

	///////////////////append connectivity
	private final boolean appendConnectivity(CacheFile ff) throws IOException
	{
		// Connectivity is not cached when normals are compressed, matching the zero-length section
		// in computeSize.
		if(mesh.getNormalBits()!=null) return true;
		// Three indices per face, taken from polygon array 1, for faces not yet cached.
		int nv=(mesh.getFaceCount()-numCachedConnectivity)*3;
		if(nv>0)
		{
			try
			{
				int posOffset=connectivityOffset+numCachedConnectivity*3*connectivityElementSize;
				ff.seek(posOffset);
				ff.writeArray(mesh.getPolygonIndices()[1],numCachedConnectivity*3, nv);
				numCachedConnectivity=mesh.getFaceCount();
				Messages.debugMsg("m_NumCachedConnectivity = "+numCachedConnectivity);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in cached connectivity "+ex);
				throw ex;
			}
		}
		return true;
	}
		

	///////////////////restore connectivity
	private final boolean restoreConnectivity(CacheFile ff, int npoly) throws IOException
	{
		////////connectivity is not cached when normals are compressed
		if(mesh.getNormalBits()!=null) return true;
		// Fails when the index array is missing or the cache holds fewer faces than requested.
		if(mesh.getPolygonIndices()==null||mesh.getPolygonIndices()[1]==null||numCachedConnectivity<npoly)
			{
				Messages.error("AutoVue mesh cache: restore connectivity wrong cache capacity");
				return false;
			}
		// currentSize is counted in ints, three per loaded face, and is also the read position
		// within the section.
		int currentSize=3*mesh.getFaceCount();
		if(3*npoly>currentSize)
		{
			mesh.ensurePolygonCapacity(npoly);
			if(mesh.getPolygonIndices()[1].length<3*npoly)
			{
				Messages.error("ERROR(AutoVue mesh cache): restoring connectivity failed to reserve enough space");
				return false;
			}
			try
			{
				// Reading resumes after the indices of the currently loaded faces.
				int posOffset=connectivityOffset+currentSize*connectivityElementSize;
				ff.seek(posOffset);
				ff.readArray(mesh.getPolygonIndices()[1],currentSize, 3*npoly-currentSize);
				Messages.debugMsg("AutoVue mesh cache: restore connectivity from "+currentSize/3+" to"+npoly);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in restore connectivity"+ex);
				throw ex;
			}
		}
		return true;
	}
		
	///////////////////append normals
	private final boolean appendNormals(CacheFile ff) throws IOException
	{
		// Uncompressed branch: counts are normals, each written as three values starting after the
		// cached ones.
		if(mesh.getNormalBits()==null)
		{
			int nv=(mesh.getLoadedNormals()-numCachedNormals)*3;
			if(nv>0)
			{
				if(mesh.getNormalCoords()==null||3*mesh.getLoadedNormals()>mesh.getNormalCoords().length)
				{
					Messages.error("mesh null or array does not contain all loaded data");
					return false;
				}
				try
				{
					int posOffset=normalOffset+numCachedNormals*3*normalElementSize;
					ff.seek(posOffset);
					ff.writeArray(mesh.getNormalCoords(),numCachedNormals*3, nv);
					numCachedNormals=mesh.getLoadedNormals();
					Messages.debugMsg("Uncompressed :m_NumCachedNormals = "+numCachedNormals);
				}
				catch(IOException ex)
				{
					Messages.error("AutoVue mesh cache: ERROR in append Normals "+ex);
					throw ex;
				}
			}
			return true;
		}
		// Compressed branch: one bit-array entry per face corner, so the cached count here is in
		// entries, not normals.
		int nv=mesh.getFaceCount()*3;
		if(nv>numCachedNormals)
		{
			if(mesh.getNormalBits()==null)
			{
				Messages.error("AutoVue mesh cache: appendNormals no normals");
				return false;
			}
			BitArray normalID=mesh.getNormalBits();
			int dataOffset=0;
			// Writing restarts at the last byte already written, because that byte may have held
			// only part of its entries when it was stored.
			if(numCachedNormals>0) dataOffset=normalID.getByteLength(numCachedNormals)-1;
			int posOffset=normalOffset+dataOffset;
			// Length runs from that byte to the end of the bytes needed for all nv entries.
			int datalength=normalID.getByteLength(nv)-dataOffset;
			try
			{
				ff.seek(posOffset);
				normalID.write(ff,dataOffset,datalength);
				numCachedNormals=nv;
				Messages.debugMsg("Compressed m_NumCachedNormals = "+numCachedNormals);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in append normals"+ex);
				throw ex;
			}
		}
		return true;
	}
		

	///////////////////restore normals
	private final boolean restoreNormals(CacheFile ff,int nvert) throws IOException
	{
		////////fail unless cached normals contain normals for this many vertices
		if(nvert>numCachedNormals)
		{
			Messages.error("AutoVue mesh cache: restore normals FAILED asking for "+nvert+" but only "+
			numCachedNormals+" normals in cache");
			return false;
		}
		
		// nvert is in the same unit numCachedNormals was written in: normals when uncompressed,
		// corner entries when compressed.
		if(mesh.getNormalBits()==null)
		{
			////////if enough normals loaded then success otherwize load missing
			if(nvert>mesh.getLoadedNormals())
			{
				mesh.ensureNormalCapacity(nvert);
				if(mesh.getNormalCoords().length<3*nvert)
				{
					Messages.error("ERROR(AutoVue mesh cache): restoring normals failed to reserve enough space");
					return false;
				}
				try
				{
					int posOffset=normalOffset+mesh.getLoadedNormals()*3*normalElementSize;
					ff.seek(posOffset);
					// Reads the normals from the loaded count up to nvert, three values each.
					ff.readArray(mesh.getNormalCoords(),mesh.getLoadedNormals()*3, 3*(nvert-mesh.getLoadedNormals()));
					Messages.debugMsg("AutoVue mesh cache: restore normals from "+mesh.getLoadedNormals()+" to"+nvert);
				}
				catch(IOException ex)
				{
					Messages.error("AutoVue mesh cache: ERROR in restore vertices"+ex);
					throw ex;
				}
			}
			return true;
		}

		// Compressed entries already loaded are three per current face.
		int currentSize=3*mesh.getFaceCount();
		if(nvert>currentSize)
		{
			BitArray normalID=mesh.getNormalBits();
			normalID.reserve(nvert);
			int dataOffset=0;
			// Reading restarts at the last byte of the loaded entries, which may hold only part of
			// them.
			if(currentSize>0) dataOffset=normalID.getByteLength(currentSize)-1;
			int posOffset=normalOffset+dataOffset;
			int datalength=normalID.getByteLength(nvert)-dataOffset;
			try
			{
				ff.seek(posOffset);
				Messages.debugMsg("AutoVue mesh cache: restore normals");
				normalID.read((DataInput)ff,dataOffset,datalength);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in restore normals"+ex);
				throw ex;
			}
		}
		return true;
	}

	///////////////////append face IDs
	private final boolean appendFaceIds(CacheFile ff) throws IOException
	{
		// Without topology there is no face ID section, so appending succeeds with nothing to
		// write.
		if(mesh.getTopology()==null) return true;
		int nv=mesh.getFaceCount();
		if(nv>numCachedFaceIds)
		{
			if(mesh.getTopology().getFaceIds()==null)
			{
				Messages.error("appendFaceID, no faceIDs in mesh");
				return false;
			}
			BitArray faceID=mesh.getTopology().getFaceIds();
			int dataOffset=0;
			// As with compressed normals, the last written byte is written again so entries that
			// share it are included.
			if(numCachedFaceIds>0) dataOffset=faceID.getByteLength(numCachedFaceIds)-1;
			int posOffset=faceIdOffset+dataOffset;
			int datalength=faceID.getByteLength(nv)-dataOffset;
			try
			{
				ff.seek(posOffset);
				faceID.write(ff,dataOffset,datalength);
				numCachedFaceIds=nv;
				Messages.debugMsg("m_NumCachedFaceID = "+numCachedFaceIds);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in append faceID"+ex);
				throw ex;
			}
		}
		return true;
	}
		

	///////////////////restore face IDs
	private final boolean restoreFaceIds(CacheFile ff,int nv) throws IOException
	{
		////////success if no faceIDs loaded
		if(mesh.getTopology()==null) return true;
		// Fails when more faces are requested than face IDs were cached.
		if(nv>numCachedFaceIds)
		{
			Messages.error("AutoVue mesh cache: restore faceID FAILED");
			return false;
		}
		
		int currentSize= mesh.getFaceCount();
		// Only face IDs past the loaded face count are read; the bit array is reserved for nv
		// entries first.
		if(nv>currentSize)
		{
			BitArray faceID=mesh.getTopology().getFaceIds();
			faceID.reserve(nv);
			int dataOffset=0;
			if(currentSize>0) dataOffset=faceID.getByteLength(currentSize)-1;
			int posOffset=faceIdOffset+dataOffset;
			int datalength=faceID.getByteLength(nv)-dataOffset;
			try
			{
				ff.seek(posOffset);
				Messages.debugMsg("AutoVue mesh cache: restore faceID");
				faceID.read((DataInput)ff,dataOffset,datalength);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in restore faceID"+ex);
				throw ex;
			}
		}
		return true;
	}
		
	///////////////////cache neighbors
	private final boolean  appendNeighbors(CacheFile ff) throws IOException
	{
		// One neighbor int per vertex, written for vertices past numCachedNeighbors.
		if(mesh.size()>numCachedNeighbors)
		{
			// Fails when the neighbor array is missing or shorter than the loaded vertices.
			if(mesh.getMultiResolution().getNeighbors()==null || 
				mesh.size()>mesh.getMultiResolution().getNeighbors().length)
			{
				Messages.error("ERROR(AutoVue mesh cache): mesh null or array does not contain all loaded data");
				return false;
			}
			try
			{
				int offset=neighborOffset+numCachedNeighbors*neighborElementSize;
				ff.seek(offset);
				ff.writeArray(mesh.getMultiResolution().getNeighbors(),numCachedNeighbors, mesh.size()-numCachedNeighbors);
				numCachedNeighbors=mesh.size();
				Messages.debugMsg("m_NumCachedNeighbors = "+numCachedNeighbors);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in append neighbors"+ex);
				throw ex;
			}
		}
		return true;

	}
	///////////////////restore cached neighbors
	private final boolean  restoreNeighbors(CacheFile ff,int nv) throws IOException
	{
		//////if all neighbors are present,, try to load missing ones
		if(mesh==null||mesh.getMultiResolution()==null||mesh.getMultiResolution().getNeighbors()==null||numCachedNeighbors<nv)
		{
			Messages.error("restoreNeighbors failed");
			return false;
		}
		if(nv>mesh.size())
		{
			// The neighbor array is grown to nv before the missing tail is read into it.
			mesh.getMultiResolution().reserveNeighbors(nv);
			try
			{
				int offset=neighborOffset+mesh.size()*neighborElementSize;
				ff.seek(offset);
				ff.readArray(mesh.getMultiResolution().getNeighbors(),mesh.size(), (nv-mesh.size()));
				Messages.debugMsg("AutoVue mesh cache: restore neighbors from "+mesh.size()+" to"+nv);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in restore neighbors"+ex);
				throw ex;
			}
		}
		return true;
	}

	///////////////////cache history
	private final boolean appendHistory(CacheFile ff,MeshVertex.ResolutionHistory history) throws IOException
	{
		// Positions are written before data, and the data step runs only if the positions step
		// succeeded.
		if(history==null || history.getPositions()==null || history.getData()==null) return false;
		return appendHistoryPositions(ff,history) && appendHistoryBuffer(ff,history);
	}

	///////////////////restore history
	private final boolean restoreHistory(CacheFile ff,MeshVertex.ResolutionHistory history,int nv) throws IOException
	{
		//////load the history records missing for nv vertices
		if(history==null || mesh==null || mesh.getMultiResolution()==null) return false;
		// Nothing is loaded when fewer vertices than the loaded size are requested.
		if(nv<mesh.size() || history.getPositions()==null) return true;
		/////get number of records
		int nRec=1;
		int n0=nv;
		MeshVertex mv=mesh.getMultiResolution();
		int[] nh=mv.getNeighbors();
		// nRec counts one entry per vertex from depth to nv whose neighbor is not -1, plus one end
		// position. Example: depth 60, nv 63, vertices 60 and 62 recorded gives nRec 3.
		for(int i=mv.getDepth();i<n0;i++) if(nh[i]!=-1) nRec++;
		Messages.debugMsg("restoring nResHistory = "+nRec);
		history.reserveHistory(nRec,false);
		// The end of the loaded data is taken before positions are read, and it becomes the start
		// of the data read.
		int dataOffset=history.getPositions()[history.getSize()];
		if(restoreHistoryPositions(ff,history.getPositions(),history.getSize(),nRec))
		{
			// The last position read marks where the data for nRec-1 records ends.
			int dataEnd=history.getPositions()[nRec-1];
			history.reserveData(dataEnd);
			// The record count is set before the data is read, so it is already raised if that
			// read fails.
			history.size=nRec-1;
			return restoreHistoryBuffer(ff,history.getData(),dataOffset,dataEnd);
		}
		return false;
	}

	///////////////////cache history positions
	private final boolean  appendHistoryPositions(CacheFile ff, MeshVertex.ResolutionHistory history) throws IOException
	{
		// Positions have size+1 entries, the last one marking the end of the data.
		int nrec=history.getSize()+1;
		if(nrec>numCachedHistoryPositions)
		{
			int dataLength=nrec;
			if(dataLength>history.getPositions().length)
			{
				Messages.error("ERROR(AutoVue mesh cache): loaded size= "+dataLength+
					" allposition.length"+history.getPositions().length);
				return false;
			}
			try
			{
				int offset=historyPositionOffset+numCachedHistoryPositions*historyPositionElementSize;
				ff.seek(offset);
				// Writes only the positions past those already cached, at offsets counted in ints
				// from the section start.
				ff.writeArray(history.getPositions(),numCachedHistoryPositions, dataLength-numCachedHistoryPositions);
				numCachedHistoryPositions=nrec;
				Messages.debugMsg("m_NumCachedHistoryPositions = "+numCachedHistoryPositions);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in append positions"+ex);
				throw ex;
			}
		}
		return true;

	}
	///////////////////restore history positions
	private final boolean  restoreHistoryPositions(CacheFile ff, int[] allpos,int from, int nHist) throws IOException
	{
		//////load the missing history positions
		if(nHist>from)
		{
			if(allpos==null)
			{
				Messages.error("restoreHistoryPositions failed");
				return false;
			}
			try
			{
				int offset=historyPositionOffset+from*historyPositionElementSize;
				ff.seek(offset);
				ff.readArray(allpos,from, (nHist-from));
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in restore positions"+ex);
				throw ex;
			}
		}
		return true;
	}

	
	///////////////////cache history buffer
	private final boolean  appendHistoryBuffer(CacheFile ff, MeshVertex.ResolutionHistory history) throws IOException
	{
		if(history==null) return false;
		// The last position gives the total data length to be cached.
		int nh=history.getPositions()[history.getSize()];
		if(nh>numCachedHistoryBuffer)
		{
			if(history.getData()==null) return false;
			try
			{
				int offset=historyBufferOffset+numCachedHistoryBuffer*historyBufferElementSize;
				ff.seek(offset);
				ff.writeArray(history.getData(),numCachedHistoryBuffer, nh-numCachedHistoryBuffer);
				numCachedHistoryBuffer=nh;
				Messages.debugMsg("m_NumCachedHistoryBuffer = "+numCachedHistoryBuffer);
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in append history buffer"+ex);
				throw ex;
			}
		}
		return true;

	}
	///////////////////restore history buffer
	private final boolean  restoreHistoryBuffer(CacheFile ff, int[] data,int from, int nH) throws IOException
	{
		//////if all buffer is present, try to load missing part
		if(nH>from)
		{
			// Fails when the data array is missing or the cache holds less data than requested.
			if(data==null || numCachedHistoryBuffer<nH)
			{
				Messages.error("restoreHistoryPositions failed");
				return false;
			}
			try
			{
				int offset=historyBufferOffset+from*historyBufferElementSize;
				ff.seek(offset);
				ff.readArray(data,from, (nH-from));
			}
			catch(IOException ex)
			{
				Messages.error("AutoVue mesh cache: ERROR in restore history buffer"+ex);
				throw ex;
			}
		}
		return true;
	}
	
	/////////////////////////
	final int getNumMappedPolygons(){return numMappedPolygons;}

	private int[] getNumVertFromNumPoly(CacheFile ff, int nPoly) throws IOException
	{
		// Requests beyond the mapped range are an error; restoreMesh clamps nPoly before calling.
		if(nPoly>numMappedPolygons)
		{
			Messages.error("ERROR getNumVertFromNumPoly");
			throw new IOException("ERROR getNumVertFromNumPoly");
		}
		else if(nPoly==numMappedPolygons)
		{
			// At the mapped end the counts are known without reading the file.
			int[] ret=new int[2];
			ret[0]=numMappedPolygons;
			ret[1]=numMappedVertices;
			return ret;
		}
		// Reads the vertex count stored for polygon nPoly, then skips the following polygons with
		// the same value so the count ends at a group boundary. Example: entries 57,57,58 at
		// indices 11 to 13 with nPoly 11 return 13 polygons over 57 vertices.
		ff.seek(polyMapOffset+nPoly*polyMapElementSize);
		int nv=ff.readInt();
		int k=nv;
		int i=nPoly;
		// skip all polygons mapped to the same vertex
		while(i<numMappedPolygons && nv==k)
		{
			k=ff.readInt();
			i++;
		}
		int[] ret=new int[2];
		ret[0]=i;
		ret[1]=nv;
		return ret;
	}

}
