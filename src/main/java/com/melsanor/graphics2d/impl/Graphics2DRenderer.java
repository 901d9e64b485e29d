package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics2d.base.GraphicsState;
import com.melsanor.graphics2d.base.ShapeBuffers;
import com.melsanor.graphics2d.base.ShapeCanvas;
import com.melsanor.util.Messages;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Renderer for Graphics2D, which includes GeneralPath rendering.
 */
public class Graphics2DRenderer extends ShapeCanvas
{

	/**
	 * The object that will transform the PAN shapes into Java2D shapes.
	 */
	private ShapeConverter renderState = null;


	/**
	 * Create a Graphics2DRenderer.
	 *
	 * @param	g Graphics object to paint on. This must be a Graphics2D object!
	 * @param	state Graphics/rendering state
	 * @param	buffers Shape buffers.
	 * @param	renderState Object that converts PAN shapes into Java2D shapes.
	 */

	public Graphics2DRenderer(Graphics g, GraphicsState state, ShapeBuffers buffers, ShapeConverter renderState)
	{
		super(g, state, buffers);
		this.renderState = renderState;
	}


	/**
	 * Get Graphics2D from PAN Canvas.
	 * @return		Graphics2D
	 */
	private Graphics2D getGraphics2D()
	{
		// The cast fails with a ClassCastException unless the constructor was given a Graphics2D.
		return (Graphics2D) getGraphics();
	}

	/**
	 * Get the render state.
		* @return ShapeConverter
	 */
	private ShapeConverter getRenderState()
	{
		return this.renderState;
	}

	/**
	 * Draw a shape. When the stroke is complex, rectangles, polygons and
	 * closed arcs are drawn through the outline polygon of the stroke.
	 *
	 * @param	shape Shape to draw.
	 */
	@Override
	public final void draw(PAN_Shape shape)
	{

		// With a complex stroke the shape is first tried as a stroked outline polygon; only shapes
		// that path declines fall through to the plain Java2D draw.
		if (isStrokeActive())
		{
			// Render the shape through the outline polygon of the stroke
			// when the shape can be handled as such.
			if (fillShapeAsPolygon(shape))
			{
				return;
			}
		}
		// A null shape is ignored here, but isStrokeActive runs first, so with a complex stroke
		// active a null shape reaches fillShapeAsPolygon and fails on getType.
		if (shape != null)
		{
			drawShape(shape, true, false);
		}
	}

	/**
	 * Converts a shape into a Java2D shape and fills and/or draws it.
	 * Rectangles thinner than half a pixel are drawn as lines or pixels
	 * instead.
	 *
	 * @param shape A shape to draw/fill.
	 * @param draw true to draw the shape.
	 * @param fill true to fill the shape.
	 */
	private final void drawShape(PAN_Shape shape, boolean draw, boolean fill)
	{

		// Optimization check for a very thin rectangle
		Transform2D transform2D = getState().getTransform();
		boolean drawn = false;

		// See if it is easy to draw a short line for the rectangle (type 2).
		if (shape.getType() == 2)
		{
			// Type 2 is the rectangle type, as the switch in fillShapeAsPolygon also assumes.
			PAN_Rectangle rect = (PAN_Rectangle) shape;
			drawn = drawThinRectangle(rect, transform2D);
		}

		if (!drawn)
		{
			// The converter applies the current transform, so the Java2D shape is already in
			// device space.
			Shape awtShape = getRenderState().toTransformedAwtShape(shape, transform2D);

			try
			{
				// Fill runs before draw so the outline stays visible on top of the fill when both
				// are requested.
				if (awtShape != null && fill)
				{
					getGraphics2D().fill(awtShape);
				}
				if (awtShape != null && draw)
				{
					getGraphics2D().draw(awtShape);
				}
			}
			catch (Exception ex)
			{
				// Rendering errors are reported rather than thrown, so one bad shape does not
				// abort painting the rest.
				Messages.error("Can not render the shape: " + awtShape);
			}
		}
	}


