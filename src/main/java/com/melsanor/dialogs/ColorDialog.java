/*
 * Color picker dialog: after the superclass builds, it places a borderless color chooser, created
 * with the instance, in the center. getColor and setColor read and write the chooser directly,
 * before or after it is shown.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.GUIFactory;

import java.awt.Color;
import java.awt.Window;

public class ColorDialog extends VueBasicDialog
{
   public static final String[] BUTTONS = {"OK", "CANCEL"};
   
   private final CColorChooser colorChooser = GUIFactory.createColorChooser();
   
   public ColorDialog(Window parent)
   {
      super(parent, "COLOR", BUTTONS, null, true);
   }
   
   protected void buildDialog()
   {
      super.buildDialog();
      colorChooser.setBorder(null);
      addToCenter(colorChooser);
   }
   
   public Color getColor()
   {
      return colorChooser.getColor();
   }
   
   public void setColor(Color color)
   {
      colorChooser.setColor(color);
   }
}
