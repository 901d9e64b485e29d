/*
 * Adds a BorderLayout arrangement to BaseDialog. buildDialog gives the container a center panel
 * and places the OK and cancel button panels on the page-end or line-end side, depending on the
 * stacking flag. The page-start, page-end, line-start and line-end panels are each created on the
 * first call to their getter and added to the container then, so a region no one uses stays empty.
 * Subclasses fill the dialog through the addTo methods, which ignore null components.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;

public abstract class LayoutDialog extends BaseDialog
{
   private CPanel centerPanel = null;
   private CPanel afterPanel = null;
   private CPanel beforePanel = null;
   private CPanel lastPanel = null;
   private CPanel firstPanel = null;

   /**
    * Passes null extra cancels, so only the default OK and CANCEL keys become buttons, both in the
    * OK panel.
    */
   public LayoutDialog(Container parent, Dialog toCancel)
   {
      this(parent, toCancel, null, true);
   }
   
   public LayoutDialog(Container parent, Dialog toCancel, boolean stackButtons)
   {
      this(parent, toCancel, null, stackButtons);
   }

   public LayoutDialog(Container parent, Dialog toCancel, String[] extraCancels, boolean stackButtons)
   {
      super(parent, toCancel, extraCancels, stackButtons);
   }
   
   public LayoutDialog(Container parent, Dialog toCancel, String[] okKeys, String[] extraCancels, boolean stackButtons)
   {
      super(parent, toCancel, okKeys, extraCancels, stackButtons);
   }

   /**
    * centerPanel is null until this runs, so an overriding subclass must call super before
    * addToCenter or getCenterPanel().add fails with a NullPointerException.
    */
   protected void buildDialog()
   {
      getContainer().setLayout(new BorderLayout(7,7));
      centerPanel = GUIFactory.createPanel(new BorderLayout());
      
      getContainer().add((Component) centerPanel, BorderLayout.CENTER);
      
      // Either button panel may still be null. applyButtonLayout skips a null panel, and the addTo
      // calls below ignore it, so an absent group creates no edge panel.
      applyButtonLayout();
      
      // When stacked, the OK panel goes to the page-end panel and the cancel panel to the top of
      // the line-end panel. Otherwise the two placements are swapped.
      if (isStackButtons())
      {
         addToLastPanel(getOkPanel());
         addToAfterPanel(getCancelPanel(), BorderLayout.BEFORE_FIRST_LINE);
      }
      else
      {
         addToAfterPanel(getOkPanel(), BorderLayout.BEFORE_FIRST_LINE);
         addToLastPanel(getCancelPanel());
      }
   }
   
   protected CPanel getCenterPanel()
   {
      return centerPanel;
   }
   
   /**
    * Lazily creates the line-end panel, with its own BorderLayout, and attaches it to the
    * container on first use.
    */
   protected CPanel getAfterPanel()
   {
      if (afterPanel == null)
      {
         afterPanel = GUIFactory.createPanel(new BorderLayout());
         getContainer().add((Component) afterPanel, BorderLayout.AFTER_LINE_ENDS);
      }
      return afterPanel;
   }
   
   protected CPanel getLastPanel()
   {
      if (lastPanel == null)
      {
         lastPanel = GUIFactory.createPanel(new BorderLayout());
         getContainer().add((Component) lastPanel, BorderLayout.AFTER_LAST_LINE);
      }
      return lastPanel;
   }
   
   protected CPanel getFirstPanel()
   {
      if (firstPanel == null)
      {
         firstPanel = GUIFactory.createPanel(new BorderLayout());
         getContainer().add((Component) firstPanel, BorderLayout.BEFORE_FIRST_LINE);
      }
      return firstPanel;
   }
   
   protected CPanel getBeforePanel()
   {
      if (beforePanel == null)
      {
         beforePanel = GUIFactory.createPanel(new BorderLayout());
         getContainer().add((Component) beforePanel, BorderLayout.BEFORE_LINE_BEGINS);
      }
      return beforePanel;
   }
   
   /**
    * The center panel uses a BorderLayout, so a call without a location targets its center region.
    */
   protected void addToCenter(CComponent panel)
   {
      if (panel != null)
         getCenterPanel().add((Component) panel);
   }
   
   
   protected void addToCenter(CComponent panel, Object location)
   {
      if (panel != null)
         getCenterPanel().add((Component) panel, location);
   }
   
   /**
    * Puts the component in the center of the line-end panel. The button panel placed by
    * buildDialog sits at that panel's page-start.
    */
   protected void addToAfterPanel(CComponent panel)
   {
      addToAfterPanel(panel, BorderLayout.CENTER);
   }
   
   protected void addToAfterPanel(CComponent panel, Object location)
   {
      if (panel != null)
         getAfterPanel().add((Component) panel, location);
   }
   
   protected void addToBeforePanel(CComponent panel)
   {
      if (panel != null)
         getBeforePanel().add((Component) panel);
   }
   
   protected void addToLastPanel(CComponent panel)
   {
      if (panel != null)
         getLastPanel().add((Component) panel);
   }
   
   protected void addToFirstPanel(CComponent panel)
   {
      if (panel != null)
         getFirstPanel().add((Component) panel);
   }
}
