package com.melsanor.geom3d.mesh;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeometryException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A cone segment (a cylinder when both radii are equal) between a base circle and a top circle,
 * tessellated into quads around the axis, each split into two triangles, with optional end caps.
 * Points are in local space, where the base circle lies at z = 0 and the top circle at z =
 * height; the transform places the segment in space.
 */
class CurveMesh extends AbstractMesh2 implements GeomCurve
{
	/**
	 * Each of the 16 steps around the axis is one side quad of two triangles.
	 */
	private static final int SEGMENTS = 16;

	private double baseRadius = 1;

	private double topRadius = 1;

	private double height = 1;

	private boolean capped = false;

	public CurveMesh(int typeCode)
	{
		super(typeCode);
		// Origin with x along x and the axis along z, so y = (0, 0, 1) x (1, 0, 0) = (0, 1, 0) and
		// the segment sits in place.
		this.transform = buildTransform(new PAN_CtlPoint(), new PAN_CtlPoint(1, 0, 0), new PAN_CtlPoint(0, 0, 1));
	}

	/**
	 * Local frame: axis0 is x, the segment axis is z, and y = z x x keeps the frame right-handed.
	 */
	private HMatrix buildTransform(PAN_CtlPoint translation, PAN_CtlPoint axis0, PAN_CtlPoint axis)
	{
		// Nothing is normalized here. The frame is orthonormal only when axis and axis0 are
		// perpendicular unit vectors.
		PAN_CtlPoint y = axis.cross(axis0, null);
		HMatrix trans = new HMatrix(axis0, y, axis);
		trans.translate(translation, true);
		return trans;
	}

	@Override
	public PAN_CtlRange getRange(PAN_CtlRange range)
	{
		return computeRange(range, true);
	}

	@Override
	PAN_CtlRange computeRange(PAN_CtlRange range, boolean isGlobal)
	{
		if (range == null)
			range = new PAN_CtlRange();
		// The local box fits the larger radius and runs from z = 0 to the height. It is moved to
		// global space only when isGlobal is set.
		double r = Math.max(baseRadius, topRadius);
		range.min.setPoint(-r, -r, 0);
		range.max.setPoint(r, r, height);
		if (isGlobal)
			Vue3DUtil.transform(this.transform, range, null, range);
		return range;
	}

	// three vertex indices per triangle
	@Override
	public int getLevel()
	{
		// Vertex v is corner (v - 1) % 3 of triangle (v - 1) / 3 + 1. This gives 96 vertices
		// uncapped and 192 capped.
		return getCountA() * 3;
	}

	@Override
	public IntIterator getBounds()
	{
		return Util.succession(1, getLevel());
	}

	/**
	 * Walks the base circle (edge 1) or the top circle (edge 2) through the side triangles and
	 * closes on the first vertex. Quad j has the triangles (B(j), B(j+1), T(j+1)) and (T(j+1),
	 * T(j), B(j)), so B(j) is vertex 6j + 1 and T(j) is vertex 6j + 5.
	 */
	@Override
	public IntIterator getBoundsFor(int edge)
	{
		// Any edge other than 1 walks the top circle.
		final int first = edge == 1 ? 1 : 5;
		return new IntIterator()
		{
			int index = 0;

			@Override
			public boolean hasNext()
			{
				// Seventeen ids are produced. The last one, index 16 % 16 = 0, repeats the first
				// so the loop closes.
				return index <= SEGMENTS;
			}

			@Override
			public int next() throws NoSuchElementException
			{
				if (!hasNext())
					throw new NoSuchElementException("Out of enumerator scoop");
				return (index++ % SEGMENTS) * 6 + first;
			}
		};
	}

	@Override
	public PAN_CtlPoint getPoint(int i, PAN_CtlPoint point)
	{
		PAN_CtlPoint[] p = new PAN_CtlPoint[3];
		// The whole triangle is computed for each point. Vertex 5 is corner 1 of triangle 2.
		transformPoints((i - 1) / 3 + 1, p, null);
		if (point == null)
			point = new PAN_CtlPoint();
		point.setPoint(p[(i - 1) % 3]);
		return point;
	}

	// two triangles per side quad, plus a fan of triangles per cap when capped
	@Override
	public int getCountA()
	{
		// Counts triangles: 32 side triangles, plus 16 per cap when capped.
		return 2 * SEGMENTS + (capped ? 2 * SEGMENTS : 0);
	}

