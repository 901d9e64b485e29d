package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Units;
import com.melsanor.vueaction.ClosableDialog;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

/**
 * The MeasurementPage class represents the Measurement tab inside of jVue's
 * General Settings Panel.
 */
public class MeasurementPage extends CompositePropertyPage {
    /**
     * These codes fill the file-unit combo box, but setConfiguration and updateProperties map its
     * indices through ClosableDialog.lengthUnits; both arrays must list units in the same order
     * for the selection to round-trip.
     */
    private static final int[] fileUnitCodes = { 1, 9, 10, 11, 2, 5, 7, 8, 4, 14, 12, 13, 15 };

    /**
     * The digits combo box offers 1 through 18; item i stands for i + 1 digits.
     */
    private static final int maxDigits = 18;

    private boolean readOnly = false;

    private CComboBox digitsComboBox;

    private CComboBox lengthUnitComboBox;

    private CComboBox fileUnitComboBox;

    private Configuration configuration;

    private Component page = null;

    /**
     * Constructor: Creates a new MeasurementPage object with the controls.
     * 
     * @param dialog
     *            VueBasicDialog The Settings Dialog jVue where this panel
     *            belongs.
     */
    public MeasurementPage(VueBasicDialog dialog) {
        super(dialog);
        initComboBoxes();
    }

    /**
     * Sets the configuration variable for the tab
     * 
     * @param configuration
     *            Configuration Contains all of the settings for the view.
     */
    @Override
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        SMConfiguration smConfiguration = this.configuration.getSMConfiguration();
        // The digit count maps to index count - 1, so 3 digits selects index 2. A count outside 1
        // to 18 gives an out-of-range index.
        digitsComboBox.setSelectedIndex(smConfiguration.getDigitNumber() - 1);
        int currUnit = this.configuration.getDefaultLengthUnit();
        int fileUnit = this.configuration.getDefaultFileUnit();
        // A unit that does not appear in lengthUnits leaves that combo box selection unchanged.
        for (int i = 0; i < ClosableDialog.lengthUnits.length; i++) {
            if (ClosableDialog.lengthUnits[i] == currUnit)
                lengthUnitComboBox.setSelectedIndex(i);
            if (ClosableDialog.lengthUnits[i] == fileUnit)
                fileUnitComboBox.setSelectedIndex(i);
        }
    }

    /**
     * Creates the combo boxes and fills them with the digit counts and unit
     * names.
     */
    protected void initComboBoxes() {
        digitsComboBox = GUIFactory.createComboBox();
        int digit = 0;
        // Post-increment compares before adding, so the loop adds "1" through "18".
        while (digit++ < maxDigits) {
            digitsComboBox.addItem(new Integer(digit).toString());
        }
        lengthUnitComboBox = GUIFactory.createComboBox();
        for (int i = 0; i < ClosableDialog.lengthUnits.length; i++) {
            lengthUnitComboBox.addItem(Units.getUnitString(1, ClosableDialog.lengthUnits[i]));
        }
        fileUnitComboBox = GUIFactory.createComboBox();
        for (int i = 0; i < fileUnitCodes.length; i++) {
            fileUnitComboBox.addItem(Units.getUnitString(1, fileUnitCodes[i]));
        }
    }

    /**
     * Uses the FormLayout to lay out the measurement section of
     * jVue's Settings Panel.
     * 
     * @return Component The Panel inside the dialog
     */
    @Override
    public Component getPage() {
        if (page != null)
            return page;

        final FormLayout layout = new FormLayout("pref, 10dlu, pref",
                "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
        final PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        final CellConstraints constraints = new CellConstraints();
        builder.addLabel(getResource("DECIMAL_DIGITS"), constraints.xy(1, 1));
        builder.add((Component) digitsComboBox, constraints.xy(3, 1));
        builder.addLabel(getResource("DEF_FILE_UNITS"), constraints.xy(1, 3));
        builder.add((Component) fileUnitComboBox, constraints.xy(3, 3));
        builder.addLabel(getResource("DEF_MEAS_UNITS"), constraints.xy(1, 5));
        builder.add((Component) lengthUnitComboBox, constraints.xy(3, 5));
        page = builder.getPanel();
        return page;
    }

    /**
     * Returns the title for the Measurement Portion of jVue's General Tab
     * 
     * @return String The title for the Measurements Section
     */
    @Override
    public String getTitle() {
        return getResource("GENERAL-MEASUREMENT");
    }

    /*
     * Returns the name of this page.
     */
    @Override
    public String getName() {
        return getResource("MEASURE");
    }

    /**
     * Copies the selected digit count and units into the configuration.
     */
    @Override
    public void updateProperties() {
        // Index + 1 turns the selection back into a digit count; index 0 stores 1.
        configuration.getSMConfiguration().setDigitNumber(digitsComboBox.getSelectedIndex() + 1);
        int measureSelection = lengthUnitComboBox.getSelectedIndex();
        configuration.setDefaultLengthUnit(ClosableDialog.lengthUnits[measureSelection]);
        int fileSelection = fileUnitComboBox.getSelectedIndex();
        // The file unit is read from lengthUnits, not fileUnitCodes, using the file combo box
        // index.
        configuration.setDefaultFileUnit(ClosableDialog.lengthUnits[fileSelection]);
    }

    /**
     * Sets the readOnly flag, disabling all combo boxes if necessary
     * 
     * @param readOnly
     *            boolean Whether the readOnly flag should be set.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Controls are only ever disabled here; passing false does not re-enable them.
        if (readOnly) {
            lengthUnitComboBox.setEnabled(false);
            fileUnitComboBox.setEnabled(false);
            digitsComboBox.setEnabled(false);
        }
    }
}
