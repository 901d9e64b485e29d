/*
 * Drives printing from a three-item menu: print, print preview and batch print. Each choice
 * refuses while a print is running, and batch print first asks which open printable documents to
 * include. Print properties are then built from the server profile, or the local one without a
 * server connection. Missing printer and paper are filled in from a VuePrinter for the document,
 * and the properties dialog opens. A status bar button, created once and shown after an accepted
 * batch print or while printing, opens the print status dialog. A one-time idle task preloads the
 * paper list of the configured printer, and file and print events keep the enablement current.
 */
package com.melsanor.vueaction;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.Cancelable;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.DocIDListDialog;
import com.melsanor.vueaction.dialogs.PrintOptionsPanel;
import com.melsanor.vueaction.dialogs.PrintPropertiesDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueframe.IdleTask;
import com.melsanor.vueframe.IdleTaskScheduler;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VuePrinter;
import com.melsanor.vueframe.event.VuePrintEvent;
import com.melsanor.vueframe.event.VuePrintListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Menu action offering print, print preview and batch print, with a
 * status bar button that opens the print status dialog.
 * 
 */
public class VueActionFilePrint extends VueActionMultiMenu
   implements VuePrintListener
{
   /**
    * Static, so only the first instance added to a context queues the preload; nothing in this
    * class resets it.
    */
   private static boolean printTaskQueued = false;
   /**
    * Pending preload task, kept so it can be removed; null once cancelled or once it starts
    * running.
    */
   private IdleTask loadTask = null;

   /*** menu items names ***/
   private static final String [] choiceNames = { "Print",
                                                  "PrintPreview",
                                                  "BatchPrint" };
   /**
    * Parallel to choiceNames; the positions match the index constants below.
    */
   private static final String [] choiceKeys = { "FILE_PRINT",
                                                 "FILE_PRINTPREVIEW",
                                                 "FILE_BATCHPRINT" };
   private static final int PRINT_INDEX = 0;
   private static final int PRINT_PREVIEW_INDEX = 1;
   private static final int BATCH_PRINT_INDEX = 2;

   /*** status bar button ***/
    private CButton printButton = null;
    /**
     * Defaults are replaced by loadButtonLabels in the constructor before any context is added.
     */
    private String  buttonString = "";
    private String  buttonIconPart = "BatchPrint";
   /*** batch print ***/
   private int currentChoice = -1;

   /**
    * Blocks a second properties dialog while one is open; it is cleared in a finally even if
    * construction or display throws.
    */
   private boolean dialogOpen = false;

  /**
   * Creates the print action and loads the status button labels.
   * 
   */
   public VueActionFilePrint()
   {
      super(null, null, choiceKeys, choiceNames);

      setCheckboxes(false);
      setExclusion(false);

      loadButtonLabels();
   }



   /**
    * Adds a UI component (such as a toolbar or menu) to a frame and
    * enables or disables it according to the current frame state.
    *
    */
   public void addViewToContext(Object context, String key)
   {
      super.addViewToContext(context, key);
      // batch print depends on the product's permission
      setEnabledChoice(BATCH_PRINT_INDEX, getProduct().isOption4());

      if(context instanceof CStatusBar)
      {
         // Only create the button the first time
         if(printButton == null)
         {
            registerContext(context);
            printButton = GUIFactory.createButton();
            printButton.addActionListener(this);
            this.setupAbstractButton(printButton, null, buttonString, buttonIconPart);
            // The button starts hidden; setButtonVisible(true) shows it after an accepted batch
            // print or when updateEnabledState sees printing in progress.
            setButtonVisible(false);
         }

         ((CStatusBar)context).add(printButton);
      }

      // Queue an idle task that preloads the default printer's papers
      if(!printTaskQueued)
      {
         // The flag is set before the scheduler is checked, so with no scheduler the preload is
         // never tried again.
         printTaskQueued = true;
         Messages.debugMsg("Add print loading idle task");
         IdleTaskScheduler scheduler = getIdleTaskHandler();
         if (scheduler != null)
         {
            loadTask = createLoadTask();
            scheduler.addIdleTask(loadTask);
         }
      }
   }

   /**
    * Removes the task from the scheduler when both exist, and clears the field either way, so
    * later calls do nothing.
    */
   private void cancelLoadTask()
   {
      if (loadTask != null)
      {
         IdleTaskScheduler scheduler = getIdleTaskHandler();
         
         if (scheduler != null)
         {
            scheduler.removeIdleTask(loadTask);
         }
      }
      loadTask = null;
   }

   /**
    * Removes a UI component (such as a toolbar or menu).
    *
    */
   public void removeViewFromContext(Object context)
   {
      // The preload is cancelled in finally, so it stops even if the superclass removal throws.
      try
      {
         super.removeViewFromContext(context);
         if(context instanceof CStatusBar)
         {
            ((CStatusBar)context).remove(printButton);
            // Dropping the reference makes the next status bar context create a fresh button.
            printButton = null;
         }
      }
      finally
      {
         cancelLoadTask();
      }
   }


   /**
    * The task cancels itself first, so it runs at most once. The profile comes from the server
    * control when present, else the local one; a null or blank printer name skips the paper
    * listing.
    */
   private IdleTask createLoadTask()
   {
      return new IdleTask()
      {
     
         public void execute(Cancelable cnc)
         {
            cancelLoadTask();

            // Preload the paper list of the configured printer
            ServerControl control = getFrame().getServerControl();
            Profile profile = null;
            
            if (control != null)
            {
               profile = control.getProfile();
            }
            else
            {
               profile = getProfile();
            }
         
            PrintProperties props = new PrintProperties();
            props.setProfile(profile);
            
            String printer = props.getOptions().getPrinter();
            if (printer != null && !printer.trim().equals(""))
            {
               PrintOptionsPanel.listPapers(printer);
            }
         }
      };
   }

   /**
    * Only clicks on the status button are handled; other unmatched sources are ignored.
    */
   public void unrecognizedAction(ActionEvent event)
   {
      if (event.getSource() == printButton)
      {
         getFrame().getVueController().showPrintStatusDialog();
      }
   }

   /**
    * While a print is running, the choice only shows a warning and returns.
    */
   public void choiceAction(int index)
   {
      if (getFrame().getVueController().isPrinting())
      {
         GUIFactory.createOptionPane().showMessageDialog(getFrame(), 
            Resources.loadDialogString("PRINT_STATUS_CLOSE_WARNING"), 
            Resources.loadFrameString("JVUE_SHORTNAME"), 
            2);
         return;
      }

      //
      // if invoked as batch print, then display selection dialog
      // box.
      //

      DocID [] batchDocIDs = null;
      if (index == BATCH_PRINT_INDEX)
      {
         batchDocIDs = selectBatchDocs();
         if (batchDocIDs == null || batchDocIDs.length <= 0)
         {
            return;
         }
      }
      // Removing before adding keeps repeated choices from registering this listener twice.
      getFrame().getVueController().getVuePrintEventBroadcaster().removeListener(this);
      getFrame().getVueController().getVuePrintEventBroadcaster().addListener(this);

      currentChoice = index;
      cancelLoadTask();
      PrintProperties renderProps = new PrintProperties();
      ServerControl control = getFrame().getServerControl();
      // Obtain profile (so we know default printer)
      if (control != null)
         renderProps.setProfile(control.getProfile());
      else
         renderProps.setProfile(getProfile());
      // printProps is copied before any default printer is filled in and is used only to obtain
      // the VuePrinter below.
      PrintProperties printProps = new PrintProperties(renderProps);
      // while the preview shows, the performer is the printer's own copy: the document's bean is
      // the one the preview was entered from
      VueBean document = (VueBean) getFrame().getFrameProperty("ORIGINAL_VUEBEAN");
      if (document == null)
         document = getPerformer();
      // An empty printer name means no default is configured, so the printer and paper are taken
      // from the document's VuePrinter.
      if (renderProps.getOptions().getPrinter().equals(""))
      {
         VuePrinter bean = getFrame().getVueController().getPrinter(document, printProps);
         PrintProperties props = bean.getPrintProperties();
         renderProps.getOptions().setPrinter(props.getOptions().getPrinter());
         renderProps.getOptions().setPaper(props.getOptions().getPaperSize(), 
                                         props.getOptions().getPaperDimensions(),
                                         props.getOptions().getPaperSizeString());
      }
      
      if (!dialogOpen)
      {
         try
         {
            // The dialog is constructed before the file info, properties and preview flag are
            // applied; headers and watermark are disabled without the matching permission.
            PrintPropertiesDialog dialog = new PrintPropertiesDialog(getFrame(), document);
            dialog.setBatchDocIDs(batchDocIDs);

            dialogOpen = true;
            dialog.construct();

            dialog.applyFileInfo(document.getFileInfo());
            dialog.setPrintProperties(renderProps);
            dialog.setPreviewMode(index == PRINT_PREVIEW_INDEX);

            if (!hasPermission("PERM_HEADERS"))
            {
               dialog.setHeadersEnabled(false);
            }

            if (!hasPermission("PERM_WATERMARK"))
            {
               dialog.setWatermarkEnabled(false);
            }

            dialog.show();
            // A cancelled dialog or a non-batch choice leaves the status button as it is.
            if (dialog.getResult() && index == BATCH_PRINT_INDEX)
            {
               // show the status button for the started batch job
               setButtonVisible(true);
            }
         }
         finally
         {
            dialogOpen = false;
         }
      }

   }


   /**
    * Disables the action when there is no file info or the file is not printable. It only ever
    * shows the status button, never hides it.
    */
   private void updateEnabledState()
   {
      PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
      setEnabled(fileInfo != null && isPrintable(fileInfo));
      // batch print depends on the product's permission
      setEnabledChoice(BATCH_PRINT_INDEX, getProduct().isOption4());

      if(getFrame().getVueController().isPrinting())
      {
         //setVisible if print status is in progress
         setButtonVisible(true);
      }
   }
   
   /** VuePrintListener implementation **/
   public void onVuePrintEvent(VuePrintEvent event) 
   {
      // Every print event re-evaluates the enabled state and the status button.
      updateEnabledState();
   }

   /**
    * Returns null when cancelled. Multi-selection is on and duplicates are off; choiceAction
    * treats a null or empty result alike and stops.
    */
   private DocID []  selectBatchDocs()
   {
         DocID [] openDocIDs = collectOpenDocIDs();
         DocIDListDialog dialog = new DocIDListDialog(getFrame(), 
                                                      "BATCHPRINT", 
                                                      "MSG_BATCHPRINT", 
                                                      openDocIDs);
         dialog.setApproveButtonText(Resources.nextPart(
                                        Resources.loadDialogStringBuffer("PRINT")));
         dialog.setMultiSelectionEnabled(true);
         dialog.setDuplicateAllowed(false);

         dialog.show();
         DocID [] toReturn = null;
         if (dialog.getResult())
         {
            toReturn = dialog.getSelectedDocIDs();
         }
         return toReturn;
   }

   /**
    * Takes the active document of each frame, skipping a null DocID or an unprintable file. For
    * example, three frames with one unprintable file give two DocIDs.
    */
   private DocID[] collectOpenDocIDs()
   {
      ArrayList list = new ArrayList();

      VueFrame[] frames = getAllFrames();
      if ((frames != null) && (frames.length > 0))
      {
         DocID docID;
         VueBean bean;
         for (int i = 0; i < frames.length; i++)
         {
            bean = frames[i].getActiveView().getVueBean();
            docID = bean.getDocID();

            if ((docID != null) && isPrintable(bean.getFileInfo()))
            {
               list.add(docID);
            }
         }
      }
      return (DocID[])list.toArray(new DocID[list.size()]);
   }


   /**
    * Codes 6, 16 and 19 disable the whole action while re-applying the batch permission; code 18
    * re-evaluates from the current file info; other codes are ignored.
    */
   public void onFileEvent(VueEvent event)
   {
      switch (event.getEvent())
      {
      case 6:
      case 16:
      case 19:
         setEnabled(false);
         // batch print depends on the product's permission
         setEnabledChoice(BATCH_PRINT_INDEX, getProduct().isOption4());
         break;
      case 18:
         updateEnabledState();
         break;
      }
   }


   /**
    * A null file info counts as not printable.
    */
   private boolean isPrintable(
      PAN_CtlFileInfo fileInfo)
   {
      // hint bit 0x20000000 marks a file that cannot be printed
      return fileInfo != null &&
             (fileInfo.getHints() & 0x20000000) == 0;
   }

   /**
    * The change is deferred through invokeLater. It applies only if the button exists when the
    * task runs and its visibility differs, then validates the parent so the status bar lays out
    * again.
    */
   private final void setButtonVisible(final boolean isVisible)
   {
      GUIFactory.getUtilities().invokeLater(new Runnable()
      {
         public void run() 
         {
            if ((printButton != null) && (printButton.isVisible() != isVisible))
            {
               printButton.setVisible(isVisible);
               // Force a layout
               Container cparent = ((Component)printButton).getParent();
               if(cparent != null)
                  cparent.validate();
            }
         }
      });
   }

            
   /**
    * Called from the constructor, so the labels are set before addViewToContext passes them to
    * setupAbstractButton.
    */
   private void loadButtonLabels()
   {
      StringBuffer buffer = loadResourceStringBuffer("STATUS_PRINT_PROGRESS");
      // the first part of the resource string is skipped

      Resources.nextPart(buffer);
      // The second and third parts of the resource string become the button's icon name and tool
      // tip, in that order, as addViewToContext passes them to setupAbstractButton.
      buttonString = Resources.nextPart(buffer);
      buttonIconPart = Resources.nextPart(buffer);
   }

}
