package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.DialogPage;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

/**
 * The GeneralSettingsPage class contains the tab panel for the General tab of
 * jVue's Settings Panel
 */
public class GeneralSettingsPage extends CompositePropertyPage {
    /**
     * Control used to show or hide text.
     */
    private CCheckBox textCheckBox;

    /**
     * Control used to determine whether or not to load XRefs.
     */
    private CCheckBox xRefsCheckBox;

    /**
     * Control used to show or hide line styles.
     */
    private CCheckBox lineStyleCheckBox;

    /**
     * Control used to show or hide dimensions.
     */
    private CCheckBox dimensionsCheckBox;

    /**
     * Control used to enable filling.
     */
    private CCheckBox fillingCheckBox;

    /**
     * Control used to enable forcing to black.
     */
    private CCheckBox forceToBlackCheckBox;

    /**
     * Control used to determine whether to show the Line Weight in the
     * view.
     */
    private CCheckBox lineWeightCheckBox;

    /**
     * Radio button used to set the fullResolution.
     */
    private CRadioButton fullResolutionRadio;

    /**
     * Radio button used to set the fitToWindow radio.
     */
    private CRadioButton fitToWindowRadio;

    /**
     * Control used to determine whether look ahead rendering is enabled
     */
    private CCheckBox lookAheadCheckBox;

    /**
     * Child pages, created on first request.
     */
    private DialogPage[] children = null;

    /**
     * Configuration edited by this page.
     */
    private Configuration configuration = null;

    /**
     * Tab panel for the General tab of jVue's Settings Panel.
     */
    private Component page = null;

    /**
     * Flag indicating read-only status.
     */
    private boolean readOnly = false;

    /**
     * Constructor: Creates a new GeneralSettingsPage object with the controls.
     * 
     * @param dialog
     *            VueBasicDialog The Settings Dialog in jVue where this page
     *            belongs.
     */
    public GeneralSettingsPage(VueBasicDialog dialog) {
        // initControls runs before any other method, so every control exists by the time
        // setConfiguration or setReadOnly is called; those methods dereference the fields without
        // null checks.
        super(dialog);
        initControls();
    }

    /**
     * Creates the checkBoxes and radio buttons for the tab.
     */
    protected void initControls() {
        final VueBasicDialog dialog = getDialog();
        textCheckBox = dialog.buildCheckBox("TEXT");
        // The returned value is discarded, so this call has no effect on the controls.
        getResource("TEXT");
        lineStyleCheckBox = dialog.buildCheckBox("LINESTYLE");
        dimensionsCheckBox = dialog.buildCheckBox("DIMENSIONS");
        fillingCheckBox = dialog.buildCheckBox("FILLING");
        xRefsCheckBox = dialog.buildCheckBox("LOADXREFS");
        forceToBlackCheckBox = dialog.buildCheckBox("FORCETOBLACK");
        lineWeightCheckBox = dialog.buildCheckBox("LINEWEIGHT");
        // Putting both radio buttons in one group keeps at most one of them selected at a time.
        final CButtonGroup buttonGroup = GUIFactory.createButtonGroup();
        fullResolutionRadio = GUIFactory.createRadioButton();
        fullResolutionRadio.setText(Resources.getText(getResource("FULLRESOLUTION")));
        buttonGroup.add(fullResolutionRadio);
        fitToWindowRadio = GUIFactory.createRadioButton();
        fitToWindowRadio.setText(Resources.getText(getResource("FITTOWINDOW")));
        buttonGroup.add(fitToWindowRadio);
        lookAheadCheckBox = dialog.buildCheckBox("LOOKAHEAD_ENABLE");
    }

    /**
     * Uses the FormLayout to lay out the general section of jVue's
     * Settings Panel.
     * 
     * @return Component The Panel inside the dialog
     */
    @Override
    public Component getPage() {
        // The panel is built once and cached, so later calls return the same component with the
        // same control instances.
        if (page != null)
            return page;
        // Four columns: a 6dlu indent, two growing columns for the paired checkboxes, and a 10dlu
        // gap between them.
        final FormLayout layout = new FormLayout("6dlu, default:grow, 10dlu, default:grow");
        final DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setLeadingColumnOffset(1);
        builder.setDefaultDialogBorder();
        builder.appendSeparator(getResource("CAD"));
        // Checkboxes are paired two per row; the single-control rows below each take a row of
        // their own.
        builder.append((Component) textCheckBox, (Component) lineStyleCheckBox);
        builder.nextLine();
        builder.append((Component) dimensionsCheckBox, (Component) fillingCheckBox);
        builder.nextLine();
        builder.append((Component) lineWeightCheckBox, (Component) xRefsCheckBox);
        builder.nextLine();
        builder.append((Component) forceToBlackCheckBox);
        builder.nextLine();
        builder.appendSeparator(getResource("RASTER"));
        builder.append((Component) fullResolutionRadio);
        builder.nextLine();
        builder.append((Component) fitToWindowRadio);
        builder.nextLine();
        builder.appendSeparator(getResource("RENDERING"));
        builder.append((Component) lookAheadCheckBox);
        builder.nextLine();
        page = builder.getPanel();

        return page;
    }

