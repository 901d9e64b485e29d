package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.filechooser.CFileSystemView;
import com.melsanor.gui.swing.filechooser.FileSystemViewAdapter;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.table.TableColumn;

/**
 * This is a thin wrapper of the standard Swing JFileChooser which conforms to the standard
 * Swing FileChooser UI.  When constructed with a CFileSystemView, that view is wrapped
 * in a FileSystemViewAdapter.
 */
public class BaseFileChooser extends JFileChooser implements CFileChooser {

    /**
     * Comma separated dialog bounds, view type and column widths; null until a dialog is closed or
     * setDialogSettings is called.
     */
    private String dialogSettings = null;
    /**
     * Null while auto-complete is off or when no text field was found in the chooser.
     */
    private AutoCompleteHandler autoCompleteHandler = null;
    /**
     * Looked up by reflection once per class load; null when the class cannot be loaded.
     */
    private static Class filePaneClass;
    /**
     * The dialog currently shown; set by createDialog and cleared once the dialog is disposed.
     */
    private JDialog dialog = null;

    static {
        // This is global to UIManager and affects every JFileChooser created after this class
        // loads.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);			// Prevent creation of new folders
        try {
            // If the class is missing, filePaneClass stays null and view type and column widths
            // are neither saved nor restored.
            filePaneClass = Class.forName("sun.swing.FilePane");
        } catch(Throwable t) {
            filePaneClass = null;
            Messages.debugMsg("FilePane class not found");
        }
    }

    /**
     * Creates a FileChooser pointing to the user's default directory. This default depends on
     * the operating system. It is typically the "My Documents" folder on Windows, and the user's
     * home directory on Unix.
     */
    public BaseFileChooser() {
        // The null is taken as a File, so this reaches the File constructor.
        this(null);
    }

    /**
     * Constructs a FileChooser object using the given path.
     * @param currentDirectory  A File object specifying the path to a file or directory.
     */
    public BaseFileChooser(File currentDirectory) {
        // The cast selects the protected constructor; a null view makes JFileChooser use its
        // default view.
        this(currentDirectory, (FileSystemView)null);
    }

    /**
     * Constructs a FileChooser object using the given FileSystemView.
     * @param currentDirectory  A File object specifying the path to a file or directory.
     * @param fileSystemView    a FileSystemView to be used by the dialog.
     */
    public BaseFileChooser(File currentDirectory, CFileSystemView fileSystemView) {
        // The cast selects the protected constructor rather than this one.
        this(currentDirectory, (FileSystemView)new FileSystemViewAdapter(fileSystemView)); 
    }

    /**
     * Constructs a FileChooser object using the given FileSystemView.
     * @param currentDirectory  A File object specifying the path to a file or directory.
     * @param fileSystemView    a FileSystemView to be used by the dialog.
     */
    protected BaseFileChooser(File currentDirectory, FileSystemView fileSystemView) {
        super(currentDirectory, fileSystemView);
        // The text field already exists after super's constructor has installed the UI, so
        // auto-complete can find it here. If no text field is found, auto-complete stays off.
        setAutoCompleteEnabled(true);
    }

    /**
     * Add an extension filter to the current file chooser.
     *
     * @param ext       file extension
     * @param name      description of the filter
     */
    public void addExtensionFilter(String ext, String name) {
        // The extension is expected with its leading dot and in lower case, for example ".txt",
        // because accept compares it with endsWith against the lower-cased file name and
        // appendExtension appends it unchanged.
        addChoosableFileFilter(new ExtFileFilter(ext, name));
    }


    /**
     * Set one of the file filters of this file chooser to an acceptable one.
     *
     * @param fileExt  extension of this filter
     */
    public void setFileFilter(String fileExt) {
        // A null extension keeps the current filter.
        if (fileExt == null)
            return;
        FileFilter[] fileFilters = getChoosableFileFilters();  // get a list of filters
        if (fileFilters != null) {
            for (int i=0; i<fileFilters.length; i++) {
                // Only ExtFileFilter instances are compared. Matching is exact and case-sensitive,
                // and the first match wins.
                if (fileFilters[i] instanceof ExtFileFilter)
                    if (fileExt.equals(((ExtFileFilter) fileFilters[i]).extension)) {
                        // This calls the FileFilter overload, so in a save dialog the typed name
                        // is also given the new extension.
                        setFileFilter(fileFilters[i]);
                        break;
                    }
            }
        }
    }

    /**
     * Get the file extension of the current filter
     *
     * @return  the file extension of current filter
     */
    public String getFilterExtension() {
        FileFilter ff = getFileFilter();
        if (ff instanceof ExtFileFilter)
            return ((ExtFileFilter) ff).getExtension();
        else
        	return null;
    }

    /**
     * Gets the description of the filter currently in use.
     * @return the description of the current file filter.
     */
    public String getFilterDescription() {
        FileFilter ff = getFileFilter();
        if (ff != null)
            return ff.getDescription();
        else
        	return null;
    }

