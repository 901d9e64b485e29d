package com.melsanor.vueaction.dialogs;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryVisitor;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPath;
import com.melsanor.core.Pan2DPoint;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.core.Pan2DRectangle;
import com.melsanor.core.Pan2DTextBBox;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPathIterator;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Highlights the points and geometries a snap tool snaps to, drawn over the view of a VueBean in
 * the measure colour. Highlights are drawn in XOR mode, so drawing one again erases it; paint()
 * draws all current highlights again after the view was repainted.
 */
public class SnapHighlighter
{
   /** Half the size of the square marking a point, in pixels. */
   private static final int POINT_SIZE = 3;
   /** Segments of a full circle when an arc is drawn. */
   private static final int ARC_SEGMENTS = 64;

   private final VueBean bean;
   /** Highlighted points, in world coordinates. */
   private final Vector points = new Vector();
   /** Highlighted geometries, in world coordinates. */
   private final Vector geometries = new Vector();
   /** Whether a point is drawn with the circle of the snap aperture around it. */
   private boolean toleranceCircles = false;

   public SnapHighlighter(VueBean bean)
   {
      this.bean = bean;
   }

   /** Highlights a point given in world coordinates. */
   public void highlightPoint(PAN_CtlPoint point)
   {
      // A point already shown is ignored: drawing it a second time in XOR mode would erase it.
      if (point == null || indexOfPoint(point) >= 0)
         return;
      // A copy is kept, so a caller moving its point cannot change what is later drawn again to
      // erase it.
      PAN_CtlPoint copy = new PAN_CtlPoint(point);
      points.addElement(copy);
      drawOnView(copy);
   }

   /** Highlights only the given point, given in world coordinates, erasing all other highlights. */
   public void setPoint(PAN_CtlPoint point)
   {
      clear();
      highlightPoint(point);
   }

   /** Sets whether points are drawn with the circle of the snap aperture around them. */
   public void setToleranceCircles(boolean show)
   {
      toleranceCircles = show;
   }

   /** Removes the highlight of a point. */
   public void unhighlightPoint(PAN_CtlPoint point)
   {
      int index = (point == null) ? -1 : indexOfPoint(point);
      if (index >= 0)
      {
         Object drawn = points.elementAt(index);
         points.removeElementAt(index);
         // Drawing the stored copy again in XOR mode erases it.
         drawOnView(drawn);
      }
   }

   /** Highlights a geometry given in world coordinates. */
   public void highlightGeometry(Pan2DGeometry geometry)
   {
      if (geometry == null || geometries.contains(geometry))
         return;
      geometries.addElement(geometry);
      drawOnView(geometry);
   }

   /** Removes the highlight of a geometry. */
   public void unhighlightGeometry(Pan2DGeometry geometry)
   {
      // Only a geometry that was shown is drawn, since drawing any other would leave a mark
      // instead of erasing one.
      if (geometry != null && geometries.removeElement(geometry))
         drawOnView(geometry);
   }

   /** Erases all highlights and forgets them. */
   public void clear()
   {
      // All highlights are collected before the lists are emptied; drawing each once more erases
      // it from the view.
      Object[] all = new Object[points.size() + geometries.size()];
      points.copyInto(all);
      System.arraycopy(geometries.toArray(), 0, all, points.size(), geometries.size());
      points.removeAllElements();
      geometries.removeAllElements();
      for (int i = 0; i < all.length; i++)
         drawOnView(all[i]);
   }

   /** Draws all current highlights with the given graphics, after the view was repainted. */
   public void paint(CGraphics2D g)
   {
      prepare(g);
      for (int i = 0; i < points.size(); i++)
         draw(g, points.elementAt(i));
      for (int i = 0; i < geometries.size(); i++)
         draw(g, geometries.elementAt(i));
      // Normal painting is restored on the graphics, which belong to the caller.
      g.setPaintMode();
   }

   private int indexOfPoint(PAN_CtlPoint point)
   {
      for (int i = 0; i < points.size(); i++)
      {
         PAN_CtlPoint p = (PAN_CtlPoint) points.elementAt(i);
         // Points match only on exactly equal coordinates.
         if (p.x == point.x && p.y == point.y)
            return i;
      }
      return -1;
   }

   private void prepare(CGraphics2D g)
   {
      // The measure colour is read from the bean's profile on each drawing.
      EcadConfiguration conf = new EcadConfiguration();
      conf.setProfile(bean.getProfile());
      g.setColor(new Color(conf.getMeasureColor()));
      Color background = bean.getBackground();
      // XOR against the background: background pixels take the measure colour, and a second
      // drawing turns them back; white is used when the bean has no background.
      g.setXORMode((background != null) ? background : Color.white);
   }

   /** Draws one highlight directly on the view. */
   private void drawOnView(Object highlight)
   {
      Component client = bean.getClientArea();
      Graphics graphics = (client == null) ? null : client.getGraphics();
      // Without a client area or graphics nothing is drawn now; the highlight is still recorded,
      // and paint() draws it later.
      if (graphics == null)
         return;
      try
      {
         CGraphics2D g = Graphics2DFactory.createGraphics2D(graphics);
         prepare(g);
         draw(g, highlight);
      }
      finally
      {
         // The graphics from getGraphics are disposed after each single drawing.
         graphics.dispose();
      }
   }

   private void draw(CGraphics2D g, Object highlight)
   {
      if (highlight instanceof Pan2DGeometry)
         ((Pan2DGeometry) highlight).accept(new Painter(g));
      else if (highlight instanceof PAN_CtlPoint)
         drawPoint(g, (PAN_CtlPoint) highlight);
   }

