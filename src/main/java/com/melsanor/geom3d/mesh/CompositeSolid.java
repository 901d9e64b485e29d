/*
 * Presents an array of solids as one solid by numbering their points, edges and solids one after
 * another across the parts. The id-based queries walk the parts in order and add up each part's
 * count until the running total reaches the requested id. They then pass the local id to that
 * part. Point counts come from getLevel and edge counts from each part's style with KIND_EDGE, so
 * the two must match how the parts number their own entities. Topology and measures go to a
 * MeshTable and a MeshProperties built from the same parts array. Validity and selectability need
 * every part, while pickability needs only one.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.RayHit;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Section wire made of the section wires of the parts of a composite mesh: points, edges and
 * solids are numbered across all parts in array order, in the same way as CompositeMesh.
 */
class CompositeSolid implements GeomSolid
{
	/**
	 * Child id that stands for the solid itself in getIndexOf and getValueOf.
	 */
	private static final int ROOT = 0;

	// sub-entity kinds: points, edges
	private static final int KIND_ANY = 9;

	private static final int KIND_EDGE = 8;

	private int typeCode;

	private GeomSolid[] parts;

	private MeshTable topology;

	private MeshProperties metrics;

	public CompositeSolid(int typeCode, GeomSolid[] parts)
	{
		this.typeCode = typeCode;
		// A null array becomes empty, so each loop below runs zero times and the sums give 0.
		this.parts = parts != null ? parts : new GeomSolid[0];
		// Built once here from the same array that the loops below read.
		this.topology = new MeshTable(this.parts);
		this.metrics = new MeshProperties(this.parts);
	}

	@Override
	public int getTypeCode()
	{
		return typeCode;
	}

	/**
	 * Same sub-type as the wire meshes it is made of.
	 */
	@Override
	public int getSubTypeCount()
	{
		return 3;
	}

	@Override
	public void reset()
	{
		for (int i = 0; i < parts.length; i++)
			parts[i].reset();
	}

