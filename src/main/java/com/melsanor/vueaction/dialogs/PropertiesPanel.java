package com.melsanor.vueaction.dialogs;

import com.melsanor.gui.CPanel;

/**
 * A page of a tabbed properties dialog: it shows its controls in a panel, takes the properties to
 * edit, checks the values entered and writes them back.
 */
public interface PropertiesPanel
{
   /** @return the panel holding the page's controls */
   CPanel getPanel();

   /** @return the title of the page's tab */
   String getTitle();

   /** Takes the properties the page edits. */
   void setProperties(Object properties);

   /** @return whether the values entered are valid */
   boolean validateProperties();

   /** Writes the values entered into the properties. */
   void updateProperties();

   /** Called when the page is selected. */
   void selectNotify();
}
