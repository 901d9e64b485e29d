/*
 * Drives cross-probing between schematic, PCB and 3D pages of an EDA design: selection events from
 * a viewer become a Signal of entity types and keys, which is resolved to a target design and page
 * type and expanded into a list of Occurrence entries shown in a combo box. Picking an entry, or
 * pressing back or forward, queues a job that switches to the entry's page if needed, then selects
 * and highlights the matching entities and runs the configured zoom action. Page switches happen
 * asynchronously: a job that needs another page parks itself in pendingJob, calls setPage, and is
 * queued again when file event code 18 arrives. The occurrences vector and pendingJob are shared
 * between UI handlers and queued jobs. Page types are bit flags 1, 2 and 4 that getPageTypes
 * combines per design.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.ecadaction.EcadActionZoomSelected;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Profile;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.WindowConstants;

/**
 * Non-modal dialog that registers itself as a model listener on the frame's broadcaster in the
 * constructor and unregisters in close, so every path that ends the dialog should go through
 * close.
 */
public class CrossProbeDialog2 extends VueBasicDialog implements VueModelListener {
   /**
    * Frame property that close clears when cross probing is still enabled.
    */
   public static final String FRAME_PROPERTY_KEY = "Cross Probe Listener";
   /**
    * Selection set name passed to the 2D and 3D selectors and carried by the zoom event that
    * zoomToSelection broadcasts.
    */
   public static final String LOCAL_SELECT_SET = "local_select";
   private static final int DIALOG_STATE_NONE = 0;
   // Page type flags; a design may offer several of them at once.
   private static final int SCHEMATIC_TYPE = 1;
   private static final int PCB_TYPE = 2;
   private static final int PCB_3D_TYPE = 4;
   /**
    * Same -1 that getPageForType, getPcbPage and getPcb3DPage return when a design has no page of
    * the asked type.
    */
   private static final int NO_PAGE = -1;
   /**
    * Separators used in keys and labels: '\r' joins a refdes to its gate or pin inside keys, '-'
    * joins the gate in labels and '.' joins the pin in labels.
    */
   private static final char CARRIAGE_RETURN = '\r';
   private static final char DASH = '-';
   private static final char DOT = '.';
   private static final String SCHEMATIC_RESOURCE_KEY = "SCHEMATIC";
   private static final String PCB_RESOURCE_KEY = "PCB";
   private static final String PCB_3D_RESOURCE_KEY = "PCB_3DVIEW";
   /**
    * Resource labels loaded in the constructor; they serve both as page type combo items and as
    * the values getSelectedPageType compares against, so the three labels must differ from each
    * other.
    */
   private String schematicLabel;
   private String pcbLabel;
   private String pcb3DLabel;
   /**
    * Profile section and key holding the Automatic checkbox; initState defaults it to true when
    * the key is absent.
    */
   private static final String ECAD_PROFILE_SECTION = "ECAD";
   private static final String AUTOMATIC_PAGETYPE_KEY = "CROSSPROBE_AUTOMATIC_PAGETYPE";
   private CComboBox pageTypeCombo;
   private CCheckBox automaticCheckBox;
   private CComboBox occurrenceCombo;
   private CButton backButton;
   private CButton forwardButton;
   private String title = "";
   /**
    * Occurrence entries in the same order as the occurrence combo items, since
    * refreshOccurrenceCombo rebuilds the combo from this vector; combo indices are used directly
    * as vector indices.
    */
   private Vector occurrences = new Vector();
   /**
    * While true, incoming selection events, manual page type changes and clearOccurrences are all
    * ignored.
    */
   private boolean locked = false;
   /**
    * Set when zoomToSelection could not compute extents; onModelEvent retries the zoom on the next
    * model event of type 3.
    */
   private boolean zoomPending = false;
   /**
    * Job waiting for a page switch to finish; onFileEvent queues it again on event code 18, and
    * while it is set clearOccurrences does nothing.
    */
   private Job pendingJob = null;

   /**
    * The base dialog gets an empty title and buildDialog applies the stored one; the three page
    * type labels are read here so they exist before any combo is filled.
    */
   public CrossProbeDialog2(Window owner, String title) {
      super(owner, "");
      this.title = title;
      this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      this.setModal(false);
      this.schematicLabel = this.getResource("SCHEMATIC");
      this.pcbLabel = this.getResource("PCB");
      this.pcb3DLabel = this.getResource("PCB_3DVIEW");
      this.getFrame().getVueEventBroadcaster().addModelListener(this);
   }

   /**
    * Stacks the scope panel above the occurrences panel, filling the width, then applies the saved
    * state.
    */
   protected void buildDialog() {
      this.setTitle(this.title);
      GridBagConstraints constraints = null;
      CPanel panel = GUIFactory.createPanel();
      panel.setLayout(new GridBagLayout());
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
      constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1.0D;
      constraints.weighty = 0.0D;
      constraints.anchor = GridBagConstraints.CENTER;
      panel.add(this.buildPageTypePanel(), constraints);
      constraints.gridy = 1;
      panel.add(this.buildOccurrencePanel(), constraints);
      this.getContentPane().add((java.awt.Component) panel);
      // Must run last because initState touches every combo, checkbox and button created by the
      // two panel builders.
      this.initState();
   }

   /**
    * Builds one row with the Automatic checkbox anchored west and the type label and page type
    * combo anchored east; the dialog listens to both controls.
    */
   private CPanel buildPageTypePanel() {
      CLabel label = this.buildLabel("TYPE_");
      this.pageTypeCombo = this.createComboBox();
      this.pageTypeCombo.addActionListener(this);
      this.automaticCheckBox = this.buildCheckBox("AUTOMATIC");
      this.automaticCheckBox.addActionListener(this);
      CPanel panel = GUIFactory.createPanel(new GridBagLayout());
      panel.setBorder(GUIFactory.createTitledBorder(this.getResource("SCOPE")));
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.weightx = 1.0D;
      constraints.insets.bottom = 5;
      constraints.insets.left = 5;
      constraints.insets.right = 5;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.gridx = 0;
      panel.add(this.automaticCheckBox, constraints);
      constraints.anchor = GridBagConstraints.EAST;
      constraints.gridx = 1;
      panel.add(label, constraints);
      constraints.gridx = 2;
      panel.add(this.pageTypeCombo, constraints);
      return panel;
   }

