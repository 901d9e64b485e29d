package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.dialogs.ElementEditDialog;
import com.melsanor.dialogs.ListItemsDialog;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.Crypto;
import com.melsanor.util.HashSpec;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.PasswordDialog2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Export and save dialog: gathers markup info fields, an optional hashed password and DMS
 * destination, or an export file path and format.
 */
public class ExportMarkupDialog extends ElementEditDialog implements PropertyLoader {

    /** 
     * Action keys for each button 
     */
    public static final String EXPORT_ACTION = "EXPORT";
    public static final String BROWSE_ACTION = "BROWSE";

    /**
     * Dialog keys for export format file filter labels.
     */
    private static final String DXF_LABEL_KEY = "MARKUP_EXPORT_DXF";
    private static final String DGN_LABEL_KEY = "MARKUP_EXPORT_DGN";
    private static final String DWG_LABEL_KEY = "MARKUP_EXPORT_DWG";

    private static final String ALL_FILES_EXTENSION = ".*";
    private static final String DXF_EXTENSION = ".dxf";
    private static final String DGN_EXTENSION = ".dgn";
    private static final String DWG_EXTENSION = ".dwg";

    private static final int INFO_COLUMNS = 20;

    /**
     * Resource keys for markup information fields.
     */
    private static final String INFO_TITLE_KEY = "MARKUP_INFO";
    private static final String[] INFO_FIELD_KEYS = {
        "USER", "DEPARTEMENT", "COMPANY", "LOCATION", "TELEPHONE"
    };

    /**
     * Button indices 0 OK, 1 Cancel, 2 Export, 3 DMS are relied on by buildDialog and
     * buttonAction.
     */
    private static final String[] BUTTON_KEYS = new String[] {
        "OK", "CANCEL", "EXPORT", "DMS"
    };

    // member variables
    private boolean exportAvailable = false;
    private boolean browseEnabled = true;

    private boolean passwordEnabled = false;

    private HashSpec hashSpec = null;

    private String exportPath = null;
    /**
     * 0 means no specific format; see getFormatIndex for the other values.
     */
    private int formatIndex = 0;

    // fields of user-entered information
    private CTextField[] infoFields = null;
    private CPanel infoPanel = null;

    // DMS Browse request
    private Property browseProperty = null;

    private boolean dmsEnabled = false;
    /**
     * The DMS item selected as destination for the saved markup
     */
    private Property dmsProperty = null;
    private CTextField docNameField = null;

    // master password
    private CCheckBox passwordCheckBox = null;
    private String dxfFilterLabel = null;
    private String dgnFilterLabel = null;
    private String dwgFilterLabel = null;

    private String password = null;

    /**
     * Creates a new <code>ExportMarkupDialog</code> instance.
     *
     */
    public ExportMarkupDialog(Window owner) {
        this(owner, INFO_TITLE_KEY);
    }

    /**
     * Creates a new <code>ExportMarkupDialog</code> instance.
     *
     */
    public ExportMarkupDialog(Window owner, String titleKey) {
        super(owner, titleKey, BUTTON_KEYS, null, false);

        setResizable(true);
    }

