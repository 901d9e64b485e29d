/*
 * Collects measurement points from mouse clicks, or from picked geometries, into a control polygon
 * in world coordinates, and draws a rubber-band preview over the bean's client area. The owning
 * MeasureDialog2 configures the tool through the setters, and it gets the points and any picked
 * geometry from finish, from the snap helpers, or live while a path is drawn. mouseReleased and
 * mouseClicked feed insertPoint, and each click either adds a point, ends the measurement through
 * finish, or clears it through onTipReset. The preview is drawn in XOR mode, so a second draw of
 * the same state erases it. Every change to the points is therefore wrapped by one drawPreview
 * call before it and one after, except in curve mode, which draws no preview.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPath;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPathIterator;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Mouse input arrives through the two mouse listener interfaces, and view events through
 * VueViewListener, which repaints the preview after the bean draws.
 */
public class PolygonSketchTool extends SnapTooltipTool implements VueViewListener, MouseListener, MouseMotionListener, MeasureResultListener
{
   private static final int MODE_NONE = 0;
   private static final int MODE_LINE = 1;
   /**
    * Three-unit-wide stroke for the preview outline and arcs.
    */
   private static CBasicStroke solidStroke = Graphics2DFactory.createBasicStroke(3F);
   /**
    * Same width with the dash array {3, 5}, used only for the line from the last path point back
    * to the first.
    */
   private static CBasicStroke dashedStroke = Graphics2DFactory.createBasicStroke(3F, 0, 1, 0, new float[]{3, 5}, 0);
   /**
    * Values stored in pointFlags: only VERTEX_KIND points are highlighted, while CONTROL_KIND
    * marks points taken from a picked geometry. The snap helpers also pass CONTROL_KIND as a point
    * id.
    */
   protected static final int VERTEX_KIND = 0;
   protected static final int CONTROL_KIND = 1;
   /**
    * Angular step given to every tessellateEllipse call. π/36 is 5 degrees, so a full turn spans
    * 72 steps.
    */
   protected static final double ARC_STEP_ANGLE = Math.PI / 36.0;

   /**
    * World-coordinate points of the current measurement. onTipReset empties it by setting npoints
    * to 0.
    */
   protected PAN_CtlPolygon polygon = new PAN_CtlPolygon();
   /**
    * pointIds and pointFlags hold one Integer per polygon point, in the same order. insertPoint
    * appends to all three, and onTipReset clears all three together.
    */
   protected Vector pointIds = new Vector();
   protected Vector pointFlags = new Vector();

   /**
    * True when no measurement is in progress, both before the first point and after finish. It
    * also selects the closed rather than open path preview.
    */
   private boolean atStart = true;

   /**
    * Set when mouseReleased consumes a qualifying right click, so that mouseClicked still
    * processes the already-consumed event.
    */
   private boolean rightClickPending = false;

   /**
    * Set only by measure type 4. It turns off every preview draw and makes the snap helpers hand
    * points to the view instead of calling finish.
    */
   private boolean curveMode = false;
   /**
    * Geometry picked in geometry mode, passed to the view with the points. Clicks that add points
    * clear it.
    */
   private Pan2DGeometry geometry = null;
   /**
    * First line picked by snapToLine while the tool waits for a second line. anchorPoint is the
    * click location on it.
    */
   private Pan2DLine anchorLine = null;
   private PAN_CtlPoint anchorPoint = null;

   /**
    * Dialog that receives results and formats coordinates. Most handlers dereference it, so
    * setView must be called before use.
    */
   private MeasureDialog2 view = null;

   protected Pan2DGeometry getGeometry()
   {
      return geometry;
   }
   private void setGeometry(Pan2DGeometry geometry)
   {
      this.geometry = geometry;
   }

   public PolygonSketchTool(VueFrame frame, VueBean bean)
   {
      super(frame, bean);
   }

   public void setView(MeasureDialog2 view)
   {
      this.view = view;
   }

   protected MeasureDialog2 getView()
   {
      return view;
   }

   /**
    * Sets the tool mode for a measure type: 0 distance (two points), 1 cumulative distance (a
    * path), 2 area (a path closed back to its start, or a closed geometry), 3 angle (three points),
    * 4 arc (a path through curves).
    */
   public void setMeasureType(int measureType)
   {
      // Curve mode is turned on only for arc measurements and is turned off by every other type.
      setCurveMode(measureType == 4);
      // Types 1, 2 and 4 share mode 2 and type 3 uses mode 3, while 0 and any unknown value fall
      // back to mode 0.
      switch ( measureType )
      {
         case 1:
         case 2:
         case 4:
            setMode(2);
            break;
         case 3:
            setMode(3);
            break;
         default:
            setMode(0);
            break;
      }
   }

   /**
    * Sets the snap points (bit flags: 1 end point, 2 mid point, 4 center...) to snap to; none is
    * the hit mode that snaps to nothing (-1).
    */
   public void setSnapToElements(int snapToElements)
   {
      // Zero flags are mapped to -1, which setFreePoint treats as "nothing to snap to".
      setHitMode(snapToElements != 0 ? snapToElements : -1);
   }

   /** Sets the entity types (layers) to snap to. */
   public void setSnapLayers(String[] layers)
   {
      setLayers(layers);
   }

   /**
    * Sets whether points may be placed where nothing is snapped to, as the tool's free (filtering)
    * mode; with no snap point and no layer to snap to every point is free.
    */
   public void setFreePoint(boolean freePoint)
   {
      // Reads the current hit mode and layers, so setSnapToElements and setSnapLayers must run
      // first. For example, with hit mode -1 and null layers, filtering is on even when freePoint
      // is false.
      setFiltering(freePoint || ( ( getHitMode() == -1 ) && ( getLayers() == null ) ));
   }

