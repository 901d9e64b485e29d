/*
 * Measures a circular or elliptic arc in 3D and shows its radius, diameter or sector area as a
 * text label tied to an anchor point. During creation, `addPoint`, `movePoint` and `endPoint` fill
 * the control polygon one click at a time. `drawShape` is called before and after each change,
 * bracketing it on the creation graphics. Once the polygon holds more than `insertionIndex`
 * points, the arc has a center, a major axis, a minor axis and start and end angles, and these
 * drive drawing, hit testing, the measured value and the stream format. `read` and `write` keep a
 * fixed field order behind an integer header, and optional blocks are signalled by flag bits.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.MeasureDialog2;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Control polygon layout once complete: index 0 is the start point, 1 is a picked point, 2 is the
 * end point, 3 is the center, and `insertionIndex` (4 by default) is the text anchor.
 */
class Markup3DArc extends MarkupMeasure implements PointListener {
    /**
     * Serves both as the index of the text anchor and as the creation threshold: the arc counts as
     * complete once `npoints` exceeds this value, which is 5 points with the default of 4.
     */
    private int insertionIndex = 4;
    /**
     * 0 selects radius, 1 diameter and 2 area; any other value matches none of the mode tests, and
     * `getMeasuredValue` then returns 0.
     */
    private int displayType = 0;
    /**
     * 0 builds a circle from three picked points and a computed center; 1 takes four picked points
     * plus two further clicks, which are used as the major and minor axis vectors.
     */
    private short isElliptic = 0;
    /**
     * Length of the major axis. In circle mode `ratio` stays 1; in elliptic mode it is the minor
     * length over the major length, e.g. 2 / 4 = 0.5.
     */
    private double radius = 1.0;
    private double ratio = 1.0;
    /**
     * Unit vector equal to `majorAxis` × `minorAxis`, normalized; the axes themselves are
     * full-length vectors relative to the center at `points[3]`.
     */
    private PAN_CtlPoint normal = null;
    private PAN_CtlPoint majorAxis = null;
    private PAN_CtlPoint minorAxis = null;
    /**
     * Radians, measured from `majorAxis` toward `minorAxis`. `endAngle` can reach 2π plus a start
     * angle when the arc is a full ellipse.
     */
    private double startAngle = 0.0;
    private double endAngle = 0.0;
    private static char radiusSymbol = 'R';
    private static char diameterSymbol = 'Ø';

    public Markup3DArc() {
        this.twoDimensional = false;
    }

    /**
     * Axis and normal points are rebuilt with new `PAN_CtlPoint` instances, so moving them on the
     * copy does not move the original's.
     */
    public Markup3DArc(Markup3DArc other) {
        super(other);
        this.twoDimensional = false;
        this.isElliptic = other.isElliptic;
        this.displayType = other.displayType;
        this.startAngle = other.startAngle;
        this.endAngle = other.endAngle;
        this.radius = other.radius;
        this.ratio = other.ratio;
        if (other.normal != null) {
            this.normal = new PAN_CtlPoint(other.normal);
        }

        if (other.majorAxis != null) {
            this.majorAxis = new PAN_CtlPoint(other.majorAxis);
        }

        if (other.minorAxis != null) {
            this.minorAxis = new PAN_CtlPoint(other.minorAxis);
        }

    }

    public Markup3DArc(MarkupEntitySpec spec) {
        this.setEntitySpec(spec);
        this.twoDimensional = false;
    }

    public MarkupEntityImpl copyEntity() {
        return new Markup3DArc(this);
    }

    public void setEntitySpec(MarkupEntitySpec spec) {
        super.setEntitySpec(spec);
        // Only an `Arc3DSpec` carries arc geometry; any other spec updates just the inherited
        // measure fields.
        if (spec instanceof Arc3DSpec) {
            Arc3DSpec arcSpec = (Arc3DSpec)spec;
            this.insertionIndex = arcSpec.getInsertionIndex();
            this.isElliptic = arcSpec.getIsElliptic();
            this.displayType = arcSpec.getDisplayType();
            this.radius = arcSpec.getRadius();
            this.ratio = arcSpec.getRatio();
            this.majorAxis = arcSpec.getMajorAxis();
            this.minorAxis = arcSpec.getMinorAxis();
            this.startAngle = arcSpec.getStartAngle();
            this.endAngle = arcSpec.getEndAngle();
            this.normal = arcSpec.getNormal();
        }

    }

    public MarkupEntitySpec getFullEntitySpec() {
        // The base spec is cast to `MeasureSpec` and wrapped, so the arc fields are layered on top
        // of the inherited measure fields.
        Arc3DSpec spec = new Arc3DSpec((MeasureSpec)super.getFullEntitySpec());
        spec.setInsertionIndex(this.insertionIndex);
        spec.setIsElliptic(this.isElliptic);
        spec.setDisplayType(this.displayType);
        spec.setRadius(this.radius);
        spec.setRatio(this.ratio);
        spec.setMajorAxis(this.majorAxis);
        spec.setMinorAxis(this.minorAxis);
        spec.setStartAngle(this.startAngle);
        spec.setEndAngle(this.endAngle);
        spec.setNormal(this.normal);
        return spec;
    }

    public void setEntityBoundingRect(PAN_CtlRange range) {
        if (range != null) {
            PAN_CtlRange current = this.getEntityBoundingRect();
            // Scaling needs a non-empty current extent to divide by; a null target or an empty
            // current range leaves the entity unchanged.
            if (current != null && !current.isEmpty() && this.controlPolygon != null) {
                this.scalePoints(range, current);
            }
        }
    }

