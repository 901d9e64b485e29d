/*
 * Shows two colour buttons and moves colours between them and two background colour slots of a
 * shared configuration. setConfiguration supplies the configuration, the first getPage call
 * creates the buttons from the stored colours and builds the form, and later calls return the same
 * panel. updateProperties writes the buttons' colours back to the configuration, so it depends on
 * getPage having created them. The read-only flag is kept in a field and applied whenever the
 * buttons exist.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.BackgroundColorConfiguration;
import com.melsanor.common.Configuration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

/**
 * The two buttons edit background colour slots 2 (mono) and 3 (colour). The same indices must be
 * used in initButtons and updateProperties.
 */
public class GraphicsColorsPage extends ColorButtonPage
{
   /**
    * Both buttons stay null until the first getPage call creates them.
    */
   private CButton monoButton  = null;
   private CButton colorButton = null;
   
   /**
    * initButtons reads this flag, so a setReadOnly call made before the page exists still disables
    * the buttons once they are created.
    */
   boolean readOnly = false;
   /**
    * Must be set through setConfiguration before getPage or updateProperties, because both
    * dereference it.
    */
   private Configuration configuration = null;
   private Component     page = null;
   /**
    * GraphicsColorsPage constructor
    */
   public GraphicsColorsPage(VueBasicDialog targetDialog)
   {
      super(targetDialog);
   }
   //-------------------------------------------------------------------------------------
   // initButtons -   
   //-------------------------------------------------------------------------------------
   protected void initButtons()
   {
      // These indices must match the ones written in updateProperties.
      monoButton  = super.createColorButton(getBackgroundColor(2));
      colorButton    = super.createColorButton(getBackgroundColor(3));
      
      boolean isEnabled = !readOnly;
      
      colorButton.setEnabled(isEnabled);
      monoButton.setEnabled(isEnabled);

   }
   //-------------------------------------------------------------------------------------
   // getBackgroundColor - 
   //-------------------------------------------------------------------------------------
   private Color getBackgroundColor(int index)
   {
      return(this.configuration.getBackColorConfiguration().getColor(index));
   }
   //-------------------------------------------------------------------------------------
   // getPage -
   //-------------------------------------------------------------------------------------
   public Component getPage()
   {
      // The cached panel is returned as it is, and the buttons are not reloaded from the
      // configuration on later calls.
      if (page != null)
      {
         return page;
      }
      // setConfiguration must be called before this point, because initButtons reads the
      // configuration.
      this.initButtons();

      // The columns are an indent column, a label column, a gap, a button column, another gap and
      // a growing filler.
      FormLayout layout = new FormLayout("6dlu, pref, 10dlu, pref, 10dlu, default:grow");

      DefaultFormBuilder builder = new DefaultFormBuilder(layout);

      // With an offset of one, the appended labels and buttons start after the 6dlu indent column.
      builder.setLeadingColumnOffset(1);
      builder.setDefaultDialogBorder();

      builder.appendSeparator(getResource("MONORASTER"));
      builder.nextLine();
      builder.append(getResource("BACKGROUND_NOACCKEY"), (Component) monoButton);
      builder.nextLine();

      builder.appendSeparator(getResource("COLORRASTER"));
      builder.nextLine();
      builder.append(getResource("BACKGROUND_NOACCKEY"), (Component) colorButton);
      // No nextLine follows the last row, because nothing else is appended.
      page = builder.getPanel();

      return page;
   }
   //-------------------------------------------------------------------------------------
   // setConfiguration -
   //-------------------------------------------------------------------------------------
   public void setConfiguration( Configuration configarg)
   {
      // Buttons that are already built keep their colours; a new configuration only changes where
      // updateProperties writes.
      this.configuration = configarg;
   }
   //-------------------------------------------------------------------------------------
   // updateProperties -
   //-------------------------------------------------------------------------------------
   public void updateProperties()
   {
      BackgroundColorConfiguration backColorConfig = this.configuration.getBackColorConfiguration();
      // Each slot is written only when its button has a colour in the map.
      Color tmpcolor = super.getButtonColor(monoButton);

      if (tmpcolor != null)
      {
         // Slot 2 here and slot 3 below are updated in place in the configuration's background
         // colour set.
         backColorConfig.setColor( 2, tmpcolor);
      }
      
      tmpcolor = super.getButtonColor(colorButton);
      if (tmpcolor != null)
      {
         backColorConfig.setColor( 3, tmpcolor);
      }
   }
   //-------------------------------------------------------------------------------------
   // setReadOnly -
   //-------------------------------------------------------------------------------------
   public void setReadOnly(boolean readtype)
   {
      // The flag is stored first, so it is kept even when the buttons do not exist yet.
      this.readOnly = readtype;
      boolean isEnabled = !this.readOnly;
      
      // Both buttons are created together in initButtons, so checking one covers both.
      if (colorButton != null)
      {
         colorButton.setEnabled(isEnabled);
         monoButton.setEnabled(isEnabled);
      }
   }
   //-------------------------------------------------------------------------------------
   // getTitle -
   //-------------------------------------------------------------------------------------
   public String getTitle()
   {
      return (getResource("GRAPHICS"));
   }
  
}