   /** Sets whether whole geometries are picked instead of points. */
   public void setGeometryMeasure(boolean geometryMeasure)
   {
      setGeometryMode(geometryMeasure);
   }

   /** Sets the geometry types (Pan2DGeometry type bits) that can be picked. */
   public void setDimensionSettings(int dimensionSettings)
   {
      setSnapFilter(dimensionSettings);
   }

   /** Drops the measurement in progress. */
   public void reset()
   {
      // Clears points, anchors, highlights and snap state, and erases the preview.
      onTipReset();
   }

   @Override
   protected String formatCoord(double coord)
   {
      // Coordinate text is formatted by the dialog, so this needs the view from setView.
      return this.getView().formatDouble(coord);
   }

   /**
    * Returns new point objects, so that later edits or a reset of polygon do not change the list
    * already handed to the view.
    */
   protected Vector copyPoints()
   {
      PAN_CtlPolygon polygon = this.polygon;
      Vector items = new Vector();
      for ( int i = 0; i < polygon.npoints; i++ )
      {
         PAN_CtlPoint pt = polygon.points[i];
         PAN_CtlPoint cp = new PAN_CtlPoint(pt);
         items.addElement( cp );
      }
      return items;
   }

   /**
    * Same checks and effects as insertPoint. The snap helpers use it for the two axis vectors of
    * an arc.
    */
   protected boolean addPoint( PAN_CtlPoint point, int pointId, int pointFlag )
   {
      return insertPoint( point, pointId, pointFlag );
   }
   /**
    * Returns false, after a warning and with no change, when the point is rejected. Otherwise it
    * appends the point to the polygon and the parallel vectors, redraws the preview and marks the
    * measurement as started. Geometry mode skips every rejection check, which lets picked
    * geometries repeat points.
    */
   protected boolean insertPoint( PAN_CtlPoint point, int pointId, int pointFlag )
   {
      PAN_CtlPoint clientPoint = new PAN_CtlPoint(point);

      // First, disallow duplicate points
      if ( !isGeometryMode() )
      {
         if ( isPathMode() || isLineMode() )      // Allow for duplicates in path sequences
         {
            int index = polygon.npoints;
            // Line mode rejects only a point equal to the one just added, while path mode accepts
            // any repeat.
            if ( isLineMode() && ( index > 0 ) )
            {
               PAN_CtlPoint prevPoint = polygon.points[index-1];
               if ( prevPoint.equals(clientPoint) )
               {
                  getView().showWarning("DIFFERENT_POINT");
                  return false;
               }
            }
         }
         else
         {
            // Simple checking:
            for ( int i = 0; i < polygon.npoints; i++ )
            {
               // In the other modes a point may not equal any earlier point of the measurement.
               PAN_CtlPoint p = polygon.points[i];
               if ( p.equals(clientPoint) )
               {
                  getView().showWarning("DIFFERENT_POINT");
                  return false;
               }
            }
         }

         // In AREA mode, reject a third point lying on the same horizontal or vertical
         // line as the first two points.
         if ( isAreaMode() )
         {
            // Only the third point is checked, against the first two.
            if ( polygon.npoints == 2 )
            {
               PAN_CtlPoint p1 = polygon.points[0];
               PAN_CtlPoint p2 = polygon.points[1];
               double yDist = Math.abs(p1.y - p2.y);
               double yDist2 = Math.abs(p1.y - clientPoint.y);
               double xDist = Math.abs(p1.x - p2.x);
               double xDist2 = Math.abs(p1.x - clientPoint.x);
               double tolerance = 1e-09;
               // Example: with (0,0) and (5,0) already placed, (9,0) is rejected because both y
               // differences are below 1e-9. (9,2) passes, since the x test also needs p1 and p2
               // to share an x.
               if ( ( ( yDist < tolerance ) && ( yDist2 < tolerance ) ) ||
                  ( ( xDist < tolerance ) && ( xDist2 < tolerance ) ) )
               {
                  getView().showWarning("DIFFERENT_POINT");
                  return false;
               }
            }
         }
      }
      // XOR erase of the preview for the old point count. It must happen before addPoint, or the
      // old lines would stay on screen.
      if ( !isCurveMode() )
         drawPreview(); //erase last point

      polygon.addPoint( clientPoint );
      // Snap clicks pass id 1 and free clicks pass id 0.
      pointIds.addElement( new Integer( pointId ) );
      pointFlags.addElement( new Integer( pointFlag ) );
      // The caller's point, not the copy, is highlighted.
      if ( pointFlag == VERTEX_KIND )
         getHighlighter().highlightPoint( point );          //temporary point highlighting

      if ( !isCurveMode() )
         drawPreview(); //draw new line

      // Paths and lines report every new point to the view at once, without waiting for finish.
      if ( !isGeometryMode() && ( isPathMode() || isLineMode() ) )
      {
         getView().setGeometry( getGeometry() );
         Vector points = copyPoints();
         getView().setSelectedItems( points, false );
      }

      // Any accepted point, including one from a geometry, marks a measurement as in progress.
      atStart = false;

      return true;
   }

   @Override
   public void mousePressed(MouseEvent evt)
   {
   }

   @Override
   public void mouseReleased(MouseEvent evt)
   {
      if ( evt.isConsumed() )   // Already handled elsewhere
         return;

      // Cleared on every release, so a flag from an earlier right click cannot carry over.
      rightClickPending = false;
      if ( Util.isRightButtonPressed(evt) )
      {
         // In path mode, not a true right-click until we have two points.
         if ( !atStart && isPathMode() && ( polygon.npoints >= 2 ) )
         {
            // A right click in path mode with at least two points is claimed only when it can add
            // a point, that is, in free mode or over a snap point. mouseClicked then ends the path
            // with it.
            if ( isFiltering() || ( getSnapPoint() != null ) )
            {
               // Consume the event and let mouseClicked handle it.
               rightClickPending = true;
               evt.consume();
            }
         }
      }
   }