    /**
     * Displays an 'Open' dialog box (that is, a file chooser dialog box with
     * an approve button labelled 'Open'.
     * @param parent    the parent window of the dialog or null if none
     * @param title     the title of the dialog or null if none
     * @return 0 if approved, 1 if cancelled, or -1 on error
     */
    public int showOpenDialog(java.awt.Window parent, String title) {
        // The title stays set on the chooser for later dialogs.
        if (title != null) setDialogTitle(title);
        // Any result other than the three known values is reported as cancelled (1).
        switch (showOpenDialog(parent)) {
        case JFileChooser.ERROR_OPTION:
            return -1;
        case JFileChooser.CANCEL_OPTION:
            return 1;
        case JFileChooser.APPROVE_OPTION:
            return 0;
        }
        return 1;
    }

    /**
     * Displays a 'Save' dialog box (that is, a file chooser dialog box with
     * an approve button labelled 'Save'.
     * @param parent    the parent window of the dialog or null if none
     * @param title     the title of the dialog or null if none
     * @return 0 if approved, 1 if cancelled, or -1 on error
     */
    public int showSaveDialog(java.awt.Window parent, String title) {
        if (title != null) setDialogTitle(title);
        // Results map as in showOpenDialog: approve 0, cancel 1, error -1, anything else 1.
        switch (showSaveDialog(parent)) {
        case JFileChooser.ERROR_OPTION:
            return -1;
        case JFileChooser.CANCEL_OPTION:
            return 1;
        case JFileChooser.APPROVE_OPTION:
            return 0;
        }
        return 1;
    }

    /**
     * Displays a custom dialog box (that is, a file chooser dialog box with
     * an approve button labelled 'Approve' or a custom string.
     * @param parent        the parent window of the dialog or null if none
     * @param title         the title of the dialog or null if none
     * @param approveButton the label of the approve button or null
     *                      ("OK" will be used)
     * @param modal         if true, the dialog is displayed as a modal dialog;
     *                      otherwise, it is displayed as a modeless dialog
     * @return 0 if approved, 1 if cancelled or modeless, or -1 on error
     */
    public int showCustomDialog(java.awt.Window parent, String title,
    String approveButton, boolean modal) {
        if (title != null) setDialogTitle(title);
        // A modeless dialog returns CANCEL_OPTION at once and so always gives 1 here.
        switch (showConfigurableDialog(parent, approveButton, modal)) {
        case JFileChooser.ERROR_OPTION:
            return -1;
        case JFileChooser.CANCEL_OPTION:
            return 1;
        case JFileChooser.APPROVE_OPTION:
            return 0;
        }
        return 1;
    }

    /**
     * Appends a filter's extension type to the current user entered file name.
     * This method gets the current filter and appends the type if a type
     * exists. Nothing is appended when the filter has no extension or the
     * file name already ends with it.
     */
    public void appendExtension() {
    	String filterExt = this.getFilterExtension();

    	// ".*" and "" mean "any file", so no extension is appended.
    	if((filterExt == null) || (filterExt.equals(".*")) || (filterExt.equals("")))
    		return;

    	// get the user entered file name
    	File selectedFile = this.getSelectedFile();
        if(selectedFile == null)
            return;
        String filePathName = selectedFile.getPath();
    	if(filePathName == null)
    		return;
    	
    	// parse the file name and extension from the user entered file name
    	int pathNamePos = filePathName.lastIndexOf(File.separator);
    	String fileName = (pathNamePos >= 0) ? filePathName.substring(pathNamePos+1) : filePathName;
    	String filePath = (pathNamePos >= 0) ? filePathName.substring(0, pathNamePos) : "";
    	
    	// The check is case-insensitive, so "A.TXT" already satisfies ".txt". A name such as
    	// "a.tx" still gets ".txt" appended, giving "a.tx.txt".
    	int extensionIndex = fileName.lastIndexOf(".");
    	String fileExt = (extensionIndex >= 0) ? fileName.substring(extensionIndex) : "";
    	
		// if already has the desired extension, just return.
    	if(fileExt.equalsIgnoreCase(filterExt))
    		return;
    	
    	// otherwise apply the desired extension and set the dialog file name
    	this.setFile(filePath + File.separator + fileName + filterExt);
    }