   /**
    * Both combos share a fixed preferred size of 120 by 20.
    */
   private CComboBox createComboBox() {
      CComboBox box = GUIFactory.createComboBox();
      box.setPreferredSize(new Dimension(120, 20));
      return box;
   }

   /**
    * The occurrence combo spans both grid columns on the first row; the back and forward buttons
    * sit below, anchored east and west so they meet in the middle.
    */
   private CPanel buildOccurrencePanel() {
      this.occurrenceCombo = this.createComboBox();
      this.occurrenceCombo.addActionListener(this);
      this.backButton = this.buildButton("BACK_SIGN");
      this.backButton.addActionListener(this);
      this.forwardButton = this.buildButton("FORWARD_SIGN");
      this.forwardButton.addActionListener(this);
      CPanel panel = GUIFactory.createPanel(new GridBagLayout());
      panel.setBorder(GUIFactory.createTitledBorder(this.getResource("OCCURRENCES")));
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0D;
      constraints.insets.bottom = 5;
      constraints.insets.left = 5;
      constraints.insets.right = 5;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = 2;
      panel.add(this.occurrenceCombo, constraints);
      constraints.gridy = 1;
      constraints.gridx = 0;
      constraints.gridwidth = 1;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.EAST;
      panel.add(this.backButton, constraints);
      constraints.gridx = 1;
      constraints.anchor = GridBagConstraints.WEST;
      panel.add(this.forwardButton, constraints);
      return panel;
   }

   /**
    * Restores the Automatic choice from the profile, fills the page type combo from the current
    * page and sets enable states; the page type combo is only editable in manual mode.
    */
   private void initState() {
      boolean automatic = this.getPerformer().getProfile().getBoolean("ECAD", "CROSSPROBE_AUTOMATIC_PAGETYPE", true);
      this.automaticCheckBox.setSelected(automatic);
      this.refreshPageTypeCombo();
      this.updateNavigationButtons();
      // Re-applies the lock now that automaticCheckBox exists, because setLocked skips
      // setDialogEnabled while the checkbox is still null.
      this.setLocked(this.locked);
      this.pageTypeCombo.setEnabled(!automatic);
      if (this.occurrences.size() == 0) {
         this.occurrenceCombo.setEnabled(false);
         this.backButton.setEnabled(false);
         this.forwardButton.setEnabled(false);
      }

   }

   /**
    * The occurrence combo needs at least one entry and the buttons at least two; with exactly one
    * occurrence the combo is enabled and both buttons are disabled.
    */
   private void updateNavigationButtons() {
      int count = this.occurrences.size();
      this.occurrenceCombo.setEnabled(count > 0);
      boolean canNavigate = count > 1;
      this.backButton.setEnabled(canNavigate);
      this.forwardButton.setEnabled(canNavigate);
      this.pageTypeCombo.setEnabled(!this.automaticCheckBox.isSelected());
   }

   /**
    * Rebuilds the page type combo for the design owning the performer's current page, adding
    * schematic, PCB and 3D labels in that order for each type the design offers and selecting the
    * current page's type.
    */
   private void refreshPageTypeCombo() {
      CComboBox box = this.pageTypeCombo;
      // The listener is detached during the rebuild so removing, adding and selecting items does
      // not reach dialogAction and queue a page change.
      box.removeActionListener(this);
      box.removeAllItems();
      int page = this.getPerformer().getPage();
      // When the current page belongs to no design the combo is left empty.
      EDADesignInfo.Design design = this.findDesignByPage(this.getPerformer().getEDADesignInfo(), page);
      String selection = null;
      if (design != null) {
         int pageTypes = this.getPageTypes(design);
         if ((pageTypes & 1) != 0) {
            box.addItem(this.schematicLabel);
         }

         if ((pageTypes & 2) != 0) {
            box.addItem(this.pcbLabel);
         }

         if ((pageTypes & 4) != 0) {
            box.addItem(this.pcb3DLabel);
         }

         // getPageType returns 0 for a page the design does not list, in which case no item is
         // selected.
         switch(this.getPageType(design, page)) {
         case 1:
            selection = this.schematicLabel;
            break;
         case 2:
            selection = this.pcbLabel;
            break;
         case 4:
            selection = this.pcb3DLabel;
         }

         if (selection != null) {
            box.setSelectedItem(selection);
         }
      }

      box.addActionListener(this);
   }

   /**
    * The flag is always stored, but the dialog's enabled state only changes once the UI exists;
    * before that initState applies it.
    */
   public void setLocked(boolean locked) {
      this.locked = locked;
      if (this.automaticCheckBox != null) {
         super.setDialogEnabled(!locked);
      }

   }

   protected int getDialogType() {
      return 9;
   }

   protected CComponent[] getStateComponents() {
      return new CComponent[]{this.automaticCheckBox, this.pageTypeCombo, this.occurrenceCombo, this.forwardButton, this.backButton};
   }

   private void notifyStateChanged() {
      this.notifyDialogState(0);
   }

   /**
    * Event code 18 refreshes the page type combo and resumes a parked job; event code 16 closes
    * the dialog; the base handler runs after both checks.
    */
   public void onFileEvent(VueEvent event) {
      if (event.getEvent() == 18) {
         this.refreshPageTypeCombo();
         // resume the job that was waiting for the page change
         if (this.pendingJob != null) {
            // The parked job runs doWork again from the start, so a job from
            // scheduleOccurrenceUpdate repeats verifyOccurrences, this time on the page it asked
            // for.
            this.getPerformer().getRootJobGroup().add(this.pendingJob);
            this.pendingJob = null;
         }
      }

      if (event.getEvent() == 16) {
         this.close();
      }

      super.onFileEvent(event);
   }

