package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * This class defines methods necessary for a dialog which allows a user to
 * manually input a plane with coordinates and a normal.
 */
public final class SMVuePlaneSelectDialog extends VueBasicDialog {
    /**
     * Field sizes
     */
    private static final int COLUMNS = 15;

    /**
     * Text field components
     */
    private CTextField pointXField;

    private CTextField pointYField;

    private CTextField pointZField;

    private CTextField normalXField;

    private CTextField normalYField;

    private CTextField normalZField;

    PAN_CtlPlane plane = null;

    /**
     * Constructs a new plane selection dialog.
     * 
     * @param parent
     *            The frame in which the dialog appears
     */
    public SMVuePlaneSelectDialog(Window parent) {
        super(parent, "PLANESEL", true);
        // The starting plane passes through the origin with a +Z normal, which is what getPlane
        // returns if nothing is applied.
        plane = new PAN_CtlPlane(new PAN_CtlPoint(), new PAN_CtlPoint(0.0, 0.0, 1.0));
        pointXField = GUIFactory.createTextField();
        pointYField = GUIFactory.createTextField();
        pointZField = GUIFactory.createTextField();
        normalXField = GUIFactory.createTextField();
        normalYField = GUIFactory.createTextField();
        normalZField = GUIFactory.createTextField();
        pointXField.setColumns(COLUMNS);
        pointYField.setColumns(COLUMNS);
        pointZField.setColumns(COLUMNS);
        normalXField.setColumns(COLUMNS);
        normalYField.setColumns(COLUMNS);
        normalZField.setColumns(COLUMNS);
    }

    /**
     * Builds the labels and text fields of the dialog.
     */
    @Override
    protected void buildDialog() {
        super.buildDialog();

        addButton(true, "HELP");
        buttonPanelAutoLayout();

        // 3 columns: row label, point field, normal field
        int columns = 3, rowDiff = 3;
        CPanel dialogPanel = GUIFactory.createPanel(new StackLayout(columns, 5, 2 * rowDiff, rowDiff, false));
        dialogPanel.add((Component) GUIFactory.createLabel(""));
        dialogPanel.add((Component) buildLabel("POINT_"));
        dialogPanel.add((Component) buildLabel("NORMAL_"));

        dialogPanel.add((Component) buildLabel("X"));
        dialogPanel.add((Component) pointXField);
        dialogPanel.add((Component) normalXField);

        dialogPanel.add((Component) buildLabel("Y"));
        dialogPanel.add((Component) pointYField);
        dialogPanel.add((Component) normalYField);

        dialogPanel.add((Component) buildLabel("Z"));
        dialogPanel.add((Component) pointZField);
        dialogPanel.add((Component) normalZField);

        addToCenter(dialogPanel);
    }

    /**
     * Returns the current plane.
     * 
     * @return the PAN_CtlPlane object which the dialog holds.
     */
    public PAN_CtlPlane getPlane() {
        return (plane);
    }

    /**
     * This method is used to set the plane to be displayed in the labels.
     * 
     * @param plane
     *            The new plane to be displayed.
     */
    public void setPlane(PAN_CtlPlane plane) {
        this.plane = plane;
        pointXField.setText(formatDouble(plane.getPoint().x, 3));
        pointYField.setText(formatDouble(plane.getPoint().y, 3));
        pointZField.setText(formatDouble(plane.getPoint().z, 3));
        // Moving the caret to the start keeps the leading digits visible when the text is wider
        // than the field.
        pointXField.setCaretPosition(0);
        pointYField.setCaretPosition(0);
        pointZField.setCaretPosition(0);
        normalXField.setText(formatDouble(plane.getNormal().x, 3));
        normalYField.setText(formatDouble(plane.getNormal().y, 3));
        normalZField.setText(formatDouble(plane.getNormal().z, 3));
        normalXField.setCaretPosition(0);
        normalYField.setCaretPosition(0);
        normalZField.setCaretPosition(0);
    }

    /**
     * Respond to button presses on the dialog.
     * 
     * @param index
     *            The index of the button in the action buttons array.
     */
    @Override
    protected void buttonAction(int index) {
        switch (index) {
        case 0:
            applyInput();
            break;
        // Index 2 is the HELP button added in buildDialog after the base buttons.
        case 2:
            getFrame().help();
            break;
        default:
            super.buttonAction(index);
            break;
        }
    }

    /**
     * Respond to action events from components within the dialog's interior.
     * 
     * @param event
     *            the event which occurred.
     */
    @Override
    protected void dialogAction(ActionEvent event) {
        Object source = event.getSource();
        // Pressing Enter in any field applies the whole input, the same as OK.
        boolean applyUpdate = source == pointXField || source == pointYField
                || source == pointZField || source == normalXField
                || source == normalYField || source == normalZField;
        if (applyUpdate) {
            applyInput();
        }
    }

    private void applyInput() {
        try {
            PAN_CtlPoint point = new PAN_CtlPoint(Util
                    .parseDouble(pointXField.getText()), Util
                    .parseDouble(pointYField.getText()), Util
                    .parseDouble(pointZField.getText()));
            PAN_CtlPoint normal = new PAN_CtlPoint(Util
                    .parseDouble(normalXField.getText()), Util
                    .parseDouble(normalYField.getText()), Util
                    .parseDouble(normalZField.getText()));
            // A zero normal has no direction, so it is rejected and the dialog stays open.
            if (normal.equals(new PAN_CtlPoint())) {
                showWarning(getResource("INVALIDNORMAL"));
                return;
            }
            PAN_CtlPlane plane = new PAN_CtlPlane(point, normal);
            // The result is set before setPlane, so the fields show the new plane rounded to three
            // decimals when the dialog closes.
            setResult(true);
            setPlane(plane);
            close();
        } catch (Exception e) {
            showWarning(getResource("ENTERNUM"));

        }
    }
}
