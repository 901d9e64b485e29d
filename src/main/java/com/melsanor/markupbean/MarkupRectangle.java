package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.awt.Color;
import java.io.IOException;

/**
 *  A rectangle primitive.
 */
class MarkupRectangle extends MarkupRectangularShape implements PointListener {
	/**
	 * Kept in the entity's own coordinates; copy, spec and serialization paths each build a new
	 * PAN_Rectangle rather than sharing one.
	 */
	protected PAN_Rectangle rect = null;
	/**
	 * Transient interactive state: null until the first creation click, then holds the fixed
	 * corner while the rectangle is dragged out.
	 */
	protected transient PAN_CtlPoint startPoint = null;
	/**
	 * Set on the second point; while null, endPoint() aborts creation instead of completing it.
	 */
	protected transient PAN_CtlPoint endPoint = null;

	/**
	 *  Standard constructor.
	 */
	public MarkupRectangle() {
		rect = new PAN_Rectangle();
	}

	/**
	 *  Copy constructor.
	 *@param  rhs  The object to be copied
	 */
	public MarkupRectangle(MarkupRectangle rhs) {
		super(rhs);
		rect = new PAN_Rectangle(rhs.rect);
	}

	/**
	 * Leaves rect null unless the spec is a RectangleSpec carrying a rectangle, so intersects,
	 * write and drawing need one set before use.
	 */
	public MarkupRectangle(MarkupEntitySpec spec) {
		setEntitySpec(spec);
	}

	public MarkupRectangle(MarkupEntitySpec spec, PAN_Rectangle rect) {
		setEntitySpec(spec);
		setRect(rect);
	}

	/**
	 *  Make a copy of this object.
	 *@return    A separate copy of this object
	 */
	public MarkupEntityImpl copyEntity() {
		return new MarkupRectangle(this);
	}

	/**
	 *  Sets the entitySpec attribute of the MarkupRectangle object
	 *
	 *@param  entitySpec  The new entitySpec value
	 */
	public void setEntitySpec(MarkupEntitySpec entitySpec) {
		super.setEntitySpec(entitySpec);
		if (entitySpec instanceof RectangleSpec) {
			RectangleSpec spec = (RectangleSpec) entitySpec;
			if (spec.rect != null) {
				// Copied so later edits to this markup do not alter the spec it was built from.
				setRect(new PAN_Rectangle(spec.rect));
			}
		}
	}

	/**
	 *  Gets the full entity spec of the MarkupRectangle object,
	 *  including a copy of its rectangle.
	 *
	 *@return    The full entity spec
	 */
	public MarkupEntitySpec getFullEntitySpec() {
		PAN_Rectangle r = null;
		if (getRect() != null) {
			// Copy so the returned spec does not share the live rectangle; a null rect gives a
			// spec with no rectangle.
			r = new PAN_Rectangle(getRect());
		}
		return new RectangleSpec(getEntitySpec(), r);
	}

	/**
	 *  Sets the rect attribute of the MarkupRectangle object
	 *
	 *@param  rect  The new rect value
	 */
	protected void setRect(PAN_Rectangle rect) {
		this.rect = rect;
	}

	/**
	 *  Gets the rect attribute of the MarkupRectangle object
	 *
	 *@return    The rect value
	 */
	protected PAN_Rectangle getRect() {
		return rect;
	}

	/**
	 *  Returns true if the point is within the MarkupRectangle.
	 *
	 *@param  hitPt  the point to test.
	 *@return        true if the point is within the rectangle.
	 */
	public boolean isEntityHit(PAN_CtlPoint hitPt) {
		// Grows the point into a small handle-sized rectangle so clicks near a thin border still
		// count as hits.
		PAN_Rectangle hitRect = getHandleRect(hitPt);
		return intersects(hitRect);
	}

	/**
	 *  Returns true if the range is within the MarkupRectangle.
	 *
	 *@param  searchRange  the range to test.
	 *@return              true if the range is within the rectangle.
	 */
	public boolean isEntityReached(PAN_CtlRange searchRange) {
		PAN_Rectangle searchRect = getRangeHandleRect(searchRange);
		return intersects(searchRect);
	}

	/**
	 *  Returns true if the rect is within the rectangle of an unfilled
	 *  or filled rectangle.
	 *
	 *@param  testRect  the rectangle to test.
	 *@return           true if the rectangle is within the filled or unfilled rectangle.
	 */
	public boolean intersects(PAN_Rectangle testRect) {
		// A filled rectangle is hit anywhere inside; an unfilled one only near its outline.
		if (isFilled()) {
			return rect.intersects(testRect);
		}
		else {
			return rect.intersectsBorder(testRect);
		}
	}