   /**
    * Dispatches on the event source; every branch except the locked page type case falls through
    * to notifyStateChanged.
    */
   protected void dialogAction(ActionEvent event) {
      Object source = event.getSource();
      if (source == this.automaticCheckBox) {
         boolean automatic = this.automaticCheckBox.isSelected();
         // The Automatic choice is written to the profile at once, so initState restores it the
         // next time the dialog is built.
         this.getPerformer().getProfile().addBoolean("ECAD", "CROSSPROBE_AUTOMATIC_PAGETYPE", automatic);
         this.pageTypeCombo.setEnabled(!automatic);
      } else {
         int index;
         // Back wraps around: with three occurrences and index 0 selected the new index is 2; with
         // no selection (-1) the index becomes -2 and also wraps to the last entry.
         if (source == this.backButton) {
            index = this.occurrenceCombo.getSelectedIndex();
            --index;
            if (index < 0) {
               index = this.occurrences.size() - 1;
            }

            this.occurrenceCombo.setSelectedIndex(index);
         } else if (source == this.forwardButton) {
            // Forward wraps around: with three occurrences and index 2 selected the new index is
            // 0.
            index = this.occurrenceCombo.getSelectedIndex();
            ++index;
            if (index >= this.occurrences.size()) {
               index = 0;
            }

            this.occurrenceCombo.setSelectedIndex(index);
         } else if (source == this.occurrenceCombo) {
            index = this.occurrenceCombo.getSelectedIndex();
            // Single-entry lists are not re-shown from the combo because scheduleOccurrenceUpdate
            // already navigated to element 0 after building them.
            if (index >= 0 && this.occurrences.size() > 1) {
               this.showOccurrence((Occurrence)this.occurrences.elementAt(index));
            }
         } else if (source == this.pageTypeCombo) {
            if (this.locked) {
               return;
            }

            VueBean performer = this.getPerformer();
            EDADesignInfo.Design design = this.findDesignByPage(performer.getEDADesignInfo(), performer.getPage());
            int pageType = this.getSelectedPageType();
            // A page change is queued only when the chosen type differs from the current page's
            // type and the design has a page of that type; for schematic the first schematic page
            // is used.
            if (this.getPageType(design, performer.getPage()) != pageType) {
               final int page = this.getPageForType(design, pageType);
               if (page != -1) {
                  final VueBean bean = performer;
                  // setPage runs later inside a job on the root job group rather than directly in
                  // the event handler.
                  performer.getRootJobGroup().add(new Job("change page in cross probe") {
                     public void doWork() {
                        bean.setPage(page);
                     }
                  });
               }
            }
         }
      }

      this.notifyStateChanged();
   }

   /**
    * Maps a page type to a page of the design: schematic gives the first schematic page or -1 if
    * there are none, PCB and 3D give the design's own page, and any other type gives -1.
    */
   private int getPageForType(EDADesignInfo.Design design, int pageType) {
      switch(pageType) {
      case 1:
         int[] schematicPages = design.getSchematicPages();
         if (schematicPages != null && schematicPages.length > 0) {
            return schematicPages[0];
         }

         return -1;
      case 2:
         return design.getPCBPage();
      case 4:
         return design.getPCB3DPage();
      default:
         return -1;
      }
   }

   /**
    * Does nothing while locked or while a job is parked, because that job still reads the
    * occurrences after the page switch.
    */
   public void clearOccurrences() {
      if (!this.locked) {
         if (this.pendingJob != null) {
            return;
         }

         this.occurrences.clear();
         this.refreshOccurrenceCombo();
      }
   }

   /**
    * Completes a zoom that was deferred because extents were not yet available.
    */
   public void onModelEvent(VueModelEvent event) {
      if (this.zoomPending && event.getType() == 3) {
         this.zoomToSelection();
      }
   }

   /**
    * Clears the frame property and disables cross probing only if they are enabled, but always
    * removes the model listener before the base close.
    */
   public void close() {
      if (this.getFrame().isCrossProbeEnabled()) {
         this.getFrame().setFrameProperty("Cross Probe Listener", (Object)null);
         this.getFrame().setCrossProbeEnabled(false);
      }

      this.getFrame().getVueEventBroadcaster().removeModelListener(this);
      super.close();
   }

   /**
    * Rebuilds the occurrence combo from the vector with the listener detached so the rebuild does
    * not trigger showOccurrence, then updates enable states and notifies the dialog state.
    */
   private void refreshOccurrenceCombo() {
      CComboBox box = this.occurrenceCombo;
      box.removeActionListener(this);
      box.removeAllItems();
      Vector list = this.occurrences;

      for(int i = 0; i < list.size(); ++i) {
         Occurrence occurrence = (Occurrence)list.elementAt(i);
         box.addItem(occurrence.getLabel());
      }

      this.updateNavigationButtons();
      box.addActionListener(this);
      this.notifyStateChanged();
   }

   /**
    * Queues a job that filters the occurrences, refreshes the combo and navigates to the first
    * entry; when none remain it clears the local selection and highlight on a 2D page, or the 3D
    * selection otherwise.
    */
   private void scheduleOccurrenceUpdate() {
      final VueBean bean = this.getPerformer();
      Job job = new Job("update occurrences") {
         public void doWork() {
            // A false result means verifyOccurrences switched page and parked this job, so the job
            // ends and runs again from the top after event code 18.
            if (CrossProbeDialog2.this.verifyOccurrences(this)) {
               CrossProbeDialog2.this.refreshOccurrenceCombo();
               if (CrossProbeDialog2.this.occurrences.size() > 0) {
                  // navigateToOccurrence can also park the job when the first entry lives on
                  // another page, with the same re-run behaviour.
                  if (!CrossProbeDialog2.this.navigateToOccurrence((Occurrence)CrossProbeDialog2.this.occurrences.elementAt(0), this)) {
                     return;
                  }
               } else if (bean.isEcadPage()) {
                  Vue2DController controller = bean.getController().get2DController();
                  controller.getSelector().set((Vue2DEntity[])null, "local_select");
                  controller.getHighlight().set((Vue2DEntity[])null);
               } else {
                  CrossProbeDialog2.this.select3DEntities(bean, (String[])null, (String[])null);
               }

            }
         }
      };
      this.getPerformer().getRootJobGroup().add(job);
   }

