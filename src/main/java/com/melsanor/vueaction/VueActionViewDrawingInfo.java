package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.TextViewDialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The VueActionViewDrawingInfo class represents "Drawing Information ...", a
 * menu that is placed in the "View" menu to query drawing information: the
 * information of a single entity, block attributes, or a list of the entities
 * within a dragged rectangle.
 * <P>
 * The menu is enabled when the current file is a drawing (file type 2) and
 * its hints have bit 1 set.
 * <P>
 * For a single entity or block, the information is queried for a small area
 * surrounding the point at which a mouse button is pressed. For a list of
 * entities, it is queried for the area of the rectangle dragged with the
 * mouse.
 *
 * @see VueBean#getDrawingInfo
 */
public class VueActionViewDrawingInfo
    extends VueActionMultiMenu
    implements MouseListener {

//
//*** INSTANCE FIELDS ***
//

  /** Resource keys and text for various dialogs. */
  private String singleEntityKey = null;
  /**
   * The title fields are loaded in the constructor but only the text fields are read in this
   * class.
   */
  private String singleEntityTitle = null;
  private String singleEntityText = null;

  private String blockAttributesKey = null;
  private String blockAttributesTitle = null;
  private String blockAttributesText = null;

  private String listEntitiesKey = null;
  private String listEntitiesTitle = null;
  private String listEntitiesText = null;

  private String extendedDataKey = null;
  private String extendedDataTitle = null;
  private String extendedDataText = null;

  /** The message displayed when an empty selection is made. */
  private String noEntitiesMessage = null;

  /** The command to be issued to the client. */
  private String drawingInfoCommand;

  private RangeSelector rangeSelector = null;

  /**
   * The state messages are sent with the outer action as their source, including those sent from
   * within RangeSelector.
   */
  private VueActionViewDrawingInfo owner = this;

//
//*** STATIC RESOURCES ***
//

  private static final String[] menuItemKeys = {
      "VIEW_DRAWINGINFO_SINGLEENTITY",
      "VIEW_DRAWINGINFO_LISTTAGS",
      "VIEW_DRAWINGINFO_ENTITYINFO"
  };

  /**
   * These labels follow the order of menuItemKeys; index 1 issues the block attribute command even
   * though its label reads ListTags.
   */
  private static final String[] menuLabels = {
      "SingleEntity",
      "ListTags",
      "EntityInfo"
  };

  /** Keys for localizable resources representing the menu name and help text. */
  private static final String menuKey = "VIEW_DRAWINGINFO";
  private static final String menuTitleKey = "VIEW_DRAWINGINFO_MENU";

//
//*** CONSTRUCTORS ***
//

  /**
   * Create a new VueActionViewDrawingInfo object.
   */
  public VueActionViewDrawingInfo() {

    // Create a multi menu with non-checkable items.

    super(menuKey, menuTitleKey, menuKey, menuItemKeys, menuLabels);
    setCheckboxes(false);
    setItemView((byte) 0, 1);

    // Register the messages and titles for Vue-based dialogs.

    noEntitiesMessage = Resources.nextPart(loadResourceStringBuffer(
        "DRAWING_NOENTITIES"));

    StringBuffer buf = loadResourceStringBuffer("DRAWING_SINGLE_ENTITY");
    singleEntityKey = "DRAWING_SINGLE_ENTITY";
    singleEntityTitle = Resources.nextPart(buf);
    singleEntityText = Resources.nextPart(buf);

    buf = loadResourceStringBuffer("DRAWING_BLOCK_ATTRIBUTES");
    blockAttributesKey = "DRAWING_BLOCK_ATTRIBUTES";
    blockAttributesTitle = Resources.nextPart(buf);
    blockAttributesText = Resources.nextPart(buf);

    buf = loadResourceStringBuffer("DRAWING_LIST_ENTITIES");
    listEntitiesKey = "DRAWING_LIST_ENTITIES";
    listEntitiesTitle = Resources.nextPart(buf);
    listEntitiesText = Resources.nextPart(buf);

    buf = loadResourceStringBuffer("DRAWING_EXTENDED_DATA");
    extendedDataKey = "DRAWING_EXTENDED_DATA";
    extendedDataTitle = Resources.nextPart(buf);
    extendedDataText = Resources.nextPart(buf);

    setMarkupListener(true);
  }

  /**
   * Pass the same object for both roles to detach a RangeSelector, or null for mml when only a
   * click listener was added.
   */
  private void removeSelectionListeners(MouseListener ml,
      MouseMotionListener mml) {
    getFrame().getGlassPane().setVisible(false);
    getFrame().getGlassPane().removeMouseListener(ml);
    if (mml != null) {
      getFrame().getGlassPane().removeMouseMotionListener(mml);
    }
  }

//
//*** ACTIONS ***
//

  /**
   * "View / Drawing Information ..." User selects an entity, a block or a
   * range of entities whose information is displayed in a separate dialog.
   */
  public void choiceAction(int item) {

    // switch to receive mouse events from the area over the performer.

    getFrame().getGlassPane().setVisible(true);

    switch (item) {
      case 0:
        drawingInfoCommand = "GET_ENTITY_INFO";
        // Items 0 and 1 share this class's click handler, and drawingInfoCommand tells them apart.
        getFrame().getGlassPane().addMouseListener(this);
        sendStateMessage(owner, "STATE_SELECT_ENTITY");
        break;
      case 1:
        drawingInfoCommand = "GET_BLOCK_ATTRIBUTE";
        getFrame().getGlassPane().addMouseListener(this);
        sendStateMessage(owner, "STATE_SELECT_BLOCK");
        break;
      case 2:
        drawingInfoCommand = "LIST_ENTITIES";
        // Each range choice creates a new selector; the field lets its own handlers remove that
        // same instance.
        rangeSelector = new RangeSelector();

        getFrame().getGlassPane().addMouseListener(rangeSelector);
        getFrame().getGlassPane().addMouseMotionListener(rangeSelector);
        sendStateMessage(owner, "STATE_SELECT_ENTITIES");
        break;
    }
    // this listener is removed upon entity selection; entity dialog
    // presentation; and selection abort
  }

//
//*** METHODS NEEDED TO IMPLEMENT MOUSELISTENER ***
//

  /**
   * When a mouse button is pressed, determine a range of entities surrounding
   * the mouse location at which a button was pressed. Print the entity's
   * attributes if a list of entities is returned.
   */
  public void mousePressed(MouseEvent e) {

    // Abort processing if another object has consumed the event or the
    // pointer drifted outside of the performer bean's bounds.

    if (e.isConsumed() || !isOnPerformer(e)) {
      return;
    }

    // Clear the menu choices if the right mouse button is pressed.

    if (Util.isRightButtonPressed(e)) {
      // Only the check marks are cleared; the listener stays attached until the right button is
      // released.
      setChoice(2, false);
      setChoice(1, false);
      setChoice(0, false);
      return;
    }

    // Disable zoom / pan listeners responding to mouse events.

    sendStateMessage(owner, "STATE_WAIT");

    // The attribute for an entity will be requested from the Vue Server
    // using a coordinate derived from the mouse button press coordinate.
    // Convert from the component space of the button press to the image
    // space of the Vue performer required by the server.

    Point classicMousePoint = getRelativeToPerformer(e);

    // A 7 by 7 pixel box around the click, for example (10,10) gives (7,7)-(13,13).
    PAN_CtlRange selectedRange = new PAN_CtlRange(
        classicMousePoint.x - 3,
        classicMousePoint.y - 3,
        classicMousePoint.x + 3,
        classicMousePoint.y + 3);

    getPerformer().clientToWorld(selectedRange);
    PAN_CtlRange entityRange = selectedRange.intersection(
        getPerformer().getFileInfo().getPageSize());

    String entityData = null;

    if (entityRange != null) {
      // in PDS the x axis is same as typical (0,0 at upper left) but the y
      // axis is reversed (0,0 is the lower left, higher y values are higher up)
      // swapY moves the selected range to PDS coordinates
      entityRange.swapY();
      entityData = getPerformer().getDrawingInfo(
          drawingInfoCommand, entityRange);
    }

    // Print the collection of attributes in a text view dialog.

    if ( (entityData != null) && !entityData.equals("")) {
      removeSelectionListeners(this, null);
      String entityDataMain = "";
      String entityDataExtended = null;
      String[] entityDatas = StringUtil.split(entityData,
          "EXTENDED_DATA\r\n");
      if (entityDatas != null && entityDatas.length > 0) {
        entityDataMain = entityDatas[0];
        if (entityDatas.length > 1) {
          entityDataExtended = entityDatas[1];
        }
      }
      // This identity comparison relies on the field being assigned only from the string literals
      // in choiceAction.
      if (drawingInfoCommand == "GET_ENTITY_INFO") {
        TextViewDialog viewDialog = new TextViewDialog(getFrame(),
            singleEntityKey);
        viewDialog.setBorderTitle(singleEntityText);
        viewDialog.setSecondButtonEnabled(true);
        // The extended-data title is passed here, whereas the tools action passes the key.
        viewDialog.configure(entityDataExtended,
            extendedDataTitle,
            extendedDataText);

        viewDialog.setDialogText(entityDataMain);
        sendStateMessage(owner, "CLIENT_IDLE");
        viewDialog.show();

      }
      else { // GET_BLOCK_ATTRIBUTE
        TextViewDialog viewDialog = new TextViewDialog(getFrame(),
            blockAttributesKey);

        viewDialog.setBorderTitle(blockAttributesText);
        // Block attributes have no extended section, so any text after the marker is dropped.
        viewDialog.setSecondButtonEnabled(false);
        viewDialog.setDialogText(entityDataMain);
        sendStateMessage(owner, "CLIENT_IDLE");
        viewDialog.show();
      }
    }
    else {

      // No attributes were found for the selected entity...print
      // a message and return to selection.

      showPlainMessage(noEntitiesMessage);
      if (drawingInfoCommand == "GET_ENTITY_INFO") {
        // The click listener stays attached after an empty result so the user can click again.
        sendStateMessage(this, "STATE_SELECT_ENTITY");
      }
      else { // GET_BLOCK_ATTRIBUTE
        sendStateMessage(this, "STATE_SELECT_BLOCK");
      }
    }
  }

  /**
   * When the right mouse button is released over the performer, the
   * selection is cancelled.
   */
  public void mouseReleased(MouseEvent e) {

    // Abort processing if another object has consumed the event or the
    // pointer drifted outside of the performer bean's bounds.

    if (e.isConsumed() || !isOnPerformer(e)) {
      return;
    }

    // A right button release cancels this VueAction.

    if (Util.isRightButtonPressed(e)) {
      removeSelectionListeners(this, null);
      sendStateMessage(this, "CLIENT_IDLE");
    }

  }

  /**
   * No action is required during the mouse click event.
   */
  public void mouseClicked(MouseEvent e) {
  }

  /**
   * No action is required during the mouse enter event.
   */
  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  /**
   * Enable this menu and all of its items only when the current file displayed
   * in the performer is a drawing and its hints have bit 1 set.
   */
  protected void setEnabledByCurrentState() {
    if ( (getPerformer() != null) && (getPerformer().getFileInfo() != null) &&
        (getPerformer().getFileInfo().getType() == 2) &&
        ( (getPerformer().getFileInfo().getHints() & 1) != 0)) {
      setEnabled(true);
    }
    else {
      setEnabled(false);
    }
  }

  /**
   * Set the VueActionViewDrawingInfo Vue Action enable state. The menu is
   * enabled only if the requested state is enabled and drawing information
   * is available.
   *
   * @param e
   *   The requested enable state.
   *
   * @see #isAvailable
   */
  protected void setEnabled(boolean e) {
    super.setEnabled(e && isAvailable());
  }

  /**
   * Determine if the underlying system supports drawing information.
   *
   * @return always <B>true</B>
   */
  private boolean isAvailable() {
    return true;
  }

  /**
   * Mouse listener that selects a range of entities by dragging a rectangle.
   */
  private class RangeSelector
      implements MouseListener, MouseMotionListener {
    /** A flag to determine if the left mouse button is down. */
    private boolean dragging = false;

    /** The point at which a drag starts and last ends. */
    private Point dragStart = null;
    private Point dragLast = null;

    public void mousePressed(MouseEvent e) {

      // Abort processing if another object has consumed the event or the
      // pointer drifted outside of the performer bean's bounds.

      if (e.isConsumed() || !isOnPerformer(e)) {
        return;
      }

      // A left button press starts a selection.

      if (Util.isLeftButtonPressed(e)) {
        // The two fields share one Point; the identity test in mouseReleased relies on this until
        // a drag replaces dragLast.
        dragLast = dragStart = getRelativeToPerformer(e);
        dragging = true;
      }
    }

    public void mouseReleased(MouseEvent e) {

      // Abort processing if another object has consumed the event or the
      // pointer drifted outside of the performer bean's bounds.

      if (e.isConsumed() || !isOnPerformer(e)) {
        return;
      }

      // A right mouse button coming up at any time will abort the
      // drawing information action.

      if (Util.isRightButtonPressed(e)) {
        // The selector was added as both a mouse and a motion listener, so both must be removed.
        removeSelectionListeners(rangeSelector, rangeSelector);
        sendStateMessage(owner, "CLIENT_IDLE");
        return;
      }

      // Disable zoom / pan listeners responding to mouse events.

      sendStateMessage(owner, "STATE_WAIT");

      Point endPoint = getRelativeToPerformer(e);

      // Check to see if a selection has been made. Selections have not
      // been made if:
      // * no left button press started a selection
      // * the mouse has not been dragged since the press

      if (!dragging || (dragStart == dragLast)) {
        dragLast = endPoint;
        dragging = false;
        return;
      }

      // Erase any existing selection rectangle before processing the
      // selection.

      drawSelectionRect(dragStart, dragLast, null);

      // Create a range object to be used when requesting entity
      // information. Convert to Vue coordinate space before
      // issuing a request for drawing information.

      PAN_CtlRange selectedRect =
          new PAN_CtlRange(new PAN_CtlPoint(dragStart),
                           new PAN_CtlPoint(endPoint));

      // The corners are sorted so the range is valid whatever the drag direction.
      selectedRect.sortpoints();
      getPerformer().clientToWorld(selectedRect);
      PAN_CtlRange entityRange = selectedRect.intersection(
          getPerformer().getFileInfo().getPageSize());
      String entityData = null;

      if (entityRange != null) {
        // in PDS the x axis is same as typical (0,0 at upper left) but the y
        // axis is reversed (0,0 is the lower left, higher y values are higher up)
        // swapY moves the selected range to PDS coordinates
        entityRange.swapY();
        entityData = getPerformer().getDrawingInfo(
            drawingInfoCommand, entityRange);
      }

      // Print the collection of attributes in a text view dialog.

      if ( (entityData != null) && !entityData.equals("")) {
        removeSelectionListeners(rangeSelector, rangeSelector);

        TextViewDialog viewDialog = new TextViewDialog(getFrame(),
            listEntitiesKey);
        viewDialog.setBorderTitle(listEntitiesText);
        viewDialog.setSecondButtonEnabled(false);
        viewDialog.setDialogText(entityData);
        sendStateMessage(owner, "CLIENT_IDLE");
        viewDialog.show();
      }
      else {

        // No attributes were found for the selected entities...print
        // a message and return to selection.

        showPlainMessage(noEntitiesMessage);
        sendStateMessage(owner, "STATE_SELECT_ENTITIES");
      }
      // The state is reset on both outcomes, so the next left press starts a new rectangle.
      dragLast = endPoint;
      dragging = false;
    }

    public void mouseDragged(MouseEvent e) {
      // Abort processing if another object has consumed the event or the
      // pointer drifted outside of the performer bean's bounds.
      if (e.isConsumed() || !isOnPerformer(e)) {
        return;
      }

      Point dragEnd = getRelativeToPerformer(e);

      if (dragging) {
        // The old rectangle is erased and the new one drawn in a single call.
        drawSelectionRect(dragStart, dragLast, dragEnd);
      }
      dragLast = dragEnd;
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Draw / redraw a selection rectangle to display the size of a mouse
     * drag.
     */
    private void drawSelectionRect(Point old1, Point old2, Point current) {

      // Obtain the graphics of the client area.

      Graphics g = getPerformer().getClientArea().getGraphics();
      Point pt1 = null;
      Point pt2 = null;

      // draw only if we have drawing space

      if (g != null) {
        g.setColor(new Color(0, 0, 255));
        // In XOR mode a second identical drawRect restores the pixels underneath, which is how the
        // old rectangle is erased.
        g.setXORMode(getPerformer().getBackground());

        // Erase the previous selection rectangle. Before drawing the rectangle,
        // sort the old points to ensure an accurate drawing.

        if ( (old1 != null) && (old2 != null)) {
          pt1 = new Point(old1);
          pt2 = new Point(old2);

          // drawRect needs the top-left corner and a non-negative width and height, so the corners
          // are swapped when the drag runs up or left.
          if (pt2.x < pt1.x) {
            int n = pt1.x;
            pt1.x = pt2.x;
            pt2.x = n;
          }

          if (pt2.y < pt1.y) {
            int n = pt1.y;
            pt1.y = pt2.y;
            pt2.y = n;
          }

          g.drawRect(pt1.x, pt1.y, pt2.x - pt1.x, pt2.y - pt1.y);
        }

        // Follow the same procedure for drawing the updated selection rectangle.

        if ( (old1 != null) && (current != null)) {
          pt1 = new Point(old1);
          pt2 = new Point(current);

          if (pt2.x < pt1.x) {
            int n = pt1.x;
            pt1.x = pt2.x;
            pt2.x = n;
          }

          if (pt2.y < pt1.y) {
            int n = pt1.y;
            pt1.y = pt2.y;
            pt2.y = n;
          }

          g.drawRect(pt1.x, pt1.y, pt2.x - pt1.x, pt2.y - pt1.y);
        }
      }
    }

  }

}
