/*
 * Presents an ordered array of child GeomSurface parts as one geometry whose points, edges, faces
 * and polygons share a single running numbering. Most index lookups walk the parts in order,
 * adding each part's count until the running total reaches the requested index, then subtract the
 * earlier total to get the part-local index. The same parts array is held by a MeshTable (returned
 * by getStyle) and a MeshProperties (returned by getMarkup), and readFrom(ConvertedInputStream)
 * passes the current array to both when it finishes. reset nulls parts, topology and metrics, and
 * most methods use parts without a null check.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.CompositeGeometry;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.GeometryFactory;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeomTransformable;
import com.melsanor.geom3d.RayHit;
import com.melsanor.geom3d.TriangleSource;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.GeometryData;
import com.melsanor.util.CtlPointArray;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

class CompositeMesh implements CompositeGeometry
{
	private static final int TYPE_POINT = 0;

	private static final int TYPE_LINE = 1;

	private static final int TYPE_FACE = 2;

	private static final int TYPE_SOLID = 3;

	private static final int TYPE_SHELL = 4;

	private static final int TYPE_GROUP = 5;
	
	private static final int ROOT = 0;
	
	// sub-entity kinds: points, edges, faces
	private static final int KIND_ANY = 9;

	private static final int KIND_EDGE = 8;

	private static final int KIND_FACE = 7;

	private int typeCode;

	/**
	 * Holds the flags int read first from the stream; getFlags returns it.
	 */
	private int version;

	private GeomSurface[] parts;

	private MeshTable topology;

	private MeshProperties metrics;

	public CompositeMesh(int typeCode)
	{
		this(typeCode, null);
	}

	public CompositeMesh(int typeCode, GeomSurface[] parts)
	{
		// A null array becomes an empty one, which readFrom takes as the signal to build the parts
		// from the stream; parts must be set before MeshTable is built, because its constructor
		// reads getChildren().
		this.typeCode = typeCode;
		this.parts = parts != null ? parts : new GeomSurface[0];
		this.topology = new MeshTable(this);
		this.metrics = new MeshProperties(this);
	}

	@Override
	public int getTypeCode()
	{
		return typeCode;
	}

	@Override
	public int getSubTypeCount()
	{
		return 4;
	}

	@Override
	public int getLevel()
	{
		// The summed levels form the point numbering used as the offset in getBoundsFor and for
		// KIND_ANY hits in intersects.
		int n = 0;
		for (int i = 0; i < parts.length; i++)
			n += parts[i].getLevel();
		return n;
	}

	@Override
	public IntIterator getBounds()
	{
		return Util.succession(1, getLevel());
	}

	public synchronized double getWeight(int chld)
	{
		return 0;
	}

	@Override
	public PAN_CtlPoint getPoint(int chld, PAN_CtlPoint pt)
	{
		// A negative index is passed unchanged to the first part whose sub-type count is 1; null
		// when there is none.
		if (chld < 0)
		{
			for (int i = 0; i < parts.length; i++)
			{
				GeomSurface part = parts[i];
				if (part.getSubTypeCount() == 1)
					return part.getPoint(chld, pt);
			}
			return null;
		}

		int n = 0;
		for (int i = 0; i < parts.length; i++)
		{
			GeomSurface part = parts[i];
			// With part levels 4 and 6, index 7 fails the first test (4), passes at 10 and becomes
			// local index 7 - (10 - 6) = 1.
			if ((n += part.getLevel()) >= chld)
			{
				pt = part.getPoint(chld - (n - part.getLevel()), pt);
				// Parts with sub-type count 6 have their point transformed in place, so the
				// caller's pt receives the transformed value.
				if (part.getSubTypeCount() == 6)
					pt = ((AbstractMesh2) part).transformPointInPlace(pt, pt); 
				return pt;
			}
		}
		return null;
	}

	/**
	 * Returns the point indices of the given edge, shifted into the point
	 * numbering of this mesh.
	 */
	@Override
	public IntIterator getBoundsFor(int chld)
	{
		int n = 0;
		int pointCountOffset = 0;
		for (int i = 0; i < parts.length; i++)
		{
			GeomSurface part = parts[i];
			int linesCount = part.getStyle().getOrderCount(KIND_EDGE);
			if ((n += linesCount) >= chld)
			{
				int line = chld + linesCount - n;
				if (part.getSubTypeCount() == 1)
				{
					GeomCurve curves = part.getStyle();
					int curveParamCount = curves.getCurveParamCount(line);
					boolean closed = curves.isCurveClosed(line);
					boolean open = curves.isCurveOpen(line);
					// For a sub-type 1 part, a curve with three parameters that is closed or open
					// returns its indices without the point offset.
					if (curveParamCount == 3 && (closed || open))
						return part.getBoundsFor(line);
				}
				return offsetBy(part.getBoundsFor(line), pointCountOffset);
			}
			pointCountOffset += part.getLevel();
		}
		return null;
	}
	
	/**
	 * A zero offset returns the same iterator; otherwise the wrapper adds the offset to each value
	 * as it is read.
	 */
	private IntIterator offsetBy(final IntIterator iterator, final int offset)
	{
		if (offset == 0)
			return iterator;
		
		return new IntIterator()
		{
			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}

			@Override
			public int next() throws NoSuchElementException
			{
				return iterator.next() + offset;
			}
		};
	}

	@Override
	public GeomCurve getStyle()
	{
		return topology;
	}

	@Override
	public Evaluator getMarkup()
	{
		return metrics;
	}

	@Override
	public Object getAttribute(int chld)
	{
		return ((MeshTable) getStyle()).getObject(chld);
	}

	@Override
	public int getIndexOf(Object object, int chld)
	{
		// Index ROOT (0) answers 0 here and null in getValueOf without consulting the table; other
		// indices are face numbers resolved by MeshTable.
		if (chld == ROOT)
			return 0;
		return ((MeshTable) getStyle()).indexOf(object, chld);
	}

	@Override
	public Object getValueOf(Object object, int chld)
	{
		if (chld == ROOT)
			return null;
		return ((MeshTable) getStyle()).getObjectAt(object, chld);
	}

	@Override
	public void setVisible(boolean visible)
	{
	}

	private GeomTransformable createPart(int type, int dim)
	{
		// The dim argument receives the part's 1-based position; point and group types yield null.
		switch (type)
		{
		case TYPE_SOLID:
		case TYPE_FACE:
			return new CurveMesh(dim);

		case TYPE_SHELL:
			return new SphereMesh(dim);

		case TYPE_LINE:
			return new TorusSegment(dim);

		case TYPE_POINT:
		case TYPE_GROUP:
		default:
			return null;
		}
	}
	
	@Override
	public boolean readFrom(ConvertedInputStream stream)
	{
		boolean loaded = true;
		try
		{
			// Parts are read from the stream only when none were supplied; otherwise only the
			// trailing per-part records below are read.
			if (parts.length == 0)
			{
				version = stream.readInt(); //read flags
				int length = stream.readInt(); //read number of parts
				// Layout: flags int, part count int, one type byte per part, then each part's own
				// data in the same order.
				if (length < 0)
					throw new IOException("Invalid part count: " + length);

				// collect the part types as they are read, so storage follows the data in the stream
				ArrayList typeList = new ArrayList();
				for (int i = 0; i < length; i++)
					typeList.add(Integer.valueOf(stream.readByte()));

				int[] type = new int[typeList.size()];
				for (int i = 0; i < type.length; i++)
					type[i] = ((Integer) typeList.get(i)).intValue();

				GeomSurface[] p = new GeomSurface[type.length];
				for (int i = 0; i < p.length; i++)
				{
					GeomSurface part = null;

					// Point parts come from the factory and are followed by one byte that is read
					// and discarded.
					if (type[i] == TYPE_POINT)
					{
						part = GeometryFactory.createGeometry(i + 1);
						stream.readByte();
					}
					else
					{
						part = createPart(type[i], i + 1);
						// Group and unknown types cannot be read, so they end reading with an
						// IOException.
						if (part != null)
						{
							part.readFrom(stream);
						}
						else
							throw new IOException("Unsupported part type: " + type[i]);
					}
					p[i] = part;
				}
				// The new array replaces parts only after every part was built, so an exception
				// while building leaves the earlier array in place.
				parts = p;
			}

			for (int i = 0; i < parts.length; i++)
			{
				GeomSurface part = parts[i];
				// The int is read only for sub-type 1 parts because of short-circuit evaluation;
				// other parts consume nothing from the stream here.
				if (part.getSubTypeCount() == 1 && stream.readInt() == 0)
				{
					stream.readInt();
					stream.readByte();
					stream.readInt();
					stream.getFilePointer();
					part.readFrom(stream); 
					stream.readInt();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			loaded = false;
		}

		// Runs on success and on failure, so the table and properties always see the current parts
		// array.
		topology.setChildren(parts);
		metrics.setParts(parts);
		return loaded;
	}

	@Override
	public boolean isValid()
	{
		return false;
	}

	@Override
	public boolean intersects(PAN_CtlPoint p1, PAN_CtlPoint p2, double tolerancePixels, List hits, GeometryContext context)
	{
		// running counts of points, edges, faces and polygons of the preceding parts,
		// used to shift each part's hit ids into this mesh's numbering
		int iFor = 0, jFor = 0, kFor = 0, lFor = 0;
		for (int i = 0; i < parts.length; i++)
		{
			GeomSurface part = parts[i];
			ArrayList partHits = new ArrayList();
			part.intersects(p1, p2, tolerancePixels, partHits, context);
			for (Iterator j = partHits.iterator(); j.hasNext();)
			{
				RayHit hit = (RayHit) j.next();
				switch (hit.getSubEntityType())
				{
				case KIND_FACE:
					hit.setSubEntityId(hit.getSubEntityId() + kFor);
					break;

				case KIND_EDGE:
					hit.setSubEntityId(hit.getSubEntityId() + jFor);
					break;

				case KIND_ANY:
					hit.setSubEntityId(hit.getSubEntityId() + iFor);
					break;
				}
				// A zero snap id is left as it is; only nonzero ids are shifted.
				if (hit.getSnapFaceId() != 0)
					hit.setSnapFaceId(hit.getSnapFaceId() + kFor);
				if (hit.getSnapPolygonId() != 0)
					hit.setSnapPolygonId(hit.getSnapPolygonId() + lFor);
				hits.add(hit);
			}
			iFor += part.getLevel();
			jFor += part.getStyle().getOrderCount(KIND_EDGE);
			kFor += part.getStyle().getOrderCount(KIND_FACE);
			lFor += part.getCountA();
		}
		return true;
	}

	@Override
	public int getFlags()
	{
		return version;
	}

	@Override
	public PAN_CtlRange getRange(PAN_CtlRange range)
	{
		PAN_CtlRange r = null;
		for (int i = 0; i < parts.length; i++)
		{
			// The first non-null part range becomes the accumulator and the later ones are added
			// into it.
			PAN_CtlRange t = parts[i].getRange((PAN_CtlRange) null);
			if (t != null)
			{
				if (r == null)
					r = t;
				else
					r.add(t);
			}
		}
		// With no part range the result is null even when the caller passed a range; a passed
		// range is filled via setRange and returned.
		if (r == null)
			range = null;
		else if (range != null)
			range.setRange(r);
		else
			range = r;
		return range;
	}

	@Override
	public boolean isHidden()
	{
		return false;
	}

	@Override
	public boolean isSelectable()
	{
		return false;
	}

	@Override
	public boolean isPickable()
	{
		return false;
	}

	@Override
	public long getId()
	{
		// Largest part id, or 0 when there are no parts or every id is negative.
		long n = 0;
		for (int i = 0; i < parts.length; i++)
			n = Math.max(n, parts[i].getId());
		return n;
	}

	@Override
	public int getCountA()
	{
		// The summed counts form the polygon numbering used by getIndexBetween, transformPoints,
		// getEdgeIterator and the offset in getLoopIterator.
		int n = 0;
		for (int i = 0; i < parts.length; i++)
			n += parts[i].getCountA();
		return n;
	}

	@Override
	public int readFrom(GeometryData data)
	{
		int close = 0;
		for (int i = 0; i < parts.length; i++)
			close += parts[i].readFrom(data);
		return close;
	}

	@Override
	public final int getIndexBetween(int chld, int i)
	{
		int n = 0;
		for (int j = 0; j < parts.length; j++)
		{
			GeomSurface part = parts[j];
			// An index beyond the total count falls through and yields 0.
			if ((n += part.getCountA()) >= chld)
				return part.getIndexBetween(chld - (n - part.getCountA()), i);
		}
		return 0;
	}

	@Override
	public final int getPointCount()
	{
		int n = 0;
		for (int i = 0; i < parts.length; i++)
			n += parts[i].getPointCount();
		return n;
	}

	@Override
	public IntIterator getEdgeIterator()
	{
		return Util.succession(1, getCountA());
	}

	@Override
	public IntIterator getLoopIterator(int chld)
	{
		int skip = 0;
		int n = 0;
		for (int i = 0; i < parts.length; i++)
		{
			GeomSurface part = parts[i];
			int face = part.getStyle().getOrderCount(KIND_FACE);
			// The part is chosen by face count but its loop values are shifted by the polygon
			// counts of earlier parts: with face counts 2 and 3 and a first-part count of 5, face
			// 4 becomes local 4 + 3 - 5 = 2, offset 5.
			if ((skip += face) >= chld)
				return offsetBy(part.getLoopIterator(chld + face - skip), n);
			n += part.getCountA();
		}
		return null;
	}

	@Override
	public void transformPoints(int chld, PAN_CtlPoint[] ptQ, PAN_CtlPoint[] ptR)
	{
		int n = 0;
		for (int i = 0; i < parts.length; i++)
		{
			GeomSurface part = parts[i];
			// An index beyond the total count leaves ptQ and ptR untouched.
			if ((n += part.getCountA()) >= chld)
			{
				chld = chld - (n - part.getCountA());
				if (part.getSubTypeCount() == 6)
					((AbstractMesh2) part).transformPoints(chld, ptQ, ptR, true);
				else
					part.transformPoints(chld, ptQ, ptR);
				return;
			}
		}
	}
	
	public int mapIndex(int i, int len)
	{
		return len;
	}

	@Override
	public Enumeration getEnumerationAt(final PAN_CtlPoint ctlPoint)
	{
		// The array is captured now, so a later readFrom that assigns a new array or reset does
		// not change what this enumeration walks.
		final GeomSurface[] delegates = parts;

		return new Enumeration()
		{
			int index = -1;

			Enumeration delegate = null;

			@Override
			public boolean hasMoreElements()
			{
				if (delegate != null)
				{
					if (delegate.hasMoreElements())
						return true;
				}

				// Moves to the next part's enumeration and checks again, so parts with no elements
				// are skipped.
				if (++index < delegates.length)
				{
					delegate = delegates[index].getEnumerationAt(ctlPoint);
					return hasMoreElements();
				}
				else
					return false;
			}

			@Override
			public Object nextElement()
			{
				if (!hasMoreElements())
					throw new NoSuchElementException("Out of enumeration scope");

				return delegate.nextElement();
			}
		};
	}

	@Override
	public int getFaceCount(int chldCount)
	{
		return ((MeshTable) getStyle()).indexOf(null, chldCount);
	}

	@Override
	public GeomCounts getCounts()
	{
		// Returns the counts of the first part that has any; earlier parts that return null are
		// skipped.
		for (int i = 0; i < parts.length; i++)
		{
			GeomCounts counts = parts[i].getCounts();
			if (counts != null)
				return counts;
		}
		return null;
	}

	@Override
	public GeomSolid getSolidForPlane(PAN_CtlPlane ctlPlane, CtlPointArray out)
	{
		ArrayList partSolids = new ArrayList();
		for (int i = 0; i < parts.length; i++)
		{
			GeomSolid solid = parts[i].getSolidForPlane(ctlPlane, out);
			if (solid != null)
				partSolids.add(solid);
		}
		GeomSolid[] partArray = new GeomSolid[partSolids.size()];
		partSolids.toArray(partArray);
		// A CompositeSolid is returned even when no part produced a solid, and every part writes
		// into the same out array.
		return new CompositeSolid(-1, partArray);
	}

	@Override
	public boolean isFlagSet(byte flag)
	{
		if (parts == null)
			return false;
		GeomSurface[] surfaces = parts;
		boolean foundSolid = false;
		for (int i = 0; i < surfaces.length; i++)
		{
			// True as soon as any one part has the flag set.
			if (surfaces[i].isFlagSet(flag))
			{
				foundSolid = true;
				break;
			}
		}
		return foundSolid;
	}

	@Override
	public void setFlag(byte flag)
	{
		if (parts == null)
			return;
		GeomSurface[] surfaces = parts;
		// The flag is set on every part.
		for (int i = 0; i < surfaces.length; i++)
			surfaces[i].setFlag(flag);
	}

	@Override
	public TriangleSource getSurfaceForMap(Map textures)
	{
		return null;
	}

	@Override
	public void reset()
	{
		GeomSurface[] p = parts;
		// Each part is reset before the references are dropped.
		for (int i = 0; p != null && i < p.length; i++)
			p[i].reset();
		parts = null;
		topology = null;
		metrics = null;
	}

	@Override
	public GeomSurface[] getChildren()
	{
		// Returns the live array, not a copy, which is also the array the MeshTable holds.
		return parts;
	}
}