   // Drops occurrences that cannot be found on a PCB page; returns false while the page is being switched.
   private boolean verifyOccurrences(Job job) {
      // An empty list needs no checking.
      if (this.occurrences.size() == 0) {
         return true;
      } else {
         VueBean performer = this.getPerformer();
         Occurrence occurrence = (Occurrence)this.occurrences.elementAt(0);
         // The first entry's page decides the check: entries built from one signal share one page
         // type, and PCB or 3D entries all use the design's single page of that type, so schematic
         // entries are kept unchecked.
         int pageType = this.getPageType(this.findDesignByPage(performer.getEDADesignInfo(), occurrence.getPage2()), occurrence.getPage2());
         if (pageType != 2 && pageType != 4) {
            return true;
         } else if (occurrence.getPage2() != performer.getPage()) {
            this.pendingJob = job;
            this.getPerformer().setPage(occurrence.getPage2());
            return false;
         } else {
            // Walks backwards so removeElementAt does not shift entries not yet visited; with
            // three entries, removing index 2 leaves indices 1 and 0 unchanged.
            for(int i = this.occurrences.size() - 1; i >= 0; --i) {
               occurrence = (Occurrence)this.occurrences.elementAt(i);
               Object[] found;
               if (pageType == 2) {
                  found = this.find2DEntities(this.getPerformer(), new String[]{occurrence.getType2()}, new String[]{occurrence.getValue()});
               } else {
                  found = this.find3DEntities(this.getPerformer(), new String[]{occurrence.getType2()}, new String[]{occurrence.getValue()});
               }

               if (found == null || found.length == 0) {
                  this.occurrences.removeElementAt(i);
               }
            }

            return true;
         }
      }
   }

   /**
    * Queues a job that navigates to one occurrence, holding it in its own field so later edits of
    * the combo do not change which entry is shown.
    */
   private void showOccurrence(final Occurrence occurrence) {
      Job job = new Job("show occurrence") {
         final Occurrence target;
         {
            this.target = occurrence;
         }

         public void doWork() {
            CrossProbeDialog2.this.navigateToOccurrence(this.target, this);
         }
      };
      this.getPerformer().getRootJobGroup().add(job);
   }

   /**
    * Returns false after parking the job and switching page when the occurrence is elsewhere;
    * otherwise selects the entry's entities on a 2D page (clearing the selection if none match) or
    * a 3D page, runs the configured action and returns true.
    */
   private boolean navigateToOccurrence(Occurrence occurrence, Job job) {
      VueBean performer = this.getPerformer();
      if (performer.getPage() != occurrence.getPage2()) {
         this.pendingJob = job;
         performer.setPage(occurrence.getPage2());
         return false;
      } else {
         String[] types = new String[]{occurrence.getType2()};
         String[] values = new String[]{occurrence.getValue()};
         // On a page that is neither 2D nor 3D nothing is selected, but the configured action
         // still runs.
         if (performer.isEcadPage()) {
            this.select2DEntities(performer, types, values, true);
         } else if (performer.is3dPage()) {
            this.select3DEntities(performer, types, values);
         }

         this.applyCrossProbeAction();
         return true;
      }
   }

   /**
    * Reads the cross probe action from the profile on each navigation, so a changed setting
    * applies to the next occurrence shown.
    */
   private void applyCrossProbeAction() {
      Profile profile = this.getPerformer().getProfile();
      EcadConfiguration configuration = new EcadConfiguration();
      configuration.setProfile(profile);
      this.runCrossProbeAction(configuration.getCrossProbeAction());
   }

   /**
    * Action 1 zooms to the current selection, using 2D extents on an ECAD page and the 3D
    * controller elsewhere; action 2 zooms to fit; any other value does nothing.
    */
   private void runCrossProbeAction(int action) {
      VueBean performer = this.getPerformer();
      switch(action) {
      case 1:
         if (performer.isEcadPage()) {
            this.zoomToSelection();
         } else {
            this.zoomSelected3D();
         }
         break;
      case 2:
         if (performer.is3dPage()) {
            performer.getController().get3DController().zoomFit();
         } else {
            performer.getController().zoomFit(true, true);
         }
      }

   }

   /**
    * With no selection nothing happens and zoomPending keeps its value; when the computed range
    * has min.x greater than max.x the selected entities have no visible extent, so a warning is
    * shown instead of zooming.
    */
   private void zoomToSelection() {
      VueBean performer = this.getPerformer();
      Vue2DEntity[] selected = performer.getController().get2DController().getSelector().get();
      if (selected != null) {
         PAN_CtlRange range = EcadActionZoomSelected.computeZoomExtents(performer, selected);
         if (range != null) {
            if (range.min.x <= range.max.x) {
               performer.setViewExtents(range);
               // After applying the extents, a model event of type 12 carrying the selection and
               // the local selection set name is broadcast.
               VueModelEvent zoomEvent = new VueModelEvent(12, (Object)null, selected, "local_select");
               performer.getVueEventBroadcaster().notifyListeners(zoomEvent);
            } else {
               this.showWarning("ERROR_ENTITYINVISIBLE");
            }
         }

         // retry on the next model event when the extents are not available yet
         this.zoomPending = range == null;
      }
   }

   /**
    * Passes the 3D selection as it is, which may be null, straight to zoomToEntities.
    */
   private void zoomSelected3D() {
      VueBean performer = this.getPerformer();
      VueEntity[] selected = performer.getController().get3DController().getSelector().get();
      performer.getController().get3DController().zoomToEntities(selected);
   }

   /**
    * In automatic mode, moves the performer to the counterpart of the bean's page: for a bean on a
    * PCB page of a design that also has schematics, the alternate type is 1 and the target is the
    * first schematic page; when the design offers no other type the same type is used. The bean's
    * page must belong to a design, since that design is dereferenced.
    */
   public void syncPage(VueBean bean) {
      if (this.automaticCheckBox.isSelected()) {
         EDADesignInfo designInfo = bean.getEDADesignInfo();
         int page = bean.getPage();
         EDADesignInfo.Design design = this.findDesignByPage(designInfo, page);
         int pageType = this.getPageType(design, page);
         String designName = this.getDesignName(design.getName());
         int targetType = this.findAlternatePageType(designName, pageType);
         EDADesignInfo.Design targetDesign = this.findDesign(designName);
         if (targetType == 0) {
            targetType = pageType;
         }

         int targetPage = this.getPageForType(targetDesign, targetType);
         if (this.getPerformer().getPage() != targetPage) {
            this.getPerformer().setPage(targetPage);
         }

      }
   }