    /**
     * Creates the dialog's GUI.
     */
    protected void buildDialog() {
        super.buildDialog();

        CPanel panel = GUIFactory.createPanel(new StackLayout(1));

        // The setters for these flags must be called before the dialog is built, because the
        // buttons are hidden only here.
        if (!this.isExportAvailable()) {
            getActionButtons()[2].setVisible(false);
        }
        if (!isBrowseEnabled()) {
            getActionButtons()[0].setVisible(false);
        }
        if (!isDmsEnabled()) {
            getActionButtons()[3].setVisible(false);
        }

        infoPanel = buildBorderedPanel(INFO_TITLE_KEY);
        panel.add((Component) infoPanel);

        infoFields = new CTextField[INFO_FIELD_KEYS.length];
        for (int i=0; i<INFO_FIELD_KEYS.length; i++) {
            infoFields[i] = GUIFactory.createTextField();
            infoFields[i].setPreferredSize(FIELD_SIZE);
            infoFields[i].setColumns(INFO_COLUMNS);

            Component newLabel = (Component) buildLabel(INFO_FIELD_KEYS[i]);
            infoPanel.add(newLabel);
            infoPanel.add((Component) infoFields[i]);
        }


        if (isDmsEnabled()) {
            this.docNameField = GUIFactory.createTextField();
            this.docNameField.setEditable(false);
            this.docNameField.setPreferredSize(FIELD_SIZE);
            this.docNameField.setColumns(INFO_COLUMNS);

            CPanel pan = null;
            if (this.contentPanel != null) {
                pan = this.contentPanel;
            } else {
                pan = GUIFactory.createPanel();
                pan.setLayout(new StackLayout(2, 5, 10, 10));
                panel.add((Component) pan);
            }

            pan.add((Component) buildLabel(ExportMarkupDialog.BROWSE_ACTION), ":");
            pan.add((Component) this.docNameField);
        }

        if (isPasswordEnabled()) {
            passwordCheckBox = buildCheckBox("PASSWORD_PROTECTED");
            passwordCheckBox.addActionListener(this);
            panel.add((Component) passwordCheckBox);
        }

        // The layout is set after the fields are added; the label and field pairs fill its two
        // columns.
        infoPanel.setLayout(new StackLayout(2, 5, 10, 10));

        addToCenter(panel, BorderLayout.PAGE_END);
    }

    /**
     * Returns true if the export button should be available.
     */
    private boolean isExportAvailable() {
        return this.exportAvailable;
    }

    /**
     * Sets the export button to be visible or not.
     */
    public void setExportAvailable(boolean available) {
        this.exportAvailable = available;
    }
    
    /**
     * Returns true if the OK button should be available.
     */
    private boolean isBrowseEnabled() {
        return this.browseEnabled;
    }

    /**
     * Sets the OK button to be visible or not.
     */
    public void setBrowseEnabled(boolean available) {
        this.browseEnabled = available;
    }

    private boolean isDmsEnabled() {
        return dmsEnabled;
    }

    public void setDmsEnabled(boolean enabled) {
        dmsEnabled = enabled;
    }

    private boolean isPasswordEnabled() {
        return passwordEnabled;
    }

    public void setPasswordEnabled(boolean enabled) {
        this.passwordEnabled = enabled;
    }

    public void setHashSpec(HashSpec spec) {
        hashSpec = spec;
    }

    /**
     * Returns the export request if an export path is set,
     * otherwise the markup's info fields as properties.
     */
    public Property buildProperty() {
        // Once chooseExportFile has stored a path, the result is an export request and info
        // fields, password and DMS destination are all left out.
        if (exportPath != null) {
            // if export path set, use for export
            Property formatProp = new Property("FORMAT", formatIndex + "");
            // For example, choosing the DWG filter gives FORMAT "2" as a child property.
            return new Property("EXPORT", exportPath, new Property[] {formatProp});
        }
        // otherwise, we're saving the markup
        Property[] props = collectProperties();
        if (props == null) {
            return null;
        }

        // if there's a password, set it
        if (password != null){
            // The password goes after all collected fields, so its property is always last before
            // any DMS entries.
            Property[] newProps = new Property[props.length + 1];
            // copy fields to new property list
            System.arraycopy(props, 0, newProps, 0, props.length);
            newProps[props.length] = new Property("MarkupPassword", password);
            props = newProps;
        }

        // if there's a destination folder, add it
        if ((dmsProperty != null) && "CSI_DocID".equals(dmsProperty.getName())) {
            String docId = dmsProperty.getValue();

            Property dmsTypeProp = new Property("CSI_ItemType",
                "CSI_Document", null);
            Property destinationProp = new Property("CSI_Folder",
                docId, null);

            Property[] newProps = new Property[props.length + 2];
            // copy fields to new property list
            System.arraycopy(props, 0, newProps, 0, props.length);
            newProps[props.length] = dmsTypeProp;
            newProps[props.length + 1] = destinationProp;
            props = newProps;
        }
        return new Property("Markup", props);
    }

