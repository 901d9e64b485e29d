package com.melsanor.markupbean.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.PointConstants;
import com.melsanor.util.DocIdProvider;
import com.melsanor.util.DocumentStreamProvider;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.TempFileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.NumberFormat;

public class HyperlinkDialog extends BaseDialog implements PointConstants,
        ActionListener, ItemListener {

    private static final int BYTES_PER_MB = 1048576;

    private static final String[] LINK_TYPES = new String[5];

    private String[] OPEN_OPTIONS;

    private boolean openInBrowser = true;

    private boolean openInCurrentWindow = false;

    private boolean openInNewWindow = false;

    private DocIdProvider fileChooser = null;

    private DocumentStreamProvider attachmentStore = null;

    private String savedPath = "";

    private double maxSizeMb = 0.0;

    // Swing Components
    private CLabel linkNameLabel = GUIFactory.createLabel();

    private CTextField linkField = GUIFactory.createTextField();

    private CComboBox linkTypeCombo = null;

    private CComboBox openOptionCombo = null;

    private CLabel linkToLabel = GUIFactory.createLabel();

    private CLabel openOptionLabel = GUIFactory.createLabel();

    private CTextField docNameField = GUIFactory.createTextField();

    private CLabel urlLabel = GUIFactory.createLabel();

    private CTextArea descriptionArea = GUIFactory.createTextArea();

    private String descriptionTitle;

    private CButton okButton = GUIFactory.createButton();

    private CButton cancelButton = GUIFactory.createButton();

    private CButton browseButton = GUIFactory.createButton();

    private CButtonGroup buttonGroup = GUIFactory.createButtonGroup();

    private CRadioButton firstRadioButton = GUIFactory.createRadioButton();

    private CRadioButton secondRadioButton = GUIFactory.createRadioButton();

    private int mode;

    private boolean readOnly;

    private DocID docId = null;


    /**
     * Hyperlink Dialog Constructor
     * 
     * @param parent
     *            Parent frame.
     * @param readOnly
     *            Read-only view.
     * @param mode
     *            Current mode.
     */
    public HyperlinkDialog(Frame parent, boolean readOnly, int mode) {
        super(parent);

        this.mode = mode;
        // Read-only applies only in attach mode; in any other mode the flag still picks the title
        // but never disables Browse or the document name field.
        this.readOnly = readOnly && isAttachMode();

        // Initialize window with internationalized strings.
        String vTitle = null;
        if (isAttachMode()) {
            vTitle = Resources.loadFrameString("HYPERLINK_ATTACH_FILE_TITLE");
        } else if (readOnly) {
            vTitle = Resources.loadFrameString("HYPERLINK_EDIT_TITLE");
        } else {
            vTitle = Resources.loadFrameString("HYPERLINK_ESTABLISH_TITLE");
        }

        if (vTitle != null) {
            this.setTitle(vTitle);
        }

        // Initialize the texts.
        initTexts();

        this.setVisible(false);

        // Build the layout.
        this.buildLayout();

        // Pack the layout into the dialog.
        this.pack();
    }


    /**
     * Method to determine if the dialog is in attach mode.
     * 
     * @return Boolean flag.
     */
    private boolean isAttachMode() {
        return mode == 5;
    }


    /*
     * Initiate the strings for labels of the Dialog.
     */
    private void initTexts() {
        // link name label
        String vResource = null;
        Dimension lPrefSize = new Dimension(95, 20);

        vResource = Resources.loadMrkDialogString("LINK_NAME"); //$NON-NLS-1$

        if (vResource != null) {
            this.linkNameLabel.setText(vResource);
        }

        // Label foreground properties are set explicitly.
        this.linkNameLabel.setForeground(Color.black);
        this.linkNameLabel.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$
        this.linkNameLabel.setMinimumSize(new Dimension(100, 20));

        // LINK_TYPES is a static array filled through the instance, so each new dialog reloads the
        // shared strings before building its combo box.
        this.LINK_TYPES[0] = Resources.loadMrkDialogString("DATA_FILE"); //$NON-NLS-1$
        this.LINK_TYPES[1] = Resources.loadMrkDialogString("APPLICATION"); //$NON-NLS-1$
        this.LINK_TYPES[2] = Resources.loadMrkDialogString("AUTOVUE_SCRIPT"); //$NON-NLS-1$
        this.LINK_TYPES[3] = Resources.loadMrkDialogString("DDE_SERVER"); //$NON-NLS-1$
        this.LINK_TYPES[4] = Resources.loadMrkDialogString("DLL_FUNCTION"); //$NON-NLS-1$

        // Link to Label
        vResource = Resources.loadMrkDialogString("LINK_TO"); //$NON-NLS-1$

        if (vResource != null) {
            this.linkToLabel.setText(vResource);
        }

        this.linkToLabel.setForeground(Color.black);
        this.linkToLabel.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$
        this.linkToLabel.setPreferredSize(lPrefSize);

        // URL Label
        vResource = Resources.loadMrkDialogString("URL"); //$NON-NLS-1$

        if (vResource != null) {
            this.urlLabel.setText(vResource);
        }

        this.urlLabel.setForeground(Color.black);
        this.urlLabel.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$
        this.urlLabel.setPreferredSize(lPrefSize);

        // Open Option Label
        vResource = Resources.loadMrkDialogString("OPEN_URL_IN"); //$NON-NLS-1$

        if (vResource != null) {
            this.openOptionLabel.setText(vResource);
        }

        this.openOptionLabel.setForeground(Color.black);
        this.openOptionLabel.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$
        this.openOptionLabel.setPreferredSize(lPrefSize);

        // open options
        String tmp = null;
        int lIndex = 0;

        // Attach mode offers three options: the two applet-window options plus the associated
        // application. Other modes offer four: the two applet options and the two browser options.
        this.OPEN_OPTIONS = new String[(isAttachMode()) ? 3 : 4];

        tmp = Resources.loadMrkDialogString("OPEN_URL_IN_NEW_APPLET_WINDOW"); //$NON-NLS-1$
        this.OPEN_OPTIONS[lIndex++] = tmp;

        tmp = Resources.loadMrkDialogString("OPEN_URL_IN_CURRENT_APPLET_WINDOW"); //$NON-NLS-1$
        this.OPEN_OPTIONS[lIndex++] = tmp;

        if (isAttachMode()) {
            tmp = Resources.loadMrkDialogString("OPEN_WITH_ASSOCIATED_APP"); //$NON-NLS-1$
            this.OPEN_OPTIONS[lIndex++] = tmp;
        } else {
            tmp = Resources.loadMrkDialogString("OPEN_URL_IN_NEW_BROWSER_WINDOW"); //$NON-NLS-1$
            this.OPEN_OPTIONS[lIndex++] = tmp;

            tmp = Resources.loadMrkDialogString("OPEN_URL_IN_CURRENT_BROWSER_WINDOW"); //$NON-NLS-1$
            this.OPEN_OPTIONS[lIndex++] = tmp;
        }

        // buttons
        tmp = Resources.loadMrkDialogString("OK"); //$NON-NLS-1$

        if (tmp != null) {
            this.okButton.setText(tmp);
        }

        this.okButton.setActionCommand("OK"); //$NON-NLS-1$
        this.okButton.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$

        tmp = Resources.loadMrkDialogString("CANCEL"); //$NON-NLS-1$

        if (tmp != null) {
            this.cancelButton.setText(tmp);
        }

        this.cancelButton.setActionCommand("Cancel"); //$NON-NLS-1$
        this.cancelButton.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$

        tmp = Resources.loadMrkDialogString("BROWSE"); //$NON-NLS-1$

        if (tmp != null) {
            this.browseButton.setText(tmp);
        }

        this.browseButton.setActionCommand("Browse"); //$NON-NLS-1$
        this.browseButton.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$

        // description
        tmp = Resources.loadMrkDialogString("DESCRIPTION"); //$NON-NLS-1$

        if (tmp != null) {
            this.descriptionTitle = new String(tmp);
        }
    }


    /*
     * Initiate the layout for the GUI.
     */
    private void buildLayout() {
        CPanel contentPane = GUIFactory.createPanel(new StackLayout());
        Insets vInsets = new Insets(5, 5, 5, 5);
        contentPane.setBorder(GUIFactory.createEmptyBorder(vInsets));

        this.getContentPane().add((Component) contentPane);

        // Create the link name panel
        CPanel linkNamePanel = GUIFactory.createPanel(new BorderLayout(5, 5));

        linkNamePanel.setBorder(null);
        linkNamePanel.add((Component) this.linkNameLabel, BorderLayout.BEFORE_LINE_BEGINS);
        linkNamePanel.add((Component) this.linkField, BorderLayout.CENTER);

        // Create the link description panel.
        CPanel descPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        descPanel.setBorder(null);
        descPanel.setBorder(GUIFactory.createTitledBorder(descriptionTitle));

        // description panel inside a scroll pane.
        CScrollPane descriptionScrollPane = GUIFactory
                .createScrollPane(this.descriptionArea);
        descriptionScrollPane.setPreferredSize(new Dimension(360, 180));
        descPanel.add((Component) descriptionScrollPane, BorderLayout.CENTER);

        // hyperlink panel
        CPanel centernPartPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        centernPartPanel.setBorder(GUIFactory.createEmptyBorder(vInsets));
        centernPartPanel.add((Component) linkNamePanel, BorderLayout.PAGE_START);
        centernPartPanel.add((Component) descPanel, BorderLayout.CENTER);

        // create the Ok/Cancel buttons.
        CPanel okCancelPanel = GUIFactory.createPanel();
        okCancelPanel.setBorder(GUIFactory.createEmptyBorder(vInsets));
        okCancelPanel.setLayout(new StackLayout(1, 0, 5, 5,
                true));
        okCancelPanel.add((Component) this.okButton);
        okCancelPanel.add((Component) this.cancelButton);

        // split the dialog into upper and lower part. The top contains the
        // hyperlink name and description while the lower one contains
        // the doc/file and the open options.

        // Create the top part.
        CPanel topPanel = GUIFactory.createPanel(new BorderLayout(5, 5));

        topPanel.setBorder(null);
        topPanel.add((Component) centernPartPanel, BorderLayout.CENTER);
        topPanel.add((Component) okCancelPanel, BorderLayout.AFTER_LINE_ENDS);

        // create the lower part.
        CPanel innerPanel = null;
        CPanel innerPartPanel = null;

        // create the link to panel
        CPanel linkToPanel = GUIFactory.createPanel(new BorderLayout(5, 5));

        linkToPanel.setBorder(null);

        // Link combo
        this.linkTypeCombo = GUIFactory.createComboBox(LINK_TYPES);
        this.linkTypeCombo.addItemListener(this);

        linkToPanel.add((Component) this.linkToLabel, BorderLayout.BEFORE_LINE_BEGINS);
        linkToPanel.add((Component) this.linkTypeCombo, BorderLayout.CENTER);

        // open URL panel.
        CPanel openURLPanel = GUIFactory.createPanel(new BorderLayout(5, 5));

        openURLPanel.setBorder(null);

        // open URL combo
        this.openOptionCombo = GUIFactory.createComboBox(this.OPEN_OPTIONS);
        this.openOptionCombo.addItemListener(this);

        openURLPanel.add((Component) this.openOptionLabel, BorderLayout.BEFORE_LINE_BEGINS);
        openURLPanel.add((Component) this.openOptionCombo, BorderLayout.CENTER);

        // url panel
        CPanel urlPanel = GUIFactory.createPanel(new BorderLayout(5, 5));

        urlPanel.setBorder(null);
        urlPanel.add((Component) this.urlLabel, BorderLayout.BEFORE_LINE_BEGINS);

        docNameField.setPreferredSize(new Dimension(200, 20));
        urlPanel.add((Component) this.docNameField, BorderLayout.CENTER);

        // create url and browse button panel.
        CPanel urlButtonPanel = GUIFactory.createPanel(new BorderLayout(5, 5));

        urlButtonPanel.setBorder(null);
        urlButtonPanel.add((Component) urlPanel, BorderLayout.CENTER);
        urlButtonPanel.add((Component) this.browseButton, BorderLayout.AFTER_LINE_ENDS);

        // create open url in panel
        CPanel linkOptionPanel = GUIFactory.createPanel(new GridLayout(3, 1, 5, 5));
        linkOptionPanel.setBorder(null);

        // link option panel.
        linkOptionPanel.add((Component) urlButtonPanel);
        linkOptionPanel.add((Component) openURLPanel);

        // browse button panel
        CPanel buttonPanel = GUIFactory.createPanel();
        buttonPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 5, 0, 5)));
        buttonPanel.setLayout(new StackLayout(1, 5, 5, 5,
                true));
        buttonPanel.add((Component) browseButton);

        // browse button column
        innerPanel = GUIFactory.createPanel();
        innerPanel.setLayout(new GridLayout(3, 1));
        innerPanel.setBorder(null);
        innerPanel.add((Component) buttonPanel);

        // inner panel
        innerPartPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        innerPartPanel.setBorder(null);
        innerPartPanel.add((Component) linkOptionPanel, BorderLayout.CENTER);
        innerPartPanel.add((Component) innerPanel, BorderLayout.AFTER_LINE_ENDS);

        contentPane.add((Component) topPanel);
        contentPane.add((Component) innerPartPanel);

        // ActionListeners
        this.okButton.addActionListener(this);
        this.cancelButton.addActionListener(this);

        // In read-only attach mode, Browse and the name field get no listeners, so Enter in the
        // field cannot confirm the dialog.
        if (readOnly) {
            browseButton.setEnabled(false);
            docNameField.setEnabled(false);
        } else {
            browseButton.addActionListener(this);
            docNameField.addActionListener(this);
        }
    }


    /**
     * @param readOnly
     *            sets the dialog into readonly mode
     */
    public void setReadOnly(boolean readOnly) {
        // Passing false does not re-enable anything; this method can only lock the dialog.
        if (readOnly) {
            this.linkField.setEditable(false);
            this.descriptionArea.setEditable(false);
            this.linkTypeCombo.setEnabled(false);
            this.openOptionCombo.setEnabled(false);
            this.docNameField.setEditable(false);
            // Cancel is disabled too, so OK is the only button left to close a locked dialog.
            this.cancelButton.setEnabled(false);
            this.browseButton.setEnabled(false);
        }
    }


    /**
     * @return the link name corresponding to the label of dialog.
     */
    public String getLink() {
        String lRet = this.linkField.getText();

        return lRet;
    }


    /**
     * @param link
     *            sets the link name of the dialog.
     */
    public void setLink(String link) {
        this.linkField.setText(link);
    }


    /**
     * @return the description for the hyperlink.
     */
    public String getDescription() {
        String lRet = this.descriptionArea.getText();

        return lRet;
    }


    /**
     * @param description
     *            sets the description for the link.
     */
    public void setDescription(String description) {
        this.descriptionArea.setText(description);
    }


    /**
     * @return the current mode for which the dialog is loaded.
     */
    public int getMode() {
        return this.mode;
    }


    /**
     * @param mode
     *            sets the mode for which the dialog is to be built.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }


    /**
     * @return id for the location to which link points to.
     */
    public DocID getDocId() {
        return this.docId;
    }


    /**
     * @param value
     *            sets the file name in the fileNameField.
     */
    public void setDocId(DocID value) {
        docId = value;
        // A null DocID clears the name field instead of failing.
        String text = docId != null ? value.getDocName() : "";
        this.docNameField.setText(text);
    }


    /**
     * @return true. if the link is to be opened in the browser. false.
     *         otherwise.
     */
    public boolean isOpenInBrowser() {
        return openInBrowser;
    }


    /**
     * @param openInBrowser
     *            <b>true</b>, then link will be opened in the Browser.
     *            <b>false</b> otherwise.
     */
    public void setOpenInBrowser(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
        updateOpenOption();
    }


    /**
     * @return <bold>true</bold> If the link needs to be opened in an applet
     *         window, <bold>false</bold> if in a browser window.
     */
    public boolean isOpenInCurrentWindow() {
        return openInCurrentWindow;
    }


    /**
     * @param openInCurrentWindow
     *            <bold>true</bold>, if the link is to be opened in an applet
     *            window. <bold>false</bold> for a browser window.
     */
    public void setOpenInCurrentWindow(boolean openInCurrentWindow) {
        this.openInCurrentWindow = openInCurrentWindow;
        updateOpenOption();
    }


    /**
     * @return <bold>true</bold> if the link is to be opened in the new window,
     *         <bold>false</bold>otherwise.
     */
    public boolean isOpenInNewWindow() {
        return openInNewWindow;
    }


    /**
     * @param openInNewWindow
     *            <bold>true</bold>, if link is to be opened in a new window.
     *            <bold>false</bold> otherwise.
     */
    public void setOpenInNewWindow(boolean openInNewWindow) {
        this.openInNewWindow = openInNewWindow;
        updateOpenOption();
    }


    /**
     * Picks the combo entry that matches the three flags. When openInBrowser is false, the flags
     * are ignored and the associated-application entry is selected. An entry absent from the
     * current OPEN_OPTIONS is not in the combo box.
     */
    private final void updateOpenOption() {
        Resources.getBundleName();

        if (openInBrowser) {
            if (openInCurrentWindow) {
                if (openInNewWindow) {
                    this.openOptionCombo
                            .setSelectedItem(Resources
                                    .loadMrkDialogString("OPEN_URL_IN_NEW_APPLET_WINDOW")); //$NON-NLS-1$
                } else {
                    this.openOptionCombo
                            .setSelectedItem(Resources
                                    .loadMrkDialogString("OPEN_URL_IN_CURRENT_APPLET_WINDOW")); //$NON-NLS-1$
                }
            } else {
                if (openInNewWindow) {
                    this.openOptionCombo
                            .setSelectedItem(Resources
                                    .loadMrkDialogString("OPEN_URL_IN_NEW_BROWSER_WINDOW")); //$NON-NLS-1$
                } else {
                    this.openOptionCombo
                            .setSelectedItem(Resources
                                    .loadMrkDialogString("OPEN_URL_IN_CURRENT_BROWSER_WINDOW")); //$NON-NLS-1$
                }
            }
        } else {
            this.openOptionCombo.setSelectedItem(Resources
                    .loadMrkDialogString("OPEN_WITH_ASSOCIATED_APP")); //$NON-NLS-1$
        }
    }


    /***************************************************************************
     * Process the Button Events.
     **************************************************************************/

    /**
     * action Performed for the buttons respectively.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();

        // if ok is clicked then close the dialog.
        if (source == docNameField || source == okButton) {
            // update the url
            String path = docNameField.getText();
            // A new DocID is built only when the typed path differs from the current document
            // name, so a document picked through Browse keeps its own DocID unless the text is
            // edited afterwards.
            if(docId == null || !path.equals(docId.getDocName())){
                docId = new DocID(path);
            }

            // In attach mode the dialog stays open when the attachment fails validation; the error
            // has already been shown, and confirmation and close are skipped.
            if (isAttachMode()) {
                if (!validateAttachment(docId)) {
                    return;
                }
                setResult(true);
            } else {
                setResult(true);
            }

            close();
        } else if (source == cancelButton) {
            close();
        } else if (source == browseButton) { // If browse use default
                                             // implementation to let user
                                             // browse.
            if (getFileChooser() != null) {
                // A null result, such as the user cancelling the chooser, keeps the current
                // document.
                DocID retVal = getFileChooser().getDocId();
                if (retVal != null) {
                    setDocId(retVal);
                }
            }
        }
    }


    /***************************************************************************
     * Process Item Events.
     **************************************************************************/
    /**
     * Updates the state when a combo box selection changes.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        String selected = null;
        String dataFileStr = null;
        Object item = null;

        // If Source happens to be Link Type
        if (e.getSource() == this.linkTypeCombo) {

            // Only a data file link has an editable doc name.
            item = e.getItem();

            if (item instanceof String) {
                selected = (String) item;
            }

            dataFileStr = Resources.loadMrkDialogString("DATA_FILE"); //$NON-NLS-1$

            // Only the data file link type makes the document name field editable; a non-String
            // item counts as not a data file.
            if (selected != null && selected.equals(dataFileStr)) {
                this.docNameField.setEditable(true);
            } else {
                this.docNameField.setEditable(false);
            }
        }

        // If Source happens to be Open Option.
        if (e.getSource() == this.openOptionCombo) {

            Resources.getBundleName();
            String vCurrentSelection = null;

            // getCSelectedItem must not return null here; equals is called on the result directly.
            vCurrentSelection = (String) this.openOptionCombo.getCSelectedItem();

            // If the associated application is selected
            if (vCurrentSelection
                    .equals(Resources.loadMrkDialogString("OPEN_WITH_ASSOCIATED_APP"))) { //$NON-NLS-1$
                this.openInBrowser = false;
            } else {
                this.openInBrowser = true;
            }

            // If open in browser. Check if its current or new.
            if (this.openInBrowser) {
                // Both applet-window options count as the current window and the browser options
                // do not; "new" is decided separately in the next test. For example, the
                // new-applet-window option sets both flags to true.
                if (vCurrentSelection
                        .equals(Resources
                                .loadMrkDialogString("OPEN_URL_IN_NEW_APPLET_WINDOW")) || //$NON-NLS-1$
                        vCurrentSelection
                                .equals(Resources
                                        .loadMrkDialogString("OPEN_URL_IN_CURRENT_APPLET_WINDOW"))) {
                    this.openInCurrentWindow = true;
                } else {
                    this.openInCurrentWindow = false;
                }

                if (vCurrentSelection
                        .equals(Resources
                                .loadMrkDialogString("OPEN_URL_IN_NEW_APPLET_WINDOW")) || //$NON-NLS-1$
                        vCurrentSelection
                                .equals(Resources
                                        .loadMrkDialogString("OPEN_URL_IN_NEW_BROWSER_WINDOW"))) {
                    this.openInNewWindow = true;
                } else {
                    this.openInNewWindow = false;
                }
            } else { // if link to be opened by an associated application.
                this.openInNewWindow = true;
                this.openInCurrentWindow = true;
            }
        }
    }


    public void setFileChooser(DocIdProvider fileChooser) {
        this.fileChooser = fileChooser;
    }


    public DocIdProvider getFileChooser() {
        return fileChooser;
    }


    /**
     * @param attachmentStore
     *            the attachmentStore to set
     */
    public void setAttachmentStore(DocumentStreamProvider attachmentStore) {
        this.attachmentStore = attachmentStore;
    }


    /**
     * @return the attachmentStore
     */
    public DocumentStreamProvider getAttachmentStore() {
        return attachmentStore;
    }


    /**
     * @return the savedPath
     */
    public String getSavedPath() {
        return savedPath;
    }


    /**
     * @param maxSizeMb
     *            the maxSizeMb to set
     */
    public void setMaxSizeMb(double maxSizeMb) {
        this.maxSizeMb = maxSizeMb;
    }

    /**
     * Saves the attachment to a temporary file and checks its size. Returns false after showing a
     * warning dialog if the stream or file is missing, an IOException occurs, or the size limit is
     * exceeded. A maxSizeMb of zero or less disables the size check.
     */
    private boolean validateAttachment(DocID docId) {
        String error = null;
        try {
            // getAttachmentStore must have been set before confirming in attach mode; it is used
            // here without a null check.
            InputStream stream = getAttachmentStore().openStream(docId);
            if (stream != null) {
                try {
                    File tempFile = saveStream(stream, docId);
                    if (tempFile == null) {
                        error = "FILE_NOT_FOUND";
                    } else {
                        if (maxSizeMb > 0.0) {
                            // The size is in binary megabytes: 2,097,152 bytes / 1,048,576 gives
                            // 2.0 MB.
                            double sizeMb = (double) tempFile.length()
                                    / (double) BYTES_PER_MB;
                            if (sizeMb > maxSizeMb) {
                                // The message reports both values in kilobytes: a 3,145,728-byte
                                // file is shown as 3,072 against a limit of 2.0 MB shown as
                                // 2048.0.
                                Object[] args = new String[] {
                                        NumberFormat.getNumberInstance().format(
                                                (double) tempFile.length()
                                                        / 1024.0),
                                        localize("KBYTES"),
                                        String.valueOf(maxSizeMb * 1024.0),
                                        localize("KBYTES") };
                                error = new MessageFormat(
                                        localize("FILE_TOO_BIG")).format(args);
                            }
                        }
                    }
                } finally {
                    // The input stream is closed even if saving or the size check throws.
                    stream.close();
                }
            } else {
                error = "FILE_NOT_FOUND";
            }
        } catch (IOException e) {
            Messages.msg("Unable to save attachement!", e);
            error = "FILE_NOT_FOUND";
        }

        if (error != null) {
            // The error key and the title are passed through localize, and a key without a
            // resource is shown as is.
            GUIFactory.createOptionPane().showMessageDialog(this, localize(error),
                    localize(getTitle()), 2);
            return false;
        }
        return true;
    }

    /**
     * Copies the stream into a temporary file named after the document.
     * 
     * @return the temporary file, or null if none could be created.
     */
    private File saveStream(InputStream stream, DocID docId)
            throws IOException {
        File tempFile = TempFileUtil.createTempFile(docId.getDocName());
        if (tempFile != null) {
            savedPath = tempFile.getPath();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(
                    tempFile));
            try {
                byte[] buf = new byte[128 * 1024];
                int length = 0;
                int total = 0;
                // Copies until read returns zero or -1; the buffer is 128 KB.
                while ((length = stream.read(buf)) > 0) {
                    out.write(buf, 0, length);
                    total += length;
                }
            } finally {
                out.close();
            }
        } else {
            savedPath = "";
        }
        return tempFile;
    }

    /**
     * Falls back to the key itself when no resource exists, so the messages are never null.
     */
    private String localize(String key){
        String val = Resources.loadMrkDialogString(key);
        if(val == null){
            val = key;
        }
        return val;
    }
}