    /**
     * Sets the configuration variable for the tab
     * 
     * @param configuration
     *            Configuration Contains all of the settings for the view.
     */
    @Override
    public void setConfiguration(Configuration configuration) {
        // The configuration is stored here so updateProperties can write back to it;
        // updateProperties fails if called before this method.
        this.configuration = configuration;
        textCheckBox.setSelected(configuration.isTextEnabled());
        xRefsCheckBox.setSelected(configuration.isXRefsEnabled());
        lineStyleCheckBox.setSelected(configuration.isLinestyleEnabled());
        dimensionsCheckBox.setSelected(configuration.isDimensionsEnabled());
        fillingCheckBox.setSelected(configuration.isFillingEnabled());
        lineWeightCheckBox.setSelected(configuration.isLineWeightEnabled());
        forceToBlackCheckBox.setSelected(configuration.isForceToBlackEnabled());
        // raster property: 0 = full resolution, 1 = fit to window
        fullResolutionRadio.setSelected(configuration.getRasterProperty() == 0);
        // Any raster value other than 0 or 1 leaves both radio buttons unselected.
        fitToWindowRadio.setSelected(configuration.getRasterProperty() == 1);
        lookAheadCheckBox.setSelected(configuration.isLookAheadEnabled());
        // Controls are filled before the superclass is told about the configuration, so they
        // already hold its values when that runs.
        super.setConfiguration(configuration);
    }

    /**
     * Sets the readOnly flag, disabling all checkboxes if necessary
     * 
     * @param readOnly
     *            boolean Whether the readOnly flag should be set.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        textCheckBox.setEnabled(!readOnly);
        xRefsCheckBox.setEnabled(!readOnly);
        lineStyleCheckBox.setEnabled(!readOnly);
        dimensionsCheckBox.setEnabled(!readOnly);
        fillingCheckBox.setEnabled(!readOnly);
        lineWeightCheckBox.setEnabled(!readOnly);
        forceToBlackCheckBox.setEnabled(!readOnly);
        fullResolutionRadio.setEnabled(!readOnly);
        fitToWindowRadio.setEnabled(!readOnly);
        lookAheadCheckBox.setEnabled(!readOnly);
        // Every control follows the flag in both directions, so clearing read-only re-enables them
        // all.
        super.setReadOnly(readOnly);
    }

    /**
     * Returns the title for the General Tab
     * 
     * @return String The title for the General Tab
     */
    @Override
    public String getTitle() {
        return getResource("GENERAL");
    }

    /**
     * Returns the child pages of the General Tab.
     * 
     * @return DialogPage[] an array of the child pages for the General
     *         Tab.
     */
    @Override
    public DialogPage[] getChildren() {
        if (children == null) {
            // Both branches build the same three child pages, so the heavy-version check makes no
            // difference to the result.
            if (Configuration.isHeavyVersion()) {
                // The children are created on first request and then reused, so each child page is
                // built once per instance.
                children = new DialogPage[] { new FontPathsPage(getDialog()),
                        new MeasurementPage(getDialog()), new FontPage(getDialog()) };
            } else {
                children = new DialogPage[] { new FontPathsPage(getDialog()),
                        new MeasurementPage(getDialog()), new FontPage(getDialog()) };
            }
        }
        return children;
    }

    /**
     * Copies the state of the controls listed above into the configuration.
     */
    @Override
    public void updateProperties() {
        configuration.setDimensionsEnabled(dimensionsCheckBox.isSelected());
        configuration.setFillingEnabled(fillingCheckBox.isSelected());
        configuration.setLineWeightEnabled(lineWeightCheckBox.isSelected());
        configuration.setForceToBlack(forceToBlackCheckBox.isSelected());
        configuration.setLinestyleEnabled(lineStyleCheckBox.isSelected());
        // If neither radio button is selected, this writes 1, fit to window.
        configuration.setRasterProperty(fullResolutionRadio.isSelected() ? 0 : 1);
        configuration.setTextEnabled(textCheckBox.isSelected());
        configuration.setXRefsEnabled(xRefsCheckBox.isSelected());
        configuration.setLookAheadEnabled(lookAheadCheckBox.isSelected());
    }
}
