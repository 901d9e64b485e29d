/*
 * Provides the document-picking dialog, which collects document IDs from three sources: local
 * files, the server's file system, and one or more document management systems (DMS) reached
 * through the performer's controller. buildDMSButtons lists the known DMS entries with the current
 * one first and adds a browse and a search control for them. dialogAction routes each button or
 * menu event to a chooser, and every path ends in addDocIDs, which fills the shared selectedDocIDs
 * vector under the multi-selection and duplicate rules. Whether a DMS may be browsed or searched
 * is asked of the server once per list position and kept in two int caches.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.VueRemoteException;
import com.melsanor.dialogs.ListItemsDialog;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.dialogs.SearchDialog;
import com.melsanor.dialogs.UniversalFileDialog;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Subclasses can react to each accepted ID through onDocIDAdded and read the outcome with
 * getSelectedDocID or getSelectedDocIDs once the dialog is done.
 */
public class DocumentBrowseDialog extends VueBasicDialog
{
    /**
     * Doubles as the "not yet resolved" marker in the allow caches and as the "no menu pick yet"
     * value of the menu indexes.
     */
    private static final int NO_SELECTION = -1;
    /**
     * A cache entry of STATE_UNKNOWN is written when the server refuses or the GUI property is
     * missing, so a refusal is remembered too; only STATE_ALLOWED lets canBrowse or canSearch
     * return true.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_ALLOWED = 1;
    private static final String OPEN_MODE = "OPEN";

    /**
     * Resource key used for the local chooser title and appended to the DMS name in the browse
     * dialog title.
     */
    private String dialogTitleKey = OPEN_MODE;
    /**
     * Kept in a field so close() can hide and dispose a native dialog that is still open.
     */
    private FileDialog fileDialog = null;
    /**
     * Read only when a browse button is built, so allowBrowse must be called before
     * addBrowseButton or buildDMSButtons to take effect.
     */
    private boolean browseAllowed = true;

    protected CButton browseButton = null;
    private CButtonMenu browseDMSMenu = null;
    private CButton browseDMSButton = null;
    private DMSInfo browseDMS = null;
    /**
     * Position in the DMS list that the browse menu currently points at; it indexes both
     * browseDMS's source list and browseAllowCache.
     */
    private int browseMenuIndex = NO_SELECTION;
    /**
     * One entry per DMS list position holding NO_SELECTION, STATE_UNKNOWN or STATE_ALLOWED; stays
     * null when no DMS is known, which makes canBrowse return false.
     */
    private int[] browseAllowCache = null;

    private CButtonMenu searchDMSMenu = null;
    private CButton searchDMSButton = null;
    private DMSInfo searchDMS = null;
    private int searchMenuIndex = NO_SELECTION;
    private int[] searchAllowCache = null;

    /**
     * Accumulates the chosen IDs in insertion order; without multi-selection it holds at most one
     * element.
     */
    protected Vector selectedDocIDs = new Vector();
    private boolean multiSelectionEnabled = false;
    /**
     * When true, addDocID and addDocIDs skip the normalized remote-name comparison entirely.
     */
    private boolean duplicateAllowed = true;

    public DocumentBrowseDialog(Window parentComponent, String titleOnly, String[] messages, String[] buttonTitles,
        boolean performCancel)
    {
        super(parentComponent, titleOnly, messages, buttonTitles, performCancel);
    }
    
    /**
     * Adds only the local-file browse button, for callers that do not want the DMS controls; the
     * layout is recomputed after the button is added.
     */
    protected void addBrowseButton()
    {
        CPanel buttonPanel = getPrimaryButtonPanel();
        browseButton = buildButton("BROWSE");
        buttonPanel.add((Component)browseButton);
        browseButton.setEnabled(browseAllowed);
        browseButton.addActionListener(this);
        buttonPanelAutoLayout();
    }

    /**
     * Fills both caches with NO_SELECTION so the first canBrowse or canSearch call at each
     * position queries the server; a size of zero leaves the caches null.
     */
    private void initAllowCaches(int size)
    {
        if(size > 0)
        {
            browseAllowCache = new int[size];
            searchAllowCache = new int[size];
            for(int index = 0; index < size; index++)
            {
                browseAllowCache[index] = NO_SELECTION;
                searchAllowCache[index] = NO_SELECTION;
            }
        }
    }

