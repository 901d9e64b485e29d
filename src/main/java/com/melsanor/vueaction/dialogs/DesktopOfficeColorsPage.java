/*
 * Shows four colour buttons and moves colours between them and four background colour slots of a
 * shared configuration. The caller passes the configuration to setConfiguration first. The first
 * getPage call then creates the buttons from the current slot colours and builds the form, and
 * later calls reuse that panel. updateProperties copies the buttons' colours back into the same
 * slots, so it relies on the buttons that getPage created. setReadOnly may be called before or
 * after getPage, because the flag is kept and applied when the buttons are made.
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
 * The four buttons edit background colour slots 4, 5, 7 and 8. The same indices must be used in
 * initButtons and updateProperties.
 */
public class DesktopOfficeColorsPage extends ColorButtonPage
{
   /**
    * All four buttons stay null until initButtons runs on the first getPage call, and setReadOnly
    * checks for this before touching them.
    */
   private CButton documentButton    = null;
   private CButton spreadsheetButton = null;
   private CButton databaseButton    = null;
   private CButton archiveButton     = null;
   
   /**
    * Kept as a field so that a setReadOnly call made before the buttons exist still takes effect
    * when initButtons creates them.
    */
   boolean readOnly = false;
   /**
    * Null until setConfiguration is called; getBackgroundColor and updateProperties dereference it
    * without a check.
    */
   private Configuration   configuration = null;
   /**
    * Caches the built panel, so initButtons runs at most once for this page.
    */
   private Component       page = null;
   /**
    * DesktopOfficeColorsPage constructor
    */
   public DesktopOfficeColorsPage(VueBasicDialog targetDialog)
   {
      super(targetDialog);
   }
   //-------------------------------------------------------------------------------------
   // initButtons -   
   //-------------------------------------------------------------------------------------
   protected void initButtons()
   {
      // These indices must match the ones written in updateProperties.
      documentButton    = super.createColorButton(getBackgroundColor(4));
      spreadsheetButton = super.createColorButton(getBackgroundColor(5));
      databaseButton    = super.createColorButton(getBackgroundColor(7));
      archiveButton     = super.createColorButton(getBackgroundColor(8));
      
      // Applying the stored flag here covers the case where setReadOnly ran earlier and skipped
      // the buttons while they were still null.
      boolean isEnabled = !readOnly;
      documentButton.setEnabled(isEnabled);
      spreadsheetButton.setEnabled(isEnabled);
      databaseButton.setEnabled(isEnabled);
      archiveButton.setEnabled(isEnabled);

   }
   //-------------------------------------------------------------------------------------
   // getBackgroundColor - 
   //-------------------------------------------------------------------------------------
   private Color getBackgroundColor(int index)
   {
      // Reads one slot of the configuration's background colours. For example, index 4 gives the
      // colour the document button starts with.
      return(this.configuration.getBackColorConfiguration().getColor(index));
   }
   //-------------------------------------------------------------------------------------
   // setReadOnly -
   //-------------------------------------------------------------------------------------
   public void setReadOnly(boolean readtype)
   {
      this.readOnly = readtype;
      boolean isEnabled = !this.readOnly;
      
      // All four buttons are created together in initButtons, so checking one covers them all.
      if (documentButton != null)
      {
         documentButton.setEnabled(isEnabled);
         spreadsheetButton.setEnabled(isEnabled);
         databaseButton.setEnabled(isEnabled);
         archiveButton.setEnabled(isEnabled);
      }
   }
   //-------------------------------------------------------------------------------------
   // getPage -
   //-------------------------------------------------------------------------------------
   public Component getPage()
   {
      // Returning the cached panel keeps the buttons, and any colours already picked on them, from
      // being recreated from the configuration.
      if (page != null)
      {
         return page;
      }
      // setConfiguration must be called before this point, because initButtons reads the
      // configuration.
      this.initButtons();

      // The leading 6dlu column indents the rows beneath each section heading.
      FormLayout layout = new FormLayout("6dlu, pref, 10dlu, pref, 10dlu, default:grow");

      DefaultFormBuilder builder = new DefaultFormBuilder(layout);

      builder.setLeadingColumnOffset(1);
      builder.setDefaultDialogBorder();

      builder.appendSeparator(getResource("DOCUMENT"));
      builder.nextLine();
      // The label goes in the first pref column and the button in the second, after the 10dlu gap;
      // the growing last column takes any spare width.
      builder.append(getResource("BACKGROUND_NOACCKEY"), (Component) documentButton);
      // nextLine moves to a new row, so each separator and each label-button pair has a row of its
      // own; the last pair needs none because nothing follows it.
      builder.nextLine();

      builder.appendSeparator(getResource("SPREADSHEET"));
      builder.nextLine();
      builder.append(getResource("BACKGROUND_NOACCKEY"), (Component) spreadsheetButton);
      builder.nextLine();

      builder.appendSeparator(getResource("DATABASE"));
      builder.nextLine();
      builder.append(getResource("BACKGROUND_NOACCKEY"), (Component) databaseButton);
      builder.nextLine();

      builder.appendSeparator(getResource("ARCHIVE"));
      builder.nextLine();
      builder.append(getResource("BACKGROUND_NOACCKEY"), (Component) archiveButton);
      page = builder.getPanel();

      return page;
   }
   //--------------------------------------------------------------------------
   // setConfiguration -
   //--------------------------------------------------------------------------
   public void setConfiguration( Configuration configarg)
   {
      // This only stores the reference. Once getPage has built the buttons, a new configuration
      // changes where updateProperties writes, but not the colours the buttons show.
      this.configuration = configarg;
   }
   //--------------------------------------------------------------------------
   // updateProperties -
   //--------------------------------------------------------------------------
   public void updateProperties()
   {
      // Each slot is written only when its button has a colour in the map.
      BackgroundColorConfiguration backColorConfig = this.configuration.getBackColorConfiguration();
      Color tmpcolor = super.getButtonColor(documentButton);

      if (tmpcolor != null)
      {
         // The colour is written into the configuration's slot object in place, and this page
         // saves nothing else.
         backColorConfig.setColor( 4, tmpcolor );
      }
      
      tmpcolor = super.getButtonColor(spreadsheetButton);
      if (tmpcolor != null)
      {
         backColorConfig.setColor( 5, tmpcolor );
      }
      
      tmpcolor = super.getButtonColor(databaseButton);
      if (tmpcolor != null)
      {
         backColorConfig.setColor( 7, tmpcolor );
      }
      
      tmpcolor = super.getButtonColor(archiveButton);
      if (tmpcolor != null)
      {
         backColorConfig.setColor( 8, tmpcolor );
      }
      
   }
   //--------------------------------------------------------------------------
   // getTitle -
   //--------------------------------------------------------------------------
   public String getTitle()
   {
      return (getResource("DESKTOP_OFFICE"));
   }
  
}
