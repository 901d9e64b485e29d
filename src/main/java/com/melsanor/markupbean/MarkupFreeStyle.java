/*
 * Records a freehand markup as an array of strokes, each a polygon of points, with the inherited
 * polygon field set to the last stroke, which is the one being drawn. During creation, movePoint
 * appends points and draws each new segment, endPoint starts a new empty stroke once the current
 * one has more than one point, and cancelPoint either aborts an empty entity or draws every stroke
 * and completes creation. write stores all points as one flat list followed, when multi-segment,
 * by a header and per-stroke counts that read uses to split the list back into strokes.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.io.IOException;

class MarkupFreeStyle extends MarkupPolyline implements PointListener
{
  /**
   * Strokes in drawing order; the constructors, setEntitySpec, endPoint and read keep the last
   * element identical to polygon.
   */
  private PAN_CtlPolygon[] polygons = new PAN_CtlPolygon[1];
  private boolean multiSegment = true;

  public MarkupFreeStyle()
  {
    polygon = new PAN_CtlPolygon();
    polygons[0] = polygon;
  }

  /**
   * Builds a new polygon from each source stroke, so the two entities do not share stroke arrays.
   */
  public MarkupFreeStyle(MarkupFreeStyle source)
  {
    super(source);
    polygons = new PAN_CtlPolygon[source.polygons.length];
    for (int i = 0; i < source.polygons.length; i++)
    {
      polygons[i] = new PAN_CtlPolygon(source.polygons[i]);
    }
    polygon = polygons[polygons.length - 1];
    multiSegment = source.multiSegment;
  }

  public MarkupFreeStyle( MarkupEntitySpec spec, PAN_CtlPolygon[] polys )
  {
    super.setEntitySpec ( spec );
    polygons = new PAN_CtlPolygon[polys.length];
    for (int i = 0; i < polys.length; i++)
    {
      polygons[i] = new PAN_CtlPolygon(polys[i]);
    }
    polygon = polygons[polygons.length - 1];
  }

  public MarkupEntityImpl copyEntity()
  {
    return new MarkupFreeStyle(this);
  }

  /**
   * Only a FreeStyleSpec carries strokes and the multi-segment flag; any other spec sets just the
   * common properties through the superclass.
   */
  public void setEntitySpec(MarkupEntitySpec entitySpec)
  {
    super.setEntitySpec(entitySpec);
    if (entitySpec instanceof FreeStyleSpec)
    {
      FreeStyleSpec fspec = (FreeStyleSpec)entitySpec;
      polygons = new PAN_CtlPolygon[fspec.polys.length];
      for (int i = 0; i < polygons.length; i++)
      {
        polygons[i] = new PAN_CtlPolygon(fspec.polys[i]);
      }
      polygon = polygons[polygons.length - 1];
      multiSegment = fspec.m_isMultiSegment;
    }
  }

  /**
   * Wraps new polygons built from the strokes, together with the multi-segment flag, so that
   * setEntitySpec can restore them.
   */
  public MarkupEntitySpec getFullEntitySpec()
  {
    PAN_CtlPolygon[] newPolys = new PAN_CtlPolygon[polygons.length];
    for (int i = 0; i < polygons.length; i++)
    {
      newPolys[i] = new PAN_CtlPolygon(polygons[i]);
    }
    return new FreeStyleSpec(getEntitySpec(), newPolys, multiSegment);
  }

  /**
   * Freehand strokes expose no control points: the getter returns null and the setter ignores its
   * argument.
   */
  public PAN_CtlPolygon getEntityControlPoints()
  { return null; }

  public void setEntityControlPoints(PAN_CtlPolygon polygon)
  { }

  public void initEntity()
  {
    super.initEntity();
    if (spec != null)
    {
      // A special line type is replaced by line type 0 once the spec is known.
      if (hasSpecialLine())
        k_setSolid();
    }

  }

  // Line type 0 is the solid line
  private void k_setSolid()
  {
    spec.setLineType(0);
  }

  public void addPoint(PAN_CtlPoint pt)
  {
    if (polygons == null)
    {
      polygons = new PAN_CtlPolygon[1];
    }
    // Appends to the last stroke, not to a new one.
    int i = polygons.length - 1;
    PAN_CtlPolygon polygon = polygons[i];
    if (polygon == null)
    {
      polygon = new PAN_CtlPolygon();
    }
    polygon.addPoint(pt);
  }

  public boolean endMovePoint(PAN_CtlPoint pt, int multiClickCount)
  {
    endPoint(pt);
    return true;
  }

  public void startMovePoint(PAN_CtlPoint pt, int multiClickCount)
  {
    // A point is added here only when bit 0x10 of multiClickCount is set.
    if ((multiClickCount & 0x10) != 0)
      polygon.addPoint(pt);
  }

  public void endPoint(PAN_CtlPoint pt)
  {
    // A stroke with more than one point is closed by appending an empty stroke, e.g. one stroke of
    // five points becomes two strokes, the second empty; a stroke with zero or one point takes the
    // end point instead.
    if (polygon.npoints > 1)
    {
      PAN_CtlPolygon[] newPolys = new PAN_CtlPolygon[polygons.length + 1];

      for (int i = 0; i < polygons.length; i++)
      {
        newPolys[i] = polygons[i];
      }
      newPolys[newPolys.length - 1] = new PAN_CtlPolygon();
      polygons = newPolys;
      polygon = polygons[polygons.length - 1];
    }
    else
    {
      polygon.addPoint(pt);
    }
  }

  public boolean cancelPoint(PAN_CtlPoint pt, int multiClickCount)
  {
    // Nothing was drawn when the single stroke is still empty, so creation is aborted and false
    // returned.
    if (polygons.length <= 1 && polygon.npoints<= 0 )
    {
      abortCreation();
      return false;
    }
    CGraphics2D gc = getCreationGraphics();
    try
    {
      drawShape(gc);
    }
    finally
    {
      gc.dispose();
    }
    completeCreation();
    return true;
  }

  public boolean movePoint(PAN_CtlPoint pt, int multiClickCount)
  {
    // Without a previous point there is no segment to draw, so false tells the caller the move was
    // not taken.
    if (polygon.npoints == 0)
    { return false; }
    CGraphics2D gc = getCreationGraphics();
    try
    {
      PAN_CtlPoint lastPt = polygon.points[ polygon.npoints - 1];
      gc.setPaintMode();
      gc.drawLine(lastPt, pt);
      polygon.addPoint(pt);
    }
    finally
    {
      gc.dispose();
    }
    return true;
  }

  public PAN_CtlRange getEntityBoundingRect()
  {
    // Gathers the points of all strokes into one polygon so a single bounds call covers the whole
    // entity.
    PAN_CtlPolygon mainPolygon= new PAN_CtlPolygon();
    for (int i = 0; i < polygons.length; i++)
    {
      for(int j = 0; j < polygons[i].npoints; j++)
      {
        mainPolygon.addPoint(polygons[i].points[j]);
      }
    }
    return new PAN_CtlRange(mainPolygon.getBounds(null));
  }

  // Maps all points from the range rect onto entityRange
  @Override
  protected void scalePoints(PAN_CtlRange entityRange, PAN_CtlRange rect)
  {
    // Each axis scales by the ratio of range sizes and shifts by the minimum corner: with rect
    // from x=0 of width 10 and entityRange from x=5 of width 20, a point at x=4 moves to 4*2+5 =
    // 13.
    PAN_CtlPoint fact= new PAN_CtlPoint();
    fact.x= entityRange.getWidth() / rect.getWidth();
    fact.y= entityRange.getHeight() / rect.getHeight();

    // An empty rect (zero width or height) can give NaN or Infinity; the points are then left alone.
    if (Double.isNaN(fact.x) || Double.isNaN(fact.y) || Double.isInfinite(fact.x) || Double.isInfinite(fact.y))
      return;
    Messages.debugMsg(100, "fact = " + fact);
    // Clamping keeps a near-zero factor from collapsing every point onto one coordinate.
    if (Math.abs(fact.x) < 1e-12) fact.x= 1e-12;
    if (Math.abs(fact.y) < 1e-12) fact.y= 1e-12;
    for (int i = 0; i < polygons.length; i++)
    {
      PAN_CtlPolygon poly = polygons[i];
      Messages.debugMsg(100, "fact = " + fact);
      for (int k= 0; k < poly.npoints; k++)
      {
          double px= poly.points[k].x - rect.getMinX();
          double py= poly.points[k].y - rect.getMinY();

          poly.points[k].x= px * fact.x +  entityRange.getMinX();
          poly.points[k].y= py * fact.y +  entityRange.getMinY();
          // Clears the polygon's stored bounds after its points have moved.
          poly.bounds= null;
      }
    }
  }

  protected boolean intersects(PAN_Rectangle region)
  {
    for (int i = 0; i < polygons.length; i++)
    {
      if (polygons[i].intersectsBorder(region, false))
          return true;
    }
    return false;
  }

  public void drawShape(CGraphics2D g)
  {
       for (int i=0; i<polygons.length; i++)
       {
         PAN_CtlPolygon poly= polygons[i];
         drawPath(g, poly);
       }
  }
  
  public int getEntityType()
  { return 8; }

  public void setMultiSegment(boolean flag)
  { this.multiSegment = flag; }

  public boolean isMultiSegment()
  { return multiSegment; }

 public void read(ConvertedInputStream in) throws IOException
 {
   // All points go into the current stroke first; the segment block below splits them up.
   short totalPoints = in.readShort();
   boolean swallowedError = false;
   for( int i=0;i < totalPoints ; i++)
   {
     PAN_CtlPoint pt = in.readPoint();
     if( Double.isNaN(pt.x) || Double.isNaN(pt.y) )
       swallowedError = true;
     else
       polygon.addPoint( pt );
   }
   // Thrown only after the loop, so every point record is consumed and the points that are not NaN
   // stay in polygon.
   if( swallowedError )
     throw new MarkupIOException("Non fatal error in record", false);
   if (isMultiSegment())
   {
     int startWindow = in.readShort();
     int endWindow = in.readShort();
     int cPolygons = in.readShort();
     if (cPolygons == 0)
     {
       return;
     }
     // Takes consecutive runs from the flat list: seven points with counts 3 and 4 give points 0
     // to 2 and 3 to 6. A run asking for more points than remain is logged and cut short.
     polygons = new PAN_CtlPolygon[cPolygons];
     int pos = 0;
     for (int i = 0; i < cPolygons; i++)
     {
       int np = in.readShort();
       PAN_CtlPolygon newPolygon = new PAN_CtlPolygon();
       int t = pos;
       if (pos + np > polygon.npoints)
       {
         Messages.error("Invalid FreeStyle Entity: " + (pos + np) + " > " + polygon.npoints);
       }
       for ( ; t < pos + np && t < polygon.npoints; t++)
       {
         newPolygon.addPoint(polygon.points[t]);
       }
       polygons[i] = newPolygon;
       pos = t;
     }
     polygon= polygons[cPolygons-1];
   }
   else
   {
     polygons= new PAN_CtlPolygon[1];
     polygons[0]= polygon;
   }
 }

 public void write(ConvertedOutputStream out) throws IOException
 {
   int totalPoints = 0;
   int i=0;
   int t;
   for (i= 0; i < polygons.length; i++)
   {
     totalPoints += polygons[i].npoints;
   }
   // Layout matches read: total count, all points, then for multi-segment two shorts that read
   // takes as startWindow and endWindow, the stroke count, and each stroke's point count.
   out.writeShort(totalPoints);
   for (i= 0; i < polygons.length; i++)
   {
     for (t= 0; t < polygons[i].npoints; t++)
     {
       out.writePoint(polygons[i].points[t]);
     }
   }
   if (isMultiSegment())
   {
     out.writeShort(32767);
     // For three strokes this writes 2 + 2*3 = 8.
     out.writeShort(2 + 2 * polygons.length);
     out.writeShort(polygons.length);
     for (i = 0; i < polygons.length; i++)
     {
       t = polygons[i].npoints;
       out.writeShort(t);
     }
   }
  }
 }
