package com.melsanor.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicDirectoryModel;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * The DMS specific file system view.
 */
class DMSFileSystemView extends RemoteFileSystemView {

    /**
     * Browse flag states for each sub-view. UNKNOWN means it has not been fetched yet, so
     * isBrowseAllowed asks the DMS on first use.
     */
    private static final int UNKNOWN = -1;
    private static final int DISALLOWED = 0;
    private static final int ALLOWED = 1;

    /**
     * Cache of 'allowed browse' flags for each DMS object (by sub-view).
     */
    private int[] browseAllowedFlags = null;

    /**
     * Cache of GUI property for each sub-view.
     */
    private Property[] guiProperties;

    private PropertyFetcher fetcher;

    /**
     * Selects how the table is shown. 0 gives no table model, 1 to 3 cap the column count and give
     * single-value cells, and anything else (including the default UNKNOWN) shows every column
     * with icon/value pairs and a custom renderer.
     */
    private int viewMode = UNKNOWN;

    /**
     * Convenience constructor.
     */
    public DMSFileSystemView(RemoteFileData fileData, PropertyFetcher fetcher) {
        super(fileData);
        this.fetcher = fetcher;
        // A size of zero leaves browseAllowedFlags null, so isBrowseAllowed then always returns
        // false.
        initBrowseFlags(1);
        guiProperties = new Property[1];
    }

