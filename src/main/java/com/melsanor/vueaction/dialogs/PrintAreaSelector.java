package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Rubber-band area picker. Constructing it enters selection mode at once on the frame's glass
 * pane. Selection mode ends only through endSelection, which the mouse handlers call when the user
 * cancels or releases.
 */
public class PrintAreaSelector implements MouseListener, MouseMotionListener
{
   private static final int MIN_SELECTION_SIZE = 10;
   private static final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
   private static final Cursor CROSSHAIR_CURSOR = new Cursor(Cursor.CROSSHAIR_CURSOR);
   private VueFrame frame = null;
   private Point startPoint = new Point();
   private Point endPoint = new Point();
   private boolean dragging = false;
   private AreaListener listener = null;

   /** A dialog that takes the picked area, or null when the user cancelled. */
   public interface AreaListener
   {
      void applyRange(PAN_CtlRange range);
   }

   /**
    * Constructor
    */
   public PrintAreaSelector(VueFrame frame, AreaListener listener)
   {
      this.frame = frame;
      this.listener = listener;
      // Selection starts here, so the dialog gets applyRange once per cancelling press or
      // completed drag.
      this.beginSelection();
   }

   //Activate selection mode
   private void beginSelection() 
   {
      // The visible glass pane takes the mouse events over the whole frame, so clicks outside the
      // client area also reach mousePressed and can cancel.
      this.getFrame().getGlassPane().setVisible(true);
      this.getFrame().getGlassPane().addMouseListener(this);
      this.getFrame().getGlassPane().addMouseMotionListener(this);
      this.getActiveBean().setClientCursor(CROSSHAIR_CURSOR);
      // The arguments are the new state, then the old one. endSelection passes them in reverse
      // order to restore the previous state.
      this.getActiveBean().setState("STATE_PRINT_AREA_SELECTION",
                                    "CLIENT_IDLE");
   }

   //Terminate selection mode
   public void endSelection() 
   {
      // This undoes beginSelection step by step. A listener left attached would keep sending
      // events to this instance after the dialog has been notified.
      this.getFrame().getGlassPane().setVisible(false);
      this.getFrame().getGlassPane().removeMouseListener(this);
      this.getFrame().getGlassPane().removeMouseMotionListener(this);
      this.getActiveBean().setClientCursor(DEFAULT_CURSOR);
      this.getActiveBean().setState("CLIENT_IDLE",
                                    "STATE_PRINT_AREA_SELECTION");
   }

   //Return the frame instance
   private VueFrame getFrame()
   {
      return this.frame;
   }

   //Return the current VueBean instance
   private VueBean getActiveBean()
   {
      return this.frame.getActiveVueBean();
   }

   //Return the dialog listener to notify
   private AreaListener getListener()
   {
      return this.listener;
   }

   /**
    * Invoked when mouse button is pressed
    * 
    * @param e - the corresponding mouse event
    */
   public void mousePressed(MouseEvent e)
   {
      // Events already consumed by another listener are ignored.
      if (e.isConsumed()) return;

      //cancel if not left button or outside viewing area
      if (!(Util.isLeftButtonPressed(e) && this.isInClientArea(e))) {
         this.endSelection();
         this.getListener().applyRange((PAN_CtlRange)null);
      }
      else {
         //user initiated a selection sequence
         this.startPoint.setLocation(this.toClientPoint(e));
         this.endPoint.setLocation(this.toClientPoint(e));
         this.dragging = true;
      }
   }

   /**
    * Invoked when mouse button is dragged
    * 
    * @param e - the corresponding mouse event
    */
   public void mouseDragged(MouseEvent e)
   {
      Point ptNew = null;

      if (e.isConsumed()) return;

      //if not called by left button, return
      if (!Util.isLeftButtonPressed(e))
      {
         // Clearing the flag makes the next release do nothing, and selection mode stays active.
         this.dragging = false;
         return;
      }
         
      ptNew = this.toClientPoint(e);
      
      // In XOR mode, drawing the old rectangle again erases it. The old endPoint must therefore be
      // used before it is replaced.
      this.redrawSelection(this.startPoint, this.endPoint, ptNew);

      //reset the endPoint
      this.endPoint.setLocation(ptNew);
      this.dragging = true;
   }

