package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.DialogPage;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CList;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListDataListener;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Resources;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * The XRefPathsPage class creates a list containing all of the path strings for
 * each XRef the jVue Drawing View must Load.
 */
public class XRefPathsPage extends CompositePropertyPage implements CListDataListener, CListSelectionListener,
        ActionListener
{
    /**
     * Paths are joined with this separator when written and split on it when read.
     */
    private static final String TOKEN_SEPARATOR = ";";

    /**
     * List of Xref Paths used by jVue
     */
    private CList pathList;

    /**
     * Scroll pane holding the path list
     */
    private CScrollPane listScrollPane;

    /**
     * Adds new Xref Path.
     */
    private CButton addButton;

    /**
     * Removes the Selected XRef path.
     */
    private CButton removeButton;

    /**
     * Moves the selected XRefPath up a level in the XRefList
     */
    private CButton upButton;

    /**
     * Moves the selected XRefPath Down a level in the XRefList
     */
    private CButton downButton;

    /**
     * Configuration object used to hold the tab settings
     */
    private Configuration configuration;

    /**
     * The Panel inside the dialog
     */
    private Component page = null;

    /**
     * Holds the Paths for the Xref Drawings
     */
    private Vector paths = new Vector();

    /**
     * Constructor: Creates a new XRefPathsPage with the controls
     * 
     * @param dialog
     *            VueBasicDialog The Settings Dialog in jVue where this panel
     *            belongs
     */
    public XRefPathsPage(VueBasicDialog dialog) {
        super(dialog);
        createControls();
    }

    /**
     * Sets the Configuration variable used in the application. Additionally,
     * if the paths string contains a List, it adds its paths to the List.
     * 
     * @param configuration
     *            Configuration
     */
    @Override
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        String paths = readPaths(configuration);
        // Tokens are appended to the existing vector without clearing it, so calling this again
        // adds the same paths twice.
        if (paths != null && !paths.equals("")) {
            // StringTokenizer drops empty tokens, so the trailing separator written by
            // updateProperties adds no blank path.
            StringTokenizer tokens = new StringTokenizer(paths, TOKEN_SEPARATOR);
            while (tokens.hasMoreTokens()) {
                this.paths.addElement(tokens.nextToken());
            }
        }
        refreshList(this.paths);
    }

    /**
     * Fills the CList(pathList) with the given paths followed by one blank
     * entry.
     * 
     * @param paths
     *            Vector A vector containing the list of Paths to the XRef
     *            Drawings.
     */
    private void refreshList(Vector paths) {
        // One extra blank entry is appended after the real paths; every list index below
        // paths.size() maps to a path.
        String[] pathArray = new String[paths.size() + 1];
        paths.copyInto(pathArray);
        pathArray[paths.size()] = new String(" ");
        pathList.setListData(pathArray);
        // A listener is added on every refresh, so the same listener can be registered more than
        // once.
        pathList.addListDataListener(this);
    }

    /**
     * Returns the property string representing the object that we must
     * configure
     * 
     * @param configuration
     *            Configuration The Configuration object for Settings in jVue
     * @return String a String containing a list of all the paths to the XRef
     *         drawings
     */
    protected String readPaths(Configuration configuration) {
        return configuration.getXRefPaths();
    }

    /**
     * Sets the property giving the String value parameter
     * 
     * @param configuration
     *            Configuration The Configuration object for Settings in jVue
     * @param pathsConfigString
     *            String The config String for all the paths to the XRef
     *            drawings
     */
    protected void writePaths(Configuration configuration, String pathsConfigString) {
        configuration.setXRefPaths(pathsConfigString);
    }

    /**
     * Creates the path list and the add, remove, up and down buttons.
     */
    protected void createControls() {
        pathList = GUIFactory.createList(true);
        pathList.addListSelectionListener(this);
        pathList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listScrollPane = GUIFactory.createScrollPane(pathList);
        listScrollPane.setPreferredSize(new Dimension(200, 100));
        listScrollPane.setOpaque(true);
        addButton = getDialog().buildButton("ADD_");
        addButton.addActionListener(this);
        removeButton = getDialog().buildButton("REMOVE");
        removeButton.addActionListener(this);
        removeButton.setEnabled(false);
        upButton = getDialog().buildButton("UP");
        upButton.addActionListener(this);
        upButton.setEnabled(false);
        downButton = getDialog().buildButton("DOWN");
        downButton.addActionListener(this);
        downButton.setEnabled(false);
    }

    /**
     * Uses the FormLayout to lay out the paths section of jVue's Settings
     * Panel.
     * 
     * @return Component The Panel inside the dialog
     */
    @Override
    public Component getPage() {
        if (page != null) {
            return page;
        }
        FormLayout layout = new FormLayout("pref, 10dlu, pref",
                "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints constraints = new CellConstraints();
        builder.addLabel(getPathsLabel(), constraints.xy(1, 1));
        builder.add((Component) listScrollPane, constraints.xywh(1, 3, 1, 7));
        builder.add((Component) addButton, constraints.xy(3, 3));
        builder.add((Component) removeButton, constraints.xy(3, 5));
        builder.add((Component) upButton, constraints.xy(3, 7));
        builder.add((Component) downButton, constraints.xy(3, 9));
        page = builder.getPanel();
        return page;
    }

    /**
     * Enables/Disables the Xref Path list based on the parameter
     * 
     * @param disabled
     *            boolean Sets/Resets the readOnly flag for the List.
     */
    @Override
    public void setReadOnly(boolean disabled) {
        pathList.setEnabled(!disabled);
        if (disabled) {
            // This only disables the buttons; passing false leaves them as they were.
            addButton.setEnabled(!disabled);
            removeButton.setEnabled(!disabled);
            upButton.setEnabled(!disabled);
            downButton.setEnabled(!disabled);
        }
    }

    /**
     * There is no functionality for the method.
     */
    @Override
    public void selectNotify() {
    }

    /**
     * There is no functionality for the method.
     * 
     * @param properties
     *            Object
     */
    @Override
    public void setProperties(Object properties) {
    }

    /**
     * Returns the name of the X-Ref Paths page.
     * 
     * @return String the name for the X-Ref Paths Dialog.
     */
    @Override
    public String getName() {
        return getResource("XREFPATHS");
    }

    /**
     * Returns the title of the X-Ref Paths page.
     * 
     * @return String the title for the X-Ref Paths Dialog.
     */
    @Override
    public String getTitle() {
        return getResource("GENERAL-XREFPATHS");
    }

    /**
     * Returns the label shown above the path list.
     * 
     * @return String the sub-title for the X-Ref Paths Dialog.
     */
    protected String getPathsLabel() {
        return getResource("XREF_PATHS");
    }

    /**
     * Joins all of the paths and writes them to the configuration, also for
     * each child page.
     */
    @Override
    public void updateProperties() {
        String configPaths = "";
        for (int i = 0; i < paths.size(); i++) {
            // Each path is followed by a separator, so "a" and "b" become "a;b;" and an empty list
            // becomes "".
            configPaths += paths.elementAt(i) + TOKEN_SEPARATOR;
        }
        writePaths(configuration, configPaths);
        DialogPage[] childPages = getChildren();
        if (childPages != null) {
            // Every child page is cast to XRefPathsPage, so any child of another type throws
            // ClassCastException.
            for (int i = 0; i < childPages.length; i++) {
                ((XRefPathsPage) childPages[i]).writePaths(configuration, configPaths);
            }
        }
    }

    /**
     * The paths are always accepted.
     */
    @Override
    public boolean validateProperties() {
        return true;
    }

    /**
     * Implemented from CListDataListener. Takes the non-blank entries of the
     * list as the new paths if a changed path is confirmed.
     * 
     * @param event
     *            EventObject
     */
    @Override
    public void contentsChanged(EventObject event)
    {
        // If the user refuses a changed path, the old paths are kept and the refresh below puts
        // the old entries back in the list.
        if (confirmChangedPaths() == true) {
            Object[] values = pathList.getValues();
            paths.clear();
            for (int i = 0; i < values.length; i++) {
                // Null, non-string and blank entries are skipped, including the trailing blank
                // entry.
                if (values[i] != null && values[i] instanceof String && !((String) values[i]).trim().equals("")) {
                    paths.addElement(values[i]);
                }
            }
        }
        refreshList(paths);
    }

    /**
     * Compares the paths in the list against the paths in memory and asks for
     * confirmation of the first changed path that does not exist.
     * 
     * @return boolean False if the user refused a changed path, true otherwise
     */
    private boolean confirmChangedPaths() {
        Object[] values = pathList.getValues();
        boolean confirmed = true;
        // Only the first entry that differs from the stored path at the same index is checked;
        // later changes are accepted without asking.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i] instanceof String && !((String) values[i]).trim().equals("")) {
                String xrefPath = "";
                if (i < paths.size()) {
                    xrefPath = ((String) paths.elementAt(i)).trim();
                }
                String newXRefPath = ((String) values[i]).trim();
                if (!xrefPath.equals(newXRefPath)) {
                    confirmed = confirmFileExists(newXRefPath);
                    break;
                }
            }
        }
        return confirmed;
    }

    /**
     * Confirms that the file exists, or asks the user to accept it anyway.
     * 
     * @param fileName
     *            the absolute path name to the file
     * @return true if the file exists or the user accepted it, false otherwise
     */
    private boolean confirmFileExists(String fileName) {
        File aFile = new File(fileName);
        boolean exists = aFile.exists();
        if (!exists) {
            String fileNotExistMsg = getResource("WARNING_FILENOTEXIST");
            MessageFormat format = new MessageFormat(fileNotExistMsg);
            String errorMsg = format.format(new Object[] { fileName });
            int retval = GUIFactory.createOptionPane().showConfirmDialog(getDialog().getPerformersGraphicsSource(),
                    errorMsg, Resources.loadFrameString("JVUE_SHORTNAME"), JOptionPane.OK_CANCEL_OPTION);
            // A missing file still counts as accepted when the user chooses OK.
            exists = (retval == JOptionPane.OK_OPTION);
        }
        return exists;
    }

    /**
     * Called when the selection of the list has changed. Verifies that an
     * item has been selected before the Remove,Up,and Down buttons are enabled
     * 
     * @param eventObject
     *            EventObject
     */
    @Override
    public void valueChanged(EventObject eventObject)
    {
        int lastIndex = pathList.getSelectedIndex();
        int size = paths.size();
        // Indices at or beyond paths.size() point to the blank entry, so they enable no button.
        removeButton.setEnabled(lastIndex < size && lastIndex >= 0);
        upButton.setEnabled(lastIndex < size && lastIndex > 0);
        downButton.setEnabled(lastIndex < size - 1 && lastIndex >= 0);
    }

    /**
     * Implemented from ActionListener. This method is invoked when the user
     * presses either the add,remove,up,or down buttons.
     * 
     * @param eventObject
     *            ActionEvent
     */
    @Override
    public final void actionPerformed(ActionEvent eventObject)
    {
        Object source = eventObject.getSource();
        if (source == addButton) {
            CFileChooser fileChooser = GUIFactory.createFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int retVal = fileChooser.showOpenDialog(getDialog(), getResource("ADD_PATH"));
            if (retVal == JFileChooser.APPROVE_OPTION) {
                File aFile = fileChooser.getSelectedFile();
                if (aFile != null) {
                    String xrefPath = aFile.getAbsolutePath();
                    if (confirmFileExists(xrefPath)) {
                        paths.addElement(xrefPath);
                    }
                }
                refreshList(paths);
            }
        } else if (source == removeButton) {
            int[] selIndices = pathList.getSelectedIndices();
            if (selIndices != null) {
                // Removing from the highest index down keeps the lower indices valid.
                for (int i = selIndices.length - 1; i >= 0; i--) {
                    paths.removeElementAt(selIndices[i]);
                }
                refreshList(paths);
            }
        } else if (source == upButton) {
            int[] selIndices = pathList.getSelectedIndices();
            // Moving up is refused when the first selected index is 0.
            if (selIndices != null && selIndices.length > 0 && selIndices[0] != 0) {
                for (int i = 0; i < selIndices.length; i++) {
                    Object element = paths.elementAt(selIndices[i]);
                    paths.removeElementAt(selIndices[i]);
                    // The index is updated in place so the moved rows stay selected after the
                    // refresh.
                    selIndices[i]--;
                    paths.insertElementAt(element, selIndices[i]);
                }
                refreshList(paths);
                pathList.setSelectedIndices(selIndices);
            }
        } else if (source == downButton) {
            int[] selIndices = pathList.getSelectedIndices();
            // Moving down is refused when the last selected index is already the final path.
            if (selIndices != null && selIndices.length > 0 && selIndices[selIndices.length - 1] != paths.size() - 1) {
                for (int i = 0; i < selIndices.length; i++) {
                    Object element = paths.elementAt(selIndices[i]);
                    paths.removeElementAt(selIndices[i]);
                    selIndices[i]++;
                    paths.insertElementAt(element, selIndices[i]);
                }
                refreshList(paths);
                pathList.setSelectedIndices(selIndices);
            }
        }
    }
}