   @Override
   public void mouseDragged(MouseEvent evt)
   {
   }

   @Override
   public void mouseMoved(MouseEvent evt)
   {
      if ( evt.isConsumed() )  // Event was already handled
         return;

      // While a measurement is in progress, the cursor's world location goes to the onPointAdded
      // hook before the superclass handles the move.
      if ( !atStart )
      {
         Point clientLoc = toClientPoint(evt);
         PAN_CtlPoint worldLoc = clientToWorldPoint(clientLoc);
         onPointAdded( worldLoc );
      }

      super.mouseMoved(evt);
   }
   /**
    * Hook for subclasses, called on each mouse move while a measurement is in progress. It does
    * nothing here.
    */
   protected void onPointAdded( PAN_CtlPoint pt )
   {
   }

   @Override
   public void mouseClicked(MouseEvent evt)
   {
      // A consumed click is skipped unless mouseReleased consumed it itself for a pending right
      // click.
      if ( evt.isConsumed() && !rightClickPending )   // Event was already handled
         return;

      rightClickPending = false;

      Point clientPoint = toClientPoint(evt);
      PAN_CtlPoint worldPoint = clientToWorldPoint(clientPoint);
      PAN_CtlPoint snapPoint = getSnapPoint();

      // When snapping is required, the click is first matched against snappable entities.
      if ( !isFiltering() )
      {
         Pan2DHitInfo hit = findSnapHit( clientPoint );
         if ( hit != null )
         {
            worldPoint = hit.getHitPoint();
            // A snap hit at the click is the snap point, also when the lookup after the last move
            // has not run yet, so the inserted vertex lies exactly on the hit geometry.
            snapPoint = worldPoint;
         }

         // isFreeformAllowed returns false in this class, so this branch runs only where a
         // subclass overrides it. A right click there resets, and a left click inserts the snap
         // point or the free point, then returns.
         if ( isFreeformAllowed() && !isLineMode() && ( !isPathMode() || isGeometryMode() ) )
         {
            if ( Util.isRightButtonPressed(evt) )
            {
               onTipReset();
            }
            else if ( snapPoint != null )
            {
               insertPoint(snapPoint, 1, VERTEX_KIND);
               evt.consume();
            }
            else if ( !isIdleMode() || ( polygon.npoints == 2 ) )
            {
               // Free points are inserted with id 0, and snapped points above with id 1.
               insertPoint(clientToWorldPoint(clientPoint), 0, VERTEX_KIND);
               evt.consume();
            }
            return;
         }

         // Without filtering, a click that hits nothing adds no point.
         if ( hit == null )
            return;

         if ( isGeometryMode() )
         {
            // Geometry picking uses the raw click location rather than the hit point, because the
            // snap helpers compare it against line segments.
            worldPoint = clientToWorldPoint(clientPoint);
            snapToGeometry(hit, worldPoint);
            evt.consume();
            return;
         }
      }
      // A right click or a double click ends the measurement.
      if ( Util.isRightButtonPressed(evt) || ( evt.getClickCount() == 2 ) )
      {
         // Outside line mode and plain path mode, a right click discards the measurement instead
         // of finishing it.
         if ( Util.isRightButtonPressed(evt) && !isLineMode() && ( !isPathMode() || isGeometryMode() ) )
         {
            onTipReset();
         }
         else if ( !atStart )
         {
            // The click point is added as the last point, and then the count decides between
            // finishing and discarding.
            setGeometry((Pan2DGeometry)null);
            if ( snapPoint != null )
            {
               insertPoint(snapPoint, 1, VERTEX_KIND);
               evt.consume();
            }
            else if ( isFiltering() )
            {
               insertPoint(worldPoint, 0, VERTEX_KIND);
               evt.consume();
            }
            // Fewer than 2 points always resets, and path mode also resets at exactly 2 points.
            // For example, 2 points in angle mode finish, while 2 points in a path reset.
            if ( ( polygon.npoints < 3 ) && ( ( polygon.npoints < 2 ) || isPathMode() ) )
            {
               onTipReset();
            }
            else
            {
               finish();
            }
         }
      }
      else
      {
         setGeometry((Pan2DGeometry)null);
         // The first click of a new measurement clears the finished one, so its preview is erased
         // before the new point is drawn.
         if ( atStart )
         {
            onTipReset();
         }
         if ( snapPoint != null )
         {
            insertPoint(snapPoint, 1, VERTEX_KIND);
            evt.consume();
         }
         else if ( isFiltering() )
         {
            insertPoint(worldPoint, 0, VERTEX_KIND);
            evt.consume();
         }
         // Automatic finish: idle mode ends at 2 points, and area or poly mode ends at 3 points
         // unless geometries are being picked. Curve mode never finishes here.
         if ( !isCurveMode() )
         {
            if ( ( polygon.npoints == 2 ) && isIdleMode() )
               finish();
            else if ( ( polygon.npoints == 3 ) && !isGeometryMode() && ( isAreaMode() || isPolyMode() ) )
               finish();
         }
      }
   }

   @Override
   public void mouseEntered(MouseEvent evt)
   {
   }

   @Override
   public void mouseExited(MouseEvent evt)
   {
   }

   public void keyTyped(KeyEvent evt)
   {
   }

   public void keyPressed(KeyEvent evt)
   {
   }

   public void keyReleased(KeyEvent evt)
   {
   }

