package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.ArrowLine;
import com.melsanor.cmf.records.BeginEntityRecord;
import com.melsanor.cmf.records.ClipRectRecord;
import com.melsanor.cmf.records.CompressedDibRecord;
import com.melsanor.cmf.records.EllipseRecord;
import com.melsanor.cmf.records.EllipticArcRecord;
import com.melsanor.cmf.records.ImageDataRecord;
import com.melsanor.cmf.records.ImageRecord;
import com.melsanor.cmf.records.IntPairSubRecord;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.MatrixRecord;
import com.melsanor.cmf.records.ObjectStyleRecord;
import com.melsanor.cmf.records.OverlayObjectRecord;
import com.melsanor.cmf.records.PathRecord;
import com.melsanor.cmf.records.PointsRecord;
import com.melsanor.cmf.records.PolyPolygonRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.PopBlockRecord;
import com.melsanor.cmf.records.PushBlockRecord;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.cmf.records.RectRecord;
import com.melsanor.cmf.records.SetHandleRecord;
import com.melsanor.cmf.records.ShortIndexRecord;
import com.melsanor.cmf.records.ShortOpRecord;
import com.melsanor.cmf.records.SymbolsRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextStringRecord;
import com.melsanor.cmf.records.TrueTypeTextRecord;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.core.Pan2DRectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.GeometryMath;

import java.io.IOException;

/**
 * Builds geometry instances by visiting CMF records.
 * <p>
 * Color information is not processed; the configured transform, if any,
 * is applied to the built geometry.
 */
class GeometryBuilder implements RecordVisitor {

  /**
   * The geometry pool.
   */
  private Pan2DGeometryPool pool;

  /**
   * The flag indicating filled status.
   */
  private boolean fill;

  /**
   * The style info.
   */
  private Thickness style;

  /**
   * The transform.
   */
  private Transform2D transform;

  /**
   * The built geometry.
   */
  private Pan2DGeometry result;

  /**
   * Constructor.
   * @param pool the geometry pool
   */
  GeometryBuilder(Pan2DGeometryPool pool) {
    this.pool = pool;
    this.fill = false;
    this.style = null;
    this.transform = null;
    this.result = null;
  }

  /**
   * Sets the configuration for this instance.
   * @param filled <code>true</code> if geometry should be filled
   * @param style the attributes controlling thickness
   * @param xform the transform
   */
  void configure(boolean filled, Thickness style, Transform2D xform) {
    this.fill = filled;
    this.style = style;
    this.transform = xform;
    this.result = null;
  }

  /**
   * Returns the built geometry.
   * @return a geometry
   */
  Pan2DGeometry getResult() {
    return this.result;
  }

  /**
   * Returns the geometry pool.
   * @return a Pan2DGeometryPool instance
   */
  private Pan2DGeometryPool getPool() {
    return this.pool;
  }


  /**
   * Returns the transform.
   * @return a Transform2D instance
   */
  private Transform2D getTransform() {
    return this.transform;
  }

  /**
   * Returns the object line width.
   * @return the line width
   */
  private double getThickness() {
    // Zero when no style is set or the style reports enabled; only a disabled style contributes
    // its width, so callers pass 0.0 for "no thickness" rather than null.
    double thick = 0.0;
    if (style != null) {
      if (!style.isEnabled()) {
        thick = style.getWidth();
      }
    }
    return thick;
  }

  /*
   * LineRecord
   */

  /**
   * Visits a LineRecord record and builds the geometry.
   * @param line the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(LineRecord line) throws IOException, InterruptedException {
    // The pooled line is reused by later calls on this builder, so the result is only valid until
    // the next visit on the same builder.
    Pan2DLine geom = getPool().getLine();
    // The two flag bits are passed through unchanged; their meaning belongs to Pan2DLine.setLine.
    geom.setLine(line.getLine(), line.hasFlagBit8(), line.hasFlagBit16());
    Transform2D xform = getTransform();
    if (xform != null) {
      // The transform is applied to the pooled copy, so the record's own endpoints stay untouched.
      xform.transform(geom.p1, geom.p1);
      xform.transform(geom.p2, geom.p2);
    }
    geom.setThickness(getThickness());
    this.result = geom;
  }

  /*
   * ArrowLine
   */

  /**
   * Visits a ArrowLine record; no geometry is built.
   * @param line the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(ArrowLine line) throws IOException, InterruptedException {
  }

  /*
   * PolygonRecord2
   */

  /**
   * Visits a PolygonRecord2 record and builds the geometry.
   * @param poly the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(PolygonRecord2 poly) throws IOException, InterruptedException {
    // The closed test reads points[0] and points[npoints - 1], so a polygon with zero points
    // throws here; a single point counts as closed.
    Pan2DPoly geom = getPool().getPoly();
    PAN_CtlPolygon control = poly.getPolygon();
    // Closure is decided before setPolygon here, whereas the PolygonRecord visit decides it after;
    // both test the record's control polygon, not the pooled copy.
    if (control.points[0].equals(control.points[control.npoints - 1])) {
      geom.setClosed(true);
    }
    geom.setPolygon(control);
    Transform2D xform = getTransform();
    if (xform != null) {
      // The transform runs after closure is decided, so closure reflects the untransformed
      // coordinates.
      xform.transform(geom, geom);
    }
    geom.setThickness(getThickness());
    this.result = geom;
  }

  /*
   *  PolygonRecord
   */

