package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.SnapResult;
import com.melsanor.cmf.model.LayoutRecord;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.GeometryMath;

import java.io.IOException;

/**
 * The MinimumDistanceFinder class is responsible for performing
 * distance calculations between the records of two display caches.
 * <p>
 * This class is not thread safe.
 * @see Vec2DMinimumDistance
 */
class MinimumDistanceFinder {
  /**
   * The bit mask selecting the records taken into the distance search.
   */
  private static final int MASK_A = 0x8019f;

  /**
   * The bit mask selecting the records whose bounding rectangles are compared first.
   */
  private static final int MASK_B = 0x80102;

  /**
   * The first display cache.
   */
  private DisplayCache firstIndex;

  /**
   * The second display cache.
   */
  private DisplayCache secondIndex;

  /**
   * The display options.
   */
  private DisplayOptions environment;

  /**
   * The filled shape geometry.
   */
  private GeometryBuilder filledBuilder;

  /**
   * The outlined shape geometry.
   */
  private GeometryBuilder outlineBuilder;

  /**
   * The distance visitor used in distance calculations.
   */
  private DistanceVisitor distanceVisitor;

  /*
   * Reusable work objects.
   */
  private LayoutRecord firstState;
  private LayoutRecord secondState;
  private PAN_CtlPoint scratchPoint;
  private PAN_Rectangle firstRectangle;
  private PAN_CtlPolygon firstPolygon;
  private PAN_Rectangle secondRectangle;
  private PAN_CtlPolygon secondPolygon;
  private PAN_CtlRange scratchRange;

  /**
   * Constructor.
   * @param state the state holding the cache and manager behavior.
   */
  MinimumDistanceFinder(DisplayListManager2 state) {
    this.filledBuilder = null;
    this.outlineBuilder = null;
    this.distanceVisitor = null;
    this.firstState = new LayoutRecord();
    this.secondState = new LayoutRecord();
    this.scratchPoint = new PAN_CtlPoint();
    this.firstRectangle = new PAN_Rectangle();
    this.firstPolygon = new PAN_CtlPolygon();
    this.secondRectangle = new PAN_Rectangle();
    this.secondPolygon = new PAN_CtlPolygon();
    this.scratchRange = new PAN_CtlRange();
    this.firstIndex = new DisplayCache(state);
    this.secondIndex = new DisplayCache(state);
  }

  /**
   * Returns the cache for the first side of the search operation.
   * @return a DisplayCache instance
   */
  private DisplayCache getFirstIndex() {
    return firstIndex;
  }

  /**
   * Returns the cache for the second side of the search operation.
   * @return a DisplayCache instance
   */
  private DisplayCache getSecondIndex() {
    return secondIndex;
  }

  /**
   * Always returns <code>true</code>.
   * @return <code>true</code>
   */
  private boolean isEnabled() {
    return true;
  }

  /**
   * Returns the distance visitor used during distance calculations.
   * @return a DistanceVisitor instance
   */
  private DistanceVisitor getDistanceVisitor() {
    if (distanceVisitor == null) {
      distanceVisitor = new DistanceVisitor();
    }
    return distanceVisitor;
  }