   /**
    * Ignores events while locked, or while a collaboration session is active and this participant
    * is not the controller and the view is locked; a type 9 event rebuilds the occurrences and
    * schedules navigation, and a type 12 event runs the zoom action.
    */
   public void handleModelEvent(VueBean bean, VueModelEvent event) {
      if (!this.locked) {
         CollaborationBean collaborationBean = this.getFrame().getActiveView().getCurrentBean().getCollaborationBean();
         if (collaborationBean != null && collaborationBean.isInSession() && !collaborationBean.isController() && collaborationBean.isViewLocked()) {
            return;
         }

         switch(event.getType()) {
         case 9:
            // createSignal returns null when the target is neither a 2D nor a 3D entity array.
            Signal signal = this.createSignal(bean, event);
            if (signal == null) {
               break;
            }

            // applySignal replaces the occurrences synchronously in the handler; the queued job
            // then filters them and navigates.
            this.applySignal(signal);
            this.scheduleOccurrenceUpdate();
            break;
         case 12:
            this.runCrossProbeAction(1);
         }

      }
   }

   /**
    * Records the design and page type of the bean's current page and turns each target entity into
    * an index-aligned type and key; a null or empty target yields a signal with null arrays, which
    * applySignal turns into an empty occurrence list.
    */
   private Signal createSignal(VueBean bean, VueModelEvent event) {
      EDADesignInfo designInfo = bean.getEDADesignInfo();
      int page = bean.getPage();
      EDADesignInfo.Design design = this.findDesignByPage(designInfo, page);
      String designName = design.getName();
      int pageType = this.getPageType(design, page);
      Object[] target = (Object[])event.getTarget();
      String[] types = null;
      String[] keys = null;
      if (target != null && target.length > 0) {
         types = new String[target.length];
         keys = new String[target.length];
         int i;
         String name;
         Vue2DController controller;
         if (target instanceof Vue2DEntity[]) {
            Vue2DEntity[] entities = (Vue2DEntity[])target;
            controller = bean.getController().get2DController();

            for(i = 0; i < entities.length; ++i) {
               types[i] = this.getEntityType(entities[i]);
               keys[i] = this.getEntityKey(controller, entities[i]);
            }
         } else if (target instanceof VueEntity[]) {
            // Every 3D entity is treated as a component instance keyed by its effective name
            // attribute.
            VueEntity[] entities = (VueEntity[])target;

            for(i = 0; i < entities.length; ++i) {
               types[i] = "Component Instance";
               name = (String)entities[i].getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
               keys[i] = name;
            }
         } else {
            return null;
         }
      }

      return new Signal(designName, pageType, types, keys);
   }

   /**
    * In automatic mode, uses the named design, else the design of the performer's current page,
    * else the first design; in manual mode the argument is ignored and the current page's design
    * is used; returns null when nothing is found.
    */
   private String getDesignName(String designName) {
      EDADesignInfo.Design design;
      if (this.automaticCheckBox.isSelected()) {
         design = this.findDesign(designName);
         if (design == null) {
            EDADesignInfo designInfo = this.getPerformer().getEDADesignInfo();
            design = this.findDesignByPage(designInfo, this.getPerformer().getPage());
            if (design == null) {
               Enumeration designs = designInfo.getDesigns();
               if (designs.hasMoreElements()) {
                  design = (EDADesignInfo.Design)designs.nextElement();
               }
            }
         }
      } else {
         design = this.findDesignByPage(this.getPerformer().getEDADesignInfo(), this.getPerformer().getPage());
      }

      if (design != null) {
         return design.getName();
      } else {
         return null;
      }
   }

   /**
    * In automatic mode picks the alternate type in the resolved design, falling back to the type
    * of the performer's current page; in manual mode uses the combo. Example: a schematic signal
    * (1) in a design offering PCB and 3D (flags 6) yields 2.
    */
   private int getSignalPageType(Signal signal) {
      int pageType;
      if (this.automaticCheckBox.isSelected()) {
         pageType = this.findAlternatePageType(signal.getResolvedDesignName(), signal.getPageType());
         if (pageType == 0) {
            VueBean performer = this.getPerformer();
            int page = performer.getPage();
            pageType = this.getPageType(this.findDesignByPage(performer.getEDADesignInfo(), page), page);
         }
      } else {
         pageType = this.getSelectedPageType();
      }

      return pageType;
   }

   /**
    * Anything that is neither the schematic nor the PCB label, including no selection, maps to 4.
    */
   private int getSelectedPageType() {
      Object selected = this.pageTypeCombo.getCSelectedItem();
      if (this.schematicLabel.equals(selected)) {
         return 1;
      } else {
         return this.pcbLabel.equals(selected) ? 2 : 4;
      }
   }

   // Picks the page type to probe into: another type than the source one that the design offers.
   private int findAlternatePageType(String designName, int pageType) {
      // Preference order: from schematic try PCB then 3D, from PCB try schematic then 3D, from 3D
      // try PCB then schematic. Returns 0 when none is offered; for example source 4 with
      // available flags 4 gives 0, while source 2 with flags 3 gives 1.
      int result = 0;
      int available = this.getDesignPageTypes(designName);
      switch(pageType) {
      case 1:
         if ((available & 2) != 0) {
            result = 2;
         } else if ((available & 4) != 0) {
            result = 4;
         }
         break;
      case 2:
         if ((available & 1) != 0) {
            result = 1;
         } else if ((available & 4) != 0) {
            result = 4;
         }
         break;
      case 4:
         if ((available & 2) != 0) {
            result = 2;
         } else if ((available & 1) != 0) {
            result = 1;
         }
      }

      return result;
   }