	/**
	 * Fill a shape, optionally also drawing it. When the stroke is complex,
	 * rectangles, polygons and closed arcs are filled through the outline
	 * polygon of the stroke.
	 *
	 * @param	shape Shape to be filled.
	 * @param	resetPath true to also draw the shape.
	 */
	@Override
	public final void fill(PAN_Shape shape, boolean resetPath)
	{
		// A fill with a complex stroke paints the stroke's outline polygon filled, which is why
		// this path calls the stroke helpers, not the fill helpers.
		if (isStrokeActive())
		{

			// Render the shape through the outline polygon of the stroke
			// when the shape can be handled as such.
			if (strokeShapeAsPolygon(shape))
			{
				return;
			}
		}
		if (shape != null)
		{
			drawShape(shape, resetPath, true);
		}
	}



	/**
	 * Draw a line from source to destination points. A line whose end
	 * points are equal is drawn as a pixel.
	 *
	 * @param x1 Source x, untransformed.
	 * @param y1 Source y, untransformed.
	 * @param x2 Destination x, untransformed.
	 * @param y2 Destination y, untransformed.
	 */
	@Override
	public final void drawLine(double x1, double y1, double x2, double y2)
	{


		// A zero-length line is drawn as a pixel, because a degenerate Line2D may render nothing.
		if ((x1 == x2) && (y1 == y2))
		{
			drawPixel(x1, y1);
		}
		else
		{
			// create line and transform its end points
			PAN_Line line = getRenderState().getPanLine();
			line.p1.setPoint(x1, y1);
			line.p2.setPoint(x2, y2);
			Transform2D transform2D = getState().getTransform();
			// The end points are transformed in place inside the reused converter line, so the
			// line must not be held across calls.
			transform2D.transform(line.p1, line.p1);
			transform2D.transform(line.p2, line.p2);

			getGraphics2D().draw(getRenderState().toLine2D(line));
		}


	}



	/**
	 * Draw a pixel at the given x and y position. The coordinates are
	 * transformed and rounded to the nearest pixel.
	 *
	 * @param x x coordinate, untransformed.
	 * @param y y coordinate, untransformed.
	 */
	@Override
	public final void drawPixel(double x, double y)
	{
		PAN_CtlPoint point = getRenderState().getTmpPoint1();
		point.setPoint(x, y);
		getState().getTransform().transform(point, point);
		// Rounding to the nearest integer puts the pixel at a device pixel centre rather than
		// straddling two pixels.
		int x1 = (int) Math.rint(point.x);
		int y1 = (int) Math.rint(point.y);
		Rectangle2D rect = getRenderState().getRect2D();
		// A zero-size rectangle drawn with the current stroke marks a single pixel.
		rect.setFrame(x1, y1, 0, 0);
		getGraphics2D().draw(rect);
	}

	/**
	 * Draw a rectangle.
	 *
	 * @param x Source x, untransformed.
	 * @param y Source y, untransformed.
	 * @param w Width, untransformed.
	 * @param h Height, untransformed.
	 */
	@Override
	public final void drawRect(double x, double y, double w, double h)
	{
		// The geometry's shared clip rectangle is reused as scratch, so its previous contents are
		// overwritten.
		PAN_Rectangle shape = getGeometry().getClipRectangle();
		shape.setRectangle(x, y, w, h);
		draw(shape);
	}


	/**
	 * Fill a rectangle.
	 *
	 * @param x Source x, untransformed.
	 * @param y Source y, untransformed.
	 * @param w Width, untransformed.
	 * @param h Height, untransformed.
	 */
	@Override
	public final void fillRect(double x, double y, double w, double h)
	{
		PAN_Rectangle shape = getGeometry().getClipRectangle();
		shape.setRectangle(x, y, w, h);
		fill(shape, false);
	}



