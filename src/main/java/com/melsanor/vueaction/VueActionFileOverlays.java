/*
 * Manages the overlays shown in the performer's view through a two-item menu. Select lists the
 * current overlays in a dialog and then queues a job that matches the view to the accepted list.
 * Modify picks one overlay and a mode, then redraws the view, starts a two-drag warp gesture, or
 * puts an editable rectangle over the overlay's bounds. Both gestures take the mouse through slot
 * 4 of the mouse tool manager and release it when they finish. The overlay field holds the target
 * of the last accepted modify dialog. The selector field is non-null only while a rectangle edit
 * is open.
 */
package com.melsanor.vueaction;

import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.job.Job;
import com.melsanor.mrkaction.RectangleEditablePolygon;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.OverlayDialog;
import com.melsanor.vueaction.dialogs.OverlayModifyDialog;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.FileNotFoundException;

public class VueActionFileOverlays extends VueActionMultiMenu implements MouseListener, MouseMotionListener {
   /**
    * Target of the last accepted modify dialog; the warp and rectangle paths act on it, so it must
    * be set before beginWarpDrawing or beginRectangleSelect runs.
    */
   private Overlay overlay = null;
   private final String dialogTitle = Resources.nextPart(loadResourceStringBuffer("FILE_OVERLAYS_DIALOG_TITLE"));
   // modify mode: 0 = redraw only, 1 = warp, 2 = move/resize bounds
   private int mode = 2;
   /**
    * Set by beginRectangleSelect and cleared when the right-button release commits;
    * showOverlayDialog returns at once while it is non-null.
    */
   RectangleSelector selector = null;

   private static final String MENU_NAME = "FILE_OVERLAYS";
   /**
    * Parallel to choiceKeys: position 0 is Select and position 1 is Modify.
    */
   private static final String[] choiceNames =
      {
         "Select", "Modify"
      };
   private static final String[] choiceKeys = 
      {
         MENU_NAME + "_SELECT" , MENU_NAME + "_MODIFY"
      };
   /**
    * Both pairs equal positions in choiceKeys; the CHOICE pair is compared in choiceAction and the
    * INDEX pair is passed to setEnabledChoice.
    */
   private static final int SELECT_CHOICE = 0;
   private static final int MODIFY_CHOICE = 1;
   private static final int SELECT_INDEX = 0;
   private static final int MODIFY_INDEX = 1;
   

   /**
    * Items are plain commands, not checkboxes and not an exclusive group, and the action asks for
    * view and collaboration events, which onViewEvent handles.
    */
   public VueActionFileOverlays()
   {
      super(null, null, choiceKeys, choiceNames);
      setCheckboxes(false);
      setExclusion(false);
      setViewListener(true);
      setCollaborationEventListener(true);
   }
   
   public void choiceAction(int index)
   {
      if (index == SELECT_CHOICE)
      {
         applyOverlayChanges();
      }
      else if (index == MODIFY_CHOICE)
      {
         showOverlayDialog();
      }
   }