    private DMSInfo[] getBrowseDMSList()
    {
        DMSInfo[] dmsList = getPerformer().getServerControl().getAvailableDMSList();
        DMSInfo currentDMS = getPerformer().getDMSInfo();
        if(currentDMS != null)
        {
            ArrayList browseList = new ArrayList();
            browseList.add(currentDMS);
            String currentURL = currentDMS.getUrl();
            DMSInfo dms = null;
            for(int index = 0; (dmsList != null) && (index < dmsList.length); index++)
            {
                dms = dmsList[index];
                // The case-insensitive comparison stops the current DMS from appearing twice when
                // the server reports it with a different letter case.
                if((dms != null) && (!currentURL.equalsIgnoreCase(dms.getUrl())))
                    browseList.add(dms);
            }

            dmsList = (DMSInfo[])browseList.toArray(new DMSInfo[browseList.size()]);
        }

        // Never returns null, so callers can read the length directly.
        return (dmsList != null) ? dmsList : new DMSInfo[0];
    }

    /**
     * Adds the local browse button, then a browse control and a search control for the DMS list.
     * One DMS gives a plain button, which appears only if the server allows the action. Several
     * DMS entries give a drop-down menu whose selection retargets browseDMS or searchDMS. Both
     * lists hold the same entries, so the browse and search controls always have the same shape.
     */
    protected void buildDMSButtons()
    {
        CPanel buttonPanel = getPrimaryButtonPanel();
//        add browse button
        browseButton = buildButton("BROWSE");
        buttonPanel.add((Component)browseButton);
        browseButton.setEnabled(browseAllowed);
        browseButton.addActionListener(this);
//        add other DMS buttons
        DMSInfo[] dmsList = getBrowseDMSList();
        final ArrayList browseList = new ArrayList();
        final ArrayList searchList = new ArrayList();

        if(dmsList != null && dmsList.length > 0)
        {
            DMSInfo dms = null;
            // The caches must exist before canBrowse or canSearch runs below, because both return
            // false while their cache is null.
            initAllowCaches(dmsList.length);

            for(int index = 0; index < dmsList.length; index++)
            {
                dms = dmsList[index];
                browseList.add(dms);
                searchList.add(dms);
            }
        }

        if(browseList.size() > 0)
        {
            // With one entry the menu index stays NO_SELECTION; canBrowse then treats it as
            // position 0, which matches this single cache slot.
            if(browseList.size() == 1)
            {
                browseDMSButton = GUIFactory.createButton();
                browseDMS = (DMSInfo)browseList.get(0);
                // This triggers the remote permission lookup during construction; if it fails, the
                // button object still exists but is never added to the panel.
                if(canBrowse())
                {
                    browseDMSButton.setText(formatResource("DMS_BROWSE_", getDMSDisplayName(browseDMS)));
                    buttonPanel.add((Component)browseDMSButton);
                    browseDMSButton.setEnabled(true);
                    browseDMSButton.addActionListener(this);
                }
            }
            else
            {
                // Unlike the single-button case, the menu is shown without a permission check; the
                // check happens when an entry is used, in dialogAction.
                browseDMSMenu = GUIFactory.createButtonMenu(false, 0, true);
                CMenuItem menuItem = null;

                for(int index = 0; index < browseList.size(); index++)
                {
                    menuItem = GUIFactory.createMenuItem();
                    menuItem.setText(getDMSDisplayName((DMSInfo)browseList.get(index)));
                    browseDMSMenu.add(menuItem);
                }

                // The listener keeps browseMenuIndex and browseDMS in step with the menu, so the
                // cache slot and the DMS that canBrowse consults always refer to the same entry.
                browseDMSMenu.addListSelectionListener(
                    new CListSelectionListener()
                    {
                        public void valueChanged(EventObject evt)
                        {
                            browseMenuIndex = browseDMSMenu.getSelectedIndex();
                            browseDMS = (DMSInfo)browseList.get(browseDMSMenu.getSelectedIndex());
                            browseDMSMenu.setText(
                                formatResource("DMS_BROWSE_", getDMSDisplayName(browseDMS)));
                        }
                    });
                // The initial selection and label are set explicitly so the menu shows the first
                // DMS, which is the current one, before the user picks anything.
                browseDMSMenu.setSelectedIndex(0);
                browseDMS = (DMSInfo)browseList.get(0);
                browseDMSMenu.setText(formatResource("DMS_BROWSE_", getDMSDisplayName(browseDMS)));
                buttonPanel.add((Component)browseDMSMenu);
                browseDMSMenu.setEnabled(true);
                browseDMSMenu.addActionListener(this);
            }
        }

        // Mirrors the browse block above for searching, with its own index, cache and listener.
        if(searchList.size() > 0)
        {
            if(searchList.size() == 1)
            {
                searchDMSButton = GUIFactory.createButton();
                searchDMS = (DMSInfo)searchList.get(0);
                if(canSearch())
                {
                    searchDMSButton.setText(formatResource("DMS_SEARCH_", getDMSDisplayName(searchDMS)));
                    buttonPanel.add((Component)searchDMSButton);
                    searchDMSButton.setEnabled(true);
                    searchDMSButton.addActionListener(this);
                }
            }
            else
            {
                searchDMSMenu = GUIFactory.createButtonMenu(false, 0, true);
                CMenuItem menuItem = null;

                for(int index = 0; index < searchList.size(); index++)
                {
                    menuItem = GUIFactory.createMenuItem();
                    menuItem.setText(getDMSDisplayName((DMSInfo)searchList.get(index)));
                    searchDMSMenu.add(menuItem);
                }

                searchDMSMenu.addListSelectionListener(
                    new CListSelectionListener()
                    {
                        public void valueChanged(EventObject evt)
                        {
                            searchMenuIndex = searchDMSMenu.getSelectedIndex();
                            searchDMS = (DMSInfo)searchList.get(searchDMSMenu.getSelectedIndex());
                            searchDMSMenu.setText(
                                formatResource("DMS_SEARCH_", getDMSDisplayName(searchDMS)));
                        }
                    });
                searchDMSMenu.setSelectedIndex(0);
                searchDMS = (DMSInfo)searchList.get(0);
                searchDMSMenu.setText(formatResource("DMS_SEARCH_", getDMSDisplayName(searchDMS)));
                buttonPanel.add((Component)searchDMSMenu);
                searchDMSMenu.setEnabled(true);
                searchDMSMenu.addActionListener(this);
            }
        }

        // The layout runs once at the end so every button or menu added above gets its place.
        buttonPanelAutoLayout();
    }