	@Override
	public int getPointCount()
	{
		return getCountA();
	}

	@Override
	public IntIterator getEdgeIterator()
	{
		return Util.succession(1, getCountA());
	}

	// loop 1 covers the side, loops 2 and 3 the base and top caps
	@Override
	public IntIterator getLoopIterator(int face)
	{
		switch (face)
		{
		case 1:
			return Util.succession(1, 2 * SEGMENTS);
		case 2:
			// With 16 segments, the base cap is triangles 33 to 48 and the top cap is 49 to 64.
			return capped ? Util.succession(2 * SEGMENTS + 1, SEGMENTS) : null;
		case 3:
			return capped ? Util.succession(3 * SEGMENTS + 1, SEGMENTS) : null;
		default:
			return null;
		}
	}

	private PAN_CtlPoint circlePoint(int step, boolean top, PAN_CtlPoint p)
	{
		// Step 16 gives angle 2 pi, the same point as step 0, so quad 15 closes onto quad 0
		// without wrapping the index.
		double a = 2 * Math.PI * step / SEGMENTS;
		double r = top ? topRadius : baseRadius;
		p.setPoint(r * Math.cos(a), r * Math.sin(a), top ? height : 0);
		return p;
	}

	private PAN_CtlPoint sideNormal(int step, PAN_CtlPoint n)
	{
		double a = 2 * Math.PI * step / SEGMENTS;
		// The z part (base radius - top radius) / height tilts the normal to the slant of the
		// side. It is 0 for a cylinder.
		n.setPoint(Math.cos(a), Math.sin(a), (baseRadius - topRadius) / height);
		return n.normalize();
	}

	/**
	 * Computes the local points and normals of a triangle; polygons past the side are cap
	 * triangles, fanned from the cap center.
	 */
	@Override
	public void transformPoints(int polygon, PAN_CtlPoint[] p, PAN_CtlPoint[] normal)
	{
		for (int i = 0; normal != null && i < 3; i++)
			if (normal[i] == null)
				normal[i] = new PAN_CtlPoint();
		for (int i = 0; p != null && i < 3; i++)
			if (p[i] == null)
				p[i] = new PAN_CtlPoint();

		// Switches to 0-based triangle numbers, so triangle 1 becomes quad 0, first half.
		polygon--;
		if (polygon < 2 * SEGMENTS)
		{
			int j = polygon / 2;
			// corner order of the two triangles of quad j
			int[] steps = polygon % 2 == 0 ? new int[] { j, j + 1, j + 1 } : new int[] { j + 1, j, j };
			boolean[] top = polygon % 2 == 0 ? new boolean[] { false, false, true } : new boolean[] { true, true, false };
			for (int k = 0; k < 3; k++)
			{
				if (p != null)
					circlePoint(steps[k], top[k], p[k]);
				if (normal != null)
					sideNormal(steps[k], normal[k]);
			}
			return;
		}
		// 0-based 32 to 47 are the base cap and 48 to 63 the top cap.
		boolean top = polygon >= 3 * SEGMENTS;
		int j = polygon - (top ? 3 * SEGMENTS : 2 * SEGMENTS);
		if (p != null)
		{
			p[0].setPoint(0, 0, top ? height : 0);
			// the base cap faces down, so its rim runs the other way
			circlePoint(top ? j : j + 1, top, p[1]);
			circlePoint(top ? j + 1 : j, top, p[2]);
		}
		for (int k = 0; normal != null && k < 3; k++)
			normal[k].setPoint(0, 0, top ? 1 : -1);
	}

	@Override
	public Enumeration getEnumerationAt(PAN_CtlPoint p)
	{
		return null;
	}

	@Override
	public int getFaceCount(int level)
	{
		return 0;
	}

	///////////////////////// GeomCurve ///////////////////////////////////////////////

	@Override
	public GeomCurve getStyle()
	{
		return this;
	}

	@Override
	public int getOrderCount(int orderType)
	{
		switch (orderType)
		{
		case 7:
			// Kind 7 counts the faces of getLoopIterator, and kind 8 the two circles of
			// getBoundsFor.
			return capped ? 3 : 1;
		case 8:
			return 2;
		case 9:
			return 1;
		default:
			return 0;
		}
	}

