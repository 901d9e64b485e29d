package com.melsanor.vueaction.dialogs;

import com.bc.amviewxbeans.JVueWrapper;
import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Property;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.util.Profile;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VuePrinter;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Hashtable;

import javax.print.attribute.standard.MediaSizeName;

public class BCPrintOptionsDialog extends VueBasicDialog implements CChangeListener,
                                                                    ActionListener,
                                                                    WindowListener,
                                                                    PrintAreaSelector.AreaListener {
    private static final String[] BUTTON_LABELS = { "OK",
                                                    "CANCEL",
                                                    "HELP" };

    private String[] insertCodeLabels = null;
    private Hashtable tabHandlers;
    private CTabbedPane tabbedPane = GUIFactory.createTabbedPane();
    private PrintProperties printProperties = null;

    private CButton previewButton = null;
    private boolean printStarted = false;
    private boolean generalReady = false;
    private boolean skipValidation = false;

    private VueBean vueBean;
    private MediaSizeName paperSize;

    private PropertyPageBase selectedTab = null;
    private boolean selectionEnabled = true;

    private DocID[] docIds = null;
    private boolean previewMode = false;
    public boolean m_fOK = false;
    public BCGeneralPrintOptions m_optGeneral = null;
    public BCPrintMargins m_optMargins = null;
    public BCPenSettings m_optPenSet = null;

    public JVueWrapper m_Owner = null;

    public BCPrintOptionsDialog(VueFrame frame
                                                    , VueBean vBean) {
        super(frame
                , "PRINTPROPS"
                , BUTTON_LABELS
                , null
                , true);
        vueBean = vBean;
        setButtonsRightAligned(true);
    }

    public BCPrintOptionsDialog(VueFrame frame
                                , VueBean vBean
                                , JVueWrapper owner) {

        super(frame
                , "PRINTPROPS"
                , BUTTON_LABELS
                , null
                , true);

        m_Owner = owner;

        ShowInfoMsg("super consructor OK!!");

        vueBean = vBean;
        setButtonsRightAligned(true);
    }

    public void SetDlgOwner(JVueWrapper owner) {
        m_Owner = owner;
    }

    public void ShowInfoMsg(String strinfo) {
        if (m_Owner != null)
            m_Owner.ShowInfoMsg(strinfo);
    }

    public void close() {
        super.close();

        ShowInfoMsg("PrintOPtionsDialog closed!!!");

        if (m_Owner != null) {
            // Owner is told of closing via a VueEvent so the wrapper can react after the dialog is
            // gone.
            VueEvent veClosePrintOptions = new VueEvent(1,
                                                        800);
            m_Owner.NotifyOwner(veClosePrintOptions);
        }

    }

    protected void buildDialog() {
        super.buildDialog();

        insertCodeLabels = buildInsertCodeLabels();

        tabHandlers = new Hashtable();
        // Add all tabs to the main panel
        addToCenter(tabbedPane, "Center");

        ShowInfoMsg("Start Build Dialog");
        if (m_optGeneral == null) {
            m_optGeneral = new BCGeneralPrintOptions(this);
            // The force-to-black option is shown only when no owner wrapper exists; with an owner,
            // DoPrint applies the owner's force-in-black flag instead.
            if (m_Owner == null)
                m_optGeneral.m_fShowForceToBlack = true;

            addTab(m_optGeneral);
        }

        ShowInfoMsg("Build Dialog - point 1");
        if (m_optMargins == null) {
            m_optMargins = new BCPrintMargins(this);
            addTab(m_optMargins);

            // Margins must exist before the general tab is linked to it, which is why this follows
            // the margins construction.
            m_optGeneral.addOptionsObserver(m_optMargins);
        }

        ShowInfoMsg("Build Dialog - point 2");
        if (m_optPenSet == null) {
            m_optPenSet = new BCPenSettings(this, 2);
            addTab(m_optPenSet);
        }
        ShowInfoMsg("Build Dialog - point 3");
        addToSouth(buildSouthPanel(), "Before");
        ShowInfoMsg("Build Dialog - point 4");

        // select the first tab by default
        selectTab(tabbedPane.getComponentAt(0));
        ShowInfoMsg("Build Dialog - point 5");

        // The change listener is attached only after the first tab is selected, so the initial
        // selection does not trigger validation against a null selectedTab.
        tabbedPane.addChangeListener(this);
        ShowInfoMsg("Build Dialog - point 5.1");

        tabbedPane.setSelectedIndex(0);
        ShowInfoMsg("Build Dialog - point 5.2");

        addWindowListener(this);
        ShowInfoMsg("Build Dialog - point 6");

        center();

        ShowInfoMsg("Build Dialog - point 7");
    }

    /**
     * Builds only the pen-settings tab, with no change listener, window listener or centering; tab
     * switching validation and printer release on close are therefore not wired in this mode.
     */
    protected void buildDialogSimple() {
        super.buildDialog();

        insertCodeLabels = buildInsertCodeLabels();
        tabHandlers = new Hashtable();

        ShowInfoMsg("Build Dialog - point 2");
        addTab(new BCPenSettings(this, 2));

        ShowInfoMsg("Build Dialog - point 3");
        addToSouth(buildSouthPanel(), "Before");
        ShowInfoMsg("Build Dialog - point 4");

        selectTab(tabbedPane.getComponentAt(0));


        ShowInfoMsg("Build Dialog - point 5");
        ShowInfoMsg("Build Dialog - point 7");
    }
    
    public void setPaperSize(MediaSizeName paperSize){
        this.paperSize = paperSize;
    }

    private CPanel buildSouthPanel() {
        CPanel panel = GUIFactory.createPanel(new BorderLayout());

        // add batch mode label
        if (isBatchMode()) {
            // Batch mode is keyed on docIds being non-null, so docIds.length is safe here; it
            // shows a count label instead of the preview button.
            String batchMode = " " + getResource("BATCH_MODE") + ": " + docIds.length;
            if (docIds.length == 1)
                batchMode += " " + getResource("FILE_SELECTED");
            else
                batchMode += " " + getResource("FILES_SELECTED");
            CLabel label = GUIFactory.createLabel(batchMode);
            panel.add((Component) label);
        }
        else {
            previewButton = buildButton("PARTIALPREVIEW");

            addButton(panel, previewButton);
        }

        return panel;
    }

    /**
     * Sets the container and all its children ENABLED or DISABLED
     */
    private void setEnabledRecursive(Container container, boolean state) {
        container.setEnabled(state);
        Component[] components = container.getComponents();
        for (int i = 0; i < components.length; i++) {
            // Containers are recursed into rather than disabled only at the top, so nested
            // controls also change state.
            if (components[i] instanceof Container)
                setEnabledRecursive((Container) components[i], state);
            else {
                components[i].setEnabled(state);
                // Text components are also made read-only, since disabling alone may leave them
                // editable.
                if (components[i] instanceof CTextComponent)
                      ((CTextComponent) components[i]).setEditable(state);
            }
        }
    }

    private void addTab(PropertyPageBase panel) {
        // The panel component is the key later used by every loop over the pane, so it must be
        // registered before or with adding it to the pane.
        tabHandlers.put(panel.getPanel(), panel);

        tabbedPane.add((Component) panel.getPanel());
        int index = tabbedPane.getTabCount() - 1;
        if (index < 0)
            return;

        tabbedPane.setTitleAt(index, panel.getTitle());
    }

    public void applyFileInfo(PAN_CtlFileInfo fileInfo) {
        super.construct();
        int tabCount = tabbedPane.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            Object panel = tabHandlers.get(tabbedPane.getComponentAt(i));
            if (panel instanceof BCGeneralPrintOptions) {
                boolean selMode = false;
                ((BCGeneralPrintOptions)panel).setSelectionMode(selMode);
                ((BCGeneralPrintOptions)panel).setFileInfo(fileInfo);
                ((BCGeneralPrintOptions)panel).setInitializing(docIds != null);
            }
        }
    }

    /**
     * Sets all children controls of the Margins Tab ENABLED or DISABLED
     */
    public void setMarginsTabEnabled(boolean state) {
        super.construct();
        int tabCount = tabbedPane.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            Component tabComp = tabbedPane.getComponentAt(i);
            // Only the first tab whose handler is a MarginsTab is changed.
            if (tabHandlers.get(tabComp) instanceof BCPrintMargins) {
                setEnabledRecursive((Container) tabComp, state);
                return;
            }
        }
    }

    /**
     * Sets all children controls of the Pen Settings Tab ENABLED or DISABLED
     */
    public void setPenTabEnabled(boolean state) {
        super.construct();
        int tabCount = tabbedPane.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            Component tabComp = tabbedPane.getComponentAt(i);
            if (tabHandlers.get(tabComp) instanceof BCPenSettings) {
                setEnabledRecursive((Container) tabComp, state);
                return;
            }
        }
    }

    /**
     * Sets all children controls of the headers page, if the dialog has one, ENABLED or DISABLED
     */
    public void setHeadersEnabled(boolean state) {
        super.construct();
        int tabCount = tabbedPane.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            Component tabComp = tabbedPane.getComponentAt(i);
            if (tabHandlers.get(tabComp) instanceof HeaderFooterPanel) {
                setEnabledRecursive((Container) tabComp, state);
                return;
            }
        }
    }

    /**
     * Sets all children controls of the watermark page, if the dialog has one, ENABLED or
     * DISABLED
     */
    public void setWatermarkEnabled(boolean state) {
        super.construct();
        int tabCount = tabbedPane.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            Component tabComp = tabbedPane.getComponentAt(i);
            if (tabHandlers.get(tabComp) instanceof WatermarkPanel) {
                setEnabledRecursive((Container) tabComp, state);
                return;
            }
        }
    }

    /**
     * Records whether the dialog was opened for a preview; DoPrint always queues a preview job.
     */
    public void setPreviewMode(boolean state) {
        previewMode = state;
    }

    /**
     * Shows the printer's own dialog in a job, on the values of the pages as they are; the
     * printer's answer, if any, becomes the dialog's print properties.
     */
    public void modifyPrinter() {
        getPerformer().getRootJobGroup().add(new Job("ShowPrintDialog") {
            public void doWork() {
                updateTabs(false);
                try {
                    PrintProperties result = createPrinter(printProperties).showDialog();
                    if (result != null)
                        setPrintProperties(result);
                }
                catch (InstantiationException e) {
                    ShowInfoMsg("No printer dialog " + e.toString());
                }
            }
        });
    }

    public PrintProperties getPrintProperties() {
        return printProperties;
    }

    public void setPrintProperties(PrintProperties props) {
        printProperties = props;
        ShowInfoMsg("Before super consructor2");

        super.construct();

        ShowInfoMsg("super consructor OK!!");

        int tabCount = tabbedPane.getTabCount();

        for (int i = 0; i < tabCount; i++) {
            Component component = tabbedPane.getComponentAt(i);

            Object tabHandler = tabHandlers.get(component);
            ShowInfoMsg("Got Tab " + tabHandler.toString());

            if (tabHandler instanceof PropertyPageBase) {
                ((PropertyPageBase) tabHandler).setProperties(props);
                ShowInfoMsg("Set Props for Tab " + tabHandler.toString());
            }
        }

        tabbedPane.setSelectedIndex(0);
    }


    public void ConstructDlg(PrintProperties props) {
        printProperties = props;
        ShowInfoMsg("Before super consructor2");
        buildDialogSimple();
        ShowInfoMsg("super consructor2 OK!!");

        int tabCount = tabbedPane.getTabCount();

        for (int i = 0; i < tabCount; i++) {
            Component component = tabbedPane.getComponentAt(i);

            Object tabHandler = tabHandlers.get(component);
            ShowInfoMsg("Got Tab " + tabHandler.toString());

            if (tabHandler instanceof PropertyPageBase) {
                ((PropertyPageBase) tabHandler).setProperties(props);
                ShowInfoMsg("Set Props for Tab " + tabHandler.toString());
            }
        }
    }

    /**
     * Sets the skip validation flag. By default the value is
     * <code>FALSE</code>.
     */
    public void setSkipValidation(boolean state) {
        skipValidation = state;
    }

    public void show() {
        printStarted = false;
        super.show();
    }

    public void PreparePrintOptions () {
        validateAndUpdate();

        ShowInfoMsg("Options prepared");
    }

    /**
     * Button ids follow BUTTON_LABELS order (0 OK, 1 CANCEL, 2 HELP); id 3 comes from the preview
     * button, and unmatched ids go to the base class.
     */
    protected void buttonAction(int id) {
        switch (id) {
            case 0:
                // validate all panels
                if (validateAndUpdate()) {
                    if (printProperties != null) {
                        // Margins are written again just before the profile is taken so that the
                        // saved profile carries their latest values.
                        if (m_optMargins != null)
                            m_optMargins.updateProperties();

                        WIN_INIENTRY[] profile = printProperties.getProfile();

                        getFrame().getProfile().add(profile);

                        int iSize = profile.length;
                        for (int i=0; i < iSize; i++) {
                            ShowInfoMsg("PrintProp profiles " + profile[i].toString());
                        }

                        if (m_Owner != null) {
                                m_Owner.UpdateProfile(profile);
                        }

                    }

                    setResult(true);
                    close();
                }

                // m_fOK is set whenever OK is pressed, even when the dialog stays open.
                m_fOK = true;
                break;
            case 2:
                getFrame().help();
                break;
            case 3:
                // validate all panels
                validateAndUpdate();
                PartialPreviewDialog preview =
                       new PartialPreviewDialog(getFrame(), printProperties);
                preview.show();
                break;
            default:
                super.buttonAction(id);
        }
    }

    /**
     * Frees all printers of the VueController.
     */
    public void releasePrinters() {
        getFrame().getVueController().freePrinters();
    }

    /**
     * Selects particular tab.
     */
    private void selectTab(Object panel) {
        // tabHandlers maps each tab's Swing component to its PropertyPageBase, so lookups by the
        // pane's component give the handler; an unknown component leaves selectedTab null and
        // nothing is notified.
        selectedTab = (PropertyPageBase) tabHandlers.get(panel);
        if (selectedTab == null) return;
          selectedTab.selectNotify();
    }

    /**
     * Returns the panel of the currently selected tab.
     */
    private PropertyPageBase getSelectedTab() {
        return selectedTab;
    }

    public void stateChanged(EventObject ev) {

        // Every entry point that touches the tabs calls construct first so that the tabbed pane
        // and tabHandlers exist before they are read.
        super.construct();

        if (!selectionEnabled) return;

        // validate before leaving tab
        if(selectedTab.validateProperties()) {
            // validation was successful, all values inside a tab were correct
            // select new tab requested from user
            selectTab(tabbedPane.getSelectedComponent());
        }
        else {
            // validation was not successful
            // back to current tab
            selectionEnabled = false;
            tabbedPane.setSelectedComponent((Component) selectedTab.getPanel());
            selectionEnabled = true;
        }

        ShowInfoMsg("stateChanged " + ev.toString());
    }

    /**
     * Returns array with labels of insert code values<br>
     * @return array of labels taken from resources
     */
    private String[] buildInsertCodeLabels() {
        // Indices of the built-in codes are fixed by this order; custom properties are appended
        // after NEWLINE.
        String[] labels = {getResource("INSERTCODE"), // 0
             getResource("DOCPATH"), // 1
             getResource("DOCDRIVE"), // 2
             getResource("DOCDIR"), // 3
             getResource("DOCNAME"), // 4
             getResource("DOCEXT"), // 5
             getResource("PGCOUNT"), // 6
             getResource("CURPGNUM"), // 7
             getResource("TILEDPGCOUNT"), // 8
             getResource("TILENUM"), // 9
             getResource("DATEY"), // 10
             getResource("DATEMO"), // 11
             getResource("DATED"), // 12
             getResource("DATEW"), // 13
             getResource("DATEH"), // 14
             getResource("DATEMN"), // 15
             getResource("DATES"), // 16
             getResource("NEWLINE")};

        // if vue bean is not available, we cannot use custom properties.
        // return the default list
        if (getPerformer() == null) return labels;

        // add custom properties to the list of default properties
        Property root = getPerformer().getProperty("CSI_ListAllProperties");

        if (root == null)
            return labels;

        // Only a property actually named CSI_ListAllProperties is treated as the custom list; any
        // other result falls back to the defaults.
        if (!root.getName().equals("CSI_ListAllProperties"))
            return labels;

        Property[] props = root.getChildren();

        if (props == null)
            return labels;

        if (0 == props.length)
            return labels;

        String beg = "%X<",
               end = ">";

        int startFrom = labels.length;

        String[] total = new String[labels.length + props.length];

        System.arraycopy(labels, 0, total, 0, labels.length);

        for (int i = 0; i < props.length; i++)
            total[i + startFrom] = beg + props[i].getName() + end;
        return total;
    }

    String[] getInsertCodeLabels() {
        return insertCodeLabels;
    }

    /**
     * Validates and updates all panels at once.
     *
     * @return FALSE if the selected tab fails validation, TRUE otherwise
     */
    private boolean validateAndUpdate() {
        return updateTabs(true);
    }

    /**
     * Updates happen only when a tab is selected and it validates; the method returns false when
     * the selected tab fails validation, and true otherwise.
     */
    private boolean updateTabs(boolean validate) {
        ShowInfoMsg("Before Validate prop");

        if (getSelectedTab() != null){

            if (getSelectedTab().validateProperties()) {
                int tabCount = tabbedPane.getTabCount();

                ShowInfoMsg("Tab counts=" + tabCount);
                for (int i = 0; i < tabCount; i++) {
                    Component component = tabbedPane.getComponentAt(i);

                    Object panel = tabHandlers.get(component);

                    ShowInfoMsg("Got tab " + panel.toString());

                    // update property
                    if (panel instanceof BCGeneralPrintOptions) {
                        ((BCGeneralPrintOptions) panel).commitOptions(validate);
                        ShowInfoMsg("Work with tab " + panel.toString());
                        continue;
                    }

                    if (panel instanceof PropertyPageBase) {
                        ((PropertyPageBase) panel).updateProperties();
                        ShowInfoMsg("Update prop " + panel.toString());
                    }
                }
            }
            else {
                return false;
            }

        }

        return true;
    }


    protected void disableForHighResolution() {
        boolean highResolution = printProperties.getOptions().isHighResolution();
        if (highResolution) {
            setEnabled(false);
        }
    }

    protected void hideDialog() {
        setVisible(false);
    }

    /**
     * Hides the dialog while the user drags the area to print in the view; the selector hands
     * the area to applyRange, which shows the dialog again.
     */
    public void selectArea() {
        hideDialog();
        new PrintAreaSelector(getFrame(), this);
    }

    public void applyRange(PAN_CtlRange range) {
        // pass the range to the first range tab
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component component = tabbedPane.getComponentAt(i);

            Object tabHandler = tabHandlers.get(component);
            if (tabHandler instanceof BCGeneralPrintOptions) {
                ((BCGeneralPrintOptions) tabHandler).setSelectedArea(range);
                break;
            }
        }

        setVisible(true);
    }

    public void DoPrint(PrintProperties props, DocID[] ADocIds) {
        // Runs the OK path first so that tab values are validated and saved to the profile before
        // the print job is queued.
        buttonAction(0);
        // Marking the print as started stops windowClosed from freeing the printers the job is
        // about to use.
        printStarted = true;

        if (props != null) {
            WIN_INIENTRY[] profile = props.getProfile();

            getFrame().getProfile().add(profile);
        }

        if (m_Owner != null && props != null) {
            // The owner's force-in-black flag goes into the given properties; with null
            // properties there is nothing to apply it to.
            PrintOptions options = props.getOptions();
            if (options != null) {
                options.setForceToBlack(m_Owner.m_fForceInBlack);
                props.setOptions(options);
            }
        }

        DocID[] docIDS = ADocIds;

        if (getPerformer().getMarkupBean() != null)
            getPerformer().getMarkupBean().selectionClear();

        // The job receives this dialog and the given document ids; a null id array is passed
        // through unchanged.
        getPerformer().getRootJobGroup().add(new BCPrintJob(this,
                                                                "PrintPreview"
                                                                , docIDS
                                                                , props));
    }

    public void setDocIds(DocID[] docIds) {
        this.docIds = docIds;
    }

    public boolean isBatchMode() {
        if (docIds != null)
            return true;
        else
            return false;
    }

    public void setGeneralReady(boolean ready) {
        generalReady = ready;
    }

    public boolean isGeneralReady() {
        return generalReady;
    }

    private Profile getFrameProfile() {
        return getFrame().getProfile();
    }

    protected void setPreviewEnabled(boolean state) {
        // The preview button exists only outside batch mode, so this is a no-op in batch mode.
        if (previewButton == null) return;
        previewButton.setEnabled(state);
    }

    public void windowClosing(WindowEvent ev) {}

    public void windowClosed(WindowEvent ev) {
        // Printers are freed only when the dialog closed without a result and no print was
        // started, so a cancelled dialog releases them and an accepted one keeps them.
        if (!printStarted && !getResult())
            releasePrinters();
    }

    public void windowIconified(WindowEvent ev) {}

    public void windowDeiconified(WindowEvent ev) {}

    public void windowActivated(WindowEvent ev) {}

    public void windowDeactivated(WindowEvent ev) {}

    public void windowOpened(WindowEvent ev) {}

    /**
     * Validates scaling value specified.
     *
     * @return TRUE/FALSE value if scaling is valid
     * user can override the dialog
     *
     * If the tile count exceeds the TILELIMIT in the Profile under the
     * [PrintOptions] section, a positive limit shows a warning and returns
     * FALSE, otherwise the user is asked to confirm the override.
     */
    public boolean validateScaling(PrintOptions printOptions) {
        // A scaling of zero skips the tile check entirely and is always accepted.
        if (printOptions.getScaling() != 0) {
            // The check runs on copies of the current properties and options, so probing the tile
            // count does not alter the dialog's own printProperties.
            PrintProperties props = new PrintProperties(printProperties);
            props.setOptions(new PrintOptions(printOptions));
            VuePrinter printer = createPrinter(props);

            java.awt.Dimension tileSize = printer.getTileDimensions();

            int limit = getTileLimit();
            int tileCount = tileSize.width * tileSize.height;
            // TILELIMIT is read as a signed value: a positive limit is a hard cap, a negative one
            // is a soft cap the user may override. For example, a 4x5 tile grid is 20 tiles; with
            // limit 16 a warning is shown and false returned, and with limit -16 the user is asked
            // to confirm against 16.
            if (tileCount > Math.abs(limit)) {
                if (limit > 0) {
                    showWarning("SCALING_ERROR", new String[] {"" + limit});
                    return false;
                }

                // Negating the negative limit gives the positive tile count shown in the override
                // message.
                return confirmOverride(-limit);
            }
        }

        return true;
    }

    private VuePrinter createPrinter(PrintProperties props) {
        return getFrame().getVueController().getPrinter(vueBean, props);
    }

    /**
     * Returns the paper dimensions as a point.
     *
     * @return paper dimensions in inches
     */
    public java.awt.geom.Point2D.Double getPaperSizeInches() {
    		PAN_CtlDimensions d = printProperties.getOptions().getPaperDimensions();
    		// Paper dimensions are in points, 72 per inch; for example, 612 by 792 points gives
    		// 8.5 by 11 inches.
    		return new java.awt.geom.Point2D.Double(d.getWidth() / 72d,
    		                                        d.getHeight() / 72d);
    }

    /**
     * Returns the printable area for the selected paper size.
     */
    public java.awt.geom.Rectangle2D getPrintableArea2() {
        return createPrinter(printProperties).getPrintableArea(paperSize);
    }

    /**
     * Returns the maximum number of tiles allowed.
     *
     * @return maximum number of tiles taken from the Profile under the
     * [PrintOptions] section; the default value is
     * PrintOptions.DEFAULT_TILE_LIMIT.
     */
    private int getTileLimit() {
        return getFrameProfile().getInteger("PrintOptions",
                                            "TILELIMIT",
                                            PrintOptions.DEFAULT_TILE_LIMIT);
    }

    /**
     * Shows the override dialog asking for user confirmation to override
     *
     * @param maxTiles the maximum number of tiles allowed for printing
     * @return TRUE if the user chose YES, FALSE otherwise
     */
    private boolean confirmOverride(int maxTiles) {
        OverrideDialog dialog = new OverrideDialog(getFrame());
        dialog.setMaxTiles(maxTiles);
        dialog.show();
        return dialog.getResult();
    }

    /**
     * Override dialog shown when number of tiles exceeds limit
     */
    final class OverrideDialog extends VueBasicDialog {
        private int maxTiles;
        private CCheckBox showMessageCheck;

        public OverrideDialog(VueFrame parent) {
            super(parent, "Override", new String[] {"YES", "NO"}, null, true);

            initControls();
        }

        protected void initControls() {
            // init the show message check box
            showMessageCheck = GUIFactory.createCheckBox();
            showMessageCheck.setText(getResource("DESKTOP_COMPOSITION_SHOWMSG"));
            showMessageCheck.setActionCommand(getResource("DESKTOP_COMPOSITION_SHOWMSG"));
            showMessageCheck.addActionListener(this);
            showMessageCheck.setSelected(false);
        }

        /**
         * Builds the message pane.
         */
        protected void buildDialog() {
            super.buildDialog();

            // have the message pane
            CPanel messagePane = GUIFactory.createPanel(new StackLayout(1, 16, 5, 5));
            String message = getResource("PRINT_OVERRIDE_MAX_TILES");
            MessageFormat formatter = new MessageFormat(message);
            message = formatter.format(new String[] {"" + maxTiles});
            CLabel label = GUIFactory.createLabel(message);
            CPanel panel = GUIFactory.createPanel(new java.awt.FlowLayout(
        java.awt.FlowLayout.LEADING, 0, 0));
            panel.add((Component) label);
            messagePane.add((Component) panel);

            // add the show message checkbox to the south panel
            getSouthPanel().add((Component) showMessageCheck, "Last");

            addToCenter(messagePane);
        }

        /**
         * Called when a button is pressed.
         */
        protected void buttonAction(int id) {
            boolean override = id == 0;

            // set dialog result
            setResult(override);

            // value for the maximum number of tiles
            if (showMessageCheck.isSelected()) {
                // newValue is computed but not stored anywhere, so the checkbox has no lasting
                // effect.
                int newValue = (override) ? Integer.MIN_VALUE + 1
                                          : maxTiles;
            }

            close();
        }

        private void setMaxTiles(int limit) {
            maxTiles = limit;
        }
    }

}
