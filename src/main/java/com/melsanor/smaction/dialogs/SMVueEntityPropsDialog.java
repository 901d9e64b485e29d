/*
 * Shows the attributes, extents and mass properties of the current selection as three tabs in a
 * non-modal dialog. The constructor registers for model events and creates the pages. buildDialog
 * then adds the pages in a fixed order, restores the last tab from the user profile, and fills
 * every page. Tab changes, model events and filter changes refresh the pages. close saves the tab
 * to the profile, unregisters the listener, and keeps the dialog size in a static field that the
 * next show applies. getDialogState and setDialogState carry the tab index and the mass options in
 * a Hashtable.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DialogState;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.EventObject;
import java.util.Hashtable;

/** 
 * A non-modal tabbed dialog used for displaying the attributes, extents
 * and mass properties of a selected entity.
 */
public class SMVueEntityPropsDialog extends VueBasicDialog implements CChangeListener, VueModelListener
{
   /**
    * Keys into the DialogState Hashtable: the tab index is stored under 0 and the mass property
    * options under 1.
    */
   private static final Integer      TAB_STATE_KEY                = new Integer(0);
   private static final Integer      MASS_OPTIONS_KEY             = new Integer(1);

   /**
    * Profile entry, in the "SMView" section, that keeps the last tab index from one dialog to the
    * next.
    */
   private static final String       TAB_SELECTION_PROFILE_KEY    = "SM_ENTITY_PROPS_TAB_SELECTION";                  //$NON-NLS-1$

   /**
    * These indexes match the order in which buildDialog adds the pages: attributes, extents, mass
    * properties. getCurrentTabIndex and stateChanged rely on that order.
    */
   private static final int          TAB_ATTRIBUTES               = 0;
   private static final int          TAB_EXTENTS                  = 1;
   private static final int          TAB_MASS_PROPERTIES          = 2;

   private static final String[]     closeButtonNames             = { "CLOSE" };                       //$NON-NLS-1$

   private CTabbedPane               tabbedPane;

   private AttributesPage            attributesPage;
   private MassPropertiesPage        massPropertiesPage;
   private ExtentsPage               extentsPage;

   /**
    * -1 means the value has not been read yet. getSelectedTab loads it from the profile on first
    * use, and stateChanged ignores any change event raised before then.
    */
   private int                       selectedTab                  = -1;
   /**
    * Static, so all instances share it. It holds the size at the last close and is applied by the
    * next show.
    */
   private static Dimension          lastDialogSize               = null;

   /**
    * The size right after show lays the dialog out. The resize listener keeps the dialog from
    * shrinking below it.
    */
   private Dimension                 minimumSize                  = null;

   public SMVueEntityPropsDialog(Window f)
   {
      super(f, "ECAD_ENTITYPROPERTIES", null, closeButtonNames, false);   //$NON-NLS-1$
      setModal(false);
      setResizable(true);
      addResizeListener();

      // close removes this listener again.
      getFrame().getVueEventBroadcaster().addModelListener(this);
      createTabs();
   }

   /**
    * @see javax.swing.JDialog#show()
    */
   public void show()
   {
      super.show();

      // Taken before the saved size is applied, so the minimum is the laid-out size, not the
      // restored one.
      minimumSize = new Dimension(getWidth(), getHeight());
      
      if (lastDialogSize != null)
         setSize(lastDialogSize);
   }

   private void addResizeListener()
   {
      addComponentListener(new ComponentAdapter() {
         public void componentResized(ComponentEvent e)
         {
            // Stays null until the first show, so no clamping happens before that. Example: with a
            // minimum of 400x300, a resize to 350x500 becomes 400x500.
            if (minimumSize != null)
               setSize(Math.max(minimumSize.width, getWidth()), Math.max(minimumSize.height, getHeight()));
         }
      });
   }