    /**
     * Looks up a localized pattern and substitutes match for its first argument; a pattern such as
     * "Browse {0}" with match "Docs" yields "Browse Docs". A null match returns the raw resource
     * text, and a null key returns null.
     */
    private String formatResource(String resProperty, String match)
    {
        String formatted = null;
        if(resProperty != null)
        {
            formatted = getResource(resProperty);
            if(match != null)
            {
                formatted = new MessageFormat(formatted).format(new String[] {match});
            }
        }

        return formatted;
    }

    public void allowBrowse(boolean enabled)
    {
        browseAllowed = enabled;
    }

    /**
     * Returns the boolean value of the first non-null property with the given name; missing
     * properties, a null array, or any text other than "true" (ignoring case) give false.
     */
    private boolean getBooleanProperty(Property[] props, String propertyName)
    {
        boolean booleanValue = false;
        if(props != null)
        {
            for(int index = 0; index < props.length; index++)
            {
                if((props[index] != null) && (propertyName.equals(props[index].getName())))
                {
                    booleanValue = Boolean.valueOf(props[index].getValue()).booleanValue();
                    break;
                }
            }
        }

        return booleanValue;
    }

    public boolean isDuplicateAllowed()
    {
        return duplicateAllowed;
    }

    public void setDuplicateAllowed(boolean allow)
    {
        duplicateAllowed = allow;
    }

    /**
     * Asks the DMS for its "GUI"/"Browse" description; a null result means no browse UI is
     * available, and canBrowse then denies browsing.
     */
    private Property loadBrowseProperty(DMSInfo dms)
    {
        Property prop = null;
        PropertyLoader loader = createDMSPropertyLoader(dms);
        if(loader != null)
        {
            try
            {
                prop = loader.loadProperty(new Property("GUI", "Browse"));
            }
            catch(Exception exc)
            {
                Messages.debugMsg("Failed to get browse UI", exc);
            }
        }

        return prop;
    }

    /**
     * Same as loadBrowseProperty but for the "GUI"/"Search" description used by canSearch and
     * searchDMSDocuments.
     */
    private Property loadSearchProperty(DMSInfo dms)
    {
        Property prop = null;
        PropertyLoader loader = createDMSPropertyLoader(dms);
        if(loader != null)
        {
            try
            {
                prop = loader.loadProperty(new Property("GUI", "Search"));
            }
            catch(Exception exc)
            {
                Messages.debugMsg("Failed to get search UI", exc);
            }
        }

        return prop;
    }

    /**
     * Matches on the exact URL string, unlike getBrowseDMSList, which ignores case.
     */
    private boolean isCurrentDMS(DMSInfo dms)
    {
        return (getPerformer() != null) && (getPerformer().getDMSInfo() != null) &&
            (getPerformer().getDMSInfo().getUrl().equals(dms.getUrl()));
    }

