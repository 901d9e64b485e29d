package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.event.VueEvent;

/**
 * The VueActionViewContrast class represents "Contrast", a multi menu that is
 * placed in the "View" menu and provides the user with the option of setting
 * image contrast to four different levels of contrast. The option is stored in
 * the profile and applied again when a new file is loaded.
 */
public class VueActionViewContrast
    extends VueActionMultiMenu {

//
//*** STATIC FIELDS ***
//

  /** String used to access the profile for the contrast value */
  private static final String contrastOptionKey = "Contrast";

  /**
   * These are the values of contrast from highest to lowest, in the same
   * order as the menu keys in array contrastMenuKeys
   */
  private static final int[] contrastLevels = {
      100, 66, 0, -50
  };

//
//*** INSTANCE FIELDS ***
//

  /** this stores the current state of the contrast */
  private int contrastValue = 0;

//
//*** STATIC RESOURCES ***
//

  /** Resource keys associated with the contrast level options. */
  private static final String[] contrastMenuKeys = new String[] {
      "VIEW_IMAGE_CONT_DARKEST",
      "VIEW_IMAGE_CONT_DARK",
      "VIEW_IMAGE_CONT_NORMAL",
      "VIEW_IMAGE_CONT_LIGHT"

  };

  /** Names associated with the contrast options. */
  private static final String[] contrastMenuNames = new String[] {
      "Darkest",
      "Dark",
      "Normal",
      "Light"
  };

  /** Resource key associated with the menu title. */
  private static final String contrastMenuKey = "VIEW_IMAGE_CONTRAST";

  /** Resource key associated with the menu's tooltip. */
  private static final String contrastMenuTitleKey =
      "VIEW_IMAGE_CONTRAST_MENU";

//
//*** CONSTRUCTORS ***
//

  /**
   * Create a new VueActionViewContrast object. The menu created from this
   * object registers itself as a listener for view and collaboration events.
   */
  public VueActionViewContrast() {
    super(contrastMenuKey, contrastMenuTitleKey, contrastMenuKey,
          contrastMenuKeys, contrastMenuNames);

    // A menu's item must be checkable and mutually exclusive.

    setCheckboxes(true);
    setExclusion(true);

    setViewListener(true);
    setCollaborationEventListener(true);
  }

//
//*** ACTIONS ***
//

  /**
   * "View / Image / Contrast"
   * <P>
   * Applies the contrast level for the selected menu item.
   *
   * @param index The index of the selected contrast level
   */
  public void choiceAction(int index) {
    // make sure we get a valid index
    int position = Math.max(0, index);
    // Out-of-range indexes are clamped: -1 gives 100 and 7 gives -50.
    position = Math.min(contrastLevels.length - 1, position);
    contrastValue = contrastLevels[position];
    applyContrast();
  }

//
//*** HELPER METHODS ***
//

  /**
   * Apply the stored contrast to the view.
   */
  private void applyContrast() {
    // only apply if the client value doesn't match the current
    // (image property 0 is contrast)
    if (getPerformer().getImageEx(0) == contrastValue) {
      // When nothing changes the profile is not written, as in the anti-alias option.
      return;
    }
    // write this value to the profile first: applying it reloads the page, which applies
    // the profile's value again
    getPerformer().getProfile().addInteger(
        "Options", contrastOptionKey, contrastValue);
    // apply the current value
    getPerformer().setImageEx(0, contrastValue);
  }

  /**
   * When an image property is set elsewhere, update the selected menu item to
   * match the contrast value carried by the event.
   */
  public void onViewEvent(VueEvent e) {
    // Handle only the image property set event. Otherwise ignore
    // all events.

    int eventID = e.getEvent();
    if (eventID != 3026) {
      return;
    }

    // Obtain the property code and value in order to handle them
    // separately.

    Object data[] = null;
    try {
      data = (Object[]) e.getParameter();
      int key = ( (Integer) data[0]).intValue();

      // If the returned key for the image property is contrast and its
      // value is one of the known levels, select that level and store it
      // as the current value.

      if (key == 0) {
        // The Long is narrowed to int before it is compared with the known levels.
        int newValue = ( (Long) data[1]).intValue();
        for (int i = 0; i < contrastLevels.length; ++i) {
          if (newValue == contrastLevels[i]) {
            // Values that are not one of the four levels leave both the menu and contrastValue as
            // they were.
            setChoice(i);
            contrastValue = newValue;
            break;
          }
        }
      }
    }
    catch (Exception ex) {
    }
  }

  /**
   * After file events are received from the performer, check to see what type
   * of event just happened. Events 6, 16 and 19 disable the menu; event 18
   * enables it and applies the contrast stored in the profile.
   */
  public void onFileEvent(VueEvent ve) {

    // Ensure that the performer bean is valid and the page is not 3D.
    // If not, do nothing.

    if ((getPerformer() == null) || getPerformer().is3dPage()) {
      return;
    }

    // Disable the menu if the option is not available for the file.

    int eventType = ve.getEvent();
    // Availability is tested through the invert action's rule here, while enableAll uses the
    // anti-alias rule.
    if (!VueActionViewInvert.enableOption(getPerformer().getFileInfo())) {
      setEnabled(false);
      return;
    }

    switch (eventType) {
      case 18:
        setEnabledByCurrentState();
        contrastValue = getPerformer().getProfile().getInteger(
            "Options", contrastOptionKey, 0);
        selectContrastLevel(contrastValue);
        applyContrast();
        break;
      case 6:
      case 16:
      case 19:
        setEnabled(false);
        break;
      default:
        break;
    }
  }

  private void selectContrastLevel(int level) {
    // A stored value that is not one of the levels selects item 1 (66) in the menu, while
    // contrastValue keeps the stored value that applyContrast then sends.
    int item = 1;
    for (int i = 0; i < contrastLevels.length; ++i) {
      if (level == contrastLevels[i]) {
        item = i;
        break;
      }
    }
    setChoice(item);
  }

  /**
   * Enables/disables this menu depending on whether the option is available
   * for the current file.
   */
  protected void enableAll() {
    PAN_CtlFileInfo fi = getPerformer().getFileInfo();
    boolean enabled = VueActionViewAntiAlias.enableOption(fi);
    setEnabled(enabled);
  }
}
