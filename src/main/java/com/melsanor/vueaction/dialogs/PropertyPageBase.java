package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPropertyPage;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Base for dialog pages. It owns a stacked panel and passes resource lookups and warnings to the
 * parent dialog.
 */
public abstract class PropertyPageBase implements CPropertyPage, PropertiesPanel
{
   private CPanel panel = null;
   /** Default Gap */
   public static final int DEFAULT_GAP=8;
   private VueBasicDialog dialog;
   /**
    * PropertyPageBase -Constructor
    */
   public PropertyPageBase(VueBasicDialog targetDialog)
   {
      panel = GUIFactory.createPanel(new StackLayout());
      panel.setBorder(null);
      dialog = targetDialog; //set the instance of the parent dialog
   }
   /**
    * Get the panel associated with this page
    */
   public CPanel getPanel()
   {
      return this.panel;
   }
   /**
    * Returns the parent dialog
    */
   public VueBasicDialog getDialog()
   {
      return this.dialog;
   }
   /**
    * Retrieves a resource string
    * @param key - the keyword for the resouces to be retrieved.
    */
   public final String getResource(String key)
   {
      return (getDialog().getResource(key));
   }
   /**
    * Retrieves an array of resource strings
    * @param keys  - array of the keywords
    */
   public final String[] getResources(String[] keys)
   {
      return (getDialog().getResources(keys));
   }
   /**
    * getTitle returns the title of the page
    */
   public abstract String getTitle();
   /**
    * Set the properties for the page;
    * @param arg contains the properties to set.
    */
   public abstract void setProperties(Object arg);
   /**
    * validateProperties
    * @return true if valid otherwise false
    */
   public abstract boolean validateProperties();
   /**
    * Updates the given properties with the page properties
    */
   public abstract void updateProperties();
   /**
    * selectNotify - this method is called by the property sheet when
    * this page is selects
    */
   public abstract void selectNotify();
   /**
    * Show a warning and focus a textfield
    * @param warning  Warning string
    * @param warningField Textfield to focus
    */
   protected void showWarningAndFocus(String warning, CTextField warningField)
   {
      getDialog().showWarning(warning);
      // When there is no field, or the field already has focus, only the warning is shown.
      if ((warningField == null) || warningField.hasFocus())
         return;
      warningField.requestFocus();
      // The caret is placed at the end of the current selection after focusing.
      warningField.setCaretPosition(warningField.getSelectionEnd());
   }
   //------------------------------------------------------------------------------
   // setComponentEnabled - Enable or disable a component (e.g., CTextField, 
   //                       CTextArea) */
   //------------------------------------------------------------------------------
   void setComponentEnabled(CComponent component, boolean flag) 
   {
      if (component != null) 
      {
         component.setEnabled(flag);
         // Text components are also made read-only, so a disabled field cannot be edited.
         if (component instanceof CTextComponent)
         {
            ((CTextComponent)component).setEditable(flag);
         }
      }
   }

   //------------------------------------------------------------------------------
   // getVariableNames - Retrieve variable names for variable combo */
   //------------------------------------------------------------------------------
   protected String[] getVariableNames() 
   {
      Properties props = new Properties();
      try 
      {
         // If reading the system properties throws, for example a SecurityException, the empty
         // Properties is kept. The list then holds only the prompt entry.
         props = System.getProperties();
      }
      catch(Throwable ex)
      {
      }

      // Slot 0 is reserved for the prompt entry. For example, 40 properties give an array of 41.
      String[] retVal = new String[props.size() + 1];
      retVal[0] = getResource("INSERTVARIABLE");
      Enumeration keys = props.keys();
      int count = 1;
      while (keys.hasMoreElements()) 
      {
         // A key that is not a String would throw ClassCastException here.
         retVal[count++] = (String) keys.nextElement();
      }

      return retVal;
   }
}
