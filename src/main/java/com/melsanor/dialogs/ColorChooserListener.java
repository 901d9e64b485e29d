package com.melsanor.dialogs;

import java.awt.Color;
import java.awt.Component;

/**
 * Interface to be implemented in order to support notification of the occurrence of various events
 * on a {@link ColorPickerPopup} instance.
 */
public interface ColorChooserListener
{
  /**
   * This method is invoked when a selected <code>Color</code> from the {@link ColorPickerPopup}
   * is raised.
   * <P>
   * This may be an invocation from user choosing a color from the color swatch panel by clicking on
   * it, or an invocation from user choosing a color from the color chooser dialog.
   * 
   * @param e
   *          the source <code>Component</code> that triggers the event
   * @param color
   *          the chosen <code>Color</code>
   */
  void onColorChosen(Component e, Color color);

}