    /**
     * Called when an approve button is pressed in a save dialog
     * Overridden to lead through some additional checks.
     * This method is called automatically by JFileChooser when
     * the "Open" or "Save" button is clicked.
     */
    public void approveSelection() {
        // Stays true unless one of the save checks below rejects the chosen name.
        boolean saeFileExInFS = true;
        //check file exists where filesystem (FS) is valid here? 
        if (this.getDialogType() == JFileChooser.SAVE_DIALOG) {
            // The extension is appended before the existence checks, so those checks and the
            // overwrite prompt apply to the final name.
            appendExtension();
            File selectedFile = this.getSelectedFile();
            File parentDir = selectedFile.getParentFile();
            // A relative or root-level name has no parent and is rejected like a missing folder.
            if (parentDir == null || !parentDir.exists()) {
                GUIFactory.createOptionPane().showMessageDialog(this, com.melsanor.util.Resources.loadDialogString ("NOT_VALID_FOLDER_TRY_AGAIN"),com.melsanor.util.Resources.loadDialogString ("ERROR"), JOptionPane.ERROR_MESSAGE);
                saeFileExInFS = false;
            }
            if (saeFileExInFS && selectedFile.exists()) {
                Object[] args = { selectedFile.getName() };
                String message = MessageFormat.format(com.melsanor.util.Resources.loadDialogString("OVERWRITE_OUTPUT_FILE"), args);
                // Any answer but Yes, including closing the prompt, keeps the chooser open.
                if (JOptionPane.showConfirmDialog(null, message,
                        com.melsanor.util.Resources.loadDialogString("WARNING"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    saeFileExInFS = false;
                }
            }
        }
        // Settings are saved before super.approveSelection, while the dialog still exists to read
        // its bounds. A rejected save leaves the dialog open.
        if (saeFileExInFS) {
            // Nothing is saved and the dialog stays when the name was rejected.
            saveSettings();
            super.approveSelection();
            if (dialog != null) {
                // Only a dialog created through createDialog is disposed here; a chooser embedded
                // elsewhere is left alone.
                dialog.dispose();
                dialog = null;
            }
        }
    }

    /**
     * Called when the cancel button is pressed in the dialog
     * This method is called automatically by JFileChooser when
     * the "Cancel" button is clicked.
     */
    public void cancelSelection() {
        // Settings are saved before the dialog is disposed, for the same reason as in
        // approveSelection.
        saveSettings();
        // Cancel always closes; unlike approve there is no check that can keep the dialog open.
        super.cancelSelection();
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Sets the currently selected fileName in the dialog.
     * @param file  the file name
     */
    public void setFile(String file) {
        // Exceptions are ignored, so an unusable name leaves the selection as it was.
        try { setSelectedFile(new File(file)); } catch (Exception e) {}
    }

    /**
     * Sets the file selection mode. Only regular files or folders can be selected from this version
     * of the file chooser.
     *
     * @param mode    the file selection mode (1 for directories only, 2 for files and directories).
     */
    public void setFileSelectionMode(int mode) {
        // Any mode other than 1 or 2, including 0, gives FILES_ONLY.
        int newMode = JFileChooser.FILES_ONLY;
        // The numbers follow this class's own scheme, not the JFileChooser constants.
        if (mode == 1) {
            newMode = JFileChooser.DIRECTORIES_ONLY;
        } else if (mode == 2) {
            newMode = JFileChooser.FILES_AND_DIRECTORIES;
        }
        super.setFileSelectionMode(newMode);
    }

    /**
     * Sets the file filter.
     */
    public void setFileFilter(FileFilter filter) {
        FileChooserUI ui = getUI();
        String currentFileName = null;
        // The typed name is read before super.setFileFilter, because changing the filter can clear
        // the text field.
        if (ui instanceof BasicFileChooserUI)
            currentFileName = ((BasicFileChooserUI) ui).getFileName();
        // The typed name was captured above; after this call the text field may no longer hold it.
        super.setFileFilter(filter);

        // If the currentFileName has the wrong file extension, attempt to
        // set it to the correct extension.
        if (this.getDialogType() == JFileChooser.SAVE_DIALOG) {
            if ((currentFileName != null) && (!currentFileName.equals(""))) {
                // newFileName keeps the typed name when the filter has no usable extension.
                String newFileName = currentFileName;
                String filterExt = this.getFilterExtension();
                if ((filterExt != null) && (!filterExt.equals(".*")) && (!filterExt.equals(""))) {
                    // Only the last dot counts. "a.b.txt" with filter ".pdf" becomes "a.b.pdf",
                    // and "report" becomes "report.pdf".
                    int pathNamePos = currentFileName.lastIndexOf(".");
                    String fileName = (pathNamePos >= 0) ? currentFileName.substring(0, pathNamePos) : currentFileName;
                    newFileName = fileName + filterExt;
                }
                // Copied into a final local so the deferred Runnable can read it.
                final String finalName = newFileName;
                // This is deferred so that it runs after the UI has processed the filter change,
                // which would otherwise overwrite the name. Clearing to "" first makes the second
                // call a real change.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // the file name is first reset to an empty string before the new name is set
                        setFile("");
                        setFile(finalName);
                    }
                });
            }
        }
    }