	@Override
	public int getLevel()
	{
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

	/**
	 * Returns the point ids of the given edge, shifted by the points of the preceding parts.
	 */
	@Override
	public IntIterator getBoundsFor(int chld)
	{
		// The running edge total picks the part, and pointCountOffset collects the levels of the
		// parts before it.
		int n = 0;
		int pointCountOffset = 0;
		for (int i = 0; i < parts.length; i++)
		{
			GeomSolid part = parts[i];
			int linesCount = part.getStyle().getOrderCount(KIND_EDGE);
			// Ids are 1-based. With parts of 2 and 3 edges, chld 4 passes part 0 (n = 2), then n =
			// 5 >= 4 selects part 1 with local edge 4 + 3 - 5 = 2, and its point ids are raised by
			// part 0's level.
			if ((n += linesCount) >= chld)
				return offsetBy(part.getBoundsFor(chld + linesCount - n), pointCountOffset);
			pointCountOffset += part.getLevel();
		}
		// Ids above the total edge count give null.
		return null;
	}

	private IntIterator offsetBy(final IntIterator iterator, final int offset)
	{
		// No wrapper is needed for the first part or for an edge the part does not have.
		if (offset == 0 || iterator == null)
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
	public PAN_CtlPoint getPoint(int chld, PAN_CtlPoint pt)
	{
		int n = 0;
		for (int i = 0; i < parts.length; i++)
		{
			GeomSolid part = parts[i];
			// With levels 6 and 9, chld 8 passes part 0 (n = 6), reaches n = 15 at part 1, and
			// asks it for local point 8 - 6 = 2.
			if ((n += part.getLevel()) >= chld)
				return part.getPoint(chld - (n - part.getLevel()), pt);
		}
		return null;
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
		return topology.getObject(chld);
	}

	@Override
	public int getIndexOf(Object object, int chld)
	{
		if (chld == ROOT)
			return 0;
		return topology.indexOf(object, chld);
	}

	@Override
	public Object getValueOf(Object object, int chld)
	{
		if (chld == ROOT)
			return null;
		return topology.getObjectAt(object, chld);
	}

	@Override
	public void setVisible(boolean visible)
	{
		for (int i = 0; i < parts.length; i++)
			parts[i].setVisible(visible);
	}

	/**
	 * Built from computed sections only, never read from a stream.
	 */
	@Override
	public boolean readFrom(ConvertedInputStream input)
	{
		return false;
	}

	/**
	 * Empty when every part is.
	 */
	@Override
	public boolean isValid()
	{
		for (int i = 0; i < parts.length; i++)
			if (!parts[i].isValid())
				return false;
		return true;
	}

	@Override
	public boolean intersects(PAN_CtlPoint p1, PAN_CtlPoint p2, double tolerancePixels, List hits, GeometryContext context)
	{
		// running counts of points and edges of the preceding parts
		int pointOffset = 0, edgeOffset = 0;
		for (int i = 0; i < parts.length; i++)
		{
			GeomSolid part = parts[i];
			ArrayList partHits = new ArrayList();
			// Each part fills its own list, so its local ids can be shifted before they join the
			// shared hits list.
			part.intersects(p1, p2, tolerancePixels, partHits, context);
			for (Iterator j = partHits.iterator(); j.hasNext();)
			{
				RayHit hit = (RayHit) j.next();
				// Edge hits shift by the edges of the parts before, point hits by their points;
				// other kinds keep their ids.
				if (hit.getSubEntityType() == KIND_EDGE)
					hit.setSubEntityId(hit.getSubEntityId() + edgeOffset);
				else if (hit.getSubEntityType() == KIND_ANY)
					hit.setSubEntityId(hit.getSubEntityId() + pointOffset);
				hits.add(hit);
			}
			// The offsets grow only after this part's hits are shifted, so the hits of part 0 keep
			// their ids.
			pointOffset += part.getLevel();
			edgeOffset += part.getStyle().getOrderCount(KIND_EDGE);
		}
		return true;
	}

	@Override
	public int getFlags()
	{
		int flags = 0;
		for (int i = 0; i < parts.length; i++)
			flags |= parts[i].getFlags();
		return flags;
	}

	@Override
	public PAN_CtlRange getRange(PAN_CtlRange range)
	{
		PAN_CtlRange r = null;
		for (int i = 0; i < parts.length; i++)
		{
			// Asked with null so that each part returns a range of its own; the first one found
			// takes in the others through add.
			PAN_CtlRange t = parts[i].getRange((PAN_CtlRange) null);
			if (t != null)
			{
				if (r == null)
					r = t;
				else
					r.add(t);
			}
		}
		if (r == null)
			return null;
		if (range == null)
			return r;
		// A range passed in is set to the union and returned; with no parts or no part ranges the
		// result is null and the range passed in is left as it was.
		range.setRange(r);
		return range;
	}

	@Override
	public boolean isHidden()
	{
		return false;
	}

	/**
	 * True when every part answers true, as for isValid.
	 */
	@Override
	public boolean isSelectable()
	{
		for (int i = 0; i < parts.length; i++)
			if (!parts[i].isSelectable())
				return false;
		return true;
	}

	/**
	 * Pickable when any part is.
	 */
	@Override
	public boolean isPickable()
	{
		for (int i = 0; i < parts.length; i++)
			if (parts[i].isPickable())
				return true;
		return false;
	}

	@Override
	public long getId()
	{
		// Starts at 0, so with no parts, or only negative ids, the result is 0.
		long n = 0;
		for (int i = 0; i < parts.length; i++)
			n = Math.max(n, parts[i].getId());
		return n;
	}

	@Override
	public int getSolidCount()
	{
		int n = 0;
		for (int i = 0; i < parts.length; i++)
			n += parts[i].getSolidCount();
		return n;
	}

	@Override
	public IntIterator getSolidIterator()
	{
		return Util.succession(1, getSolidCount());
	}

	@Override
	public void transformSolid(int index, PAN_CtlPoint start, PAN_CtlPoint end)
	{
		int n = 0;
		for (int i = 0; i < parts.length; i++)
		{
			GeomSolid part = parts[i];
			// Same running-count mapping as getPoint; an index beyond the total solid count does
			// nothing.
			if ((n += part.getSolidCount()) >= index)
			{
				part.transformSolid(index - (n - part.getSolidCount()), start, end);
				return;
			}
		}
	}

	/**
	 * Joins the section faces of the parts into one composite; null when no part gives faces.
	 */
	@Override
	public GeomSurface getSurfaceForPlane(PAN_CtlPlane plane, Tesselator tess)
	{
		ArrayList surfaces = new ArrayList();
		for (int i = 0; i < parts.length; i++)
		{
			GeomSurface surface = parts[i].getSurfaceForPlane(plane, tess);
			if (surface != null)
				surfaces.add(surface);
		}
		if (surfaces.isEmpty())
			return null;
		GeomSurface[] array = new GeomSurface[surfaces.size()];
		surfaces.toArray(array);
		// Joins the section faces in a CompositeMesh with type code -1.
		return new CompositeMesh(-1, array);
	}
}
