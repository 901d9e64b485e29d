/*
 * Draws, edits, hit-tests and serializes a distance between two 3D points, shown as two extension
 * lines, a dimension line with arrows and a value label with an optional leader. All geometry
 * lives in the inherited polygon: points[0] and points[1] are the measured ends, points[2] anchors
 * the dimension line, points[3] and points[4] are its ends, points[5] (insertionIndex) is the
 * label position, and during creation points[6] is the third pick. Creation runs through addPoint,
 * movePoint and endMovePoint until npoints exceeds insertionIndex, then completeCreation hands the
 * entity to the bean. scalePoints, setEntityControlPoints and movePoint end with getSymbolList,
 * which realigns the dimension line on points[2]. A text hit recorded by isEntityHit makes
 * setEntityControlPoints treat the next drag as a label move.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.MeasureDialog2;

import java.awt.Color;
import java.io.IOException;

class Markup3DDistance extends MarkupMeasure implements PointListener {
    /**
     * Index of the label position, and also the creation threshold: once npoints exceeds it the
     * seven-point layout is complete and further creation calls finish instead of adding points.
     */
    private int insertionIndex = 5;
    /**
     * Set to 1 by isEntityHit when the hot spot touches the value or unit text, 0 otherwise;
     * setEntityControlPoints reads it to treat a drag as a label move.
     */
    private int lastHit = -1;
    /**
     * Point types of the first two picks, recorded in addPoint and stored by writePointsTypes; it
     * must hold two entries.
     */
    private short ptsType[] = { 2, 2 };
    /**
     * Point read and written alongside the point types and carried through the spec and copies.
     */
    private PAN_CtlPoint delta = new PAN_CtlPoint();
    /**
     * When isSnapped is set, replaces points[2] as the leader's start in drawing and as control
     * point 4; updateSnap fills it.
     */
    private PAN_CtlPoint snapPoint = new PAN_CtlPoint();
    private boolean isSnapped = false;

    public Markup3DDistance() {
	super();
	twoDimensional = false;
    }

    /**
     * The copy takes delta, ptsType and snapPoint by value into this entity's own instances.
     */
    public Markup3DDistance(Markup3DDistance ent) {
	// insertionIndex is not copied and keeps its field default.
	super(ent);
	lastHit = ent.lastHit;
	twoDimensional = false;

	isSnapped = ent.isSnapped;
	snapPoint.setPoint(ent.snapPoint);
	ptsType = ent.ptsType.clone();
	delta.setPoint(ent.delta);
    }

    public Markup3DDistance(MarkupEntitySpec theSpec) {
	super();
	setEntitySpec(theSpec);
	twoDimensional = false;
    }

    @Override
    public MarkupEntityImpl copyEntity() {
	return new Markup3DDistance(this);
    }

    @Override
    public void initEntity() {
	// fall back to the plain line type
	if (hasSpecialLine()) {
	    spec.setLineType(0);
	}
    }

    /*
     * entity spec override *
     */
    @Override
    public void setEntitySpec(MarkupEntitySpec theSpec) {
	super.setEntitySpec(theSpec);
	// Only a Distance3DSpec carries the 3D fields; any other spec leaves them unchanged. The
	// fields are assigned directly from the spec's getters.
	if (theSpec instanceof Distance3DSpec) {
	    Distance3DSpec specChild = (Distance3DSpec) theSpec;
	    insertionIndex = specChild.getInsertionIndex();
	    lastHit = specChild.getLastHit();
	    ptsType = specChild.getPtsType();
	    delta = specChild.getDelta();
	    snapPoint = specChild.getSnapPoint();
	    isSnapped = specChild.getIsSnapped();
	}
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec() {
	// The parent's spec is cast to MeasureSpec and wrapped; the six fields added here are the ones
	// setEntitySpec reads back.
	Distance3DSpec childSpec = new Distance3DSpec(
		(MeasureSpec) super.getFullEntitySpec());
	childSpec.setInsertionIndex(insertionIndex);
	childSpec.setLastHit(lastHit);
	childSpec.setPtsType(ptsType);
	childSpec.setDelta(delta);
	childSpec.setSnapPoint(snapPoint);
	childSpec.setIsSnapped(isSnapped);
	return childSpec;
    }

    /*
     * MarkupEntity overrides *
     */
    @Override
    public void setEntityBoundingRect(PAN_CtlRange newRng) {
	if (newRng == null) {
	    return;
	}
	PAN_CtlRange oldRng = getEntityBoundingRect();
	// A missing or empty current range, or no polygon, gives nothing to scale from.
	if (oldRng != null && !oldRng.isEmpty() && polygon != null) {
	    // The new range is passed first, so scalePoints' factor is new size over old size.
	    scalePoints(newRng, oldRng);
	}
    }

    /*
     * MarkupEntity extensions *
     */
    @Override
    protected void scalePoints(PAN_CtlRange oldRng, PAN_CtlRange newRng) {
	PAN_CtlPoint scaleFactor = new PAN_CtlPoint();
	// Per-axis factor is the first range over the second; 0/0 gives NaN and the method leaves
	// everything unchanged. Example: a 200 by 100 first range over a 100 by 100 second gives 2 and
	// 1, so the uniform factor is 2.
	scaleFactor.x = oldRng.getWidth() / newRng.getWidth();
	scaleFactor.y = oldRng.getHeight() / newRng.getHeight();
	if (Double.isNaN(scaleFactor.x) || Double.isNaN(scaleFactor.y)) {
	    return;
	}

	// Near-zero factors are raised to 0.0001 so a collapsed range does not shrink lengths to
	// nothing.
	if (Math.abs(scaleFactor.x) < 0.0001) {
	    scaleFactor.x = 0.0001;
	}
	if (Math.abs(scaleFactor.y) < 0.0001) {
	    scaleFactor.y = 0.0001;
	}

	// scale uniformly by the larger of the two ratios
	scaleFactor.z = Math.max(scaleFactor.x, scaleFactor.y);

	// points[2] and points[5] keep their direction from points[0]; only their distance is
	// multiplied. With points[0] at the origin, points[2] at (3,4,0) and factor 2, length 5
	// becomes 10 and points[2] moves to (6,8,0).
	polygon.points[2].offset(polygon.points[0]);
	double oldLength = polygon.points[2].norm();
	polygon.points[2].normalize().scale(oldLength * scaleFactor.z);
	polygon.points[2].translate(polygon.points[0]);

	polygon.points[5].offset(polygon.points[0]);
	oldLength = polygon.points[5].norm();
	polygon.points[5].normalize().scale(oldLength * scaleFactor.z);
	polygon.points[5].translate(polygon.points[0]);

	// The label's box scales by the same factor, and the entity font is re-read from the label so
	// its size follows.
	PAN_CtlRange viewRng = valueText.getEntityBoundingRect();
	viewRng.scale(scaleFactor.z);
	valueText.setEntityBoundingRect(viewRng);
	setFont(valueText.getFont());

	// Realigns the dimension line on the moved anchor; the snap is dropped because it was computed
	// for the old geometry.
	getSymbolList();

	isSnapped = false;
	polygon.bounds = null;
    }

    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
	return getEntityDeviceBoundingRect();
    }

    /**
     * Page-space extent: the union of all polygon points (when there are more than one) after the
     * forward page transform, then the value text and, when shown, the unit text. It is null when
     * there are fewer than two points and the value text yields no range.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
	PAN_CtlRange r = null;
	if (polygon.npoints > 1) {
	    r = new PAN_CtlRange(polygon.points[0], polygon.points[0]);
	    for (int i = 1; i < polygon.npoints; ++i) {
		r.add(polygon.points[i]);
	    }
	    getMarkupBean3().getPageTransform().transformForwardRangeInPlace(r);
	}
	if (valueText != null) {
	    // The label is placed from points[5] first so its bounds match the current geometry.
	    updateTextPosition();
	    PAN_CtlRange r2 = valueText.getEntityDeviceBoundingRect();
	    if (r2 != null) {
		if (r == null) {
		    r = r2;
		} else {
		    r.add(r2);
		}
	    }
	    if (hasUnitText()) {
		r2 = unitText.getEntityDeviceBoundingRect();
		if (r2 != null) {
		    r.add(r2);
		}
	    }
	}
	return r;
    }

    @Override
    public PAN_CtlRange getEntitiesBoundingRect() {
	return getEntityBoundingRect();
    }

    @Override
    public PAN_CtlRange getEntityBoundingRect() {
	// The device extent is converted to world coordinates; a null extent stays null.
	PAN_CtlRange r = getEntityDeviceBoundingRect();
	if (r != null) {
	    getMarkupBean3().deviceToWorld(r);
	}
	return r;
    }

    /**
     * Returns six points: 0 to 3 are the corners of the combined value and unit text box in the
     * order min-min, max-min, max-max, min-max, 4 is the leader start (snapPoint when snapped,
     * else points[2]) and 5 is points[5]. setEntityControlPoints switches on these indices.
     * Without valueText only the last two are present.
     */
    @Override
    public PAN_CtlPolygon getEntityControlPoints() {
	updateTextPosition();
	PAN_CtlPolygon pnt = new PAN_CtlPolygon(6);
	if (valueText != null) {
	    PAN_Rectangle r1 = valueText.computeBounds();
	    if (hasUnitText()) {
		PAN_Rectangle r2 = unitText.computeBounds();
		r1.add(r2);
	    }
	    pnt.addPoint(r1.getMinX(), r1.getMinY());
	    pnt.addPoint(r1.getMaxX(), r1.getMinY());
	    pnt.addPoint(r1.getMaxX(), r1.getMaxY());
	    pnt.addPoint(r1.getMinX(), r1.getMaxY());
	}
	// map the text corners back through the page transform
	getMarkupBean3().getPageTransform().transformInversePolygonInPlace(pnt);

	if (isSnapped) {
	    pnt.addPoint(snapPoint);
	} else {
	    pnt.addPoint(polygon.points[2]);
	}
	pnt.addPoint(polygon.points[5]);

	return pnt;
    }

    @Override
    public void setEntityControlPoints(PAN_CtlPolygon pnts, int index) {

	// Indices 0 to 3 resize the label from the dragged corner and its diagonal partner; any other
	// index moves the anchor or the label.
	switch (index) {
	case 0:
	case 1:
	case 2:
	case 3:
	    PAN_CtlPolygon oldPnts = new PAN_CtlPolygon();
	    // Diagonal partner in the corner order: 0 pairs with 2, 1 with 3, 2 with 0, 3 with 1.
	    int otherPnt = index + 2 > 3 ? index - 2 : index + 2;
	    oldPnts.addPoint(pnts.points[index]);
	    oldPnts.addPoint(pnts.points[otherPnt]);
	    // The two corners are projected to 2D, their bounds become the new text box, and the
	    // entity font is then taken from the resized text.
	    getMarkupBean3().projectTo2D(oldPnts);
	    valueText.setBoundingRect(oldPnts.getBounds());
	    setFont(valueText.getFont());
	    break;

	default:
	    // The first point of getControlPoints minus the caller's first point; the snapped branch
	    // below subtracts this difference from snapPoint, points[2] and points[5].
	    PAN_CtlPolygon oldPnts2 = getControlPoints();
	    oldPnts2.points[0].offset(pnts.points[0]);
	    // After a text hit the label takes the dragged position from pnts[5], but its page depth
	    // is replaced with that of points[2], so it stays at the anchor's depth while moving
	    // across the screen; updateSnap then tests whether it lines up with the dimension line.
	    if (lastHit == 1) {
		polygon.points[insertionIndex].setPoint(pnts.points[5]);

		PAN_CtlPoint pt = new PAN_CtlPoint(polygon.points[2]);
		pt = pageTransformPoint(pt, pt);
		double pntZ = pt.z;
		pt.setPoint(polygon.points[insertionIndex]);
		pt = pageTransformPoint(pt, pt);
		pt.z = pntZ;
		polygon.points[insertionIndex].setPoint(inversePageTransformPoint(pt,
			pt));
		updateSnap();
	    } else if (polygon.points[1].equals(polygon.points[6])) {
		if (isSnapped) {
		    snapPoint.offset(oldPnts2.points[0]);
		    polygon.points[2].offset(oldPnts2.points[0]);
		    polygon.points[5].offset(oldPnts2.points[0]);
		} else {
		    polygon.points[2].setPoint(pnts.points[4]);
		    polygon.points[insertionIndex].setPoint(pnts.points[5]);
		}
	    } else {
		// Otherwise the anchor slides along the line from points[2] to the midpoint of points[0]
		// and points[1].
		PAN_CtlPoint midPnt = polygon.points[0];
		midPnt = new PAN_CtlPoint(midPnt)
			.translate(polygon.points[1]).scale(0.5);
		PAN_Line dimLine = new PAN_Line(polygon.points[2], midPnt);
		PAN_CtlPoint oldTextPoint = new PAN_CtlPoint(polygon.points[2]);

		// line hit test
		PAN_Line vwDistLine = new PAN_Line(pnts.points[4],
			pnts.points[4]);
		// Builds the view ray under the dragged point: page-space copies get depths 0 and 1 and
		// are mapped back, giving a 3D line along the viewing direction through pnts[4].
		pageTransformPoint(vwDistLine.p1, vwDistLine.p1);
		pageTransformPoint(vwDistLine.p2, vwDistLine.p2);
		vwDistLine.p1.z = 0.0;
		vwDistLine.p2.z = 1.0;
		inversePageTransformPoint(vwDistLine.p1, vwDistLine.p1);
		inversePageTransformPoint(vwDistLine.p2, vwDistLine.p2);
		// points[2] is passed to receive the crossing of the ray with the anchor line; if they do
		// not meet, the dragged point is projected onto the anchor line instead.
		if (!PAN_Line
			.lines3DIntersect(dimLine, vwDistLine, polygon.points[2],
				null)) {
		    dimLine.project(pnts.points[4], polygon.points[2]);
		}

		// Becomes new points[2] minus old, the anchor's shift, which is added to the label and the
		// snap point so both keep their place relative to the anchor.
		oldTextPoint.offset(polygon.points[2]).scale(-1.0);

		polygon.points[insertionIndex].add(oldTextPoint, 1.0);
		if (isSnapped) {
		    snapPoint.add(oldTextPoint, 1.0);
		}
	    }

	    break;
	}
	getSymbolList();
    }

    /*
     * Interactive features *
     */
    public void addPoint(PAN_CtlPoint pt) {
	addPoint(pt, 2, 0);
    }

    @Override
    public void addPoint(PAN_CtlPoint pt, int type, int io) {
	// Points are added only until the layout is built; any later call finishes creation.
	if (polygon.npoints <= insertionIndex) {
	    CGraphics2D g = getCreationGraphics();
	    boolean drawIt = false;
	    try {
		// Type 1 skips validation. A rejected point returns before anything is drawn, and the
		// finally block still disposes the graphics.
		if (type == 1 || isValidNewPoint(pt)) {
		    drawIt = true;
		} else {
		    return;
		}
		// erase graphics
		drawShape(g);

		// Only the first two picks record their type.
		if (polygon.npoints < 2) {
		    ptsType[polygon.npoints] = (short) type;
		}
		polygon.addPoint(pt);
		// process point
		if (polygon.npoints > 2) {
		    // The third pick builds the layout: npoints drops back to 2 and five points are
		    // appended. Example: points (0,0,0) and (10,0,0) with pick (4,6,0) give ewP1=(2,3,0),
		    // ewP2=(7,3,0) and textPoint=2*ewP1-ewP2=(-3,3,0); the dimension line (7,3,0) to
		    // (-3,3,0) is already centered on points[2]=(2,3,0).
		    polygon.npoints = 2;
		    PAN_CtlPoint swP1 = polygon.points[0];
		    PAN_CtlPoint swP2 = polygon.points[1];
		    PAN_CtlPoint ewP1 = new PAN_CtlPoint(pt).translate(swP1)
			    .scale(0.5);
		    PAN_CtlPoint ewP2 = new PAN_CtlPoint(pt).translate(swP2)
			    .scale(0.5);
		    PAN_CtlPoint textPoint = new PAN_CtlPoint(ewP1).scale(2.0)
			    .offset(ewP2);
		    polygon.addPoint(ewP1);
		    polygon.addPoint(ewP2);
		    polygon.addPoint(textPoint);
		    polygon.addPoint(ewP1);
		    polygon.addPoint(pt);
		}
		// draw on graphics
		if (drawIt) {
		    drawShape(g);
		}

	    } finally {
		g.dispose();
	    }
	} else {
	    completeCreation();
	}
    }

    @Override
    public boolean movePoint(PAN_CtlPoint pt, int index) {
	boolean wasPointDrawn = false;
	CGraphics2D g = getCreationGraphics();
	try {
	    // While the layout is complete, the old drawing is erased before the anchor and label
	    // move; otherwise only the final drawShape runs, showing the first-point marker.
	    if (polygon.npoints > insertionIndex) {
		drawShape(g);
		// With points[6] equal to points[1] anchor and label both follow the pointer; otherwise
		// the pointer is projected onto the anchor line through the midpoint of points[0] and
		// points[1], and the label is put on the anchor.
		if (polygon.points[1].equals(polygon.points[6])) {
		    polygon.points[2].setPoint(pt);
		    polygon.points[insertionIndex].setPoint(pt);
		} else {
		    PAN_CtlPoint midPnt = polygon.points[0];
		    midPnt = new PAN_CtlPoint(midPnt).translate(polygon.points[1])
			    .scale(0.5);
		    PAN_Line dimLine = new PAN_Line(polygon.points[2], midPnt);
		    dimLine.project(pt, polygon.points[2]);
		    polygon.points[insertionIndex].setPoint(polygon.points[2]);
		}
		getSymbolList();
		wasPointDrawn = true;
	    }
	    drawShape(g);
	} finally {
	    g.dispose();
	}
	return wasPointDrawn;
    }

    @Override
    public boolean endMovePoint(PAN_CtlPoint pt, int index) {
	// Finishes creation only once the layout is complete; returns false otherwise.
	if (polygon.npoints > insertionIndex) {
	    getSymbolList();
	    completeCreation();
	    return true;
	}
	return false;
    }

    @Override
    public boolean cancelPoint(PAN_CtlPoint pnt, int uiModifiers) {
	// Modifier value 2 switches the bean to action mode 'S' and keeps the entity; any other value
	// aborts creation. Always returns false.
	if (uiModifiers == 2) {
	    getMarkupBean3().setActionMode('S');
	} else {
	    abortCreation();
	}
	return false;
    }

    @Override
    public void endPoint(PAN_CtlPoint pnt) {
	// A complete layout is finished as at the end of a drag; an incomplete one switches the bean
	// to action mode 'A'.
	if (polygon.npoints > insertionIndex) {
	    endMovePoint(pnt, 0);
	} else {
	    getMarkupBean3().setActionMode('A');
	}
    }

    @Override
    public void drawShape(CGraphics2D g) {
	// Complete layout: handles at points[0] and points[6], then the leader, text, both extension
	// lines and the dimension line, each projected to 2D. Before that, only a white marker at the
	// first point is drawn in paint mode and the previous colour restored.
	if (polygon.npoints > insertionIndex) {
	    PAN_Rectangle textRect = null;
	    PAN_CtlPoint midPnt = new PAN_CtlPoint(polygon.points[0]);
	    drawHandle(g, midPnt, true);
	    midPnt.setPoint(polygon.points[6]);
	    drawHandle(g, midPnt, true);
	    PAN_CtlPoint pnt = null;
	    PAN_CtlPoint pts[] = polygon.points;
	    PAN_CtlPolygon tmpPoly = new PAN_CtlPolygon(2);
	    tmpPoly.npoints = 0;
	    if (valueText != null) {
		valueText.setFont(getFont());
		updateTextPosition();
		textRect = valueText.computeBounds();
		// A negative page height flips the y axis, so the text box is moved down by its own
		// height.
		if (getMarkupBean3().getPageSize().height() < 0.) {
		    textRect.setY(textRect.getY() + textRect.getHeight());
		}
		if (hasUnitText()) {
		    unitText.setFont(getFont());
		    PAN_Rectangle r2 = unitText.computeBounds();
		    textRect.add(r2);
		}
		// draw in 2D container
		tmpPoly.npoints = 0;
		// The leader runs from snapPoint, or points[2] when not snapped, to the label at
		// points[5]; the text box is passed with each polyline.
		if (isSnapped) {
		    tmpPoly.addPoint(snapPoint);
		} else {
		    tmpPoly.addPoint(pts[2]);
		    }
		tmpPoly.addPoint(pts[5]);
		getMarkupBean3().projectTo2D(tmpPoly);
		g.drawPolyline(tmpPoly, textRect, false, false);

		drawTextBackground(g, textRect);
		valueText.drawShape(g);
		if (hasUnitText()) {
		    unitText.drawShape(g);
		}
	    }
	    // draw p1 extension line in 2D container
	    tmpPoly.npoints = 0;
	    // drawArrowHeads lengthens each extension line past its second point before projection.
	    tmpPoly.addPoint(pts[0]);
	    tmpPoly.addPoint(pts[4]);
	    drawArrowHeads(tmpPoly);
	    getMarkupBean3().projectTo2D(tmpPoly);
	    g.drawPolyline(tmpPoly, textRect, false, false);

	    // draw p2 extension line in 2D container
	    tmpPoly.npoints = 0;
	    tmpPoly.addPoint(pts[6]);
	    tmpPoly.addPoint(pts[3]);
	    drawArrowHeads(tmpPoly);
	    getMarkupBean3().projectTo2D(tmpPoly);
	    g.drawPolyline(tmpPoly, textRect, false, false);

	    // draw dimension line in 2D container
	    tmpPoly.npoints = 0;
	    tmpPoly.addPoint(pts[3]);
	    tmpPoly.addPoint(pts[4]);
	    getMarkupBean3().projectTo2D(tmpPoly);
	    // Only the dimension line passes true for both flags and an arrow size derived from the
	    // spec and the default line width.
	    g.drawPolyline(tmpPoly, textRect, true, true,
		    getArrowSize(g, getEntitySpec(), getDefaultLineWidth()));

	} else if (polygon.npoints > 0) {
	    Color currentColor = g.getColor();
	    g.setPaintMode();
	    g.setColor(Color.white);
	    PAN_CtlPoint pnt1 = new PAN_CtlPoint(polygon.points[0]);
	    drawHandle(g, pnt1, true);
	    g.setColor(currentColor);
	}
    }

    /**
     * Return the rect for a square grip centered on the specified point
     * 
     * @param pnt
     *            PAN_CtlPoint
     * @return PAN_Rectangle Grip square rectangle
     */
    final protected PAN_Rectangle toLocal(PAN_CtlPoint pnt) {
	// Half-size 3 gives a 6 by 6 device square; deviceToWorld converts it, then it is moved so its
	// center sits on pnt.
	double size = 3.0;
	PAN_Rectangle newRect = new PAN_Rectangle(-size, -size, 2.0 * size,
		2.0 * size);
	getMarkupBean3().deviceToWorld(newRect);
	newRect.translate(pnt.x - newRect.getCenterX(),
		pnt.y - newRect.getCenterY());
	return newRect;
    }

    @Override
    protected void completeCreation() {
	// Unit from the bean's dimension settings, text recomputed once both ends exist, and the last
	// chosen symbol from the profile; the bean is told creation succeeded only after all of this.
	MarkupModeProvider mode = getMarkupBean3().getDimensionSettings();
	if (mode != null) {
	    setUnit(mode.getIndex());
	}
	if (valueText != null) {
	    if (polygon.npoints > 1) {
		updateText();
		updateTextPosition();
	    }
	}
	String selectSymbol = getMarkupBean3()
		.getProfile()
		.getString("Markup Options",
			Markup3DDistance.SELECTED_3D_DISTANCE_SYMBOL, null);
	setSymbol(selectSymbol);
	getMarkupBean3().entityCreationSucceeded();
    }

    @Override
    protected final PAN_Rectangle getHandleRect(PAN_CtlPoint pnt) {
	// grip will have a minimum size of 4.
	double size = Math.max(2.0, getDefaultLineWidth() * 0.5 + 1.);
	// Half-size is the larger of 2 and half the line width plus 1: width 1 gives 2 (a 4 by 4
	// square), width 6 gives 4 (8 by 8). Unlike toLocal no device-to-world conversion is done, so
	// callers pass page points.
	PAN_Rectangle newRect = new PAN_Rectangle(-size, -size, 2.0 * size,
		2.0 * size);
	newRect.translate(pnt.x - newRect.getCenterX(), pnt.y
		- newRect.getCenterY());
	return newRect;
    }

    /*
     * Support of MarkupMeasure *
     */
    @Override
    public boolean isEntityHit(PAN_CtlPoint pnt) {
	// create screen rect to test hit with
	PAN_CtlPoint pnt1 = new PAN_CtlPoint(pnt);
	// The point goes to page space to match the transformed edges in intersectsEdges. lastHit is
	// reset to 0 and set to 1 only on a text hit, before the edges are tried.
	pnt1 = pageTransformPoint(pnt1, pnt1);
	PAN_Rectangle hotSpot = getHandleRect(pnt1);
	lastHit = 0;
	updateTextPosition();
	if ((valueText != null && valueText.computeBounds().intersects(hotSpot))
		|| (unitText != null && unitText.computeBounds().intersects(hotSpot))) {

	    lastHit = 1;
	    return true;
	}
	return intersectsEdges(hotSpot);
    }

    @Override
    public boolean isEntityReached(PAN_CtlRange rc) {
	// create screen rect to test hit with, from a copy so the caller's range is left for the next entity
	PAN_CtlRange pageRange = new PAN_CtlRange(rc);
	getMarkupBean3().getPageTransform().transformForwardRangeInPlace(pageRange);
	// Same test as isEntityHit, for a range; lastHit is left unchanged.
	PAN_Rectangle hotSpot = getRangeHandleRect(pageRange);
	if ((valueText != null && valueText.computeBounds().intersects(hotSpot))
		|| (unitText != null && unitText.computeBounds().intersects(hotSpot))) {
	    return true;
	}
	return intersectsEdges(hotSpot);
    }

    @Override
    protected double getMeasuredValue() {
	double value = 0.;
	if (polygon != null && polygon.npoints > 2) {
	    double diff = new PAN_CtlPoint(polygon.points[1]).offset(
		    polygon.points[0]).norm();
	    value = diff;
	}
	return value;
    }

    @Override
    protected PAN_CtlPoint getTextPosition() {
	PAN_CtlPoint p = new PAN_CtlPoint();
	// points[5] through the page transform and deviceToWorld; a zero point while the layout is
	// incomplete.
	if (polygon != null && polygon.npoints > insertionIndex) {
	    p.setPoint(polygon.points[insertionIndex]);
	    p = pageTransformPoint(p, p);
	    getMarkupBean3().deviceToWorld(p);
	}
	return p;
    }

    @Override
    public boolean usesCalibration() {
	return true;
    }

    /*
     * UDE support *
     */
    @Override
    protected MeasureDialog2 findFireableChild() {

	// The dialog is filled from the entity's current settings and symbol list; applyDialogResult
	// reads the same fields back.
	MeasureDialog2 mDialog = new MeasureDialog2(findFrame(), isArea());

	mDialog.setFieldWidth(getIntegralDigitsNumber());
	mDialog.setPrecision(getDigitsNumber());
	mDialog.selectUnit(getUnit());
	mDialog.setValue(getValueString());

	// Set the dialog font to the entity font

	mDialog.setMarkupFont(getFont());

	// Center the UDE dialog to the graphics source

	mDialog.center(getMarkupBean3().getGraphicsSource());

	// Check the measurement unit option if the unit is displayed
	mDialog.setChecked(getDisplayUnit());

	String options[] = loadSymbolList(SYMBOL_LIST);
	if (options != null) {
	    mDialog.setSymbolOptions(options);
	}
	mDialog.setSymbol(getSymbol());
	return mDialog;
    }

    @Override
    protected void applyDialogResult(MeasureDialog2 mDialog) {

	// Set the font for the text entity to what the UDE dialog is set to

	setFont(mDialog.getMarkupFont());

	// Set the unit of measure
	setUnit(mDialog.getCurrentUnit());

	// The chosen unit also becomes the default unit.
	setDefaultUnit(mDialog.getCurrentUnit());

	setDisplayUnit(mDialog.isChecked());
	String text = mDialog.getValue();
	// The unit name is appended after a space when the unit is displayed, as read does after
	// loading.
	if (getDisplayUnit()) {
	    text = text + " " + getUnitName();
	}
	valueText.setText(text);
	setSymbol(mDialog.getSymbol());
	// Stored under the key completeCreation reads, so the next new distance starts with this
	// symbol.
	getMarkupBean3().getProfile().addString("Markup Options",
		SELECTED_3D_DISTANCE_SYMBOL, mDialog.getSymbol());
    }

    @Override
    public String getUDEName() {
	return "ude_ldim.dll";
    }

    /*
     * UDE Input/Output support *
     */
    @Override
    public void read(ConvertedInputStream istream) throws IOException {
	// Reads in the order write produces: header (creating the value text), points, a short unit,
	// delta and point types, then the symbol when flag bit 0x20 is set.
	int flag = readHeader(istream);
	readMeasure(istream);
	readMeasureUnit(istream, flag);
	readPointsTypes(istream);
	if ((flag & 0x20) != 0) {
	    readMeasureSymbol(istream, flag);
	}
	// The header text was written without its unit, so the unit name is re-appended here.
	if (getDisplayUnit()) {
	    String measureStr = valueText.getText();
	    measureStr = measureStr + " " + getUnitName();
	    valueText.setText(measureStr);
	}
    }

    @Override
    public void write(ConvertedOutputStream ostream) throws IOException {
	writeMeasureHeader(ostream);
	writeMeasure(ostream);
	ostream.writeShort(unit);
	writePointsTypes(ostream);
	// The symbol is written exactly when the header set bit 0x20, the bit read checks.
	if (hasUnitText()) {
	    writeMeasureSymbol(ostream);
	}
    }

    /*
     * Measure serialization *
     */
    @Override
    public void readMeasure(ConvertedInputStream istream) throws IOException {
	// Count, then points. A five-point record gets the text insertion point and points[1]
	// appended, giving seven points; valueText must exist already, which readHeader ensures.
	short npoints = istream.readShort();
	for (int i = 0; i < npoints; ++i) {
	    polygon.addPoint(istream.readPoint());
	}

	if (npoints == 5) {
	    // add a text position we don't read
	    polygon.addPoint(valueText.getInsertionPoint2());
	    polygon.addPoint(polygon.points[1]);
	}
    }

    @Override
    public void writeMeasure(ConvertedOutputStream ostream) throws IOException {
	PAN_CtlPolygon pData = polygon;
	// Every current point is written, seven for a finished layout.
	int npoints = pData.npoints;
	ostream.writeShort(npoints);
	for (int i = 0; i < npoints; ++i) {
	    ostream.writePoint(pData.points[i]);
	}
    }

    public void readPointsTypes(ConvertedInputStream istream)
	    throws IOException {
	// delta is replaced by the point read, and both shorts go into the two-entry ptsType.
	delta = istream.readPoint();
	ptsType[0] = istream.readShort();
	ptsType[1] = istream.readShort();
    }

    public void writePointsTypes(ConvertedOutputStream ostream)
	    throws IOException {
	ostream.writePoint(delta);
	ostream.writeShort(ptsType[0]);
	ostream.writeShort(ptsType[1]);
    }

    /*
     * Read Markup Measure *
     */

    @Override
    protected int readHeader(ConvertedInputStream istream) throws IOException {
	// Bit 2 of the flag holds the display-unit setting.
	int flag = istream.readInt();
	setDisplayUnit((flag & 2) != 0);
	if (valueText == null) {
	    createValueText();
	}
	readFont(istream);
	PAN_CtlPoint tPoint = istream.readPoint();
	// The text point places the value text; the unit text is positioned after the text is set.
	valueText.toLocal(tPoint);
	valueText.setText(readString(istream));
	positionUnitText();
	return flag;
    }

    @Override
    public void writeMeasureHeader(ConvertedOutputStream ostream)
	    throws IOException {
	// Bit 1 is always set, bit 2 when the unit is displayed and bit 0x20 when unit text exists;
	// the text point written is points[5].
	int flag = 1;
	if (getDisplayUnit()) {
	    flag |= 2;
	}
	if (hasUnitText()) {
	    // set user symbols flag
	    flag |= 0x20;
	}
	ostream.writeInt(flag);
	writeFont(ostream);
	ostream.writePoint(polygon.points[5]);
	writeString(ostream, getTextWithoutUnit());
    }

    private boolean getSymbolList() {
	boolean measured = false;
	// Needs at least five points. Both ends shift by points[2] minus their midpoint, so length and
	// direction are kept. Example: points[2]=(5,5,0), points[3]=(0,0,0), points[4]=(6,0,0) give
	// midpoint (3,0,0) and shift (2,5,0), so the ends become (2,5,0) and (8,5,0).
	if (polygon != null && polygon.npoints >= insertionIndex) {
	    // Center the dimension line (points[3], points[4]) on points[2].
	    PAN_CtlPoint measurePt3d1 = polygon.points[2];
	    PAN_CtlPoint measurePt3d2 = polygon.points[3];
	    PAN_CtlPoint measurePt3d3 = polygon.points[4];

	    PAN_CtlPoint midPt = new PAN_CtlPoint(measurePt3d2).translate(
		    measurePt3d3).scale(0.5);

	    double diffX = 0.0, diffY = 0.0, diffZ = 0.0;

	    diffX = measurePt3d1.x - midPt.x;
	    diffY = measurePt3d1.y - midPt.y;
	    diffZ = measurePt3d1.z - midPt.z;
	    measurePt3d2.setPoint(measurePt3d2.x + diffX, measurePt3d2.y
		    + diffY, measurePt3d2.z + diffZ);
	    measurePt3d3.setPoint(measurePt3d3.x + diffX, measurePt3d3.y
		    + diffY, measurePt3d3.z + diffZ);
	    measured = true;
	}
	return measured;
    }

    private void drawArrowHeads(PAN_CtlPolygon poly) {
	// Moves the second point 5 page units further from the first along their line: page points
	// (0,0) and (10,0) give unit vector (-1,0), scaled to (5,0), so the second becomes (15,0). The
	// second point changes in place; the first is copied.
	PAN_CtlPoint pt1 = new PAN_CtlPoint(poly.points[0]);
	PAN_CtlPoint pt2 = poly.points[1];
	pt1 = pageTransformPoint(pt1, pt1);
	pt2 = pageTransformPoint(pt2, pt2);
	pt1 = pt1.offset(pt2).normalize().scale(-5.);
	pt2 = pt2.translate(pt1);
	pt2 = inversePageTransformPoint(pt2, pt2);
    }

    private void updateTextPosition() {
	if (valueText != null) {
	    // points[5] goes through the page transform and deviceToWorld before placing the value
	    // text; the unit text then follows it.
	    PAN_CtlPoint txtPos = new PAN_CtlPoint(polygon.points[5]);
	    txtPos = pageTransformPoint(txtPos, txtPos);
	    getMarkupBean3().deviceToWorld(txtPos);
	    valueText.toLocal(txtPos);
	    positionUnitText();
	}
    }

    private boolean intersectsEdges(PAN_Rectangle hotSpot) {
	PAN_Line edge = new PAN_Line();
	// Tested on a page-transformed copy: points[0]-points[4], points[1]-points[3], the dimension
	// line points[3]-points[4] and the leader points[2]-points[5]; the first hit returns.
	PAN_CtlPolygon pnts = new PAN_CtlPolygon(polygon);
	getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(pnts);
	edge.setLine(pnts.points[0], pnts.points[4]);
	if (hotSpot.intersectsLine(edge)) {
	    return true;
	}
	edge.setLine(pnts.points[1], pnts.points[3]);
	if (hotSpot.intersectsLine(edge)) {
	    return true;
	}
	edge.setLine(pnts.points[3], pnts.points[4]);
	if (hotSpot.intersectsLine(edge)) {
	    return true;
	}
	edge.setLine(pnts.points[2], pnts.points[5]);
	if (hotSpot.intersectsLine(edge)) {
	    return true;
	}
	return false;
    }

    /**
     * Transform single point from world to page coordinates
     * 
     * @param pIn
     *            PAN_CtlPoint
     * @return PAN_CtlPoint
     */
    private PAN_CtlPoint pageTransformPoint(PAN_CtlPoint pIn, PAN_CtlPoint pOut) {
	// Callers either pass one object as both arguments and keep using it, or pass null and use the
	// returned point.
	return getMarkupBean3().getPageTransform().transformForward(pIn, pOut);
    }

    /**
     * Transform single point from page to world coordinates
     * 
     * @param pOut
     *            PAN_CtlPoint
     * @return PAN_CtlPoint
     */
    private PAN_CtlPoint inversePageTransformPoint(PAN_CtlPoint pIn,
	    PAN_CtlPoint pOut) {
	return getMarkupBean3().getPageTransform().transformInverse(pIn, pOut);
    }

    private void drawHandle(CGraphics2D g, PAN_CtlPoint pnt, boolean rect) {
	// With rect set, points outside the bean's view volume get no handle. pnt is projected in
	// place, so callers pass a copy.
	if (!rect || getMarkupBean3().isInViewVolume(pnt)) {
	    getMarkupBean3().projectTo2D(pnt);
	    PAN_Rectangle newRect = toLocal(pnt);
	    g.fillRect(newRect.getMinX(), newRect.getMinY(),
		    newRect.getWidth(), newRect.getHeight());
	}
    }

    /**
     * Profile key for the last chosen symbol, written by applyDialogResult and read by
     * completeCreation.
     */
    private static final String SELECTED_3D_DISTANCE_SYMBOL = "3DDistanceSelectedSymbol";
    /**
     * Passed to loadSymbolList to fill the dialog's symbol choices.
     */
    private static final String SYMBOL_LIST = "SymbolList";

    private boolean isValidNewPoint(PAN_CtlPoint pt) {
	boolean valid = true;
	// A new point is rejected if it repeats the first pick, or if any 3D distance in the active
	// layer already spans the same two points in either order.
	if (polygon.npoints > 0) {
	    if (pt.equals(polygon.points[0])) {
		valid = false;
	    } else {
		MarkupEntity[] entities = ((MarkupLayerImpl) getMarkupBean3()
			.getActiveMarkup().getActiveLayer()).getEntities();
		Markup3DDistance distance3D = null;
		for (int i = 0; i < entities.length; i++) {
		    if (entities[i] instanceof Markup3DDistance) {
			distance3D = (Markup3DDistance) entities[i];
			if (distance3D.isSameSegment(polygon.points[0], pt)) {
			    valid = false;
			    break;
			}
		    }
		}
	    }
	}
	return valid;
    }

    private boolean isSameSegment(PAN_CtlPoint pt1, PAN_CtlPoint pt2) {
	boolean sameSegment = false;
	// Compares the first two points with the pair in both orders; fewer than two points never
	// match.
	if (polygon.npoints > 1) {
	    if (polygon.points[0].equals(pt1) && polygon.points[1].equals(pt2)) {
		sameSegment = true;
	    }
	    if (polygon.points[0].equals(pt2) && polygon.points[1].equals(pt1)) {
		sameSegment = true;
	    }
	}
	return sameSegment;
    }

    private void updateSnap() {
	// Angles are measured in page space with depth dropped: p1Vec is the unit direction from
	// points[2] to the label, dim2Vec from points[2] to points[3]. The dot product is clamped to
	// [-1,1] so rounding cannot push acos out of range.
	PAN_CtlPoint p1Vec = pageTransformPoint(polygon.points[5], null);
	PAN_CtlPoint p2Vec = pageTransformPoint(polygon.points[2], null);
	PAN_CtlPoint dim1Vec = pageTransformPoint(polygon.points[3], null);
	PAN_CtlPoint dim2Vec = null;
	p1Vec.z = 0;
	p2Vec.z = 0;
	dim1Vec.z = 0;
	p1Vec.offset(p2Vec).normalize();
	dim2Vec = dim1Vec.offset(p2Vec).normalize();
	double angle = p1Vec.dot(dim2Vec);
	angle = (angle > 1) ? 1 : ((angle < -1) ? -1 : angle);
	angle = Math.acos(angle);
	boolean snap = false;
	// Within 0.05 radians of points[3]'s direction the snap goes to points[3]; in the mirrored
	// band, whose lower bound is π minus 0.05, it goes to points[4]. Exactly 0 or π falls outside
	// both.
	if ((angle > 0) && (angle < 0.05)) {
	    snapPoint = new PAN_CtlPoint(polygon.points[3]);
	    snap = true;
	} else if ((angle > 3.0915926535897933) && (angle < Math.PI)) {
	    snapPoint = new PAN_CtlPoint(polygon.points[4]);
	    snap = true;
	}
	// On a snap the label moves onto the ray from points[2] toward snapPoint at its old distance;
	// if that is shorter than points[2] to points[3], the snap point becomes the label itself.
	// Example with an identity transform: points[2]=(0,0,0), points[3]=(10,0,0), label (4,0.1,0)
	// gives an angle of about 0.025, the label moves to about (4.001,0,0), and as 4.001 < 10
	// snapPoint does too.
	if (snap) {
	    PAN_CtlPoint diff = new PAN_CtlPoint(polygon.points[5]);
	    diff.offset(polygon.points[2]);
	    double measureLength1 = diff.norm();
	    diff.setPoint(polygon.points[3]);
	    diff.offset(polygon.points[2]);
	    double measureLength2 = diff.norm();
	    polygon.points[insertionIndex].setPoint(snapPoint);
	    polygon.points[insertionIndex].offset(polygon.points[2]);
	    polygon.points[insertionIndex].normalize().scale(measureLength1);
	    polygon.points[insertionIndex].translate(polygon.points[2]);
	    if (measureLength1 < measureLength2) {
		snapPoint.setPoint(polygon.points[insertionIndex]);
	    }
	}
	isSnapped = snap;
    }

}