  /**
   * Visits a PolygonRecord record and builds the geometry.
   * @param poly the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(PolygonRecord poly) throws IOException, InterruptedException {
    // Same steps as the PolygonRecord2 visit, but setPolygon runs before the closed flag is set.
    Pan2DPoly geom = getPool().getPoly();
    PAN_CtlPolygon control = poly.getPolygon();
    geom.setPolygon(control);
    if (control.points[0].equals(control.points[control.npoints - 1])) {
      geom.setClosed(true);
    }
    Transform2D xform = getTransform();
    if (xform != null) {
      xform.transform(geom, geom);
    }
    geom.setThickness(getThickness());
    this.result = geom;
  }

/*
 * RectRecord
 */

  /**
   * Visits a RectRecord record and builds the geometry.
   * @param rect the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(RectRecord rect) throws IOException, InterruptedException {
    Pan2DRectangle geom = getPool().getRectangle();
    // The rectangle's corners are written into the pooled geometry, then the first corner is
    // appended again so the outline ends where it starts.
    rect.getBounds().to2DPolygon(geom);
    geom.addPoint(geom.points[0]);
    Transform2D xform = getTransform();
    if (xform != null) {
      // Transforming the polygon form rather than the rectangle keeps rotated rectangles correct
      // as four arbitrary corners.
      xform.transform(geom, geom);
    }
    geom.setThickness(getThickness());
    this.result = geom;
  }

  /*
   *  EllipticArcRecord
   */

  /**
   * Visits an EllipticalArcRecord record and builds the geometry.
   * @param ellipse the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(EllipticArcRecord ellipse) throws IOException, InterruptedException {
    PAN_CtlPoint center = ellipse.getCenter();
    PAN_CtlPoint major = ellipse.getMajor();
    PAN_CtlPoint minor = ellipse.getMinor();
    double aspect = ellipse.getAspectRatio();
    double axis = ellipse.getMajorLength();
    PAN_CtlPoint start = ellipse.getStart();
    PAN_CtlPoint end = ellipse.getEnd();
    // All arc parameters are copied from the record before any transform, so the record itself is
    // left untouched.
    Pan2DArc geom = getPool().getArc();
    geom.setCenter(center);
    geom.setMajorAxis(major);
    geom.setMinorAxis(minor);
    geom.setRatio(aspect);
    geom.setRadius(axis);
    geom.setStartPoint(start);
    geom.setEndPoint(end);
    // An elliptic arc is always open; only the EllipseRecord visit sets closed.
    geom.setClosed(false);
    Transform2D xform = getTransform();
    if (xform != null) {
      // transformArc may return a different instance, so geom is reassigned and thickness and fill
      // mode are set on the returned arc, not the pooled one.
      geom = GeometryMath.transformArc(xform, geom);
    }
    geom.setThickness(getThickness());
    // The record's direction index is stored in the fill mode slot, cast to a byte, so values
    // above 127 wrap to negatives.
    geom.setFillMode((byte) ellipse.getDirectionIndex());
    this.result = geom;
  }


  /*
   *  EllipseRecord
   */

  /**
   * Visits an EllipseRecord record and builds the geometry.
   * @param ellipse the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(EllipseRecord ellipse) throws IOException, InterruptedException {
    PAN_CtlPoint center = ellipse.getCenter();
    PAN_CtlPoint major = ellipse.getMajor();
    PAN_CtlPoint minor = ellipse.getMinor();
    double aspect = ellipse.getAspectRatio();
    double axis = ellipse.getMajorLength();
    Pan2DArc geom = getPool().getArc();
    geom.setCenter(center);
    geom.setMajorAxis(major);
    geom.setMinorAxis(minor);
    geom.setRatio(aspect);
    geom.setRadius(axis);
    // A full ellipse is always closed; fill mode 1 is set only when the builder was configured as
    // filled, otherwise the pooled arc keeps whatever fill mode it already had.
    geom.setClosed(true);
    if (fill) {
      geom.setFillMode((byte) 1);
    }
    Transform2D xform = getTransform();
    if (xform != null) {
      // Fill mode is set before this call, so it must survive transformArc for a filled ellipse to
      // stay filled.
      geom = GeometryMath.transformArc(xform, geom);
    }
    geom.setThickness(getThickness());
    this.result = geom;
  }

/*
 * ImageRecord
 */

  /**
   * Visits a ImageRecord record; no geometry is built.
   * @param image the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(ImageRecord image) throws IOException, InterruptedException {
    // ignored
  }

  /*
   *  ClipRectRecord
   */