   private void createTabs()
   {
      tabbedPane = GUIFactory.createTabbedPane();
      tabbedPane.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
      tabbedPane.addChangeListener(this);

      // Add pages
      attributesPage = new AttributesPage(this);
      massPropertiesPage = new MassPropertiesPage(this);
      // Mass properties are read-only only in a collaboration session where this user is not the
      // controller and the view is locked.
      massPropertiesPage.setReadOnly(isReadOnlyInSession());
      extentsPage = new ExtentsPage(this);
   }

   private boolean isReadOnlyInSession()
   {
      CollaborationBean collaborationBean = getPerformer().getCollaborationBean();
      if (collaborationBean != null && collaborationBean.isInSession())
      {
         boolean collaborationController = collaborationBean.isController();
         boolean lockable = collaborationBean.isViewLocked();

         return !collaborationController && lockable;
      }
      
      return false;
   }

   public void close()
   {
      // Closes the mass page before the performer check, so it runs even when the rest of close is
      // skipped.
      massPropertiesPage.close();
      
      VueBean perfomer = getPerformer();
      if (perfomer == null)
         return;

      perfomer.getProfile().addInteger("SMView", TAB_SELECTION_PROFILE_KEY, getCurrentTabIndex());
      getFrame().getVueEventBroadcaster().removeModelListener(this);
      notifyDialogState(1);
      super.close();

      // Read after super.close and stored for the next show of any instance.
      lastDialogSize = getSize();
   }

   private int getCurrentTabIndex()
   {
      Component selectedPage = tabbedPane.getSelectedComponent();

      // Compares components rather than indexes. Any other page, or no selection, maps to the
      // attributes tab.
      if (selectedPage == tabbedPane.getComponentAt(TAB_EXTENTS))
         return TAB_EXTENTS;
      else if (selectedPage == tabbedPane.getComponentAt(TAB_MASS_PROPERTIES))
         return TAB_MASS_PROPERTIES;
      else
         return TAB_ATTRIBUTES;
   }

   protected void buildDialog()
   {
      super.buildDialog();

      tabbedPane.add(attributesPage.getPage());
      tabbedPane.setTitleAt(TAB_ATTRIBUTES, getResource("ATTRIBUTES"));  //$NON-NLS-1$

      tabbedPane.add(extentsPage.getPage());
      tabbedPane.setTitleAt(TAB_EXTENTS, getResource("EXTENTS"));        //$NON-NLS-1$

      tabbedPane.add(massPropertiesPage.getPage());
      tabbedPane.setTitleAt(TAB_MASS_PROPERTIES, getResource("MEASURE_MASSPROPS"));        //$NON-NLS-1$

      addToCenter(tabbedPane, "Center");

      // With a PMI entity selected, open the attributes tab instead of the
      // mass properties tab.
      if (isPMIEntitySelected() && getSelectedTab() == 2) 
      {
         setSelectedTab(TAB_ATTRIBUTES);
      }
      
      // getSelectedTab reads the profile on its first call and maps values outside 0..2 to 0.
      // Example: a stored 5 selects the attributes tab.
      applySelectedTab();
      updateAllPages();
      notifyDialogState(0);
   }

   public int getSelectedTab()
   {
      if (selectedTab == -1)
      {
         selectedTab = getPerformer().getProfile().getInteger("SMView", TAB_SELECTION_PROFILE_KEY, 0);
         if (selectedTab < 0 || selectedTab > 2)
            selectedTab = 0;
      }

      return selectedTab;
   }

   public void setSelectedTab(int selectedTab)
   {
      this.selectedTab = selectedTab;
      // While the dialog is hidden, only the field changes; buildDialog applies it when the dialog
      // is built.
      if (isVisible())
         applySelectedTab();
   }

   private void applySelectedTab()
   {
      tabbedPane.setSelectedIndex(getSelectedTab());
   }

   private void updateAllPages()
   {
      attributesPage.update();
      massPropertiesPage.update();
      extentsPage.update();
   }