    /**
     * Sets the current working directory of this file chooser.
     *
     * @param folder    directory to select
     */
    public void setCurrentFolder(String folder) {
        // Exceptions are ignored, so an unusable folder leaves the current directory unchanged.
        try { setCurrentDirectory(new File(folder)); } catch (Exception ex) {}
    }

    /**
     * Enables auto-complete of entered file names
     * @param enabled   true if auto-complete is enabled
     */
    public void setAutoCompleteEnabled(boolean enabled) {
        if (enabled) {
            // Enabling again keeps the existing handler, so listeners are never registered twice.
            if (autoCompleteHandler == null) {
                // The text field is searched only when enabling, so a UI installed later is not
                // picked up until auto-complete is turned off and on again.
                JTextField textField = findTextField(this);
                if (textField != null)
                    autoCompleteHandler = new AutoCompleteHandler(textField);
            }
        } else {
            if (autoCompleteHandler != null) {
                // Disabling removes the handler's listeners so the text field no longer drives
                // completions.
                autoCompleteHandler.detach();
                autoCompleteHandler = null;
            }
        }
    }

    /*
     * Finds the first text field nested within the container.
     */
    private JTextField findTextField(Container container) {
        // The search is depth first in component order, so the first text field in that order is
        // used.
        Component[] components = container.getComponents();
        for (int i = 0; components != null && i < components.length; i++) {
            Component component = components[i];
            if (component instanceof JTextField)
                return (JTextField) component;
            else if (component instanceof Container) {
                JTextField textField = findTextField((Container) component);
                if (textField != null) return textField;
            }
        }
        return null;
    }

    /**
     * Displays a dialog box similar to the showDialog() method.
     * @param parent        the parent window of the dialog or null if none
     * @param approveButton the label of the approve button or null
     *                      ("OK" will be used)
     * @param modal         if true, the dialog is displayed as a modal dialog;
     *                      otherwise, it is displayed as a modeless dialog
     * @return the result of showDialog when modal; JFileChooser.CANCEL_OPTION when modeless
     */
    public int showConfigurableDialog(Component parent, String approveButton, boolean modal)
    throws HeadlessException {
        // The modeless path returns CANCEL_OPTION at once. The real choice arrives later through
        // approveSelection or cancelSelection, which dispose the dialog.
        if (modal)
            return super.showDialog(parent, approveButton);
        else {
            // Without a label the dialog type and approve text are left as they were.
            if (approveButton != null) {
                setApproveButtonText(approveButton);
                setDialogType(JFileChooser.CUSTOM_DIALOG);
            }
            // createDialog also sets the dialog field and restores saved bounds and view settings.
            dialog = this.createDialog(parent);
            dialog.setModal(false);
            rescanCurrentDirectory();
            // For a modeless dialog show() returns immediately.
            dialog.show();
            return JFileChooser.CANCEL_OPTION;
        }
    }

    /**
     * Every dialog created for this chooser, modal or modeless, passes through here.
     */
    protected JDialog createDialog(Component parent) throws HeadlessException {
        JDialog dlg = super.createDialog(parent);
        dialog = dlg;
        // Settings are restored on every dialog creation. The dialog field is set first because
        // restoreSettings returns early while it is null.
        restoreSettings();
        return dlg;
    }

    /**
     * Depth-first search returning the first component that is an instance of cls, or null.
     */
    private Component findComponent(Container container, Class cls) {
        Component[] components = container.getComponents();
        for (int i = 0; components != null && i < components.length; i++) {
            Component component = components[i];
            if (cls.isInstance(component))
                return component;
            else if (component instanceof Container) {
                Component component2 = findComponent((Container) component, cls);
                if (component2 != null) return component2;
            }
        }
        return null;
    }

    /**
     * Null when the file pane class is unavailable or no such pane is in the chooser.
     */
    protected Component getFileListComponent() {
        if (filePaneClass == null)
            return null;
        return findComponent(this, filePaneClass);
    }

    /**
     * The first JTable found anywhere in the chooser, which is taken to be the details view.
     */
    protected JTable getDetailsTable() {
        return (JTable) findComponent(this, JTable.class);
    }

