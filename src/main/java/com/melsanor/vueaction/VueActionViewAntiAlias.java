package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.event.VueEvent;

/**
 * The VueActionViewAntiAlias class represents "Smooth Fonts", a one-item multi
 * menu that is placed in the "View" menu to provide the user with the option of
 * turning font smoothing on or off. The option is stored in the profile and
 * applied again when a new file is loaded.
 */
public class VueActionViewAntiAlias extends VueActionMultiMenu {

  //
  // *** STATIC FIELDS ***
  //

  /** Items in this menu are turned on or off. */
  private static final String[] antiAliasLabels = new String[] { 
    "VIEW_IMAGE_ANTIALIAS" };

  //
  // *** INSTANCE FIELDS ***
  //

  /** Selection state for smooth fonts. */
  private long antiAliasState = 0;

  /** Name of the value stored in the profile for antialiasing */
  private static final String antiAliasOptionKey = "AntiAlias";

  //
  // *** CONSTRUCTORS ***
  //

  /**
   * Create a new VueActionViewAntiAlias object. The menu created from this
   * object registers itself as a listener for view and collaboration events.
   */
  public VueActionViewAntiAlias() {
    // One unnamed item; index 0 is the only choice that setChoice touches.
    super(null, null, antiAliasLabels, null);

    // Create a menu with a checkable item which is not mutually exclusive.

    setCheckboxes(true);
    setExclusion(false);

    // Activate this menu to allow automatic listener registration.

    setViewListener(true);
    setCollaborationEventListener(true);
  }

  //
  // *** ACTIONS ***
  //

  /**
   * "View / Image / Smooth Fonts"
   * 
   * Toggles the anti-alias state and applies it.
   * 
   * @param index
   *          The index of the selected menu item.
   * 
   * @see #applyOption
   * @see #enableOption
   */
  public void choiceAction(int index) {
    // Compute the new selection state. If the option is currently true,
    // swap it for false. Otherwise save it as true.
    antiAliasState = (antiAliasState == 1) ? 0 : 1;
    applyOption();
  }

  //
  // *** HELPER METHODS ***
  //

  /**
   * Initialize the anti-alias state based on the settings stored in the profile.
   */
  private void loadOption() {
    // When the profile has no entry, the default of 1 turns smoothing on.
    antiAliasState = getProfile().getInteger("Options", antiAliasOptionKey,
        1);
    setChoice(0, (antiAliasState == 1));
  }

  /**
   * Save the anti-alias state to the profile
   */
  private void saveOption() {
    getProfile().addBoolean("Options", antiAliasOptionKey,
        (antiAliasState == 1));
  }

  /**
   * Apply the value of anti-alias and save to the profile.
   */
  private void applyOption() {
    // image property 1 is anti-aliasing
    if (getPerformer().getImageEx(1) == antiAliasState) {
      // Both setting and saving are skipped when the performer already holds the value, so an
      // unchanged state is never written to the profile.
      return;
    }
    // saved first: setting it reloads the page, which loads the saved option again
    saveOption();
    getPerformer().setImageEx(1, antiAliasState);
  }

  /**
   * Anti-aliasing is available for all file types except type 0.
   */
  public static boolean enableOption(PAN_CtlFileInfo fi) {
    return (fi != null) && (fi.getType() != 0);
  }

  /**
   * When an image property is set elsewhere, update the menu item to match
   * the anti-alias value carried by the event.
   */
  public void onViewEvent(VueEvent e) {
    // Handle only the event that sets the image property.
    if (e.getEvent() != 3026) {
      return;
    }

    // Obtain the property code and value in order to handle them
    // separately.

    Object data[] = null;
    try {
      // The parameter is expected to be an array holding an Integer property code and a Long
      // value; any other shape is dropped by the catch.
      data = (Object[]) e.getParameter();
      int key = ((Integer) data[0]).intValue();

      // Set the state of the menu item based on the value
      // in the event.
      if (key == 1) {
        antiAliasState = ((Long) data[1]).longValue();
        setChoice(0, (antiAliasState == 1));
      }
    }
    catch (Exception ex) {
      // Ignore events whose parameter is not in the expected form.
    }
  }

  public void onFileEvent(VueEvent ve) {
    // 3D pages are ignored entirely and keep the current menu state.
    if ((getPerformer() == null) || getPerformer().is3dPage()) {
      return;
    }

    int eventType = ve.getEvent();
    if (!enableOption(getPerformer().getFileInfo())) {
      setEnabled(false);
      return;
    }

    switch (eventType) {
      case 18:
        setEnabledByCurrentState();
        // On event 18 the profile value is loaded and pushed to the performer, so the saved option
        // is restored for each new file.
        loadOption();
        applyOption();
        setChoice(0, (antiAliasState == 1));
        break;
      case 6:
      case 19:
        setEnabled(false);
        break;
      default:
        break;
    }
  }

  /**
   * Enable the menu depending on the result of calling enableOption().
   * 
   * @see #enableOption
   */
  protected void enableAll() {
    setEnabled(enableOption(getPerformer().getFileInfo()));
  }
}