   /**
    * Ends the measurement and sends the geometry and a copy of the points to the view. The tool
    * keeps its points, so the finished shape stays visible until onTipReset.
    */
   protected void finish()
   {
      // The XOR erase must run while atStart is still false, because it has to repeat the
      // in-progress drawing exactly, including the dashed closing line.
      drawPreview(); //erase last line
      atStart = true;

      drawPreview(); //see no line
      getView().setGeometry( getGeometry() );
      getView().setItems( copyPoints() );
   }

   /**
    * Builds a client-coordinate polygon from new point objects, leaving the world coordinates in
    * the given polygon unchanged.
    */
   private PAN_CtlPolygon toClientPolygon( PAN_CtlPolygon p )
   {
      PAN_CtlPoint[] points = new PAN_CtlPoint[p.npoints];
      for ( int i = 0; i < points.length; i++ )
      {
         points[i] = new PAN_CtlPoint(p.points[i]);
         getBean().worldToClient(points[i]);
      }
      return new PAN_CtlPolygon(points, points.length);
   }
         
   /**
    * Draws straight onto the client area's Graphics, outside a paint cycle. The wrapper is
    * disposed in finally, even when drawing throws.
    */
   private void drawPreview()
   {
      Graphics g = getBean().getClientArea().getGraphics();
      CGraphics2D g2 = Graphics2DFactory.createGraphics2D(g);
      try
      {
         drawPreview(g2);
      }
      finally
      {
         g2.dispose();
      }
   }
   /**
    * The shape drawn depends on mode and point count: a circle through 3 area points, an ellipse
    * arc from 6 area points, a closed arc for a picked arc in path mode, a corner fillet for 3
    * poly points, an open or closed path, or a plain polyline. With fewer than 2 points, only a
    * picked path geometry is drawn.
    */
   private void drawPreview(CGraphics2D g)
   {
      if ( polygon.npoints > 1 )
      {
         g.setBackground(getBean().getBackground());
         g.setStroke(solidStroke);
         g.setXORMode();
         g.setColor(getMeasureColor());
         PAN_CtlPolygon poly = new PAN_CtlPolygon(polygon);

         // In geometry area mode, a count other than 6 draws nothing.
         if ( isAreaMode() )
         {
            if ( !isGeometryMode() && ( poly.npoints == 3 ) )
               drawCircleThrough(g, poly.points);
            else if ( isAreaMode() && ( poly.npoints == 6 ) )
               drawArc(g, poly.points);
            else if ( isGeometryMode() )
            {
               return;
            }
         }
         else if ( isGeometryMode() && isPathMode() && ( getGeometry() != null ) && ( getGeometry().getGeometryType() == 4 ) )
         {
            // Geometry type 4 is the arc type in snapToGeometry. Its six control points come from
            // snapToArc.
            drawClosedArc(g, poly.points);
         }
         else if ( isPolyMode() && ( poly.npoints == 3 ) )
         {
            // The three points are the two line ends around the corner vertex from snapToLine, or
            // a three-point polyline.
            drawTriangleArc(g, toClientPolygon(poly).points);
         }
         else if ( isPathMode() && ( poly.npoints > 2 ) )
         {
            // A finished path is drawn closed, with the first point appended unless the path
            // already ends there.
            if ( atStart )
            {
               // The closing point is appended to the copy, not to polygon.
               if ( !poly.points[0].equals(poly.points[poly.npoints-1]) )
                  poly.addPoint(poly.points[0]);
               g.draw(toClientPolygon(poly));
            }
            else
            {
               // Draw preview line
               g.draw(toClientPolygon(poly));

               // Draw line back to start
               PAN_CtlPoint startPt = poly.points[0];
               // Both ends are converted to client coordinates just before drawing, because
               // drawLine takes client points.
               PAN_CtlPoint endPt = poly.points[poly.npoints-1];
               getBean().worldToClient(startPt);
               getBean().worldToClient(endPt);
               g.setStroke(dashedStroke);
               g.drawLine(startPt, endPt);
            }
         }
         else
         {
            g.draw(toClientPolygon(poly));
         }
      }
      else if ( isGeometryMode() && isPathMode() && ( getGeometry() != null ) && ( getGeometry().getGeometryType() == 128 ) )
      {
         // With at most one point, only a picked closed path in path mode is drawn, as set by
         // snapToPath.
         g.setBackground(getBean().getBackground());
         g.setStroke(solidStroke);
         g.setXORMode();
         g.setColor(getMeasureColor());

         drawPathShape(g);
      }
   }
   