  /**
   * Finds the minimum distance between geometry records.
   * @param env The display environment information
   * @param snap The configuration for the distance search.
   * @param startA Index position in the first cache to start the search.
   *        The entity starting at this address will be included in the search.
   * @param startB Index position in the second cache to start the search.
   *        The entity starting at this address will be included in the search.
   * @throws IOException if an I/O error has occurred
   * @throws InterruptedException if the thread is interrupted
   * @return the minimum distance result, or <code>null</code> if none was found
   */
  Vec2DMinimumDistance findMinimumDistance(DisplayOptions env, SnapResult snap, int startA, int startB)
      throws IOException, InterruptedException {
    // Initialize the work objects
    Vec2DMinimumDistance dist = null; // null until the first hit is found
    LayoutRecord geometryA = null;
    LayoutRecord lwA = firstState;
    int prevSizeA = -1; // previous record size
    int prevKeyA = -1; // previous key entry

    com.melsanor.cmf.displaylist.RecordHeader codeA = null;

    LayoutRecord geometryB = null;
    LayoutRecord lwB = secondState;
    int prevSizeB = -1; // previous record size
    int prevKeyB = -1; // previous key entry
    com.melsanor.cmf.displaylist.RecordHeader codeB = null;

    boolean firstAttr = snap.isSnapped();
    boolean secondAttr = snap.isExact();

    double best = snap.getDistance();
    double tolerance = best * best; // squared
    double threshold = snap.getThreshold();

    DisplayCache cacheA = getFirstIndex();
    DisplayCache cacheB = getSecondIndex();

    RecordIterator indexA = cacheA.getLeftNode(startA);
    while (indexA.hasNext() && (best >= threshold)) {
      RecordProxy proxyA = indexA.next();
      RecordHeader core = cacheA.readRecords(proxyA);
      // Records whose mask shares no bit with MASK_A are skipped before any geometry or style is
      // read.
      if ((core.getMaskBit() & MASK_A) == 0) { // did we get anything??
        continue;
      }
      boolean updateA = false;
      // Lookup results are cached by record size and clip key; consecutive records with the same
      // size reuse the previous geometry, so lookupPath must depend only on size for this to hold.
      if (core.getSize() != prevSizeA) {
        geometryA = cacheA.lookupPath(core); // extract the desired geometry
        prevSizeA = core.getSize();
        updateA = true;
      }
      if (prevKeyA != proxyA.getLength()) { // different pointer?
        codeA = cacheA.readClip(proxyA.getLength());
        prevKeyA = proxyA.getLength();
        updateA = true;
      }
      // lwA is rebuilt from the looked-up geometry only when size or key changed; applyStyle may
      // return another instance, which then becomes lwA.
      if (updateA) {
        lwA.copyFrom(geometryA);
        if (codeA != null) {
          lwA = cacheA.applyStyle(lwA, codeA); // adjust for the new style
        }
      }
      // Entries with either 0x10 or 0x20 set in the count are excluded from the search.
      if ((lwA.getCount() & 0x30) > 0) {
        continue;
      }

      MetaRecord shapeA = cacheA.readMetaRecord(proxyA, core);
      Transform2D transA = (codeA != null) ? codeA.getTransform() : null;
      // Only records whose mask meets MASK_B get the bounding-rectangle pre-check below.
      boolean shapeFilledA = ((core.getMaskBit() & MASK_B) > 0);
      PAN_Rectangle boundsA = null;
      Thickness thickA = null;
      Pan2DGeometry geometry1 = null;

      // The second cache is scanned from startB again for every record of the first cache; its
      // size and key cache carries across the outer iterations.
      RecordIterator indexB = cacheB.getLeftNode(startB);
      while (indexB.hasNext() && (best >= threshold)) {
        RecordProxy proxyB = indexB.next();
        core = cacheB.readRecords(proxyB);
        if ((core.getMaskBit() & MASK_A) == 0) { // did we get anything??
          continue;
        }
        boolean updateB = false;
        if (core.getSize() != prevSizeB) {
          geometryB = cacheB.lookupPath(core);
          prevSizeB = core.getSize();
          updateB = true;
        }
        if (prevKeyB != proxyB.getLength()) {
          codeB = cacheB.readClip(proxyB.getLength());
          prevKeyB = proxyB.getLength();
          updateB = true;
        }
        if (updateB) {
          lwB.copyFrom(geometryB);
          if (codeB != null) {
            lwB = cacheB.applyStyle(lwB, codeB);
          }
        }
        if ((lwB.getCount() & 0x30) > 0) {
          continue;
        }

        short layerA = lwA.getWidth();
        short layerB = lwB.getWidth();
        // In hit mode only pairs that the display options treat as the same entity are compared.
        if (snap.isHit() && !env.isSameEntity(layerA, layerB)) {
          continue; // trying hit test
        }
        MetaRecord shapeB = cacheB.readMetaRecord(proxyB, core);
        Transform2D transB = (codeB != null) ? codeB.getTransform() : null;

        Thickness thickB = null;
        // thickA is only refreshed inside the inner loop, so the first-side bounds and geometry
        // built later use the style known at that time.
        if (firstAttr) {
          thickA = cacheA.getStyleInfo(lwA);
        }
        if (secondAttr) {
          thickB = cacheB.getStyleInfo(lwB);
        }

        boolean shapeFilledB = ((core.getMaskBit() & MASK_B) > 0);

        // Quick rejection using the bounding rectangles
        if (shapeFilledA || shapeFilledB) {
          if (boundsA == null) {
            // The first-side bounds are built once per outer record and stored in firstRectangle,
            // the selector true buffer.
            boundsA = buildBounds(shapeA, transA, null, thickA, true);
          }
          PAN_Rectangle boundsB = buildBounds(shapeB, transB, null, thickB, false);
          // The squared rectangle distance is compared with the squared tolerance.
          if (GeometryMath.distanceSquared(boundsA, boundsB) > tolerance) {
            continue; // no chance of being minimum.
          }
        }

        // The first-side geometry is built once per outer record and reused against every inner
        // record; the filled builder pool keeps it separate from the second side.
        if (geometry1 == null) {
          boolean filledA = lwA.getFlagsA() != 0 && cacheA.getPointInfo(lwA) != null 
              && cacheA.getPointInfo(lwA).hasFill();
          geometry1 = buildGeometry(shapeA, lwA.getWidth(), filledA, transA, thickA, true);
        }
        boolean filledB = lwB.getFlagsA() != 0 && cacheB.getPointInfo(lwB) != null 
            && cacheB.getPointInfo(lwB).hasFill();
        Pan2DGeometry geometry2 = buildGeometry(shapeB, lwB.getWidth(), filledB, transB, thickB, false);
        if (geometry1 == null || geometry2 == null) {
          continue;
        }

        DistanceVisitor visitor = getDistanceVisitor();
        visitor.reset();
        visitor.setGeometry(geometry1);
        visitor.setTolerance(snap.getThreshold());
        // The search limit is widened by half of each enabled-off line width, since distances are
        // measured between centre lines and reduced afterwards.
        visitor.setBestDistance(best
            + (thickA != null && !thickA.isEnabled() ? thickA.getWidth() / 2.0 : 0.0)
            + (thickB != null && !thickB.isEnabled() ? thickB.getWidth() / 2.0 : 0.0)); // include half thickness
        geometry2.accept(visitor);

        if (visitor.isFound()) {
          double work = visitor.getDistance();
          PAN_CtlPoint pa = visitor.getFirstPoint();
          PAN_CtlPoint pb = visitor.getSecondPoint();
          // The first point moves toward the second by half of A's width, then, if space is left,
          // the second point moves toward the first by half of B's width.
          work = adjustForThickness(work, pb, pa, thickA);
          if (work > 0.0) {
            work = adjustForThickness(work, pa, pb, thickB);
          }
          // Each hit tightens best, which also ends both loops once best drops below the
          // threshold.
          best = work;
          if (dist == null) {
            dist = new Vec2DMinimumDistance();
          }
          dist.setMinimumDistance(work);
          dist.setFirstPoint(pa);
          dist.setFirstLayerIndex(layerA);
          dist.setSecondPoint(pb);
          dist.setSecondLayerIndex(layerB);
          // Kept squared to match the bounding-rectangle test above.
          tolerance = work * work; // convert to squared
        }
      } // end of while nested loop
    }
    return dist;
  }