    /**
     * Only the text anchor and the text size change; the arc points stay fixed. Example: target
     * 200×50 over current 100×100 gives x = 2 and y = 0.5, so the uniform factor is 2, the
     * anchor's distance from `points[1]` doubles along the same direction, and the text bounds
     * grow by 2.
     */
    protected void scalePoints(PAN_CtlRange target, PAN_CtlRange current) {
        PAN_CtlPoint scale = new PAN_CtlPoint();
        scale.x = target.getWidth() / current.getWidth();
        scale.y = target.getHeight() / current.getHeight();
        // A 0/0 ratio from a zero-size current and target yields NaN, and then nothing is changed.
        if (!Double.isNaN(scale.x) && !Double.isNaN(scale.y)) {
            // Factors under 1e-4 in magnitude are replaced by +1e-4, so the uniform factor used
            // below never falls under 1e-4.
            if (Math.abs(scale.x) < 0.0001) {
                scale.x = 1.0E-4;
            }

            if (Math.abs(scale.y) < 0.0001) {
                scale.y = 1.0E-4;
            }

            // uniform scale: the larger of both factors
            scale.z = Math.max(scale.x, scale.y);
            // The anchor is made relative to `points[1]`, stretched along its own direction by
            // `distance` × `scale.z`, then moved back, which keeps it on the same ray from that
            // point.
            this.controlPolygon.points[this.insertionIndex].offset(this.controlPolygon.points[1]);
            double distance = this.controlPolygon.points[this.insertionIndex].norm();
            this.controlPolygon.points[this.insertionIndex].normalize().scale(distance * scale.z);
            this.controlPolygon.points[this.insertionIndex].translate(this.controlPolygon.points[1]);
            this.controlPolygon.bounds = null;
            // The text rectangle is scaled by the same factor, and the font is read back from the
            // text so the entity font follows the new text size.
            PAN_CtlRange textRange = this.valueText.getEntityBoundingRect();
            textRange.scale(scale.z);
            this.valueText.setEntityBoundingRect(textRange);
            this.setFont(this.valueText.getFont());
        }

    }

    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return this.getEntityDeviceBoundingRect();
    }

    /**
     * Takes the union of every control point mapped forward through the page transform, plus the
     * value and unit text rectangles. The result is null when there are fewer than two points and
     * no value text bounds.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_CtlRange range = null;
        if (this.controlPolygon.npoints > 1) {
            range = new PAN_CtlRange(this.controlPolygon.points[0], this.controlPolygon.points[0]);

            for(int i = 1; i < this.controlPolygon.npoints; ++i) {
                range.add(this.controlPolygon.points[i]);
            }

            this.getMarkupBean3().getPageTransform().transformForwardRangeInPlace(range);
        }

        if (this.valueText != null) {
            // Repositions the value and unit text at the current anchor first, so their rectangles
            // match where they are drawn.
            this.getSymbolList();
            PAN_CtlRange textRange = this.valueText.getEntityDeviceBoundingRect();
            if (textRange != null) {
                if (this.hasUnitText()) {
                    textRange.add(this.unitText.getEntityDeviceBoundingRect());
                }

                if (range == null) {
                    range = textRange;
                } else {
                    range.add(textRange);
                }
            }
        }

        return range;
    }

    public PAN_CtlRange getEntitiesBoundingRect() {
        return this.getEntityBoundingRect();
    }

    public PAN_CtlRange getEntityBoundingRect() {
        PAN_CtlRange range = this.getEntityDeviceBoundingRect();
        if (range != null) {
            // The device-space union is mapped back, so world bounds include the text extents as
            // well as the arc points.
            this.getMarkupBean3().deviceToWorld(range);
        }

        return range;
    }

    /**
     * Indices 0–3 are the text rectangle corners (value plus unit text) in model coordinates. The
     * last entry is the text anchor, which is appended after the inverse transform because it is
     * already in model coordinates. Without value text the anchor becomes index 0.
     */
    public PAN_CtlPolygon getEntityControlPoints() {
        PAN_CtlPolygon polygon = new PAN_CtlPolygon(5);
        if (this.valueText != null) {
            PAN_Rectangle textRect = this.valueText.computeBounds();
            if (this.hasUnitText()) {
                textRect.add(this.unitText.computeBounds());
            }

            polygon.addPoint(textRect.getMinX(), textRect.getMinY());
            polygon.addPoint(textRect.getMaxX(), textRect.getMinY());
            polygon.addPoint(textRect.getMaxX(), textRect.getMaxY());
            polygon.addPoint(textRect.getMinX(), textRect.getMaxY());
        }

        this.getMarkupBean3().getPageTransform().transformInversePolygonInPlace(polygon);
        polygon.addPoint(this.controlPolygon.points[this.insertionIndex]);
        return polygon;
    }

    /**
     * Corner indices 0–3 resize the text rectangle, and any other index moves the text anchor.
     */
    public void setEntityControlPoints(PAN_CtlPolygon polygon, int index) {
        switch(index) {
        case 0:
        case 1:
        case 2:
        case 3: {
            PAN_CtlPolygon diagonal = new PAN_CtlPolygon();
            // opposite corner of the text rectangle
            int opposite = index + 2;
            // Wraps the opposite corner into 0–3; for example, corner 3 gives 5, which becomes 1,
            // so the diagonal runs from 3 to 1.
            if (opposite > 3) {
                opposite -= 4;
            }

            diagonal.addPoint(polygon.points[index]);
            diagonal.addPoint(polygon.points[opposite]);
            // The diagonal is projected to 2D so its bounds form a flat text rectangle.
            this.getMarkupBean3().projectTo2D(diagonal);
            if (this.hasUnitText()) {
                PAN_Rectangle valueRect = new PAN_Rectangle(this.valueText.getBoundingRect());
                PAN_Rectangle unitRect = new PAN_Rectangle(this.unitText.getBoundingRect());
                // The value text keeps its current share of the combined width. For example,
                // widths 60 and 20 give 0.75, so it takes three quarters of the new rectangle.
                double valueShare = valueRect.getWidth() / (valueRect.getWidth() + unitRect.getWidth());
                PAN_Rectangle bounds = diagonal.getBounds();
                this.valueText.setBoundingRect(new PAN_CtlRange(new PAN_Rectangle(bounds.getX(), bounds.getY(), bounds.getWidth() * valueShare, bounds.getHeight())));
            } else {
                this.valueText.setBoundingRect(diagonal.getBounds());
            }

            // Reading the font back lets the entity font follow the resized text.
            this.setFont(this.valueText.getFont());
            break;
        }
        default: {
            this.controlPolygon.points[this.insertionIndex].setPoint(polygon.points[this.insertionIndex]);
            // keep the moved text point at the depth of the arc center
            PAN_CtlPoint center = new PAN_CtlPoint(this.controlPolygon.points[1]);
            // Only the page-space depth of the center is used from this transform.
            PAN_CtlPoint pageCenter = this.transformToPage(center, center);
            double depth = pageCenter.z;
            pageCenter.setPoint(this.controlPolygon.points[this.insertionIndex]);
            PAN_CtlPoint pagePoint = this.transformToPage(pageCenter, pageCenter);
            // Replacing z puts the moved anchor at the center's depth in page space before it is
            // mapped back to model coordinates.
            pagePoint.z = depth;
            this.controlPolygon.points[this.insertionIndex].setPoint(this.transformFromPage(pagePoint, pagePoint));
        }
        }

    }

    /**
     * Uses type 1 and the current elliptic setting.
     */
    public void addPoint(PAN_CtlPoint point) {
        this.addPoint(point, 1, this.isElliptic);
    }

    /**
     * Grows the control polygon one click at a time. Once the polygon already holds more than
     * `insertionIndex` points, any further click completes creation instead.
     */
    public void addPoint(PAN_CtlPoint point, int type, int elliptic) {
        if (this.controlPolygon.npoints <= this.insertionIndex) {
            CGraphics2D graphics = this.getCreationGraphics();

            try {
                this.isElliptic = (short)elliptic;
                // In circle mode, a click equal to an existing control point is ignored, so a
                // double click cannot add a repeated point.
                if (this.isElliptic == 0) {
                    boolean isNew = this.toLocal(point);
                    if (!isNew) {
                        return;
                    }
                }

                // This `drawShape` call and the one after the change bracket the update on the
                // creation graphics; the graphics object is disposed in every path, including the
                // early return.
                this.drawShape(graphics);
                if (this.isElliptic == 1) {
                    // The first four clicks fill indices 0–3, with index 3 serving as the center
                    // in the angle computation.
                    switch(this.controlPolygon.npoints) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.controlPolygon.addPoint(point);
                        break;
                    case 4:
                        // The fifth click is used as a vector rather than a position: its length
                        // becomes the radius.
                        if (this.majorAxis == null) {
                            this.majorAxis = new PAN_CtlPoint(point);
                            this.radius = this.majorAxis.norm();
                        } else {
                            // The sixth click sets the minor axis, and its length over the radius
                            // gives `ratio`; for example, 2 / 4 = 0.5.
                            if (this.minorAxis == null) {
                                this.minorAxis = new PAN_CtlPoint(point);
                                this.ratio = this.minorAxis.norm() / this.radius;
                            }

                            this.normal = this.majorAxis.cross(this.minorAxis).normalize();
                            // A copy of `points[1]` becomes the initial text anchor at index 4,
                            // which makes the polygon complete.
                            this.controlPolygon.addPoint(this.controlPolygon.points[1]);
                            this.computeArcAngles();
                        }
                    default:
                    }
                } else {
                    this.controlPolygon.addPoint(point);
                    // The third click in circle mode triggers the center computation.
                    if (this.controlPolygon.npoints == 3) {
                        PAN_CtlPoint center = GeometryMath.circleCenter(this.controlPolygon.points, (PAN_CtlPoint)null);
                        if (center == null) {
                            // When no center is found, the polygon is emptied and the user starts
                            // over from the first click.
                            this.controlPolygon.npoints = 0;
                        } else {
                            // The center goes to index 3 and the text anchor to index 4, matching
                            // the elliptic layout, and the axes and angles are then derived from
                            // the four points.
                            this.controlPolygon.addPoint(center);
                            this.controlPolygon.addPoint(this.controlPolygon.points[1]);
                            this.computeArcFromPoints();
                        }
                    }
                }

                this.drawShape(graphics);
            } finally {
                graphics.dispose();
            }

        } else {
            this.completeCreation();
        }
    }

    /**
     * Only a complete arc reacts: the anchor follows the pointer, `index` is not used, and the
     * method returns true only when the anchor moved.
     */
    public boolean movePoint(PAN_CtlPoint point, int index) {
        boolean moved = false;
        // In circle mode the redraw also runs before completion, which shows the handles of the
        // points picked so far.
        if (this.controlPolygon.npoints >= this.insertionIndex || this.isElliptic == 0) {
            CGraphics2D graphics = this.getCreationGraphics();

            try {
                if (this.controlPolygon.npoints > this.insertionIndex) {
                    this.drawShape(graphics);
                    this.controlPolygon.points[this.insertionIndex].setPoint(point);
                    moved = true;
                }

                this.drawShape(graphics);
            } finally {
                graphics.dispose();
            }
        }

        return moved;
    }

    /**
     * Uses `>=` rather than `>`, so creation is also completed when the polygon holds exactly
     * `insertionIndex` points.
     */
    public boolean endMovePoint(PAN_CtlPoint point, int index) {
        if (this.controlPolygon.npoints >= this.insertionIndex) {
            this.completeCreation();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns false; reason 2 switches the action mode to 'S', and any other reason aborts
     * creation.
     */
    public boolean cancelPoint(PAN_CtlPoint point, int reason) {
        if (reason == 2) {
            this.getMarkupBean3().setActionMode('S');
        } else {
            this.abortCreation();
        }

        return false;
    }

    /**
     * With a complete polygon this finishes creation through `endMovePoint`; otherwise it sets
     * action mode 'A'.
     */
    public void endPoint(PAN_CtlPoint point) {
        if (this.controlPolygon.npoints > this.insertionIndex) {
            this.endMovePoint(point, 0);
        } else {
            this.getMarkupBean3().setActionMode('A');
        }

    }

    /**
     * A complete arc draws handles at the start, end and center, the tessellated arc, a leader to
     * the text, the text, and the radius or diameter arrows. An incomplete circle draws only the
     * handles of the picked points, in white.
     */
    public void drawShape(CGraphics2D graphics) {
        if (this.controlPolygon.npoints > this.insertionIndex) {
            PAN_Rectangle textRect = null;
            // `drawHandle` projects its argument in place, so a scratch copy is passed rather than
            // the control point itself.
            PAN_CtlPoint handle = new PAN_CtlPoint(this.controlPolygon.points[0]);
            this.drawHandle(graphics, handle);
            handle.setPoint(this.controlPolygon.points[2]);
            this.drawHandle(graphics, handle);
            handle.setPoint(this.controlPolygon.points[3]);
            this.drawHandle(graphics, handle);
            PAN_CtlPolygon polyline = new PAN_CtlPolygon();
            Enumeration arcPoints = this.getArcPoints();
            polyline.npoints = 0;

            while(arcPoints.hasMoreElements()) {
                polyline.addPoint((PAN_CtlPoint)arcPoints.nextElement());
            }

            // The middle tessellation point is taken before projection, so it stays in 3D and can
            // be reused for the leader and the arrows.
            PAN_CtlPoint arcMiddle = new PAN_CtlPoint(polyline.points[polyline.npoints / 2]);
            this.getMarkupBean3().projectTo2D(polyline);
            graphics.drawPolyline(polyline, textRect, false, false);
            polyline.npoints = 0;
            PAN_CtlPoint[] points = this.controlPolygon.points;
            if (this.valueText != null) {
                this.valueText.setFont(this.getFont());
                this.getSymbolList();
                textRect = this.valueText.getDeviceRect();
                if (this.hasUnitText()) {
                    textRect.add(this.unitText.getDeviceRect());
                }

                // On a mirrored page with negative height the text rectangle's y is moved by its
                // height, so the leader is clipped against the text where it is actually drawn.
                if (this.getMarkupBean3().isPageMirrored() && this.getMarkupBean3().getPageSize().height() < 0.0D) {
                    textRect.setY(textRect.getY() + textRect.getHeight());
                }

                // leader from the arc middle to the text
                polyline.npoints = 0;
                polyline.addPoint(arcMiddle);
                polyline.addPoint(points[this.insertionIndex]);
                this.getMarkupBean3().projectTo2D(polyline);
                graphics.drawPolyline(polyline, textRect, false, false);
                this.drawTextBackground(graphics, textRect);
                this.valueText.drawShape(graphics);
                if (this.hasUnitText()) {
                    this.unitText.drawShape(graphics);
                }
            }

            if (this.isAreaMode() && !this.controlPolygon.points[2].equals(this.controlPolygon.points[0])) {
                polyline.addPoint(this.controlPolygon.points[2]);
                polyline.addPoint(this.controlPolygon.points[0]);
            }

            // The radius arrow runs from the arc middle to the center at `points[3]`.
            if (this.isRadiusMode()) {
                polyline.npoints = 0;
                polyline.addPoint(arcMiddle);
                polyline.addPoint(points[3]);
                this.getMarkupBean3().projectTo2D(polyline);
                graphics.drawPolyline(polyline, textRect, true, false, this.getArrowSize(graphics, this.getEntitySpec(), this.getDefaultLineWidth()));
            }

            if (this.isDiameterMode()) {
                polyline.npoints = 0;
                polyline.addPoint(arcMiddle);
                polyline.addPoint(points[3]);
                // mirror the arc middle through the center
                PAN_CtlPoint opposite = new PAN_CtlPoint(points[3]);
                // Reflects the arc middle through the center in x and y only; z is kept from the
                // center. For example, middle (1,2) and center (3,3) give (5,4).
                opposite.translate(points[3].x - arcMiddle.x, points[3].y - arcMiddle.y);
                polyline.addPoint(opposite);
                this.getMarkupBean3().projectTo2D(polyline);
                graphics.drawPolyline(polyline, textRect, true, true, this.getArrowSize(graphics, this.getEntitySpec(), this.getDefaultLineWidth()));
            }
        } else if (this.isElliptic == 0) {
            Color color = graphics.getColor();
            graphics.setPaintMode();
            graphics.setColor(Color.white);
            PAN_CtlPoint handle = new PAN_CtlPoint();

            for(int i = 0; i < this.controlPolygon.npoints; ++i) {
                handle.setPoint(this.controlPolygon.points[i]);
                this.drawHandle(graphics, handle);
            }

            graphics.setColor(color);
        }

    }

    private void drawHandle(CGraphics2D graphics, PAN_CtlPoint point) {
        // Handles are drawn only on a mirrored page and for points inside the view volume.
        if (this.getMarkupBean3().isPageMirrored() && this.getMarkupBean3().isInViewVolume(point)) {
            // A 6×6 device square is converted to world units and then centered on the projected
            // point, so a handle keeps the same screen size at any zoom.
            double halfSize = 3.0D;
            PAN_Rectangle rect = new PAN_Rectangle(-halfSize, -halfSize, 2.0D * halfSize, 2.0D * halfSize);
            this.getMarkupBean3().deviceToWorld(rect);
            this.getMarkupBean3().projectTo2D(point);
            rect.translate(point.x - rect.getCenterX(), point.y - rect.getCenterY());
            graphics.fillRect(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
        }
    }

    /**
     * Applies the unit from the dimension settings, refreshes the text, picks a default symbol
     * when no arc symbol list is configured, and always reports success to the bean.
     */
    protected void completeCreation() {
        MarkupModeProvider modeProvider = this.getMarkupBean3().getDimensionSettings();
        if (modeProvider != null) {
            this.setUnit(modeProvider.getIndex());
        }

        if (this.valueText != null && this.controlPolygon.npoints > this.insertionIndex) {
            this.updateText();
            this.getSymbolList();
            String[] symbols = this.loadSymbolList("ArcSymbolList");
            // The symbol last chosen in the dialog is preferred; otherwise radius mode uses 'R'
            // and diameter mode 'Ø', and area mode gets no symbol.
            if (symbols == null || symbols.length == 0) {
                String selectedSymbol = this.getMarkupBean3().getProfile().getString("Markup Options", "ArcSelectedSymbol", (String)null);
                if (selectedSymbol != null) {
                    this.setSymbol(selectedSymbol);
                } else if (this.isRadiusMode()) {
                    this.setSymbol("" + radiusSymbol);
                } else if (this.isDiameterMode()) {
                    this.setSymbol("" + diameterSymbol);
                }
            }
        }

        this.getMarkupBean3().entityCreationSucceeded();
    }

    /**
     * Places the value text at the text anchor: the anchor is mapped to the page, then to world,
     * and given to the value text, after which the unit text is laid out next to it.
     */
    private void getSymbolList() {
        if (this.valueText != null) {
            PAN_CtlPoint anchor = new PAN_CtlPoint(this.controlPolygon.points[this.insertionIndex]);
            PAN_CtlPoint pageAnchor = this.transformToPage(anchor, anchor);
            this.getMarkupBean3().deviceToWorld(pageAnchor);
            this.valueText.toLocal(pageAnchor);
            this.positionUnitText();
        }

    }

    protected final PAN_Rectangle getHandleRect(PAN_CtlPoint point) {
        // The half size is max(2, line width / 2 + 1); for example, width 4 gives 3 (a 6×6
        // square), and width 1 gives 2.
        double halfSize = Math.max(2.0D, 0.5D * this.getDefaultLineWidth() + 1.0D);
        PAN_Rectangle rect = new PAN_Rectangle(-halfSize, -halfSize, 2.0D * halfSize, 2.0D * halfSize);
        rect.translate(point.x - rect.getCenterX(), point.y - rect.getCenterY());
        return rect;
    }

    /**
     * The point is mapped to the page and grown to a handle-sized square. The text is tested
     * first, and the arc geometry only when neither text rectangle is touched.
     */
    public boolean isEntityHit(PAN_CtlPoint point) {
        PAN_CtlPoint pagePoint = new PAN_CtlPoint(point);
        PAN_Rectangle hitRect = this.getHandleRect(this.transformToPage(pagePoint, pagePoint));
        this.getSymbolList();
        if ((this.valueText == null || !this.valueText.computeBounds().intersects(hitRect)) && (this.unitText == null || !this.unitText.computeBounds().intersects(hitRect))) {
            if (this.intersectsArc(hitRect)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Same test as `isEntityHit`, but starting from a range mapped forward into page space.
     */
    public boolean isEntityReached(PAN_CtlRange range) {
        PAN_CtlRange pageRange = new PAN_CtlRange(range);
        this.getMarkupBean3().getPageTransform().transformForwardRangeInPlace(pageRange);
        PAN_Rectangle hitRect = this.getRangeHandleRect(pageRange);
        if ((this.valueText == null || !this.valueText.computeBounds().intersects(hitRect)) && (this.unitText == null || !this.unitText.computeBounds().intersects(hitRect))) {
            if (this.intersectsArc(hitRect)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Dialog text depends on the display mode, and only area mode passes the extra `true`
     * argument. The fields are filled from the current unit, precision, value, font, unit flag and
     * symbol options.
     */
    protected MeasureDialog2 findFireableChild() {
        MeasureDialog2 dialog = null;
        if (this.isAreaMode()) {
            dialog = new MeasureDialog2(this.findFrame(), true, "AREA");
        } else if (this.isRadiusMode()) {
            dialog = new MeasureDialog2(this.findFrame(), "RADIUS");
        } else if (this.isDiameterMode()) {
            dialog = new MeasureDialog2(this.findFrame(), "DIAMETER");
        }

        dialog.setFieldWidth(this.getIntegralDigitsNumber());
        dialog.setPrecision(this.getDigitsNumber());
        dialog.center(this.getMarkupBean3().getGraphicsSource());
        dialog.selectUnit(this.getUnit());
        dialog.setValue(this.getValueString());
        dialog.setMarkupFont(this.getFont());
        dialog.setChecked(this.getDisplayUnit());
        String[] symbols = this.loadSymbolList("ArcSymbolList");
        if (symbols != null) {
            dialog.setSymbolOptions(symbols);
        }

        dialog.setSymbol(this.getSymbol());
        return dialog;
    }

    protected void applyDialogResult(MeasureDialog2 dialog) {
        this.setFont(dialog.getMarkupFont());
        this.setUnit(dialog.getCurrentUnit());
        this.setDefaultUnit(dialog.getCurrentUnit());
        this.setDisplayUnit(dialog.isChecked());
        String text = dialog.getValue();
        // When the unit is shown, its suffix is appended to the stored text; `write` later stores
        // the text without the unit.
        if (this.getDisplayUnit()) {
            text = text + " " + this.getUnitSuffix(this.isAreaMode());
        }

        this.valueText.setText(text);
        this.setSymbol(dialog.getSymbol());
        // Saving the symbol to the profile lets `completeCreation` reuse it as the default for the
        // next arc.
        this.getMarkupBean3().getProfile().addString("Markup Options", "ArcSelectedSymbol", dialog.getSymbol());
    }

    /**
     * Returns the major axis length after removing the calibration scale per axis. For example,
     * axis (3,4) with scale (2,2) becomes (1.5,2), of length 2.5, giving radius 2.5 or diameter 5.
     */
    protected double getMeasuredValue() {
        double length = this.majorAxis.norm();
        if (this.getSafeScale().x != 1.0D || this.getSafeScale().y != 1.0D) {
            PAN_CtlPoint inverseScale = new PAN_CtlPoint(1.0D / this.getSafeScale().x, 1.0D / this.getSafeScale().y);
            length = (new PAN_CtlPoint(this.majorAxis)).scale(inverseScale).norm();
        }

        if (this.isRadiusMode()) {
            return length;
        } else if (this.isDiameterMode()) {
            return length * 2.0D;
        } else if (this.isAreaMode()) {
            double start = this.startAngle;
            // Unwraps a sweep that crosses angle 0 so it runs forward; for example, start 5.5 and
            // end 0.5 become start ≈ −0.78 and end 0.5.
            if (start > this.endAngle) {
                start -= 6.283185307179586D;
            }

            // The polar angles are converted to parametric ones for the given ratio before the
            // sector area is computed.
            return GeometryMath.ellipseSectorArea(length, this.ratio, true, GeometryMath.polarToParametricAngle(start, this.ratio), GeometryMath.polarToParametricAngle(this.endAngle, this.ratio), true);
        } else {
            return 0.0D;
        }
    }

    /**
     * Returns the anchor in world coordinates, or the origin while the polygon is still
     * incomplete.
     */
    protected PAN_CtlPoint getTextPosition() {
        PAN_CtlPoint position = new PAN_CtlPoint();
        if (this.controlPolygon != null && this.controlPolygon.npoints > this.insertionIndex) {
            position.setPoint(this.controlPolygon.points[this.insertionIndex]);
            position = this.transformToPage(position, position);
            this.getMarkupBean3().deviceToWorld(position);
        }

        return position;
    }

    /**
     * Tests cheap two-point segments first: `points[1]` to the center, then `points[1]` to the
     * anchor. Only if both miss is the arc tessellated and tested. Every polygon is mapped into
     * page space to match the hit rectangle.
     */
    private boolean intersectsArc(PAN_Rectangle rect) {
        PAN_CtlPolygon polygon = new PAN_CtlPolygon();
        polygon.addPoint(this.controlPolygon.points[1]);
        polygon.addPoint(this.controlPolygon.points[3]);
        this.getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(polygon);
        if (polygon.intersectsBorder(rect, false)) {
            return true;
        } else {
            polygon.npoints = 0;
            polygon.addPoint(this.controlPolygon.points[1]);
            polygon.addPoint(this.controlPolygon.points[4]);
            this.getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(polygon);
            if (polygon.intersectsBorder(rect, false)) {
                return true;
            } else {
                polygon.npoints = 0;
                Enumeration arcPoints = this.getArcPoints();
                while(arcPoints.hasMoreElements()) {
                    polygon.addPoint((PAN_CtlPoint)arcPoints.nextElement());
                }

                this.getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(polygon);
                return polygon.intersectsBorder(rect, false);
            }
        }
    }

    private PAN_CtlPoint transformToPage(PAN_CtlPoint source, PAN_CtlPoint target) {
        return this.getMarkupBean3().getPageTransform().transformForward(source, target);
    }

    private PAN_CtlPoint transformFromPage(PAN_CtlPoint source, PAN_CtlPoint target) {
        return this.getMarkupBean3().getPageTransform().transformInverse(source, target);
    }

    // arc points from start to end angle in 5 degree steps
    private Enumeration getArcPoints() {
        // The arc is tessellated around the center `points[3]` using the full-length axis vectors.
        return GeometryMath.tessellateEllipse(this.controlPolygon.points[3], this.majorAxis, this.minorAxis, this.startAngle, this.endAngle, 0.08726646259971647D);
    }

    public String getUDEName() {
        return "ude_arcd.dll";
    }

    /**
     * Reads in this order: header (flags, font, text position, text), geometry, unit, the display
     * type when bit 0x10 is set, and the symbol when bit 0x20 is set.
     */
    public void read(ConvertedInputStream stream) throws IOException {
        int flags = this.readHeader(stream);
        this.readMeasure(stream);
        this.readMeasureUnit(stream, flags);
        if ((flags & 16) != 0) {
            this.setDisplayType(stream.readShort());
        }

        if ((flags & 32) != 0) {
            this.readMeasureSymbol(stream, flags);
        }

        // The stored text excludes the unit, so the suffix is re-appended when the unit is
        // displayed.
        if (this.getDisplayUnit()) {
            String text = this.valueText.getText();
            text = text + " " + this.getUnitSuffix(this.isAreaMode());
            this.valueText.setText(text);
        }

    }

    public void write(ConvertedOutputStream stream) throws IOException {
        this.writeMeasureHeader(stream);
        this.writeMeasure(stream);
        stream.writeShort(this.unit);
        // Display type always follows the unit, which matches the 0x10 bit that
        // `writeMeasureHeader` always sets.
        stream.writeShort(this.getDisplayType());
        // The symbol is written under the same condition that sets bit 0x20 in the header.
        if (this.hasUnitText()) {
            this.writeMeasureSymbol(stream);
        }

    }

    public void readMeasure(ConvertedInputStream stream) throws IOException {
        // The leading short written by `writeMeasure` is read and discarded.
        stream.readShort();
        PAN_CtlPoint origin = new PAN_CtlPoint();

        // Fills `insertionIndex` + 1 placeholder points so that every index assigned below exists.
        for(int i = 0; i <= this.insertionIndex; ++i) {
            this.controlPolygon.addPoint(origin);
        }

        // Field order must match `writeMeasure`: center, major axis, normal, `points[1]`, start,
        // end.
        this.controlPolygon.points[3].setPoint(stream.readPoint());
        this.majorAxis = stream.readPoint();
        this.normal = stream.readPoint();
        this.controlPolygon.points[1].setPoint(stream.readPoint());
        this.controlPolygon.points[0].setPoint(stream.readPoint());
        this.controlPolygon.points[2].setPoint(stream.readPoint());
        // The anchor comes from the value text position that `readHeader` already set, not from
        // this block.
        this.controlPolygon.points[4].setPoint(this.valueText.getInsertionPoint2());
        this.isElliptic = stream.readShort();
        this.ratio = stream.readDouble();
        // The minor axis is not stored. It is rebuilt as normal × unit major, scaled by radius ×
        // ratio, and the major axis is then restored to full length.
        this.radius = this.majorAxis.norm();
        this.majorAxis.normalize();
        this.minorAxis = this.normal.cross(this.majorAxis).normalize().scale(this.radius * this.ratio);
        this.majorAxis.scale(this.radius);
        // Angles are recomputed from the points; circle mode also re-derives the axes and normal
        // from the points.
        if (this.isElliptic == 1) {
            this.computeArcAngles();
        } else {
            this.computeArcFromPoints();
        }

    }

    public void writeMeasure(ConvertedOutputStream stream) throws IOException {
        stream.writeShort(6);
        stream.writePoint(this.controlPolygon.points[3]);
        stream.writePoint(this.majorAxis);
        stream.writePoint(this.normal);
        stream.writePoint(this.controlPolygon.points[1]);
        stream.writePoint(this.controlPolygon.points[0]);
        stream.writePoint(this.controlPolygon.points[2]);
        stream.writeShort(this.isElliptic);
        stream.writeDouble(this.ratio);
    }

    /**
     * Bit 2 turns the unit display on. The value text is created when absent, because
     * `readMeasure` later takes the anchor from its position.
     */
    protected int readHeader(ConvertedInputStream stream) throws IOException {
        int flags = stream.readInt();
        this.setDisplayUnit((flags & 2) != 0);
        if (this.valueText == null) {
            this.createValueText();
        }

        this.readFont(stream);
        this.valueText.toLocal(stream.readPoint());
        this.valueText.setText(this.readString(stream));
        this.positionUnitText();
        return flags;
    }

    public void writeMeasureHeader(ConvertedOutputStream stream) throws IOException {
        // flags: 2 = unit shown, 0x10 = display type follows, 0x20 = symbol follows
        int flags = 1;
        if (this.getDisplayUnit()) {
            flags |= 2;
        }

        if (this.hasUnitText()) {
            flags |= 32;
        }

        // Bit 1 is always set, and 0x10 is always added because `write` always emits the display
        // type.
        stream.writeInt(flags | 16);
        this.writeFont(stream);
        stream.writePoint(this.controlPolygon.points[this.insertionIndex]);
        this.writeString(stream, this.getTextWithoutUnit());
    }

    /**
     * Each start and end direction, as a unit vector from the center, gets its angle to the major
     * axis via acos. A negative component along the minor axis reflects that angle to 2π − a. For
     * example, a direction along −minor gives π/2, which becomes 3π/2.
     */
    private boolean computeArcAngles() {
        if (this.controlPolygon.npoints < 3 && this.majorAxis != null && this.minorAxis != null) {
            return false;
        } else {
            PAN_CtlPoint startDirection = (new PAN_CtlPoint(this.controlPolygon.points[0])).offset(this.controlPolygon.points[3]).normalize();
            PAN_CtlPoint endDirection = (new PAN_CtlPoint(this.controlPolygon.points[2])).offset(this.controlPolygon.points[3]).normalize();
            // The major axis is normalized for the acos and rescaled by `radius` at the end;
            // returning before that rescale would leave it at unit length.
            this.majorAxis.normalize();
            this.startAngle = this.angleBetween(startDirection, this.majorAxis);
            // Only the sign of the dot product matters here, so the minor axis does not need to be
            // normalized.
            if (startDirection.dot(this.minorAxis) < 0.0D) {
                this.startAngle = 6.283185307179586D - this.startAngle;
            }

            this.endAngle = this.angleBetween(endDirection, this.majorAxis);
            if (endDirection.dot(this.minorAxis) < 0.0D) {
                this.endAngle = 6.283185307179586D - this.endAngle;
            }

            // equal angles with distinct points make a full ellipse
            if (Math.abs(this.endAngle - this.startAngle) < 1.0E-12D && !this.controlPolygon.points[1].equals(this.controlPolygon.points[0])) {
                this.endAngle += 6.283185307179586D;
            }

            this.majorAxis.scale(this.radius);
            return true;
        }
    }

    /**
     * Needs the three picked points and the center. The major axis points from the center to the
     * start, so `startAngle` is always 0, and the ratio is reset to 1.
     */
    private boolean computeArcFromPoints() {
        if (this.controlPolygon.npoints < 4) {
            return false;
        } else {
            PAN_CtlPoint[] points = new PAN_CtlPoint[4];

            int i;
            for(i = 0; i < 4; ++i) {
                points[i] = new PAN_CtlPoint(this.controlPolygon.points[i]);
            }

            PAN_CtlPoint endPoint = new PAN_CtlPoint(points[2]);
            PAN_CtlPoint center = new PAN_CtlPoint(points[3]);

            // Makes the start, picked and end points relative to the center.
            for(i = 0; i < 3; ++i) {
                points[i].offset(center);
            }

            this.radius = points[0].norm();
            this.ratio = 1.0D;
            // Turns the picked and end points into vectors from the start point; their cross
            // product gives a plane normal whose direction follows the click order.
            points[1].offset(points[0]);
            points[2].offset(points[0]);
            this.majorAxis = new PAN_CtlPoint(points[0]);
            // The minor axis is that normal × the major axis: the major axis turned 90° within the
            // arc's plane, in the winding of the clicks, with length `radius`.
            this.minorAxis = points[1].cross(points[2]).cross(points[0]).normalize().scale(this.radius);
            this.normal = this.majorAxis.cross(this.minorAxis).normalize();
            endPoint.offset(center);
            // Dividing by radius twice gives the cosine of the end angle, because both vectors
            // have length `radius`.
            double angle = endPoint.dot(this.majorAxis) / this.radius / this.radius;
            // Clamping keeps rounding just outside [−1, 1] from producing NaN in acos.
            angle = Math.acos(angle < -1.0D ? -1.0D : (angle > 1.0D ? 1.0D : angle));
            // A negative minor component puts the end on the far side, e.g. π/2 becomes 3π/2.
            if (endPoint.dot(this.minorAxis) < 0.0D) {
                angle = 6.283185307179586D - angle;
            }

            this.startAngle = 0.0D;
            this.endAngle = angle;
            return true;
        }
    }

    /**
     * Returns false when the point equals any existing control point, and true for an empty
     * polygon.
     */
    private boolean toLocal(PAN_CtlPoint point) {
        boolean isNew = true;

        for(int i = 0; i < this.controlPolygon.npoints; ++i) {
            if (point.equals(this.controlPolygon.points[i])) {
                isNew = false;
                break;
            }
        }

        return isNew;
    }

    /**
     * Expects unit vectors; the cosine is clamped so rounding cannot make acos return NaN.
     */
    private double angleBetween(PAN_CtlPoint first, PAN_CtlPoint second) {
        double cosine = (new PAN_CtlPoint(first)).dot(second);
        cosine = cosine > 1.0D ? 1.0D : (cosine < -1.0D ? -1.0D : cosine);
        return Math.acos(cosine);
    }

    public int getDisplayType() {
        return this.displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    private boolean isRadiusMode() {
        return this.displayType == 0;
    }

    private boolean isDiameterMode() {
        return this.displayType == 1;
    }

    private boolean isAreaMode() {
        return this.displayType == 2;
    }

    protected boolean isArea() {
        return this.isAreaMode();
    }

    /**
     * Only area mode can report filled, and then only when the spec is filled.
     */
    public boolean isFilled() {
        return this.isAreaMode() && this.spec.isFilled();
    }

    public boolean usesCalibration() {
        return true;
    }

    // shoelace area, cross-checked against the trapezoid sum
    private double computePolygonArea(Vector points) {
        // Fewer than three points, or a null vector, returns 0 without applying the calibration
        // scale.
        double area = 0.0D;
        if (points != null && points.size() >= 3) {
            try {
                // Closes the ring by appending the first point to the caller's vector, so the
                // vector grows by one element.
                points.addElement(points.elementAt(0));
                Enumeration elements = points.elements();
                PAN_CtlPoint previous = elements.hasMoreElements() ? (PAN_CtlPoint)elements.nextElement() : null;

                while(elements.hasMoreElements()) {
                    PAN_CtlPoint current = (PAN_CtlPoint)elements.nextElement();
                    // Each term equals 0.5 × (x1·y0 − x0·y1), the shoelace contribution of one
                    // edge.
                    area += 0.5D * (previous.x * (previous.y - current.y) + previous.y * (current.x - previous.x));
                    previous = current;
                }

                double shoelaceArea = area;
                area = 0.0D;
                PAN_CtlPoint last = (PAN_CtlPoint)points.elementAt(0);

                // A second pass sums trapezoids 0.5 × (y0 + y1)(x1 − x0). For the unit square
                // (0,0),(1,0),(1,1),(0,1) only the top edge contributes, giving −1.
                for(int i = 1; i < points.size(); ++i) {
                    PAN_CtlPoint current = (PAN_CtlPoint)points.elementAt(i);
                    area += 0.5D * ((last.y + current.y) * (current.x - last.x));
                    last = current;
                }

                // A mismatch above 0.005 is only logged through the catch below; the trapezoid sum
                // is still returned.
                if (Math.abs(shoelaceArea - area) > 0.005D) {
                    throw new IllegalStateException("ERROR IN COMPUTING AREA");
                }
            } catch (Exception e) {
                Messages.error("Exception while computing area", e);
            }

            // Winding direction only affects the sign, so it is dropped.
            if (area < 0.0D) {
                area = Math.abs(area);
            }

            // Divides by both calibration factors; for example, area 1 with scale (2,2) gives
            // 0.25.
            PAN_CtlPoint scale = this.getSafeScale();
            return area / (scale.x * scale.y);
        }

        return area;
    }
}
