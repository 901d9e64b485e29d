/*
 * Builds a mobile pack from the current document through a single menu entry. `choiceAction` first
 * asks the controller to save modified markups, then shows a `MobilePackDialog` filled with the
 * markup property and, for some file types, the resource info state. When the dialog is confirmed
 * and yields options, the work is queued as a Job on the root job group. The job shows a wait
 * dialog, calls the controller's `createMobilePack` and reports failure in an error dialog. Markup
 * events 12000 and 12001 recompute whether the action is enabled.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.dialogs.ErrorDialog;
import com.melsanor.job.Job;
import com.melsanor.util.DocFileUtil;
import com.melsanor.util.FeatureTable;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.MobilePackDialog;
import com.melsanor.vueaction.dialogs.PackNGoWaitDialog;
import com.melsanor.vuebean.event.VueEvent;

public class VueActionCreateMobilePack extends VueActionMultiMenu {

    /** The menu keys. */
    private static final String[] menuKeys = new String[] {"CREATE_PACKAGEFILE_"};

    /**
     * Creates the mobile pack action.
     */
    public VueActionCreateMobilePack() {
        super(null, null, menuKeys, null);
        // These listener flags let the action receive collaboration and markup events such as
        // those handled in `onMarkupEvent`.
        setCollaborationEventListener(true);
        setMarkupListener(true);
    }

    /**
     * Perform an action based on the choice.
     *
     * @param choice The choice number selected by the user
     */
    public void choiceAction(int choice) {
        // Only when a markup bean exists is saving attempted; if `saveModifiedMarkups` returns
        // false the whole action stops before any dialog opens.
        if (getPerformer().getMarkupBean() != null && !getFrame().getVueController().saveModifiedMarkups()) {
            return;
        }

        MobilePackDialog dlg = new MobilePackDialog(getFrame());

        dlg.setMarkupProperty(getPerformer().getMarkupProperty(true));

        PAN_CtlFileInfo info = getPerformer().getFileInfo();
        // Resource info states are passed to the dialog only for file types 2, 4 and 5.
        if (info.getType() == 2 || info.getType() == 5
                || info.getType() == 4) {
            dlg.setResourceInfos(getPerformer().getResourceInfoState());
        }

        dlg.show();

        if (dlg.getResult()) {
            // Declared final so the anonymous Job below can use the options when it runs later.
            final MobilePackOptions options = dlg.createPackOptions();
            if (options != null) {
                getPerformer().getRootJobGroup().add(new Job("Create Mobile Pack") {
                    public void doWork() {
                        boolean result = false;
                        Exception e = null;

                        PackNGoWaitDialog waitDlg = new PackNGoWaitDialog(getFrame());
                        // The wait dialog is handed to the options as their cancelable before it
                        // is shown.
                        options.setCancelable(waitDlg);

                        waitDlg.show();

                        try {
                            result = getPerformer().getController().createMobilePack(options);

                        } catch (Exception exp) {
                            Messages.error("Unexpected exception while creating Mobile Pack", exp);
                            e = exp;
                        } finally {
                            // Runs whether creation returned or threw, and closes the wait dialog
                            // only if it is still showing.
                            if (waitDlg.isVisible()) {
                                waitDlg.close();
                            }
                        }

                        // The error dialog appears both when creation returned false, with a null
                        // exception, and when it threw, with that exception attached.
                        if (!result || e != null) {
                            String errMsg = loadResourceString("PACKAGEFILE_ERROR");
                            // Falls back to a fixed English message when the resource string is
                            // missing.
                            if (errMsg == null) {
                                errMsg = "NOI18N: Failed to create Mobile Pack";
                            }

                            new ErrorDialog(getFrame(), errMsg, e).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * VueMarkupListener interface implementation method
     *
     * @param vueEvent VueEvent
     */
    public void onMarkupEvent(VueEvent vueEvent) {
        switch (vueEvent.getEvent()) {
            case 12000:
            case 12001:
                setEnabledByCurrentState();
                break;
        }
    }

    /**
     * Sets the enable state of this VueAction from the collaboration state and the current document.
     */
    protected void setEnabledByCurrentState() {
        // Enabled only when the view is not locked by collaboration, feature option 13 is on, and
        // the document exists and is not itself a package file; a document with a parent also
        // needs the parent not to be a package file or its URL not to be a package entry.
        if (isInClbModeAndViewLocked()) {
            setEnabled(false);
        } else {
            boolean flag = FeatureTable.getInstance().isOption13();
            if (flag) {
                DocID docID = getPerformer().getDocID();
                flag = (docID != null) && !docID.isPackageFile();
                if (flag && docID.getParent() != null) {
                    flag = (!docID.getParent().isPackageFile() || !DocFileUtil.isPackageEntry(docID.getOriginalUrl()));
                }
            }

            setEnabled(flag);
        }
    }
}