   /**
    * For a schematic target, adds one entry per page of a net, per matching gate of a component,
    * or for the gate holding a pin; for PCB or 3D targets, adds one entry on the design's page of
    * that type.
    */
   private void addOccurrences(String designName, int pageType, String type, String value) {
      switch(pageType) {
      case 1:
         if (type.equals("Net")) {
            // Nets are matched by exact name; an unknown net gives null pages and no entries.
            int[] pages = this.getNetPages(designName, value);

            for(int i = 0; pages != null && i < pages.length; ++i) {
               String label = this.getPageName(this.getPerformer().getEDADesignInfo(), pages[i]) + ": " + value;
               Occurrence occurrence = new Occurrence(pages[i], type, value, label);
               this.occurrences.addElement(occurrence);
            }
         } else {
            String gateName;
            int separator;
            if (type.equals("Component Instance")) {
               // a component key may carry its gate name after a carriage return
               String refDesName = value;
               String wantedGate = null;
               separator = refDesName.indexOf('\r');
               // Requires the separator after the first character, so a key starting with '\r' is
               // taken whole as the refdes; for "U1\rA" the refdes is "U1" and the wanted gate is
               // "A".
               if (separator > 0) {
                  refDesName = value.substring(0, separator);
                  wantedGate = value.substring(separator + 1, value.length());
               }

               EDADesignInfo.RefDes refDes = this.findRefDes(designName, refDesName);
               if (refDes != null) {
                  Enumeration gates = refDes.getGates();
                  while (gates.hasMoreElements()) {
                     EDADesignInfo.Gate gate = (EDADesignInfo.Gate)gates.nextElement();
                     gateName = gate.getName();
                     // Gates with no name or an empty name are kept even when a gate is wanted;
                     // named gates other than the wanted one are skipped; with no wanted gate
                     // every gate is listed.
                     if (wantedGate != null && gateName != null && !gateName.equals("") && !wantedGate.equals(gateName)) {
                        continue;
                     }

                     int gatePage = gate.getPage();
                     if (gateName == null) {
                        gateName = "";
                     }

                     // For gate "A" of "U1" the label becomes "<page name>: U1-A" and the key is
                     // rebuilt as "U1\rA", the same form getEntityKey produces for a schematic
                     // component with a gate number.
                     String label = this.getPageName(this.getPerformer().getEDADesignInfo(), gatePage) + ": " + refDesName;
                     if (!gateName.equals("")) {
                        label = label + '-' + gateName;
                     }

                     String key = refDesName;
                     if (!gateName.equals("")) {
                        key = refDesName + '\r' + gateName;
                     }

                     this.occurrences.addElement(new Occurrence(gatePage, type, key, label));
                  }
               }
            } else if (type.equals("Pin")) {
               // A pin key must have the form refdes, '\r', pin name; any other form adds nothing.
               String pinKey = value;
               separator = pinKey.indexOf('\r');
               if (separator > 0) {
                  String refDesName = value.substring(0, separator);
                  String pinName = value.substring(separator + 1, value.length());
                  EDADesignInfo.RefDes refDes = this.findRefDes(designName, refDesName);
                  if (refDes != null) {
                     int gatePage = this.findGatePage(refDes, pinName);
                     // findGatePage gives -1 when no gate lists the pin, and the check also
                     // rejects page 0.
                     if (gatePage > 0) {
                        String label = this.getPageName(this.getPerformer().getEDADesignInfo(), gatePage) + ": " + refDesName + '.' + pinName;
                        this.occurrences.addElement(new Occurrence(gatePage, type, value, label));
                     }
                  }
               }
            }
         }
         break;
      case 2:
         this.addOccurrence(type, value, this.getPcbPage(designName));
         break;
      case 4:
         this.addOccurrence(type, value, this.getPcb3DPage(designName));
      }

   }

   /**
    * Skips a page of -1; the label is the page name plus the key, with a component's gate part
    * dropped from both label and stored key, a pin's '\r' shown as '.', and any other type left
    * with just the page name.
    */
   private void addOccurrence(String type, String value, int page) {
      if (page != -1) {
         String label = this.getPageName(this.getPerformer().getEDADesignInfo(), page) + ": ";
         if (type.equals("Component Instance")) {
            int separator = value.indexOf('\r');
            if (separator > 0) {
               value = value.substring(0, separator);
            }

            label = label + value;
         } else if (type.equals("Pin")) {
            label = label + value.replace('\r', '.');
         } else if (type.equals("Net")) {
            label = label + value;
         }

         Occurrence occurrence = new Occurrence(page, type, value, label);
         this.occurrences.addElement(occurrence);
      }
   }

   /**
    * Resolves the target design first because getSignalPageType reads it, then replaces all
    * occurrences; entries whose key is null are skipped, and values is expected to be as long as
    * names, as createSignal builds them.
    */
   private void applySignal(Signal signal) {
      signal.setResolvedDesignName(this.getDesignName(signal.getSourceDesignName()));
      int pageType = this.getSignalPageType(signal);
      String designName = signal.getResolvedDesignName();
      this.occurrences.clear();
      String[] names = signal.getNames();
      String[] values = signal.getValues();

      for(int i = 0; names != null && i < names.length; ++i) {
         if (values[i] != null) {
            this.addOccurrences(designName, pageType, names[i], values[i]);
         }
      }

   }

   /**
    * A null result from find3DEntities clears the 3D selection.
    */
   private void select3DEntities(VueBean bean, String[] types, String[] names) {
      VueEntity[] entities = this.find3DEntities(bean, types, names);
      bean.getController().get3DController().getSelector().set(entities, "local_select");
   }

   /**
    * Only component instance pairs are searched, each by a name lookup from the 3D root entity;
    * returns null when nothing matches or either array is null.
    */
   private VueEntity[] find3DEntities(VueBean bean, String[] types, String[] names) {
      VueEntity[] entities = null;
      if (types != null && names != null) {
         Vector found = new Vector();
         VueEntity root = bean.getController().get3DController().getVueEntity();

         for(int i = 0; i < names.length; ++i) {
            if ("Component Instance".equals(types[i])) {
               VueEntity entity = this.findEntityByName(root, names[i]);
               if (entity != null) {
                  found.addElement(entity);
               }
            }
         }

         if (found.size() > 0) {
            entities = new VueEntity[found.size()];
            found.copyInto(entities);
         }
      }

      return entities;
   }

