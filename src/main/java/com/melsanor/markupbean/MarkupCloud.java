/*
 * Draws and hit-tests a rectangle markup as a ring of arcs. In scalloped mode, buildArcs lays a
 * grid-sized arc along every edge. Otherwise CloudGeometry gives a fixed six-arc shape scaled to
 * the rectangle. Whenever buildArcs returns null, drawing and hit testing fall back to the plain
 * rectangle behaviour of the superclass. The stream format puts a flag word, whose bit 0 selects
 * scalloped mode, before the superclass data. Drawing reuses one polygon buffer held in a field
 * and locked during each draw.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.awt.Color;
import java.io.IOException;

class MarkupCloud extends MarkupRectangle
{
  private static final boolean ENABLED = true;
  private static final int MIN_DIVISOR = 4;
  private static final int MAX_DIVISOR = 6;
  private static final int ARC_MODE = 1;
  /**
   * Chooses between buildArcs' edge grid (true) and CloudGeometry's six arcs (false). read clears
   * it when bit 0 of the stored flags is unset.
   */
  private boolean scalloped = true;
  /**
   * Reused point buffer for drawing. drawRect locks on it, empties it and replaces it with
   * whatever getPolygonFromArcs returns.
   */
  PAN_CtlPolygon polygon = new PAN_CtlPolygon();

  private final double defaultScaleX = 1.0D;
  private final double defaultScaleY = 1.0D;
  private final double defaultScaleWidth = 1.0D;
  private final double defaultScaleHeight = 1.0D;

  public MarkupCloud()
  {
  }

  public MarkupCloud(MarkupCloud cloud, boolean scalloped)
  {
    super(cloud);
    this.scalloped = scalloped;
  }

  public MarkupCloud(MarkupCloud cloud)
  {
    this(cloud, true);
  }

  public MarkupCloud(MarkupRectangle rectangle) {
    super(rectangle);
    this.scalloped = true;
  }
  public MarkupCloud(MarkupEntitySpec spec, PAN_Rectangle rectangle) {
    super(spec, rectangle);
    this.scalloped = true;
  }

  public MarkupEntityImpl copyEntity() { return new MarkupCloud(this, this.scalloped); }

  public void initEntity()
  {
    super.initEntity();
    // A special line style is replaced by line type 0, consistent with supportsSpecialLineStyle
    // returning false.
    if ((this.spec != null) && 
      (hasSpecialLine())) {
      this.spec.setLineType(0);
    }
  }

  public boolean isEntityReached(PAN_CtlRange range)
  {
    return intersects(getRangeHandleRect(range));
  }

  public boolean isEntityHit(PAN_CtlPoint point)
  {
    return intersects(getHandleRect(point));
  }

  public boolean intersects(PAN_Rectangle rectangle)
  {
    // Arcs are built from the entity's own rectangle. A null result, meaning a degenerate or
    // oversized shape, falls back to the rectangle test.
    PAN_Arc[] arcs = buildArcs(this.rect);
    if (arcs == null)
      return super.intersects(rectangle);
    boolean hit = false;
    // A filled cloud is hit when the test rectangle overlaps the frame or any scallop's full
    // ellipse. An unfilled one is hit only on an ellipse border. Widening each arc to 360 degrees
    // does not leak out, because buildArcs returns fresh arcs on every call.
    if (isFilled()) {
      if (this.rect.intersects(rectangle)) {
        hit = true;
      } else {
        for (int j = 0; j < arcs.length; j++) {
          arcs[j].setAngleExtent(360.0D);
          if (arcs[j].intersects(rectangle)) {
            hit = true;
            break;
          }
        }
      }
    } else for (int j = 0; j < arcs.length; j++) {
        arcs[j].setAngleExtent(360.0D);
        if (arcs[j].intersectsBorder(rectangle)) {
          hit = true;
          break;
        }
      }
    return hit;
  }

  private PAN_Arc[] buildArcs(PAN_Rectangle rectangle) {
    if (!this.scalloped) {
      return CloudGeometry.createArcs(rectangle);
    }

    PAN_CtlPoint location = rectangle.getLocation();
    double height = rectangle.getHeight();
    double width = rectangle.getWidth();
    PAN_CtlPoint min = this.rect.getMin();
    PAN_CtlPoint max = this.rect.getMax();

    // Null makes callers use plain rectangle behaviour: a side at or below 0.001, more than 300
    // cells along a side, or fewer than one cell.
    if ((height <= 1.0E-003D) || (width <= 1.0E-003D)) {
      return null;
    }

    // The segment length comes from the shorter side. Example: 100 wide and 40 high gives
    // computeSegmentLength(40, 100). Since 100 % 10 = 0 and 100 % 8 = 4, the segment is 8, so
    // columns = rint(92 / 8) = 12 and rows = rint(32 / 8) = 4.
    double segment = 0.0D;
    if (width > height)
      segment = computeSegmentLength(height, width);
    else {
      segment = computeSegmentLength(width, height);
    }

    int columns = (int)Math.rint((width - segment) / segment);
    int rows = (int)Math.rint((height - segment) / segment);
    int maxCells = 300;
    if ((columns > maxCells) || (rows > maxCells))
    {
      return null;
    }
    if ((rows < 1) || (columns < 1)) {
      return null;
    }
    double x = location.x + segment / 2.0D;
    double y = location.y + segment / 2.0D;
    double arcWidth = segment;
    double arcHeight = segment;
    int index = 0;
    double startAngle = -270.0D;
    double extent = 270.0D;

    // Holds four corner arcs plus columns - 1 arcs on each horizontal edge and rows - 1 on each
    // vertical edge, which is 2*columns + 2*rows; with 12 and 4 that is 32.
    PAN_Arc[] arcs = new PAN_Arc[columns * 2 + rows * 2];

    // Corner arcs sweep 270 degrees and edge arcs 180. The start angle turns by 90 degrees for
    // each edge as the walk goes clockwise from the top-left.
    arcs[(index++)] = new PAN_Arc(x, y, arcWidth, arcHeight, startAngle, extent, 0);

    // top edge, left to right
    x += segment;
    for (int n = 1; n < columns; n++) {
      arcs[(index++)] = new PAN_Arc(x, y, arcWidth, arcHeight, -180.0D, 180.0D, 0);
      arcWidth = segment;
      x += segment;
    }

    // When the last column would overrun the frame's max x, it is narrowed and shifted to end
    // exactly there. In the example x reaches 100, so arcWidth = 100 - 96 = 4 and x becomes 98, an
    // arc spanning 96 to 100 for a frame starting at 0.
    if (x + segment > max.x) {
      arcWidth = max.x - (x - segment / 2.0D);
      x -= segment / 2.0D - arcWidth / 2.0D;
    }
    arcs[(index++)] = new PAN_Arc(x, y, arcWidth, arcHeight, -180.0D, 270.0D, 0);

    // right edge, top to bottom
    y += segment;
    for (int n = 1; n < rows; n++) {
      arcs[(index++)] = new PAN_Arc(x, y, arcWidth, arcHeight, -90.0D, 180.0D, 0);
      y += segment;
    }

    // The same trimming applies to the bottom row against max y. In the example y = 36 gives
    // arcHeight = 40 - 32 = 8, so nothing changes.
    if (y + segment > max.y) {
      arcHeight = max.y - (y - segment / 2.0D);
      y -= segment / 2.0D - arcHeight / 2.0D;
    }
    arcs[(index++)] = new PAN_Arc(x, y, arcWidth, arcHeight, -90.0D, 270.0D, 0);

    // bottom edge, right to left
    x -= arcWidth / 2.0D + segment / 2.0D;
    arcWidth = segment;
    for (int n = 1; n < columns; n++) {
      arcs[(index++)] = new PAN_Arc(x, y, arcWidth, arcHeight, 0.0D, 180.0D, 0);
      x -= segment;
    }
    arcs[(index++)] = new PAN_Arc(x, y, arcWidth, arcHeight, 0.0D, 270.0D, 0);

    // left edge, bottom to top
    y -= arcHeight / 2.0D + segment / 2.0D;
    arcHeight = segment;
    for (int n = 1; n < rows; n++) {
      arcs[(index++)] = new PAN_Arc(x, y, arcWidth, arcHeight, 90.0D, 180.0D, 0);
      y -= segment;
    }

    return arcs;
  }

  // Picks the divisor (4 or 5) of the shorter side that leaves the largest remainder on the longer side.
  private double computeSegmentLength(double shortSide, double longSide) {
    // Indexed by divisor, so slots 0 to 3 stay unused and only 4 and 5 are filled.
    double[] remainders = new double[6];
    for (int i = 4; i < 6; i++) {
      double step = shortSide / i;
      remainders[i] = (longSide % step);
    }
    double largest = remainders[4];
    for (int i = 4; i < 6; i++) {
      if (remainders[i] > largest) {
        largest = remainders[i];
      }
    }
    int i;
    // Ties go to divisor 4, because the first match stops the search.
    for (i = 4; i < 6; i++) {
      if (remainders[i] == largest) {
        break;
      }
    }
    return shortSide / i;
  }

  public PAN_CtlPolygon getPolygonFromArcs(CGraphics2D graphics, PAN_Arc[] arcs, PAN_CtlPolygon target) {
    // The arcs are flattened at the current transform's device scale. The same target is threaded
    // through every toPolygon call, each call's result feeding the next.
    double scale = getDeviceScale(graphics.getTransform());
    if (target == null) {
      target = new PAN_CtlPolygon();
    }
    for (int i = 0; i < arcs.length; i++) {
      target = arcs[i].toPolygon(scale, 0.0D, target);
    }
    return target;
  }

  private double getDeviceScale(Transform2D transform) {
    PAN_CtlPoint unit = new PAN_CtlPoint(1.0D, 1.0D, 1.0D);
    PAN_CtlPoint scaled = TransformUtil.transformPointScale(transform, unit, unit);
    // The smaller absolute axis scale is used; a transform scaling x by 2 and y by -3 yields 2.
    return Math.min(Math.abs(scaled.x), Math.abs(scaled.y));
  }

  protected void drawRect(CGraphics2D graphics, PAN_Rectangle rectangle)
  {
    if (rectangle == null)
      return;
    PAN_Arc[] arcs = buildArcs(rectangle);
    if (arcs == null) {
      super.drawRect(graphics, rectangle);
      return;
    }
    synchronized (this.polygon) {
      // Empties the reused buffer before it is refilled from this draw's arcs.
      this.polygon.npoints = 0;
      this.polygon = getPolygonFromArcs(graphics, arcs, this.polygon);
      if (isFilled()) {
        Color previousColor = graphics.getColor();
        Color fillColor = getFillColor();
        boolean xorMode = graphics.isXORMode();
        if (fillColor == null) {
          fillColor = previousColor;
        }
        // Fill type 2 fills in XOR mode. Colour and the earlier mode are restored after the fill,
        // so the outline draws as before.
        if ((2 == getFillType()) && (!xorMode)) {
          graphics.setXORMode();
        }
        graphics.setColor(fillColor);
        graphics.fill(this.polygon);
        graphics.setColor(previousColor);
        graphics.setMode(xorMode);
      }
      // Any line width other than 1 draws the flattened polygon; width 1 draws the arcs
      // themselves.
      if (getDefaultLineWidth() != 1.0D) {
        graphics.drawPolyline(this.polygon, null, false, false);
      }
      else {
        for (int i = 0; i < arcs.length; i++)
          graphics.draw(arcs[i]);
      }
    }
  }

  public int getEntityType() {
    return 25;
  }

  public String getUDEName()
  {
    return "ude_clud.dll";
  }

  public void read(ConvertedInputStream stream)
    throws IOException
  {
    // The flag word precedes the superclass data, matching the order write uses.
    int flags = stream.readInt();
    if ((flags & 0x1) != 1) {
      this.scalloped = false;
    }
    super.read(stream);
    this.rect.scaleCentered(1.0D, 1.0D);
  }

  public void write(ConvertedOutputStream stream)
    throws IOException
  {
    stream.writeInt(this.scalloped ? 1 : 0);
    // The rectangle is swapped for a scaled copy only while the superclass writes it, then the
    // original is put back.
    PAN_Rectangle saved = this.rect;
    PAN_Rectangle scaled = new PAN_Rectangle(this.rect);
    scaled.scaleCentered(1.0D, 1.0D);
    this.rect = scaled;
    super.write(stream);
    this.rect = saved;
  }

  public MarkupEntitySpec getFullEntitySpec()
  {
    return new CloudSpec(getEntitySpec(), new PAN_Rectangle(getRect()));
  }
  public boolean supportsSpecialLineStyle() {
    return false;
  }

  /**
   * Fixed cloud shape on a 6 by 6 cell grid stretched over the rectangle. It has six arcs whose
   * cell offsets, start angles and sweeps come from parallel tables indexed 0 to 5, plus a
   * six-point polygon from POLY_X and POLY_Y. RADIUS_FACTOR is 3 * (6 - sqrt 28), about 2.13
   * cells, and serves as each arc's width and height in cells.
   */
  private static class CloudGeometry
  {
    private static final double CELL_COUNT = 6.0D;
    private static final double RADIUS_FACTOR = 0.5D * (6.0D - Math.sqrt(28.0D)) * 6.0D;

    private static final double INSET = 0.49D * RADIUS_FACTOR;
    private static final double HALF_CELL = 3.0D;
    private static final double EDGE_OFFSET = 0.5D * (6.0D - RADIUS_FACTOR);
    private static final double RIGHT_EDGE = 6.0D - RADIUS_FACTOR;
    private static final double MID_EDGE = 3.0D - RADIUS_FACTOR;
    private static final double[] X_OFFSETS = { MID_EDGE, 3.0D, RIGHT_EDGE, 3.0D, MID_EDGE, 0.0D };

    private static final double[] Y_OFFSETS = { 0.0D, 0.0D, EDGE_OFFSET, RIGHT_EDGE, RIGHT_EDGE, EDGE_OFFSET };

    private static final int[] START_ANGLES = { -246, -180, -115, -426, 0, -295 };

    private static final int[] SWEEP_ANGLES = { 246, 246, 230, 246, 246, 230 };

    private static final double[] POLY_X = { MID_EDGE + INSET, 3.0D + INSET, 6.0D - INSET, 3.0D + INSET, MID_EDGE + INSET, INSET };

    private static final double[] POLY_Y = { INSET, INSET, 3.0D, 6.0D - INSET, 6.0D - INSET, 3.0D };

    public static PAN_Arc createArc(PAN_Rectangle rectangle, int index)
    {
      PAN_CtlPoint location = rectangle.getLocation();
      PAN_CtlDimensions size = rectangle.getSize();
      double cellWidth = size.getWidth() / 6.0D;
      double cellHeight = size.getHeight() / 6.0D;
      double arcWidth = RADIUS_FACTOR * cellWidth;
      double arcHeight = RADIUS_FACTOR * cellHeight;
      double halfRadius = 0.5D * RADIUS_FACTOR;
      // The centre is the table offset plus half the arc size, in cells. For example, a 60 by 60
      // rectangle at the origin gives 10-unit cells, arcs about 21.3 across, and arc 1 centred
      // near (40.6, 10.6).
      double centerX = location.x + (X_OFFSETS[index] + halfRadius) * cellWidth;
      double centerY = location.y + (Y_OFFSETS[index] + halfRadius) * cellHeight;
      // Unlike createArcs, the angles are negated and the last constructor argument is 1 rather
      // than 0. The index must lie in 0 to 5.
      double startAngle = -START_ANGLES[index];
      double extent = -SWEEP_ANGLES[index];
      return new PAN_Arc(centerX, centerY, arcWidth, arcHeight, startAngle, extent, 1);
    }

    public static PAN_Arc[] createArcs(PAN_Rectangle rectangle)
    {
      PAN_CtlPoint location = rectangle.getLocation();
      PAN_CtlDimensions size = rectangle.getSize();
      double cellWidth = size.getWidth() / 6.0D;
      double cellHeight = size.getHeight() / 6.0D;
      double arcWidth = RADIUS_FACTOR * cellWidth;
      double arcHeight = RADIUS_FACTOR * cellHeight;
      double halfRadius = 0.5D * RADIUS_FACTOR;
      PAN_Arc[] arcs = new PAN_Arc[6];
      for (int i = 0; i < 6; i++) {
        double centerX = location.x + (X_OFFSETS[i] + halfRadius) * cellWidth;
        double centerY = location.y + (Y_OFFSETS[i] + halfRadius) * cellHeight;
        double startAngle = START_ANGLES[i];
        double extent = SWEEP_ANGLES[i];
        arcs[i] = new PAN_Arc(centerX, centerY, arcWidth, arcHeight, startAngle, extent, 0);
      }
      return arcs;
    }

    public static PAN_CtlPolygon createPolygon(PAN_Rectangle rectangle) {
      PAN_CtlPoint location = rectangle.getLocation();
      PAN_CtlDimensions size = rectangle.getSize();
      double cellWidth = size.getWidth() / 6.0D;
      double cellHeight = size.getHeight() / 6.0D;

      PAN_CtlPolygon polygon = new PAN_CtlPolygon();
      for (int i = 0; i < 6; i++) {
        // Points are scaled by cell size at the origin, then moved to the rectangle's location in
        // a single translate.
        polygon.addPoint(new PAN_CtlPoint(POLY_X[i] * cellWidth, POLY_Y[i] * cellHeight));
      }
      polygon.translate(location.x, location.y);
      return polygon;
    }
  }
}
