package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Represents a 3D text box.
 */
class Markup3DText extends MarkupPolyline implements PointListener,
    LeaderReader {
  /** Indicates that the fireHandler is attached to the particle. */
  private static final int DEFAULT_ATTACHED_TO = 1;
  /** The default maximum number of points to use to define this entity. */
  private static final int DEFAULT_MAX_POINTS = 2;

  /** Indicates that the fireHandler is attached to the particle. */
  private int attachedTo = DEFAULT_ATTACHED_TO;
  /** The maximum number of points to use to define this entity. */
  private short maxPoints = DEFAULT_MAX_POINTS;
  /** The text object for this leader, used to display text. */
  protected MarkupTextBox textBox = null;
  /** The last known height of the text. */
  private double lastTextHeight = -1.0;
  /** The file format version. */
  private int formatVersion = 4;

  /**
   * Constructor. Create a new, empty MarkupText.
   */
  public Markup3DText() {
    textBox = null;
    autoFinish = false;
  }

  /**
   * Constructor. Create a new MarkupText with the given specs.
   * 
   * @param spec
   *            The bean's graphic and markup specs.
   */
  public Markup3DText(MarkupEntitySpec spec) {
    this(spec, 4);
  }

  /**
   * Constructor, create a MarkupText using the given parameters.
   * 
   * @param spec
   *            The spec containing the graphic spec.
   * @param formatVersion
   *            the file format version
   */
  Markup3DText(MarkupEntitySpec spec, int formatVersion) {
    super.setEntitySpec(spec);
    this.formatVersion = formatVersion;
    // create the text object used to display the text
    textBox = new MarkupTextBox(this.spec, formatVersion);
    autoFinish = false;
  }

  /**
   * Copy constructor.
   */
  public Markup3DText(Markup3DText e) {
    super(e);
    formatVersion = e.formatVersion;
    lastTextHeight = e.lastTextHeight;
    if (e.textBox != null) {
      textBox = new MarkupTextBox(e.textBox);
      textBox.setUniformScale(true);
      // An old-format copy shows its bounding box and is re-placed so its center sits on the
      // insertion point.
      if (e.textBox.isOldFormat()) {
        spec.setBoundingBoxVisible(true);
        textBox.spec.setBoundingBoxVisible(true);
        placeTextAt(textBox.getInsertionPoint2());
      }
    } else {
      textBox = new MarkupTextBox(spec);
    }
    autoFinish = false;
    attachedTo = e.attachedTo;
  }

  /**
   * Entity copier. Create a new markup text that is a copy to this one.
   * 
   * @return the new markup
   */
  @Override
  public MarkupEntityImpl copyEntity() {
    return new Markup3DText(this);
  }

  /**
   * Set the entity spec for this markup text.
   * 
   * @param spec
   *            the new spec
   */
  @Override
  public void setEntitySpec(MarkupEntitySpec spec) {
    super.setEntitySpec(spec);
    MarkupEntitySpec s = spec;
    // retrieve a copy of the spec
    if (spec instanceof Text3DSpec) {
      Text3DSpec more = (Text3DSpec) spec;
      attachedTo = more.getAttachedTo();
      maxPoints = more.getMaxPoints();
      // A Text3DSpec carries a nested text spec; only that goes to the text box.
      s = more.getTextSpec();
    }
    if (textBox == null) {
      textBox = new MarkupTextBox(s);
      textBox.setEntitySpec(s);
      textBox.setUniformScale(true);
    } else {
      textBox.setEntitySpec(s);
    }
  }

  /**
   * Updates the designated spec with the specified information.
   * 
   * @param spec
   *            the spec to be updated
   * @param logicalMask
   *            the fields that should be updated
   */
  @Override
  protected void updateSpec(MarkupEntitySpec spec, int logicalMask) {
    super.updateSpec(spec, logicalMask);
    if (textBox != null) {
      textBox.updateSpecFields(spec, logicalMask);
    }
  }

  /**
   * Places the text box at the end of the leader.
   */
  private void getFireHandler() {
    // The end point is converted to world only for a detached leader (attachedTo != 1).
    textBox.toLocal(getLeaderEndPoint(attachedTo != 1));
    placeTextAt(textBox.getInsertionPoint2());

  }

  /**
   * Gets the entity spec that contains all the spec for markup items that this
   * entity contains. Note that text objects must return a TextSpec while other
   * annotation tools return GraphicsSpecs.
   * 
   * @return the spec for this annotation or null
   */
  @Override
  public MarkupEntitySpec getFullEntitySpec() {
    TextSpec textSpec = null;
    if (textBox != null) {
      textSpec = (TextSpec) textBox.getFullEntitySpec();
    }
    // Without a text box spec, a placeholder with empty text is built at the leader start, or at
    // null when there is none.
    if (textSpec == null) {
      PAN_CtlPoint pt = null;
      if (polygon.points[0] != null) {
        pt = new PAN_CtlPoint(polygon.points[0]);
      }
      textSpec = new TextSpec(getEntitySpec(), pt, "", spec.getAlignment());
    }
    // Leader spec and text spec are combined so the result carries both plus attachment and point
    // limit.
    Text3DSpec full = new Text3DSpec((PolyLineSpec) super.getFullEntitySpec(),
        textSpec);
    full.setAttachedTo(attachedTo);
    full.setMaxPoints(maxPoints);
    return full;
  }

  /**
   * Gets the entity's bounding rectangle in device coordinates. These
   * coordinates relate to the Rectangle class's coordinates system where the
   * y-axis increases in the downward direction. This rectangle contains the
   * entity and its handles.
   * 
   * @return the bounding rectangle of the entity
   */
  @Override
  public PAN_CtlRange getEntitiesDeviceBoundingRect() {
    return getEntityDeviceBoundingRect();
  }

  /**
   * Gets the entity's bounding rectangle in device coordinates. These
   * coordinates relate to the Rectangle class's coordinates system where the
   * y-axis increases in the downward direction. This rectangle contains the
   * entity and its handles.
   * 
   * @return the bounding rectangle of the entity
   */
  public PAN_CtlRange getEntityDeviceBoundingRect() {
    PAN_CtlRange range = null;
    // Get bounds of the leader line.
    if (polygon.npoints > 1) {
      range = new PAN_CtlRange(polygon.points[0], polygon.points[0]);
      range.add( polygon.points[1]);
      getMarkupBean3().getPageTransform().transformForwardRangeInPlace(range);
    }
    if (textBox != null) {
      // While unmarked, the text is re-placed at the leader end before measuring, so the bounds
      // follow the leader.
      if (!isMarked()) {
        if (isOldFormat()) {
          syncTextToLeader();
        } else {
          getFireHandler();
        }
      }
      // add the bounds of the text box
      PAN_CtlRange textBounds = textBox.getEntityDeviceBoundingRect();
      if (textBounds != null) {
        if (range == null) {
          range = textBounds;
        } else {
          range.add(textBounds);
        }
      }
    }
    return range;
  }

  /**
   * Sets the bounding rectangle for this entity by scaling the leader and the
   * text box.
   * 
   * @param rect
   *            the new bounding rectangle
   */
  @Override
  public void setEntityBoundingRect(PAN_CtlRange rect) {
    if (rect == null) {
      return;
    }
    PAN_CtlRange oldRect = getEntityBoundingRect();
    // A missing or empty current rectangle would make the scale factors undefined, so nothing is
    // scaled.
    if (oldRect == null || oldRect.isEmpty() || polygon == null) {
      return;
    }
    scalePoints(rect, oldRect);
  }

  /**
   * Calculates the offset needed to place a set of points into a new bounding
   * rectangle.
   * 
   * @param boundsRect
   *            the new bounding rectangle
   * @param origRect
   *            the original bounds
   */
  @Override
  protected void scalePoints(PAN_CtlRange boundsRect, PAN_CtlRange origRect) {
    PAN_CtlPoint scale = new PAN_CtlPoint();
    // A zero-width or zero-height old rectangle gives Infinity or NaN here. Only NaN (0/0) returns
    // early; a ratio below 0.0001 is clamped so the text box never collapses to zero size.
    scale.x = boundsRect.getWidth() / origRect.getWidth();
    scale.y = boundsRect.getHeight() / origRect.getHeight();
    // Rectangles very rarely have 0.0 width or height.
    if (Double.isNaN(scale.x) || Double.isNaN(scale.y)) {
      return;
    }
    if (Math.abs(scale.x) < 0.0001) {
      scale.x = 0.0001;
    }
    if (Math.abs(scale.y) < 0.0001) {
      scale.y = 0.0001;
    }
    // One uniform factor, the larger of the two ratios, keeps the text box and leader in
    // proportion. Example: width ratio 2 and height ratio 1.5 scale both by 2.
    scale.z = Math.max(scale.x, scale.y);

    polygon.points[1].offset(polygon.points[0]);
    double norm = polygon.points[1].norm();
    polygon.points[1].normalize().scale(norm * scale.z);
    polygon.points[1].translate(polygon.points[0]);
    // clear the old bounds
    polygon.bounds = null;
    PAN_CtlRange range = textBox.getEntityBoundingRect();
    range.scale(scale.z);
    textBox.setEntityBoundingRect(range);
    // The text box may change its font when resized, so the entity font is refreshed from it to
    // keep the two in step.
    setFont(textBox.getFont());
  }

  /**
   * Gets the entity's bounding rectangle in world coordinates. These
   * coordinates relate to the upper-left corner of the bounding rectangle and
   * this rectangle contains the entity and its handles. NOTE that the existing
   * entity bounding rectangle does not change as this method is called.
   * 
   * @return the bounding rectangle of the entity
   */
  @Override
  public PAN_CtlRange getEntitiesBoundingRect() {
    return getEntityBoundingRect();
  }

  /**
   * Gets the entity's bounding rectangle in world coordinates. These
   * coordinates relate to the upper-left corner of the bounding rectangle and
   * this rectangle contains the entity and its handles. NOTE that the existing
   * entity bounding rectangle does not change as this method is called.
   * 
   * @return the bounding rectangle of the entity
   */
  @Override
  public PAN_CtlRange getEntityBoundingRect() {
    PAN_CtlRange deviceRect = getEntityDeviceBoundingRect();
    if (deviceRect != null) {
      getMarkupBean3().deviceToWorld(deviceRect);
    }
    return deviceRect;
  }

  /**
   * Gets the entities control points, if they exist. The markup bean
   * coordinates the global loading of control points for use by other handles
   * or drawing code.
   * 
   * @return a polygon containing all of the control points for this entity or
   *         null
   */
  @Override
  public PAN_CtlPolygon getEntityControlPoints() {
    if (textBox == null || polygon.npoints <= 1) {
      return null;
    }
    PAN_CtlPolygon pg = new PAN_CtlPolygon(5);
    // Add in the control points of the box
    PAN_Rectangle rect = textBox.computeBounds();
    // put the points in the control polygon
    pg.addPoint(rect.getMinX(), rect.getMinY());
    pg.addPoint(rect.getMaxX(), rect.getMinY());
    pg.addPoint(rect.getMaxX(), rect.getMaxY());
    pg.addPoint(rect.getMinX(), rect.getMaxY());
    // apply the inverse page transform to the box points
    getMarkupBean3().getPageTransform().transformInversePolygonInPlace(pg);
    // add in the leader end point
    pg.addPoint(polygon.points[1]);

    return pg;
  }

  /**
   * Sets all of the control points for the entity and adapts/modifies the spec
   * accordingly. The control points are ordered and designed to work with the
   * tool control point handling code as well as the PAN_CtlEntity code. Each
   * control point may be connected to other points and may define edges and
   * bounding rectangles. An entity can be changed using the control points such
   * that resizing one control point might modify the position of other points.
   * This method affects only the entity's specs.
   * 
   * @param controlPoints
   *            the full list of control points for the entity in the specified
   *            order
   * @param selectedIndex
   *            the index of the control point being manipulated.
   */
  @Override
  public void setEntityControlPoints(PAN_CtlPolygon controlPoints,
      int selectedIndex) {
    switch (selectedIndex) {
    case 0:
    case 1:
    case 2:
    case 3:
      PAN_CtlPolygon pg = new PAN_CtlPolygon();
      // find the opposite point
      int opposite = selectedIndex + 2;
      // we only care about 0-2 and 1-3
      if (opposite > 3) {
        opposite -= 4;
      }
      pg.addPoint(controlPoints.points[selectedIndex]);
      pg.addPoint(controlPoints.points[opposite]);
      getMarkupBean3().projectTo2D(pg);
      textBox.setBoundingRect(pg.getBounds());
      break;

    // Index 4 and above are passed to the text box; the leader end point sits at index 4 of the
    // control polygon.
    default:
      textBox.setEntityControlPoints(controlPoints, selectedIndex);
      break;
    }
  }

  // --------------------------------------------------------------------------
  // TOOLTIP METHODS
  // --------------------------------------------------------------------------

  /**
   * Return the tool tip text that describes this entity. Return null if no text
   * exists.
   * 
   * @return the tool tip text or null
   */
  @Override
  public String getTooltipText(int index) {
    if (textBox != null) {
      return textBox.getTooltipText(index);
    }
    return super.getTooltipText(index);
  }

  /**
   * Adds a point position for this entity. This is called by the bean when it
   * wants the entity to start acquiring the points needed for construction.
   */
  public void addPoint(PAN_CtlPoint pt) {
    addPoint(pt, 1, 0);
  }

  /**
   * Adds a point position for this entity. This is called by the bean when it
   * wants the entity to start acquiring the points needed for construction.
   * 
   * @param pt
   *            the starting point
   */
  @Override
  public void addPoint(PAN_CtlPoint pt, int leaderAttach, int fireAt) {
    // create the off-screen graphics for xor drawing
    CGraphics2D offscreenG2D = getCreationGraphics();
    try {
      this.attachedTo = leaderAttach;
      // The first draw erases the previous XOR image and the second draws the new one, so the two
      // calls must stay paired around the change.
      drawShape(offscreenG2D);
      // record the start and current points
      polygon.addPoint(pt);
      polygon.addPoint(pt);
      // draw the new line
      drawShape(offscreenG2D);
    } finally {
      offscreenG2D.dispose();
    }
  }

  /**
   * Tells this entity a point has been modified.
   * 
   * @param pt
   *            the modified point
   * @return true if the entity has completed.
   */
  @Override
  public boolean movePoint(PAN_CtlPoint pt, int controlPointOffset) {
    // you can't change the first point if it is attached to the particle.
    if (attachedTo == 1) {
      return false;
    }
    // the other point exists, so move it
    if (polygon.npoints > 1) {
      CGraphics2D offscreenG2D = getCreationGraphics();
      try {
        // erase the old line
        drawShape(offscreenG2D);
        // replace the new point
        polygon.points[1].setPoint(pt);
        // redraw the line using the new points
        drawShape(offscreenG2D);
      } finally {
        offscreenG2D.dispose();
      }
      return true;
    }
    return false;
  }

  /**
   * Indicates that the entity should complete creation. Return true if the
   * entity is done being created and the bean should morph the entity into an
   * annotation.
   * 
   * @param pt
   *            the modified point
   * @return true if the entity has completed.
   */
  @Override
  public boolean endMovePoint(PAN_CtlPoint pt, int controlPointOffset) {
    if (polygon.npoints > 1) {
      getMarkupBean3().entityCreationDetach();
      completeCreation();
      return true;
    }
    return false;
  }

  /**
   * Indicates that the point defined by the pt should be canceled.
   * 
   * @param pt
   *            the cancelled point
   * @return true if the entity creation has completed. Return false to continue
   *         adding points or to restart adding points.
   */
  @Override
  public boolean cancelPoint(PAN_CtlPoint pt, int controlPointOffset) {
    // Offset 2 only switches the bean to action mode 'S'; any other offset aborts creation. Either
    // way false is returned, so creation never completes here.
    if (controlPointOffset == 2) {
      getMarkupBean3().setActionMode('S');
    } else {
      abortCreation();
    }
    return false;
  }

  /**
   * Adds another point to the entity. The entity must determine if this is the
   * ending point and perform any completion behavior. This method may also be
   * the starting position.
   * 
   * @param point
   *            the resulting point
   */
  @Override
  public void endPoint(PAN_CtlPoint point) {
  }

  /**
   * Draw this MarkupText in the given graphics.
   * 
   * @param graphics
   *            the graphics context
   */
  @Override
  public void drawShape(CGraphics2D graphics) {
    if (isOldFormat()) {
      oldDrawShape(graphics);
      return;
    }
    if (polygon.npoints > 1) {
      // draw the end point
      PAN_Rectangle r1 = null;
      PAN_CtlPoint pt = new PAN_CtlPoint();
      // The start marker is drawn only for a detached leader whose start lies inside the model
      // bounds.
      if (attachedTo != 1
          && getMarkupBean3().isInViewVolume(polygon.points[0])) {
        pt.setPoint(polygon.points[0]);
        getMarkupBean3().projectTo2D(pt);
        r1 = toLocal(pt);
        graphics
            .fillRect((int) r1.getMinX(), (int) r1.getMinY(),
                                (int) r1.getWidth(), (int) r1.getHeight());
      }
      // draw the text
      PAN_Rectangle fireHandleR = null;
      if (textBox != null) {
        if (!isMarked()) {
          getFireHandler();
        }
        textBox.drawShape(graphics);
        double currentTextHeight = -1.0;
        if (textBox.getBoxRectangle() != null) {
          currentTextHeight = textBox.getBoxRectangle().getHeight();
          // -1.0 means no height recorded yet; the first measured height is taken as the baseline
          // so the first draw does not count as a change.
          if (lastTextHeight == -1.0) {
            lastTextHeight = currentTextHeight;
          }
        }
        // The leader end is snapped to the text box center when the entity is marked, or when the
        // pane is shown and the text height changed since the last draw. Example: corners (0,0)
        // and (10,4) give (5,2).
        if ((getAuthorName() != null)
            && (isMarked() || (textBox.isPaneDisplayed() 
                && (currentTextHeight != lastTextHeight)))) {
          PAN_CtlPolygon pg = getEntityControlPoints();
          PAN_CtlPoint nextLink = pg.points[0].translate(pg.points[2])
              .scale(0.5);
          polygon.points[1].setPoint(nextLink);
          lastTextHeight = currentTextHeight;
        }
        fireHandleR = textBox.computeBounds();
        // now draw the leader if the text is detached
        if (attachedTo != 1) {
          PAN_CtlPolygon line = new PAN_CtlPolygon();
          line.setPolygon(polygon);
          getMarkupBean3().projectTo2D(line);
          graphics
              .drawPolyline(line, fireHandleR, true, false, getArrowSize(
                  graphics, getEntitySpec(), getDefaultLineWidth()));
        }
      }
    } else if (polygon != null && polygon.npoints > 0 && attachedTo != 1) {
      double defaultHandleSize = 9;
      PAN_Rectangle r = new PAN_Rectangle();
      for (int i = 0; i < polygon.npoints; i++) {
        r.setRectangle(polygon.points[i].x - defaultHandleSize * 0.5,
            polygon.points[i].y - defaultHandleSize * 0.5,
            defaultHandleSize, defaultHandleSize);
        getMarkupBean3().projectTo2D(r);
        graphics.fill(r);
      }
    }
  }

  /**
   * Draw this MarkupText in the given graphics using the old way we drew.
   * 
   * @param graphics
   *            the graphics context
   */
  public void oldDrawShape(CGraphics2D graphics) {
    if (polygon.npoints > 1) {
      // draw the end point
      PAN_Rectangle r1 = null;
      PAN_CtlPoint pt = new PAN_CtlPoint();
      if (attachedTo != 1 && getMarkupBean3().isInViewVolume(polygon.points[0])) {
        pt.setPoint(polygon.points[0]);
        getMarkupBean3().projectTo2D(pt);
        r1 = toLocal(pt);
        graphics
            .fillRect((int) r1.getMinX(), (int) r1.getMinY(),
                                (int) r1.getWidth(), (int) r1.getHeight());
      }
      // draw the text directly above the fire points
      PAN_Rectangle fireHandleR = null;
      if (textBox != null) {
        textBox.setFont(getFont());
        syncTextToLeader();
        fireHandleR = textBox.computeBounds();
        // move the fire point so that the text does not overlap
        // the leader fire lines.
        fireHandleR.setY(fireHandleR.getY() + fireHandleR.getHeight());
        // now draw the leader line as a polyline if the text is detached
        if (attachedTo != 1) {
          PAN_CtlPolygon line = new PAN_CtlPolygon();
          line.setPolygon(polygon);
          getMarkupBean3().projectTo2D(line);
          graphics
              .drawPolyline(line, fireHandleR, true, false, getArrowSize(
                  graphics, getEntitySpec(), getDefaultLineWidth()));
        }
        // fill the text fire graph with the draw color
        drawFilledShape(graphics, fireHandleR);
        // draw the text
        textBox.drawShape(graphics);
      }
    } else if (polygon != null && polygon.npoints > 0 && attachedTo != 1) {
      double defaultHandleSize = 9;
      PAN_Rectangle r = new PAN_Rectangle();
      for (int i = 0; i < polygon.npoints; i++) {
        r.setRectangle(polygon.points[i].x - defaultHandleSize * 0.5,
            polygon.points[i].y - defaultHandleSize * 0.5,
            defaultHandleSize, defaultHandleSize);
        getMarkupBean3().projectTo2D(r);
        graphics.fill(r);
      }
    }
  }

  /**
   * Return a world rectangle of a fixed device size, centered on the given
   * point.
   */
  protected final PAN_Rectangle toLocal(PAN_CtlPoint pt) {
    // Gives a 6x6 device square (half size 3) converted to world units, so the marker keeps the
    // same on-screen size at any zoom.
    double scale = 3.0;
    // find the height and width of the end point
    PAN_Rectangle r = new PAN_Rectangle(-scale, -scale, scale * 2.0,
        scale * 2.0);
    // convert the end point to world
    getMarkupBean3().deviceToWorld(r);
    // center the rectangle on the pt
    r.translate(pt.x - r.getCenterX(), pt.y - r.getCenterY());
    return r;
  }

  /**
   * Is called for the last point.
   */
  @Override
  protected void completeCreation() {
    // The last polygon point is the leader end, where the new text box is anchored.
    PAN_CtlPoint insertPt = new PAN_CtlPoint(polygon.points[polygon.npoints - 1]);
    textBox.toLocal(insertPt);
    try {
      // A single space is used so the box gets a measurable line height; the text is cleared to ""
      // after sizing.
      textBox.initText(spec, " ");
      // a quick and dirty way to set the height and width
      PAN_Rectangle rect = new PAN_Rectangle(textBox.getEntityBoundingRect());
      // Width is set to six times the line height. Example: height 12 gives width 72.
      rect.setFrame(rect.getX(), rect.getY(),
          6.0 * rect.getHeight(), rect.getHeight());
      PAN_CtlRange range = new PAN_CtlRange(rect);
      // set the bounding box to the hardcoded bounding box above
      textBox.setEntityBoundingRect(range);

      placeTextAt(insertPt);

      textBox.setText("");
      textBox.setWorldFontScale(getMarkupBean3().getPageScale());
      
      getMarkupBean3().entityCreationSucceeded();
      
      // edit the entity later, on the event dispatch thread
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          getMarkupBean3().selectionEdit();
        }
      });
    } catch (Exception ex) {
      // failed to initialize the text
      ex.printStackTrace();
      abortCreation();
    }
  }

  /**
   * Place the text at the given point, offset by the center of the text box.
   * 
   * @param pt
   *            the point to utilize
   */
  private void placeTextAt(PAN_CtlPoint pt) {
    // make a copy so that we can move it without messing up other lines
    PAN_CtlPoint nPt = new PAN_CtlPoint(pt);
    // find the fireable graph
    PAN_CtlPoint fireGraph = findFireableChild();
    // offset between the insertion point and the center of the text
    PAN_CtlPoint adjGraph = textBox.getInsertionPoint2().offset(fireGraph);
    // offset the point and place the text there
    textBox.toLocal(nPt.translate(adjGraph));
  }

  /**
   * Gets the center of the text box's bounding box.
   */
  private PAN_CtlPoint findFireableChild() {
    PAN_CtlPolygon polygon = textBox.getControlPointsFromBoundingBox();
    // Center is the midpoint of opposite corners 0 and 2 of the bounding box.
    PAN_CtlPoint fireGraph = polygon.getPoint(0).translate(
        polygon.getPoint(2)).scale(0.5);
    return fireGraph;
  }

  /**
   * Syncronize the fire point at the end of the leader, with the point
   * calculated by the text box.
   */
  private void syncTextToLeader() {
    // Only old-format entities with a full leader are synced; the text insertion point follows the
    // leader end.
    if (isOldFormat() && textBox != null && polygon.npoints > 1) {
      PAN_CtlPoint nextLink = new PAN_CtlPoint(polygon.points[1]);
      // convert the point back to world
      if (attachedTo != 1) {
        nextLink = transformPoint(nextLink, nextLink);
        getMarkupBean3().deviceToWorld(nextLink);
      }
      textBox.toLocal(nextLink);
    }
  }

  /**
   * Gets the handle rectangle for a given coordinate.
   * 
   * @param pt
   *            the coordinate to provide a handle for
   * @return the handle rectangle in device coordinates
   */
  @Override
  protected final PAN_Rectangle getHandleRect(PAN_CtlPoint pt) {
    // Handle half size is at least 2.0 and grows with line width. Example: width 6 gives 6 * 0.5 +
    // 1 = 4, a box 8 wide.
    double handleSize = Math.max(2.0,
        getDefaultLineWidth() * 0.5 + 1.0);
    PAN_Rectangle tmpR = new PAN_Rectangle(-handleSize, -handleSize,
        handleSize * 2.0, handleSize * 2.0);
    tmpR.translate(pt.x - tmpR.getCenterX(), pt.y - tmpR.getCenterY());
    return tmpR;
  }

  /**
   * Returns true if this point hits the text box or the leader.
   * 
   * @param pt
   *            the point to test for intersection
   * @return true if the position falls inside the bounds of this entity
   */
  @Override
  public boolean isEntityHit(PAN_CtlPoint pt) {
    if (pt != null) {
      PAN_CtlPoint fireLocation = new PAN_CtlPoint(pt);
      fireLocation = transformPoint(fireLocation, fireLocation);
      PAN_Rectangle fhR = getHandleRect(fireLocation);
      syncTextToLeader();
      if (textBox != null) {
        PAN_Rectangle fireable = textBox.computeBounds();
        if (fireable.intersects(fhR)) {
          return true;
        }
      }
      // the leader is not drawn if the text is attached
      if (attachedTo == 1) {
        return false;
      }
      PAN_CtlPolygon dPoints = new PAN_CtlPolygon(polygon);
      // convert to device coordinates
      getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(dPoints);
      if (dPoints.intersectsBorder(fhR, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if this range reaches the text box or the leader.
   * 
   * @param range
   *            the range in world coordinates
   * @return true if the position falls inside the range of this entity
   */
  @Override
  public boolean isEntityReached(PAN_CtlRange range) {
    if (range != null) {
      // A copy of the caller's range is transformed into device coordinates, so the caller's range
      // is left for the next entity.
      PAN_CtlRange pageRange = new PAN_CtlRange(range);
      getMarkupBean3().getPageTransform().transformForwardRangeInPlace(pageRange);
      PAN_Rectangle fhR = getRangeHandleRect(pageRange);

      syncTextToLeader();
      if (textBox != null) {
        PAN_Rectangle fireable = textBox.computeBounds();
        if (fireable.intersects(fhR)) {
          return true;
        }
      }
      // the leader is not drawn if the text is attached
      if (attachedTo == 1) {
        return false;
      }
      PAN_CtlPolygon dPoints = new PAN_CtlPolygon(polygon);
      // convert to device coordinates
      getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(dPoints);
      if (dPoints.intersectsBorder(fhR, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the end of the leader.
   * 
   * @param myWorld
   *            indicates that the point should be put into world coordinates
   * @return the point at the end of the leader or null
   */
  private PAN_CtlPoint getLeaderEndPoint(boolean myWorld) {
    PAN_CtlPoint result = null;
    if (polygon != null && polygon.npoints > 1) {
      result = new PAN_CtlPoint(polygon.points[1]);
      // True converts the end point through the page transform and back to world; false returns a
      // copy in the polygon's own coordinates.
      if (myWorld) {
        // convert to world coordinates
        result = transformPoint(result, result);
        getMarkupBean3().deviceToWorld(result);
      }
    } else if (textBox != null) {
      result = textBox.getInsertionPoint2();
    }
    return result;
  }

  /**
   * Indicates that the entity can be edited.
   * 
   * @return true, always.
   */
  @Override
  public boolean isEntityEditable() {
    return true;
  }

  /**
   * Edits the entities in a designer popup.
   * 
   * @return true if the designer is displayed
   */
  @Override
  protected boolean editDesigner() {
    if (textBox != null) {
      return textBox.editDesigner();
    }
    return false;
  }

  /**
   * Indicates whether this entity wants to keep its XOR state (if any). If the
   * entity wants to keep its XOR state, it may not erase the XORable part of
   * the entity.
   * 
   * @return true if the entity does not require erasing to be moved
   */
  @Override
  public boolean isEntityXorable() {
    if (textBox != null) {
      return textBox.isXorable();
    }
    return true;
  }

  /**
   * Multiply the specified point by the page transform.
   */
  private PAN_CtlPoint transformPoint(PAN_CtlPoint point, PAN_CtlPoint result) {
    return getMarkupBean3().getPageTransform().transformForward(point, result);
  }

  /**
   * Multiply the specified point by the inverse page transform.
   */
  private PAN_CtlPoint inverseTransformPoint(PAN_CtlPoint point,
      PAN_CtlPoint result) {
    return getMarkupBean3().getPageTransform().transformInverse(point,
        result);
  }

  /**
   * returns int that identifies the entitytype.
   * 
   * @return the type
   */
  @Override
  public int getEntityType() {
    return 25;
  }

  /**
   * Returns the UDE filename that reads this graphic.
   * 
   * @return udefilename
   */
  @Override
  public String getUDEName() {
    return "ude_3dlder.dll";
  }

  @Override
  public void read(ConvertedInputStream in) throws java.io.IOException {
    // gets the polygon spec, essentially a marker
    int polygonFlags = in.readInt();
    readFont(in);
    // read the graphic spec marker
    if (in.readShort() == 0) {
      readLeader(in, polygonFlags);
    }
  }

  @Override
  public void readLeader(ConvertedInputStream in, int polygonFlags)
      throws java.io.IOException {
    if (formatVersion >= 4) {
      // Flag bit 1 marks old format; bit 2 means an alignment int follows the attachment int.
      boolean wasOld = ((polygonFlags & 1) == 1);
      // get the text string
      byte[] textBytes = MarkupTextBox.readRtfBytes(in);
      CFont font = MarkupTextBox.getFontFromRtf(textBytes);
      String text = MarkupTextBox.getTextFromRtf(textBytes);

      // If the font cannot render the text, a locale substitute is used so the text shows.
      if (!MarkupTextBox.canDisplay(font, text)) {
        font = font.getSubstitute(getMarkupBean3().getProfile());
      }
      spec.setFont(font);
      // gets the polygon spec, essentially a marker
      in.readShort();

      // add the points
      polygon.addPoint(in.readPoint());
      // retrieve the insert point
      PAN_CtlPoint ct1 = in.readPoint();
      // add the last point
      polygon.addPoint(ct1);
      // read the bounding rect
      PAN_CtlPoint bounding1 = in.readPoint();
      PAN_CtlPoint bounding2 = in.readPoint();

      // read detachment line preference
      this.attachedTo = in.readInt();
      // get the alignment
      int alignment = 0;
      if ((polygonFlags & 2) == 2) {
        alignment = in.readInt();
      } else if (wasOld && attachedTo != 1) {
          alignment = 4;
      }
      spec.setAlignment(alignment);
      if (wasOld) {
        spec.setBoundingBoxVisible(true);
        textBox = MarkupTextBox.createFromBytes(spec, formatVersion, ct1, alignment, textBytes);
      } else {
        if (textBox == null) {
          textBox = new MarkupTextBox(spec, formatVersion);
        }
        // calculate the width and height
        double width = bounding2.getX() - bounding1.getX();
        double height =  Math.abs(bounding2.getY() - bounding1.getY());
        textBox.setTextFromRtf(ct1, textBytes, width, height);
      }
    } else {
      readOldLeader(in, polygonFlags );
    }
  }

  private void readOldLeader(ConvertedInputStream in, int polygonFlags)
      throws IOException {
    // get the text string
    String text = readString(in);
    // gets the polygon spec, essentially a marker
    in.readShort();

    // add the points
    polygon.addPoint(in.readPoint());
    // retrieve the insert point
    PAN_CtlPoint endPt = in.readPoint();
    // add the last point
    polygon.addPoint(endPt);

    // read detachment line preference
    this.attachedTo = in.readInt();
    // get the alignment
    int alignment = 0;
    if (attachedTo != 1) {
        alignment = 4;
    }
    spec.setAlignment(alignment);

    spec.setBoundingBoxVisible(true);
    textBox = MarkupTextBox.createFromFont(spec, formatVersion, endPt, alignment,
        spec.getFont(), text);

  }

  /**
   * Write this object to the given stream.
   * 
   * @param out
   *            the binary stream to write
   */
  @Override
  public void write(ConvertedOutputStream out) throws IOException {
    // write out this markup item
    int polygonFlags = 2;
    if (isOldFormat()) {
      polygonFlags |= 1;
    }
    out.writeInt(polygonFlags);
    writeFont(out);
    out.writeShort(0);
    textBox.writeText(out);

    out.writeShort(2);
    out.writePoint(polygon.points[0]);
    PAN_CtlPoint endPt = polygon.points[1];
    out.writePoint(endPt);
    // we do not always write the boundings box.
    // the new tools will write the bounding box of the new text box
    // the old tools will write the endPt instead of the bounding box
    if (!isOldFormat()) {
      PAN_CtlRange range = new PAN_CtlRange(textBox.getBoxRectangle());
      // Y is flipped before writing; readLeader takes abs of the height to undo the sign.
      range.swapY();
      out.writePoint(range.min);
      out.writePoint(range.max);
    } else {
      // write the same point twice so that the box is empty
      out.writePoint(endPt);
      out.writePoint(endPt);
    }
    out.writeInt(attachedTo); // whether line is detached.
    out.writeInt(spec.getAlignment());
  }

  /**
   * Indicates whether this tool should write itself in old format.
   * @return true if the old format is used
   */
  private boolean isOldFormat() {
    // The text box decides the format when it exists; otherwise versions below 4 are old.
    boolean result = false;
    if (textBox != null) {
      result = textBox.isOldFormat();
    } else {
      result = formatVersion < 4;
    }
    return result;
  }
  
  @Override
  boolean isEntityModified() {
    boolean result = false;
    // Modification is tracked only by the text box; without one the entity reports unmodified.
    if (textBox != null) {
      result = textBox.isEntityModified();
    }
    return result;
  }
  
  @Override
  void resetEntityModified() {
    if (textBox != null) {
      textBox.resetEntityModified();
    }
  }
  
  /**
   * Gets the bounding box visiblity of this graphic for the spec.
   * 
   * @param spec
   *            the graphic spec
   * @return true if the bounding box is visible
   */
  @Override
  public Boolean getBoundingBoxVisibility(MarkupGraphicSpec spec) {
    return new Boolean(spec.isBoundingBoxVisible());
  }

  @Override
  public Integer getLeaderAlignment(MarkupGraphicSpec spec) {
    return new Integer(spec.getLeaderAlignment());
  }

  /**
   * Accessor for the world font scale.
   * 
   * @return the current font scale or 0.0
   */
  @Override
  public double getWorldFontScale() {
    // query the text box
    double result = 0.0;
    // 0.0 is returned when there is no text box.
    if (textBox != null) {
      result = textBox.getWorldFontScale();
    }
    return result;
  }

  /**
   * Sets the entity to be selected. Deselecting the entity also deselects its
   * text box.
   * 
   * @param select
   *            true if this entity is selected.
   */
  @Override
  public void setSelected(boolean select) {
    super.setSelected(select);
    // Only deselection is passed on; selecting the leader does not select its text box.
    if (!select) {
      if (textBox != null) {
        textBox.setSelected(false);
      }
    }
  }
}
