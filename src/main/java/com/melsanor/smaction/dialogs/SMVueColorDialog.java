/*
 * Picks a single color. setColor remembers the incoming color and shows it in the chooser, or
 * shows profile color slot 1 when it is null. OK reports a change only if the chooser color
 * differs from the remembered one, and RESET clears the color to null and always reports a change.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.GUIFactory;

import java.awt.Color;
import java.awt.Window;

public final class SMVueColorDialog extends VueBasicDialog {
   /**
    * Array positions are the button indices that buttonAction switches on.
    */
   public static final String[] BUTTON_LABELS = new String[] { "OK", "RESET", "CANCEL" };

   private CColorChooser colorChooser;

   private Color color;

   public SMVueColorDialog(final Window parent) {
      super(parent, "COLOR", BUTTON_LABELS, null, true);
      colorChooser = GUIFactory.createColorChooser();
      color = null;
      center();
   }

   @Override
   protected void buildDialog() {
      super.buildDialog();
      addToCenter(colorChooser);
   }

   public Color getColor() {
      return color;
   }

   public void setColor(Color value) {
      color = value;
      if (value == null) {
         value = SMColorsConfiguration.getColor(getFrame().getProfile(), 1);
      }
      colorChooser.setColor(value.getRGB());
   }

   @Override
   protected void buttonAction(final int button) {
      switch (button) {
      case 0:
         final Color colors = colorChooser.getColor();
         // When the remembered color is null, equals is false, so OK always reports a change.
         setResult(!colors.equals(color));
         if (getResult()) {
            color = colors;
         }
         close();
         break;
      case 1:
         // A null result tells the caller to fall back to the default color.
         color = null;
         setResult(true);
         close();
         break;
      default:
         super.buttonAction(button);
      }
   }
}
