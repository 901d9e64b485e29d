/*
 * Turns an array of segment types and an array of control points into a drawable shape. toShape
 * first asks isRectangle whether the segments describe an axis-aligned rectangle; if they do,
 * toRectangle fills a PAN_Rectangle from two opposite corners. Otherwise buildPath replays the
 * segments onto a CGeneralPath and takes control points in order. Callers may pass an existing
 * rectangle or path to be filled in, or null to get a new one.
 */
package com.melsanor.cmf.util;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;

public class PathBuilder {
	
	public final static int WIND_EVEN_ODD = 0;
	public final static int WIND_NON_ZERO = 1;
	public final static int WIND_DEFAULT = 2;
	
	public final static int SEG_MOVE_TO = 0;
	public final static int SEG_LINE_TO = 1;
	public final static int SEG_QUAD_TO = 2;
	public final static int SEG_QUAD_TO_ALT = 3;
	public final static int SEG_CUBIC_TO = 4;
	public final static int SEG_CUBIC_TO_ALT = 5;
	public final static int SEG_CLOSE = 6;

	/**
	 * Only WIND_DEFAULT maps to 1; any other byte, including unknown values, maps to 0.
	 */
	public static final int toWindingRule(byte windRule) {
		switch (windRule) {
		case WIND_DEFAULT:
			return 1;
			case WIND_EVEN_ODD:
		default:
			return 0;
		}
	}

	public static CGeneralPath buildPath(CGeneralPath path, byte windingRule, byte[] segmentTypes, int segementCount, PAN_CtlPoint[] ctlPoints) {
		
		if(path == null){
			path = Graphics2DFactory.createGeneralPath(1);
		}
		
		// The path is reset before the zero-count check, so a supplied path is left empty even
		// when null is returned.
		path.reset();
		path.setWindingRule(toWindingRule(windingRule));
		int ctlPointIndex = 0;

		if (segementCount == 0) {
			return null;
		}

		// Each segment takes control points from ctlPointIndex in order: line-to and move-to take
		// one, quad two, cubic three and close none, while an unrecognised type takes none. For
		// example MOVE, LINE, QUAD, CLOSE uses point 0, point 1, then points 2 and 3.
		for (int i = 0; i < segementCount; i++) {
			switch (segmentTypes[i]) {
			case SEG_LINE_TO:
				double x = ctlPoints[ctlPointIndex].x;
				double y = ctlPoints[ctlPointIndex++].y;
				path.lineTo(x, y);
				break;
			case SEG_MOVE_TO:
				// a trailing move-to is ignored
				if (i != segementCount - 1) {
					// Because a final move-to is skipped, ctlPoints needs no entry for it.
					x = ctlPoints[ctlPointIndex].x;
					y = ctlPoints[ctlPointIndex++].y;
					path.moveTo(x, y);
				}
				break;
			case SEG_CLOSE:
				path.closePath();
				break;
			case SEG_CUBIC_TO_ALT:
			case SEG_CUBIC_TO:
				x = ctlPoints[ctlPointIndex].x;
				y = ctlPoints[ctlPointIndex++].y;
				double x4 = ctlPoints[ctlPointIndex].x;
				double y4 = ctlPoints[ctlPointIndex++].y;
				double x5 = ctlPoints[ctlPointIndex].x;
				double y5 = ctlPoints[ctlPointIndex++].y;
				path.curveTo(x, y, x4, y4, x5, y5); 
				break;
			case SEG_QUAD_TO_ALT:
			case SEG_QUAD_TO:			
				x = ctlPoints[ctlPointIndex].x;
				y = ctlPoints[ctlPointIndex++].y;
				x4 = ctlPoints[ctlPointIndex].x;
				y4 = ctlPoints[ctlPointIndex++].y;
				path.quadTo(x, y, x4, y4); 
				break;
			}
		}

		return path;
	}

	public static PAN_Shape toShape(CGeneralPath path, PAN_Rectangle bounds,
			byte windingRule, byte[] segementTypes, int segmentCount,
			PAN_CtlPoint[] ctlPoints) {
		// The rectangle test runs first, so a supplied path is not touched when the segments form
		// an axis-aligned rectangle.
		PAN_Shape shape = PathBuilder.toRectangle(bounds, segementTypes, segmentCount, ctlPoints);
		if(shape == null){
			shape = PathBuilder.buildPath(path, windingRule, segementTypes, segmentCount,
					ctlPoints);
		}
		return shape;
	}
	
	public static PAN_Rectangle toRectangle(PAN_Rectangle bounds, byte[] segementTypes, int segmentCount,
			PAN_CtlPoint[] ctlPoints){
		if(!PathBuilder.isRectangle(segementTypes, segmentCount, ctlPoints)){
			return null;
		}
		
		if(bounds == null){
			bounds = new PAN_Rectangle();
		}
		
		// Points 0 and 2 are diagonally opposite in both vertex orders that isRectangle accepts.
		bounds.setFrameFromDiagonal(ctlPoints[0],ctlPoints[2]);
		
		return bounds;
	}
	
	public static boolean isRectangle(byte[] segementTypes, int segmentCount,
			PAN_CtlPoint[] ctlPoints){
		boolean isEqual = false; 
		
		if(segementTypes != null && ctlPoints != null){
			// A match needs a move-to, then three or four line-tos, then a close. Only the first
			// four control points are compared below, so in the six-segment form the fifth point
			// is never checked.
			if((segmentCount == 5) &&
				(segementTypes[0] == SEG_MOVE_TO) &&
				(segementTypes[1] == SEG_LINE_TO) &&
				(segementTypes[2] == SEG_LINE_TO) &&
				(segementTypes[3] == SEG_LINE_TO) &&
				(segementTypes[4] == SEG_CLOSE)
				){
				isEqual = true;
			}
			
			if((segmentCount == 6) &&
					(segementTypes[0] == SEG_MOVE_TO) &&
					(segementTypes[1] == SEG_LINE_TO) &&
					(segementTypes[2] == SEG_LINE_TO) &&
					(segementTypes[3] == SEG_LINE_TO) &&
					(segementTypes[4] == SEG_LINE_TO) &&
					(segementTypes[5] == SEG_CLOSE)
					){
					isEqual = true;
				}
			
			if(isEqual && ctlPoints.length > 3){
				// The first edge is horizontal here: (0,0),(4,0),(4,3),(0,3) passes, since x
				// matches for points 0 and 3 and for points 1 and 2, and y matches for points 0
				// and 1 and for points 2 and 3.
				if((ctlPoints[0].x == ctlPoints[3].x) && 
					(ctlPoints[1].x == ctlPoints[2].x) &&
					(ctlPoints[0].y == ctlPoints[1].y) &&
					(ctlPoints[2].y == ctlPoints[3].y)
					){
					return true; 
				}
				// The same test with a vertical first edge, for example (0,0),(0,3),(4,3),(4,0).
				if((ctlPoints[0].y == ctlPoints[3].y) && 
					(ctlPoints[1].y == ctlPoints[2].y) &&
					(ctlPoints[0].x == ctlPoints[1].x) &&
					(ctlPoints[2].x == ctlPoints[3].x)
					){
					return true;
				}
			}
		}	
		
		return false; 
	}
}