	@Override
	public IntIterator getCurveIterator(int orderType)
	{
		return Util.succession(1, getOrderCount(orderType));
	}

	@Override
	public int getCurveIndex(int orderType, int order)
	{
		return orderType == 7 ? 3 : (orderType == 8 ? 2 : 0);
	}

	@Override
	public IntIterator getCurveSegments(int orderType, int order)
	{
		return null;
	}

	@Override
	public int getCurveStart(int orderType, int order)
	{
		return 0;
	}

	@Override
	public int getCurveParamCount(int order)
	{
		return 3;
	}

	// point half way round the circle
	@Override
	public PAN_CtlPoint getCurvePointD(int order, PAN_CtlPoint point)
	{
		// Vertex 8 * 6 + 1 = 49 is B(8) and 53 is T(8), both at angle pi.
		return getPoint((SEGMENTS / 2) * 6 + (order == 1 ? 1 : 5), point);
	}

	@Override
	public PAN_CtlPoint getCurvePointE(int order, PAN_CtlPoint point)
	{
		return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointF(int order, PAN_CtlPoint point)
	{
		return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointG(int order, PAN_CtlPoint point)
	{
		return null;
	}

	/**
	 * Circle of edge 1 (base) or 2 (top), in global coordinates.
	 */
	@Override
	public VueArcInfo getArcInfo(int curveOrder)
	{
		boolean top = curveOrder != 1;
		double r = top ? topRadius : baseRadius;
		PAN_CtlPoint center = getPointAt(curveOrder, null);
		PAN_CtlPoint v1 = getColumnPoint(null, 0).normalize().scale(r);
		PAN_CtlPoint v2 = getColumnPoint(null, 1).normalize().scale(r);
		return new MeshArcInfo(curveOrder, center, v1, v2, 0, 2 * Math.PI, 1);
	}

	@Override
	public boolean isCurveClosed(int order)
	{
		return false;
	}

	@Override
	public boolean isCurveOpen(int order)
	{
		return false;
	}

	@Override
	public int getCurveKind(int order)
	{
		return 0;
	}

	/**
	 * Global center of the base circle (1) or the top circle (2).
	 */
	@Override
	public PAN_CtlPoint getPointAt(int order, PAN_CtlPoint location)
	{
		if (location == null)
			location = new PAN_CtlPoint();
		location.setPoint(0, 0, order == 1 ? 0 : height);
		// Local center to global.
		return transformPointInPlace(location, location);
	}

	/**
	 * Global center of face 1 (side), 2 (base cap) or 3 (top cap).
	 */
	@Override
	public PAN_CtlPoint getCurvePointH(int order, PAN_CtlPoint location)
	{
		if (location == null)
			location = new PAN_CtlPoint();
		location.setPoint(0, 0, order == 1 ? height / 2 : order == 2 ? 0 : height);
		return transformPointInPlace(location, location);
	}

	/**
	 * Global axis of the face; the base cap faces the other way.
	 */
	@Override
	public PAN_CtlPoint getCurvePointI(int order, PAN_CtlPoint location)
	{
		PAN_CtlPoint axis = getColumnPoint(location, 2).normalize();
		return order == 2 ? axis.scale(-1) : axis;
	}

	@Override
	public int getCurveOrder(int polygon)
	{
		// Same split as getLoopIterator: side 1 to 32, base cap 33 to 48, top cap 49 to 64.
		if (polygon <= 2 * SEGMENTS)
			return 1;
		return polygon <= 3 * SEGMENTS ? 2 : 3;
	}

	@Override
	public boolean readFrom(ConvertedInputStream cis)
	{
		try
		{
			// Same layout as the torus segment: a leading byte, color, an int, the base center,
			// the axis, the x axis, then the base radius, top radius, height and cap flag.
			cis.readByte();
			setColor(cis.readInt());
			cis.readInt();
			PAN_CtlPoint translation = cis.readPoint(null);
			PAN_CtlPoint axis = cis.readPoint(null);
			PAN_CtlPoint axis0 = cis.readPoint(null);
			// The radii, height and cap flag are stored as they are read, so a failed read can
			// leave them partly changed while the old transform stays.
			baseRadius = cis.readDouble();
			topRadius = cis.readDouble();
			height = cis.readDouble();
			capped = cis.readBoolean();
			// The transform is rebuilt only once all three points are read.
			this.transform = buildTransform(translation, axis0, axis);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean isValid()
	{
		return false;
	}

	private double slantHeight()
	{
		double d = baseRadius - topRadius;
		return Math.sqrt(d * d + height * height);
	}

	// sum r1^4 + r1^3 r2 + ... + r2^4, the closed form of (r1^5 - r2^5) / (r1 - r2)
	private double radiusSum4()
	{
		double a = baseRadius, b = topRadius;
		return a * a * a * a + a * a * a * b + a * a * b * b + a * b * b * b + b * b * b * b;
	}

	// area of the side, plus both caps when capped
	@Override
	public double getMinParameter() throws GeometryException, IllegalStateException
	{
		// Side area is pi (r1 + r2) times the slant. With r1 = r2 = h = 1 that is 2 pi, and 4 pi
		// with both caps.
		double area = Math.PI * (baseRadius + topRadius) * slantHeight();
		if (capped)
			area += Math.PI * (baseRadius * baseRadius + topRadius * topRadius);
		return area;
	}

	// volume of the cone segment
	@Override
	public double getMaxParameter() throws GeometryException, IllegalStateException
	{
		// Frustum volume. With r1 = r2 = h = 1 it is pi, and it is h pi r^2 / 3 for a cone.
		return Math.PI * height / 3
				* (baseRadius * baseRadius + baseRadius * topRadius + topRadius * topRadius);
	}

	private double centroidHeight()
	{
		double a = baseRadius, b = topRadius;
		// Height of the centroid above the base: h / 4 for a cone with top radius 0, and h / 2 for
		// a cylinder.
		return height * (a * a + 2 * a * b + 3 * b * b) / (4 * (a * a + a * b + b * b));
	}

	@Override
	public PAN_CtlPoint evaluatePoint(PAN_CtlPoint point) throws GeometryException, IllegalStateException
	{
		if (point == null)
			point = new PAN_CtlPoint();
		point.setPoint(0, 0, centroidHeight());
		return transformPointInPlace(point, point);
	}

	/**
	 * Inertia of the solid about its centroid in its local axes, with the volume as mass, plus
	 * the point-mass term of the centroid.
	 */
	@Override
	public double[][] evaluateGrid(double[][] grid) throws GeometryException, IllegalStateException
	{
		if (grid == null)
			grid = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				grid[i][j] = 0;
		double h = height;
		double r = baseRadius;
		// Change of radius per unit of height, so r(z) = baseRadius + k z.
		double k = (topRadius - baseRadius) / h;
		double zc = centroidHeight();
		// integral of pi r^2 z^2 dz over the height, with r = baseRadius + k z
		double z2 = Math.PI * (r * r * h * h * h / 3 + r * k * h * h * h * h / 2 + k * k * h * h * h * h * h / 5);
		// The slices give the integral of pi r^4 / 4 dz, which is pi / 4 times h radiusSum4 / 5.
		// The z^2 term is taken about the base, and subtracting volume times zc^2 moves it to the
		// centroid.
		double transverse = Math.PI / 4 * h * radiusSum4() / 5 + z2 - getMaxParameter() * zc * zc;
		grid[0][0] = transverse;
		grid[1][1] = transverse;
		// Integral of pi r^4 / 2 dz. A cylinder with r = h = 1 gives pi / 2.
		grid[2][2] = Math.PI * h * radiusSum4() / 10;
		addInertia(grid);
		return grid;
	}

	@Override
	public double getValueAt(int kind, int order) throws IllegalStateException
	{
		switch (kind)
		{
		case 7:
			switch (order)
			{
			case 1:
				// Per-face areas: the side, then the base cap, then the top cap. Together they
				// match getMinParameter.
				return Math.PI * (baseRadius + topRadius) * slantHeight();
			case 2:
				return Math.PI * baseRadius * baseRadius;
			case 3:
				return Math.PI * topRadius * topRadius;
			default:
				return 0.0;
			}
		case 8:
			// Order 1 is the base circle. Every other order gets the top circle.
			return 2 * Math.PI * (order == 1 ? baseRadius : topRadius);
		}
		return 0.0;
	}
}
