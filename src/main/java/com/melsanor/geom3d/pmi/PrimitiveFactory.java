/*
 * Maps a primitive tag to a GeometryPrimitive in two ways. getPrimitive hands back one of the
 * instances this factory owns, so each call for a tag returns the same object and a later read
 * overwrites what an earlier one stored. The static createPrimitive builds a new object per call.
 * Both tables map tags 1 to 12 to the same classes, tags 13 to 46 to a point primitive built with
 * visibility false, and tag 47 to a CircleEntity; other tags log an error and return null.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.util.Messages;

/**
 * Factory class for GeometryPrimitive objects. getPrimitive returns shared
 * instances, createPrimitive returns new ones.
 */
public final class PrimitiveFactory
{
	private final LineSegment lineSegment = new LineSegment();
	private final EllipticArc arcSegment = new EllipticArc();
	private final SplineCurve splineCurve = new SplineCurve();
	private final Polyline polyline = new Polyline();
	private final TextShape planarSurface = new TextShape();
	private final CurvePoint curvePoint = new CurvePoint();
	private final NurbsCurve nurbsCurve = new NurbsCurve();
	private final PointPrimitive pointPrimitive = new PointPrimitive();
	/**
	 * One hidden point instance serves every tag from 13 to 46, so all of those tags share its
	 * state.
	 */
	private final PointPrimitive hiddenPoint = new PointPrimitive(false);

	private final Segment solid = new Segment();
	private final CircleEntity frame = new CircleEntity();
	private final PolygonEntity extrusion = new PolygonEntity();
	private final NestedPrimitive nested = new NestedPrimitive();
	private final KindedElement revolution = new KindedElement();
			
	/**
	 * Returns the shared primitive instance for the primitive tag.
	 */
	public final GeometryPrimitive getPrimitive(int primitiveTag)
	{
		// Tag 48 and any unknown tag leave ret null after logging an error, so callers must check
		// for null.
		GeometryPrimitive ret;
		// The tags match the getTypeCode values of the classes that report one: 1 for line
		// segment, 4 for polyline, 6 for curve point, 7 for point, 10 for nested and 12 for NURBS
		// curve.
		switch (primitiveTag)
		{
			case 1:
				ret = lineSegment;
				break;
			case 2:
				ret = arcSegment;
				break;
			case 3:
				ret = splineCurve;
				break;
			case 4:
				ret = polyline;
				break;
			case 5:
				ret = planarSurface;
				break;
			case 6:
				ret = curvePoint;
				break;
			case 7:
				ret = pointPrimitive;
				break;
			case 8:
				ret = solid;
				break;
			case 9:
				ret = extrusion;
				break;
			case 10:
				ret = nested;
				break;
			case 11:
				ret = revolution;
				break;
			case 12:
				ret = nurbsCurve;
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			// returning a non-visible point primitive	
			 ret = hiddenPoint;
			 break;
			 
			case 47:
				ret = frame;
				break;
				
			// Tag 48 has its own message but, like the default case, yields null.
			case 48:
				ret = null;
				Messages.error("TODO: 3D body geometry is a new primitive need to be supported by AutoVue ");
				break;

				
			default:
				ret = null;
				Messages.error("Unknown primitive " + primitiveTag);
				break;
		}
		return ret;
	}

	/**
	 * Creates a new primitive for the primitive tag.
	 */
	public static final GeometryPrimitive createPrimitive(int primitiveTag)
	{
		// Starts as null so that the default case, which only logs, returns null.
		GeometryPrimitive ret = null;
		switch (primitiveTag)
		{
			case 1:
				ret = new LineSegment();
				break;
			case 2:
				ret = new EllipticArc();
				break;
			case 3:
				ret = new SplineCurve();
				break;
			case 4:
				ret = new Polyline();
				break;
			case 5:
				ret = new TextShape();
				break;
			case 6:
				ret = new CurvePoint();
				break;
			case 7:
				ret = new PointPrimitive();
			    break;
			case 8:
			    ret = new Segment();
				break;
			case 9:
				 ret = new PolygonEntity();
				break;
			case 10:
				 ret = new NestedPrimitive();
				break;
			case 11:
				ret = new KindedElement();
				break;
			case 12:
				ret = new NurbsCurve();
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			// New instance of point primitive	, which always hides all points
				ret = new PointPrimitive(false);
			    break;
			 // Unlike getPrimitive, this table has no separate case for tag 48, so that tag
			 // reaches the default case and is reported as an unknown primitive.
			 case 47:
				 ret = new CircleEntity();
				 break;
				 
			default:
				Messages.error("Unknown primitive " + primitiveTag);
				break;
		}
		return ret;
	}
	
}
