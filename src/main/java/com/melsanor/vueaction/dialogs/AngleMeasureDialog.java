/*
 * Displays one angle computed from exactly three picked points, reusing the arc panel's unit
 * combos and calibration handling. The parent constructor calls the overridden createComponents
 * and then lays the panel out through buildContentPanel, so the angle field and its unit combo
 * exist before they are placed. applyPoints, rescaleAngle and resetMeasurement each change the
 * stored angle and end in getSelectPrompt, which writes it into the read-only field.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Units;

import java.awt.FlowLayout;
import java.util.Vector;

public class AngleMeasureDialog extends ArcMeasureDialog
{
    // Gui objects
    private CTextField angleField;
    /**
     * These widgets are assigned in createComponents while the parent constructor is still
     * running; they must carry no initializers, since an initializer would run afterwards and
     * reset them to null.
     */
    private CLabel unitsLabel2;
    private CComboBox angleUnitsCombo2;

    // Calculated measurements
    private double angle = 0;
    private boolean pendingUpdate = false;

    // CONSTRUCTOR ------------------------------------------------------------

    public AngleMeasureDialog(VueBasicDialog p)
    {
        super(p);
    }

    // INNER CLASS IMPLEMENTATION METHODS ---------------------------------------------------------

    @Override
    protected void createComponents()
    {
        // The parent's widgets are still built, though this panel's own layout places none of
        // them.
        super.createComponents();
        angleField = GUIFactory.createTextField();
        angleField.setEditable(false);
        angleField.setColumns(12);

        unitsLabel2 = createLabel("UNITS_");
        angleUnitsCombo2 = createUnitCombo(3);
    }

    @Override
    protected CPanel buildContentPanel()
    {
        CPanel contentPanel = GUIFactory.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        contentPanel.setBorder(GUIFactory.createTitledBorder(getResource2("ECAD_MEASURED_ANGLE")));
        contentPanel.add(angleField);
        contentPanel.add(unitsLabel2);
        contentPanel.add(angleUnitsCombo2);
        return contentPanel;
    }

    @Override
    protected void getSelectPrompt()
    {
        // The angle is shown as stored, without the length calibration the parent applies to its
        // lengths.
        angleField.setText(formatValue(angle));
    }

    @Override
    protected int getMeasureType()
    {
        return 3;
    }

    @Override
    public void applyPoints(Vector pts)
    {
        // Any other point count is ignored and leaves the previous angle on screen; unlike the
        // parent, the points are not divided by the view scale first.
        if (pts.size() == 3)
        {
            PAN_CtlPoint[] pans = new PAN_CtlPoint[pts.size()];
            for (int i = 0; i < pts.size(); i++)
            {
                pans[i] = (PAN_CtlPoint)pts.elementAt(i);
            }
            CornerFillet fillet = new CornerFillet(pans);
            angle = fillet.getAngle();

            // The fillet angle is converted only when the selected angle unit index is 1; index 0
            // keeps it as computed.
            if (angleUnit == 1)
                angle = Units.convertAngleUnit(angle, 0, 1);

            getSelectPrompt();
        }
    }

    @Override
    protected CComboBox getLengthCombo()
    {
        // This panel has no length unit combo, so callers receive null.
        return null;
    }

    @Override
    protected CComboBox getAngleCombo()
    {
        return angleUnitsCombo2;
    }

    @Override
    protected void rescaleLength(double scale)
    {
        // don't do anything for length since angle is unaffected by scale
    }

    @Override
    protected void rescaleAngle(double scale)
    {
        angle *= scale;
        getSelectPrompt();
    }

    @Override
    protected void resetMeasurement()
    {
        super.resetMeasurement();
        angle = 0.0;
        getSelectPrompt();
    }

    @Override
    public int getIndex()
    {
        // Reports the angle unit index where the parent reports a length unit index.
        return angleUnit;
    }

    @Override
    public String getPanelName()
    {
        return getResource2("ANGLE");
    }
}