   /**
    * Rebuilds the picked path in client coordinates and strokes it. It does nothing when no
    * geometry is set.
    */
   void drawPathShape( CGraphics2D g2 )
   {
      // Draw the snapped path geometry
      Pan2DPath plineShape = (Pan2DPath)getGeometry();
      if ( plineShape == null )
         return;

       // The path's internal shape is assumed to be a CGeneralPath, and the cast fails otherwise.
       CGeneralPath txtShape = (CGeneralPath)plineShape.GetInternalShape();

       // Convert to client coordinates
       CGeneralPath path = Graphics2DFactory.createGeneralPath(txtShape.getWindingRule());

       // Iterate over the segments of the path
       CPathIterator pi = txtShape.getPathIterator(null);
       // Each segment's coordinate pairs are converted one by one through a reused point: one pair
       // for move and line segments, two for quadratic segments and three for cubic segments.
       double[] input = new double[6];
       double[] output = new double[6];
       PAN_CtlPoint pt = new PAN_CtlPoint();
       while ( !pi.isDone() )
       {
          // Segment codes 0 to 4 map to moveTo, lineTo, quadTo, curveTo and closePath in the
          // switch below. Any other code is skipped.
          int segType = pi.currentSegment(input);
          switch ( segType )
          {
          case 0:
          case 1:
             pt.setPoint(input[0], input[1]);
             getBean().worldToClient(pt);
             if ( segType == 0 )
                path.moveTo(pt.x, pt.y);
             else
                path.lineTo(pt.x, pt.y);
             break;

          case 2:
            // The control point and the end point of a quadratic segment, in client coordinates.
            for ( int i = 0; i < 2; i++ )
            {
               pt.setPoint(input[2*i], input[2*i+1]);
               getBean().worldToClient(pt);
               output[2*i] = pt.x;
               output[2*i+1] = pt.y;
            }
            path.quadTo(output[0], output[1], output[2], output[3]);
            break;

          case 3:
            for ( int i = 0; i < 3; i++ )
            {
               pt.setPoint(input[2*i], input[2*i+1]);
               getBean().worldToClient(pt);
               output[2*i] = pt.x;
               output[2*i+1] = pt.y;
            }
            path.curveTo(output[0], output[1], output[2], output[3], output[4], output[5]);
            break;

          case 4:
            path.closePath();
            break;
          }

          pi.next();
       }

       // Draw the path
      g2.draw(path);
   }
   @Override
   public void onViewEvent( VueEvent evt )
   {
      // Only this event id, coming from this tool's own bean, triggers a redraw.
      if ( ( evt.getEvent() == 3011 ) && ( evt.getSource() == getBean() ) )
      {
         // Ensure the preview is drawn over a window's repaint.
         Object parameter = evt.getParameter();
         if ( parameter instanceof java.awt.Graphics )
         {
            CGraphics2D g = Graphics2DFactory.createGraphics2D((java.awt.Graphics)parameter);
            // Highlights are repainted in every mode.
            if ( !isCurveMode() )  // Curve mode draws no preview
               drawPreview(g);
            getHighlighter().paint(g);
         }
      }
   }
   @Override
   public void onTipReset()
   {
      if ( getView() != null )
      {
      }
      // The old preview is erased while the points are still present, because XOR erasing needs
      // the same shape that was drawn.
      getHighlighter().clear();      //null previous highlighted node
      if ( !isCurveMode() )
         drawPreview(); //erase everything
      anchorLine = null;
      anchorPoint = null;
      // Resetting the count empties the polygon, and the parallel vectors are cleared to match.
      polygon.npoints = 0;
      pointIds.removeAllElements();
      pointFlags.removeAllElements();
      clearSnapPoint();
      clearSnapGeometry();
      setGeometry((Pan2DGeometry)null);
      atStart = true;
   }

   @Override
   public void detachListeners()
   {
      if ( getView() != null )
      {
      }
      // The measurement is cleared before the superclass detaches the tool's listeners.
      onTipReset();
      super.detachListeners();
   }

   public void setCurveMode( boolean flag )
   {
      curveMode = flag;
   }
   protected boolean isCurveMode()
   {
      return curveMode;
   }