    /**
     * Uses the configured DMS name. Only for the current DMS with a blank name does it ask the
     * server for the "GUI"/"DMS" property; lookup failures are ignored. The final fallback is the
     * generic "DMS" resource text, so any non-null DMS gets a non-empty label, while a null DMS
     * returns null.
     */
    private String getDMSDisplayName(DMSInfo dms)
    {
        String displayName = null;
        if(dms != null)
        {
            displayName = dms.getName();
//            if the current dms then try to obtain the actual name of the dms
            if(isCurrentDMS(dms) && ((displayName == null) || (displayName.length() == 0)))
            {
                try
                {
                    PropertyLoader loader = createDMSPropertyLoader(dms);
                    Property prop = loader.loadProperty(new Property("GUI", "DMS"));
                    if((prop != null) && (prop.getValue() != null))
                        displayName = prop.getValue().trim();
                }
                catch(Exception exc)
                {
                }
            }
            // This fallback also covers a non-current DMS without a name, which is never looked up
            // remotely.
            if((displayName == null) || (displayName.length() == 0))
                displayName = getResource("DMS");
        }

        return displayName;
    }

    /**
     * Returns the first collected ID, or null when nothing has been chosen.
     */
    public DocID getSelectedDocID()
    {
        return (selectedDocIDs.size() > 0) ? (DocID)selectedDocIDs.elementAt(0) : null;
    }

    /**
     * Returns null rather than an empty array when nothing is selected, so callers must check for
     * null.
     */
    public DocID[] getSelectedDocIDs()
    {
        DocID[] docIDs = null;

        if(selectedDocIDs.size() > 0)
        {
            docIDs = new DocID[selectedDocIDs.size()];
            selectedDocIDs.copyInto(docIDs);
        }

        return docIDs;
    }

    /**
     * Dispatches on the event source; every branch that yields IDs passes them to addDocIDs, which
     * ignores null or empty arrays, so cancelled choosers add nothing.
     */
    public void dialogAction(ActionEvent evt)
    {
        Object source = evt.getSource();
        if(source == browseButton)
        {
            File[] localFiles = chooseLocalFiles();
            if(localFiles != null)
            {
                ArrayList existingFiles = new ArrayList();
                for(int index = 0; index < localFiles.length; index++)
                    if(localFiles[index].exists())
                        existingFiles.add(localFiles[index]);
                    else
                        showWarning("ERROR_FILENOTEXIST", new String[] {localFiles[index].getAbsolutePath()});

                addDocIDs(toDocIDs((File[])existingFiles.toArray(new File[existingFiles.size()])));
            }
        }
        else if((source == browseDMSButton))
        {
            // Rechecked at click time because a single button's permission is cached per list
            // position and the server answer may have been a refusal.
            if(canBrowse())
            {
                addDocIDs(browseDMSDocuments());
            }
            else
            {
                showErrorMessage(this, "DMS_BROWSE_NOT_ALLOWED");
            }
        }
        else if((source == browseDMSMenu) || ((browseDMSMenu != null) && (browseDMSMenu.getItemIndex(source) >= 0)))
        {
            // The menu branch matches both the menu itself and any of its items, so choosing an
            // entry or pressing the menu both act on the current browseDMS.
            if(canBrowse())
            {
                addDocIDs(browseDMSDocuments());
            }
            else
            {
                showErrorMessage(this, "DMS_BROWSE_NOT_ALLOWED");
            }
        }
        else if((source == searchDMSButton))
        {
            if(canSearch())
            {
                addDocIDs(searchDMSDocuments());
            }
            else
            {
                showErrorMessage(this, "DMS_SEARCH_NOT_ALLOWED");
            }
        }
        else if((source == searchDMSMenu) || ((searchDMSMenu != null) && (searchDMSMenu.getItemIndex(source) >= 0)))
        {
            if(canSearch())
            {
                addDocIDs(searchDMSDocuments());
            }
            else
            {
                showErrorMessage(this, "DMS_SEARCH_NOT_ALLOWED");
            }
        }
    }

