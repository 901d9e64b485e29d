/*
 * Asks for a custom line thickness as typed text and accepts it only within MIN_THICKNESS to
 * MAX_THICKNESS. buildDialog adds a panel with a prompt label and a text field. On OK,
 * buttonAction parses the field and then either warns and keeps the dialog open, or stores the
 * value, marks the result true and closes. Afterwards getThickness returns the stored number.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.text.ParseException;

public class LineThicknessDialog extends VueBasicDialog
{
    /**
     * These are inclusive bounds checked on OK, and both are also shown, formatted as doubles, in
     * the range warning.
     */
    public static final int MIN_THICKNESS = 1;

    public static final int MAX_THICKNESS = 10;

    private CTextField      thicknessField = null;

    /**
     * Holds the value read on OK and stays 0 until OK is pressed with a parseable entry.
     */
    private double          thickness      = 0;

    public LineThicknessDialog(Window owner)
    {
        super(owner, "LINE_THICKNESS_CUSTOM");
    }

    /**
     * Builds the components of the Dialog.
     */
    protected void buildDialog()
    {
        super.buildDialog();
        addToCenter(buildThicknessPanel());

    }

    private CPanel buildThicknessPanel()
    {

        CPanel thicknessPanel = GUIFactory.createPanel();
        thicknessPanel.setLayout(new StackLayout(1, 16, 10, 10, true));
        thicknessPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

        CLabel promptLabel = GUIFactory.createLabel(this.getResource("ASKINT"));

        thicknessField = GUIFactory.createTextField();
        thicknessField.setPreferredSize(new Dimension(150, 25));
        
        thicknessPanel.add((Component) promptLabel);
        thicknessPanel.add((Component) thicknessField);

        return thicknessPanel;
    }

    public double getThickness()
    {
        return thickness;
    }

    /**
     * OK/Cancel button was pressed.
     * 
     * @param buttonNumber
     *            OK = 0; CANCEL = 1;
     */
    public void buttonAction(int buttonNumber)
    {
        switch (buttonNumber)
        {
            case 0: // OK button
                // Surrounding spaces are trimmed before parsing, so " 4 " is read as 4.
                String thicknessValue = thicknessField.getText().trim();
                try
                {
                    thickness = Util.parseDouble(thicknessValue);
                    
                    // Example: 0.5 is below 1, so thickness becomes 1, the warning lists the range
                    // 1 to 10, the field is reset to the minimum and the dialog stays open for
                    // another OK.
                    if(thickness < MIN_THICKNESS)
                    {
                        thickness = MIN_THICKNESS;
                        showWarning("ENTERRANGEINT", new String[]
                        {   
                            formatDouble((double)MIN_THICKNESS),
                            formatDouble((double)MAX_THICKNESS)
                        });
                        thicknessField.setText(formatDouble((double)MIN_THICKNESS));
                        return;
                    }
                    else if(thickness > MAX_THICKNESS)
                    {
                        // Example: 12 exceeds 10, so after the warning the field is reset to the
                        // maximum and the dialog stays open with no result set.
                        showWarning("ENTERRANGEINT", new String[]
                        {   
                            formatDouble((double)MIN_THICKNESS),
                            formatDouble((double)MAX_THICKNESS)
                        });
                        thicknessField.setText(formatDouble((double)MAX_THICKNESS));
                        return;
                    }
                    
                }
                catch (ParseException e)
                {
                    // Text that Util.parseDouble cannot read clears the field and keeps the dialog
                    // open.
                    showWarning(getResource("ASKDOUBLE"));
                    thicknessField.setText("");
                    return;
                }
                // Reached only when neither range check rejected the parsed value.
                setResult(true);
                close();
                break;
            // Cancel leaves thickness as it was and marks the result false.
            case 1: // Cancel
                setResult(false);
                close();
                break;
        }
    }
}
