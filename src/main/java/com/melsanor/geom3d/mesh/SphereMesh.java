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

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A sphere tessellated into latitude by longitude quads, each split into two triangles, on the
 * unit sphere and placed in space by transform.
 */
public class SphereMesh extends AbstractMesh2 implements GeomCurve
{
	private PAN_CtlPoint center = new PAN_CtlPoint();
	private PAN_CtlPoint axis = new PAN_CtlPoint();
	private double radius;
	private int longitudeSegments;
	private int latitudeSegments;

	/**
	 * Creates a mesh sphere with default values
	 * @param typeCode
	 */
	public SphereMesh(int typeCode) 
	{				
		this(typeCode, new PAN_CtlPoint(),
				new PAN_CtlPoint(0,0,1), 1,
				16,16);		
	}

	//
	// package properties
	//
	/*************************************************************************
	 * Main constructor.
	 * 
	 * @param typeCode Type of mesh.
	 * @param center Sphere center point.
	 * @param axisDir Sphere axis direction.
	 * @param radius Sphere radius.
	 * @param longSegments Number of longitude segments. (Rotation around axis.)
	 * @param latitSegments Number of latitude segments. (Rotation of axis direction.)
	 ************************************************************************/
	public SphereMesh(int typeCode, PAN_CtlPoint center, PAN_CtlPoint axisDir,
			double radius, int longSegments, int latitSegments) 
	{

		super(typeCode);		

		// record basic attributes
		this.center.setPoint(center);
		this.axis.setPoint(axisDir);
		this.radius = radius;
		this.longitudeSegments = longSegments;
		this.latitudeSegments = latitSegments;

		// calc required transfo
		transform = buildTransform();

		// Overrides the typeCode argument passed to the constructor.
		setTypeCode(getSphereTypeCode());
	}

	/**
	 * @return The type code of sphere meshes.
	 */
	private int getSphereTypeCode() 
	{
		return 1073741824;
	}


	/*************************************************************************
	 * Stores range of sphere mesh in given argument.
	 * 
	 * @param rangeobj Range object to set, or null. If null, a new range will
	 * be allocated.
	 * 
	 * @return Range Range for given items.
	 ************************************************************************/
	@Override
	public PAN_CtlRange getRange(PAN_CtlRange rangeobj) 
	{
		return computeRange(rangeobj,true);
	}

	/*************************************************************************
	 * Calc range of the unit sphere, transformed if requested.
	 ************************************************************************/	
	@Override
	PAN_CtlRange computeRange(PAN_CtlRange out, boolean bstring) 
	{
		if (out == null) {
			out = new PAN_CtlRange();
		}

		// The range of the unit sphere is mapped through transform; with bstring false the local
		// cube from -1 to 1 is returned.
		out.min.setPoint(-1, -1, -1);
		out.max.setPoint(1, 1, 1);
		
		if (bstring) {
			Vue3DUtil.transform(transform, out, null, out);
		}
		return out;
	}

	/*************************************************************************
	 * Returns the number of vertex indexes (three per triangle).
	 ************************************************************************/
	@Override
	public int getLevel() 
	{		
		// Three vertex indexes per triangle; for example 16 by 16 segments gives 512 triangles and
		// 1536 indexes.
		return getCountA() * 3;
	}

	@Override
	public IntIterator getBounds() 
	{
		return Util
		.succession(1, getLevel());
	}

	/**
	 * Returns the vertex indexes of the given curve.
	 */
	@Override
	public IntIterator getBoundsFor(final int poly)
	{
		// Ignores poly. It yields end+1 indexes: start, then start plus steps of 6, and finally
		// start again, which closes the chain.
		final int end = latitudeSegments; 
		final int start = 1 + ( latitudeSegments*longitudeSegments*3);

		IntIterator it = new IntIterator() {

			int index = 0;

			@Override
			public boolean hasNext() {				
				return index <= end;
			}

			@Override
			public int next() throws NoSuchElementException {

				if (!hasNext())
				{
					throw new NoSuchElementException("Out of enumerator scoop");
				}
				int i = 0;
				if (index==end) //last point
				{
					i = start; 
					index++;
				}
				else
					i = start + index++*6;
				return i;
			}
		};

		return it;
	}