   /** 
    * Tracks the selected tab and refreshes the unit of the page shown.
    *
    * @param evt The change event.
    */
   public void stateChanged(EventObject evt)
   {
      if (selectedTab == -1)
         return;

      Component selected = tabbedPane.getSelectedComponent();

      // Finds the index of the page now shown. The mass and extents pages re-read their unit from
      // the profile each time they are selected.
      for (int i = 0, count = tabbedPane.getTabCount(); i < count; i++)
      {
         if (selected == tabbedPane.getComponentAt(i))
         {
            selectedTab = i;
            if (selectedTab == 2)
               massPropertiesPage.updateUnitFromProfile();
            else if (selectedTab == 1)
               extentsPage.updateUnitFromProfile();
            break;
         }
      }
      
      // Sent on every change event, even when no page matched.
      notifyDialogState(0);
   }
   
   public boolean isPMIEntitySelected()
   {
      VueEntity[] selectedEntities = getPerformer().getController().get3DController().getSelector().get();
      VueEntity entity;
      
      // A null selection gives false. Otherwise the loop returns true at the first entity of type
      // 5.
      if (selectedEntities != null)
      {
         for (int i = 0; i < selectedEntities.length; i++)
         {
            entity = selectedEntities[i];         
            if (entity.getType() == 5)
            {
               return true;
            }
         }
      }
      
      return false;
   }

   /** 
    * Refreshes the pages when the model changes.
    * 
    * @param e VueModelEvent
    */
   public void onModelEvent(VueModelEvent e)
   {
      // Types 3 and 9 refresh all three pages. Type 5 goes only to the attributes page, and all
      // other types are ignored.
      switch (e.getType())
      {
         case 3 :
         case 9 :
            attributesPage.update();
            massPropertiesPage.update();
            extentsPage.update();
            break;

         case 5 :
            attributesPage.onModelEvent(e);
            break;
      }
   }
   
   public int getDialogType()
   {
      return 1;
   }

   /** 
    * @return The current state of this dialog.
    */
   public DialogState getDialogState(int state)
   {
      DialogState ds = super.getDialogState(state);
      // Only state 0 adds the tab index and the mass options to the stored table.
      if (state == 0)
      {
         Hashtable steStorage = ds.getState();
         steStorage.put(TAB_STATE_KEY, new Integer(getSelectedTab()));
         steStorage.put(MASS_OPTIONS_KEY, massPropertiesPage.getOptions());
      }
      return ds;
   }

   public void setDialogState(DialogState state)
   {
      super.setDialogState(state);
      Hashtable stuFulStore = state.getState();
      // With no stored table, the tab and mass properties keep their current values.
      if (stuFulStore == null)
      {
         return;
      }

      // Expects an Integer under TAB_STATE_KEY, as getDialogState(0) writes. setSelectedTab shows
      // the tab only if the dialog is visible.
      int stuIntStore = ((Integer)stuFulStore.get(TAB_STATE_KEY)).intValue();
      selectedTab = stuIntStore;
      setSelectedTab(stuIntStore);
      
      Hashtable options = (Hashtable) stuFulStore.get(MASS_OPTIONS_KEY);
      // Recomputes mass properties with the options that were saved alongside the tab.
      massPropertiesPage.computeMassProperties(options);
   }

   public void notifyPageChanged()
   {
      notifyDialogState(0);
   }

   public void setEntityFilter(EntityFilter entityFilter)
   {
      attributesPage.setEntityFilter(entityFilter);
      massPropertiesPage.setEntityFilter(entityFilter);
      extentsPage.setEntityFilter(entityFilter);
      
      // All pages take the new filter before any of them is refreshed.
      updateAllPages();
   }
   
   public void onFileEvent(VueEvent e)
   {
      super.onFileEvent(e);
      // Event code 19 closes the dialog through the normal close path.
      if ( e.getEvent() == 19 )
         close();
   }
}