   private PAN_CtlPoint toClient(PAN_CtlPoint world)
   {
      PAN_CtlPoint p = new PAN_CtlPoint(world);
      bean.worldToClient(p);
      return p;
   }

   private void drawPoint(CGraphics2D g, PAN_CtlPoint world)
   {
      PAN_CtlPoint p = toClient(world);
      // A square 2 * POINT_SIZE pixels wide centred on the point, e.g. (100,50) gives a 6 by 6
      // square from (97,47).
      g.drawRect(p.x - POINT_SIZE, p.y - POINT_SIZE, 2 * POINT_SIZE, 2 * POINT_SIZE);
      if (toleranceCircles)
      {
         // the snap aperture is given in pixels
         int radius = bean.getController().get2DController().getSelector().getSnapLimit();
         // The circle is drawn in client coordinates, in ARC_SEGMENTS lines starting at angle 0.
         PAN_CtlPoint previous = new PAN_CtlPoint(p.x + radius, p.y, 0.0);
         for (int i = 1; i <= ARC_SEGMENTS; i++)
         {
            double angle = 2 * Math.PI * i / ARC_SEGMENTS;
            PAN_CtlPoint next = new PAN_CtlPoint(p.x + radius * Math.cos(angle), p.y + radius * Math.sin(angle), 0.0);
            g.drawLine(previous, next);
            previous = next;
         }
      }
   }

   /**
    * Draws the outline of a geometry in client coordinates.
    */
   private class Painter implements Pan2DGeometryVisitor
   {
      private final CGraphics2D g;

      Painter(CGraphics2D g)
      {
         this.g = g;
      }

      public void visitPoint(Pan2DPoint point)
      {
         drawPoint(g, point);
      }

      public void visitLine(Pan2DLine line)
      {
         g.drawLine(toClient(line.getStartPoint()), toClient(line.getEndPoint()));
      }

      /** The arc runs counter-clockwise from its start to its end point; equal points give a circle. */
      public void visitArc(Pan2DArc arc)
      {
         PAN_CtlPoint c = arc.getCenter();
         PAN_CtlPoint s = arc.getStartPoint();
         PAN_CtlPoint e = arc.getEndPoint();
         // The radius comes from the start point; the end point only gives the end angle.
         double radius = Math.sqrt((s.x - c.x) * (s.x - c.x) + (s.y - c.y) * (s.y - c.y));
         double start = Math.atan2(s.y - c.y, s.x - c.x);
         double end = Math.atan2(e.y - c.y, e.x - c.x);
         // The end is moved past the start: start 170 degrees and end -170 degrees give an arc of
         // 20 degrees, and equal angles give a full turn.
         if (end <= start)
            end += 2 * Math.PI;
         // Segments scale with the arc's share of a full turn, at least one: 20 degrees give
         // ceil(64 * 20 / 360) = 4.
         int segments = Math.max(1, (int) Math.ceil(ARC_SEGMENTS * (end - start) / (2 * Math.PI)));
         PAN_CtlPoint previous = toClient(s);
         for (int i = 1; i <= segments; i++)
         {
            double angle = start + (end - start) * i / segments;
            PAN_CtlPoint next = toClient(new PAN_CtlPoint(c.x + radius * Math.cos(angle),
                  c.y + radius * Math.sin(angle), 0.0));
            g.drawLine(previous, next);
            previous = next;
         }
      }

      public void visitPoly(Pan2DPoly poly)
      {
         drawPoly(poly, poly.isClosed());
      }

      private void drawPoly(Pan2DPoly poly, boolean closed)
      {
         // One more point than the poly has, room for the closing point.
         PAN_CtlPolygon client = new PAN_CtlPolygon(poly.npoints + 1);
         for (int i = 0; i < poly.npoints; i++)
            client.addPoint(toClient(poly.points[i]));
         // A closed outline repeats its first point; an empty poly draws nothing to close.
         if (closed && poly.npoints > 0)
            client.addPoint(toClient(poly.points[0]));
         g.drawPolyline(client);
      }

      public void visitPolyPolygon(Pan2DPolyPolygon polyPolygon)
      {
         // Each poly of the poly-polygon is drawn with its own closed flag.
         for (int i = 0; i < polyPolygon.getNumPoly(); i++)
            visitPoly(polyPolygon.getPoly(i));
      }

      public void visitRectangle(Pan2DRectangle rectangle)
      {
         drawPoly(rectangle, true);
      }

      public void visitTextBBox(Pan2DTextBBox box)
      {
         drawPoly(box, true);
      }

      /** The segments of the path's shape, each point in client coordinates. */
      public void visitPath(Pan2DPath path)
      {
         CGeneralPath shape = (CGeneralPath) path.GetInternalShape();
         CGeneralPath client = Graphics2DFactory.createGeneralPath(shape.getWindingRule());
         double[] c = new double[6];
         for (CPathIterator pi = shape.getPathIterator(null); !pi.isDone(); pi.next())
         {
            int type = pi.currentSegment(c);
            // All three coordinate pairs are converted whatever the segment type; the pairs a
            // segment does not use are never read.
            for (int i = 0; i < c.length; i += 2)
            {
               PAN_CtlPoint p = toClient(new PAN_CtlPoint(c[i], c[i + 1], 0.0));
               c[i] = p.x;
               c[i + 1] = p.y;
            }
            // Types 0 to 3 are move, line, quad and cubic; any other type closes the subpath.
            if (type == 0)
               client.moveTo(c[0], c[1]);
            else if (type == 1)
               client.lineTo(c[0], c[1]);
            else if (type == 2)
               client.quadTo(c[0], c[1], c[2], c[3]);
            else if (type == 3)
               client.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
            else
               client.closePath();
         }
         g.draw(client);
      }
   }
}