   /**
    * Snapshots each current overlay as an OverlayInfo for the dialog; a null overlay array gives
    * an empty list. Accepted changes are queued as a Job on the performer's root job group rather
    * than applied here.
    */
   private void applyOverlayChanges()
   {
      final Overlay[] overlays = getPerformer().getOverlays();
      OverlayInfo[] oldOverlays = new OverlayInfo[(overlays != null ? overlays.length : 0)];
      for (int i = 0; i < oldOverlays.length; i++)
      {
         oldOverlays[i] = overlays[i].getOverlayInfo();
      }
      
      OverlayDialog dlg = new OverlayDialog(getFrame(), oldOverlays);
      dlg.show();
      
      // Cancelling the dialog leaves every overlay as it was.
      if (!dlg.getResult())
         return;

      final OverlayInfo[] selected = dlg.getBrowseDMSList();
      
      final VueBean viewBean = getPerformer();
      Job job = new Job("Overlays")
      {
         public void doWork()
         {
            // First pass matches each existing overlay to a selected entry by source DocID. A
            // match keeps it and syncs its visibility; no match removes it. For example, overlays
            // A and B with a selection of {A hidden} hide A and remove B.
            for (int i = 0; overlays != null && i < overlays.length; i++)
            {
               boolean needToRemove = true;
               int j;
               for (j = 0; j < selected.length; j++)
               {
                  if (overlays[i].getDocument().getSourceDocID().equals(selected[j].docID))
                  {
                     needToRemove = false;
                     if (overlays[i].isVisible() != selected[j].visible)
                     {
                        viewBean.setOverlayVisibile(overlays[i], selected[j].visible);
                     }
                     break;
                  }
               }
               if (needToRemove)
               {
                  viewBean.removeOverlay(overlays[i]);
               }
            }
            
            // Second pass downloads and adds only the selected entries whose DocID returns 0 from
            // getDocID; entries with any other value are never added here.
            for (int i = 0; i < selected.length; i++)
            {
               if (selected[i].docID.getDocID() == 0)
               {
                  try
                  {
                     // The new overlay's visibility is then forced to match the dialog's choice.
                     Overlay downloadedOverlay = viewBean.addOverlay(selected[i].docID, null);
                     if (downloadedOverlay.isVisible() != selected[i].visible)
                     {
                        viewBean.setOverlayVisibile(downloadedOverlay, selected[i].visible);
                     }
                  }
                  catch (FileNotFoundException e)
                  {
                     // A missing file only sends the idle state message and the loop goes on to
                     // the next entry.
                     sendStateMessage(VueActionFileOverlays.this, "CLIENT_IDLE");
                  }
                  catch (UnsupportedFormatException e)
                  {
                     // An unsupported format is logged, then reported in an error dialog; the
                     // remaining entries are still processed.
                     Messages.msg(e.getMessage());
                     showErrorMessage(loadResourceString("FILE_FORMAT_NOT_SUPPORTED"), 
                                         loadResourceString("ERROR_ERROR"));
                  }
               }
            }
         }
      };
      getPerformer().getRootJobGroup().add(job);
   }

   /**
    * Seeds the dialog with the last used mode. The chosen mode is stored only when the dialog is
    * accepted and returns an overlay, so a null overlay leaves mode unchanged.
    */
   private void showOverlayDialog()
   {
      if (selector != null)
         return;
         
      OverlayModifyDialog dialog = new OverlayModifyDialog(getFrame());
      dialog.setMode(mode);

      dialog.show();

      if (dialog.getResult())
      {
         overlay = dialog.getOverlay();
         if (overlay == null)
            return;

         mode = dialog.getMode();
         // Any mode other than 0, 1 or 2 does nothing beyond storing it.
         switch (mode)
         {
            case 2:
               beginRectangleSelect();
               break;

            case 0:
               getPerformer().redraw();
               break;

            case 1:
               beginWarpDrawing();
               break;
         }
      }
   }

   /**
    * On view event code 3020, the Modify item is enabled exactly when some overlay is visible.
    */
   public void onViewEvent(VueEvent event) {
      if (event.getEvent() == 3020)
      {
         setEnabledChoice(MODIFY_INDEX, hasVisibleOverlay());
      }
   }

   /**
    * Requires product option 6 and the view not being locked in collaboration mode; after that,
    * the file type decides.
    */
   protected void setEnabledByCurrentState()
   {
      if (getProduct().isOption6() && !isInClbModeAndViewLocked())
      {
         int fileType = getPerformer().getFileType();

         // overlays apply only to file types 1 and 2
         if (!(fileType == 1 || fileType == 2))
         {
            setEnabled(false);
         }
         else
         {
            setEnabled(true);
            // Select stays available, while Modify needs at least one visible overlay.
            setEnabledChoice(MODIFY_INDEX, hasVisibleOverlay());
         }
      }
      else
      {
         setEnabled(false);
      }
   }

   /**
    * Stops at the first visible overlay; a null or empty array gives false.
    */
   private boolean hasVisibleOverlay()
   {
      Overlay[] overlay = getPerformer().getOverlays();
      boolean hasVisible = false;
      for (int i=0; overlay != null && i<overlay.length; i++)
      {
         if (overlay[i].isVisible())
         {
            hasVisible = true;
            break;
         }
      }
      return hasVisible;
   }


   /**
    * Warp gesture state. clickStage is -1 before the first press, 0 during and after the first
    * drag, and 1 during the second drag. startPoint/endPoint hold the first drag and
    * secondPoint/thirdPoint the second. anchorPoint is the current drag's origin, and lastPoint is
    * the previous guide end that must be erased.
    */
   boolean dragging = false;
   int clickStage = -1;
   Point startPoint;
   Point endPoint;
   Point secondPoint;
   Point thirdPoint;
   Point lastPoint;
   Point anchorPoint;