	/**
	 * Determines if the current stroke is a complex stroke.
	 * @return true if stroke active, false otherwise.
	 */
	private boolean isStrokeActive()
	{
		// The stroke is assumed to be a BaseStroke; any other CStroke fails this cast.
		BaseStroke stroke = (BaseStroke) getState().getStroke();

		return stroke != null && stroke.isComplex();
	}

	/**
	 * Get the stroke that is used for building polygon paths:
	 * returns the ComplexStroke if the stroke is active. Otherwise, returns
	 * null.
	 *
	 * @return ComplexStroke to use.
	 */
	private ComplexStrokeImpl getPathBuilder()
	{
		if (isStrokeActive())
		{
			return (ComplexStrokeImpl) getState().getStroke();
		}
		return null;
	}

	/**
	 * Draws rectangles, polygons and closed arcs through the outline
	 * polygon of the complex stroke.
	 *
	 * @param shape A shape to draw.
	 * @return true if the shape was drawn this way
	 */
	private boolean fillShapeAsPolygon(PAN_Shape shape)
	{

		// Shape types: 2 rectangle, 3 polygon, 4 arc.
		int type = shape.getType();
		switch (type)
		{
			case 2 :
				// Rectangles, polygons and arcs are the only shape types routed this way; all
				// others return false and use the ordinary Java2D path.
				return fillRectangleAsPolygon((PAN_Rectangle) shape);
			case 3 :
				return fillPolygon((PAN_CtlPolygon) shape);
			case 4 :
				return fillArcAsPolygon((PAN_Arc) shape);
			default :
				return false;
		}
	}



	/**
	 * Handles a rectangle as a polygon. See fillPolygon comment.
	 *
	 * @param rect Rectangle to be drawn.
	 * @return true if the shape was drawn as a polygon
	 */
	private boolean fillRectangleAsPolygon(PAN_Rectangle rect)
	{
		PAN_CtlPolygon poly = getGeometry().getOutlinePolygon();

		return fillPolygon(rect.to2DPolygon(poly));
	}

	/**
	 * Handles an arc as a polygon, if the arc is closed or a full circle.
	 * See fillPolygon comment.
	 *
	 * @param arc Arc to be drawn.
	 * @return true if the shape was drawn as a polygon
	 */
	private boolean fillArcAsPolygon(PAN_Arc arc)
	{
		// Open arcs are declined and drawn normally, since their outline is not a closed polygon.
		boolean result = false;

		// Only closed arcs (type other than 0) and full circles
		if (arc.getArcType() != 0 || arc.getAngleExtent() >= 360.0)
		{

			PAN_CtlPolygon poly = getGeometry().getClipPolygon();
			// The shared clip polygon is cleared before the arc appends its points to it.
			poly.npoints = 0;

			// The arc is flattened with 12.0 here but with 0.0 in strokeArcAsPolygon; the two
			// values are not interchangeable.
			result = fillPolygon(arc.toPolygon(getArcTransform(), 12.0, poly));
		}

		return result;
	}

	/**
	 * Draws the outline polygon of the complex stroke along a polygon.
	 *
	 * @param polygon Outline polygon.
	 * @return true if the shape was drawn as a polygon
	 */
	private boolean fillPolygon(PAN_CtlPolygon polygon)
	{
		// getPathBuilder returns null when no complex stroke is active; this method only runs
		// after draw has checked isStrokeActive, so the stroke is not null here.
		ComplexStrokeImpl stroke = getPathBuilder();

		// Short cut to the polygon path, if the polygon has stroke and is active
		if (polygon.npoints > 2)
		{
			PAN_CtlPolygon outlinePoly = getGeometry().getOutlinePolygon();
			// The polygon is copied into the shared outline polygon, which may be the same object
			// the rectangle was converted into; the copy must come before strokePolygon reads it.
			outlinePoly.setPolygon(polygon);

			// The stroke outline is drawn, not filled, for draw requests; strokePolygon fills the
			// same outline for fill requests.
			drawShape(stroke.strokePolygon(outlinePoly, true, getGeometry().getFillPolygon()), true, false);
			return true;
		}
		return false;
	}

