/*
 * Provides a property page for editing print margins: four text fields for left, top, right and
 * bottom, a units combo box that switches between inches and millimetres, and a hidden minimum
 * button and override check box. setProperties must run first, since it stores the PrintMargins
 * object that saving, checking and the override check box all read and write; updateProperties
 * later writes the fields back into that same object. Field values are converted in place when the
 * units change. checkMarginOverride compares them with the printable area from the parent
 * BCPrintOptionsDialog and records the bounds and the failing field for showWarning. An Observer
 * notification carrying a Boolean locks or unlocks every control.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintMargins;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.Constants;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JOptionPane;

/**
 * Every margin field, the units box, the minimum button and the override check box register this
 * page as their ActionListener, so actionPerformed dispatches on the event source.
 */
public class BCPrintMargins extends PropertyPageBase
            implements Constants, ActionListener, Observer {

    /**
     * Null until setProperties receives a PrintProperties; loadMargins, saveMargins, checkMargins
     * and the override check box handler all dereference it.
     */
    private PrintMargins margins = null;
    /**
     * Set from Observer updates; while true every control is disabled and checkMargins skips the
     * check.
     */
    private boolean locked = false;

    private CComboBox unitsBox;
    private CLabel leftLabel;
    private CLabel topLabel;
    private CLabel rightLabel;
    private CLabel bottomLabel;
    private CTextField leftField;
    private CTextField topField;
    private CTextField rightField;
    private CTextField bottomField;
    private CButton minimumButton;
    private CLabel unitsLabel;
    private CPanel marginPanel;
    private CCheckBox overrideCheckBox;
    // Units shown in the fields: 1 = inches, 2 = millimetres.
    int currentUnits = 1;
    /**
     * Bounds and field recorded by the last failing checkMarginOverride, read by showWarning
     * through the getters.
     */
    double minOverrideValue = 0;
    double maxOverrideValue = 0;
    CTextField offendingField = null;

    BCPrintMargins(VueBasicDialog dialog) {
        super(dialog);

        // Resource keys whose order makes combo index 0 inches and index 1 millimetres, matching
        // units codes 1 and 2 elsewhere.
        String[] unitsList = {"INCHES", "MMS"};

        getPanel().setLayout(new StackLayout(2, 16, 10, 10));
        getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(20, 20, 10, 10)));

        CPanel unitsPanel = GUIFactory.createPanel(
                new StackLayout(2, 32, 10, 10));
        unitsPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        CPanel buttonPanel = GUIFactory.createPanel(
                new StackLayout(1, 0, 5, 5));
        buttonPanel.setBorder(null);
        marginPanel = GUIFactory.createPanel(new StackLayout(2, 16, 20, 20));

        unitsBox = GUIFactory.createComboBox(getResources(unitsList));
        unitsBox.addActionListener(this);
        unitsBox.setEditable(false);

        leftLabel = getDialog().buildLabel("LEFT");
        topLabel = getDialog().buildLabel("TOP");
        rightLabel = getDialog().buildLabel("RIGHT");
        bottomLabel = getDialog().buildLabel("BOTTOM");
        leftField = GUIFactory.createTextField();
        leftField.addActionListener(this);
        leftField.setColumns(8);
        topField = GUIFactory.createTextField();
        topField.addActionListener(this);
        topField.setColumns(8);
        rightField = GUIFactory.createTextField();
        rightField.addActionListener(this);
        rightField.setColumns(8);
        bottomField = GUIFactory.createTextField();
        bottomField.addActionListener(this);
        bottomField.setColumns(8);

        minimumButton = getDialog().buildButton("MINIMUM");
        minimumButton.addActionListener(this);
        // Hidden on creation but still wired to actionPerformed.
        minimumButton.setVisible(false);

        unitsLabel = getDialog().buildLabel("UNITS");

        overrideCheckBox = getDialog().buildCheckBox("OVERRIDE_PRINT_MARGINS");
        overrideCheckBox.addActionListener(this);
        // Starts selected, but loadMargins replaces this with the stored override flag.
        overrideCheckBox.setSelected(true);
        overrideCheckBox.setVisible(false);

        unitsPanel.add(unitsLabel);
        unitsPanel.add(unitsBox);
        marginPanel.add(leftLabel);
        marginPanel.add(leftField);
        marginPanel.add(topLabel);
        marginPanel.add(topField);
        marginPanel.add(rightLabel);
        marginPanel.add(rightField);
        marginPanel.add(bottomLabel);
        marginPanel.add(bottomField);
        buttonPanel.add(minimumButton);

        getPanel().add(marginPanel);
        getPanel().add(buttonPanel);
        getPanel().add(unitsPanel);
        getPanel().add(GUIFactory.createPanel());
        getPanel().add(overrideCheckBox);

        CTitledBorder titledBorder = GUIFactory.createTitledBorder(
                " " + getResource("MARGINS") + " ");
        marginPanel.setBorder(titledBorder);
    }

    @Override
    public String getTitle() {
        return getResource("MARGINS");
    }

    @Override
    public void setProperties(Object properties) {
        // Any other object is ignored, leaving margins as it was, possibly null.
        if (!(properties instanceof PrintProperties)) {
            return;
        }
        PrintProperties printProperties = (PrintProperties) properties;
        loadMargins(printProperties.getMargins());
    }

    @Override
    public boolean validateProperties() {
        // Numbers are checked first so checkMargins never parses a bad field; the first unparsable
        // field ends validation with false.
        if (!checkNumericFields()) {
            return false;
        }
        return checkMargins();
    }

    @Override
    public void updateProperties() {
        saveMargins();
    }

    @Override
    public void selectNotify() {
    }

    // Put stored PrintMargins into the controls.
    private void loadMargins(PrintMargins printMargins) {
        margins = printMargins;
        bottomField.setText(getDialog().formatDouble(margins.getBottom()));
        leftField.setText(getDialog().formatDouble(margins.getLeft()));
        rightField.setText(getDialog().formatDouble(margins.getRight()));
        topField.setText(getDialog().formatDouble(margins.getTop()));

        // currentUnits is set before the combo box is selected, so if selecting fires
        // actionPerformed, the unit branch sees no change and returns without converting the
        // values just loaded.
        setUnits(margins.getUnits());
        // A units code other than 1 or 2 leaves the combo selection untouched.
        switch (margins.getUnits()) {
            case 1: // inches
                unitsBox.setSelectedIndex(0);
                break;
            case 2: // millimetres
                unitsBox.setSelectedIndex(1);
                break;
        }

        // Check which field was described in the last selection.
        // The codes give the order of the fields going clockwise.
        switch (margins.getFocusedField()) {

            // Codes outside 0 to 3 match no case, so no field requests focus.
            case 0:
                leftField.requestFocus();
                break;
            case 1:
                topField.requestFocus();
                break;
            case 2:
                rightField.requestFocus();
                break;
            case 3:
                bottomField.requestFocus();
                break;
        }

        overrideCheckBox.setSelected(margins.isOverridePrinterMinMargins());
    }

    // Update stored PrintMargins to match the controls.
    void saveMargins() {

        // Bottom is parsed first; if a later field fails, the values already set stay in margins,
        // the rest and the units keep their old values, and the error is reported.
        try {
            margins.setBottom(Util.parseDouble(bottomField.getText()));
            margins.setLeft(Util.parseDouble(leftField.getText()));
            margins.setRight(Util.parseDouble(rightField.getText()));
            margins.setTop(Util.parseDouble(topField.getText()));

            switch (unitsBox.getSelectedIndex()) {
                case 0:
                    margins.setUnits(1);
                    break;
                case 1:
                    margins.setUnits(2);
                    break;
            }
        } catch (Exception e) {
            Messages.error("Wrong type of information in print margins.", e);
        }

        // Remember the focused field: 0 left, 1 top, 2 right, 3 bottom.
        if (topField.hasFocus()) {
            margins.setFocusedField(1);
        } else if (rightField.hasFocus()) {
            margins.setFocusedField(2);
        } else if (bottomField.hasFocus()) {
            margins.setFocusedField(3);
        } else {
            margins.setFocusedField(0);
        }
    }

    // Checks the margins against the printable area; the result of the
    // check does not currently block the dialog.
    boolean checkMargins() {
        String message;

        if (margins.isOverridePrinterMinMargins() || locked) {
            return true;  //Don't show warning
        }

        // checkMarginOverride still runs here, recording minOverrideValue, maxOverrideValue and
        // offendingField when a margin falls outside the printable area.
        message = checkMarginOverride();

        if (message != null) { // There was an ERROR
            return true;
        }

        return true;
    }

    /**
     * Prefixes the WARNMARGINS text with the given string, filling it with the recorded minimum
     * and maximum to two decimals, so 0.25 and 8.25 show as "0.25" and "8.25". A failing
     * checkMarginOverride must run first, because a Yes answer focuses offendingField and returns
     * false; No or closing the dialog returns true.
     */
    boolean showWarning(String prefix) {

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        MessageFormat msgForm = new MessageFormat(getResource("WARNMARGINS"));
        Object[] arguments = {
            decimalFormat.format(getMinOverrideValue()),
            decimalFormat.format(getMaxOverrideValue())
        };
        COptionPane pane = GUIFactory.createOptionPane();
        int choice = pane.showConfirmDialog(
                getDialog().getPerformersGraphicsSource(),
                prefix + msgForm.format(arguments),
                getResource("WARNING"),
                JOptionPane.YES_NO_OPTION);


        if (choice == JOptionPane.YES_OPTION) {
            getOffendingField().requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Records the units the field values are expressed in; it does not convert them.
     */
    public void setUnits(int units) {
        currentUnits = units;
    }

    public double getMinOverrideValue() {
        return minOverrideValue;
    }

    public double getMaxOverrideValue() {
        return maxOverrideValue;
    }

    public CTextField getOffendingField() {
        return offendingField;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        if (source == minimumButton) {
            // The cast requires this page to sit inside a BCPrintOptionsDialog.
            BCPrintOptionsDialog parentDialog = 
                (BCPrintOptionsDialog) getDialog();
            // Paper and bounds are in inches, so the margins written below are inches. Example:
            // paper 8.5 by 11 with bounds at (0.25, 0.25) sized 8 by 10.5 gives left 0.25, top
            // 0.25, right 8.5 - 8.25 = 0.25 and bottom 11 - 10.75 = 0.25.
            Point2D.Double paper = parentDialog.getPaperSizeInches();
            Rectangle2D bounds = parentDialog.getPrintableArea2();

            // Make sure the rectangle is on the paper.  Clamp it if need be.
            clampToPaper(paper, bounds);

            //Set all values from paper setup
            leftField.setText(getDialog().formatDouble(bounds.getX()));
            topField.setText(getDialog().formatDouble(bounds.getY()));
            rightField.setText(getDialog().formatDouble(paper.x - bounds.getMaxX()));
            bottomField.setText(getDialog().formatDouble(paper.y - bounds.getMaxY()));

            //Set units  to inches
            currentUnits = 1;
            // currentUnits is already 1, so any action event this selection fires finds matching
            // units and does not reconvert the inch values.
            unitsBox.setSelectedIndex(0);
            
            return;
        }

        // Handle Unit change
        if (source == unitsBox) {
            int newUnits = (unitsBox.getSelectedIndex() == 0) ? 1 : 2;
            // if its the same unit, leave now
            if (newUnits == currentUnits) {
                return;
            }

            // All four fields are parsed before any is changed, so a parse failure leaves every
            // field as it was and returns the combo box to the old units.
            try {
                // grab each number
                double lf = Util.parseDouble(leftField.getText());
                double tp = Util.parseDouble(topField.getText());
                double rt = Util.parseDouble(rightField.getText());
                double bt = Util.parseDouble(bottomField.getText());

                // do the conversion
                lf = Util.translateUnits(lf, 600, currentUnits, newUnits);
                tp = Util.translateUnits(tp, 600, currentUnits, newUnits);
                rt = Util.translateUnits(rt, 600, currentUnits, newUnits);
                bt = Util.translateUnits(bt, 600, currentUnits, newUnits);

                // place them in the respective fields.
                leftField.setText(getDialog().formatDouble(lf));
                topField.setText(getDialog().formatDouble(tp));
                rightField.setText(getDialog().formatDouble(rt));
                bottomField.setText(getDialog().formatDouble(bt));
                // currentUnits only advances after all four fields have been rewritten.
                currentUnits = newUnits;
            } catch (ParseException pe) {
                unitsBox.setSelectedIndex((currentUnits == 1) ? 0 : 1);
            }
            // Reached both after a conversion and after the combo box was reverted.
            unitsBox.hidePopup();
        } // Handle margin override unchecked
        else if (source == overrideCheckBox) {
            // Written straight into margins rather than waiting for updateProperties.
            margins.setOverridePrinterMinMargins(overrideCheckBox.isSelected());
        } // A margin field was confirmed: recheck the margins
        else if (  source == leftField
                || source == topField
                || source == rightField
                || source == bottomField ) {
            // Fires when a field raises its action event, for a text field usually Enter; the
            // boolean result is ignored.
            checkMargins();
        }
    }

    // Check all numeric fields to see if they are actually numeric.
    public boolean checkNumericFields() {
        String enterNum = getResource("ENTERNUM");
        boolean result = true;

        // The do-while(false) lets each break skip the remaining checks, so at most one warning is
        // shown, for the first unparsable field in the order left, top, right, bottom.
        do {
            try {
                Util.parseDouble(leftField.getText());
            } catch (Exception e) {
                result = false;
                showWarningAndFocus(enterNum, leftField);
                break;
            }

            try {
                Util.parseDouble(topField.getText());
            } catch (Exception e) {
                result = false;
                showWarningAndFocus(enterNum, topField);
                break;
            }

            try {
                Util.parseDouble(rightField.getText());
            } catch (Exception e) {
                result = false;
                showWarningAndFocus(enterNum, rightField);
                break;
            }

            try {
                Util.parseDouble(bottomField.getText());
            } catch (Exception e) {
                result = false;
                showWarningAndFocus(enterNum, bottomField);
                break;
            }
        } while (false);

        return result;
    }

    // Compare the entered margins with the printable area of the page.
    // Returns the message to show, or null when all margins fit.
    public String checkMarginOverride() {

        // ENTERNUM is returned on a parse failure, MARGINOVER when a margin lies outside the
        // printable area.
        String enterNum = getResource("ENTERNUM");
        String marginOver = getResource("MARGINOVER");
        String ret;
        double checkValue = 0;
        CTextField field = null;

        // Check units to see what units were used.
        int marginUnits = (unitsBox.getSelectedIndex() == 0) ? 1 : 2;

        // Create a reduction factor from the unit.
        float fact = (float) ((marginUnits == 1) ? 1.0 : 25.4);

        // Save a pointer to the content of the error message.
        ret = marginOver;

        // Get the paper size and the printable area, clamped to the paper.
        BCPrintOptionsDialog parent
                = (BCPrintOptionsDialog) getDialog();
        // Paper and bounds come in inches; multiplying by fact (1 for inches, 25.4 for
        // millimetres) puts the printable edges into the units selected in the box, so an edge at
        // 0.25 inch becomes 6.35.
        Point2D.Double paper = parent.getPaperSizeInches();
        Rectangle2D bounds = parent.getPrintableArea2();
        clampToPaper(paper, bounds);

        // Create min and maxes from the reduction factor calculated earlier.
        double newLeft = fact * bounds.getX();
        double newRight = fact * bounds.getMaxX();
        double newTop = fact * bounds.getY();
        double newBottom = fact * bounds.getMaxY();

        // Check each margin.
        try {
            // Left and top must lie between the printable left and right, or top and bottom, edges
            // within 0.001. In inches with edges 0.25 and 8.25, a left margin of 0.1 fails because
            // 0.25 - 0.1 = 0.15 > 0.001, recording 0.25, 8.25 and leftField.
            field = leftField;
            checkValue = Util.parseDouble(leftField.getText());
            if (checkValue - newRight > 0.001 || newLeft - checkValue > 0.001) {
                minOverrideValue = newLeft;
                maxOverrideValue = newRight;
                offendingField = leftField;
                return ret;
            }

            field = topField;
            checkValue = Util.parseDouble(topField.getText());
            if (checkValue - newBottom > 0.001 || newTop - checkValue > 0.001) {
                minOverrideValue = newTop;
                maxOverrideValue = newBottom;
                offendingField = topField;
                return ret;
            }

            field = rightField;
            // The right and bottom margins become edge positions by subtracting them from the
            // paper width or height, then face the same printable range as left and top.
            checkValue = paper.x - Util.parseDouble(rightField.getText());
            if (checkValue - newRight > 0.001 || newLeft - checkValue > 0.001) {
                minOverrideValue = newLeft;
                maxOverrideValue = newRight;
                offendingField = rightField;
                return ret;
            }

            field = bottomField;
            checkValue = paper.y - Util.parseDouble(bottomField.getText());
            if (checkValue - newBottom > 0.001 || newTop - checkValue > 0.001) {
                minOverrideValue = newTop;
                maxOverrideValue = newBottom;
                offendingField = bottomField;
                return ret;
            }
            return null;
        } catch (Exception e) {
            // Any parse failure lands here and leaves the recorded values from the previous
            // failing check.
            return enterNum;
        }
    }

    // This method will be called when the top level dialog
    // knows whether or not the paper is locked yet.
    @Override
    public void update(Observable observable, Object arg) {
        // Notifications without a Boolean argument are ignored.
        if (!(arg instanceof Boolean)) {
            return;
        }

        locked = ((Boolean) arg).booleanValue();
        boolean enable = !locked;

        // Every control follows the lock, so a locked page cannot be edited.
        unitsBox.setEnabled(enable);
        leftField.setEnabled(enable);
        topField.setEnabled(enable);
        rightField.setEnabled(enable);
        bottomField.setEnabled(enable);
        minimumButton.setEnabled(enable);
        overrideCheckBox.setEnabled(enable);
    }

    // Widen the rectangle to the full paper when it is within one millimetre of it.
    private void clampToPaper(Point2D.Double paper, Rectangle2D bounds) {
        
        // Example: a paper width of 8.5 and a printable width of 8.47 differ by 0.03, under the
        // threshold, so the width becomes 8.5; the x origin is kept, so getMaxX then becomes x +
        // 8.5.
        double w = bounds.getWidth();
            if( (paper.x - w) < 0.0393700787401575 ) {
                w = paper.x;
            }
        double h = bounds.getHeight();
            if( (paper.y - h) < 0.0393700787401575 ) {
                h = paper.y;
            }
        
        // The rectangle is changed in place, so the caller's bounds are widened afterwards.
        bounds.setRect(bounds.getX(), bounds.getY(), w, h);
    }
}