    /**
     * Hashes a password.<p>
     * 
     * <code>hashSpec</code> must have been set for this to work.
     * 
     * @param passPointer a pointer to the password to be hashed
     * @return the HASHED value, Base64 encoded
     */
    private String hashPassword(char[] passPointer) {
        // if pointers not passed in, exit
        if ((passPointer == null) || (passPointer.length <= 0)) {
            // An empty result also stands for a missing hashSpec or a failed hash, so callers
            // cannot tell these cases apart.
            return "";
        }
        byte[] hashed = null;
        if (hashSpec != null) {
            byte[] passBytes = Crypto.toByteArray(passPointer);
            hashed = Crypto.hash(passBytes, hashSpec);
            // The plain-text bytes are wiped as soon as the hash is done; the caller wipes the
            // char array.
            Crypto.obliterate(passBytes);
        }
        if (hashed != null) {
            return Base64.encode(hashed);
        }
        return "";
    }
    
    /**
     * Display or hide the markup information panel.
     */
    public void setInfoVisible(boolean visible) {
        if (infoPanel != null) {
            infoPanel.setVisible(visible);
            pack();
        }
    }

    /**
     * Sets the markup information fields.
     */
    public void setInfoValues(String[] values) {
        // ensure build
        construct();
        if (values == null) {
            return;
        }
        // Extra values beyond the five fields are ignored, and fewer values leave the remaining
        // fields as they are.
        for (int i=0; i<values.length && i<infoFields.length; i++) {
            if (values[i] == null) {
                // Null entries are written back into the caller's array as empty strings.
                values[i] = "";
            }
            infoFields[i].setText(values[i].trim());
        }
    }

    /**
     * Returns the markup information fields.
     */
    public String[] getInfoValues() {
        // Returns null until the dialog has been built.
        if (infoFields == null) {
            return null;
        }
        String[] info = new String[infoFields.length];
        for (int i=0; i<infoFields.length; i++) {
            info[i] = infoFields[i].getText();
        }
        return info;
    }

    /**
     * Shows a file chooser and stores the selected export file and format.
     */
    public void chooseExportFile() {
        // disable dialog until file chooser is dismissed
        setEnabled(false);

        CFileChooser chooser = GUIFactory.createFileChooser();
        // The all-files filter is added explicitly so that it has a labelled description of its
        // own.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addExtensionFilter(ALL_FILES_EXTENSION,
            getResource("TITLE_OPEN_MARKUP") + " (*.*)");

        // The DXF, DGN and DWG filters are offered only when the page is not 3D.
        boolean isCrossSection = !(getPerformer().is3dPage());
        
        if (isCrossSection) {
            // Labels are cached so getFormatIndex can compare the chosen filter description to the
            // exact same strings.
            if (dxfFilterLabel == null) {
                dxfFilterLabel = getResource(DXF_LABEL_KEY)
                    + " (" + DXF_EXTENSION + ")";
            }
            if (dgnFilterLabel == null) {
                dgnFilterLabel = getResource(DGN_LABEL_KEY)
                    + " (" + DGN_EXTENSION + ")";
            }
            if (dwgFilterLabel == null) {
                dwgFilterLabel = getResource(DWG_LABEL_KEY)
                    + " (" + DWG_EXTENSION + ")";
            }
            chooser.addExtensionFilter(DXF_EXTENSION, dxfFilterLabel);
            chooser.addExtensionFilter(DGN_EXTENSION, dgnFilterLabel);
            chooser.addExtensionFilter(DWG_EXTENSION, dwgFilterLabel);
        }

