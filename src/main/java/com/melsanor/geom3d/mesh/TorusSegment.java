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

public class TorusSegment extends AbstractMesh2 implements GeomCurve

{
	
private static final int TUBE_STEPS = 16;

private static final int RING_STEPS = 16;

private double sweepAngle;
private double ringRadius, tubeRadius;	

private boolean capped = false;

public TorusSegment(int typeCode)
	{
	this(typeCode, new PAN_CtlPoint(), new PAN_CtlPoint(1, 0, 0), new PAN_CtlPoint(0, 0, 1),
			.5, 1);
	}

public TorusSegment(int typeCode, PAN_CtlPoint loc, PAN_CtlPoint xAxis, PAN_CtlPoint yAxis,
		double tubeRadius, double ringRadius)
	{
	super(typeCode);
	this.tubeRadius = tubeRadius;
	this.ringRadius = ringRadius;
	// This must come after both radii are set, because buildTransform scales by ringRadius.
	this.transform = buildTransform(loc, xAxis, yAxis);
	this.sweepAngle = Math.PI;
	// This must come after sweepAngle is set, because the type code packs the sweep in degrees.
	setTypeCode(getRangeHelper());
	}

private int getRangeHelper()
	{
	double tubeOverRing = tubeRadius / ringRadius;

	int sizeCode = 0;
	if (tubeOverRing > 1)
		{
		// the ratio is stored inverted and flagged when the tube is larger than the ring
		tubeOverRing = 1 / tubeOverRing;
		sizeCode = 134217728;
		}

	// Type code layout: bit 28 is always set, bit 27 marks an inverted ratio, whole degrees of
	// sweep sit from bit 18 up, and the low 18 bits hold the ratio as a fraction of 1 << 18. For a
	// half turn with ratio 0.5 this is 268435456 + (180 << 18) + 131072.
	return 268435456 + sizeCode + ((int) ((sweepAngle * 180 / Math.PI)) << 18)
			+ (int) (tubeOverRing * (1 << 18));
	}

@Override
public PAN_CtlRange getRange(PAN_CtlRange range)
	{
	return this.computeRange(range, true);
	}

/**
 * Returns the range of this torus segment, transformed by the primitive's transform if isGlobal is set.
 */
@Override
PAN_CtlRange computeRange(PAN_CtlRange range, boolean isGlobal)
	{
	// unit torus is contained in [-1-u, 1+u] x [-1-u, 1+u] x [-u, u] where u=(tubeRadius / ringRadius)
	if (range == null)
		range = new PAN_CtlRange();
	else
		{// reset range
		range.min.setPoint(0, 0, 0);
		range.max.setPoint(0, 0, 0);
		}
	// Ring-radius units: the transform scales by ringRadius.
	double u = tubeRadius / ringRadius;
	double v = 1 + u;
	range.add(0, 0, u);
	range.add(0, 0, -u);
	range.add(v, 0, 0);
	// The y coordinate is negated, so the sweep passes -y at a quarter turn, -x at a half turn and
	// +y at three quarters. Each extreme is added once the sweep reaches it.
	if (sweepAngle >= Math.PI / 2)
		{
		range.add(0, -v, 0);
		if (sweepAngle >= Math.PI)
			{
			range.add(-v, 0, 0);
			if (sweepAngle >= 3 * Math.PI / 2)
				{
				range.add(0, v, 0);
				}
			}
		}
	// adjust for end points
	if (sweepAngle < 3 * Math.PI / 2)
		{
		range.add(v * Math.cos(sweepAngle), 0, 0);
		range.add(0, -v * Math.sin(sweepAngle), 0);
		}
	if (isGlobal)
		// axis-aligned primitive
		Vue3DUtil.transform(this.transform, range, null, range);
	return range;
	}

// three vertex indices per triangle
@Override
public int getLevel()
	{
	return getCountA() * 3;
	}

@Override
public IntIterator getBounds()
	{
	return Util.succession(1, getLevel());
	}

@Override
public IntIterator getBoundsFor(int face)
	{
	int start, delta, vcount;
	boolean closed;
	if (face < 3)
		{
		// rings along the sweep
		delta = 16 * 3 * 2;
		start = (face - 1) * RING_STEPS * 3 + 1;
		vcount = getSweepSegments();
		// This is an exact comparison, unlike isFullCircle, which allows a tolerance.
		closed = sweepAngle == 2 * Math.PI;
		}
	else
		{
		// cap circles
		delta = 6;
		start = face == 3 ? 1 : (getSweepSegments() - 1) * RING_STEPS * 3 * 2 + 2;
		vcount = RING_STEPS;
		closed = true;
		}
	final int first = start;
	final int last = vcount;
	final int change = delta;
	final boolean loopExists = closed;

	IntIterator bounds = new IntIterator()
	{
	int index = 0;

	@Override
	public boolean hasNext()
		{
		// Indices 0..last inclusive yield last + 1 values. On a closed loop the last value repeats
		// first.
		return index <= last;
		}

	@Override
	public int next() throws NoSuchElementException
		{
		if (hasNext() == false)
			{
			throw new NoSuchElementException("Out of enumerator scoop");
			}
		if (index == last)
			{
			if (loopExists)
				{
				index++;
				return first;
				}
			else
				{
				// On an open run the final value is (last - 1) * change + first + 1, the next
				// vertex of the last triangle rather than a new step.
				return index++ * change + first + 1 - change;
				}
			}
		else
			{
			return index++ * change + first;
			}
		}
	};
	return bounds;
	}

@Override
public PAN_CtlPoint getPoint(int i, PAN_CtlPoint point)
	{
	// indices are grouped in triangles, locate the triangle of interest
	int tri = (i - 1) / 3 + 1;
	PAN_CtlPoint[] p = new PAN_CtlPoint[3];
	this.transformPoints(tri, p, null);
	if (point == null)
		{
		point = new PAN_CtlPoint();
		}
	point.setPoint(p[(i - 1) % 3]);
	return point;
	}

@Override
public int getCountA()
	{
	// two triangles per tube step along the sweep, plus the cap triangles when capped
	return RING_STEPS * getSweepSegments() * 2 * RING_STEPS / RING_STEPS
			+ (this.isCapped() ? 2 * RING_STEPS : 0);
	}

@Override
public int getPointCount()
	{
	return this.getCountA();
	}

@Override
public IntIterator getEdgeIterator()
	{
	return Util.succession(1, this.getCountA());
	}

// loop 1 covers the tube, loops 2 and 3 the two caps
@Override
public IntIterator getLoopIterator(int polygon)
	{
	// Loops 2 and 3 each span RING_STEPS cap triangles, which follow the tube triangles in polygon
	// numbering.
	final int innerStart = RING_STEPS * getSweepSegments() * 2;
	final int innerEnd = RING_STEPS;
	final int cap0start = innerStart + innerEnd;
	final int cap0end = RING_STEPS;
	switch (polygon)
		{
	case 1:
		return Util.succession(1, innerStart);
	case 2:
		return Util.succession(innerStart + 1, innerEnd);
	case 3:
		return Util.succession(cap0start + 1, cap0end);
	default:
		return null;
		}
	}

// point on the torus scaled to ringRadius = 1: u steps the sweep around the z axis,
// v steps around the tube; the y coordinate is negated
private PAN_CtlPoint torusPoint(int u, int v, PAN_CtlPoint p)
	{
	if (p == null)
		{
		p = new PAN_CtlPoint();
		}
	double sweep = sweepAngle / this.getSweepSegments();
	double loop = 2 * Math.PI / RING_STEPS;
	double cu = Math.cos(sweep * u);
	double su = Math.sin(sweep * u);
	double cv = Math.cos(loop * v);
	double sv = Math.sin(loop * v);
	// Tube radius relative to the ring, matching the unit-ring geometry that the transform scales.
	double r = 1 + tubeRadius / ringRadius * cv;
	p.setPoint(r * cu, -r * su, tubeRadius / ringRadius * sv);
	return p;
	}

private void computeCapPoints(int polygon, PAN_CtlPoint[] p, PAN_CtlPoint[] normal)
	{
	int sweepSteps = this.getSweepSegments();
	// Rebase so the start cap is numbered 1..RING_STEPS and the end cap
	// RING_STEPS+1..2*RING_STEPS.
	polygon -= RING_STEPS * sweepSteps * 2;
	// p[0] is the center of the cap
	if (polygon <= RING_STEPS)
		{
		// cap at <1,0,0> at start of sweep so normal is y axis
		if (p != null)
			{
			// The unit ring has radius 1, so the cap center lies on it at sweep angle 0.
			p[0].setPoint(1, 0, 0);
			torusPoint(0, polygon - 1, p[1]);
			torusPoint(0, polygon, p[2]);
			}
		if (normal != null)
			{
			normal[0].setPoint(0, 1, 0);
			normal[1].setPoint(0, 1, 0);
			normal[2].setPoint(0, 1, 0);
			}
		}
	else
		{
		// cap at end of sweep. polygon counts RING_STEPS cap ending at 2*RING_STEPS
		polygon -= RING_STEPS;
		if (p != null)
			{
			p[0].setPoint(Math.cos(sweepAngle), -Math.sin(sweepAngle), 0);
			torusPoint(sweepSteps, polygon - 1, p[1]);
			torusPoint(sweepSteps, polygon, p[2]);
			}
		if (normal != null)
			{
			// normal is cross of the edge between the two rim points with the line from the center.
			PAN_CtlPoint n0 = normal[0];
			PAN_CtlPoint line0 = normal[1];
			PAN_CtlPoint line1 = normal[2];
			if (p != null)
				{
				n0.setPoint(p[0]);
				line0.setPoint(p[1]);
				line1.setPoint(p[2]);
				}
			else
				{
				n0.setPoint(Math.cos(sweepAngle), -Math.sin(sweepAngle), 0);
				torusPoint(sweepSteps, polygon - 1, line0);
				torusPoint(sweepSteps, polygon, line1);
				}
			line1.offset(line0);
			line0.offset(n0);
			line1.cross(line0, n0);
			line0.setPoint(n0);
			line1.setPoint(n0);
			}
		}
	}

/**
 * Computes the points and normals of a triangle. The tube is split into quads, one per sweep step and tube step,
 * each made of two triangles; polygons past the tube are cap triangles.
 */
@Override
public void transformPoints(int polygon, PAN_CtlPoint[] p, PAN_CtlPoint[] normal)
	{
	// Missing array slots are filled so later steps can set coordinates in place. The arrays
	// themselves may be null, and then they are skipped.
	for (int i = 0; normal != null && i < 3; i++)
		{
		if (normal[i] == null)
			{
			normal[i] = new PAN_CtlPoint();
			}
		}
	for (int i = 0; p != null && i < 3; i++)
		{
		if (p[i] == null)
			{
			p[i] = new PAN_CtlPoint();
			}
		}
	int sweepSteps = this.getSweepSegments();

	// cap triangles follow the tube triangles
	if (polygon > RING_STEPS * sweepSteps * 2)
		{
		computeCapPoints(polygon, p, normal);
		return;
		}
	double r = tubeRadius / ringRadius;
	double sweep = sweepAngle / sweepSteps;
	// zero based polygon number, two triangles per quad
	polygon--;
	int loopSegs = polygon / 2;

	// The integer division picks the sweep step before scaling. For polygon 35: zero based 34,
	// loopSegs 17, sweep step 1, tube step 1, odd so second triangle.
	double s = loopSegs / RING_STEPS * sweep;
	double cs = Math.cos(s);
	double ss = Math.sin(s);
	// angle of the next sweep step
	double ncs = Math.cos(s + sweep);
	double nss = Math.sin(s + sweep);
	double t = (loopSegs % RING_STEPS) * 2 * Math.PI / RING_STEPS;
	double ct = Math.cos(t);
	double st = Math.sin(t);
	double v = 1 + r * ct;
	if (polygon % 2 == 0)
		{
		// first triangle of the quad
		if (normal != null)
			{
			normal[0].setPoint(cs * ct, -ss * ct, st);
			}
		if (p != null)
			{
			p[0].setPoint(cs * v, -ss * v, r * st);
			}
		if (normal != null)
			{
			normal[1].setPoint(ncs * ct, -nss * ct, st);
			}
		if (p != null)
			{
			p[1].setPoint(ncs * v, -nss * v, r * st);
			}
		// The third vertex advances one tube step on the next sweep step. The second triangle
		// below shares that edge with the first.
		double loopT = t + (2 * Math.PI) / RING_STEPS;
		double ct1 = Math.cos(loopT);
		double st1 = Math.sin(loopT);
		double v1 = 1 + r * ct1;
		if (normal != null)
			{
			normal[2].setPoint(ncs * ct1, -nss * ct1, st1);
			}
		if (p != null)
			{
			p[2].setPoint(ncs * v1, -nss * v1, r * st1);
			}
		}
	else
		{
		// second triangle of the quad
		if (normal != null)
			{
			normal[2].setPoint(cs * ct, -ss * ct, st);
			}
		if (p != null)
			{
			p[2].setPoint(cs * v, -ss * v, r * st);
			}

		double loopT = t + (2 * Math.PI) / RING_STEPS;
		double ct1 = Math.cos(loopT);
		double st1 = Math.sin(loopT);
		double v1 = 1 + r * ct1;

		if (normal != null)
			{
			normal[0].setPoint(ncs * ct1, -nss * ct1, st1);
			}
		if (p != null)
			{
			p[0].setPoint(ncs * v1, -nss * v1, r * st1);
			}
		if (normal != null)
			{
			normal[1].setPoint(cs * ct1, -ss * ct1, st1);
			}
		if (p != null)
			{
			p[1].setPoint(cs * v1, -ss * v1, r * st1);
			}
		}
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

private boolean isCapped()
	{
	return this.capped;
	}

private boolean isFullCircle()
	{
	return Math.abs(this.sweepAngle - 2 * Math.PI) < 1e-07;
	}

@Override
public int getOrderCount(int orderType)
	{
	switch (orderType)
		{
	case 7:
		// With caps there are three faces (tube plus two caps), and without them there is one.
		return isCapped() ? 3 : 1;
	case 8:
		// An open sweep adds the two end circles to the outer and inner rims.
		return this.isFullCircle() ? 3 : 4;
		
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

// middle point of the curve
@Override
public PAN_CtlPoint getCurvePointD(int order, PAN_CtlPoint point)
	{
	int start, deltaI;
	int iVertexToUse;
	
	if (order < 3)
		{
		deltaI = RING_STEPS * 3 * 2;
		start = (order - 1) * RING_STEPS * 3 + 1;
		
		iVertexToUse = getSweepSegments();
		}
	else
		{
		deltaI = 6;
		start = order == 3 ? 1 : (getSweepSegments() - 1) * RING_STEPS * 3 * 2 + 2;
		iVertexToUse = 16;

		}

	final int iInitialIndex = start;
	final int iDeltaI_PerIndex = deltaI;
	
	// This picks the vertex halfway along the face's walk in getBoundsFor, using the same start
	// and stride.
	return getPoint(iInitialIndex + iVertexToUse/2 * iDeltaI_PerIndex, point);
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

@Override
public VueArcInfo getArcInfo(int curveOrder)
	{

	
	PAN_CtlPoint o = this.getTranslation(null);
	PAN_CtlPoint intermediate = getColumnPoint(null, 2);
	PAN_CtlPoint v1 = this.getColumnPoint(null, 0);
	PAN_CtlPoint v2 = new PAN_CtlPoint();
	double sweep;
	if ( curveOrder< 3)
		{
		// outer or inner rondure
		double radius = ringRadius + (curveOrder == 1 ? tubeRadius : -tubeRadius);

		// Curve order 1 is the outer rim at ringRadius + tubeRadius, and order 2 the inner rim at
		// ringRadius - tubeRadius.
		v1.scale(radius);
		intermediate.cross(v1, v2).normalize().scale(radius);
		sweep = sweepAngle;
		}
	else
		{
		if (curveOrder == 4)
			{
			// Curve order 4 centers the tube circle on the end-cap point, taken as a direction
			// from the origin.
			getPoint((getSweepSegments() - 1) * RING_STEPS * 3 * 2 + 2, v1).offset(o).normalize();
			}
		// The circle center sits on the ring at ringRadius along v1.
		o.add(v1, ringRadius);
		v1.scale(tubeRadius);
		v2.setPoint(intermediate);
		v2.normalize().scale(tubeRadius);
		sweep = 2 * Math.PI;
		}
	MeshArcInfo arcInfo = new MeshArcInfo(curveOrder, o, v1, v2, 0, sweep, 1);
	return arcInfo;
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
@Override
public PAN_CtlPoint getCurvePointH( int order, PAN_CtlPoint location)
	{
	PAN_CtlPoint o = this.getTranslation(location);
	PAN_CtlPoint v = this.getColumnPoint(null, 0);
	switch (order)
		{
	case 2:
		// inside rondure
		o.add(v, ringRadius);

		break;
	case 3:
		{
		// The end-cap vertex gives the direction of the end of the sweep from the translation.
		PAN_CtlPoint p= getPoint((getSweepSegments() - 1) * RING_STEPS * 3 * 2 + 2, v);
		p.offset(o).normalize();
		o.add(v, ringRadius);
		break;
		}
		}
	return o;
	}

@Override
public PAN_CtlPoint getCurvePointI( int order, PAN_CtlPoint location)
	{
	PAN_CtlPoint intermediate = this.getColumnPoint(location, 2);
	switch (order)
		{
	case 2:
		intermediate.scale(-1);
		}
	return intermediate;
	}

@Override
public int getCurveOrder(int polygon)
	{
	int innerEnd = RING_STEPS * getSweepSegments() * 2;
	if (polygon <= innerEnd)
		{
		return 1;
		}
	else
	if (polygon <= innerEnd + RING_STEPS)
		{
		return 2;
		}
	else
		{
		return 3;
		}
	}

@Override
public boolean readFrom(ConvertedInputStream cis)
	{
	try
		{
		// The field order is fixed by the stream: a leading byte, color, an int, the translation,
		// axis1 before axis0, then the ring radius, tube radius, sweep and cap flag.
		cis.readByte();
		setColor(cis.readInt());
		long geomToModel = cis.readInt();
		PAN_CtlPoint translation = cis.readPoint(null);
		PAN_CtlPoint axis1 = cis.readPoint(null);
		PAN_CtlPoint axis0 = cis.readPoint(null);
		ringRadius = cis.readDouble();
		tubeRadius = cis.readDouble();
		sweepAngle = cis.readDouble();
		capped = cis.readBoolean();
		// Both calls run after all fields are read, because they depend on the radii and the
		// sweep.
		setTypeCode(getRangeHelper());
		this.transform = buildTransform(translation, axis0, axis1);
		}
	catch (IOException e)
		{
		e.printStackTrace();
		return false;
		}
	// This returns true once the read has completed.
	return true;
	}

@Override
public boolean isValid()
	{
	return false;
	}

private HMatrix buildTransform(PAN_CtlPoint translation, PAN_CtlPoint axis0, PAN_CtlPoint axis1)
	{
	// axis2 = axis0 x axis1 becomes the second column and axis1 the third, so local z follows
	// axis1.
	PAN_CtlPoint axis2 = axis0.cross(axis1, null);
	HMatrix trans = new HMatrix(axis0, axis2, axis1);
	trans.translate(translation, true);
	// The scale makes ring radius 1 in local space, which all point code assumes.
	trans.scale(ringRadius, false);
	return trans;
	}


@Override
public double getMinParameter() throws GeometryException, IllegalStateException
	{
	// Surface area of the swept tube: tube circumference times the arc length of the ring.
	double minParameter = 2 * Math.PI * tubeRadius * (sweepAngle * ringRadius);

	// an open, capped segment adds both end caps
	if (this.isCapped() && !this.isFullCircle())
		{
		// Two end discs of radius tubeRadius.
		minParameter += Math.PI * tubeRadius * tubeRadius * 2;
		}
	return minParameter;
	}

// volume of the swept tube
@Override
public double getMaxParameter() throws GeometryException, IllegalStateException
	{
	return Math.PI * tubeRadius * tubeRadius * (sweepAngle * ringRadius);
	}

@Override
public PAN_CtlPoint evaluatePoint(PAN_CtlPoint point) throws GeometryException,
		IllegalStateException
	{
	if (this.isFullCircle())
		{
		// full circle so centroid is center of area
		return this.getTranslation(null);
		}
	// direction at half the sweep, scaled by sin(half sweep) / (half sweep)
	PAN_CtlPoint p = new PAN_CtlPoint();
	// For a half turn the factor is 2 / PI, giving (0, -2 / PI) after the y flip in ring units.
	p.x = Math.cos(sweepAngle / 2);
	p.y = Math.sin(sweepAngle / 2);
	p.scale(Math.sin(sweepAngle / 2) / (sweepAngle / 2));
	// swap y for right-handed mesh
	p.y *= -1;
	this.transformPointInPlace(p, p);
	return p;
	}

@Override
public double[][] evaluateGrid(double[][] grid) throws GeometryException, IllegalStateException
	{
	if (grid == null)
		{
		grid = new double[3][3];
		}
	for (int i = 0; i < 3; i++)
		{
		for (int j = 0; j < 3; j++)
			{
			grid[i][j] = 0;
			}
		}
	// diagonal moments about the transverse axes and the torus axis
	double transverseMoments = tubeRadius * tubeRadius * 5 / 8 + ringRadius * ringRadius * 0.5;
	grid[0][0] = transverseMoments;
	grid[1][1] = transverseMoments;
	grid[2][2] = ringRadius * ringRadius + tubeRadius * tubeRadius * 3 / 4;
	this.addInertia(grid);
	return grid;
	}

@Override
public PAN_CtlPoint getPointAt(int index, PAN_CtlPoint point) throws IllegalStateException
	{
	return this.getCurvePointD(index, point);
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
			// outer rondure
			return 2 * Math.PI * tubeRadius * (sweepAngle * ringRadius);
		case 2:
		case 3:
			// circular areas
			return Math.PI * tubeRadius * tubeRadius;
		default:
			return 0.0;
			}
	case 8:
		{
		double radius;
		switch (order)
			{
		case 1:
			// outer silhouette
			radius = ringRadius + tubeRadius;
			break;
		case 2:
			// inner silhouette
			radius = ringRadius - tubeRadius;
			break;
		default:
			// tube circle
			radius = tubeRadius;
			}
		// The default case covers the tube circle, used for the cap curves.
		return 2 * Math.PI * radius;
		}
		}
	return 0.0;
	}

// number of sweep steps, at least one
private int getSweepSegments()
 {
	// Precedence makes this sweepAngle / 2 * PI, so a half turn (PI) gives (int) 4.93 = 4 and 64
	// steps. The max keeps at least one step, so the divisions by this count in torusPoint and
	// transformPoints never divide by zero.
	return Math.max(1, 16 * (int) (sweepAngle / 2 * Math.PI));
	}

}// end class TorusSegment
