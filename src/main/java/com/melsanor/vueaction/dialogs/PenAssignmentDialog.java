/*
 * Edits an array of pens through one pen at a time, the one at selectedPenIndex. The left list
 * offers indices 0 to 255 and picks that index; the right side shows the chosen pen's color as a
 * second 0 to 255 list, plus text fields for thickness and speed. Whenever the pen changes, and
 * when OK is pressed, the fields are first written back into the current pen, then the next pen is
 * loaded. setPens must be called before those round trips do anything, because both load and save
 * return early while pens is null.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Pen;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.text.ParseException;
import java.util.EventObject;

/**
 *  Provides a dialog for assigning pens to color indices.
 **/
public class PenAssignmentDialog extends VueBasicDialog
        implements CListSelectionListener {
    /** Width of text entry fields in the dialog. */
    private static final int TEXT_COLUMNS = 8;
    
    public PenAssignmentDialog(Window parent) {
        super(parent, "PEN_ASSIGNMENTS");
        construct();
    }

    /**
     * Build the dialog.
     **/
    protected void buildDialog() {
        super.buildDialog();
        CPanel p = GUIFactory.createPanel(new StackLayout(2,
                                                          5,
                                                          5,
                                                          5));
        p.add((Component) buildFromPanel());
        p.add((Component) buildToPanel());
        addToCenter(p);
    }
    /**
     * Build the panel with the "from" list, just a 256 element long list of strings.
     */
    private CPanel buildFromPanel() {
        CPanel panel = GUIFactory.createPanel(new StackLayout());
        panel.setBorder(GUIFactory.createTitledBorder(" " + getResource("PEN_FROM") + " "));
        
        CLabel label = buildLabel("COLOR_INDEX");
                
        fromColorList = GUIFactory.createList();
        String[] numbers = new String[256];
        for (int i = 0; i < 256; i++) {
            numbers[i] = "" + i;
        }
        fromColorList.setListData(numbers);
        // The listener is attached only after this initial selection, so selecting row 0 here does
        // not call valueChanged. Row 0 already matches the starting selectedPenIndex of 0.
        fromColorList.setSelectedIndex(0);
        fromColorList.addListSelectionListener(this);
        CScrollPane thisIsWhatSwing = GUIFactory.createScrollPane();
        thisIsWhatSwing.setPreferredSize(new Dimension(64, 140));
        thisIsWhatSwing.setViewportView((Component) fromColorList);
        panel.add((Component) label);
        panel.add((Component) thisIsWhatSwing);
        return panel;
    }

    /**
     * Build the panel with a listbox of colors and two corresponding text fields:
     * pen thickness and pen speed.
     */
    private CPanel buildToPanel() {
        CPanel panel = GUIFactory.createPanel(new StackLayout(2,
                                                          0,
                                                          5,
                                                          5));
        panel.setBorder(GUIFactory.createTitledBorder(" " + getResource("PEN_TO") + " "));
        
        CLabel colorLabel = buildLabel("PEN");
        CLabel thicknessLabel = buildLabel("PEN_THICKNESS");
        thicknessField = GUIFactory.createTextField();
        thicknessField.addActionListener(this);
        thicknessField.setColumns(TEXT_COLUMNS);
        CLabel speedLabel = buildLabel("PEN_SPEED");
        speedField = GUIFactory.createTextField();
        speedField.addActionListener(this);
        speedField.setColumns(TEXT_COLUMNS);
        
        // A pen's color is used directly as a row index in this list, so colors 0 to 255 map to
        // the rows labelled with the same number.
        toColorList = GUIFactory.createList();
        String[] numbers = new String[256];
        for (int i = 0; i < 256; i++) {
            numbers[i] = "" + i;
        }
        toColorList.setListData(numbers);
        CScrollPane thisIsWhatSwing = GUIFactory.createScrollPane();
        thisIsWhatSwing.setPreferredSize(new Dimension(64, 140));
        thisIsWhatSwing.setViewportView((Component) toColorList);
        
        CPanel colorPanel = GUIFactory.createPanel(new StackLayout());
        CPanel colorPanel2 = GUIFactory.createPanel(new StackLayout(1,
                                                          0,
                                                          5,
                                                          5));
        colorPanel.setBorder(null);
        colorPanel2.setBorder(null);
        colorPanel.add((Component) colorLabel);
        colorPanel.add((Component) thisIsWhatSwing);

        colorPanel2.add((Component) thicknessLabel);
        colorPanel2.add((Component) thicknessField);
        colorPanel2.add((Component) speedLabel);
        colorPanel2.add((Component) speedField);
        
        panel.add((Component) colorPanel);
        panel.add((Component) colorPanel2);
        return panel;
    }

    /**
     * Handles button actions in the dialog.
     **/
    protected void buttonAction(int index) {
        switch (index) {
            case 0: {
                // If either field fails to parse, this throws NumberFormatException before the
                // base-class call below runs. The OK handling in the base class is then skipped
                // and the fields can still be corrected.
                savePenFromFields();

                // The base class implementation
                // will indicate that OK was done
                // and close the dialog...
                //
                super.buttonAction(index);
                break;
            }
            default: {
                super.buttonAction(index);
                break;
            }
        }
    }

    public void valueChanged(EventObject e) {
        int newIndex = fromColorList.getSelectedIndex();
        int oldIndex = selectedPenIndex;
        // A negative index means nothing is selected. Re-selecting the current pen is also
        // ignored, so the fields are not saved and reloaded without need.
        if (newIndex >= 0 && newIndex != oldIndex) {
            try {
                // Save the settings entered for the previously selected pen
                // before showing the newly selected one.
                savePenFromFields();
                // The index is advanced only after a successful save, so a failed save leaves both
                // the pen and selectedPenIndex unchanged.
                selectedPenIndex = newIndex;
                loadPenIntoFields();
            } catch (NumberFormatException ex) {
                // The user has already been warned; the previous pen stays
                // selected so the faulty entry can be corrected.
            }
        }
    }
    /**
     * Sets the pen array to display in this dialog.
     */
    public void setPens (Pen [] p) {
        pens = p;
        // Loads the pen at the index already selected, not pen 0. Any index the from list offers,
        // 0 to 255, is later used on this array, so it must cover every index that can be chosen.
        loadPenIntoFields();
    }
    private void loadPenIntoFields () {
        if (pens == null) {
            return;
        }
        Pen pen = pens[selectedPenIndex];
        toColorList.setSelectedIndex(pen.getColor());
        thicknessField.setText("" + pen.getThickness());
        speedField.setText("" + pen.getSpeed());
    }
    private void savePenFromFields () {
        if (pens == null) {
            return;
        }
        // All parsing below happens before any setter runs, so the pen is updated all at once or
        // not at all. For example, thickness "0.5" with speed "abc" parses the thickness, fails on
        // the speed, and leaves the pen untouched.
        Pen pen = pens[selectedPenIndex];
        int color = toColorList.getSelectedIndex();
        double thickness;

        try {
            thickness = Util.parseDouble(thicknessField.getText());
        } catch (ParseException ex) {
			// The shared resource bundle name is switched to VueDialog so the ENTERNUM text can be
			// looked up. It is then reset to an empty name before the warning is shown.
			Resources.setBundleName("VueDialog");
			String warning = getResource("ENTERNUM");
			Resources.setBundleName("");
			showWarning(warning);
            // A ParseException is turned into a NumberFormatException so that both field errors
            // reach callers as the single exception type that valueChanged catches.
            throw new NumberFormatException("Error parsing " + ex);
        }

        int speed;
        try
        {
            speed = Integer.parseInt(speedField.getText());
        }
        catch (NumberFormatException ex)
        {
			Resources.setBundleName("VueDialog");
			String warning = getResource("ENTERPOSINT");
			Resources.setBundleName("");
			showWarning(warning);
            // The original exception is rethrown after the warning. This lets valueChanged and
            // buttonAction stop their own follow-up steps.
            throw ex;
        }

        pen.setColor(color);
        pen.setThickness(thickness);
        pen.setSpeed(speed);
    }
    // instance variables for this class
    private Pen[] pens;
    private CList fromColorList;
    private CList toColorList;
    private CTextField thicknessField, speedField;
    /**
     * Starts at 0 to match the from list's initial selection. It always names the pen whose values
     * the fields currently show.
     */
    private int selectedPenIndex = 0;
}