        // use .* by default
        chooser.setFileFilter(ALL_FILES_EXTENSION);
        if (chooser.showSaveDialog(getFrame(), getResource("SAVEAS")) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if (file != null) {
                String exportPath = file.getPath();
                this.exportPath = exportPath;

                if (isCrossSection) {
                    // specify export format
                    String description = chooser.getFilterDescription();
                    // Format is set only for non-3D pages; otherwise it keeps its previous value,
                    // 0 unless set before.
                    formatIndex = getFormatIndex(description);
                }

                // dispose dialog               
                setResult(true);
                close();
            }
        }
        else {
            // re-enable dialog
            setEnabled(true);
        }
        // re-enable dialog
        setEnabled(true);
    }

    /**
     * Maps a file filter description to an export format:
     * dxf: 1, dwg: 2, dgn: 3, anything else: 0
     */
    private int getFormatIndex(String description) {
        // The numbers do not follow the order the filters are added: DGN maps to 3 and DWG to 2.
        int format = 0;
        if (description != null) {
            if (description.equals(dxfFilterLabel)) {
                format = 1;
            }
            else if (description.equals(dgnFilterLabel)) {
                format = 3;
            }
            else if (description.equals(dwgFilterLabel)) {
                format = 2;
            }
        }
        return format;
    }

    /**
     * Handles action messages from buttons and menu items.
     */
    protected void dialogAction(ActionEvent evt) {
        Object source = evt.getSource();

        if (source == passwordCheckBox) {
            if (passwordCheckBox.isSelected()) {
                // show the Password Dialog
                
                PasswordDialog2 dlg = new PasswordDialog2(this);
                dlg.show();
                if (dlg.getResult()) {
                    // get the entered password
                    char[] passwordPtr = dlg.getPassword();
                    // A confirmed dialog with a null password clears it but leaves the box
                    // checked.
                    if (passwordPtr == null) {
                        // no password
                        password = null;
                    }
                    else {
                        // password entered
                        try {
                            password = this.hashPassword(passwordPtr);
                            // we've gotten the password
                            return;
                        }
                        catch (Exception ex) {
                            // unable to hash the password
                            showPasswordError();
                            password = null;
                            passwordCheckBox.setSelected(false);
                        }
                        finally {
                            Crypto.obliterate(passwordPtr);
                        }
                    }
                }
                else {
                    // cancel hit
                    password = null;
                    // Cancelling unchecks the box so it keeps matching the fact that no password
                    // is set.
                    passwordCheckBox.setSelected(false);
                }
            }
            else {
                // disable password
                password = null;
            }
        }
    }

    /**
     * Display an error message describing the password error.
     */
    private void showPasswordError() {
        String error = getResource("ERROR_PASSWORD_CREATION_INTERNAL");
        String title = getResource("ERROR");

        GUIFactory.createOptionPane().showMessageDialog(this, error, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Handles action messages from buttons and menu items.
     */
    protected void buttonAction(int which) {
        if (which == 2) {
            // export button
            chooseExportFile();
        }
        else if (which == 3) {
            // DMS browse button
            this.browseProperty = getPerformer().getController().getProperty(new Property("GUI", "Browse"));
            if (this.browseProperty == null) {
                return;
            }

            // show the Browser Dialog
            // disable dialog until DMS Browser is dismissed
            this.setEnabled(false);

            String dlgTitle = null;
            try {
                String browseStr = Resources.loadDialogString("DMS");
                String dialogStr = Resources.loadDialogString("SAVE_MARKUP");
                dlgTitle = browseStr + ": " + dialogStr;
            }
            catch (Exception ex) {
                // If the resources cannot be loaded the browser opens with an empty title instead
                // of failing.
                dlgTitle = "";
            }

            // show a DMS folder browser
            ListItemsDialog dlg = new ListItemsDialog(this, dlgTitle, this, "CSI_Folder");
            dlg.setTitle(dlgTitle);
            dlg.loadListItems(this.browseProperty);
            dlg.pack();
            dlg.setModal(true);
            dlg.show();

            // Any earlier destination is dropped before browsing, so cancelling also clears it.
            this.dmsProperty = null;
            if (dlg.getResult()) {
                // get the selected items
                Property[] xlFiles = dlg.getListItems();
                if ((xlFiles != null) && (xlFiles.length > 0)) {
                    // Only the first selected item is used as the destination.
                    this.dmsProperty = xlFiles[0];
                    if (this.dmsProperty != null) {
                        String name = null;
                        try {
                            name = this.dmsProperty.getSinglePropertyValue(
                                "CSI_DocName");
                        }
                        catch (Exception ex) {}
                        if (name != null) {
                            // The field is made editable for a moment while setting the text, then
                            // locked again, so the user cannot type a name.
                            this.docNameField.setEditable(true);
                            this.docNameField.setText(name);
                            this.docNameField.setEditable(false);
                        }
                    }
                }
            }

            this.setEnabled(true);

        }
        else {
            super.buttonAction(which);
        }
    }

    /**
     * Return a substructure object using a PropertyLoader.
     */
    public Property loadProperty(
        Property prop
        ) throws Exception {
        // Lets ListItemsDialog fetch the children of a folder through the controller as it
        // browses.
        return getPerformer().getController().getProperty(prop);
    }
}
