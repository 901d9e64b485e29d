/*
 * Resolves curve, face and point queries on a composite by finding the child that owns the
 * requested index and asking that child's own GeomCurve (its getStyle) with a local index.
 * findChild adds up each child's count for the kind (edges, faces, or levels for KIND_ANY) until
 * the running total reaches the index, and offsetOfChild sums the same counts for the children
 * before it; the local index is the difference. Edge-numbered queries use KIND_EDGE and
 * face-numbered ones use KIND_FACE, and each returns 0, false or null when the index lies past
 * every child. The children array is the one CompositeMesh passes in, and setChildren replaces it
 * after that mesh reads its parts.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Util;

import java.util.NoSuchElementException;

public class MeshTable implements GeomCurve
{
	private static final int ROOT = 0;

	// sub-entity kinds: points, edges, faces
	private static final int KIND_ANY = 9;

	private static final int KIND_EDGE = 8;

	private static final int KIND_FACE = 7;

	private GeometryEntity[] children;

	public MeshTable(CompositeMesh mesh)
	{
		setChildren(mesh.getChildren());
	}

	public MeshTable(GeometryEntity[] children)
	{
		setChildren(children);
	}

	void setChildren(GeometryEntity[] children)
	{
		this.children = children;
	}

	@Override
	public int getOrderCount(int kind)
	{
		int count = 0;
		GeometryEntity[] children = this.children;
		for (int i = 0; i < children.length; i++)
		{
			// Null children add nothing to the total.
			if (children[i] != null)
				count += children[i].getStyle().getOrderCount(kind);
		}
		return count;
	}

	@Override
	public IntIterator getCurveIterator(int kind)
	{
		// For KIND_ANY the children's iterators are chained and their values returned as each
		// child gives them, with no offset; any other kind counts 1 up to the summed total.
		if (kind == KIND_ANY)
		{
			return new IntIterator()
			{
				int index = 0;

				IntIterator current = null;

				@Override
				public boolean hasNext()
				{
					// first, are we still in the current loop?
					if ((current != null) && (current.hasNext()))
						return true;

					// out of loop: find the next one
					if (index < children.length)
					{
						// This reads the table's current children field on every call, so
						// setChildren while iterating changes what is walked.
						current = children[index++].getStyle().getCurveIterator(kind);

						// check again recursively
						return hasNext();
					}

					return false;
				}

				@Override
				public int next()
				{
					if (!hasNext())
					{
						throw new NoSuchElementException("Out of enumerator scoop");
					}
					return current.next();
				}
			};
		}
		else
			return Util.succession(1, getOrderCount(kind));
	}

	@Override
	public int getCurveIndex(int kind, int index)
	{
		// The same kind is used to find the child and to compute its offset, keeping the local
		// index consistent.
		GeometryEntity child = findChild(index, kind);
		if (child != null)
			return child.getStyle().getCurveIndex(kind, index - offsetOfChild(child, kind));
		else
			return 0;
	}

	@Override
	public IntIterator getCurveSegments(int kind, int index)
	{
		GeometryEntity child = findChild(index, kind);
		if (child != null)
			return child.getStyle().getCurveSegments(kind, index - offsetOfChild(child, kind));
		else
			return null;
	}

	@Override
	public int getCurveStart(int kind, int index)
	{
		GeometryEntity child = findChild(index, kind);
		if (child != null)
			return child.getStyle().getCurveStart(kind, index - offsetOfChild(child, kind));
		else
			return 0;
	}

	@Override
	public int getCurveParamCount(int curveIndex)
	{
		// Curve indices here are edge numbers, so children are located by their edge counts.
		GeometryEntity child = findChild(curveIndex, KIND_EDGE);
		if (child != null)
			return child.getStyle().getCurveParamCount(curveIndex - offsetOfChild(child, KIND_EDGE));
		else
			return 0;
	}

	@Override
	public PAN_CtlPoint getCurvePointD(int curveIndex, PAN_CtlPoint p)
	{
		GeometryEntity child = findChild(curveIndex, KIND_EDGE);
		if (child != null)
			return child.getStyle().getCurvePointD(curveIndex - offsetOfChild(child, KIND_EDGE), p);
		else
			return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointE(int curveIndex, PAN_CtlPoint p)
	{
		GeometryEntity child = findChild(curveIndex, KIND_EDGE);
		if (child != null)
			return child.getStyle().getCurvePointE(curveIndex - offsetOfChild(child, KIND_EDGE), p);
		else
			return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointF(int curveIndex, PAN_CtlPoint p)
	{
		GeometryEntity child = findChild(curveIndex, KIND_EDGE);
		if (child != null)
			return child.getStyle().getCurvePointF(curveIndex - offsetOfChild(child, KIND_EDGE), p);
		else
			return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointG(int curveIndex, PAN_CtlPoint p)
	{
		GeometryEntity child = findChild(curveIndex, KIND_EDGE);
		if (child != null)
			return child.getStyle().getCurvePointG(curveIndex - offsetOfChild(child, KIND_EDGE), p);
		else
			return null;
	}

	@Override
	public synchronized double getCurveLength(int curveIndex)
	{
		// XXX not implemented
		return 0;
	}

	@Override
	public VueArcInfo getArcInfo(int curveIndex)
	{
		GeometryEntity child = findChild(curveIndex, KIND_EDGE);
		if (child != null)
			return child.getStyle().getArcInfo(curveIndex - offsetOfChild(child, KIND_EDGE));
		else
			return null;

	}

	@Override
	public boolean isCurveClosed(int curveIndex)
	{
		GeometryEntity child = findChild(curveIndex, KIND_EDGE);
		if (child != null)
			return child.getStyle().isCurveClosed(curveIndex - offsetOfChild(child, KIND_EDGE));
		else
			return false;
	}

	@Override
	public boolean isCurveOpen(int curveIndex)
	{
		GeometryEntity child = findChild(curveIndex, KIND_EDGE);
		if (child != null)
			return child.getStyle().isCurveOpen(curveIndex - offsetOfChild(child, KIND_EDGE));
		else
			return false;
	}

	@Override
	public int getCurveKind(int curveIndex)
	{
		// From here on curve indices are face numbers, located by face counts.
		GeometryEntity child = findChild(curveIndex, KIND_FACE);
		if (child != null)
			return child.getStyle().getCurveKind(curveIndex - offsetOfChild(child, KIND_FACE));
		else
			return 0;
	}

	@Override
	public PAN_CtlPoint getCurvePointH(int curveIndex, PAN_CtlPoint p)
	{
		GeometryEntity child = findChild(curveIndex, KIND_FACE);
		if (child != null)
			return child.getStyle().getCurvePointH(curveIndex - offsetOfChild(child, KIND_FACE), p);
		else
			return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointI(int curveIndex, PAN_CtlPoint p)
	{
		GeometryEntity child = findChild(curveIndex, KIND_FACE);
		if (child != null)
			return child.getStyle().getCurvePointI(curveIndex - offsetOfChild(child, KIND_FACE), p);
		else
			return null;
	}

	@Override
	public int getCurveOrder(int curveIndex)
	{
		GeometryEntity[] children = this.children;
		// running polygon count of the preceding children
		int countPoints = 0;

		// we need to add to the loop index, the number of already counted loop
		// points
		int countLoops = 0;

		for (int i = 0; i < children.length; i++)
		{
			GeometryEntity child = children[i];
			if (child.getSubTypeCount() == 1)
			{
				GeomSurface surface = (GeomSurface) child;

				countPoints += surface.getCountA();

				// we have a hit!
				if (countPoints > curveIndex)
				{
					int ptIndex = curveIndex - (countPoints - surface.getCountA());
					return surface.getStyle().getCurveOrder(ptIndex) + countLoops;
				}

				// add the loop count also
				countLoops += surface.getStyle().getOrderCount(KIND_FACE);
			}
		}
		return 0;
	}

	private GeometryEntity findChild(int index, int kind)
	{
		GeometryEntity[] children = this.children;
		// running count of sub-entities of the given kind
		int countPoint = 0;

		for (int i = 0; i < children.length; i++)
		{
			GeometryEntity child = children[i];

			if (kind == KIND_ANY)
				countPoint += child.getLevel();
			else
				countPoint += child.getStyle().getOrderCount(kind);

			// check if we've found it (we count from 1)
			if (countPoint >= index)
				return child;

		}
		return null;
	}

	private int offsetOfChild(GeometryEntity child, int kind)
	{
		GeometryEntity[] children = this.children;
		// count of sub-entities of the given kind before the child
		int countPoint = 0;

		for (int i = 0; i < children.length; i++)
		{
			// Children are matched by identity; a child absent from the array gets the total of
			// all counts.
			if (children[i] == child)
				return countPoint;

			if (kind == KIND_ANY)
				countPoint += children[i].getLevel();
			else
				countPoint += children[i].getStyle().getOrderCount(kind);
		}
		return countPoint;
	}

	@Override
	public PAN_CtlPoint getPoint(int index, PAN_CtlPoint point)
	{
		// A negative index goes unchanged to the first sub-type 1 child, as in
		// CompositeMesh.getPoint.
		if (index < 0)
		{
			for (int i = 0; i < children.length; i++)
			{
				GeomSurface part = (GeomSurface) children[i
						];
				if (part.getSubTypeCount() == 1)
					return part.getPoint(index, point);
			}
			return null;
		}
		else
		// divide and conquer
		{
			GeometryEntity child = findChild(index, KIND_ANY);
			if (child != null)
			{
				PAN_CtlPoint p = child.getStyle().getPoint(index - offsetOfChild(child, KIND_ANY), point);
				// Sub-type 6 children have the point transformed in place before it is returned.
				if (child.getSubTypeCount() == 6)
					p = ((AbstractMesh2)child).transformPointInPlace(p,p);
				return p;
			}
			else
				return null;
		}
	}

	/**
	 * Looks the face up in the topology of the child that holds it and returns
	 * the result in this table's face numbering.
	 */
	int indexOf(Object object, int index)
	{
		GeometryEntity child = findChild(index, KIND_FACE);
		if (child != null)
		{
			int offset = offsetOfChild(child, KIND_FACE);
			// The child's style must be a MeshTopology; its local face id is shifted back by the
			// offset, so face 6 in a child whose offset is 4 is looked up as 2 and the answer is
			// raised by 4.
			return ((MeshTopology) child.getStyle()).getFaceColorId(object, index - offset) + offset;
		}
		else
			return 0;
	}

	public Object getObjectAt(Object object, int index)
	{
		GeometryEntity child = findChild(index, KIND_FACE);
		if (child != null)
			return child.getValueOf(object, index - offsetOfChild(child, KIND_FACE));
		else
			return null;
	}

	public Object getObject(int index)
	{
		GeometryEntity child = findChild(index, KIND_FACE);
		if (child != null)
			return child.getAttribute(index - offsetOfChild(child, KIND_FACE));
		else
			return null;
	}

	@Override
	public boolean readFrom(ConvertedInputStream stream)
	{
		GeometryEntity[] children = this.children;
		if (children == null)
			return false;

		boolean status = true;
		for (int i = 0; i < children.length; i++)
		{
			// only triangle meshes are read here
			if (children[i] instanceof TriangleMesh)
			{
				GeometryEntity child = children[i];
				// The combined status is collected and reported to the caller.
				status &= child.getStyle().readFrom(stream);
			}
		}
		return status;
	}

	@Override
	public boolean isValid()
	{
		GeometryEntity children[] = this.children;

		// An empty or missing children array counts as valid.
		if (children == null || children.length == 0)
			return true;

		for (int i = 0; i < children.length; i++)
		{
			GeometryEntity child = children[i];

			if (child.getSubTypeCount() == 1)
			{
				// One valid sub-type 1 child is enough; when none is, including when no child has
				// sub-type 1, the result is false.
				if (child.getStyle().isValid())
					return true;
			}
		}
		return false;
	}

	@Override
	public int getCurveFlag(int i, int index)
	{
		return index;
	}

	@Override
	public int getCurveEnd(int i, int index)
	{
		// The end is always one past the given index, and the first argument is ignored here as in
		// getCurveFlag.
		return index + 1;
	}
}
