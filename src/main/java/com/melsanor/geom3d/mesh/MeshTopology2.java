/*
 * Adapts a MeshGeometry to the GeomCurve interface, exposing the mesh's wires as edges numbered
 * 1-based and consecutively, group by group. The switches treat type 7 as faces, type 8 as edges
 * and type 9 as edge endpoints. getTrimeIndices turns an edge number into vertex ids, and
 * midpoints, lengths, circle fits and the straight-or-arc decision are all computed from those
 * points. Where the model's MassProperties markup is loaded, its stored codes are consulted first.
 * traceHit rewrites ray hits into face or edge references. The model reference is transient and
 * cleared by detach; most methods dereference it without a null check.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.Pan2DArc;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.RayHit;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.util.NoSuchElementException;

public class MeshTopology2 implements MeshConstants, GeomCurve {
  protected static final int NONE = 0;

  protected static final int KIND_NINE = 9;

  protected static final int KIND_EIGHT = 8;

  protected static final int KIND_SEVEN = 7;

  protected static final int ZERO_OFFSET = 0;

  protected static final int SIZE_TWO = 2;

  protected static final int SIZE_THREE = 3;

  protected static final int COUNT_NINE = 9;

  protected static final int COUNT_TEN = 10;

  protected static final int BASE_ZERO = 0;

  protected static final int SIZE_FOUR = 4;

  protected static final int SIZE_FIVE = 5;

  protected static final int SIZE_SIX = 6;

  protected static final int SIZE_SEVEN = 7;

  protected static final int SIZE_EIGHT = 8;

  private static final int FLAG_BIT_ONE = 1;

  private static final int FLAG_BIT_TWO = 2;

  private static final int FLAG_BIT_FOUR = 4;

  private static final int FLAG_BIT_EIGHT = 8;

  private static final int FLAG_BIT_SIXTEEN = 16;

  private static final short MASK_4096 = 4096;

  private static final short MASK_10240 = 10240;

  private static final short MASK_8192 = 8192;

  private static final short MODE_ONE = 1;

  private static final short MODE_TWO = 2;

  private static final short MODE_FOUR = 4;

  private static final short MODE_SIX = 6;

  private static final short MODE_EIGHT = 8;

  static final short FLAG_ONE = 1;

  static final short FLAG_TWO = 2;

  static final short FLAG_FOUR = 4;

  static final short FLAG_EIGHT = 8;

  static final short FLAG_SIXTEEN = 16;

  /**
   * Owner mesh; after detach sets it to null, isValid reports true.
   */
  private transient MeshGeometry model = null;

  public MeshTopology2(MeshGeometry owner) {
    model = owner;
  }

  public void detach() {
    model = null;
  }

  /**
   * Type 7 uses the model's vertex count as the number of groups, type 8 the model data length,
   * type 9 twice that, and other types 0.
   */
  @Override
  public int getOrderCount(int type) {
    switch(type) {
    case 7:
      return getCount();
    case 8:
      return getTotal();
    case 9:
      return getTotal() * 2;
    default:
      return 0;
    }
  }

  /**
   * Type 8 runs from 1 to the model's wire total and type 9 uses the model's edge endpoint
   * iterator; other types fall back to Util.succession from 1 with the order count.
   */
  @Override
  public IntIterator getCurveIterator(int type) {
    switch(type) {
    case 8:
      return enumerateVertices();
    case 9:
      return enumerateAll();
    default:
      return Util.succession(1, getOrderCount(type));
    }
  }

  /**
   * For face order (type 7) returns its wire count, and for edge order (type 8) its number of
   * vertex ids; failures are logged and give 0.
   */
  @Override
  public int getCurveIndex(int type, int order) {
    try {
      switch(type) {
      case 7:
        return(currentModel().getWireCountOfFace(order - 1));
      case 8:
        int[] tri = getTrimeIndices(order);
        return(tri != null ? tri.length:0);
      default:
        return 0;
      }
    }
    catch(Exception ex) {
      Messages.error("Failed to get number of entity trimes", ex);
    }
    return 0;
  }

  /**
   * For a face, yields its global 1-based wire numbers: with wire counts 3 and 4, face 2 yields 4,
   * 5, 6, 7. For an edge, yields its vertex ids in order. Other types, or an error, fall back to
   * Util.succession(0, 0).
   */
  @Override
  public IntIterator getCurveSegments(int type, int order) {
    try {
      if(type == 7) {
        int base = 0;
        for(int k=1; k<order; k++)
          base += currentModel().getWireCountOfFace(k - 1);
        final int d1 = base;
        final int d2 = currentModel().getWireCountOfFace(order - 1);
        return new IntIterator() {
          int index = 0;

          @Override
          public boolean hasNext() {
            return index < d2;
          }

          @Override
          public int next() throws NoSuchElementException {
            if(!hasNext())
              throw new NoSuchElementException("Out of enumerator scoop");
            return ++index + d1;
          }
        }

        ;
      }
      else if(type == 8) {
        final int[] cmds = getTrimeIndices(order);
        return new IntIterator() {
          int index = 0;

          @Override
          public boolean hasNext() {
            return cmds != null && index < cmds.length;
          }

          @Override
          public int next() throws NoSuchElementException {
            if(!hasNext())
              throw new NoSuchElementException("Out of enumerator scoop");
            return cmds[index++];
          }
        }

        ;
      }
    }
    catch(Exception ex) {
      Messages.error("Failed to get entity trimes", ex);
    }
    return Util.succession(0, 0);
  }

  @Override
  public int getCurveStart(int type, int order) {
    return 0;
  }

  @Override
  public PAN_CtlPoint getPoint(int index, PAN_CtlPoint result) {
    return getModel().getPoint(index, result);
  }

  public final PAN_CtlPoint getDerivedPoint(int index, PAN_CtlPoint result) {
    return null;
  }

  int getIndexFor(Object edges, int index) {
    return 0;
  }

  Object getObjectFor(Object obj, int index) {
    return null;
  }

  int getCodeFor(Object edges, int index) {
    return 0;
  }

  /**
   * Maps a stored record code to the value getCurveParamCount returns: 13 to 10, 14 and 17 to 3,
   * 22 to 2, and anything else to 0.
   */
  private int getTypeFromCode(int code) {
    switch(code) {
    case 13:
      return 10;
    case 14:
    case 17:
      return 3;
    case 22:
      return 2;
    default:
      return 0;
    }
  }

  /**
   * A stored code from a loaded MassProperties wins unless it maps to 10 or 0, in which case the
   * vertices decide. Two vertices give 2; three give 2 when the middle lies within squared
   * distance 0.001 of the chord, and 3 otherwise. Longer chains give 3 only if every vertex stays
   * within 0.001 of the radius of the circle through the first three, and 0 otherwise.
   */
  @Override
  public int getCurveParamCount(int order) {
    int code = 0;
    MeshGeometry mg = model;
    if(mg != null) {
      MassProperties mp = (MassProperties)mg.getMarkup();
      if(!mp.isValid())
        code = getTypeFromCode(mp.getFaceCountAt(order));
    }
    // A code of 10 for an edge with no vertex ids is returned as 10.
    if(code == 10 || code == 0) {
      int[] tri = getTrimeIndices(order);
      if(tri != null) {
        if(tri.length == 2)
          code = 2;
        else if(tri.length == 3) {
          // a straight edge if the middle vertex lies on the segment between the ends
          PAN_Line line = new PAN_Line();
          getPoint(tri[0], line.p1);
          getPoint(tri[2], line.p2);
          if(line.ptSegDistSq(getPoint(tri[1], null)) < 0.001)
            code = 2;
          else
            code = 3;
        }
        else {
          // an arc if every vertex lies on the circle through the first three
          code = 3;
          PAN_CtlPoint[] arcPts = new PAN_CtlPoint[3];
          int sampleCount = 3;
          for (int k = 0; k < sampleCount; k++)
            arcPts[k] = getPoint(tri[k], null);
          PAN_CtlPoint start = new PAN_CtlPoint(arcPts[0]);
          PAN_CtlPoint center = GeometryMath.circleCenter(arcPts, null);
          double radius = start.offset(center).norm();
          for(int i=3; i<tri.length; i++) {
            start = getPoint(tri[i], start);
            if(Math.abs(radius - start.offset(center).norm()) > 0.001)
              return 0;
          }
        }
      }
    }
    return code;
  }

  /**
   * Picks the middle of the edge's vertex chain: four ids average ids[1] and ids[2], and five take
   * ids[2]. With fewer than two ids, pt is returned as given or newly made; an error gives null.
   */
  @Override
  public PAN_CtlPoint getCurvePointD(int orderIndex,
      PAN_CtlPoint pt)
  {
    try {
      if(pt == null)
        pt = new PAN_CtlPoint();
      int[] tri = getTrimeIndices(orderIndex);
      int rTrimes = tri != null ? tri.length:0;

      if(rTrimes > 1) {
        if(rTrimes % 2 == 0)
          return getPoint(tri[rTrimes / 2 - 1], pt).translate(
              getPoint(tri[rTrimes / 2], null)).scale(0.5);
        else
          return getPoint(tri[rTrimes / 2], pt);
      }
    }
    catch(Exception ex) {
      Messages.error("Failed to compute edge middle", ex);
      pt = null;
    }
    return pt;
  }

  @Override
  public PAN_CtlPoint getCurvePointE(int orderIndex, PAN_CtlPoint pt) {
    return pt;
  }

  @Override
  public PAN_CtlPoint getCurvePointF(int orderIndex, PAN_CtlPoint pt) {
    return pt;
  }

  @Override
  public PAN_CtlPoint getCurvePointG(int orderIndex, PAN_CtlPoint pt) {
    return pt;
  }

  /**
   * Builds a fresh circle fit for edge i on each call.
   */
  @Override
  public VueArcInfo getArcInfo(int i) {
    return new ArcInfo(i);
  }

  @Override
  public boolean isCurveClosed(int orderIndex) {
    return false;
  }

  @Override
  public boolean isCurveOpen(int orderIndex) {
    return false;
  }

  /**
   * Only the first-table code 86 of a loaded MassProperties gives kind 8; every other code, or
   * unloaded data, gives 0. The cast requires the model's markup to be a MassProperties.
   */
  @Override
  public int getCurveKind(int i) {
    MeshGeometry stem = currentModel();
    if(stem != null) {
      MassProperties mass = (MassProperties)stem.getMarkup();
      if(!mass.isValid()) {
        switch(mass.getEdgeCountAt(i)) {
        case 86:
          return 8;
        default:
          return 0;
        }
      }
    }
    return 0;
  }

  @Override
  public PAN_CtlPoint getCurvePointH(int orderIndex,
      PAN_CtlPoint pt)
  {
    // For kind-8 edges the point comes from the first face the model's loop iterator yields;
    // otherwise pt is returned untouched.
    if(getCurveKind(orderIndex) == 8) {
      IntIterator faces = currentModel().getLoopIterator(orderIndex);
      if(faces.hasNext())
        pt = currentModel().getCurvePointH(faces.next(), pt);
    }
    return pt;
  }

  @Override
  public PAN_CtlPoint getCurvePointI(int orderIndex,
      PAN_CtlPoint pt)
  {
    if(getCurveKind(orderIndex) == 8) {
      IntIterator faces = currentModel().getLoopIterator(orderIndex);
      if(faces.hasNext())
        pt = currentModel().getCurvePointI(faces.next(), pt);
    }
    return pt;
  }

  @Override
  public double getCurveLength(int index) {
    return 0.;
  }

  @Override
  public boolean readFrom(ConvertedInputStream input) {
    return true;
  }

  /**
   * A detached topology reports true; otherwise the model decides.
   */
  @Override
  public boolean isValid() {
    return currentModel() == null ? true:currentModel().isValid();
  }

  MeshGeometry getModel() {
    return currentModel();
  }

  private MeshGeometry currentModel() {
    return model;
  }

  int getTrimeIndex(int ind) {
    return 0;
  }

  /**
   * Maps a global 1-based edge number to one wire's vertex ids by walking groups 0 to
   * getVertexCount()-1 and summing wire counts. With counts 3 and 4, i = 5 gives target 4, which
   * falls in group 1 as local wire 1. Numbers past the last group give null.
   */
  int[] getTrimeIndices(int i) {
    int target = i - 1;
    int base = 0;
    for(int j=0; j<currentModel().getVertexCount(); j++) {
      int wireCount = currentModel().getWireCountOfFace(j);
      if((base <= target) && (target < base + wireCount))
        return currentModel().getWireVertexIds(j, wireCount, target - base);
      base += wireCount;
    }
    return null;
  }

  @Override
  public int getCurveOrder(int i) {
    return currentModel().getCurveOrder(i);
  }

  /**
   * The face comes from getCurveOrder(i - 1), and the side's corners from index and index+1,
   * wrapping from 2 to 0. Returns the global 1-based number of the first wire of that face holding
   * both corner vertices, or 0 if none does.
   */
  @Override
  public int getCurveEnd(int i, int index) {
    int face = getCurveOrder(i - 1) - 1;
    int valence = 0;
    for(int j=0; j<face; j++)
      valence += currentModel().getWireCountOfFace(j);
    int v1 = currentModel().getIndexBetween(i, index),
      v2 = currentModel().getIndexBetween(i, (index + 1) % 3);
    int wireCount = currentModel().getWireCountOfFace(face);
    for(int j=0; j<wireCount; j++) {
      int trimes[] = currentModel().getWireVertexIds(face,
          wireCount, j);
      int count = 0;
      // The scan stops as soon as two matches are found.
      for(int k=0; k<trimes.length && count < 2; k++)
        if(trimes[k] == v1 || trimes[k] == v2)
          count++;
      if(count == 2)
        return valence + j + 1;
    }
    return 0;
  }

  void validate(int i, int index) throws ArrayIndexOutOfBoundsException {
  }

  /**
   * Edge and endpoint types pass the index through unchanged, so a zero id is what sends traceHit
   * to traceFace.
   */
  @Override
  public int getCurveFlag(int type, int index) {
    if(type == 8)
      return index;
    else if(type == 9)
      return index;
    else
      return 0;
  }

  /**
   * Rewrites a hit into model terms: a face hit takes its polygon's order, an edge hit keeps its
   * id, and an endpoint hit whose vertex test fails becomes an edge hit. A zero id falls back to a
   * face hit, and when isValid() is true the hit is cleared instead. The snap face is set last,
   * from the snap polygon.
   */
  boolean traceHit(RayHit hit) {
    if(isValid()) {
      clearHit(hit);
      return true;
    }
    if(hit == null) {
      Messages.error("Ray tracing hit not valid");
      return false;
    }
    int flag;
    switch(hit.getSubEntityType()) {
    case 7:
      hit.setSubEntityId(getCurveOrder(hit.getSubEntityId() - 1));
      break;

    case 8:
      flag = getCurveFlag(8, hit.getSubEntityId());
      if(flag == 0)
        return traceFace(hit);
      hit.setSubEntityId(flag);
      break;

    case 9:
      if(!isValid(hit.getSubEntityId() - 1)) {
        flag = getCurveFlag(9, hit.getSubEntityId());
        if(flag == 0)
          return traceFace(hit);
        hit.setSubEntityId(flag);
        hit.setSubEntityType(8);
      }
      break;
    default:
      Messages.error("Ray tracing hit type not valid");
      return false;
    }
    hit.setSnapFaceId(getCurveOrder(hit.getSnapPolygonId() - 1));
    return true;
  }

  /**
   * Takes the area of only the first face the model's loop iterator yields for index, or 0 if it
   * yields none or fails.
   */
  double getFaceArea(int index) {
    try {
      double area = 0;
      IntIterator faces = currentModel().getLoopIterator(index);
      if(faces.hasNext())
        area += currentModel().getFaceArea(faces.next());
      return area;
    }
    catch(Exception ex) {
      Messages.error("Failed to compute face area", ex);
      return 0;
    }
  }

  /**
   * Sums distances between consecutive vertices, alternating two buffers: for ids a, b, c it adds
   * |ab| then |bc|. An edge with no ids throws inside and gives 0.
   */
  double getEdgeLength(int index) {
    try {
      PAN_CtlPoint pt0 = new PAN_CtlPoint();
      PAN_CtlPoint pt1 = new PAN_CtlPoint();
      double len = 0;
      int[] trimes = getTrimeIndices(index);
      for(int i=0; i<trimes.length; i++) {
        if(i % 2 == 0) {
          getPoint(trimes[i], pt0);
          if(i > 0)
            len += pt1.offset(pt0).norm();
        }
        else {
          getPoint(trimes[i], pt1);
          len += pt0.offset(pt1).norm();
        }
      }
      return len;
    }
    catch(Exception ex) {
      Messages.error("Failed to compute edge length", ex);
    }
    return 0;
  }

  private IntIterator enumerateAll() {
    return currentModel().edgeEndpoints();
  }

  private IntIterator enumerateVertices() {
    return Util.succession(1, getModel().getWireTotal());
  }

  /**
   * Turns the hit into a face hit on its snap polygon, snapped at the ray intersection, then
   * reruns traceHit; the type 7 branch does not recurse, so this ends after one round.
   */
  private boolean traceFace(RayHit hit) {
    if(hit == null) {
      Messages.error("Ray tracing hit not valid");
      return false;
    }
    hit.setSubEntityId(hit.getSnapPolygonId());
    hit.setSubEntityType(7);
    hit.setSnapPoint(hit.getRayIntersectionPoint());
    return traceHit(hit);
  }

  /**
   * Resets the hit to id 0, type 0 and no snap point.
   */
  private void clearHit(RayHit hit) {
    if(hit == null) {
      Messages.error("Ray tracing hit not valid");
      return;
    }
    hit.setSubEntityId(0);
    hit.setSubEntityType(0);
    hit.setSnapPoint(null);
  }

  Object getSelf() {
    return this;
  }

  int getCount() {
    return currentModel().getVertexCount();
  }

  int getTotal() {
    return currentModel().getDataLength();
  }

  /**
   * Asks whether the model has a vertex on face i; traceHit passes the 0-based id.
   */
  boolean isValid(int i) {
    return currentModel().hasVertexOnFace(i);
  }

  /**
   * Fits a circle through every vertex of edge i. The start angle is 0, and the end angle is the
   * angle between the vectors from the center to the first and last vertex, from acos in the range
   * 0 to π, or 2π when the ends coincide; ends at right angles give π/2. minorAxis holds the end
   * vector, not a perpendicular one.
   */
  public class ArcInfo implements VueArcInfo {
    int index;

    PAN_CtlPoint center = null;

    PAN_CtlPoint majorAxis = null;

    PAN_CtlPoint minorAxis = null;

    PAN_CtlPoint normal = null;

    double endAngle = 0;

    double radius = 0;

    double ratio = 1;

    public ArcInfo(int i) {
      index = i;
      int[] trimes = getTrimeIndices(i);
      PAN_CtlPoint[] tri = new PAN_CtlPoint[trimes.length];
      for(int j=0; j<tri.length; j++)
        tri[j] = getPoint(trimes[j], null);
      center = GeometryMath.circleCenter(tri, center);
      majorAxis = getPoint(trimes[0], null).offset(center);
      minorAxis = getPoint(trimes[trimes.length - 1], null)
          .offset(center);
      normal = majorAxis.cross(minorAxis).normalize();
      radius = majorAxis.norm();
      // The dot product of the unit vectors is clamped to [-1, 1] because rounding can push it
      // just outside the range where Math.acos returns NaN.
      double theta = majorAxis.normalize().dot(minorAxis.normalize());
      if(theta > 1)
        theta = 1;
      if(theta < -1)
        theta = -1;
      theta = Math.acos(theta);
      // coinciding end points are treated as a full circle
      if(theta < 0.0001)
        theta = 2 * Math.PI;
      endAngle = theta;
      // the axes were normalized above, so take them again
      majorAxis = getPoint(trimes[0], null).offset(center);
      minorAxis = getPoint(trimes[trimes.length - 1], null)
          .offset(center);
    }

    /**
     * Hands the stored circle to GeometryMath.arcMidPoint and returns the resulting point, in
     * result or in a new point.
     */
    public PAN_CtlPoint toArc(PAN_CtlPoint result) {
      Pan2DArc arc = new Pan2DArc();
      arc.setRadius(radius);
      arc.setRatio(ratio);
      arc.setMinorAxis(minorAxis);
      arc.setMajorAxis(majorAxis);
      arc.setClosed(false);
      arc.setCenter(center);
      if (result == null)
        result = new PAN_CtlPoint();
      return GeometryMath.arcMidPoint(arc, result, null);
    }

    /**
     * These getters return the stored fields themselves and ignore result.
     */
    @Override
    public PAN_CtlPoint getCenter(PAN_CtlPoint result) {
      return center;
    }

    @Override
    public PAN_CtlPoint getMajorAxis(PAN_CtlPoint result) {
      return majorAxis;
    }

    @Override
    public PAN_CtlPoint getMinorAxis(PAN_CtlPoint result) {
      return minorAxis;
    }

    @Override
    public PAN_CtlPoint getNormal(PAN_CtlPoint result) {
      return normal;
    }

    @Override
    public double getStartAngle() {
      return 0;
    }

    @Override
    public double getEndAngle() {
      return endAngle;
    }

    @Override
    public double getRatio() {
      return 1;
    }
  }

  ;
}