   private void drawArc(CGraphics2D g, PAN_CtlPoint points[])
   {
      drawArcSegment(g, points, false);
   }
   private void drawClosedArc(CGraphics2D g, PAN_CtlPoint points[])
   {
      drawArcSegment(g, points, true);
   }
   /**
    * Expects exactly six points: start, middle, end and center in world coordinates, then the
    * major and minor axis vectors, the order produced by snapToArc. Any other count draws nothing.
    */
   private void drawArcSegment(CGraphics2D g, PAN_CtlPoint points[], boolean closeIt)
   {
      if ( points.length != 6 )
         return;

      PAN_CtlPoint start = points[0];
      PAN_CtlPoint middle = points[1];
      PAN_CtlPoint end = points[2];
      PAN_CtlPoint center = points[3];
      PAN_CtlPoint majorAxis = points[4];
      PAN_CtlPoint minorAxis = points[5];

      double startAngle = 0.;
      double extent = 2 * Math.PI;

      // Use normalized vectors for simplicity in computing angle
      PAN_CtlPoint majorDir = new PAN_CtlPoint(majorAxis).normalize();
      // Start and end become unit directions from the center, measured against the unit major
      // axis.
      PAN_CtlPoint s = new PAN_CtlPoint(start).offset(center).normalize();
      PAN_CtlPoint e = new PAN_CtlPoint(end).offset(center).normalize();
      // angleBetween gives an angle up to π, so a point on the negative minor side is mapped to 2π
      // minus that angle. This gives a value in [0, 2π).
      startAngle = GeometryMath.angleBetween(s, majorDir);
      if ( s.dot(minorAxis) < 0 )
         startAngle = 2 * Math.PI - startAngle;
      extent = GeometryMath.angleBetween(e, majorDir);
      if ( e.dot(minorAxis) < 0 )
         extent = 2 * Math.PI - extent;
      // When the end angle equals the start angle, such as a full circle whose start and end
      // coincide, 2π is added so that the tessellation covers a whole turn.
      if ( Math.abs(extent - startAngle) < 1.E-12 )
         extent += 2 * Math.PI;

      Vector vecPts = new Vector();
      // The arc is tessellated in world coordinates, and each point is converted afterwards.
      Enumeration pathPoints = GeometryMath.tessellateEllipse(center, majorAxis, minorAxis, startAngle, extent, ARC_STEP_ANGLE);
      while ( pathPoints.hasMoreElements() )
      {
         PAN_CtlPoint p = new PAN_CtlPoint((PAN_CtlPoint)pathPoints.nextElement());
         getBean().worldToClient(p);
         vecPts.addElement(p);
      }

      // Draw the segments
      getBean().worldToClient(start);
      // start, end and center are converted in place for the radius and chord lines.
      getBean().worldToClient(end);
      getBean().worldToClient(center);
      // A start and end less than 0.001 client units apart are drawn as a full circle with a
      // single radius line.
      boolean isCircle = start.distanceFrom(end) < 1.E-3;
      // A closed arc in path mode gets a chord. An open area arc gets the two radii from the
      // center, which outline a sector.
      if ( closeIt && !isCircle )
      {
         g.drawLine(start, end);
      }
      else if ( isCircle )
      {
         // Specialized for full arc rendering
         g.drawLine(center, (PAN_CtlPoint)vecPts.firstElement());
      }
      else
      {
         g.drawLine(center, start);
         g.drawLine(center, end);
      }

      // Draw the points on the arc
      drawPoints(g, vecPts.elements());
   }
   /**
    * Draws the arc from the first point through the second to the third, with radius lines to its
    * ends. It returns when the array does not hold exactly 3 points or when any two points are
    * equal.
    */
   private void drawCircleThrough(CGraphics2D g, PAN_CtlPoint points[])
   {
      if ( ( points.length != 3 ) || points[0].equals(points[2]) || points[1].equals(points[2]) || points[1].equals(points[0]) )
         return;

      for ( int i = 0; i < points.length; i++ )
         getBean().worldToClient(points[i]);

      PAN_CtlPoint start = new PAN_CtlPoint(points[0]);
      PAN_CtlPoint end = new PAN_CtlPoint(points[2]);

      PAN_CtlPoint loc = new PAN_CtlPoint( 0, 0 );
      // All three points are already in client coordinates here, so the center and the drawing are
      // in client coordinates.
      PAN_CtlPoint center = GeometryMath.circleCenter( points, loc );

      // When no center is found, the measurement is discarded.
      if ( center == null )
      {
         polygon.npoints = 0;
         onTipReset();
         return;
      }

      // First, draw the center lines
      g.drawLine(center, start);
      g.drawLine(center, end);

      // Make the points relative to the center
      for ( int i = 0; i < 3; i++ )
         points[i].offset(center);

      // Then, compute major/minor axis for local approximation
      double lng = points[0].norm();
      // From here on, points[0] is the radius vector from the center to the start, and points[1]
      // and points[2] are taken relative to the start.
      points[1].offset(points[0]);
      points[2].offset(points[0]);
      // The minor axis is perpendicular to the major axis, with the same length
      PAN_CtlPoint major = new PAN_CtlPoint(points[0]);
      // The cross product of the two chords gives the plane normal. Crossing it with the start
      // radius gives a vector perpendicular to the radius, on the side the arc turns toward, and
      // scaling it by lng gives a circle.
      PAN_CtlPoint minor = points[1].cross(points[2]).cross(points[0]).normalize().scale(lng);

      // Make the first and last points relative to the center as well...
      start.offset(center);
      end.offset(center);

      // ...And compute the angular extent of the arc
      double startAngle = 0.;
      double extent = 2 * Math.PI;
      // Cosine of the angle from start to end. It is clamped to [-1, 1] so that rounding cannot
      // make acos return NaN. Example: on a radius-1 circle with start (1,0) and end (0,1), dot is
      // 0 and the extent is π/2.
      double dot = end.dot(major) / lng / lng;
      if ( dot < -1 )
         dot = -1;
      else if ( dot > 1 )
         dot = 1;
      startAngle = 0.;
      extent = Math.acos(dot);

      // An end on the negative minor side lies beyond half a turn. In the example above, that
      // would give an extent of 3π/2.
      if ( end.dot(minor) < 0 )
         extent = 2 * Math.PI - extent;

      // Then compute the enumeration of points and render them
      Enumeration pathPoints = GeometryMath.tessellateEllipse(center, major, minor, startAngle, extent, ARC_STEP_ANGLE);
      drawPoints( g, pathPoints );
   }
   /**
    * Expects three client-coordinate points with the corner at points[1]. It draws the two sides
    * and a fillet arc centred on the corner, spanning the angle computed by CornerFillet.
    */
   private void drawTriangleArc(CGraphics2D g, PAN_CtlPoint[] points)
   {
      // First draw the two triangle sides
      g.drawLine(points[0], points[1]);
      g.drawLine(points[1], points[2]);
      // The fillet's axis vectors and angle come from CornerFillet, and are tessellated around the
      // corner point.
      CornerFillet corner = new CornerFillet(new PAN_CtlPoint[]{points[0], points[1], points[2]});

      // Compute enumeration of renderable points
      Enumeration e = GeometryMath.tessellateEllipse(points[1], corner.getFirstOffset(), corner.getSecondOffset(), 0.0, corner.getAngle(), ARC_STEP_ANGLE);
      drawPoints( g, e );
   }
   /**
    * Joins the enumerated points in order into one polygon and draws it. A null enumeration draws
    * nothing.
    */
   protected void drawPoints( CGraphics2D g, Enumeration e )
   {
      if ( e == null )
         return;

      PAN_CtlPolygon poly = new PAN_CtlPolygon();
      while ( e.hasMoreElements() )
         poly.addPoint( (PAN_CtlPoint)e.nextElement() );

      g.draw(poly);
   }

   /**
    * Reached only from mouseClicked in geometry mode. Geometry types outside the switch are
    * ignored.
    */
   private void snapToGeometry( Pan2DHitInfo hit, PAN_CtlPoint screenPt )
   {
      Pan2DGeometry geometry = hit.getGeometry();
      if ( geometry != null )
      {
         Messages.debugMsg( "Snap to Geometry: " + geometry + " " + geometry.getGeometryType() );
         // Type 2 is handled as a line, 4 as an arc, 8 and 32 as polylines, and 128 as a path,
         // matching the casts below.
         switch ( geometry.getGeometryType() )
         {
         case 2:
            snapToLine((Pan2DLine)geometry, screenPt);
            break;

         case 4:
            snapToArc((Pan2DArc)geometry, screenPt);
            break;

         case 8:
         case 32:
            snapToPoly((Pan2DPoly)geometry, screenPt);
            break;
            
         case 128:
            snapToPath((Pan2DPath)geometry, screenPt);
            break;
         }
      }
   }

