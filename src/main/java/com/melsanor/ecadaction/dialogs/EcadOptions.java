/*
 * A property page for EDA options: snap radius, selection highlight, default 3D board thickness
 * and component height with their unit, page and layer propagation, and a button that opens a
 * colour dialog. The constructor builds the layout. setConfiguration copies an EcadConfiguration
 * into the controls and keeps a reference to it. validateProperties checks the text fields, and
 * updateProperties calls fillInConfiguration to write every control back into that same object.
 * Colour edits are different: they are written into the configuration as soon as the colour dialog
 * returns a positive result, without waiting for updateProperties.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.Constants;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.PropertyPageBase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

public class EcadOptions extends PropertyPageBase implements ActionListener {

    /**
     * Upper limit for board thickness and component height, compared after scaling the entered
     * value by the ratio of unit conversion factors in validateProperties.
     */
    private static final double MAX_ALLOWED_HEIGHT = 24000.0;

    private CComboBox highlightCombo;
    private CTextField snapRadiusField;
    private CTextField boardThicknessField;
    private CTextField componentHeightField;
    private CComboBox unitCombo;
    private CButton colorButton;
    private CCheckBox propagatePageCheck;
    private CCheckBox propagateLayerCheck;

    /**
     * Unit codes in the order the unit combo shows them; combo index i always stands for
     * UNIT_CODES[i], both when loading (setConfiguration) and when saving or validating, so
     * reordering this array reorders the combo.
     */
    private static final int[] UNIT_CODES = {
        14, 15, 12, 2, 5, 
        7, 8, 1, 9, 10, 
        11
    };

    /**
     * Starts as a default object so the getter and the colour button have something to work on
     * before setConfiguration replaces it.
     */
    private EcadConfiguration configuration = new EcadConfiguration();

    public EcadOptions(VueBasicDialog dialog) {
        super(dialog);
        // A failure while building is printed and the constructor still finishes, so some controls
        // may stay null.
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void buildLayout() {
        // Main panel uses GridBagLayout
        getPanel().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        CPanel snapPanel = createSnapPanel();
        getPanel().add(snapPanel, gbc);

        gbc.gridy = 1;
        gbc.insets.bottom = 10;
        CPanel edaPanel = createEdaPanel();
        getPanel().add(edaPanel, gbc);

        // The colour button is created outside the panel builders because actionPerformed compares
        // the event source against this field.
        createColorButton();

        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTH;
        // The last row takes all spare vertical space, and the NORTH anchor keeps the button just
        // below the EDA panel instead of centred in that space.
        gbc.weighty = 1.0;
        getPanel().add(colorButton, gbc);
    }

    private CPanel createSnapPanel() {
        CPanel snapFrame = GUIFactory.createPanel(new GridBagLayout());
        snapFrame.setBorder(GUIFactory.createTitledBorder(getResource("ECAD_SNAP_SETTINGS")));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.right = 10;
        gbc.anchor = GridBagConstraints.WEST;
        
        CLabel label = GUIFactory.createLabel(getResource("ECAD_SNAP_RADIUS"));
        snapFrame.add(label, gbc);

        // The initial "0" lies outside the 1–20 range that validateProperties accepts, so it
        // stands only until setConfiguration fills in the real value.
        snapRadiusField = GUIFactory.createTextField("0");
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx = 1;
        gbc.insets.right = 0;
        snapFrame.add(snapRadiusField, gbc);

        return snapFrame;
    }

    private CPanel createEdaPanel() {
        CPanel edaFrame = GUIFactory.createPanel(new GridBagLayout());
        edaFrame.setBorder(GUIFactory.createTitledBorder(getResource("EDA")));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets.bottom = 10;

        CPanel display2DPanel = createDisplayPanel();
        edaFrame.add(display2DPanel, gbc);

        gbc.gridy = 1;
        gbc.insets.bottom = 0;
        gbc.anchor = GridBagConstraints.SOUTH;
        CPanel syncPanel = createSyncPanel();
        edaFrame.add(syncPanel, gbc);

        // The 3D panel goes in column 1 and spans both rows, sitting beside the display panel and
        // the sync panel stacked in column 0.
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridheight = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        CPanel display3DPanel = create3DPanel();
        edaFrame.add(display3DPanel, gbc);

        return edaFrame;
    }
    
    private CPanel createDisplayPanel() {
        CPanel displayPanel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
        displayPanel.setBorder(GUIFactory.createTitledBorder(getResource("DISPLAY")));
        CLabel label2 = GUIFactory.createLabel(getResource("HIGHLIGHT_SELCTION"));
        displayPanel.add(label2);

        highlightCombo = GUIFactory.createComboBox();
        highlightCombo.setPreferredSize(new Dimension(150, 21));
        highlightCombo.addItem(getResource("ENTCOLOR"));
        // The dim option is added only when composite drawing is supported, so the combo has one
        // or two items; the selected index is what gets stored as the highlight mode.
        if(Graphics2DFactory.isCompositeSupported()){
            highlightCombo.addItem(getResource("DIMUNSELECTED"));
        }
        displayPanel.add(highlightCombo);

        return displayPanel;
    }

    private CPanel createSyncPanel() {
        CPanel syncPanel = GUIFactory.createPanel(new GridBagLayout());
        syncPanel.setBorder(GUIFactory.createTitledBorder(getResource("COMPARE_SYNCHRONIZATION")));

        propagatePageCheck = getDialog().buildCheckBox("PAGECHANGES");
        propagateLayerCheck = getDialog().buildCheckBox("LAYERSETTINGS");

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.top = 5;
        syncPanel.add(propagatePageCheck, gbc);

        gbc.gridy = 1;
        syncPanel.add(propagateLayerCheck, gbc);

        return syncPanel;
    }

    private CPanel create3DPanel() {
        CPanel threeDPanel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
        threeDPanel.setBorder(GUIFactory.createTitledBorder(getResource("3D_VIEW")));
        CLabel label3 = GUIFactory.createLabel(getResource("ECAD_3D_DEFAULTBOARDTHICKNESS"));
        threeDPanel.add(label3);
        boardThicknessField = GUIFactory.createTextField("0");
        threeDPanel.add(boardThicknessField);
        
        CLabel label4 = GUIFactory.createLabel(getResource("ECAD_3D_DEFAULTCOMPONENTTHICKNESS"));
        threeDPanel.add(label4);
        componentHeightField = GUIFactory.createTextField("0");
        threeDPanel.add(componentHeightField);

        CLabel label5 = GUIFactory.createLabel(getResource("DEF_UNITS"));
        threeDPanel.add(label5);

        unitCombo = GUIFactory.createComboBox();
        
        for (int i=0; i<UNIT_CODES.length; i++) {
            // code 65535 has no entry in UNITS, so it is shown as "UNKNOWN"
            String unitName = UNIT_CODES[i] == 65535
                                    ?"UNKNOWN"
                                    :Constants.UNITS[1][UNIT_CODES[i]];
            // Each entry is labelled by looking up "UNIT_" plus the unit's name from
            // Constants.UNITS, and falls back to the bare name when no resource exists.
            String displayName = getResource("UNIT_" + unitName);
            if (displayName != null) {
                unitCombo.addItem(displayName);
            } else {
                unitCombo.addItem(unitName);
            }
        }
        threeDPanel.add(unitCombo);

        return threeDPanel;
    }

    private void createColorButton() {
        colorButton = GUIFactory.createButton();
        // The button's label comes from resources with the "COLOR_OPTIONS_" prefix.
        getDialog().setButtonResource(colorButton, "COLOR_OPTIONS_");
        colorButton.addActionListener(this);
    }

    public void setReadOnly(boolean readOnly) {
        highlightCombo.setEnabled(!readOnly);
        colorButton.setEnabled(!readOnly);
        snapRadiusField.setEnabled(!readOnly);
        boardThicknessField.setEnabled(!readOnly);
        componentHeightField.setEnabled(!readOnly);
        unitCombo.setEnabled(!readOnly);
        propagatePageCheck.setEnabled(!readOnly);
        propagateLayerCheck.setEnabled(!readOnly);
    }

    /**
     * Writes every control into the configuration. The snap radius is parsed with no catch, so
     * non-integer text throws; validateProperties is what rejects such text first. A double that
     * fails to parse is reported through Messages.error, and the previous value is kept.
     */
    public void fillInConfiguration() {
        if (configuration != null) {
            configuration.setSelectionHighlight(highlightCombo.getSelectedIndex());
            configuration.setSnapRadius(new Integer(snapRadiusField.getText()).intValue());
            try {
                configuration.setDefaultBoardThickness(Util.parseDouble(boardThicknessField.getText()));
            } catch (ParseException e) {
                Messages.error("Invalid double value for board thickness = "
                        + boardThicknessField.getText(), e);
            }
            try {
                configuration.setDefaultComponentHeight(Util.parseDouble(componentHeightField.getText()));
            } catch (ParseException e) {
                Messages.error("Invalid double value for component height = "
                        + componentHeightField.getText(), e);
            }
            // Maps the combo index back to a unit code through the same table used to fill the
            // combo.
            configuration.setDefaultUnit(UNIT_CODES[unitCombo.getSelectedIndex()]);
            configuration.setPropagatePage(propagatePageCheck.isSelected());
            configuration.setPropagateLayer(propagateLayerCheck.isSelected());
        }
    }

    /**
     * @return Returns the configuration.
     */
    public EcadConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * @param configuration The configuration to set.
     */
    public void setConfiguration(EcadConfiguration configuration) {
        this.configuration = configuration;
        // The stored highlight value is used directly as the combo index: 0 for entity colour, 1
        // for dimming.
        highlightCombo.setSelectedIndex(configuration.getSelectionHighlight());
        snapRadiusField.setText(Integer.toString(configuration.getSnapRadius()));

        // Values are shown through the dialog's formatDouble and read back with Util.parseDouble.
        boardThicknessField.setText(getDialog().formatDouble(configuration.getDefaultBoardThickness()));
        componentHeightField.setText(getDialog().formatDouble(configuration.getDefaultComponentHeight()));
        int unit = configuration.getDefaultUnit();
        // A linear search finds the row for the stored unit; a unit code not in the table leaves
        // the combo's previous selection unchanged.
        for (int i=0; i<UNIT_CODES.length; i++) {
            if (unit == UNIT_CODES[i]) {
                unitCombo.setSelectedIndex(i);
                break;
            }
        }
        propagatePageCheck.setSelected(configuration.isPropagatePage());
        propagateLayerCheck.setSelected(configuration.isPropagateLayer());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanor.vueaction.dialogs.PropertyPageBase#selectNotify()
     */
    public void selectNotify() {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanor.vueaction.dialogs.PropertyPageBase#updateProperties()
     */
    public void updateProperties() {
        // Committing the page writes the current control values into the configuration.
        fillInConfiguration();
    }

    /**
     * Checks the fields in order (snap radius, board thickness, component height) and stops at the
     * first bad one, showing a warning and focusing that field. Because of the early returns, the
     * shared error flag is always false when the next check starts.
     */
    public boolean validateProperties() {
        boolean error = false;
        try {
            // The snap radius must be a whole number from 1 to 20; text such as "abc" or "25"
            // fails.
            int radius = Integer.valueOf(snapRadiusField.getText()).intValue();
            if (radius < 1 || radius > 20)
                error = true;
        } catch (NumberFormatException e) {
            error = true;
        }
        if (error) {
            showValidationWarning("ENTERRANGEINT", new String[] { "1", "20" }, snapRadiusField);
            return false;
        }
        
        // conv is the conversion factor of unit code 12 divided by that of the selected unit. When
        // the selected unit is code 12, conv is 1 and an entered 25000 exceeds the 24000 limit
        // directly; for any other unit the entered value is scaled by conv before the comparison.
        double conv = Util.getConversionFactor(12) / 
                       Util.getConversionFactor(UNIT_CODES[unitCombo.getSelectedIndex()]);
        try { 
            if ( Util.parseDouble(boardThicknessField.getText()) * conv > MAX_ALLOWED_HEIGHT)
                error = true;
        } catch (ParseException e2) {
            error = true;
        }
        if (error) {
            // The warning shows the allowed range with its upper end converted back into the
            // selected unit (24000 / conv) and formatted by the dialog.
            showValidationWarning("ASKVALUE", new String[] { "0.0", getDialog().formatDouble(MAX_ALLOWED_HEIGHT/conv) }, boardThicknessField);
            return false;
        }
        try { 
            if ( Util.parseDouble(componentHeightField.getText()) * conv > MAX_ALLOWED_HEIGHT)
                error = true;
        } catch (ParseException e2) {
            error = true;
        }
        if (error) {
            showValidationWarning("ASKVALUE", new String[] { "0.0", getDialog().formatDouble(MAX_ALLOWED_HEIGHT/conv) }, componentHeightField);
            return false;
        }

        return true;
    }
    
    /**
     * Does nothing when warnKey is null; otherwise it shows the warning and then focuses the field
     * with its text selected, so the user can type over it.
     */
    private void showValidationWarning(String warnKey, Object[] warnData, CTextComponent field) {
        if (warnKey != null) {
            getDialog().showWarning(warnKey, warnData);
            if (field != null) {
                field.requestFocus();
                field.selectAll();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanor.vueaction.dialogs.PropertyPageBase#setProperties(java.lang.Object)
     */
    public void setProperties(Object properties) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanor.vueaction.dialogs.PropertyPageBase#getTitle()
     */
    public String getTitle() {
        // The tab title comes from the "2D" resource.
        return getResource("2D");
    }

    /**
     * Handles the actionPerformed method of the ActionListener
     * 
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        // Each row of prompts pairs with the row of colors at the same position and with the title
        // at the same index; after a positive result, the values are read back from the same
        // colors array, in exactly this order, into the matching setters.
        if (colorButton == ae.getSource()) {
            String[][] prompts = {
                {"SELECTION", "MEASURE", "MINDIST_SET1", "MINDIST_SET2"},
                {"ECAD_3D_BOARDCOLOR", "ECAD_3D_COMPONENTCOLOR"}
            };
            // new Color(int) reads the stored ints as plain RGB and ignores any alpha bits, while
            // getRGB below returns them with a full alpha byte.
            Color[][] colors = {
                {
                    new Color(configuration.getSelectionColor()), 
                    new Color(configuration.getMeasureColor()), 
                    new Color(configuration.getFirstSetColor()), 
                    new Color(configuration.getSecondSetColor()) 
                },
                {
                    new Color(configuration.getBoardColor()), 
                    new Color(configuration.getComponentColor()) 
                }
            };
            String[] titles = {"COLOR", "3D_VIEW"};
            ColorOptionsDialog dlg = new ColorOptionsDialog(getDialog(), 
                    titles, prompts, colors);
            dlg.show();
            // Colours are written to the configuration immediately, and only when getResult is
            // true.
            if (dlg.getResult()) {
                configuration.setSelectionColor(colors[0][0].getRGB());
                configuration.setMeasureColor(colors[0][1].getRGB());
                configuration.setFirstSetColor(colors[0][2].getRGB());
                configuration.setSecondSetColor(colors[0][3].getRGB());
                configuration.setBoardColor(colors[1][0].getRGB());
                configuration.setComponentColor(colors[1][1].getRGB());
            }
        }
    }

}