	/**
	 *  Draws the MarkupRectangle
	 *
	 *@param  g                 Graphics context to paint
	 */
	protected void drawShape(CGraphics2D g) {
		PAN_Rectangle rect = getRect();
		drawRect(g, rect);
	}


	/**
	 *  Draws the rectangle,
	 *
	 *@param  g        The graphics object
	 *@param  rect     The rectangle to draw
	 */
	protected void drawRect(CGraphics2D g, PAN_Rectangle rect) {
		// the device size only decides whether the special line stroke is replaced
		PAN_Rectangle deviceRect = convertToDeviceRect(rect);

		CStroke oldStroke = null;
		// The special line stroke is swapped for a plain one only when the shape is under 24
		// device units in both width and height.
		if (hasSpecialLine() && deviceRect.getHeight() < 24.0 && deviceRect.getWidth() < 24.0) {
			float lineWidth = g.getStroke().getLineWidth();
			oldStroke = g.getStroke();
			g.setStroke(LineType.createStroke(lineWidth));
		}
		if (isFilled()) {
			Color oldColor = g.getColor();
			Color color = getFillColor();
			boolean oldXORMode = g.isXORMode();
			if (color == null) {
				color = oldColor;
			}
			// Fill type 2 fills in XOR mode, so drawing it twice restores what was underneath.
			if (getFillType() == 2) {
				if (!g.isXORMode()) {
					g.setXORMode();
				}
			}
			g.setColor(color);
			g.fill(rect);

			// Restores the caller's mode and color so the outline below and later drawing use the
			// original settings.
			g.setMode(oldXORMode);
			g.setColor(oldColor);
		}
		// The outline is drawn even when filled, using the stroke chosen above.
		g.draw(rect);
		if (oldStroke != null) {
			g.setStroke(oldStroke);
		}
	}

	/**
	 *  Gets the bounding rectangle of the MarkupRectangle.
	 *
	 *@return    A PAN_CtlRange specifying the bounding rectangle of the MarkupRectangle.
	 */
	public PAN_CtlRange getEntityBoundingRect() {
		return new PAN_CtlRange(rect.getMin(), rect.getMax());
	}

	/**
	 *  Sets the bounding rectangle of the MarkupRectangle.
	 *
	 *@param  boundingRect  A PAN_CtlRange specifying the new bounding rectangle.
	 */
	public void setEntityBoundingRect(PAN_CtlRange boundingRect) {
		// Creates the rectangle lazily, so this also works on instances built from a spec without
		// one.
		if (rect == null) {
			rect = new PAN_Rectangle();
		}
		rect.setFrameFromDiagonal(boundingRect.min, boundingRect.max);
	}

	/**
	 *  Gets the GraphicType of this MarkupRectangle.
	 *
	 *@return                      The GraphicType of this MarkupRectangle.
	 */
	public int getEntityType() {
		return 7;
	}

	/**
	 *  Read from the file input stream.
	 *
	 *@param  in                          The input stream.
	 *@exception  java.io.IOException  Exception.
	 */
	public void read(ConvertedInputStream in) throws IOException {
		// Stream order is min corner then max corner, matching write(); rect must already exist.
		PAN_CtlPoint minPt = in.readPoint();
		PAN_CtlPoint maxPt = in.readPoint();
		rect.setFrameFromDiagonal(minPt, maxPt);
	}

	/**
	 *  Write to the file output stream.
	 *
	 *@param  out                         The output stream.
	 *@exception  java.io.IOException  Exception.
	 */
	public void write(ConvertedOutputStream out) throws IOException {
		PAN_CtlPoint minPt = rect.getMin();
		PAN_CtlPoint maxPt = rect.getMax();
		out.writePoint(minPt);
		out.writePoint(maxPt);
	}

	/**
	 *  Initializes the created MarkupRectangle.
	 */
	public void initEntity() {
		endPoint = null;
		startPoint = null;
	}

	public void addPoint(PAN_CtlPoint point) {
		addPoint(point, 0, 0);
	}

	/**
	 *  Adds a point to the MarkupRectangle.
	 *
	 *@param  point  The point adding to the MarkupRectangle.
	 *@param  modsFlags       Flags added for supporting shift and control keys.
	 *@param  barrelType       Barrel type
	 */
	public void addPoint(PAN_CtlPoint point, int modsFlags, int barrelType) {
		// Click sequence: first click fixes the start corner as a zero-size rectangle, second sets
		// the end corner, third completes creation.
		if (startPoint == null) {
			startPoint = new PAN_CtlPoint(point);
			rect.setFrameFromDiagonal(startPoint, startPoint);
		}
		else {
			if (endPoint == null) {
				endPoint = new PAN_CtlPoint(point);
				// Passes the same point just stored, so this mainly erases and redraws the
				// rubber-band outline.
				updateEndPoint(point, false);
			}
			else {
				completeCreation();

			}
		}
	}
	
