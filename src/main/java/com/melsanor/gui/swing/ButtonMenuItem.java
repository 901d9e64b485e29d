package com.melsanor.gui.swing;

import javax.swing.AbstractButton;

/**
 * 
 * This class exists so that we can override the getUIClassID method form the swing menu button
 * 
 */
public class ButtonMenuItem extends SButtonMenu {

  /**
   * Creates the menu item, passing all arguments to SButtonMenu.
   * 
   * @param firstOption
   * @param mode
   * @param secondOption
   * @param button
   */
  public ButtonMenuItem( boolean firstOption, int mode, boolean secondOption, AbstractButton button ) {
    // All arguments are passed unchanged to SButtonMenu.
    super( firstOption, mode, secondOption, button );

  }
  
  /**
   * The UI ID comes from getMenuUIClassID, so the look and feel resolves the menu UI instead of
   * the default button UI.
   */
  public String getUIClassID() {
      // overriden so that we can return the correct UI from LAF
      return getMenuUIClassID();
  }

}