  /**
   * Reduces a distance by half the line thickness.
   * The specified point <code>s</code> is adjusted in place.
   * @param dist a value
   * @param f the first point (unchanged)
   * @param s the second point (adjusted)
   * @param thick an object holding line thickness
   * @return the input distance <code>dist</code> reduced by half the
   *         line width, or zero if it would become negative
   */
  private double adjustForThickness(double dist, PAN_CtlPoint f, PAN_CtlPoint s, Thickness thick) {
    double delta = dist;
    if (thick != null && !thick.isEnabled()) {
      double width = thick.getWidth();
      // Widths of 1e-07 or less are treated as zero and leave the distance and points unchanged.
      if (width > 1e-07) {
        delta -= width / 2.0;
        // Adjustment would move past the other point: set to zero
        // and move the second point onto the first
        if (delta < 0.0) {
          // If the gap is closed, s is placed on f and the distance becomes 0.
          s.setPoint(f);
          delta = 0.0;
        }
        else { // move the second point by half the width
          PAN_CtlPoint pt = scratchPoint;
          // Builds the unit vector from f toward s; if s equals f the vector has zero length and
          // normalize has nothing to scale.
          pt.setPoint(f);
          pt.offset(s);
          pt.normalize();
          pt.scale(width / 2.0);
          // Example: dist 10, width 4 gives delta 8 and s moves 2 units along the unit vector.
          s.translate(pt);
        }
      }
    }
    return delta;
  }