    /**
     * Saves any UI related settings such as size and width of column.
     * This method saves a comma separated string
     * that can be restored later with the setDialogSettings method.
     */
    private void saveSettings() {
        // With no dialog there are no bounds to record, so the stored settings stay as they are.
        if (dialog == null)
            return;

        // The result replaces dialogSettings only when the dialog exists. Closing without a dialog
        // keeps the previous settings.
        StringBuffer buf = new StringBuffer();

        // save size and position of dialog
        Rectangle rect = dialog.getBounds();
        // The first four fields are always the dialog bounds, so restoreSettings can rely on a
        // token count of at least four.
        buf.append("" + rect.x + "," + rect.y + "," + rect.width + "," + rect.height);

        // View type and widths follow the bounds only when the file pane can be found and queried.
        if (filePaneClass != null) {
            Component filePane = getFileListComponent();
            if (filePane != null) {
                try {
                    // save view type
                    Method method = filePaneClass.getMethod("getViewType", (Class[]) null);
                    // getViewType is called by reflection, since the pane class is only known at
                    // run time.
                    Integer viewType = (Integer) method.invoke(filePane, (Object[]) null);
                    buf.append("," + viewType.intValue());

                    // save column widths
                    JTable fileTable = getDetailsTable();
                    if (fileTable != null) {
                        // Widths are written in the table's current column order, one field per
                        // column.
                        int numColumns = fileTable.getColumnCount();
                        for (int i = 0; i < numColumns; i++) {
                            TableColumn column = fileTable.getColumnModel().getColumn(i);
                            buf.append("," + column.getWidth());
                        }
                    }
                } catch (Exception ex) {
                    // Fields appended before the failure are kept, so the string may end after the
                    // bounds or partway through the widths.
                    com.melsanor.util.Messages.debugMsg("Failed to save file pane settings", ex);
                }
            }
        }
        dialogSettings = buf.toString();
    }