	/**
	 * Returns the point with the given vertex index, three vertex indexes per
	 * triangle.
	 */
	@Override
	public PAN_CtlPoint getPoint(int ptIndex, PAN_CtlPoint _dest)
	{
		// Each call rebuilds the whole triangle to read one corner; index 5 maps to face 2, corner
		// 1.
		int 
		midId  = (ptIndex-1)/3 + 1;

		PAN_CtlPoint temp[] = new PAN_CtlPoint[3];
		transformPoints(midId,temp,null);
		//
		// get reset destination point object
		//
		if (_dest == null)
		{
			_dest = new PAN_CtlPoint();
		}

		_dest.setPoint(temp[(ptIndex-1)%3]);

		return _dest;

	}

	@Override
	public int getCountA() {
		return longitudeSegments*latitudeSegments * 2;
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

	@Override
	public IntIterator getLoopIterator(int sub) 
	{
		return Util.succession(1, getCountA());
	}

	/**
	 * Computes the points and normals of the given triangle on the unit
	 * sphere, in local coordinates.
	 */
	@Override
	public void transformPoints(int faceId, PAN_CtlPoint[] apti_point, PAN_CtlPoint[] normal)
	{
		// spherical coordinate parameters
		int latitudeIntervals = latitudeSegments;
		int longitudeIntervals = longitudeSegments;
		double latitudeStep = Math.PI / latitudeIntervals;
		double longitudeStep = 2*Math.PI / longitudeIntervals;

		faceId--; // tranform to [0-n] range

		// Two triangles per quad; the quad index is split into a latitude row and a longitude
		// column.
		int quadId = (faceId)/2;  // quad the triangle belongs to

		// latitude and longitude angles of current point
		double theta= (quadId / longitudeIntervals)*latitudeStep;
		// The column uses longitudeIntervals as its modulus, so the longitude angle covers the
		// full circle.
		double phi= (quadId % longitudeIntervals)*longitudeStep;

		// Calc the points
		double pt1X = -Math.sin(phi)*Math.sin(theta);
		double pt1Y = Math.cos(phi)*Math.sin(theta);
		double pt1Z = Math.cos(theta);

		// allocate as needed
		for(int i=0;i<3;i++)
		{
			if (normal != null && normal[i] == null)
			{
				normal[i] = new PAN_CtlPoint();
			}
			if (apti_point != null && apti_point[i] == null)
			{
				apti_point[i] = new PAN_CtlPoint();
			}
		}

		// Even triangle in the quad
		if (faceId % 2 ==0)
		{
			// Assign the first point point
			if (normal != null) /* Normal are same as points */
			{
				normal[0].setPoint(pt1X, pt1Y, pt1Z);
			}
			if (apti_point != null)
			{
				apti_point[0].setPoint(pt1X, pt1Y, pt1Z);
			}

			double pt2X = -Math.sin(phi)*Math.sin(theta + latitudeStep);
			double pt2Y = Math.cos(phi)*Math.sin(theta + latitudeStep);
			double pt2Z = Math.cos(theta + latitudeStep);

			if (normal != null) /* Normal are same as points */
			{
				normal[1].setPoint(pt2X, pt2Y, pt2Z);
			}		
			if (apti_point != null)
			{
				apti_point[1].setPoint(pt2X, pt2Y, pt2Z);
			}

			phi=phi+longitudeStep;				
			double pt3X = -Math.sin(phi)*Math.sin(theta + latitudeStep);
			double pt3Y = Math.cos(phi)*Math.sin(theta + latitudeStep);
			double pt3Z = Math.cos(theta + latitudeStep);

			if (normal != null) /* Normal are same as points */
			{
				normal[2].setPoint(pt3X, pt3Y, pt3Z);
			}
			if (apti_point != null)
			{
				apti_point[2].setPoint(pt3X, pt3Y, pt3Z);
			}
		}
		// odd triangle in the quad
		else
		{
			// Assign the first point point

			if (normal != null) /* Normal are same as points */
			{
				normal[2].setPoint(pt1X, pt1Y, pt1Z);
			}
			if (apti_point != null)
			{
				apti_point[2].setPoint(pt1X, pt1Y, pt1Z);
			}

			/* Done along longitude*/
			phi=phi+longitudeStep;
			double pt2X = -Math.sin(phi)*Math.sin(theta + latitudeStep);
			double pt2Y = Math.cos(phi)*Math.sin(theta + latitudeStep);
			double pt2Z = Math.cos(theta + latitudeStep);

			if (normal != null) /* Normal are same as points */
			{
				normal[0].setPoint(pt2X, pt2Y, pt2Z);
			}
			if (apti_point != null)
			{
				apti_point[0].setPoint(pt2X, pt2Y, pt2Z);
			}			

			double pt3X = -Math.sin(phi)*Math.sin(theta);
			double pt3Y = Math.cos(phi)*Math.sin(theta);
			double pt3Z = Math.cos(theta);

			if (normal != null) /* Normal are same as points */
			{
				normal[1].setPoint(pt3X, pt3Y, pt3Z);
			}
			if (apti_point != null)
			{
				apti_point[1].setPoint(pt3X, pt3Y, pt3Z);
			}
		}

	}



	/**
	 * Evaluator methods
	 */


	@Override
	public Enumeration getEnumerationAt(PAN_CtlPoint point) {
		return null;
	}

	@Override
	public int getFaceCount(int regionSpec) {		
		return 0;
	}	

	/**
	 * This class implements GeomCurve as well
	 */
	@Override
	public GeomCurve getStyle() {	
		return this;
	}
	/* One curve for the sub-types 7, 8 and 9, none otherwise */
	@Override
	public int getOrderCount(int orderSpec) 
	{

		switch (orderSpec) {

		case 7: 
			return 1;
		case 8: 
			return 1;
		case 9: 
			return 1;
		default:
			return 0;
		}


	}

	@Override
	public IntIterator getCurveIterator(int regionSpec) {
		return Util.succession(1, getOrderCount(regionSpec));		
	}

	@Override
	public int getCurveIndex(int regionSpec, int loopori) {


		switch (regionSpec) {

		case 7: 
			return 3;
		case 8: 
			return 2;		
		default:
			return 0;
		}	
	}

	@Override
	public IntIterator getCurveSegments(int curve, int loopIndex) {
		return null;
	}

	@Override
	public int getCurveStart(int curve, int loopIndex) {
		return 0;
	}

	@Override
	public int getCurveParamCount(int curve)
	{		
		return 3;		
	}
	@Override
	public PAN_CtlPoint getCurvePointD(int curve, PAN_CtlPoint result) {
		return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointE(int curve, PAN_CtlPoint result) {
		return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointF(int curve, PAN_CtlPoint result) {
		return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointG(int curve, PAN_CtlPoint result) {
		return null;
	}


	@Override
	public VueArcInfo getArcInfo(int curve) 
	{		
		return new MeshArcInfo(curve, new PAN_CtlPoint(center),
				new PAN_CtlPoint(axis).normalize().scale(radius),new PAN_CtlPoint(transform.getElement(0, 0), 
						transform.getElement(0, 1), transform.getElement(0, 2)),0,Math.PI*2,1);
	}



	@Override
	public boolean isCurveClosed(int curve) {
		return false;		
	}

	@Override
	public boolean isCurveOpen(int curve) {		
		return false;
	}

	@Override
	public int getCurveKind(int curve) {

		return 0;
	}

	@Override
	public PAN_CtlPoint getCurvePointH(int curve, PAN_CtlPoint out) {		
		return null;
	}

	@Override
	public PAN_CtlPoint getCurvePointI(int curve, PAN_CtlPoint out) {		
		return null;
	}

	@Override
	public int getCurveOrder(int arg0) {		
		return 1;
	}
	
	/**
	 * Not implemented. Always returns true.
	 */
	@Override
	public boolean readFrom(ConvertedInputStream instream) {
		return true;
	}
	/**
	 * Determines if the mesh is in a valid state. Always returns false.
	 */
	@Override
	public boolean isValid() {

		return false;
	}
	
	/*************************************************************************
	 * buildTransform
	 * 
	 * Returns local transformation: a frame around the axis, moved to the
	 * center and scaled by the radius.
	 ************************************************************************/
	private HMatrix buildTransform() {

		// fetch out/axis vector
		PAN_CtlPoint axisDir =
			new PAN_CtlPoint(axis);

		// fetch vector to calc
		PAN_CtlPoint planarVector = new PAN_CtlPoint();

		// set up right-hand axis for local system
		if (Math.abs(axisDir.x) <= Math.abs(axisDir.y)
				&& Math.abs(axisDir.x) <= Math.abs(axisDir.z)) {
			planarVector.setPoint(0, -axisDir.z, axisDir.y);
		}
		else {
			if (Math.abs(axisDir.z) <= Math.abs(axisDir.x)
					&& Math.abs(axisDir.z) <= Math.abs(axisDir.y)) {
				planarVector.setPoint(axisDir.y, -axisDir.x, 0);
			}
			else {
				planarVector.setPoint(axisDir.z, 0, -axisDir.x);
			}

		}
		planarVector.normalize();

		// get the last axis vector
		PAN_CtlPoint offPlaneVec = planarVector.cross(axisDir);

		// couple up axis vectors in system to xform, and set localXform
		HMatrix tmpXform =new HMatrix(offPlaneVec,planarVector,axisDir);

		// now move to proper center
		tmpXform.translate(center,true);
		// now scale to proper radius
		tmpXform.scale(radius,false);

		return tmpXform;
	}
	
	/**
	 * Returns the area of the sphere.
	 */
	@Override
	public double getMinParameter() throws GeometryException,
			IllegalStateException {
		return 4 * Math.PI * radius * radius;
	}

	/**
	 * Returns the volume of the sphere.
	 */
	@Override
	public double getMaxParameter() throws GeometryException,
			IllegalStateException {		
		return 4.1887902047863905 * radius * radius * radius; // 4/3 * PI
	}

	/**
	 * Returns the center of the sphere.
	 */
	@Override
	public PAN_CtlPoint evaluatePoint(PAN_CtlPoint result)
			throws GeometryException, IllegalStateException {

		if (result == null) {
			result = new PAN_CtlPoint(center);
		}
		else {
			result.setPoint(this.center);
		}	
		
		return result;
	}

	/**
	 * Returns the inertia matrix of the sphere.
	 */
	@Override
	public double[][] evaluateGrid(double[][] result)
			throws GeometryException, IllegalStateException {		
		if (result == null) {
			result = new double[3][3];
		}
		double temp;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				result[i][j] = 0;
			}
		}
		// The inertia of a solid sphere about its center is 2/5*m*r^2, using the volume as the
		// mass.
		temp = 0.4 * getMaxParameter() * radius * radius;
		result[0][0] = temp;
		result[1][1] = temp;
		result[2][2] = temp;
		return result;		
	}

	@Override
	public PAN_CtlPoint getPointAt(int v, PAN_CtlPoint result)
			throws IllegalStateException {		
	
		return getCurvePointD(v,result);
	}

	@Override
	public double getValueAt(int u, int v) throws IllegalStateException {
		double result = 0;
		switch (u)
		{
		// Case 7 returns the area and falls back to 0 if it fails; case 8 returns the
		// circumference; every other value gives 0.
		case 7:
		{
			try {
				result = getMinParameter();
			} catch (GeometryException e) {
				result =0;
			}
		}
		break;

		case 8:
		{
			result = Math.PI*2*radius;
		}
		break;
		}
		return result;
	}
	
}