	/**
	 *  Called when the end point of the MarkupRectangle is clicked.
	 *
	 *@param  point  The point adding to the MarkupRectangle.
	 */
	public void endPoint(PAN_CtlPoint point) {
		// Releasing before a second point was placed cancels the entity rather than leaving a
		// degenerate rectangle.
		if (endPoint == null) {
			abortCreation();
		}
		else {
			addPoint(point);
		}
	}

	/**
	 *  Called when the creation of this MarkupRectangle starts from the second point.
	 *
	 *@param  point  The point when user starts second point.
	 */
	public void startMovePoint(PAN_CtlPoint point, int modsFlags) {
		addPoint(point);
	}

	/**
	 *  Move the second control point of the MarkupRectangle when user holds down
	 *  the left mouse button, or moves the mouse draging the left mouse button
	 *  down.
	 *
	 *@param  point                    The current point of the second control point.
	 *@return                          The MarkupRectangle is still valid.
	 */
	public boolean movePoint(PAN_CtlPoint point, int modsFlags) {
		if (startPoint == null || endPoint == null) {
			return false;
		}
		// Modifier bit 1 constrains the drag to a square.
		updateEndPoint(point, (modsFlags & 1) != 0);
		return true;
	}

	/**
	 *  End point move.
	 *
	 *@param  point  The end point of the MarkupRectangle.
	 *@return                          The MarkupRectangle is still valid.
	 */
	public boolean endMovePoint(PAN_CtlPoint point, int modsFlags) {
		if (startPoint != null && endPoint != null) {
			completeCreation();
		}
		return true;
	}

	/**
	 *  Cancel the creation of the MarkupRectangle.
	 *
	 *@param  point  The point where cancel of the MarkupRectangle occurs.
	 *@return                          Always false.
	 */
	public boolean cancelPoint(PAN_CtlPoint point, int modsFlags) {
		abortCreation();
		return false;
	}

	/**
	 *  Set the display type of the drawing.
	 *
	 *@param  displayType  The display type of the drawing.
	 */
	public void setDisplayType(int displayType) {
	}

	/**
	 *  Update the end point of the MarkupRectangle.
	 *
	 *@param  point    The position of the end point of the MarkupRectangle.
	 *@param  isSquare true is constraining the rectangle to a square, false means
	 *      unconstrained.
	 */
	protected final void updateEndPoint(PAN_CtlPoint point, boolean isSquare) {
		// Each call obtains its own graphics and disposes it in finally, even if drawing throws.
		CGraphics2D g = getCreationGraphics();
		try {
			// Drawing the previous outline first erases it, which relies on the creation graphics
			// drawing in XOR mode.
			drawRect(g, rect);
			if (point != null) {
				endPoint.setPoint(point);

				if (isSquare) {
					// dy holds the x extent and dx the y extent; the larger extent is applied to
					// the other axis keeping its sign. E.g. start (0,0), end (5,-2): dy=5 > dx=2,
					// so end becomes (5,-5).
					double dy = Math.abs(endPoint.x - startPoint.x);
					double dx = Math.abs(endPoint.y - startPoint.y);
					if (dy > dx) {
						if (endPoint.getY() > startPoint.getY()) {
							endPoint.y = startPoint.y + dy;
						}
						else {
							endPoint.y = startPoint.y - dy;
						}
					}
					else {
						if (endPoint.getX() > startPoint.getX()) {
							endPoint.x = startPoint.x + dx;
						}
						else {
							endPoint.x = startPoint.x - dx;
						}
					}
				}
				rect.setFrameFromDiagonal(startPoint, endPoint);
				// Redraws at the new position, completing the erase-and-draw pair.
				drawRect(g, rect);
			}
		}
		finally {
			g.dispose();
		}
	}

	/**
	 *  Is this a valid point.
	 *
	 *@return                          Valid or not.
	 */
	public boolean isValid() {
		// A rectangle still null, as after the spec-only constructor without a rectangle, counts
		// as invalid.
		return rect != null && rect.isValid();
	}

	/**
	 *  Gets the supportsSpecialLineStyle attribute of the MarkupRectangle object
	 *
	 *@return    The supportsSpecialLineStyle value
	 */
	public boolean supportsSpecialLineStyle() {
		return true;
	}
}