   /**
    * Resetting the stage makes the next left press start the first drag; the slot 4 listeners keep
    * the mouse until the second drag is released.
    */
   private void beginWarpDrawing()
   {
      clickStage = -1;

      // listener slot 4 of the mouse tool manager
      VueMouseToolManager toolManager = getMouseToolManager();
      toolManager.setMouseListener(4, this);
      toolManager.setMouseMotionListener(4, this);
   }

   /**
    * Draws up to two lines from p1 in XOR mode, so drawing a line twice erases it. Callers pass
    * the previous end as p2 and the new end as p3 to move the guide. A fresh Graphics is taken and
    * disposed on each call.
    */
   private void drawWarpGuides(Point p1, Point p2, Point p3)
   {
      VueBean vbBean = getPerformer();
      Graphics graphics = vbBean.getClientArea().getGraphics();
      try
      {
         graphics.setColor(new Color(0, 0, 255));
         graphics.setXORMode(vbBean.getClientArea().getBackground());

         if (p1 != null && p2 != null)
         {
            graphics.drawLine(p1.x, p1.y, p2.x, p2.y);
         }
         if (p1 != null && p3 != null)
         {
            graphics.drawLine(p1.x, p1.y, p3.x, p3.y);
         }
      }
      finally
      {
         if (graphics != null)
            graphics.dispose();
      }
   }

   /**
    * Ignores consumed events, presses off the performer and any button other than left. The first
    * press starts stage 0 and the second starts stage 1; later presses only set dragging.
    */
   public void mousePressed(MouseEvent e)
   {
      if (e.isConsumed())
         return;

      if (!isOnPerformer(e))
         return;

      if (Util.isLeftButtonPressed(e))
      {
         dragging = true;
         if (clickStage == -1)
         {
            clickStage = 0;
            startPoint = getRelativeToPerformer(e);
            lastPoint = startPoint;
            anchorPoint = startPoint;
         }
         else if (clickStage == 0)
         {
            clickStage = 1;
            secondPoint = getRelativeToPerformer(e);
            lastPoint = secondPoint;
            anchorPoint = secondPoint;
         }
      }
   }