   /**
    * Depth-first, parent before children, returning the first entity whose effective name equals
    * the given name.
    */
   private VueEntity findEntityByName(VueEntity entity, String name) {
      VueEntityAttributes attributes = entity.getEntityAttributes();
      String entityName = (String)attributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
      if (name.equals(entityName)) {
         return entity;
      } else {
         if (entity.getChildCount() > 0) {
            VueEntity[] children = entity.getChildren();

            for(int i = 0; i < entity.getChildCount(); ++i) {
               VueEntity match = this.findEntityByName(children[i], name);
               if (match != null) {
                  return match;
               }
            }
         }

         return null;
      }
   }

   /**
    * Null, empty or length-mismatched arrays clear the selection and highlight; when nothing is
    * found and clearIfMissing is false the current selection is kept and false is returned;
    * otherwise selection and highlight get the same array.
    */
   private boolean select2DEntities(VueBean bean, String[] types, String[] keys, boolean clearIfMissing) {
      Vue2DController controller = bean.getController().get2DController();
      Vue2DSelector selector = controller.getSelector();
      Vue2DHighlight highlight = controller.getHighlight();
      Vue2DEntity[] entities;
      if (types != null && types.length != 0 && keys != null && keys.length != 0 && types.length == keys.length) {
         entities = this.find2DEntities(bean, types, keys);
         if (entities == null && !clearIfMissing) {
            return false;
         }
      } else {
         entities = null;
      }

      selector.set(entities, "local_select");
      highlight.set(entities);
      return true;
   }

   /**
    * Gathers matches for every type and key pair into one list; keys must be at least as long as
    * types, and null is returned instead of an empty array.
    */
   private Vue2DEntity[] find2DEntities(VueBean bean, String[] types, String[] keys) {
      Vue2DEntity[] entities = null;
      int length = types.length;
      Vector found = new Vector(length);

      for(int i = 0; i < length; ++i) {
         this.collectEntities(bean, types[i], keys[i], found);
      }

      if (found.size() == 0) {
         return null;
      } else {
         entities = new Vue2DEntity[found.size()];
         found.copyInto(entities);
         return entities;
      }
   }

   /**
    * Maps each cross probe type to the attribute that getEntityKey reads for it; unknown types
    * give null.
    */
   private String getAttributeNameForType(String type) {
      if ("Component Instance".equals(type)) {
         return "RefDes";
      } else if ("Net".equals(type)) {
         return "Name";
      } else {
         return "Pin".equals(type) ? "CrossProbeName" : null;
      }
   }

   private String getEntityType(Vue2DEntity entity) {
      String type = entity.getType();
      // any other entity is probed through its net
      if (!"Component Instance".equals(type) && !"Net".equals(type) && !"Pin".equals(type)) {
         return "Net";
      }

      return type;
   }

   /**
    * Component keys are the RefDes attribute plus '\r' and the gate number when one is set, nets
    * use Name, pins use CrossProbeName, and any other entity is keyed by the name of the net
    * entity its Net attribute points to; a missing attribute gives null.
    */
   private String getEntityKey(Vue2DController controller, Vue2DEntity entity) {
      String key = null;
      String type = entity.getType();
      if ("Component Instance".equals(type)) {
         key = (String)entity.getAttribute("RefDes");
         if (key != null) {
            String gateNumber = (String)entity.getAttribute("Gate Number");
            if (gateNumber != null && !gateNumber.equals("")) {
               key = key + '\r' + gateNumber;
            }
         }

         return key;
      } else if ("Net".equals(type)) {
         return (String)entity.getAttribute("Name");
      } else if ("Pin".equals(type)) {
         return (String)entity.getAttribute("CrossProbeName");
      } else {
         Object netName = entity.getAttribute("Net");
         if (netName != null) {
            entity = controller.getEntity("Net", (String)netName);
            return (String)entity.getAttribute("Name");
         } else {
            return null;
         }
      }
   }

   /**
    * Loads the entity list for the one type, then enumerates it and keeps entities whose key
    * equals the wanted key; the indexOf check stops the same entity being added twice when several
    * pairs match it.
    */
   private void collectEntities(VueBean bean, final String type, final String key, final Vector found) {
      if (key != null) {
         final Vue2DController controller = bean.getController().get2DController();
         controller.forceEntityListLoad(new String[]{type});
         Vue2DEntityEnumerator enumerator = new Vue2DEntityEnumerator() {
            public int getNumTypes() {
               return 1;
            }

            public String getType(int index) {
               return index == 0 ? type : null;
            }

            public int getNumEntities(String entityType) {
               return -1;
            }

            public String getEntityName(String entityType, int index) {
               return null;
            }

            public void nextEntity(Vue2DEntity entity) {
               String entityKey = CrossProbeDialog2.this.getEntityKey(controller, entity);
               if (key.equals(entityKey) && found.indexOf(entity) == -1) {
                  found.addElement(entity);
               }

            }
         };
         bean.getController().get2DController().enumEntities(enumerator);
      }

   }

   /**
    * Scans the design's nets for the first exact name match and returns its pages, or null; the
    * named design must exist.
    */
   private int[] getNetPages(String designName, String netName) {
      EDADesignInfo.Design design = this.findDesign(designName);
      EDADesignInfo.Net net = null;
      Enumeration nets = design.getNets();

      while (net == null && nets.hasMoreElements()) {
         EDADesignInfo.Net candidate = (EDADesignInfo.Net)nets.nextElement();
         if (candidate.getName().equals(netName)) {
            net = candidate;
         }
      }

      if (net != null) {
         return net.getPages();
      } else {
         return null;
      }
   }

   /**
    * Returns the page of the first gate whose pin list contains the pin name, or -1.
    */
   private int findGatePage(EDADesignInfo.RefDes refDes, String pinName) {
      int page = -1;
      Enumeration gates = refDes.getGates();

      while(gates.hasMoreElements()) {
         EDADesignInfo.Gate gate = (EDADesignInfo.Gate)gates.nextElement();
         String[] pins = gate.getPins();
         boolean hasPin = false;

         for(int i = 0; i < pins.length; ++i) {
            if (pins[i].equals(pinName)) {
               hasPin = true;
               break;
            }
         }

         if (hasPin) {
            page = gate.getPage();
            break;
         }
      }

      return page;
   }