  /**
   * Returns the <code>GeometryBuilder</code> instance to use.
   * The parameter determines which builder is returned.
   * @param filled <code>true</code> if builder is used for filled shapes
   * @return a <code>GeometryBuilder</code> instance
   */
  private GeometryBuilder getBuilder(boolean filled) {
    GeometryBuilder builder;
    if (filled) {
      if (filledBuilder == null) {
        // Each builder owns its own pool so geometry built for the first side is not overwritten
        // while the second side is built.
        filledBuilder = new GeometryBuilder(new Pan2DGeometryPool());
      }
      builder = filledBuilder;
    }
    else {
      if (outlineBuilder == null) {
        outlineBuilder = new GeometryBuilder(new Pan2DGeometryPool());
      }
      builder = outlineBuilder;
    }
    return builder;
  }

  /**
   * Builds geometry from this shape using the current configuration.
   * The builder returned is specified to the method.
   * @param shape the shape to be visited
   * @param index the layer index
   * @param fill <code>true</code> if the shape is a filled figure
   * @param xform the transform
   * @param line the outline style
   * @param selector indicates which builder is returned: first or second
   * @throws IOException if an I/O error occurred
   * @throws InterruptedException if the thread is interrupted
   * @return a geometry instance
   * @see #getBuilder
   */
  private Pan2DGeometry buildGeometry(MetaRecord shape, int index, boolean fill, Transform2D xform,
      Thickness line, boolean selector) throws IOException, InterruptedException {
    GeometryBuilder visitor = getBuilder(selector);
    // configure clears the previous result, so a record type that builds nothing yields null.
    visitor.configure(fill, line, xform);
    shape.accept(visitor); // extract geometry
    return visitor.getResult();
  }

  /**
   * Constructs a bounding rectangle for the shape using the current configuration.
   * Returns a bounding rectangle for this object or <code>null</code>
   * if the object is not bounded. The controller is specified to the method.
   * @param shape the record to visit
   * @param xform the transform to be applied, if any
   * @param clip the clip value to be applied, if any
   * @param line the outline style
   * @param selector indicates which controller is returned: first or second
   * @return a PAN_Rectangle
   */
  private PAN_Rectangle buildBounds(MetaRecord shape, Transform2D xform, ShapeStack clip, Thickness line,
      boolean selector) {
    // Separate buffers per side let the first-side bounds stay valid while second-side bounds are
    // rebuilt.
    PAN_Rectangle bounds = selector ? firstRectangle : secondRectangle;
    PAN_CtlPolygon polygon = selector ? firstPolygon : secondPolygon;
    bounds = shape.getBounds(bounds);
    if (bounds != null) {
      if (xform != null) {
        if (clip != null) { // shape has a clip
          // The rectangle is transformed as a four-corner polygon and re-boxed, so a rotation
          // enlarges the bounds to enclose the turned rectangle.
          PAN_CtlPolygon work = bounds.to2DPolygon(polygon);
          work = xform.transform(work, work);
          bounds = work.getBounds(bounds);
          PAN_CtlRange scr = scratchRange;
          scr.setRange(bounds);
          scr = clip.clipRange(scr);
          // Clipping can shrink the box to the clip range.
          bounds.setRectangle(scr.min.x, scr.min.y, scr.width(), scr.height());
        }
        else { // don't use a clip
          PAN_CtlPolygon work = bounds.to2DPolygon(polygon);
          work = xform.transform(work, work);
          bounds = work.getBounds(bounds);
        }
      }
      // might need to correct for world size of line thickness
      if ((bounds != null) && (line != null) && !line.isEnabled()) {
        double delta = line.getWidth();
        if (xform != null) {
          // Width is divided by the transform's scale, so a scale of 2 halves the padding.
          delta /= xform.getScaleDouble();
        }
        if (delta > 0.0) {
          // Grows the bounds by half the effective width on each side.
          bounds.expand(delta * 0.5);
        }
      }
    }
    return bounds;
  }
}
