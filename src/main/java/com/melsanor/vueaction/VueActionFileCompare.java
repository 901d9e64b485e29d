package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.dialogs.UniversalFileDialog;
import com.melsanor.util.DocFileUtil;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.PropertyTables;
import com.melsanor.vueaction.dialogs.DocListDialog;
import com.melsanor.vueaction.dialogs.FileOpenDialog;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vueframe.MarkupVueFrame;
import com.melsanor.vueframe.PreviewPanelBase;
import com.melsanor.vueframe.VueFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Compare action: the user picks another open document, a DMS version or a file to compare with
 * the current one.
 */
public class VueActionFileCompare extends VueActionMultiMenu
        implements VueFileListener {

    private static final String menuKeys[] = new String[]{"FILE_COMPARE"};
   
	/** Names for previous versions of this drawing in a DMS */
    private String versionNames[];

    /** Maps version names to docids */
    private Hashtable versionTable;

    public VueActionFileCompare() {
        super(null, null, menuKeys, null);
        setItemView((byte) 0, 1);
        setCheckboxes(false);
        setExclusion(false);
        setViewListener(true);
    }

    public void choiceAction(int bChoice) {

        DocID docIDToCompare = null;
        docIDToCompare = selectComparisonDocID();
        if (docIDToCompare != null) {
            getFrame().setCompareFile(docIDToCompare);
        }
    }

    /**
     * A file URL is checked on disk and any other URL through the server; a warning is shown when
     * the file is not found.
     */
    protected boolean fileExist(DocID docId) {
        String url = docId.getOriginalUrl();
        if (url != null && PathUtil.isFileUrl(url)) {
            url = PathUtil.toFilePath(url);
            File file = new File(url);
            if (!file.exists()) {
                showWarningMessage(loadResourceString("FILE_NOTFOUND"));
                return false;
            }
            return true;
        } else if (getFrame().getServerControl().fileExist(
                docId)) { // check server
            return true;
        } else {
            showWarningMessage(loadResourceString("FILE_NOTFOUND"));
            return false;
        }
    }

    /**
     * Open documents in other frames take priority, so versions are looked up only when no other
     * frame is open.
     */
    private DocID selectComparisonDocID() {
        DocID selectedDocID = null;
        DocID docIDToCompare = null;

        // Get open document IDs, not including the current frame
        DocID[] otherOpenDocIDs = getOpenDocIDs();

        // If there are open documents that can be compared to the current
        // frame's document, show a dialog allowing the user to select one
        // of them.
        if (otherOpenDocIDs != null) {
            DocListDialog dlg = new DocListDialog(getFrame(),
                    "FILE_COMPARE", otherOpenDocIDs);
            dlg.show();
            if (dlg.getResult()) {
                selectedDocID = dlg.getSelectedDocID();
                docIDToCompare = selectedDocID;
            }
        } else {
            // If no open documents can be compared, check versions in a DMS
            versionNames = null;
            // The results of earlier lookups are cleared so stale versions are never offered.
            versionTable = null;

            // versions are only looked up for documents that are not local files
            if (!DocFileUtil.isLocalFile(getPerformer().getFile())) {
                loadVersions();
            }

            // If no versions found, default to local file dialog, using the
            // universal file chooser if it is available.
            if (versionNames == null && UniversalFileDialog
                    .isUniversalChooserEnabled(getFrame().getProfile())) {
                UniversalFileDialog dlg = (UniversalFileDialog) getFrame()
                        .getFrameProperty("UniversalFileChooser");

                if (dlg == null) {
                    dlg = new UniversalFileDialog(getFrame());
                    getFrame().setFrameProperty("UniversalFileChooser", dlg);
                }
                selectedDocID = dlg.openDocument();
                docIDToCompare = selectedDocID;
            } else {
                // Show a version dialog.  The user can choose a version
                // or open a local file if that option is enabled.
                FileOpenDialog fdlg = new FileOpenDialog(getFrame());
                fdlg.setVersions(versionNames);
                fdlg.show();
                if (fdlg.getResult()) {
                    String filePath = fdlg.chooseLocalFiles();
                    String versionName = fdlg.browseDMSDocuments();
                    // If no version was chosen, use the selected local file
                    if (versionName == null || versionName.length() == 0) {
                        if (filePath != null && filePath.length() != 0) {
                            selectedDocID = fdlg.getSelectedDocID();
                            docIDToCompare = selectedDocID;
                        }
                    } else {
                        // Look up the docID for the selected version
                        DocID oldDocID = getPerformer().getDocID();
                        // The new DocID keeps the current URL and DMS info and adds the version id
                        // looked up by name.
                        String versionDocID = (String) versionTable
                                .get(versionName);
                        DocID versionDocID2 = new DocID(
                                oldDocID.getOriginalUrl(),
                                oldDocID.getDMSInfo(), versionDocID);

                        versionDocID2.setDisplayName(versionName);
                        selectedDocID = versionDocID2;
                        docIDToCompare = selectedDocID;
                    }
                }
            }
        }

        return docIDToCompare;

    }

    private void loadVersions() {
        try {
            versionTable = PropertyTables.toHashtable(getPerformer()
                    .getProperty("CSI_Versions"));
        } catch (Exception exp) {
            Messages.error("Error while looking for other versions of "
                    + "this document", exp);
            versionTable = null;
        }

        // Extract the names of all the versions from the table
        if (versionTable != null) {
            // The names follow the hashtable's key order, so their order is unspecified.
            int vCount = versionTable.size();

            versionNames = new String[vCount];
            Enumeration keys = versionTable.keys();

            for (int i = 0; i < vCount; i++) {
                versionNames[i] = (String) keys.nextElement();
            }
        }
    }

    /**
     * Collects the panel controllers of all markup frames in the given list.
     *
     * @param frames  List of open panels
     *
     * @return a vector of the controllers of the markup panels
     */
    Vector collectDocIDs(Vector frames) {
        Vector result = new Vector();

        for (Enumeration e = frames.elements(); e.hasMoreElements(); ) {
            PreviewPanelBase base = (PreviewPanelBase) e.nextElement();

            if (base instanceof MarkupVueFrame) {
                result.addElement(base.getVueBean());
            }
        }

        return result;
    }

    /**
     * Compile a list of all open documents.
     *
     * @return Array of DocIDs for all open documents that can be compared to
     *         the current document, or null if there are none
     */
    private DocID[] getOpenDocIDs() {
        VueFrame[] frames = getAllFrames();
        // Returns null only when this is the only frame. With more frames the array can be empty
        // if none has a document.
        if (frames.length > 1) {
            ArrayList matchingDocIDs = new ArrayList();
            VueFrame thisFrame = getFrame();
            if ((frames != null) && (frames.length > 0)) {
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i] != thisFrame) {
                        PreviewPanelBase base = frames[i].getActiveView();
                        DocID docID = base.getVueBean().getDocID();
                        if (docID != null) {
                            matchingDocIDs.add(docID);
                        }
                    }
                }
            }

            int mCount = matchingDocIDs.size();
            DocID[] docIDs = new DocID[mCount];
            docIDs = (DocID[]) matchingDocIDs.toArray(docIDs);
            return docIDs;
        }
        return null;
    }

    /**
     * VueFileListener interface implementation method
     *
     * @param vueEvent VueEvent
     */
    public void onFileEvent(VueEvent vueEvent) {
        // Events 6, 16 and 17 disable the action. On 18 its state is recomputed unless compare
        // mode is active.
        switch (vueEvent.getEvent()) {
            case 6:
            case 16:
            case 17:
                setEnabled(false);
                break;

            case 18:
                if (!isInCompareMode()) {
                    setEnabledByCurrentState();
                }
                break;
        }
    }

    /**
     * Enables this VueAction when the product supports comparing and the
     * current file is of type 1 or 2, otherwise disables it.
     */
    protected void setEnabledByCurrentState() {
        if (!getProduct().isOption5()) {
            setEnabled(false);
        } else {
            // With no file info yet, the enabled state is left as it was.
            if (getPerformer().getFileInfo() == null) {
                return;
            }

            int docType = getPerformer().getFileInfo().getType();
            if ((docType == 1)
                    || (docType == 2)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    }

    protected int getFeature() {
        return 22;
    }

    protected void onConflictOpPerformed(int conflictOp) {
        setEnabledByCurrentState();
    }
}