    /**
     * Restores any UI related settings saved with the saveSettings method.
     * Called from the createDialog method.
     */
    private void restoreSettings() {
        // Without saved settings or a dialog the chooser keeps its default size and view.
        if (dialogSettings == null || dialog == null)
            return;
        try {
            // Format is "x,y,width,height[,viewType[,colWidth...]]". For example
            // "10,20,640,480,1,200,80" restores the bounds, view type 1 and two column widths.
            // Fewer than four tokens restores nothing, and extra widths beyond the table's column
            // count are ignored.
            StringTokenizer tok = new StringTokenizer(dialogSettings, ",");
            if (tok.countTokens() >= 4) {
                Rectangle rect = new Rectangle(Integer.parseInt(tok.nextToken()),
                Integer.parseInt(tok.nextToken()),
                Integer.parseInt(tok.nextToken()),
                Integer.parseInt(tok.nextToken()));
                // The bounds are applied before the view type, so a bad view type or width still
                // leaves the restored size.
                dialog.setBounds(rect);

                // restore view type and column widths
                if (filePaneClass != null) {
                    Component filePane = findComponent(this, filePaneClass);
                    if (filePane != null && tok.hasMoreTokens()) {
                        try {
                            // restore view type
                            Method method = filePaneClass.getMethod("setViewType", int.class);
                            // A token that is not a number throws here and is caught below,
                            // leaving view type and widths as they are.
                            Integer viewType = new Integer(tok.nextToken());
                            method.invoke(filePane, viewType);

                            // restore column widths
                            JTable fileTable = (JTable) findComponent(this, JTable.class);
                            if (fileTable != null) {
                                int numColumns = fileTable.getColumnCount();
                                for (int i = 0; i < numColumns && tok.hasMoreTokens(); i++) {
                                    TableColumn column = fileTable.getColumnModel().getColumn(i);
                                    // The preferred width is set, so the table may still adjust
                                    // the width on layout.
                                    column.setPreferredWidth(Integer.parseInt(tok.nextToken()));
                                }
                            }
                        } catch (Exception ex) {
                            Messages.debugMsg("Failed to restore file pane settings", ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A bad number in the bounds ends up here, and the dialog keeps its default bounds.
            Messages.debugMsg("Failed to restore FileChooser settings", ex);
        }
    }

    /**
     * Get the string of previous dialog settings
     * 
     * @return String. the previous dialog settings
     */
    public String getDialogSettings() {
        // The caller may persist this string and hand it back through setDialogSettings.
        return dialogSettings;
    }

    /**
     * Sets the string for previous dialog settings
     * 
     * @param settings  the previous dialog settings
     */
    public void setDialogSettings(String settings) {
        // The string is only parsed when the next dialog is created; a malformed string is ignored
        // then.
        dialogSettings = settings;
    }

    /**
     * Sets the accessory of this filechooser.
     * Accessories that are not Swing components are ignored.
     * @param cAccessory the accessory component to be set on this chooser.
     */
    public void setAccessory(CComponent cAccessory) {
        // A null accessory is passed through, which removes the current accessory.
        if(cAccessory instanceof JComponent || cAccessory == null) {
            // The cast cannot fail here, since only JComponent instances and null get past the
            // check.
            super.setAccessory((JComponent) cAccessory);
        }
    }


    /**
     * Shows a popup list of matching file names below the chooser's text field while the user
     * types, and lets the arrow and page keys pick an entry.
     */
    private class AutoCompleteHandler
    implements ComponentListener, FocusListener, KeyListener, PropertyChangeListener, DocumentListener {

        private JTextField  textField;
        /**
         * True while the handler itself writes into the text field; the document listener and
         * hidePopup ignore changes during that time.
         */
        private boolean     updating = false;
        /**
         * The entries currently in the list; null until the first edit, afterwards an array that
         * may be empty.
         */
        private String[]    completions = null;
        private JList       list = null;
        private JScrollPane scrollPane = null;
        /**
         * Non-null only while the popup is shown.
         */
        private Popup       popup = null;
        /**
         * Root list for completing text without a separator, filled on first use.
         */
        private File[] cachedFiles = null;

        /**
         * The property change listener is added to the chooser itself, to follow filter changes.
         */
        AutoCompleteHandler(JTextField textField) {
            this.textField = textField;
            textField.addKeyListener(this);
            textField.getDocument().addDocumentListener(this);
            textField.addFocusListener(this);
            addPropertyChangeListener(this);
        }

        /**
         * Removes the four listeners the constructor added.
         */
        void detach() {
            JTextField textField = this.textField;
            textField.removeKeyListener(this);
            textField.getDocument().removeDocumentListener(this);
            textField.removeFocusListener(this);
            removePropertyChangeListener(this);
        }

        /**
         * Built on first use; the list and its listeners are then reused for the life of the
         * handler.
         */
        private void initPopup() {
            if (list == null) {
                list = new JList();
                scrollPane = new JScrollPane(list);
                Component component = BaseFileChooser.this;
                // This climbs to the enclosing JDialog, or the top ancestor, so that moving or
                // resizing the window hides the floating popup.
                while (component.getParent() != null && !(component instanceof JDialog))
                    component = component.getParent();
                // Registered only once, since this block runs only while the list is still null.
                component.addComponentListener(this);
                list.addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent ev) {
                        // locationToIndex returns -1 for an empty list.
                        int index = list.locationToIndex(ev.getPoint());
                        // completions is replaced on each edit, so the index is checked against
                        // the current array.
                        if (index >= 0 && index < completions.length)
                            textField.setText(completions[index]);
                    }
                });
            }
        }

        /**
         * Keys only act while there are completions to move through.
         */
        public void keyPressed(KeyEvent e) {
            if (completions != null && completions.length > 0) {
                int newPos = 0;
                int selectedPos = list.getSelectedIndex();
                boolean change = false;
                int len = completions.length;
                switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    hidePopup();
                    textField.selectAll();
                    break;
                case KeyEvent.VK_UP:
                // 224 and 225 are the keypad up and down codes. They are handled the same as VK_UP
                // and VK_DOWN.
                case 224:			// keypad arrow up key
                    change = true;
                    // Up from the first entry, or from no selection (-1), wraps to the last entry.
                    if (selectedPos > 0 && selectedPos < len)
                        newPos = selectedPos - 1;
                    else
                        newPos = len - 1;
                    break;
                case KeyEvent.VK_DOWN:
                case 225:			// keypad arrow down key
                    change = true;
                    // Down from the last entry wraps to 0. From no selection (-1) it moves to 0 as
                    // well.
                    if (selectedPos >= 0 && selectedPos < len-1)
                        newPos = selectedPos + 1;
                    else
                        newPos = 0;
                    break;
                case KeyEvent.VK_PAGE_UP:
                    change = true;
                    // Page up moves one visible page but stops at 0; for example selected 7 with 6
                    // visible rows gives 1, and selected 3 gives 0.
                    if (selectedPos > 0 && selectedPos < len)
                        newPos = selectedPos - Math.min(list.getVisibleRowCount(), selectedPos);
                    else
                        newPos = len - 1;
                    break;
                case KeyEvent.VK_PAGE_DOWN:
                    change = true;
                    // Page down stops at the last entry; for example 20 entries, selected 10 and 6
                    // rows gives 16, while selected 17 gives 19.
                    if (selectedPos >= 0 && selectedPos < len-1)
                        newPos = selectedPos + Math.min(list.getVisibleRowCount(), len-1-selectedPos);
                    else
                        newPos = 0;
                    break;
                default:
                    break;
                }
                if (change) {
                    // The selection is scrolled into view so that keyboard moves past the visible
                    // rows stay visible.
                    list.setSelectedIndex(newPos);
                    list.ensureIndexIsVisible(newPos);
                    // updating suppresses the document listener, so choosing an entry does not
                    // recompute completions. It also stops hidePopup from closing the list.
                    updating = true;
                    textField.setText(completions[newPos]);
                    updating = false;
                }
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }

        /**
         * Each typed or deleted character rebuilds the completion list.
         */
        public void insertUpdate(DocumentEvent e) {
            if (!updating) {
                updateCompletions();
            }
        }

        public void removeUpdate(DocumentEvent e) {
            if (!updating) {
                updateCompletions();
            }
        }

        public void changedUpdate(DocumentEvent e) {
        }

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            hidePopup();
            // This resets updating in case focus leaves while it was set.
            updating = false;
        }

        /**
         * Any change to the window also hides the popup, since it floats at fixed screen
         * coordinates.
         */
        public void componentHidden(ComponentEvent e) {
            hidePopup();
        }

        public void componentMoved(ComponentEvent e) {
            hidePopup();
        }

        public void componentResized(ComponentEvent e) {
            hidePopup();
        }

        public void componentShown(ComponentEvent e) {
            hidePopup();
        }

        /**
         * Rebuilds the completions from the current text and shows or hides the popup to match.
         */
        private void updateCompletions() {
            File[] files = null;
            String[] paths = null;
            String path = textField.getText();
            List matches = new ArrayList();

            // Matches are gathered from three sources in this order: absolute paths, paths
            // relative to the current directory, and names in the current directory. Duplicates
            // are not removed.
            if (path != null && path.trim().length() > 0) {
                files = findMatchingFiles(path);
                for (int i = 0; files != null && i < files.length; i++)
                    matches.add(files[i].getPath());

                paths = findMatchingPaths(path);
                for (int i = 0; paths != null && i < paths.length; i++)
                    matches.add(paths[i]);

                // Names in the current directory are offered without their path, so picking one
                // leaves just the name in the field.
                files = filterFiles(getCurrentDirectory(), path);
                for (int i = 0; files != null && i < files.length; i++)
                    matches.add(files[i].getName());
            }

            // completions is never null after this; an empty array hides the popup.
            completions = (String[]) matches.toArray(new String[matches.size()]);
            if (completions != null && completions.length > 0)
                showCompletions(completions);
            else
                hidePopup();
        }

        /**
         * Returns files matching the text taken as a path, or null when nothing matches.
         */
        private File[] findMatchingFiles(String path) {
            // Both separators are accepted whatever the platform.
            int pos = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
            if (pos >= 0) {
                // The text up to and including the last separator is resolved through the
                // chooser's view, taken as typed rather than against the current directory.
                final File dir = getFileSystemView().createFileObject(path.substring(0, pos+1));
                if (dir.exists()) {
                    // Text ending in a separator lists the whole directory. Otherwise only entries
                    // that start with the last segment are listed.
                    if (pos == path.length()-1)
                        return getFileSystemView().getFiles(dir, true);
                    else
                        return filterFiles(dir, path.substring(pos+1));
                }
            } else {
                // The root list is computed once per handler and reused, because walking the roots
                // touches the disk.
                if (cachedFiles == null)
                    cachedFiles = listRootFiles();
                File[] rootFiles = cachedFiles;
                List matches = new ArrayList();
                if (rootFiles != null) {
                    for (int i = 0; i < rootFiles.length; i++) {
                        String c = rootFiles[i].getPath().toLowerCase();
                        String s = path.toLowerCase();
                        // Matching ignores case, and an exact match is excluded, since it offers
                        // nothing to complete.
                        if (c.startsWith(s) && !c.equals(s))
                            matches.add(rootFiles[i]);
                    }
                }
                if (matches.size() > 0)
                    return (File[]) matches.toArray(new File[matches.size()]);
            }
            return null;
        }

        private String[] findMatchingPaths(String path) {
            int pos = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
            if (pos >= 0) {
                String dirName = path.substring(0, pos+1);
                // Unlike findMatchingFiles, this resolves the typed prefix against the current
                // directory and keeps the text as typed.
                final File dir = getFileSystemView().createFileObject(getCurrentDirectory(), dirName);
                if (dir.exists()) {
                    File[] files;
                    if (pos == path.length()-1)
                        files = getFileSystemView().getFiles(dir, true);
                    else
                        files = filterFiles(dir, path.substring(pos+1));
                    if (files != null && files.length > 0) {
                        String[] paths = new String[files.length];
                        for (int i = 0; i < files.length; i++)
                            paths[i] = dirName + files[i].getName();
                        return paths;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the entries of dir whose names start with startWith, ignoring case; null when
         * dir cannot be listed.
         */
        private File[] filterFiles(final File dir, final String startWith) {
            java.io.FileFilter filter = new java.io.FileFilter() {
                public boolean accept(File file) {
                    String c = file.getName().toLowerCase();
                    String s = startWith.toLowerCase();
                    // An exact name is not offered, so a fully typed name closes the popup.
                    return c.startsWith(s) && !c.equals(s);
                }
            };
            // Hidden files are left out, since file hiding is requested.
            File[] files = getFileSystemView().getFiles(dir, true);
            if (files != null) {
                ArrayList list = new ArrayList();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (filter.accept(file))
                        list.add(file);
                }
                return (File[]) list.toArray(new File[list.size()]);
            }
            return null;
        }

        /**
         * Uses the platform default view, not the chooser's own view.
         */
        private File[] listRootFiles() {
            List list = new ArrayList();
            FileSystemView fsv = FileSystemView.getFileSystemView();
            collectFiles(fsv, fsv.getRoots(), list, 0);
            return (File[]) list.toArray(new File[list.size()]);
        }

        /**
         * Only files for which isFileSystemRoot holds are collected; the depth check bounds how
         * far below the roots the walk goes.
         */
        private void collectFiles(FileSystemView fsv, File[] roots, List list, int depth) {
            if (roots == null)
                return;
            for (int i = 0; i < roots.length; i++) {
                File file = roots[i];
                if (fsv.isFileSystemRoot(file)) list.add(file);
                if (depth < 2 && file.isDirectory())
                    collectFiles(fsv, file.listFiles(), list, ++depth);
            }
        }

        /**
         * Fills the list, adjusts its height to the number of entries, and shows the popup if
         * needed.
         */
        private void showCompletions(String[] completions) {
            initPopup();
            list.setListData(completions);
            Dimension listSize = list.getPreferredSize();
            Dimension scrSize = scrollPane.getViewport().getExtentSize();
            // At most six rows are shown. One extra row is added when the list is wider than the
            // viewport, to make room for the horizontal scrollbar.
            int minRows = Math.min(completions.length, 6);
            if (listSize.width > scrSize.width)
                minRows++;
            // Resizing needs a new popup, so the old one is hidden first and showPopup then builds
            // it again.
            if (minRows != list.getVisibleRowCount()) {
                hidePopup();
                list.setVisibleRowCount(minRows);
                // Clearing the preferred size first lets the scroll pane compute its natural
                // height for the new row count. The width is then matched to the text field.
                scrollPane.setPreferredSize(null);
                scrollPane.setPreferredSize(new Dimension(
                    textField.getSize().width, scrollPane.getPreferredSize().height));
            }
            showPopup();
        }

        private void showPopup() {
            if (popup == null) {
                // Screen coordinates, so the popup sits just below the text field; the field must
                // be on screen for this call.
                Point pt = textField.getLocationOnScreen();
                Dimension dim = textField.getSize();
                // The chooser is the owner, so the factory may choose a lightweight or heavyweight
                // popup relative to it.
                popup = PopupFactory.getSharedInstance().
                    getPopup(BaseFileChooser.this, scrollPane, pt.x, pt.y + dim.height);
                popup.show();
            }
        }

        private void hidePopup() {
            // While updating is set the popup stays open, so picking an entry with the keys does
            // not close the list.
            if (popup != null && !updating) {
                popup.hide();
                popup = null;
            }
        }

        public void propertyChange(PropertyChangeEvent e) {
            // Changing the filter is used as a signal to enter a typed directory path.
            if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(e.getPropertyName())) {

                // if the current text in the text field has a directory
                // path then it should be set as the current directory
                navigateToTypedDirectory();
            }
        }

        /**
         * Only text containing a separator whose directory part exists moves the chooser; other
         * text is left alone.
         */
        private void navigateToTypedDirectory() {
            String path = textField.getText();
            int pos = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
            if (pos >= 0) {
                // For example "/tmp/a.txt" makes "/tmp/" the current directory and leaves "a.txt"
                // in the field.
                File dir = getFileSystemView().createFileObject(path.substring(0, pos+1));
                // The directory part becomes the current directory, only the name stays in the
                // field, and then approve is triggered as if the user had pressed it.
                if (dir.exists()) {
                    setCurrentDirectory(dir);
                    textField.setText(path.substring(pos+1));

                    // Approve is only triggered for a UI based on BasicFileChooserUI; other UIs
                    // just get the new directory.
                    FileChooserUI ui = getUI();
                    if (ui instanceof BasicFileChooserUI) {

                        // invoke approve selection
                        ((BasicFileChooserUI) ui).getApproveSelectionAction()
                            .actionPerformed(new ActionEvent(this, 0, ""));
                    }
                }
            }
        }
    }


    /* Private class that implements the FileFilter interface */
    private class ExtFileFilter extends javax.swing.filechooser.FileFilter {

        /** Current extension filter. */
        protected String extension = null;

        /** Description of current extension. */
        protected String description = null;

        /**
         *
         * @param extension  the file extension.
         * @param description  the description of the file extension.
         */
        public ExtFileFilter(String extension, String description) {
            // extension must not be null, since accept calls equals on it.
            this.extension = extension;
            this.description = description;
        }


        /**
         * Gets the file extension.
         * @return the file extension.
         */
        public String getExtension() {
            return extension;
        }

        // The description of this filter
        public String getDescription() {
            return description;
        }

        // Accepts directories and files ending with the extension; ".*" accepts everything
        public boolean accept(File f) {
            // ".*" accepts everything. Otherwise the name is lower-cased before comparison, so a
            // mixed-case extension string never matches a file.
            if (extension.equals(".*"))
                return true;
            // Directories are always accepted so the user can still navigate into them.
            if (f.isDirectory())
                return true;
            String name = f.getName();
            name = name.toLowerCase();
            // For example extension ".txt" accepts "Notes.TXT", because only the file name is
            // lower-cased.
            return name.endsWith(extension);
        }
    }
}