    /**
     * Shows a localized message under the localized "ERROR" title, as a plain message without an
     * icon.
     */
    void showErrorMessage(Component parent, String msgKey)
    {
        GUIFactory.createOptionPane().showMessageDialog(parent, Resources.loadDialogString(msgKey),
            Resources.loadDialogString("ERROR"), JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Resolves the browse permission for the DMS at browseMenuIndex, contacting the server only on
     * the first call per position. For example, at position 1 with cache [1, -1], the server is
     * asked for CSI_AllowBrowse, the browse GUI property is loaded, and slot 1 becomes 1 or 0;
     * later calls only read that slot.
     */
    boolean canBrowse()
    {
        // A negative index means no menu selection has happened yet, which is treated as the first
        // entry.
        if(browseMenuIndex < 0)
            browseMenuIndex = 0;

        if((browseAllowCache != null) && (browseMenuIndex < browseAllowCache.length))
        {
            boolean enableBrowse = false;

            if(browseAllowCache[browseMenuIndex] == NO_SELECTION)//not resolved
            {
//                obtain CSI property CSI_AllowBrowse
                Property[] requestProps = {new Property("CSI_AllowBrowse")};
                Property[] props =
                    getPerformer().getController().getDocProperties(
                        new DocID(resolveSeedUrl(browseDMS), browseDMS), requestProps);
                // Both conditions must hold: the server flag CSI_AllowBrowse must be true and the
                // DMS must supply a browse UI description.
                enableBrowse = getBooleanProperty(props, "CSI_AllowBrowse") && (loadBrowseProperty(browseDMS) != null);
                browseAllowCache[browseMenuIndex] = (enableBrowse) ? STATE_ALLOWED : STATE_UNKNOWN;
            }

            if(browseAllowCache[browseMenuIndex] == STATE_ALLOWED)
                return true;
        }

        return false;
    }

    /**
     * Same resolution and caching as canBrowse, using CSI_AllowSearch, the search GUI property,
     * searchMenuIndex and searchAllowCache.
     */
    boolean canSearch()
    {
        if(searchMenuIndex < 0)
            searchMenuIndex = 0;

        if((searchAllowCache != null) && (searchMenuIndex < searchAllowCache.length))
        {
            boolean enableSearch = false;

            if(searchAllowCache[searchMenuIndex] == NO_SELECTION)
            {
//                obtain CSI property CSI_AllowSearch
                Property[] requestProps = {new Property("CSI_AllowSearch")};
                Property[] props =
                    getPerformer().getController().getDocProperties(
                        new DocID(resolveSeedUrl(searchDMS), searchDMS), requestProps);
                enableSearch = getBooleanProperty(props, "CSI_AllowSearch") && (loadSearchProperty(searchDMS) != null);
                searchAllowCache[searchMenuIndex] = (enableSearch) ? STATE_ALLOWED : STATE_UNKNOWN;
            }

            if(searchAllowCache[searchMenuIndex] == STATE_ALLOWED)
                return true;
        }

        return false;
    }

    /**
     * Returns the chosen local files, or null when the user cancels.
     */
    private File[] chooseLocalFiles()
    {
        String title = Resources.nextPart(Resources.loadDialogStringBuffer(dialogTitleKey));

        File[] fileArray = null;
        // Multi-selection uses the Swing-style chooser, which supports several files and remembers
        // its folder in the profile; single selection uses the native AWT dialog.
        if(isMultiSelectionEnabled())
        {
	    String lastOpenPath = getPerformer().getProfile().getString("Options", "LASTOPENPATH", "");
	    CFileChooser fileChooser = GUIFactory.createFileChooser(new File(lastOpenPath));
	    fileChooser.setMultiSelectionEnabled(isMultiSelectionEnabled());

	    if(fileChooser.showOpenDialog(this, title) == JFileChooser.APPROVE_OPTION)
	    {
		if(isMultiSelectionEnabled())
		{
		    fileArray = fileChooser.getSelectedFiles();
		}
		else
		{
		    File choice = fileChooser.getSelectedFile();
		    if(choice != null)
		        fileArray = new File[] {choice};
		}
		// The folder the user ended in is saved under Options/LASTOPENPATH, so the next
		// multi-select chooser opens there.
		File startPath = fileChooser.getCurrentDirectory();
		String newFolderPath = (startPath != null) ? startPath.getPath() : null;
		if(newFolderPath != null)
		{
		    getPerformer().getProfile().addString("Options", "LASTOPENPATH", startPath.getPath());
		}
	    }
	}
        else
        {
            // FileDialog returns the directory and file name separately; the directory string is
            // concatenated directly with the name to form the path.
            fileDialog = new FileDialog(this, title, FileDialog.LOAD);
            fileDialog.setModal(true);
            fileDialog.show();
            if(fileDialog.getFile() != null)
                fileArray = new File[] {new File(fileDialog.getDirectory() + fileDialog.getFile())};
            }

        return fileArray;
    }

    /**
     * Maps each local file to a DocID keyed by its remote-form name while keeping the local path
     * as the display name; null or empty input returns null.
     */
    private DocID[] toDocIDs(File[] files)
    {
        DocID[] docIDs = null;
        if((files != null) && (files.length > 0))
        {
            docIDs = new DocID[files.length];
            DocID docID = null;
            File file = null;
            String docName = null;
            String remoteName = null;
            for(int index = 0; index < files.length; index++)
            {
                file = files[index];
                docName = file.getPath();
                remoteName = PathUtil.toRemoteName(docName);
                docID = new DocID(remoteName);
                docID.setDocName(docName);
                docIDs[index] = docID;
            }
        }

        return docIDs;
    }
    
    /**
     * Shows a chooser over the server's file system, starting from the folder saved under
     * Options/LASTOPENSERVERPATH when one exists. The server listing is fetched first and its
     * first root is linked to its parents. A server error is reported and the previous data object
     * is used. Returns one DocID per chosen path, or null if the user cancels, and saves the final
     * folder for the next call.
     */
    public static DocID[] chooseServerFiles(VueFrame frame, boolean multiSelection)
    {
        String openPath = frame.getProfile().getString("Options", "LASTOPENSERVERPATH", null);
        RemoteFileData data = new RemoteFileData();
        UniversalFileDialog.configureLoadOptions(frame.getProfile(), data);
        // The saved path is sent as the requested file, so the server listing includes that folder
        // and the chooser can open on it.
        if(openPath != null)
            data.setRemoteFiles(new RemoteFile[]{new RemoteFile(openPath)});
        try
        {
            data = frame.getServerControl().getServerFiles(data);
        }
        catch (VueRemoteException e) 
        {
            Messages.error("Failed to get server files", e);
        }

        RemoteFile selectedDir = (openPath != null) ? data.getFile(openPath) : null;
        (data.getRemoteFiles()[0]).setupParents();

        CFileChooser conn =
            GUIFactory.createFileChooser(selectedDir, new ServerFileSystemView(frame.getServerControl(), data));
        conn.setMultiSelectionEnabled(multiSelection);
        File[] files = null;
        if(conn.showOpenDialog(frame, Resources.loadFrameString("FILE_OPEN_SERVER_TITLE")) == JFileChooser.APPROVE_OPTION)
        {
            // In single mode the chooser's one selection is wrapped in an array so both modes
            // share the conversion loop.
            files = (multiSelection) ? conn.getSelectedFiles() : new File[]{conn.getSelectedFile()};

            File startPath = conn.getCurrentDirectory();
            String newFolderPath = (startPath != null) ? startPath.getPath() : null;
            if(newFolderPath != null)
            {
                frame.getProfile().addString("Options", "LASTOPENSERVERPATH", newFolderPath);
            }
            DocID[] docIDs = new DocID[files.length];
            for (int i = 0; i < files.length; i++)
                docIDs[i] = new DocID(files[i].getPath());

            return docIDs;
        }

        return null;
    }

    /**
     * Disables this dialog while a modal list of DMS documents is shown, then turns each returned
     * CSI_DocID entry into a DocID bound to browseDMS and its seed URL. Returns null when the DMS
     * has no browse UI or the list cannot be loaded; otherwise it returns an array, which is empty
     * if the user cancels.
     */
    private DocID[] browseDMSDocuments()
    {
        setEnabled(false);
        String title = null;
        try
        {
            title = getDMSDisplayName(browseDMS);
            // The title combines the DMS name with the dialog's title text; a lookup failure
            // leaves an empty title instead of stopping the browse.
            title = title + ": " + Resources.loadDialogString(dialogTitleKey);
        }
        catch(Exception exc)
        {
            title = "";
        }

        PropertyLoader loader = createDocPropertyLoader(browseDMS);
        String elementName = "CSI_Document";
        ListItemsDialog dialog = new ListItemsDialog(this, title, loader, null, elementName);
	dialog.setTitle(title);
	dialog.setMultiSelect(isMultiSelectionEnabled());
        // The list contents are described by the DMS's GUI/Browse property; without it the dialog
        // is never shown.
        Property prop = loadBrowseProperty(browseDMS);
        if(prop != null)
        {
            if(dialog.loadListItems(prop))
            {
                dialog.pack();
                dialog.setModal(true);
                dialog.show();
                Vector results = new Vector();
                String docName = null;
                // Only entries named CSI_DocID become results; the document name comes from a
                // CSI_DocName sub-property when one can be read.
                if(dialog.getResult())
                {
                    Property[] props = dialog.getListItems();
                    for(int index = 0; (props != null) && (index < props.length); index++)
                    {
                        if("CSI_DocID".equals(props[index].getName()))
                        {
                            String docID = props[index].getValue();
                            docName = null;
                            try
                            {
                                docName = props[index].getSinglePropertyValue("CSI_DocName");
                            }
                            catch(Exception exc)
                            {
                                Messages.debugMsg("Unexpected error while reading DMS property.", exc);
                            }

                            // Using the same seed URL as the permission check ties each result to
                            // the DMS it was browsed in.
                            DocID browseID = new DocID(resolveSeedUrl(browseDMS), browseDMS, docID);
                            if(docName != null)
                                browseID.setDocName(docName);
                            results.addElement(browseID);
                        }
                    }
                }

                // The dialog is enabled again before returning on the success path too, so the
                // user is not left with a disabled dialog.
                setEnabled(true);
                DocID[] ids = new DocID[results.size()];
                results.copyInto(ids);
                return ids;
            }
        }
        // Reached when the browse property is missing or loading the list fails; the dialog is
        // disposed and no IDs are returned.
        dialog.dispose();
        setEnabled(true);
        return null;
    }

    /**
     * Runs the DMS search dialog for searchDMS and converts its CSI_DocID results the same way as
     * browseDMSDocuments. Unlike browsing, it returns an empty array rather than null when no
     * search UI exists.
     */
    private DocID[] searchDMSDocuments()
    {
        String elementName = "CSI_Document";
        Vector results = new Vector();
        PropertyLoader provider = createDocPropertyLoader(searchDMS);
        Property prop = loadSearchProperty(searchDMS);
        if(prop != null)
        {
            // Disabled only when a search UI exists, so the early-out path never leaves this
            // dialog disabled.
            setEnabled(false);
            SearchDialog searchDialog = new SearchDialog(this, provider, prop, null, elementName);
            // The search results are enabled only in multi-selection mode.
            searchDialog.setResultsEnabled(isMultiSelectionEnabled());
            searchDialog.setResizable(false);
            searchDialog.loadElements(prop);
            searchDialog.pack();
            searchDialog.show();
            if(searchDialog.hasResults())
            {
                Property[] props = searchDialog.getResultProperties();
                String docName = null;
                for(int index = 0; (props != null) && (index < props.length); index++)
                {
                    if("CSI_DocID".equals(props[index].getName()))
                    {
                        String docID = props[index].getValue();
                        docName = null;
                        try
                        {
                            docName = props[index].getSinglePropertyValue("CSI_DocName");
                        }
                        catch(Exception exc)
                        {
                            Messages.debugMsg("Unexpected error while reading DMS property.", exc);
                        }

                        DocID searchedID = new DocID(resolveSeedUrl(searchDMS), searchDMS, docID);
                        if(docName != null)
                            searchedID.setDocName(docName);
                        results.addElement(searchedID);
                    }
                }
            }
            setEnabled(true);
        }

        DocID[] ids = new DocID[results.size()];
        results.copyInto(ids);
        return ids;
    }

    public void setMultiSelectionEnabled(boolean multiSelectable)
    {
        multiSelectionEnabled = multiSelectable;
    }

    public boolean isMultiSelectionEnabled()
    {
        return multiSelectionEnabled;
    }

    /**
     * Without multi-selection the buffer is emptied first, so the new ID replaces any earlier one
     * and the duplicate check has nothing to match. With multi-selection, an ID whose normalized
     * remote name is already present is skipped unless duplicates are allowed. onDocIDAdded runs
     * only for IDs actually stored. A null ID is ignored.
     */
    public void addDocID(DocID docID)
    {
        if(docID != null)
        {
//            if multi selection is not enabled selectedDocIDs buffer should have 1
//            element
            if(!isMultiSelectionEnabled())
                selectedDocIDs.removeAllElements();
//            check if duplicate is allowed
            if(isDuplicateAllowed() || !isDuplicateDocID(docID))
            {
                selectedDocIDs.addElement(docID);
                onDocIDAdded(docID);
            }
        }
    }

    /**
     * Compares remote names after optional normalization on both sides, so two spellings of one
     * path count as the same document; the first match stops the scan.
     */
    private boolean isDuplicateDocID(DocID docID)
    {
        boolean duplicate = false;
        String docIDName = docID.getRemoteName();
        if(PathUtil.needsNormalizing(docIDName))
            docIDName = PathUtil.normalize(docIDName);
        DocID duplicateID = null;
        String duplicateName = null;
        for(int index = 0; index < selectedDocIDs.size(); index++)
        {
            duplicateID = (DocID)selectedDocIDs.elementAt(index);
            duplicateName = duplicateID.getRemoteName();
            if(PathUtil.needsNormalizing(duplicateName))
                duplicateName = PathUtil.normalize(duplicateName);
            if(docIDName.equals(duplicateName))
            {
                duplicate = true;
                break;
            }
        }
        return duplicate;
    }

    /**
     * Vector.removeElement removes only the first element equal to docID according to equals.
     */
    public void removeDocID(DocID docID)
    {
        if(docID != null)
            selectedDocIDs.removeElement(docID);
    }

    /**
     * In multi-selection mode each ID is checked and appended in order, and a duplicate can be
     * skipped even when earlier IDs were accepted. In single mode only the first array element is
     * used, through addDocID, which replaces the current selection.
     */
    public void addDocIDs(DocID[] docIDs)
    {
        if((docIDs != null) && (docIDs.length > 0))
        {
            if(isMultiSelectionEnabled())
            {
                for(int index = 0; index < docIDs.length; index++)
                {
                    if(isDuplicateAllowed() || !isDuplicateDocID(docIDs[index]))
                    {
                        selectedDocIDs.addElement(docIDs[index]);
                        onDocIDAdded(docIDs[index]);
                    }
                }
            }
            else
            {
                addDocID(docIDs[0]);
            }
        }
    }

    /**
     * Hook called after each ID is stored; it does nothing here, so subclasses can override it to
     * update their display.
     */
    protected void onDocIDAdded(DocID docID)
    {
    }

    public void removeDocIDs(DocID[] docIDs)
    {
        if((docIDs != null) && (docIDs.length > 0))
        {
            for(int index = 0; index < docIDs.length; index++)
                removeDocID(docIDs[index]);
        }
    }

    /**
     * Any native file dialog that is still open is closed before the base class closes this
     * dialog.
     */
    public void close()
    {
        if((fileDialog != null))
        {
            if(fileDialog.isVisible())
                fileDialog.setVisible(false);
            fileDialog.dispose();
            fileDialog = null;
        }

        super.close();
    }
    
    /**
     * The returned loader asks the DMS itself, addressed by its seed URL, for the requested
     * property and returns the first entry of the reply. Any failure, including an empty reply, is
     * swallowed and yields null, so callers treat errors the same as a missing property.
     */
    private PropertyLoader createDMSPropertyLoader(final DMSInfo dms)
    {
        return 
            new PropertyLoader()
            {
                public Property loadProperty(Property prop) throws Exception
                {
                    if((dms != null) && (prop != null))
                    {
                        Property loadedProp = null;
			DocID docID = null;
			try
			{
			    String seedUrl = resolveSeedUrl(dms);
			    docID = new DocID(seedUrl, dms);
			    loadedProp = getPerformer().getController().getDocProperties(docID, new Property[]{prop})[0];
			}
			catch(Exception exc)
			{
			}

                        return loadedProp;
                    }

                    return null;
                }
            };
    }

    /**
     * Like createDMSPropertyLoader, but the property's own value is used as the document ID, so
     * list and search dialogs can fetch details for a specific document.
     */
    private PropertyLoader createDocPropertyLoader(final DMSInfo dms)
    {
        return
            new PropertyLoader()
            {
                public Property loadProperty(Property prop) throws Exception
                {
                    if((dms != null) && (prop != null))
                    {
			Property loadedProp = null;
			DocID docID = null;
			try
			{
			    docID = new DocID(resolveSeedUrl(dms), dms, prop.getValue());
			    loadedProp = getPerformer().getController().getDocProperties(docID, new Property[]{prop})[0];
			}
			catch(Exception exc)
			{
			}

                        return loadedProp;
                    }

                    return null;
                }
            };
    }
    
    /**
     * Uses the DMS's own seed URL. If it is blank and the performer's current document lives on
     * the same DMS URL, that document's original URL is used instead. Otherwise the blank or null
     * value is returned as is.
     */
    private String resolveSeedUrl(DMSInfo dms)
    {
	String seedUrl = dms.getSeedUrl();
	if((seedUrl == null) || (seedUrl.trim().equals("")))
	{
	    DocID docID = getPerformer().getDocID();
	    if(docID != null)
	    {
		DMSInfo docDMS = docID.getDMSInfo();
		if((docDMS != null) && (dms.getUrl().equals(docDMS.getUrl())))
		    seedUrl = docID.getOriginalUrl();
	    }
	}

	return seedUrl;
    }

    /**
     * Reads the setting from the frame profile each time it is called, so profile changes take
     * effect at once.
     */
    protected boolean isUniversalChooserEnabled()
    {
	return UniversalFileDialog.isUniversalChooserEnabled(getFrame().getProfile());
    }

    /**
     * Returns null when the universal chooser is disabled; otherwise it returns the one chooser
     * stored as a frame property, so every dialog on the same frame shares it.
     */
    protected UniversalFileDialog getUniversalFileChooser()
    {
	if(isUniversalChooserEnabled())
	{
	    UniversalFileDialog chooser =
	    (UniversalFileDialog)getFrame().getFrameProperty("UniversalFileChooser");
	    // Created lazily on first use with this dialog as owner and stored on the frame, so later
	    // calls reuse this first instance.
	    if(chooser == null)
	    {
		chooser = new UniversalFileDialog(this);
		getFrame().setFrameProperty("UniversalFileChooser", chooser);
	    }
	    return chooser;
	}

	return null;
    }
}
