/*
 * Computes and shows the centre, radius, diameter, arc length and start, end and sweep angles of
 * an arc or circle. applyPoints undoes the view scale on the picked points. It then measures
 * either a selected arc geometry or the circle through exactly three points, converts the results
 * to the chosen units and calls getSelectPrompt, which writes every field. The constructor creates
 * the widgets before buildLayout places them, and subclasses change both steps by overriding
 * createComponents and buildContentPanel. The calibrate button opens a distance calibration seeded
 * with the radius; once that is saved, existing measure markups may be rewritten before the fields
 * are refreshed.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Units;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Panel to display measurements for arcs and circles. Also allows user to set the units for measured angles
 * to be either radians or degrees.
 */
public class ArcMeasureDialog extends MeasureOptionsPanel
{
    /**
     * All angle normalisation below works in radians, before any unit conversion.
     */
    private static final double TWO_PI = 2.0 * Math.PI;

    // Gui objects
    private CButton calibrateButton;
    private CLabel centerLabel, angleLabel, unitsLabel, lengthLabel, radiusLabel, diameterLabel;
    private CLabel startLabel, endLabel, sweepLabel;
    private CTextField centerField, startAngleField, endAngleField, sweepField, radiusField,
        diameterField, lengthField;
    private CComboBox lengthUnitsCombo, angleUnitsCombo;

    // Calculated measurements
    private double sweepAngle = 0, startAngle = 0, endAngle = 0, radius = 0, arcLength = 0;
    /**
     * Null before any measurement and after a reset; getSelectPrompt then leaves the centre field
     * blank.
     */
    private PAN_CtlPoint center = null;

    // CONSTRUCTOR ------------------------------------------------------------

    public ArcMeasureDialog(VueBasicDialog p)
    {
        super(p);
        // Any subclass override runs here before that subclass's own field initializers, so widget
        // fields it sets must have none.
        createComponents();
        buildLayout();
    }

    // EVENT HANDLING METHODS ---------------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == calibrateButton)
        {
            UnitConversionDialog dialog = new UnitConversionDialog(getDialog(), "ECAD_DISTANCE_CALIBRATION");
            // The calibration dialog is seeded with the measured radius, the current calibration
            // and the selected length unit.
            dialog.setBaseDistance(radius);
            dialog.setUnitScale(getCalibration());
            dialog.setUnitIndex(getLengthCombo().getSelectedIndex());
            dialog.show();
            if (dialog.getResult())
            {
                double scaleFactor = dialog.getScaleFactor();
                boolean cancel = false;
                // 0 updates the existing measure markups, 1 keeps them, anything else cancels
                int choice = 1;
                if (getVueBean().getMarkupBean() != null)
                {
                    choice = confirmCalibrationUpdate(getFrame2());
                    if (choice != 0 && choice != 1)
                        cancel = true;
                }

                if (!cancel)
                {
                    // The factor is saved for both accepted choices; only choice 0 also rewrites
                    // the measure markups on the current page.
                    saveCalibration(scaleFactor);
                    if (choice == 0)
                    {
                        MarkupBean bean = getVueBean().getMarkupBean();
                        updateMeasureMarkups(bean, bean.getPage());
                    }
                    getSelectPrompt();
                }
            }

            // Returning here keeps the calibrate event from also reaching the parent handler.
            return;
        }