   /**
    * Accepts only closed paths in path mode. Any other path sets a null geometry and sends it with
    * an empty point list to the view.
    */
   private void snapToPath( Pan2DPath geometry, PAN_CtlPoint screenPt )
   {
      onTipReset();
      Pan2DGeometry snapped = null;

      // When the path is not used, snapped stays null.
      if ( isPathMode() )
      {
         // To support a path curve, we only store closed paths
         CGeneralPath gp = (CGeneralPath)geometry.GetInternalShape();
         if ( gp.isClosed() )
         {
            snapped = geometry;
            if ( isCurveMode() )
            {
               // Curve mode replaces the path with a flattened closed polyline that keeps the
               // path's layer and thickness. Its vertices become control points.
               Pan2DPoly triangle = convertToPoly(gp);
               triangle.setLayerIndex(geometry.getLayerIndex());
               triangle.setThickness(geometry.getThickness());
               snapped = triangle;
               for ( int i = 0; i < triangle.npoints; i++ )
                  insertPoint(triangle.points[i], CONTROL_KIND, CONTROL_KIND);
            }
         }
      }

      // Must be set before drawPreview, which draws the path shape only when it is the current
      // geometry.
      setGeometry(snapped);
      // Curve mode finishes only when flattening produced points. Otherwise the path itself goes
      // to the view with no points.
      if ( isPathMode() && isCurveMode() )
      {
         if ( polygon.npoints > 0 )
            finish();
      }
      else
      {
         drawPreview();
         getView().setGeometry( snapped );
         getView().setItems( copyPoints() );
      }
   }

   /**
    * A closed polyline in path mode becomes a finished path. A two-point open polyline in poly
    * mode is handled as a line, and a three-point polyline in poly mode as a corner. Any other
    * polyline is ignored.
    */
   private void snapToPoly( Pan2DPoly geometry, PAN_CtlPoint screenPt )
   {
      // The vertices are inserted as highlighted vertices with id 1.
      if ( isPathMode() && geometry.isClosed() )
      {
         onTipReset();
         setGeometry((Pan2DGeometry)geometry);
         for ( int i = 0; i < geometry.npoints; i++ )
            insertPoint(geometry.points[i], CONTROL_KIND, VERTEX_KIND);
         finish();
      }
      else if ( isPolyMode() && ( geometry.npoints == 2 ) && !geometry.isClosed() )
      {
         // Convert the two points to a line for snapping purposes
         PAN_CtlPoint point1 = geometry.points[0];
         PAN_CtlPoint point2 = geometry.points[1];
         // The line is built from the first point and the second point taken relative to it.
         PAN_CtlPoint offset2 = new PAN_CtlPoint(point2).offset(point1);
         Pan2DLine line = new Pan2DLine( point1, offset2, (byte)0 );
         snapToLine( line, screenPt );
      }
      else if ( isPolyMode() && ( geometry.npoints == 3 ) )
      {
         // In curve mode, the corner is sent to the view without finishing.
         onTipReset();
         setGeometry((Pan2DGeometry)geometry);
         for ( int i = 0; i < geometry.npoints; i++ )
            insertPoint(geometry.points[i], CONTROL_KIND, VERTEX_KIND);
         if ( isCurveMode() )
            getView().setItems( copyPoints() );
         else
            finish();
      }
   }

   /**
    * Works only in poly mode and needs two clicks. The first click stores the anchor line. The
    * second click inserts the corner between the anchor line and a different line: near end of the
    * anchor, intersection, near end of the second line.
    */
   private void snapToLine( Pan2DLine geometry, PAN_CtlPoint screenPt )
   {
      if ( !isPolyMode() )
         return;

      // The first pick clears any earlier measurement and highlights the line, plus its end points
      // in curve mode.
      if ( anchorLine == null )
      {
         onTipReset();
         anchorLine = geometry;
         anchorPoint = screenPt;
         setGeometry((Pan2DGeometry)geometry);
         getHighlighter().highlightGeometry(geometry);
         if ( isCurveMode() )
         {
            getHighlighter().highlightPoint(geometry.getStartPoint());
            getHighlighter().highlightPoint(geometry.getEndPoint());
         }
      }
      else
      {
         if ( anchorLine.equals(geometry) )   // Only makes sense to snap between two different lines
            return;

         // Compute the intersection of the two lines, then insert the nearer end of each
         // line around it as control points.
         double dUpperCoeff = ( anchorLine.getEndPoint().y - anchorLine.getStartPoint().y ) * (anchorLine.getStartPoint().x - geometry.getStartPoint().x) - 
                              ( anchorLine.getEndPoint().x - anchorLine.getStartPoint().x ) * (anchorLine.getStartPoint().y - geometry.getStartPoint().y);
         // dLowerCoeff is the cross product of the two line directions, and
         // dUpperCoeff/dLowerCoeff is the parameter along the second line. Example: anchor
         // (0,0)-(2,0) and second (1,-1)-(1,1) give -2/-4 = 0.5, so the intersection is (1,0).
         double dLowerCoeff = ( anchorLine.getEndPoint().y - anchorLine.getStartPoint().y ) * ( geometry.getEndPoint().x - geometry.getStartPoint().x ) -
                              ( anchorLine.getEndPoint().x - anchorLine.getStartPoint().x ) * ( geometry.getEndPoint().y - geometry.getStartPoint().y );
         // A near-zero cross product means the lines are parallel and have no single corner.
         if ( Math.abs( dLowerCoeff ) < 1.0E-12 )
         {
            getView().showWarning( "PARALLEL_LINES" );
            return;
         }

         PAN_CtlPoint intersect = new PAN_CtlPoint( 0., 0.);
         // The intersection is taken on the infinite lines, so it may lie outside both segments.
         intersect.x = geometry.getStartPoint().x +
            (geometry.getEndPoint().x - geometry.getStartPoint().x)*dUpperCoeff/dLowerCoeff;
         intersect.y = geometry.getStartPoint().y +
            (geometry.getEndPoint().y - geometry.getStartPoint().y)*dUpperCoeff/dLowerCoeff;

         // The anchor end kept is the one whose segment to the intersection lies nearer the first
         // click. The other line's end is chosen the same way from the second click.
         PAN_Line la = new PAN_Line(anchorLine.getStartPoint(), intersect);
         double firstAnchor = la.ptSegDistSq(anchorPoint);
         la.setLine(anchorLine.getEndPoint(), intersect);
         if ( firstAnchor < la.ptSegDistSq(anchorPoint) )
            insertPoint(anchorLine.getStartPoint(), CONTROL_KIND, CONTROL_KIND);
         else
            insertPoint(anchorLine.getEndPoint(), CONTROL_KIND, CONTROL_KIND);
         // The intersection is inserted between the two ends, so it is always the middle point
         // that drawTriangleArc uses as the corner.
         insertPoint(intersect, CONTROL_KIND, VERTEX_KIND);
         PAN_Line lb = new PAN_Line(geometry.getStartPoint(), intersect);
         double firstSnap = lb.ptSegDistSq(screenPt);
         lb.setLine(geometry.getEndPoint(), intersect);
         if ( firstSnap < lb.ptSegDistSq(screenPt) )
            insertPoint(geometry.getStartPoint(), CONTROL_KIND, CONTROL_KIND);
         else
            insertPoint(geometry.getEndPoint(), CONTROL_KIND, CONTROL_KIND);

         // Reset the anchor and finish
         anchorLine = null;
         // Clearing the anchor lets the next pick start a new corner.
         anchorPoint = null;
         if ( isCurveMode() )
            getView().setItems( copyPoints() );
         else
            finish();
      }
   }