	/**
	 * Fills rectangles, polygons and closed arcs through the outline
	 * polygon of the complex stroke.
	 *
	 * @param shape A shape to fill.
	 * @return true if the shape was filled this way
	 */
	private boolean strokeShapeAsPolygon(PAN_Shape shape)
	{

		// Shape types: 2 rectangle, 3 polygon, 4 arc.
		int type = shape.getType();
		switch (type)
		{
			case 2 :
				return strokeRectangleAsPolygon((PAN_Rectangle) shape);
			case 3 :
				return strokePolygon((PAN_CtlPolygon) shape);
			case 4 :
				return strokeArcAsPolygon((PAN_Arc) shape);
			default :
				return false;
		}
	}



	/**
	 * Handles a rectangle as a polygon. See strokePolygon comment.
	 *
	 * @param rect Rectangle to be filled.
	 * @return true if the shape was filled as a polygon
	 */
	private boolean strokeRectangleAsPolygon(PAN_Rectangle rect)
	{
		PAN_CtlPolygon poly = getGeometry().getOutlinePolygon();
		return strokePolygon(rect.to2DPolygon(poly));
	}

	/**
	 * Handles an arc as a polygon, if the arc is closed or a full circle.
	 * See strokePolygon comment.
	 *
	 * @param arc Arc to be filled.
	 * @return true if the shape was filled as a polygon
	 */
	private boolean strokeArcAsPolygon(PAN_Arc arc)
	{

		boolean result = false;

		// Only closed arcs (type other than 0) and full circles
		if (arc.getArcType() != 0 || arc.getAngleExtent() >= 360.0)
		{

			PAN_CtlPolygon poly = getGeometry().getClipPolygon();
			poly.npoints = 0;

			result = strokePolygon(arc.toPolygon(getArcTransform(), 0.0, poly));
		}

		return result;

	}

	/**
	 * Fills the outline polygon of the complex stroke along a polygon.
	 *
	 * @param polygon Closed polygon.
	 * @return true if the shape was filled as a polygon.
	 */
	private boolean strokePolygon(PAN_CtlPolygon polygon)
	{

		boolean res = false;
		ComplexStrokeImpl stroke = getPathBuilder();

		// Unlike fillPolygon, this checks for a null stroke, so it is safe to call without a
		// complex stroke.
		if (stroke != null)
		{

			// Short cut to the polygon path, if the polygon has stroke and is
			// active.
			if (polygon.npoints > 2)
			{
				PAN_CtlPolygon outlinePoly = getGeometry().getOutlinePolygon();
				outlinePoly.setPolygon(polygon);
				drawShape(stroke.strokePolygon(outlinePoly, true, getGeometry().getFillPolygon()), false, true);
				res = true;
			}

		}
		return res;
	}



