package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.ColorChooserListener;
import com.melsanor.dialogs.ColorPickerPopup;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.mrkaction.ColorIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

/**
 * Base for pages built from colour swatch buttons. The colour behind each button is kept in a map
 * rather than read back from its icon.
 */
public abstract class ColorButtonPage extends CompositePropertyPage implements ColorChooserListener, ActionListener 
{
   private ColorPickerPopup colorPopup = null;
   /**
    * Maps each button to its colour. A button without an entry has no colour, and getButtonColor
    * returns null for it.
    */
   private Hashtable colorByButton = new Hashtable();

   /**
    * Constructor
    */
   public ColorButtonPage(VueBasicDialog targetDialog) 
   {
      super(targetDialog);
   }
   /** 
   * Creates a button with specified color on face
   */
   protected CButton createColorButton(Color color) 
   {
      return this.createColorButton(color, this);
   }
     
   /**
   * Create a button with specified color on face using the given actionlistener
   */
   protected CButton createColorButton(Color color, ActionListener listener) 
   {
   	final Dimension buttonSize = new Dimension(24, 24);
   	
      CButton button = GUIFactory.createButton("");
      button.setBorder(null);
      button.setPreferredSize(buttonSize);
      button.setIcon(this.createColorIcon(color));
      
      if (listener != null) 
      {
         button.addActionListener(listener);
      }
      // A null colour is not stored, so the button reads back as having no colour.
      if (color != null) 
         this.colorByButton.put(button, color);
         
      return button;
   }

   /**
    * create color icon
    */
   protected CIcon createColorIcon(Color color) 
   {
   	// The 16-pixel icon sits inside the 24x24 button.
   	final int buttonSize = 16;
      return new ColorIcon(color, buttonSize);
   }

   /**
   * setButtonColor
   * @param button - The button for which the color is being set
   * @param color  - The color to set for the button
   */
   protected void setButtonColor(CButton button, Color color) 
   {
      button.setIcon(this.createColorIcon(color));
      button.repaint();
      if (color != null) 
      {
         this.colorByButton.put(button, color);
      }
      else
      {
         // Removing the entry makes later reads return null, which the updateProperties methods
         // skip.
         this.colorByButton.remove(button);
      }
   }
   //Button Color
   protected Color getButtonColor(CButton button)
   {
      return (Color)this.colorByButton.get(button);
   }
   //Pop up the color chooser below the button
   public void actionPerformed(ActionEvent e) 
   {
   	final int horizontalOffset = 0;
      Component source = (Component)e.getSource();
      Rectangle bounds = source.getBounds();

      // A new popup is created on each click and placed just below the source button, offset by
      // the button's height.
      this.colorPopup = new ColorPickerPopup(this.getDialog(), source);
      this.colorPopup.setListener(this);
      this.colorPopup.showPopup(horizontalOffset, bounds.height);
   }

   //colorChooser call back when choice is made
   public void onColorChosen(Component source, Color color) 
   {
      // The source must be a CButton, or the cast throws.
      this.setButtonColor((CButton)source, color);
  }
}