        super.actionPerformed(e);
    }

    @Override
    protected CComboBox getLengthCombo()
    {
        return lengthUnitsCombo;
    }

    @Override
    protected CComboBox getAngleCombo()
    {
        return angleUnitsCombo;
    }

    @Override
    protected void rescaleLength(double scale)
    {
        // Only lengths and the centre scale here, and the centre is scaled in place; angles are
        // left to rescaleAngle.
        radius *= scale;
        arcLength *= scale;

        if (center != null)
            center.scale(scale);

        getSelectPrompt();
    }

    @Override
    protected void rescaleAngle(double scale)
    {
        sweepAngle *= scale;
        startAngle *= scale;
        endAngle *= scale;
        getSelectPrompt();
    }

    // INNER CLASS IMPLEMENTATION METHODS ---------------------------------------------------------

    @Override
    protected int getMeasureType()
    {
        return 4;
    }

    @Override
    protected void resetMeasurement()
    {
        super.resetMeasurement();
        sweepAngle = 0.0;
        startAngle = 0.0;
        endAngle = 0.0;
        radius = 0.0;
        arcLength = 0.0;
        // Clearing the centre blanks the centre field on the redraw that follows.
        center = null;
        getSelectPrompt();
    }

    /**
     * Sets the arc or circle measurements from the points along the arc.
     */
    @Override
    public void applyPoints(Vector pts)
    {
        int unitType = getUnits();
        // Picked points arrive in scaled view coordinates; multiplying by the reciprocal of each
        // axis scale brings them back, e.g. an x scale of 2 halves every x.
        PAN_CtlPoint invScale = new PAN_CtlPoint(1.0 / getScale().x, 1.0 / getScale().y);
        PAN_CtlPoint offset = getOffset();

        PAN_CtlPoint[] pans = new PAN_CtlPoint[pts.size()];
        for (int i = 0; i < pts.size(); i++)
        {
            pans[i] = (PAN_CtlPoint)pts.elementAt(i);
            pans[i].scale(invScale);
        }

        // The points have already been rescaled by the time this check can return.
        if (pans.length < 3)
            return; // required to have at least 3 points to work with

        // A selected arc geometry takes precedence over the picked points, which then only need to
        // number at least three.
        if (getGeometry() != null && getGeometry().getGeometryType() == 4)
        {
            // should be able to compute major/minor axis and angles of arc
            Pan2DArc arc = (Pan2DArc)getGeometry();
            PAN_CtlPoint majorAxis = new PAN_CtlPoint(arc.getMajorAxis());
            PAN_CtlPoint minorAxis = new PAN_CtlPoint(arc.getMinorAxis());
            // The unit axis directions are stretched to the arc's radii: the major axis by the
            // radius and the minor axis by the radius times the ratio.
            majorAxis.scale(arc.getRadius());
            minorAxis.scale(arc.getRadius() * arc.getRatio());

            // The radius is the length of a copy of the major axis, with the view scale undone as
            // for the picked points.
            radius = (new PAN_CtlPoint(majorAxis)).scale(invScale).norm();

            // update angles from start to end points
            if (arc.isClosed())
            {
                // A closed arc is treated as a full turn from 0 to 2π.
                startAngle = 0.0;
                endAngle = TWO_PI;
            }
            else
            {
                // Unit directions of the start and end points relative to the arc centre, compared
                // below against the arc's axes.
                PAN_CtlPoint u = (new PAN_CtlPoint(arc.getStartPoint())).offset(arc.getCenter()).normalize();
                PAN_CtlPoint v = (new PAN_CtlPoint(arc.getEndPoint())).offset(arc.getCenter()).normalize();

                startAngle = GeometryMath.angleBetween(u, arc.getMajorAxis());
                // A negative dot product with the minor axis puts the point on the far side of the
                // major axis, so the angle is mirrored to span a full turn, e.g. π/2 becomes 3π/2.
                if (u.dot(arc.getMinorAxis()) < 0.0)
                    startAngle = TWO_PI - startAngle;
                endAngle = GeometryMath.angleBetween(v, arc.getMajorAxis());
                if (v.dot(arc.getMinorAxis()) < 0.0)
                    endAngle = TWO_PI - endAngle;

                // Coinciding start and end directions mean a complete loop, so the end moves one
                // turn past the start instead of giving a zero sweep.
                if (Math.abs(endAngle - startAngle) < 1.0e-12)
                    endAngle += TWO_PI;
            }

            center = (new PAN_CtlPoint(arc.getCenter())).offset(offset).scale(invScale);

            // The sweep is wrapped to be non-negative, e.g. start 3π/2 and end π/2 give −π,
            // corrected to π.
            sweepAngle = endAngle - startAngle;
            if (sweepAngle < 0.0)
                sweepAngle += TWO_PI;

            // Arc length is taken from an end beyond the start, so an end below the start is
            // carried one turn forward, e.g. 3π/2 to π/2 becomes 3π/2 to 5π/2.
            double lastAngle = endAngle;
            if (startAngle > endAngle)
                lastAngle += TWO_PI;
            arcLength = GeometryMath.ellipseArcLength(radius, arc.getRatio(), startAngle, lastAngle, false);

        }
        else if (pans.length == 3)
        {
            // circle through exactly 3 points
            PAN_CtlPoint xPt = new PAN_CtlPoint(pans[0]);
            PAN_CtlPoint minorAxis = new PAN_CtlPoint(pans[1]);
            PAN_CtlPoint zPt = new PAN_CtlPoint(pans[2]);

            Object circle = null;
            Object a3d = null;

            center = GeometryMath.circleCenter(pans, center);
            if (null == center)
                return;

            PAN_CtlPoint majorAxis = new PAN_CtlPoint(pans[0]);
            majorAxis.offset(center);
            // The radius is the distance from the centre to the first picked point.
            radius = majorAxis.norm();

            // computation of minor axis
            PAN_CtlPoint uVec = new PAN_CtlPoint(pans[2]);
            uVec.offset(center).offset(majorAxis);

            minorAxis.offset(center).offset(majorAxis);
            minorAxis.cross(uVec).cross(majorAxis).normalize().scale(radius);

            // update angles from start to end points
            PAN_CtlPoint u = new PAN_CtlPoint(pans[0]).offset(center).normalize();
            PAN_CtlPoint v = new PAN_CtlPoint(pans[1]).offset(center).normalize();
            PAN_CtlPoint w = new PAN_CtlPoint(pans[2]).offset(center).normalize();
            // atan2 gives each direction's angle in −π..π; the first and last points bound the arc
            // and the middle point decides which way it runs.
            startAngle = Math.atan2(u.getY(), u.getX());
            endAngle = Math.atan2(w.getY(), w.getX());
            double midAngle = Math.atan2(v.getY(), v.getX());

            // construct range of angle values starting at 0.0
            if (midAngle < startAngle)
                midAngle += TWO_PI;
            // Lifting the middle and end angles above the start makes start..end an increasing
            // range.
            if (endAngle < startAngle)
                endAngle += TWO_PI;
            // A middle point outside start..end means the arc runs the other way, so the ends
            // swap; e.g. start 0, middle −π/2 lifted to 3π/2, end π/2 gives start π/2 and end 2π,
            // a sweep of 3π/2.
            if (midAngle < startAngle || midAngle > endAngle)
            {
                // anti-clockwise arc!
                double undef = startAngle;
                startAngle = endAngle;
                endAngle = undef + TWO_PI;
            }

            // construct range of angle values starting at -2*PI
            while (endAngle > TWO_PI)
                endAngle -= TWO_PI;
            while (endAngle < -TWO_PI)
                endAngle += TWO_PI;
            while (startAngle > TWO_PI)
                startAngle -= TWO_PI;
            while (startAngle < -TWO_PI)
                startAngle += TWO_PI;
            // After the loops above bring each angle within one turn of zero, the end is raised
            // again until it is not below the start.
            while (endAngle < startAngle)
                endAngle += TWO_PI;

            // construct range of angle values starting at 0.0
            if (startAngle > TWO_PI && endAngle > TWO_PI)
            {
                startAngle -= TWO_PI;
                endAngle -= TWO_PI;
            }
            // Shifting both angles by the same turn moves the pair into the non-negative range
            // without changing the sweep.
            if (startAngle < 0.0 && endAngle < 0.0)
            {
                startAngle += TWO_PI;
                endAngle += TWO_PI;
            }

            // The sweep is taken before the end is wrapped below 2π, so the shown end may be less
            // than the start while the sweep stays correct; e.g. start 3π/2 and end 5π/2 show end
            // π/2 with sweep π.
            sweepAngle = endAngle - startAngle;
            if (endAngle > TWO_PI)
                endAngle -= TWO_PI;
            // For a circle the arc length is radius times sweep in radians, so it is computed
            // before any degree conversion.
            arcLength = radius * sweepAngle;
        }
        else
            return;

        // The calibrate button is enabled only after a measurement with a non-zero length.
        calibrateButton.setEnabled(arcLength != 0.0);

        // Convert to the displayed units
        int dpi = (int)getVueBean().getFileInfo().getInsertion().dpi.x;
        // The ratio of two conversion factors, for the panel index and the measurement unit type
        // at the document's x resolution, multiplies every length and the centre.
        double convert = Util.getConversionFactor(getIndex(), dpi, unitType) /
                         Util.getConversionFactor(unitType, dpi);
        radius *= convert;
        arcLength *= convert;
        // The centre is set on every path that reaches this line, since the three-point branch
        // returns when circleCenter yields null.
        center.scale(convert);
        // Angles are still in radians here; only angle unit index 1 converts them.
        if (angleUnit == 1)
        {
            startAngle = Units.convertAngleUnit(startAngle, 0, 1);
            endAngle = Units.convertAngleUnit(endAngle, 0, 1);
            sweepAngle = Units.convertAngleUnit(sweepAngle, 0, 1);
        }

        getSelectPrompt();
    }

    @Override
    protected CPanel buildContentPanel()
    {
        CPanel lengthPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
        lengthPanel.setBorder(null);

        // These fields come from createComponents, which the constructor runs before buildLayout.
        startAngleField.setEditable(false);
        endAngleField.setEditable(false);
        sweepField.setEditable(false);
        radiusField.setEditable(false);
        diameterField.setEditable(false);
        lengthField.setEditable(false);

        startAngleField.setColumns(12);
        endAngleField.setColumns(12);
        sweepField.setColumns(12);
        radiusField.setColumns(12);
        diameterField.setColumns(12);
        lengthField.setColumns(12);
        centerField.setColumns(12);

        lengthPanel.add(createLabel("ARC_CENTER_"));
        lengthPanel.add(centerField);

        lengthPanel.add(radiusLabel);
        lengthPanel.add(radiusField);
        lengthPanel.add(diameterLabel);
        CPanel sizePanel = GUIFactory.createPanel(new BorderLayout());
        sizePanel.setBorder(null);
        sizePanel.add(diameterField, BorderLayout.BEFORE_LINE_BEGINS);
        // The calibrate button shares a row with the diameter field, and the length unit combo
        // shares a row with the length field.
        sizePanel.add(calibrateButton, BorderLayout.AFTER_LINE_ENDS);
        lengthPanel.add(sizePanel);
        lengthPanel.add(lengthLabel);
        CPanel sizePanel2 = GUIFactory.createPanel(new BorderLayout());
        sizePanel2.setBorder(null);
        sizePanel2.add(lengthField, BorderLayout.BEFORE_LINE_BEGINS);
        sizePanel2.add(lengthUnitsCombo, BorderLayout.AFTER_LINE_ENDS);
        lengthPanel.add(sizePanel2);

        CPanel anglePanel = GUIFactory.createPanel(new StackLayout(4, 5, 5, 5));
        anglePanel.setBorder(GUIFactory.createTitledBorder(getResource2("ECAD_MEASURED_ANGLE")));

        anglePanel.add(startLabel);
        anglePanel.add(startAngleField);

        anglePanel.add(endLabel);
        anglePanel.add(endAngleField);

        anglePanel.add(sweepLabel);
        anglePanel.add(sweepField);

        anglePanel.add(unitsLabel);
        anglePanel.add(angleUnitsCombo);

        CPanel contentPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
        contentPanel.setBorder(GUIFactory.createTitledBorder(getResource2("ARC_INFO")));
        contentPanel.add(lengthPanel);
        contentPanel.add(anglePanel);
        return contentPanel;
    }

    protected void createComponents()
    {
        unitsLabel = createLabel("UNITS_");
        startLabel = createLabel("START");
        endLabel = createLabel("END");
        sweepLabel = createLabel("SWEEP");
        centerField = GUIFactory.createTextField();
        centerField.setEditable(false);
        startAngleField = GUIFactory.createTextField();
        endAngleField = GUIFactory.createTextField();
        sweepField = GUIFactory.createTextField();
        angleUnitsCombo = createUnitCombo(3);
        lengthUnitsCombo = createUnitCombo(0);
        calibrateButton = createButton("ECAD_CALIBRATE");
        // The panel listens to its own button; actionPerformed handles this event before the
        // parent handler would.
        calibrateButton.addActionListener(this);
        // It stays disabled until applyPoints produces a non-zero arc length.
        calibrateButton.setEnabled(false);
        radiusLabel = createLabel("RADIUS");
        diameterLabel = createLabel("DIAMETER");
        lengthLabel = createLabel("LENGTH");
        radiusField = GUIFactory.createTextField();
        diameterField = GUIFactory.createTextField();
        lengthField = GUIFactory.createTextField();
    }

    protected void getSelectPrompt()
    {
        // Lengths pass through toDisplayUnits for the calibration; angles and the centre are shown
        // as stored.
        radiusField.setText(formatValue(toDisplayUnits(radius)));
        diameterField.setText(formatValue(toDisplayUnits(radius * 2.0)));
        sweepField.setText(formatValue(sweepAngle));
        startAngleField.setText(formatValue(startAngle));
        endAngleField.setText(formatValue(endAngle));
        lengthField.setText(formatValue(toDisplayUnits(arcLength)));
        String str = "";
        if (center != null)
        {
            str = "(" + formatValue(center.x) + ", " + formatValue(center.y) + ")";
        }
        centerField.setText(str);
    }

    protected double toDisplayUnits(double value)
    {
        return super.applyCalibration(false, value);
    }

    @Override
    public String getPanelName()
    {
        return getResource2("ARC");
    }

    // PUBLIC METHODS -----------------------------------------------------------------------------------

    /**
     * Sets the measuring state and reloads the measurement and angle units.
     */
    @Override
    public void setMeasuring(boolean b)
    {
        super.setMeasuring(b);
        loadMeasurementUnits();
        // The angle unit index is read from the profile key AngleUnit in this panel's section,
        // defaulting to 1, after the length units are reloaded.
        selectAngleUnit(getProfile3().getInteger(getProfileSection(), "AngleUnit", 1));
    }
}