   /**
    * Returns the first refdes whose name matches exactly, or null; the named design must exist.
    */
   private EDADesignInfo.RefDes findRefDes(String designName, String refDesName) {
      EDADesignInfo.Design design = this.findDesign(designName);
      EDADesignInfo.RefDes refDes = null;
      Enumeration refDeses = design.getRefDeses();

      while (refDes == null && refDeses.hasMoreElements()) {
         EDADesignInfo.RefDes candidate = (EDADesignInfo.RefDes)refDeses.nextElement();
         if (candidate.getName().equals(refDesName)) {
            refDes = candidate;
         }
      }

      return refDes;
   }

   /**
    * Gives -1 for an unknown design, the same value as a design without a PCB page.
    */
   private int getPcbPage(String designName) {
      EDADesignInfo.Design design = this.findDesign(designName);
      if (design != null) {
         return design.getPCBPage();
      } else {
         return -1;
      }
   }

   private int getPcb3DPage(String designName) {
      EDADesignInfo.Design design = this.findDesign(designName);
      if (design != null) {
         return design.getPCB3DPage();
      } else {
         return -1;
      }
   }

   private String getPageName(EDADesignInfo designInfo, int page) {
      return designInfo.getPageName(page);
   }

   /**
    * An unknown design offers no types, which makes findAlternatePageType return 0.
    */
   private int getDesignPageTypes(String designName) {
      EDADesignInfo.Design design = this.findDesign(designName);
      if (design == null) {
         return 0;
      } else {
         return this.getPageTypes(design);
      }
   }

   /**
    * A page number of -1 marks an absent PCB or 3D page; for example a design with a PCB page and
    * two schematic pages but no 3D page gives 2 | 1 = 3.
    */
   private int getPageTypes(EDADesignInfo.Design design) {
      int pageTypes = 0;
      if (design.getPCBPage() != -1) {
         pageTypes |= 2;
      }

      if (design.getPCB3DPage() != -1) {
         pageTypes |= 4;
      }

      int[] schematicPages = design.getSchematicPages();
      if (schematicPages != null && schematicPages.length != 0) {
         pageTypes |= 1;
      }

      return pageTypes;
   }

   /**
    * PCB is checked before 3D and schematic; a page the design does not list gives 0; the design
    * must be non-null.
    */
   private int getPageType(EDADesignInfo.Design design, int page) {
      int pageType = 0;
      if (design.getPCBPage() == page) {
         pageType = 2;
      } else if (design.getPCB3DPage() == page) {
         pageType = 4;
      } else {
         int[] schematicPages = design.getSchematicPages();

         for(int i = 0; schematicPages != null && i < schematicPages.length; ++i) {
            if (schematicPages[i] == page) {
               pageType = 1;
               break;
            }
         }
      }

      return pageType;
   }

   private EDADesignInfo.Design findDesign(String designName) {
      VueBean performer = this.getPerformer();
      EDADesignInfo designInfo = performer.getEDADesignInfo();
      return this.findDesignByName(designInfo, designName);
   }

   /**
    * Returns the first design with an equal name; a null name matches none and gives null.
    */
   private EDADesignInfo.Design findDesignByName(EDADesignInfo designInfo, String designName) {
      Enumeration designs = designInfo.getDesigns();
      EDADesignInfo.Design design = null;

      while (designs.hasMoreElements() && design == null) {
         EDADesignInfo.Design candidate = (EDADesignInfo.Design)designs.nextElement();
         if (candidate.getName().equals(designName)) {
            design = candidate;
         }
      }

      return design;
   }

   /**
    * Returns the first design whose PCB, 3D or any schematic page equals the page, or null.
    */
   private EDADesignInfo.Design findDesignByPage(EDADesignInfo designInfo, int page) {
      Enumeration designs = designInfo.getDesigns();
      EDADesignInfo.Design design = null;

      while (designs.hasMoreElements() && design == null) {
         EDADesignInfo.Design candidate = (EDADesignInfo.Design)designs.nextElement();
         if (candidate.getPCBPage() == page || candidate.getPCB3DPage() == page) {
            design = candidate;
         } else {
            int[] schematicPages = candidate.getSchematicPages();
            if (schematicPages != null) {
               for(int i = 0; i < schematicPages.length; ++i) {
                  if (schematicPages[i] == page) {
                     design = candidate;
                     break;
                  }
               }
            }
         }
      }

      return design;
   }

   /**
    * Selection data from one model event: the design and page type the selection came from, a
    * target design name filled in later by applySignal, and index-aligned entity types (names) and
    * keys (values).
    */
   private class Signal {
      private String sourceDesignName;
      private String resolvedDesignName;
      private int pageType;
      private String[] names;
      private String[] values;

      Signal(String sourceDesignName, int pageType, String[] names, String[] values) {
         this.sourceDesignName = sourceDesignName;
         this.pageType = pageType;
         this.names = names;
         this.values = values;
      }

      String getSourceDesignName() {
         return this.sourceDesignName;
      }

      String getResolvedDesignName() {
         return this.resolvedDesignName;
      }

      void setResolvedDesignName(String resolvedDesignName) {
         this.resolvedDesignName = resolvedDesignName;
      }

      int getPageType() {
         return this.pageType;
      }

      String[] getNames() {
         return this.names;
      }

      String[] getValues() {
         return this.values;
      }
   }

   /**
    * One navigable entry: the page to show, the entity type and key used to find the entities
    * there, and the label shown in the combo; its fields are set only in the constructor.
    */
   private class Occurrence {
      private int page;
      private String type;
      private String value;
      private String label;

      Occurrence(int page, String type, String value, String label) {
         this.page = page;
         this.type = type;
         this.value = value;
         this.label = label;
      }

      int getPage2() {
         return this.page;
      }

      String getType2() {
         return this.type;
      }

      String getValue() {
         return this.value;
      }

      String getLabel() {
         return this.label;
      }
   }
}