   /**
    * Subclasses return true to enable the freeform click branch in mouseClicked.
    */
   protected boolean isFreeformAllowed()
   {
      return false;
   }

   /**
    * In area and path modes, stores six points in the order drawArcSegment expects: start, middle
    * and end of the arc, center, major axis vector and minor axis vector. Other modes only reset
    * the tool.
    */
   private void snapToArc( Pan2DArc geometry, PAN_CtlPoint screenPt )
   {
      onTipReset();
      if ( isAreaMode() || isPathMode() )
      {
         setGeometry((Pan2DGeometry)geometry);
         PAN_CtlPoint center = geometry.getCenter();
         // A null start point is handled as a full circle.
         if ( geometry.getStartPoint() == null )
         {
            // A full circle: start and end at the same point
            double r = geometry.getRadius();
            // For a full circle, the first and last points are both the rightmost point, and the
            // middle one is the leftmost. Geometry mode skips the duplicate checks, so the
            // repeated point is accepted.
            insertPoint(new PAN_CtlPoint( center.x + r, center.y ), CONTROL_KIND, CONTROL_KIND);
            insertPoint(new PAN_CtlPoint( center.x - r, center.y ), CONTROL_KIND, CONTROL_KIND);
            insertPoint(new PAN_CtlPoint( center.x + r, center.y ), CONTROL_KIND, CONTROL_KIND);
         }
         else
         {
            insertPoint(geometry.getStartPoint(), CONTROL_KIND, CONTROL_KIND);
            insertPoint(GeometryMath.arcMidPoint( geometry, new PAN_CtlPoint(), null ), CONTROL_KIND, CONTROL_KIND);
            insertPoint(geometry.getEndPoint(), CONTROL_KIND, CONTROL_KIND);
         }
         // The center is inserted as the fourth point.
         insertPoint(center, CONTROL_KIND, CONTROL_KIND);
         PAN_CtlPoint major = new PAN_CtlPoint(geometry.getMajorAxis());
         major.scale(geometry.getRadius());
         PAN_CtlPoint minor = new PAN_CtlPoint(geometry.getMinorAxis());
         minor.scale(geometry.getRadius() * geometry.getRatio());
         // The axis vectors are stored as points, scaled to the radius and to the radius times the
         // ratio.
         addPoint(major, CONTROL_KIND, CONTROL_KIND);
         addPoint(minor, CONTROL_KIND, CONTROL_KIND);

         // Outside curve mode the arc finishes at once. In curve mode, only the view is updated.
         if ( !isCurveMode() )
            finish();
         else
         {
            getView().setGeometry( getGeometry() );
            getView().setItems( copyPoints() );
         }
      }
   }

   /**
    * Flattens the path into a closed polyline by keeping the end point of each move and line
    * segment.
    */
   private Pan2DPoly convertToPoly(CGeneralPath gp)
   {
      // Flatten the path into a closed polygon.
      Pan2DPoly geometry = new Pan2DPoly();
      geometry.setClosed(true);

      // The flattening tolerance is 0.1% of the bounds' width plus height, or 1.0 without bounds.
      // Example: 200 by 100 bounds give 0.3.
      PAN_Rectangle bounds = gp.getBounds();
      double flatness = 1.0;
      if ( bounds != null )
         flatness = (bounds.getWidth() + bounds.getHeight()) * 0.001;

      CPathIterator pi = gp.getPathIterator(null, flatness);
      double[] input = new double[6];
      while ( ( pi != null ) && !pi.isDone() )
      {
         int segType = pi.currentSegment(input);
         // Curves come back already flattened to line segments, and close segments add no point
         // because the polyline is marked closed.
         switch ( segType )
         {
         case 0:
         case 1:
            geometry.addPoint(input[0], input[1]);
            break;
         }
         pi.next();
      }
      return geometry;
   }
}