   /**
    * Invoked when mouse button is released
    * 
    * @param e - the corresponding mouse event
    */
   public void mouseReleased(MouseEvent e)
   {
      if (e.isConsumed()) return;

      //if dragging, complete the selection
      if (this.dragging)
      {
         PAN_CtlRange selection = null;

         //Erase last selection
         this.redrawSelection(this.startPoint, this.endPoint, null);

         //User released mouse: determine selection range
         PAN_CtlPoint p1 = new PAN_CtlPoint(this.startPoint);
         PAN_CtlPoint p2 = new PAN_CtlPoint(this.endPoint);
      
         //Validate selection
         if (Math.abs(p2.x - p1.x) > MIN_SELECTION_SIZE &&
             Math.abs(p2.y - p1.y) > MIN_SELECTION_SIZE )
         {
            // On 3D pages the selection stays null, so the dialog receives null even for a valid
            // drag.
            if (this.getActiveBean().is3dPage())
            {
               //TODO: ? convert the selection rectangle to camera view
               //      then convert back to viewer
               selection = null;
            }
            else
            {
               //Convert selection range to normalized coordinates
               selection = new PAN_CtlRange(p1, p2);
               // A drag may run in any direction, so the corners are sorted before the range is
               // converted.
               selection.sortpoints();
               // The range is converted in place from client pixels.
               this.getActiveBean().computeViewExtents(selection);
            }
         }

         //End selection mode
         this.endSelection();

         //Notify Print dialog listener
         this.getListener().applyRange(selection);
      }
   }

   /**
    * Invoked when the mouse button is moved
    * 
    * @param e - the corresponding mouse event
    */
   public void mouseMoved(MouseEvent e) 
   {
   }

   /**
    * Invoked when mouse button is clicked
    * 
    * @param e - the corresponding mouse event
    */
   public void mouseClicked(MouseEvent e) { }

   /**
    * Invoked when mouse button enters a component
    * 
    * @param e - the corresponding mouse event
    */
   public void mouseEntered(MouseEvent e) { }

   /**
    * Invoked when mouse button exits a component
    * 
    * @param e - the corresponding mouse event
    */
   public void mouseExited(MouseEvent e) { }


   // REDRAW THE CONTROL WITH THE DRAG SELECTION
   private void redrawSelection(Point p1, Point p2, Point p3) 
   {
      //Erase the previous selection by overwriting in XOR mode
      Graphics g = this.getActiveBean().getClientArea().getGraphics();

      // A Graphics object obtained from getGraphics must be disposed. The finally block does this
      // even if painting throws.
      try {
         this.paintSelection(p1, p2, p3, g);
      }
      finally {
         g.dispose();
      }
   }

   //Draw the selection rectangles in XOR mode
   private void paintSelection(Point p1, Point p2, Point p3, Graphics g)
   {
      Dimension size = null;
      Rectangle rect = null;
      Color color = this.getActiveBean().getBackground();

      // Without a graphics context or a background colour, nothing is drawn, because XOR mode
      // needs the background as its alternate colour.
      if (g != null && color != null)
      {
         //Set the appropriate mode and color
         g.setColor(new Color(0,0,255)); //blue
         // XOR against the background means that drawing the same rectangle twice restores the
         // original pixels. This is what makes erasing work.
         g.setXORMode(color);

         if (p1 != null && p2 != null) {
            this.drawRectangle(g, p1, p2);
         }

         if (p1 != null && p3 != null) {
            this.drawRectangle(g, p1, p3);
         }
      } 
   }

   //Draw a rectangle using the defined graphics context
   private final void drawRectangle(Graphics g, Point p1, Point p2) {
      // Using min and abs keeps the width and height non-negative for any drag direction. For
      // example, (50,40) to (20,10) draws x=20, y=10, w=30, h=30.
      g.drawRect(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), 
                 Math.abs(p1.x-p2.x), Math.abs(p1.y-p2.y));
   }

   //Return the screen coordinates as client area coordinates
   private Point toClientPoint(MouseEvent e) 
   {
      Point clientPoint = null;
      Point glassPoint = null;
      Point origin = null;

      //The current glass pane origin on the screen
      origin = e.getComponent().getLocationOnScreen();

      // Event coordinates are relative to the glass pane, so the point goes through screen
      // coordinates. For example, glass pane at (100,100) and event (30,40) give screen (130,140);
      // with the client area at (110,120), the result is (20,20).
      glassPoint = new Point (e.getX(), e.getY());
      //Screen coordinates of glass pane under mouse
      glassPoint.translate(origin.x, origin.y);
      //The client area origin on the screen
      origin = this.getActiveBean().getClientArea().getLocationOnScreen();
      //Convert to client coordinates
      clientPoint = glassPoint;
      clientPoint.translate(-origin.x, -origin.y);

      return clientPoint;
   }

   //Return true only if mouse pointer is in the client area
   private boolean isInClientArea(MouseEvent e) 
   {
      Point glassPoint = null;
      Point origin = e.getComponent().getLocationOnScreen();

      glassPoint = new Point (e.getX(), e.getY());
      //Screen coordinates of glass pane under mouse
      glassPoint.translate(origin.x, origin.y);

      Component scrollPane = this.getActiveBean().getClientArea();
      //The client area origin on the screen
      origin = scrollPane.getLocationOnScreen();
      //The client area size
      Dimension dim = scrollPane.getSize();

      // Rectangle.contains excludes the right and bottom edges, so a press on those edges counts
      // as outside.
      Rectangle clientRect = new Rectangle(origin, dim);

      return clientRect.contains(glassPoint);
   }
}