    /**
     * Constructs a <code>DMSFileSystemView</code>.
     *
     * @param data Data sources for the sub-views of this view.
     * @param activeData The active data source.
     * @param fetcher Used to fetch properties from the DMS.
     */
    public DMSFileSystemView(RemoteFileData[] data, RemoteFileData activeData, PropertyFetcher fetcher) {
        super(data, activeData);
        this.fetcher = fetcher;
        initBrowseFlags(data.length);
        guiProperties = new Property[data.length];
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Return the name of the icon to associate with this file system.
     *
     * @return name of the icon.
     */
    @Override
    protected String getIconName() {
        return "/com/melsanor/vueframe/images/N91_open_DMS_file_16x16.png";
    }

    /**
     * Initialize the browse allowed flags of all sub-views as unknown. These values
     * are fetched when first needed.
     */
    private void initBrowseFlags(int size) {
        // With a non-positive size the array stays null rather than being allocated empty.
        if (size > 0) {
            browseAllowedFlags = new int[size];
            for (int i = 0; i < size; ++i) {
                browseAllowedFlags[i] = UNKNOWN;
            }
        }
    }

    /**
     * Get the name of the document. This is the value of CSI_DocName, or if that
     * is blank, the value of the first display column whose name contains "name".
     *
     * @param parentProp The Property which describes this document.
     * @param guiProp The Property which describes GUI.
     * @return The document name as a string;
     * @throws IllegalArgumentException if no document name is found.
     */
    private static String getDocumentName(Property parentProp, Property guiProp) {
        // An explicit CSI_DocName wins. The display columns are only searched when it is missing
        // or whitespace-only.
        Property pathProp = parentProp.getFirstChildWithName("CSI_DocName");
        if (isBlank(pathProp) && guiProp != null) {
            Property displayProp = guiProp.getFirstChildWithName("Display");
            if (displayProp != null) {
                Property[] allProps = displayProp.getChildren();
                if (allProps != null && allProps.length > 0) {
                    // If no column name contains "name", the first display column is used. For
                    // example, columns {"Id", "Title"} fall back to "Id", while {"Id", "DocName"}
                    // picks "DocName".
                    String name = allProps[0].getName();
                    for (int i = 0; i < allProps.length; i++) {
                        String value = allProps[i].getName();
                        if (value != null && value.toLowerCase().indexOf("name") >= 0) {
                            name = value;
                            break;
                        }
                    }
                    pathProp = parentProp.getFirstChildWithName(name);
                }
            }
        }
        // change property into name that we will use for the path and display
        String path = pathProp != null ? pathProp.getValue() : null;
        // The child's path and display name both come from this value, so an empty name is
        // rejected and never turned into a path segment.
        if (path == null || path.trim().length() == 0) {
            throw new IllegalArgumentException("Cannot get document name from property: " + parentProp);
        }
        return path;
    }

    /**
     * Determine if a property is blank.
     *
     * @param prop The property to check for blankness.
     * @return True if null or has no value.
     */
    private static boolean isBlank(Property prop) {
        if (prop == null) {
            return true;
        }
        String value = prop.getValue();
        if (value == null) {
            return true;
        }
        return value.trim().length() == 0;
    }

    /**
     * Given a single DMS object and a list of children, set the children
     * of the RemoteFile for the object.
     *
     * @param parent The parent RemoteFile of the children list.
     * @param children Array of children for the given RemoteFile.
     * @param guiProp Property which describes all of the children names.
     * @return The RemoteFile that was passed in, but with complete information.
     */
    static RemoteFile populateFiles(RemoteFile parent, Property children, Property guiProp) {
        // Empty input leaves the parent with an empty contents array rather than null, so the node
        // counts as loaded with no children.
        RemoteFile[] files = null;
        if (children != null) {
            Property[] childList = children.getChildren();
            if (childList != null) {
                files = new RemoteFile[childList.length];
                for (int i = 0; i < childList.length; i++) {
                    // If any child has no usable name, the whole call throws before setContents,
                    // and the parent's previous contents stay as they were.
                    String docName = getDocumentName(childList[i], guiProp);
                    String childPath = parent.getPath() + RemoteFile.getSeparatorChar() + docName;
                    // Children inherit the parent's DMS info. The raw child property is also kept
                    // as the user object, because the table model reads column values from it.
                    RemoteFile newFile = new RemoteFile(childPath, childList[i], parent.getDocID().getDMSInfo());
                    newFile.setParentFile(parent);
                    newFile.setDisplayName(docName);
                    newFile.setUserObject(childList[i]);
                    files[i] = newFile;
                }
            }
        }
        if (files == null) {
            files = new RemoteFile[0];
        }
        parent.setContents(files);
        return parent;
    }

    /**
     * Given a list of children append them to the existing children
     * of the parent file.
     *
     * @param parentFile The parent of the children we add.
     * @param childProps The children properties we need to add.
     * @return The parent file.
     */
    protected RemoteFile addChildFiles(RemoteFile parentFile, Property[] childProps) {
        // Unlike populateFiles, this appends to the existing contents instead of replacing them. A
        // null input leaves the parent untouched.
        RemoteFile[] newFiles = null;
        if (childProps != null) {
            newFiles = new RemoteFile[childProps.length];
            for (int i = 0; i < childProps.length; i++) {
                String docName = getDocumentName(childProps[i], getGuiProperty());
                String childPath = parentFile.getPath() + RemoteFile.getSeparatorChar() + docName;
                RemoteFile newFile = new RemoteFile(childPath, childProps[i], parentFile.getDocID().getDMSInfo());
                newFile.setParentFile(parentFile);
                newFile.setDisplayName(docName);
                newFile.setUserObject(childProps[i]);
                newFiles[i] = newFile;
            }
        }
        if (newFiles != null) {
            RemoteFile[] oldFiles = (RemoteFile[]) parentFile.listFiles();
            int oldLength = oldFiles != null ? oldFiles.length : 0;
            // For example, 3 existing files plus 2 new ones give an array of 5, with the new files
            // at indexes 3 and 4.
            RemoteFile[] allFiles = new RemoteFile[oldLength + newFiles.length];
            if (oldFiles != null && oldFiles.length > 0) {
                System.arraycopy(oldFiles, 0, allFiles, 0, oldLength);
            }
            System.arraycopy(newFiles, 0, allFiles, oldLength, newFiles.length);
            parentFile.setContents(allFiles);
        }
        return parentFile;
    }

    /**
     * Load the children of this object from the DMS.
     *
     * @param file The file to load the children of.
     * @return RemoteFile[] the children loaded.
     */
    @Override
    protected RemoteFile[] listChildren(RemoteFile file) {
        try {
            DocID docID = file.getDocID();
            Property listItems = null;
            // The browse check happens before any listing request. When browsing is disallowed,
            // the user sees the message and the node gets empty contents, not null.
            if (isBrowseAllowed()) {
                // get *all* of the children of this object
                Property propRequest = new Property("CSI_ListItems", docID.getDMSDocID(), null);
                listItems = fetcher.fetchProperty(docID, propRequest);
            } else {
                showBrowseNotAllowed(null);
                // fall through and set empty contents for this item
            }

            // now populate the children of the given object
            populateFiles(file, listItems, getGuiProperty());
            return (RemoteFile[]) file.listFiles();
        } catch (Exception exc) {
            Messages.error("Failed to get DMS files", exc);
        }
        // Null is returned only when loading failed. An empty array means the load succeeded with
        // no children.
        return null;
    }

    void showBrowseNotAllowed(Component parent) {
        GUIFactory.createOptionPane().showMessageDialog(parent,
        Resources.loadDialogString(getNotAllowedMessageKey()), Resources.loadDialogString("ERROR"),
        JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Returns true if browsing is allowed for the active sub-view.
     *
     * @return True if browsing is allowed.
     */
    boolean isBrowseAllowed() {
        // A negative active sub-view is treated as the first one.
        int activeView = getActiveSubView();
        if (activeView < 0) {
            activeView = 0;
        }
        if (browseAllowedFlags != null && activeView < browseAllowedFlags.length) {
            if (browseAllowedFlags[activeView] == UNKNOWN) {
                // fetch the value of this property from the DMS
                // note: this should only happen once per sub-view
                RemoteFile root = getRootFile();
                DocID docID = null;
                if (root != null) {
                    docID = root.getDocID();
                }
                if (docID != null) {
                    // If the fetch fails, the flag stays UNKNOWN, so the next call tries again,
                    // and this call reports not allowed.
                    try {
                        // The browse-allowed key is fetched against the root's DocID, so one
                        // answer covers the whole sub-view.
                        Property propRequest = new Property(getBrowseAllowedKey());
                        Property propResult = fetcher.fetchProperty(docID, propRequest);
                        Property[] allRequestedProps = {
                            propResult
                        };
                        browseAllowedFlags[activeView] = isPropertyTrue(allRequestedProps, getBrowseAllowedKey()) ? ALLOWED : DISALLOWED;
                    } catch (Exception exc) {
                        Messages.error("Failed to get DMS Property: " + getBrowseAllowedKey(), exc);
                    }
                }
            }
            return browseAllowedFlags[activeView] == ALLOWED;
        }
        return false;
    }

    /**
     * Given a list of properties return the value of the first looking at key only.
     *
     * @param props List of properties.
     * @param key The key to search for.
     * @return boolean True if found and true in the list.
     */
    private boolean isPropertyTrue(Property[] props, String key) {
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                if (props[i] != null && key.equals(props[i].getName())) {
                    // Only a value equal to "true", ignoring case, counts as allowed. Null or any
                    // other text is false.
                    return Boolean.valueOf(props[i].getValue()).booleanValue();
                }
            }
        }
        return false;
    }

    @Override
    public File createFileObject(String absolutePath) {
        // get standarized file name
        String fileName = absolutePath.replace('\\', '/');

        // get the file
        RemoteFile file = getFileData().getFile(fileName);
        if (file == null) {
            file = new RemoteFile(fileName);
        }
        return file;
    }

    @Override
    public String getSystemTypeDescription(File f) {
        // load attributes if missing
        if (!getFileData().isLoadAttributes()) {
            getFileData().setLoadAttributes(true);
            loadAttributes(new RemoteFile(f.getPath()));

            // copy details from info files to similar files in client model
            RemoteFile sourceRoot = getFileData().getFile(f.getParent());
            if (sourceRoot != null) {
                RemoteFile targetRoot = (f.getParentFile() instanceof RemoteFile) ? (RemoteFile) f.getParentFile() : null;
                if (targetRoot != null) {
                    targetRoot.setParentFile((RemoteFile) sourceRoot.getParentFile());
                    targetRoot.copyAttributes(sourceRoot);

                    RemoteFile[] sourceFiles = (RemoteFile[]) sourceRoot.listFiles();
                    RemoteFile[] targetFiles = (RemoteFile[]) targetRoot.listFiles();
                    // Attributes are copied by index, so this relies on both lists being in the
                    // same order. If the lengths differ, the children are skipped.
                    if (sourceFiles != null && targetFiles != null && sourceFiles.length == targetFiles.length) {
                        for (int i = 0; i < sourceFiles.length; i++) {
                            targetFiles[i].copyAttributes(sourceFiles[i]);
                        }
                    }
                }
            }
        }

        if (f instanceof RemoteFile) {
            return getFileData().getTypeDescription(((RemoteFile) f).getTypeID());
        }
        return null;
    }

    @Override
    public boolean isFileSystem(File f) {
        return (f instanceof RemoteFile) && ((RemoteFile) f).isDMS();
    }

    /**
     * Get the name of the action this dialog is performing.
     *
     * @return Name of action this dialog is performing.
     */
    protected String getActionName() {
        return "Browse";
    }

    /**
     * Retrieve the Document Management System display Property associated with this dialog.
     *
     * @return Property The property containing display information from DMS.
     */
    public Property getGuiProperty() {
        int activeView = getActiveSubView();
        // An out-of-range sub-view falls back to the first GUI property slot.
        if (activeView < 0 || activeView >= guiProperties.length) {
            activeView = 0;
        }
        Property result = guiProperties[activeView];
        // Only a successful fetch is cached. After a failure this returns null and tries again on
        // the next call.
        if (result == null) {
            Property propRequest = new Property("GUI", getActionName());
            try {
                PropertyFetcher fetcher = this.fetcher;
                // This needs a root file with a DocID. A missing root throws here, which is caught
                // and logged, and the method returns null.
                result = fetcher.fetchProperty(getRootFile().getDocID(), propRequest);
                guiProperties[activeView] = result;
            } catch (Exception ex) {
                String errMsg = "Failed to get GUI property: " + propRequest;
                Messages.error(errMsg);
            }
        }
        return result;
    }

    /**
     * Save a GUI property which defines column headers, etc. for this GUI.
     * A null Property is ignored.
     *
     * @param prop The Property found which describes GUI attributes of a DMS object and its children.
     */
    public void setGuiProperty(Property prop) {
        if (prop == null) {
            return;
        }
        int activeView = getActiveSubView();
        if (activeView < 0 || activeView >= guiProperties.length) {
            activeView = 0;
        }
        guiProperties[activeView] = prop;
    }

    /**
     * Get the key associated with the message we show when a click on a folder
     * would result in a browse, but browse is not allowed. May be
     * overridden by derived classes.
     *
     * @return String key for the message.
     */
    protected String getNotAllowedMessageKey() {
        return "DMS_BROWSE_NOT_ALLOWED";
    }

    /**
     * Get the key associated with the property we must check when deciding if
     * browse will be allowed for this item. May be
     * overridden by derived classes.
     *
     * @return String name of Property to check for browse allowed.
     */
    protected String getBrowseAllowedKey() {
        return "CSI_AllowBrowse";
    }

    @Override
    public CTableModel getTableModel() {
        // View mode 0 means no table model, so the chooser falls back to its plain listing.
        if (viewMode == 0) {
            return null;
        }
        return new DMSTableModel();
    }

    @Override
    public boolean isCustomRenderer() {
        // Custom rendering applies exactly when the cells hold {icon, value} pairs, which is
        // outside view modes 0 to 3.
        return viewMode < 0 || viewMode > 3;
    }

    interface PropertyFetcher {

        Property fetchProperty(DocID docID, Property requestProp) throws Exception;
    }

    private class DMSTableModel implements CTableModel {

        private String[] columnNames;
        private Object directoryIcon, fileIcon;
        private Object[] blankValues = {
            null, null
        };

        public DMSTableModel() {
            // This assumes the GUI property is available. If it is not, getGuiProperty returns
            // null and construction throws. columnNames stays null when there is no Display child.
            Property displayProp = getGuiProperty().getFirstChildWithName("Display");
            if (displayProp != null) {
                Property[] displayProps = displayProp.getChildren();
                if (displayProps != null && displayProps.length > 0) {
                    columnNames = new String[displayProps.length];
                    for (int i = 0; i < displayProps.length; i++) {
                        columnNames[i] = displayProps[i].getName();
                    }
                }
            }

            try {
                directoryIcon = UIManager.getIcon("FileView.directoryIcon");
                fileIcon = UIManager.getIcon("FileView.fileIcon");
            } catch (Exception exc) {
                // If the look and feel cannot supply icons, cells are shown without them instead
                // of failing construction.
                directoryIcon = fileIcon = null;
                Messages.debugMsg("Failed to get file icons", exc);
            }
        }

        private RemoteFile[] getCurrentFiles() {
            File dir = getFileChooser().getCurrentDirectory();
            if (dir != null) {
                File[] files = getFiles(dir, false);
                if (files instanceof RemoteFile[]) {
                    return (RemoteFile[]) files;
                }
            }
            return null;
        }

        private Object getItemIcon(Property prop) {
            Property typeProp = prop.getFirstChildWithName("CSI_ItemType");
            boolean isFolder = typeProp != null && "CSI_Folder".equals(typeProp.getValue());
            return isFolder ? directoryIcon : fileIcon;
        }

        @Override
        public Object getValueAt(int row, int col) {
            Object iconData = null;
            String columnValue = "";
            RemoteFile foundFile = null;
            RemoteFile remoteFile = getFileAt(row);
            if (remoteFile != null) {
                Property rowProperty = (Property) remoteFile.getUserObject();
                if (rowProperty != null) {
                    // search the GUI property to map column number to header names
                    Property columnItem = rowProperty.getFirstChildWithName(columnNames[col]);
                    if (columnItem != null && columnItem.getValue() != null) {
                        columnValue = columnItem.getValue();
                        if (col == 0) {
                            iconData = getItemIcon(rowProperty);

                            // create a file for the first column, showing the column value as its name
                            foundFile = new RemoteFile(remoteFile.getPath(), rowProperty, remoteFile.getDocID().getDMSInfo());
                            foundFile.setDisplayName(columnValue);
                        }
                    }
                }
            }
            // In modes 0 to 3 a cell is a single value: the first column is a RemoteFile whose
            // display name is the column value, and other columns are strings. Any other mode
            // returns {icon, value}, matching getColumnClass.
            if (viewMode >= 0 && viewMode <= 3) {
                return foundFile != null ? foundFile : columnValue;
            }
            return new Object[]{
                iconData, columnValue
            };
        }

        @Override
        public void setValueAt(Object aValue, int row, int col) {
        }

        @Override
        public int getColumnCount() {
            if (viewMode < 0) {
                return columnNames.length;
            }
            // A positive view mode caps the column count. For example, mode 2 with 5 display
            // columns shows 2.
            return Math.min(viewMode, columnNames.length);
        }

        @Override
        public int getRowCount() {
            RemoteFile[] files = getCurrentFiles();
            if (files != null) {
                return files.length;
            }
            return 0;
        }

        @Override
        public String getColumnName(int col) {
            return getLocalizedName(columnNames[col]);
        }

        @Override
        public Class getColumnClass(int col) {
            if (viewMode >= 0 && viewMode <= 3) {
                if (col == 0) {
                    return RemoteFile.class;
                }
                return String.class;
            }
            // This is the Object[] class, which tells the table that cells hold {icon, value}
            // pairs.
            return blankValues.getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }

        /**
         * Get a localized version of the column name from the frame resources.
         */
        private String getLocalizedName(String name) {
            if (name == null || name.trim().length() == 0) {
                return "";
            }
            String strLocalized = Resources.loadFrameString(name);
            // A column name with no resource entry is shown as it is.
            if (strLocalized == null) {
                strLocalized = name;
            }
            return strLocalized;
        }

        /**
         * Get the file shown in the given row.
         *
         * @param row The row of the table.
         * @return The file of the row, or null if none is found.
         */
        private RemoteFile getFileAt(int row) {
            RemoteFile foundFile = null;
            // The UI's directory model is tried first, because its row order is the order the
            // chooser displays. The file list of the current directory is the fallback when the
            // model is missing or has no such row.
            FileChooserUI plaf = ((JFileChooser) getFileChooser()).getUI();
            if (plaf instanceof BasicFileChooserUI) {
                // first try the directory model of the file chooser UI
                BasicDirectoryModel bdm = ((BasicFileChooserUI) plaf).getModel();
                if (bdm != null) {
                    try {
                        Object obj = bdm.getElementAt(row);
                        if (obj instanceof RemoteFile) {
                            foundFile = (RemoteFile) obj;
                        }
                    } catch (Exception exc) {
                        Messages.debugMsg("Could not get data from directory model.");
                    }
                }
            }
            if (foundFile == null) {
                RemoteFile[] files = getCurrentFiles();
                if (files != null && row >= 0 && row < files.length) {
                    foundFile = files[row];
                }
            }
            return foundFile;
        }
    }

}
