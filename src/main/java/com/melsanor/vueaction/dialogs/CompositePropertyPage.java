package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.DialogPage;
import com.melsanor.dialogs.VueBasicDialog;

/**
 * Page that can hold child pages. setConfiguration and setReadOnly are forwarded to each child.
 */
public abstract class CompositePropertyPage extends PropertyPageBase implements DialogPage
{
  /**
    * CompositePropertyPage constructor.
    */
   public CompositePropertyPage(VueBasicDialog targetDialog)
   {
      super(targetDialog);
   } 
   //--------------------------------------------------------------------------
   // getName - implements method in DialogPage interface
   //--------------------------------------------------------------------------
   public String getName()
   {
      return getTitle();
   }
   //--------------------------------------------------------------------------
   //getChildren - returns the child pages; none by default
   //--------------------------------------------------------------------------
   public DialogPage[] getChildren()
   { 
      // Null marks a leaf page, and the forwarding methods return early on it.
      return null; 
   }
   //--------------------------------------------------------------------------
   //isChanged - implements method in DialogPage interface
   //--------------------------------------------------------------------------
   public boolean isChanged()
   {
      return false;
   }
   //--------------------------------------------------------------------------
   // validateProperties - always valid
   //--------------------------------------------------------------------------
   public boolean validateProperties()
   {
      return true;
   }
   //--------------------------------------------------------------------------
   // setProperties - does nothing
   //--------------------------------------------------------------------------
   public void setProperties(Object arg)
   {
   }
   //--------------------------------------------------------------------------
   // selectNotify - does nothing
   //--------------------------------------------------------------------------
   public void selectNotify() 
   {
   }

   /**
    * Set the configuration properties for this page
    * @param arg contains the configuration parameters.
    */
   public void setConfiguration(Configuration arg)
   {
      // Every child must be a CompositePropertyPage, or the cast below throws.
      DialogPage[] cprops = getChildren();
      
      if (cprops == null)
         return;
         
      for(int i = 0; i < cprops.length; i++)
       ((CompositePropertyPage)cprops[i]).setConfiguration(arg); 
} 
   //--------------------------------------------------------------------------
   //setReadOnly - sets the pages(Panel) to be read only
   //--------------------------------------------------------------------------
   public void setReadOnly(boolean isreadonly)
   { 
      // The same rule applies as in setConfiguration: children must be CompositePropertyPage.
      DialogPage[] cprops = getChildren();

      if (cprops == null)
         return;

      for(int i = 0; i < cprops.length; i++)
         ((CompositePropertyPage)cprops[i]).setReadOnly(isreadonly); 
   }
}
