package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.event.VueEvent;

/**
 * The VueActionViewInvert class represents "Invert", a one-item multi menu
 * placed in the "View / Image" menu that shows a raster image with its
 * colours inverted (image property 2).
 */
public class VueActionViewInvert extends VueActionMultiMenu {

  /** The one item of this menu. */
  private static final String[] invertLabels = new String[] {
    "VIEW_IMAGE_INVERT" };

  /** Image property of the inversion. */
  private static final int INVERT_PROPERTY = 2;

  /**
   * Create a new VueActionViewInvert object. The menu registers itself as a
   * listener for view and collaboration events.
   */
  public VueActionViewInvert() {
    // No sub-menu key, so the item goes straight into the menu. Names are null, so the key names
    // the choice.
    super(null, null, invertLabels, null);

    // A checkable item which is not mutually exclusive.
    setCheckboxes(true);
    setExclusion(false);

    setViewListener(true);
    setCollaborationEventListener(true);
  }

  /**
   * "View / Image / Invert": the item's check state, already toggled, is
   * applied to the view.
   */
  public void choiceAction(int index) {
    // The state was toggled before choiceAction is called, so choice 0 holds the new value. The
    // index is ignored because there is one choice.
    getPerformer().setImageEx(INVERT_PROPERTY, getChoice(0) ? 1 : 0);
  }

  /**
   * Image options (invert, contrast) apply to raster images (file type 1).
   */
  public static boolean enableOption(PAN_CtlFileInfo fi) {
    return (fi != null) && (fi.getType() == 1);
  }

  /**
   * When an image property is set elsewhere, update the menu item to match
   * the inversion carried by the event.
   */
  public void onViewEvent(VueEvent e) {
    if (e.getEvent() != 3026) {
      return;
    }
    try {
      Object[] data = (Object[]) e.getParameter();
      if (((Integer) data[0]).intValue() == INVERT_PROPERTY) {
        // setChoice updates the items without calling choiceAction, so mirroring the event does
        // not set the property again.
        setChoice(0, ((Long) data[1]).longValue() != 0);
      }
    }
    catch (Exception ex) {
      // Ignore events whose parameter is not in the expected form.
    }
  }

  /**
   * A new page shows the inversion state of the performer; the item is
   * disabled for files that are not raster images.
   */
  public void onFileEvent(VueEvent ve) {
    if ((getPerformer() == null) || getPerformer().is3dPage()) {
      return;
    }
    // Checked before the event type, so every event on a non-raster file disables the item.
    if (!enableOption(getPerformer().getFileInfo())) {
      setEnabled(false);
      return;
    }
    switch (ve.getEvent()) {
      case 18:
        setEnabledByCurrentState();
        setChoice(0, getPerformer().getImageEx(INVERT_PROPERTY) != 0);
        break;
      case 6:
      case 19:
        setEnabled(false);
        break;
      default:
        break;
    }
  }

  protected void enableAll() {
    setEnabled(enableOption(getPerformer().getFileInfo()));
  }
}
