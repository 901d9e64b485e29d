/*
 * Aggregates the evaluator results of a list of mesh parts by asking each part's markup and
 * combining the answers. Scalars are summed, points are summed by translation, 3x3 grids are
 * summed element-wise and oriented ranges are merged. Indexed lookups walk the parts with a
 * running offset to find the part that covers the index. The parts array comes from the
 * constructor or setParts, and the aggregating methods throw IllegalStateException while it is
 * null or empty.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.GeometryException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.GeometryMath;

import java.io.IOException;
import java.util.Vector;

/**
 * Combines the properties of several mesh parts.
 */
public class MeshProperties implements Evaluator {
  /* ===================== Instance Members ==================== */

  private GeometryEntity[] parts;

  /* ==================== Class Methods ========================= */

  /**
   * Class constructor
   */
  public MeshProperties(GeometryEntity[] parts) {
    this.parts = parts;
  }

  /**
   * Class constructor
   */
  public MeshProperties(CompositeMesh compositeMesh) {
    super();

    // Takes the composite's children as the parts array; elements may be null, which some methods
    // skip.
    setParts(compositeMesh.getChildren());
  }

  /* ====================== Methods ============================= */

  void setParts(GeometryEntity[] parts) {
    this.parts = parts;
  }

  /**
   * Return the sum of the parts' areas.
   */
  @Override
  public double getMinParameter() throws GeometryException, IllegalStateException {
    // Copied to a local so the whole loop works on one array even if setParts is called meanwhile.
    GeometryEntity[] parts = this.parts;
    if (parts == null || (parts.length == 0))
      throw new IllegalStateException("Area not yet availble");
    double theMin = 0;
    for (int i = 0; i < parts.length; i++)
      theMin += parts[i].getMarkup().getMinParameter();
    return theMin;
  }

  /**
   * Return the sum of the parts' volumes.
   * @return double
   */
  @Override
  public double getMaxParameter() throws GeometryException, IllegalStateException {
    GeometryEntity[] parts = this.parts;
    if (parts == null || (parts.length == 0))
      throw new IllegalStateException("Volume not yet availble");
    double theMax = 0;
    for (int i = 0; i < parts.length; i++)
      theMax += parts[i].getMarkup().getMaxParameter();
    return theMax;
  }

  /**
   * Return the sum of the parts' centers of gravity, stored in the given point when it is not null.
   * @return PAN_CtlPoint
   */
  @Override
  public PAN_CtlPoint evaluatePoint(PAN_CtlPoint point) throws GeometryException, IllegalStateException {
    GeometryEntity[] parts = this.parts;
    if (parts == null || (parts.length == 0))
      throw new IllegalStateException("Center of gravity not yet availble");

    // total stays null until a part returns a non-null point, so a result of null means no part
    // produced one.
    PAN_CtlPoint total = null, gravity = null;
    for (int i = 0; i < parts.length; i++) {
      gravity = parts[i].getMarkup().evaluatePoint((PAN_CtlPoint) null);
      if (gravity != null) {
	      if (total == null)
	        total = new PAN_CtlPoint(gravity);
	      else
	        total.translate(gravity);
      }
    }
    // When the caller supplies a point, the sum is copied into it and that same object is
    // returned.
    if (total != null && point != null) {
      point.setPoint(total);
      total = point;
    }
    return total;
  }

  @Override
  public double[][] evaluateGrid(double[][] surface) throws GeometryException, IllegalStateException {
    GeometryEntity[] parts = this.parts;
    if (parts == null || (parts.length == 0))
      throw new IllegalStateException("Area not yet availble");

    if (surface == null)
      surface = new double[3][3];
    double[][] save = new double[3][3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        surface[i][j] = 0.0;
    GeometryEntity part = null;
    for (int i = 0; i < parts.length; i++) {
      part = parts[i];
      // Null parts and parts whose grid evaluation returns null add nothing.
      if (part != null)
        if (part.getMarkup().evaluateGrid(save) != null) {
	        for (int u = 0; u < 3; u++) {
	         for (int v = 0; v < 3; v++) {
              surface[u][v] += save[u][v];
	         }
	        }
	      }
    }
    return surface;
  }

  @Override
  public PAN_CtlOrientedRange getOrientedRange(PAN_CtlOrientedRange range) throws GeometryException, IllegalStateException {
    GeometryEntity[] parts = this.parts;
    if (parts == null || (parts.length == 0))
      throw new IllegalStateException("Oriented Bounding box not yet availble");
    // Collects every non-null part's range, then merges them into one box.
    Vector ranges = new Vector(parts.length);
    GeometryEntity part = null;
    for (int i = 0; i < parts.length; i++) {
      part = parts[i];
      if (part != null)
        ranges.addElement(part.getMarkup().getOrientedRange((PAN_CtlOrientedRange) null));
    }
    if (range == null)
      range = new PAN_CtlOrientedRange();
    else
      range.clear();
    GeometryMath.mergeOrientedRanges(ranges, range);
    return range;
  }

  @Override
  public PAN_CtlPoint getPointAt(int index, PAN_CtlPoint point) throws IllegalStateException {
    GeometryEntity[] parts = this.parts;
    GeometryEntity part = null;
    int offset = 0, previous = 0;
    for (int i = 0; i < parts.length; i++) {
      part = parts[i];
      if (part == null)
        continue;
      // previous is this part's count; the part owns indices up to offset + previous, e.g. counts
      // 4 and 6 with index 7 give offset 4 and local index 3 in the second part.
      previous = part.getStyle().getOrderCount(8);
      if (offset + previous >= index) {
	      return part.getMarkup().getPointAt(index - offset, point);
      }
      offset += previous;
    }
    // Reached when the index lies beyond every part's count.
    return null;
  }

  @Override
  public double getValueAt(int topologyType, int index) throws IllegalStateException {
    GeometryEntity[] parts = this.parts;
    GeometryEntity part = null;
    int offset = 0, previous = 0;
    for (int i = 0; i < parts.length; i++) {
      part = parts[i];
      if (part == null)
        continue;
      previous = part.getStyle().getOrderCount(topologyType);
      if (offset + previous >= index) {
        return part.getMarkup().getValueAt(topologyType, index - offset);
      }
      offset += previous;
    }
    // Same offset walk as getPointAt, but the count comes from the requested topology type, and
    // 0.0 is returned past the end.
    return 0.0;
  }

  @Override
  public boolean readFrom(ConvertedInputStream in) {
    GeometryEntity[] parts = this.parts;
    if (parts == null)
      return false;
    boolean ok = true;
    try {
      for (int i = 0; i < parts.length; i++)
        if (in.readBoolean() && parts[i].getSubTypeCount() == 1)
          ok = parts[i].getMarkup().readFrom(in) && ok;
    } catch (IOException e) {
      // Any stream error ends reading and reports failure.
      ok = false;
    }
    return ok;
  }

  @Override
  public boolean isValid() {
    GeometryEntity[] parts = this.parts;
    // No parts counts as valid.
    if (parts == null || parts.length == 0)
      return true;
    for (int i = 0; i < parts.length; i++) {
      GeometryEntity part = parts[i];
      // One single-sub-type part with valid markup is enough for the whole set to be valid.
      if (part.getSubTypeCount() == 1 && part.getMarkup().isValid())
        return true;
    }
    return false;
  }
}
