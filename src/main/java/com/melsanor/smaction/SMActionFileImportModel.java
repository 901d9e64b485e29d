/*
 * Lets the user choose, in a modal dialog, which extra model files are imported into the current
 * 3D page, and then brings the page in line with that choice. choiceAction passes the docIDs of
 * the files already imported to FileImportDialog. The dialog's selection goes to importModels,
 * which queues a Job on the performer's root job group. That job deletes imported models no longer
 * selected, imports newly selected ones, and marks the active markup modified when anything
 * changed. setEnabledByCurrentState enables the item based on product option, page type and
 * collaboration role.
 */
package com.melsanor.smaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.smaction.dialogs.FileImportDialog;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class SMActionFileImportModel extends VueActionMultiMenu {


  private static final String[] menuKeys = {
    "FILE_MOCKUP",
  };

  public SMActionFileImportModel() {
    super(null, null, menuKeys, null);

    setCheckboxes(false);
    setExclusion(false);
    setCollaborationEventListener(true);
    setViewListener(true);
  }

  /**
   * Get the DocID objects for the array of imported models.
   * @return Array of Document IDs, or null.
   */
  private DocID[] getDocIDs(PAN_CtlImportFile[] files) {
    // A null input gives null; otherwise the result has one DocID per file, in the same order.
    DocID[] docIDs = null;
    if (files != null) {
      docIDs = new DocID[files.length];
      for (int i = 0; i < files.length; i++) {
        docIDs[i] = files[i].getDocID();
      }
    }
    return docIDs;
  }

  @Override
  public void choiceAction(int choiceIndex) {
    //
    // Notify the operation change before showing the dialog.
    //
    notifyOperationChanged(0);

    // This same array is passed later to importModels, where it serves as the "before" state
    // compared against the dialog's selection.
    PAN_CtlImportFile[] importedModels =
        getPerformer().getController().get3DController().getImportedModels();
    FileImportDialog importDlg = new FileImportDialog(getFrame(),
        getDocIDs(importedModels));
    importDlg.setMultiSelectionEnabled(true);
    importDlg.show(); // modal

    if (importDlg.getResult()) {
      DocID[] selectedDocIDs = importDlg.getSelectedDocIDs();
      // Markup mode is only requested when at least one document is selected.
      importModels(importedModels, selectedDocIDs,
                   importDlg.isEnterMarkupMode() &&
                   (selectedDocIDs != null && selectedDocIDs.length > 0));
    }
  }

  private void importModels(final PAN_CtlImportFile[] models, final DocID[] docIDs, final boolean enterMarkupMode) {
    final Vue3DController controller =
      getPerformer().getController().get3DController();

    // The work runs in a Job added to the root job group at the end of importModels, not inside
    // choiceAction.
    Job job = new Job("Import file") {
      @Override
      public void doWork() {
        if (enterMarkupMode) {
          SMActionFileImportModel.this.getFrame().getVueController().openMarkup(null);
        }

        // Starting from enterMarkupMode means a newly opened markup is flagged modified even if no
        // model is added or removed.
        boolean modelsDataChanged = enterMarkupMode;
        // unimport the deleted models
        if (models != null && models.length > 0) {
          for (int i = 0; i < models.length; i++) {
            PAN_CtlImportFile importFile = models[i];
            boolean deleted = true;
            // Matching uses the remote name and stops at the first match. The matched slot is
            // nulled, so the import loop below skips files that are already present. Example:
            // imported A,B and selected B,C delete A, keep B and import only C.
            for (int j = 0; docIDs != null && j < docIDs.length; j++) {
              DocID docID = docIDs[j];
              if (docID != null) {
                //
                // found a pair
                //
                if (importFile.getDocID().getRemoteName().equals(docID.
                    getRemoteName())) {
                  deleted = false;
                }
                if (deleted == false) {
                  docIDs[j] = null; // clear it, in order to skip when import
                                   // later.
                  break;
                }
              }
            }
            if (deleted) {
              // The entity is looked up by the imported file's ID, since the loop only holds
              // PAN_CtlImportFile objects.
              VueEntity entity = controller.findEntity(models[i].getID());
              controller.delete(entity);
              modelsDataChanged = true;
            }
          }
        }

        // import the models
        for (int i = 0; docIDs != null && i < docIDs.length; i++) {
          // Only selections not matched to an existing import remain non-null here.
          DocID docID = docIDs[i];
          if (docID != null) {
            try {
              PAN_CtlImportFile importFile = new PAN_CtlImportFile(docID);
              controller.import3DFile(importFile);
              modelsDataChanged = true;
            }
            catch (UnsupportedFormatException e) {
              // An unsupported file only triggers a warning, and the loop continues with the
              // remaining documents.
              SMActionFileImportModel.this.showNotA3DModelMessage(docID);
            }
          }
        }

        // Setting the flag on the active markup records that the set of models has changed.
        if (modelsDataChanged) {
          MarkupBean markupBean = SMActionFileImportModel.this.getMarkupBean();
          if (markupBean != null) {
            markupBean.getActiveMarkup().setModified(true);
          }
        }
      }
    };
    getPerformer().getRootJobGroup().add(job);

  }

  /**
   * Pops up a message to notify the mockup file is not a 3d model.
   */
  private void showNotA3DModelMessage(DocID docID) {
    if (docID == null) {
      return;
    }

    String name = docID.getDocName();
    if (name == null) {
      // When the document has no name, the file name from its original URL is shown instead.
      name = PathUtil.getFileName(docID.getOriginalUrl());
    }
    String title = Resources.loadFrameString("JVUE_SHORTNAME");
    String messageTemplate = Resources.loadDialogString("MOCKUP_NOT3DMODEL");
    // The template's first argument is the document name.
    String message = new MessageFormat(messageTemplate).format(new Object[] {
        name
    });
    GUIFactory.createOptionPane().showMessageDialog(getPerformer(), message, title,
      JOptionPane.WARNING_MESSAGE);
  }

  @Override
  protected void setEnabledByCurrentState() {
    // Without option 10 the item is always disabled. Otherwise it needs an unlocked collaboration
    // view and a 3D page, and, during a session, the controller role.
    if (getProduct().isOption10()) {

      if (isInClbModeAndViewLocked())
        setEnabled(false);
      else {
        boolean enabled = false;
        VueBean performer = getPerformer();
        if (performer.is3dPage()) {
          enabled = true;
          CollaborationBean clb = getPerformer().getCollaborationBean();
          if (clb != null && clb.isInSession()) {
            enabled = clb.isController();
          }
        }
        setEnabled(enabled);
      }
    }
    else {
      setEnabled(false);
    }
  }

  /**
   * Gets the feature of the menu item, which determines
   * when the item is disabled.
   * @return the feature number.
   */
  @Override
  protected int getFeature() {
    return 13;
  }


}