	/**
	 * Draws a polyline with optional arrows at its ends. An arrow is not
	 * drawn when its end point lies inside the clipping rect, and the part
	 * of the polyline inside the clipping rect is not drawn.
	 *
	 * @param polygon Polygon to draw arrows for.
	 * @param clip PAN_Rectangle which clips the polygon.
	 * @param atStart Draw arrow at start.
	 * @param atEnd Draw arrow at end.
	 * @param	border Passed on to the arrow creation.
	 */
	@Override
	public final void drawPolylineWithArrows(PAN_CtlPolygon polygon, PAN_Rectangle clip, boolean atStart, boolean atEnd, double border)
	{

		// At least two points are needed, since each arrow takes its direction from the end point
		// and its neighbour.
		if (polygon == null || polygon.npoints < 2)
		{
			return;
		}

		// A negative height marks the arrow height as not yet computed, so it is computed at most
		// once even when both arrows are drawn.
		double height = -1.0;

		PAN_CtlPolygon outlinePoly = getGeometry().getOutlinePolygon();
		outlinePoly.setPolygon(polygon);

		if (atStart)
		{
			// An arrow whose tip lies inside the clip rectangle is not drawn.
			if (clip == null || !clip.contains(outlinePoly.points[0]))
			{
				if (height < 0.0)
				{
					height = getArrowHeight(outlinePoly);
				}
				PAN_Shape arrow = (PAN_Shape) createArrow(
						outlinePoly.points[0],
						outlinePoly.points[1],
						height, border);
				// Arrows are passed through fill, so with a complex stroke they are filled as an
				// outline polygon too.
				fill(arrow, false);
				outlinePoly.setPolygon(polygon);
			}
		}
		if (atEnd)
		{
			if (clip == null || !clip.contains(outlinePoly.points[outlinePoly.npoints - 1]))
			{
				if (height < 0.0)
				{
					height = getArrowHeight(outlinePoly);
				}
				PAN_Shape arrow = (PAN_Shape) createArrow(
						outlinePoly.points[outlinePoly.npoints - 1],
						outlinePoly.points[outlinePoly.npoints - 2],
						height, border);
				fill(arrow, false);
				outlinePoly.setPolygon(polygon);
			}
		}

		if (clip != null && outlinePoly.intersects(clip))
		{
			// Get the clip shape.
			Graphics2D g2 = getGraphics2D();
			java.awt.Shape oldClip = g2.getClip();
			// getClipBounds returns null when no clip is set, so the device bounds are used then.
			Rectangle rect = g2.getClipBounds();
			if (rect == null)
			{
				rect = g2.getDeviceConfiguration().getBounds();
			}


			// Create a clip that excludes the clipping rect.
			GeneralPath shape = new GeneralPath(rect);
			shape.setWindingRule(GeneralPath.WIND_EVEN_ODD);

			Transform2D transform = getState().getTransform();
			Shape shape2D = getRenderState().transformRect(clip, transform);
			shape.append(shape2D, false);
			g2.setClip(shape);

			// Draw the clipped edge.
			draw((PAN_Shape) outlinePoly);
			// The previous clip is restored so later drawing is not masked by the hole.
			g2.setClip(oldClip);
		}
		else
		{
			// Draw the edge.
			draw((PAN_Shape) outlinePoly);
		}

	}

	/**
	 * Get the line width.
	 * @return the line width.
	 */
	@Override
	protected double getEffectiveLineWidth()
	{
		// The effective width is the stroke's own width, or 1 when there is no stroke.
		return getLineWidth();
	}

	/**
	 * Draws a GeneralPath, primarily used for basic strokes. The points
	 * are transformed before the path is built.
	 *
	 * @param pathCount Number of subpaths.
	 * @param segmentCounts An array of counts, one for each subpath.
	 * @param points PAN_CtlPoints, untransformed.
	 * @param windingRule Winding rule used.
	 */

	@Override
	public final void drawPath(int pathCount, int[] segmentCounts, PAN_CtlPoint[] points, int windingRule)
	{
		renderPath(pathCount, segmentCounts, points, windingRule, false);
	}


	/**
	 * Fills a GeneralPath, primarily used for basic strokes. The points
	 * are transformed before the path is built.
	 *
	 * @param pathCount Number of subpaths.
	 * @param segmentCounts An array of counts, one for each subpath.
	 * @param points PAN_CtlPoints, untransformed.
	 * @param windingRule Winding rule used.
	 */

	@Override
	public final void fillPath(int pathCount, int[] segmentCounts, PAN_CtlPoint[] points, int windingRule)
	{
		renderPath(pathCount, segmentCounts, points, windingRule, true);
	}


