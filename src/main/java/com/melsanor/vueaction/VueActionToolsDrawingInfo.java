package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.TextViewDialog;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * The VueActionToolsDrawingInfo class represents "Drawing Information ...", a
 * single item that is placed in the "Tools" menu to query entity information
 * for a point selected on the view. The information returned by the Vue is
 * presented in a text view within a dialog.
 * <P>
 * The item is enabled when the current file is a drawing (file type 2) and
 * its hints have bit 1 set.
 * <P>
 * When the user presses a mouse button on the view, the entity information is
 * queried for a small area surrounding the pressed point.
 *
 * @see VueBean#getDrawingInfo
 */
public class VueActionToolsDrawingInfo extends VueActionMultiMenu
    implements MouseListener {

  //
  // *** INSTANCE FIELDS ***
  //

  /** Resource keys and text for various dialogs. */
  private String singleEntityKey = null;
  /**
   * Only the text part is ever passed to the dialog; the title is loaded but not read anywhere
   * here.
   */
  private String singleEntityTitle = null;
  private String singleEntityText = null;
  private String extendedDataKey = null;
  private String extendedDataTitle = null;
  private String extendedDataText = null;

  /** The message displayed when an empty selection is made. */
  private String noEntitiesMessage = null;

  //
  // *** STATIC RESOURCES ***
  //

  private static final String unusedLabel = null;
  private static final String[] toolsMenuItems = {"TOOLS_DRAWINGINFO"};
  private static final String[] noItemNames = null;

  //
  // *** CONSTRUCTORS ***
  //

  /**
   * Create a new VueActionToolsDrawingInfo object.
   */
  public VueActionToolsDrawingInfo() {

    // Create a multimenu with unnamed, non-checkable items.

    super(unusedLabel, null, unusedLabel, toolsMenuItems, noItemNames);
    setCheckboxes(false);
    setItemView((byte) 0, 1);
    setExclusion(false);

    // Register the messages and titles for Vue-based dialogs

    noEntitiesMessage = Resources
        .nextPart(loadResourceStringBuffer("DRAWING_NOENTITIES"));

    // Each resource buffer holds consecutive parts; nextPart consumes them in order, so the title
    // must be read before the text.
    StringBuffer buf = loadResourceStringBuffer("DRAWING_SINGLE_ENTITY");
    singleEntityKey = "DRAWING_SINGLE_ENTITY";
    singleEntityTitle = Resources.nextPart(buf);
    singleEntityText = Resources.nextPart(buf);

    buf = loadResourceStringBuffer("DRAWING_EXTENDED_DATA");
    extendedDataKey = "DRAWING_EXTENDED_DATA";
    extendedDataTitle = Resources.nextPart(buf);
    extendedDataText = Resources.nextPart(buf);
  }

  //
  // *** ACTIONS ***
  //

  /**
   * "Tools / Drawing Information ..."
   * <P>
   * User clicks on an entity whose information is displayed in a separate
   * dialog.
   */
  public void choiceAction(int item) {

    // Switch to receive mouse events from the area over the performer. The user
    // selects a single point around which entity information is retrieved.

    getFrame().getGlassPane().setVisible(true);
    // The listener stays attached until resetSelection runs, so each menu choice must end in a
    // reset or the glass pane keeps intercepting clicks.
    getFrame().getGlassPane().addMouseListener(this);
    sendStateMessage(this, "STATE_SELECT_ENTITY");
  }

  //
  // *** METHODS PROVIDED BY OVERRIDDEN SUPERCLASS ***
  //

  /**
   * Enable this menu and all of its items only when the current file displayed
   * in the performer is a drawing and its hints have bit 1 set.
   */
  protected void setEnabledByCurrentState() {
    // A null performer or file info disables the item instead of throwing, so this can run before
    // any file is loaded.
    if ((getPerformer() != null) && (getPerformer().getFileInfo() != null)
        && (getPerformer().getFileInfo().getType() == 2)
        && ((getPerformer().getFileInfo().getHints() & 1) != 0)) {
      setEnabled(true);
    }
    else {
      setEnabled(false);
    }
  }

  //
  // *** METHODS NEEDED TO IMPLEMENT MOUSELISTENER ***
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
      // Events consumed elsewhere or outside the performer leave the selection state unchanged.
      return;
    }

    // The right button cancels the selection; that is handled on release.

    if (Util.isRightButtonPressed(e)) {
      // Returning here leaves the listener attached so that mouseReleased can see the right button
      // and cancel.
      return;
    }

    // Disable zoom / pan listeners responding to mouse events.

    sendStateMessage(this, "STATE_WAIT");

    // The attribute for an entity will be requested from the Vue Server
    // using a coordinate derived from the mouse button press coordinate.
    // Convert from the component space of the button press to the image
    // space of the Vue performer required by the server.

    Point classicMousePoint = getRelativeToPerformer(e);

    // A 7 by 7 pixel box centred on the click, for example (100,50) gives (97,47)-(103,53), so a
    // thin line can be hit without pixel accuracy.
    PAN_CtlRange selectedRange = new PAN_CtlRange(classicMousePoint.x - 3,
        classicMousePoint.y - 3, classicMousePoint.x + 3, classicMousePoint.y + 3);
    // The range is converted in place from client pixels to world coordinates before it is
    // clipped.
    getPerformer().clientToWorld(selectedRange);
    // Clipping to the page yields null when the box lies wholly off the page, and no query is then
    // made.
    PAN_CtlRange entityRange = selectedRange.intersection(getPerformer()
        .getFileInfo().getPageSize());

    String entityData = null;

    if (entityRange != null) {
      // in PDS the x axis is same as typical (0,0 at upper left) but the y
      // axis is reversed (0,0 is the lower left, higher y values are higher up)
      // swapY moves the selected range to PDS coordinates
      entityRange.swapY();
      entityData = getPerformer().getDrawingInfo("GET_ENTITY_INFO", entityRange);
    }

    // Print the collection of attributes in a text view dialog.

    if ((entityData != null) && !entityData.equals("")) {
      String entityDataMain = "";
      String entityDataExtended = null;
      // Text after the first marker line goes to the second dialog button; without a marker the
      // whole reply is the main text and the extended part stays null.
      String[] entityDatas = StringUtil.split(entityData,
          "EXTENDED_DATA\r\n");
      if (entityDatas != null && entityDatas.length > 0) {
        entityDataMain = entityDatas[0];
        if (entityDatas.length > 1) {
          entityDataExtended = entityDatas[1];
        }
      }
      // The reset comes before the dialog is shown, so the action ends after one successful query.
      resetSelection();
      TextViewDialog viewDialog = new TextViewDialog(getFrame(), singleEntityKey);
      viewDialog.setBorderTitle(singleEntityText);
      viewDialog.setDialogText(entityDataMain);
      viewDialog.setSecondButtonEnabled(true);
      viewDialog.configure(entityDataExtended,
          extendedDataKey, extendedDataText);
      viewDialog.show();
    }
    else {

      // No attributes were found for the selected entity...print
      // a message and return to entity selection.

      showPlainMessage(noEntitiesMessage);
      // On an empty result the listener stays attached and the user can click again.
      sendStateMessage(this, "STATE_SELECT_ENTITY");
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
      // Only a right button release ends the action without a result.
      resetSelection();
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

  //
  // *** HELPER METHODS ***
  //

  /**
   * Clear only service objects associated with querying drawing information.
   * Once the selection is reset, there will be no way to query information
   * unless a new choice is made using the menu.
   */
  void resetSelection() {
    getFrame().getGlassPane().setVisible(false);
    getFrame().getGlassPane().removeMouseListener(this);
    sendStateMessage(this, "CLIENT_IDLE");
  }

  /**
   * Set the VueActionToolsDrawingInfo Vue Action enable state. The menu is
   * enabled only if the requested state is enabled and drawing information
   * is available.
   *
   * @param e
   *          The requested enable state.
   *
   * @see #isAvailable
   */
  protected void setEnabled(boolean e) {
    // Every enable request passes through isAvailable, so a false result there would keep the item
    // disabled whatever the file state.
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
}