  /**
   * Visits a ClipRectRecord record; no geometry is built.
   * @param clip the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(ClipRectRecord clip) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * MatrixRecord
   */

  /**
   * Visits a MatrixRecord record; no geometry is built.
   * @param matrix the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(MatrixRecord matrix) throws IOException, InterruptedException {
    // ignored
  }

  /*
   *  ObjectStyleRecord
   */

  /**
   * Visits an ObjectStyleRecord record; no geometry is built.
   * @param style the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(ObjectStyleRecord style) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * PointsRecord
   */

  /**
   * Visits a PointsRecord record; no geometry is built.
   * @param points the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(PointsRecord points) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * SymbolsRecord
   */

  /**
   * Visits a SymbolsRecord record; no geometry is built.
   * @param syms the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(SymbolsRecord syms) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * ShortOpRecord
   */

  /**
   * Visits a ShortOpRecord record; no geometry is built.
   * @param op the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(ShortOpRecord op) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * ShortIndexRecord
   */

  /**
   * Visits a ShortIndexRecord record; no geometry is built.
   * @param op the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(ShortIndexRecord op) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * BeginEntityRecord
   */

  /**
   * Visits a BeginEntityRecord record; no geometry is built.
   * @param op the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(BeginEntityRecord op) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * IntPairSubRecord
   */

  /**
   * Visits a IntPairSubRecord record; no geometry is built.
   * @param op the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(IntPairSubRecord op) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * PushBlockRecord
   */

  /**
   * Visits a PushBlockRecord record; no geometry is built.
   * @param push the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(PushBlockRecord push) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * PopBlockRecord
   */

  /**
   * Visits a PopBlockRecord record; no geometry is built.
   * @param pop the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(PopBlockRecord pop) throws IOException, InterruptedException {
    // ignored
  }

/*
 * CompressedDibRecord
 */
  /**
   * Visits a CompressedDibRecord record; no geometry is built.
   * @param dib the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(CompressedDibRecord dib) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * SetHandleRecord
   */

  /**
   * Visits a SetHandleRecord record; no geometry is built.
   * @param set the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(SetHandleRecord set) throws IOException, InterruptedException {
    // ignored
  }

  /*
   *  TrueTypeTextRecord
   */

  /**
   * Visits a TrueTypeTextRecord record; no geometry is built.
   * @param text the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(TrueTypeTextRecord text) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * TextRecord
   */

  /**
   * Visits a TextRecord record; no geometry is built.
   * @param text the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(TextRecord text) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * TextStringRecord
   */

  /**
   * Visits a TextStringRecord record; no geometry is built.
   * @param text the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(TextStringRecord text) throws IOException, InterruptedException {
    // ignored
  }

  /**
   * Visits a OverlayObjectRecord record; no geometry is built.
   * @param obj the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(OverlayObjectRecord obj) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * PathRecord
   */

  /**
   * Visits a PathRecord record; no geometry is built.
   * @param path the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(PathRecord path) throws IOException, InterruptedException {
    // ignored
  }

  /*
   * PolyPolygonRecord
   */

  /**
   * Visits a PolyPolygonRecord record and builds the geometry.
   * @param poly the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(PolyPolygonRecord poly) throws IOException, InterruptedException {
    // The points array holds all sub-polygons back to back; vcount[i] gives the length of run i,
    // including one leading entry that is skipped.
    int count = poly.getPolygonCount();
    int[] vcount = poly.getCounts();
    PAN_CtlPoint[] points = poly.getPoints();

    Pan2DPolyPolygon geom = getPool().getPolyPolygon();
    // The pooled poly-polygon is cleared so sub-polygons from an earlier visit are not kept.
    geom.reset();

    int index = 0;
    Transform2D xform = getTransform();
    for (int i = 0; i < count; ++i) {
      // Example: counts {4, 3} give run 0 as points 1..3 (point 0 skipped) and run 1 as points
      // 5..6 (point 4 skipped).
      int next = index + vcount[i];
      // Skips the first entry of each run; a count of 0 makes next smaller than index, so the runs
      // that follow shift by one.
      ++index;
      // Sub-polygons are newly allocated rather than pooled, so each visit allocates count
      // objects.
      Pan2DPoly area = new Pan2DPoly();
      area.reset(vcount[i]);
      while (index < next) {
        area.addPoint(points[index]);
        ++index;
      }
      if (xform != null) {
        // Each sub-polygon is transformed on its own before it is added; the composite itself is
        // not transformed afterwards.
        xform.transform(area, area);
      }
      geom.addPoly(area);
    }
    geom.setThickness(getThickness());
    this.result = geom;
  }

  /*
   * ImageDataRecord
   */

  /**
   * Visits a ImageDataRecord record; no geometry is built.
   * @param data the record to visit
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   */
  @Override
  public void visit(ImageDataRecord data) throws IOException, InterruptedException {
    // ignored
  }
}