	/**
	 * Draws or fills a GeneralPath. The points are transformed before the
	 * path is built.
	 *
	 * @param pathCount Number of subpaths.
	 * @param segmentCounts An array of counts, one for each subpath.
	 * @param points PAN_CtlPoints, untransformed.
	 * @param windingRule Winding rule used.
	 * @param fill false to draw, true to fill.
	 */

	private void renderPath(int pathCount, int[] segmentCounts, PAN_CtlPoint[] points, int windingRule, boolean fill)
	{


		int count = 0;
		for (int i = 0; i < pathCount; i++)
		{
			// Counts are summed as absolute values because a subpath count may be negative; points
			// holds all subpaths' points one after another.
			count += Math.abs(segmentCounts[i]);
		}

		// Create a poly and transform all the points.
		PAN_CtlPolygon poly = getGeometry().getOutlinePolygon();
		// The shared outline polygon is reset to the total count, so points must hold at least
		// that many entries.
		poly.reset(count);
		Transform2D transform2D = getState().getTransform();

		for (int i = 0; i < count; i++)
		{
			poly.addPoint(points[i]);
			// Each point is copied before it is transformed, so the caller's points stay
			// untransformed.
			transform2D.transform(poly.points[i], poly.points[i]);
		}

		GeneralPathImpl.PathBuilder path = getRenderState().buildPath(pathCount, segmentCounts, poly.points, windingRule);
		if (fill)
			getGraphics2D().fill(path);
		else
			getGraphics2D().draw(path);

	}

	/**
	 * Get the line width of the current stroke, or 1 if there is none.
	 * @return the line width.
	 */
	@Override
	protected float getLineWidth()
	{
		BaseStroke stroke = (BaseStroke) getState().getStroke();
		if (stroke != null)
			return stroke.getLineWidth();
		// Without a stroke, the width defaults to one unit.
		return 1;
	}


	/**
	 * Draws a rectangle as a line or a pixel if its scaled width or height
	 * is less than half a pixel.
	 *
	 * @param	rect Rectangle to draw.
	 * @param	transform2D Transformer to draw the shape with.
	 * @return	true if the shape was drawn, false otherwise.
	 */
	private boolean drawThinRectangle(PAN_Rectangle rect, Transform2D transform2D)
	{
		boolean res = false;
		// It might be possible to draw a shorter line.
		double scale = transform2D.getScaleDouble();
		double sh = rect.getHeight() * scale;
		double sw = rect.getWidth() * scale;
		PAN_CtlPoint point = null;
		double x1, y1, x2, y2;
		// Check for a very short line.
		if (sw < 0.5 && sh < 0.5)
		{
			point = getRenderState().getTmpPoint1();
			point.setPoint(rect.getX(), rect.getY());
			// drawPixel transforms the point itself, so the untransformed corner is passed.
			drawPixel(point.x, point.y);
			res = true;
		}
		else if (sh < 0.5)
		{
			point = getRenderState().getTmpPoint1();
			point.setPoint(rect.getX(), rect.getY());
			transform2D.transform(point, point);
			x1 = point.x;
			y1 = point.y;
			point.setPoint(rect.getX() + rect.getWidth(), rect.getY());
			transform2D.transform(point, point);
			x2 = point.x;
			y2 = point.y;

			getGraphics2D().draw(getRenderState().makeLine2D(x1, y1, x2, y2));
			res = true;
		}
		else if (sw < 0.5)
		{
			point = getRenderState().getTmpPoint1();
			point.setPoint(rect.getX(), rect.getY());
			transform2D.transform(point, point);
			x1 = point.x;
			y1 = point.y;
			point.setPoint(rect.getX(), rect.getY() + rect.getHeight());
			transform2D.transform(point, point);
			x2 = point.x;
			y2 = point.y;
			getGraphics2D().draw(getRenderState().makeLine2D(x1, y1, x2, y2));
			res = true;
		}
		return res;
	}


}