   /**
    * Stage 0 records the end of the first drag and leaves its final guide drawn. Stage 1 releases
    * slot 4 from both this and selector, then warps using the first drag's range and the second
    * drag's range. Both are in the coordinates returned by getRelativeToPerformer.
    */
   public void mouseReleased(MouseEvent e)
   {
      if (e.isConsumed())
         return;

      if (dragging)
      {
         dragging = false;
         if (clickStage == 0)
         {
            endPoint = getRelativeToPerformer(e);
            drawWarpGuides(anchorPoint, lastPoint, endPoint);
         }
         else if (clickStage == 1)
         {
            thirdPoint = getRelativeToPerformer(e);

            VueMouseToolManager toolManager = getMouseToolManager();
            toolManager.removeMouseListener(4, this);
            toolManager.removeMouseListener(4, selector);
            toolManager.removeMouseMotionListener(4, this);
            toolManager.removeMouseMotionListener(4, selector);

            drawWarpGuides(anchorPoint, lastPoint, thirdPoint);
            PAN_CtlRange bounds = new PAN_CtlRange(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
            PAN_CtlRange bounds1 = new PAN_CtlRange(secondPoint.x, secondPoint.y, thirdPoint.x, thirdPoint.y);

            overlay.processWarp(bounds, bounds1);
            getPerformer().redraw();
         }
      }
   }

   public void mouseEntered(MouseEvent e) {}

   public void mouseExited(MouseEvent e) {}

   public void mouseClicked(MouseEvent e) {}

   public void mouseMoved(MouseEvent e) {}

   /**
    * Each drag event erases the guide to lastPoint and draws one to the new point. For example,
    * with anchor (10,10), last (30,30) and new (40,35), the line to (30,30) vanishes, the line to
    * (40,35) appears, and lastPoint becomes (40,35).
    */
   public void mouseDragged(MouseEvent e)
   {
      if (e.isConsumed())
         return;

      if (dragging)
      {
         Point p = getRelativeToPerformer(e);
         drawWarpGuides(anchorPoint, lastPoint, p);
         lastPoint = p;
      }
   }
   
   /**
    * The overlay's bounds are converted to client coordinates and truncated to ints to seed the
    * rectangle. For example, min (10.7, 20.2) with width 100.9 and height 50.5 gives Rectangle(10,
    * 20, 100, 50).
    */
   private void beginRectangleSelect()
   {
      PAN_CtlRange overlayBoundsWorld = overlay.getBounds();
      PAN_CtlRange overlayBounds = overlayBoundsWorld;
      getPerformer().worldToClient(overlayBounds);

      Point startPoint = new Point((int) overlayBounds.min.x, (int) overlayBounds.min.y);
      Rectangle rect = new Rectangle(startPoint.x, startPoint.y, (int) overlayBounds.width(), (int) overlayBounds.height());

      selector = new RectangleSelector(rect);

      VueMouseToolManager toolManager = getMouseToolManager();
      toolManager.setMouseListener(4, selector);
      toolManager.setMouseMotionListener(4, selector);

      // The popup menu stays off while editing because the right-button release commits the edit;
      // it is turned back on in that commit.
      getFrame().enablePopupMenu(false);
   }

   /**
    * Editable rectangle on the active view's client area. It redraws itself when the view paints
    * and commits the overlay's new bounds on a right-button release.
    */
   class RectangleSelector extends RectangleEditablePolygon implements VueViewListener {
      Color outlineColor2 = Color.black;
      Cursor savedCursor = null;

      /**
       * Saves the client area's cursor so the commit can restore it, and registers for view events
       * so onViewEvent can redraw it. It then draws once immediately with a temporary Graphics.
       */
      public RectangleSelector(Rectangle rect)
      {
         super();
         setSelected(true);
         setEnabled(false);
         setDisplayFlags(18);

         setOutlineColor(outlineColor2);
         setComponent(getFrame().getActiveView().getVueBean().getClientArea());
         savedCursor = getFrame().getActiveView().getVueBean().getClientArea().getCursor();
         getFrame().getVueEventBroadcaster().addViewListener(this);
         setRectangle(rect);

         Graphics graphics = getFrame().getActiveView().getVueBean().getClientArea().getGraphics();
         try
         {
            draw(graphics);
         }
         finally
         {
            if (graphics != null)
               graphics.dispose();
         }

      }

      /**
       * Only a right-button release commits; any other release goes to the base class's rectangle
       * editing.
       */
      public void mouseReleased(MouseEvent e)
      {
         if (e.isConsumed())
            return;
         if (Util.isRightButtonPressed(e))
         {
            // The corners of the edited rectangle are truncated to int points before being
            // converted to world coordinates.
            PAN_CtlRange bounds = new PAN_CtlRange(getOffsetBounds());
            Point startPoint = new Point((int) bounds.min.x, (int) bounds.min.y);
            Point endPoint = new Point((int) bounds.max.x, (int) bounds.max.y);

            PAN_CtlRange bounds1 = new PAN_CtlRange(startPoint.x, startPoint.y, endPoint.x, endPoint.y);

            getPerformer().clientToWorld(bounds1);

            // Keep the new bounds oriented the same way as the page so the
            // overlay image is not flipped.
            PAN_CtlRange bounds2 = getPerformer().getPageSize();

            // A negative product means opposite signs. For example, a new width of -50 against a
            // page width of 200 gives -10000, so X is swapped; height is checked the same way.
            if ((bounds1.width() * bounds2.width()) < 0)
               bounds1.swapX();

            if ((bounds1.height() * bounds2.height()) < 0)
               bounds1.swapY();

            // Teardown removes the listeners, restores the cursor, applies the bounds, redraws,
            // re-enables the popup and clears selector so Modify can open again. Consuming the
            // event makes the handlers here, which skip consumed events, ignore it.
            getFrame().getVueEventBroadcaster().removeViewListener(this);
            VueMouseToolManager toolManager = getMouseToolManager();
            toolManager.removeMouseListener(4, this);
            toolManager.removeMouseMotionListener(4, this);

            getFrame().getActiveView().getVueBean().getClientArea().setCursor(savedCursor);

            overlay.setBounds(bounds1);
            getPerformer().redraw();

            getFrame().enablePopupMenu(true);
            selector = null;
            e.consume();
         }
         else
         {
            super.mouseReleased(e);
         }
      }

      /**
       * View event code 3011 carries a Graphics as its parameter; drawing onto it keeps the
       * outline visible across repaints.
       */
      public void onViewEvent(VueEvent event)
      {
         if (event.getEvent() == 3011)
         {
            Graphics g = (Graphics) event.getParameter();

            draw(g);
         }
      }
   }
}
